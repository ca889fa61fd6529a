#!/usr/bin/env bash
# Stand-in set-up, not a rewrite: fetches the real Keycloak server from Maven Central, imports
# realm-um.json and starts it on 127.0.0.1:8180 in the background (process id in target/kc.pid).
# Returns at once when the realm already answers.
set -e
cd "$(dirname "$0")"
url=http://127.0.0.1:8180/realms/um/.well-known/openid-configuration
curl -sf -o /dev/null $url && exit 0
kc=target/keycloak-26.0.8
[ -d $kc ] || mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
  -Dartifact=org.keycloak:keycloak-quarkus-dist:26.0.8:zip -DoutputDirectory=target
mkdir -p $kc/data/import && cp realm-um.json $kc/data/import/
nohup $kc/bin/kc.sh start-dev \
  --http-host=127.0.0.1 --http-port=8180 --import-realm > target/kc.log 2>&1 &
echo $! > target/kc.pid
for i in $(seq 120); do curl -sf -o /dev/null $url && exit 0; sleep 1; done
echo "Keycloak did not start, see stubs/keycloak/target/kc.log" >&2; exit 1
