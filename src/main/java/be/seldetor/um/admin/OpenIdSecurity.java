/*
 * Configures the admin server's web security: OpenID Connect login, role-based access and a logout
 * that is also sent to the identity provider. The single bean returns an anonymous
 * WebSecurityConfigurerAdapter whose configure method wires in two helpers. One is a user service
 * that turns the access token's realm roles into authorities, and the other is a logout handler
 * that calls the issuer's logout endpoint. The admin context path is read once in the constructor
 * and prefixes the default target, open and CSRF-exempt paths.
 */
package be.seldetor.um.admin;

import com.nimbusds.jose.shaded.json.JSONArray;
import com.nimbusds.jose.shaded.json.JSONObject;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import de.codecentric.boot.admin.server.config.AdminServerProperties;

import java.io.Serializable;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Configuration
public class OpenIdSecurity
{
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenIdSecurity.class);

	private final String adminContextPath;

	public OpenIdSecurity(final AdminServerProperties adminServerProperties)
	{
		this.adminContextPath = adminServerProperties.getContextPath();
	}
  
	/**
	 * The realm value is appended to the login page path, so it has to match a configured OAuth2
	 * client registration id.
	 */
	@Bean
	public WebSecurityConfigurerAdapter webSecurityConfigurer(@Value("${keycloak-client.realm}") final String realm)
	{
		return new WebSecurityConfigurerAdapter()
		{
			@Override
			public void configure(final HttpSecurity http) throws Exception
			{
				SavedRequestAwareAuthenticationSuccessHandler successHandler = new SavedRequestAwareAuthenticationSuccessHandler();
				// A redirectTo request parameter takes priority over any saved request.
				successHandler.setTargetUrlParameter("redirectTo");
				// This target is used when there is neither a redirectTo parameter nor a saved
				// request.
				successHandler.setDefaultTargetUrl(adminContextPath + "/");

				// Every path other than the open registration and actuator paths needs one of the
				// enum roles. Because hasAnyRole adds the ROLE_ prefix, ADMIN_UM_PROD matches the
				// authority ROLE_ADMIN_UM_PROD built in oidcUserService. The CSRF token is kept in
				// a cookie that scripts can read.
				http
					// @formatter:off
					.sessionManagement()
						.sessionCreationPolicy(SessionCreationPolicy.ALWAYS)
						.and()
					.authorizeRequests()
						.antMatchers(adminContextPath + "/instances**", adminContextPath + "/actuator**").permitAll()
						.antMatchers("/**").hasAnyRole(AcceptedOpenIdRoles.toHttpSecurityRoles())
						.and()
					.logout()
						.addLogoutHandler(keycloakLogoutHandler())
						.and()
					.oauth2Login()
						.userInfoEndpoint()
							.oidcUserService(oidcUserService())
							.and()
						.successHandler(successHandler)
						.loginPage("/oauth2/authorization/" + realm)
						.and()
					.csrf()
						.ignoringAntMatchers(
							adminContextPath + "/login",
							adminContextPath + "/logout",
							adminContextPath + "/instances",
							adminContextPath + "/actuator/**"
						)
						.csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse());
					// @formatter:on
			}

			// Clears the local security context first, then ends the provider session with the ID
			// token as hint.
			private SecurityContextLogoutHandler keycloakLogoutHandler()
			{
				return new SecurityContextLogoutHandler()
				{
					@Override
					public void logout(final HttpServletRequest request, final HttpServletResponse response, final Authentication authentication)
					{
						super.logout(request, response, authentication);
						// Without an authentication there is no ID token to send, so only the
						// local logout happens.
						if (authentication == null)
						{
							return;
						}

						// The cast expects the principal from the OIDC login; any other principal
						// type throws ClassCastException.
						OidcUser user = (OidcUser) authentication.getPrincipal();
						// For an issuer X this gives X/protocol/openid-connect/logout.
						String endSessionEndpoint = user.getIssuer() + "/protocol/openid-connect/logout";
						UriComponentsBuilder builder = UriComponentsBuilder
							.fromUriString(endSessionEndpoint)
							.queryParam("id_token_hint", user.getIdToken().getTokenValue());

						RestTemplate restTemplate = new RestTemplate();
						// Reporting no status as an error makes getForEntity return on 4xx and 5xx
						// too, so the status is logged instead of thrown. Connection failures
						// still throw.
						restTemplate.setErrorHandler(new DefaultResponseErrorHandler()
						{
							@Override
							public boolean hasError(final ClientHttpResponse response)
							{
								return false;
							}
						});
						ResponseEntity<String> logoutResponse = restTemplate
							.getForEntity(builder.toUriString(), String.class);
						if (logoutResponse.getStatusCode().is2xxSuccessful())
						{
							LOGGER.info("Successfully logged out in Keycloak");
						}
						else
						{
							// A failed provider logout is only logged, because the local logout
							// has already completed.
							LOGGER.info("Could not propagate logout to Keycloak. " + logoutResponse.getStatusCodeValue() + " - " + logoutResponse.getBody());
						}
					}
				};
			}

			// Delegates to the standard OIDC user service, then replaces its authorities with
			// realm roles read from the access token.
			private OAuth2UserService<OidcUserRequest, OidcUser> oidcUserService()
			{
				OidcUserService delegate = new OidcUserService();

				return (userRequest) ->
				{
					try
					{
						OidcUser oidcUser = delegate.loadUser(userRequest);

						// Map the realm roles starting with ROLE_ from the access token to authorities
						OAuth2AccessToken accessToken = userRequest.getAccessToken();
						Set<GrantedAuthority> mappedAuthorities = new HashSet<>();

						// A token that is not a parseable JWT throws ParseException, which becomes
						// AccessDeniedException below.
						JWTClaimsSet jwtClaimsSet = JWTParser.parse(accessToken.getTokenValue()).getJWTClaimsSet();
						JSONObject realmAccess = new JSONObject(jwtClaimsSet.getJSONObjectClaim("realm_access"));
						// If roles is missing, the loop throws NullPointerException. If it is not
						// an array, the cast throws ClassCastException. Both end as access denied.
						JSONArray roles = (JSONArray) realmAccess.get("roles");

						for (Object entry : roles)
						{
							String roleName = (String) entry;
							// Names are kept unchanged. For example, roles [ROLE_ADMIN_UM_ACC,
							// offline_access] give the single authority ROLE_ADMIN_UM_ACC.
							if (roleName.startsWith("ROLE_"))
							{
								// The intersection cast makes the lambda serializable, so the
								// authority can be stored with the session.
								mappedAuthorities.add((GrantedAuthority & Serializable) () -> roleName);
							}
						}

						// "name" is the attribute used as the principal name. If it is absent,
						// DefaultOidcUser throws IllegalArgumentException, which is also caught
						// below.
						return new DefaultOidcUser(mappedAuthorities, oidcUser.getIdToken(), oidcUser.getUserInfo(), "name");
					}
					catch (ParseException | RuntimeException e)
					{
						// Any failure to read the token ends the login with access denied instead
						// of producing a user without roles.
						throw new AccessDeniedException("Could not interpret access token.", e);
					}
				};
			}
		};
	}
}
