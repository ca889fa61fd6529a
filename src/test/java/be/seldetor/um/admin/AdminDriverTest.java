/*
 * Drives the admin end to end over real HTTP: a one-time setup deletes the old log and starts the
 * application on port 8081, and every test then talks to that one server. The helpers build
 * requests for the root page, logout, instance registration and Keycloak sign-in. The browser
 * helper gives a client that keeps cookies and follows redirects, so a signed-in session carries
 * across calls. Each test makes its own clients, so cookies and sessions never pass from one test
 * to another.
 */
package be.seldetor.um.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the admin as a user does, on port 8081, against the Keycloak that stubs/keycloak/start.sh runs.
 */
class AdminDriverTest
{
	private static final String ADMIN = "http://localhost:8081";

	private static final Path LOG = Path.of("logs", "spring.log");

	@BeforeAll
	static void startAdmin() throws Exception
	{
		// Deleting first means the log check proves that this run wrote the file, not an earlier
		// one.
		Files.deleteIfExists(LOG);
		// The port argument must match the port in ADMIN, which every request uses.
		AdminDriver.main(new String[] { "--server.port=8081" });
	}

	@Test
	void writesItsLogIntoTheFolderOfAdminProperties()
	{
		assertTrue(Files.exists(LOG));
	}

	@Test
	void clientRegistersWithoutSignInWhileVisitorsAreSentToSignIn() throws Exception
	{
		// A default client keeps no cookies and follows no redirects, so the 302 is seen itself
		// rather than the sign-in page it leads to.
		HttpClient anonymous = HttpClient.newHttpClient();
		HttpResponse<String> registered = register(anonymous);
		assertEquals(201, registered.statusCode());
		assertTrue(registered.body().contains("\"id\""));

		HttpResponse<String> visit = visit(anonymous);
		assertEquals(302, visit.statusCode());
		assertEquals(ADMIN + "/oauth2/authorization/um", visit.headers().firstValue("Location").orElse(null));
	}

	@Test
	void onlyUsersWithAnAcceptedRoleGetIn() throws Exception
	{
		HttpResponse<String> admin = signIn(browser(), "prod");
		assertEquals(200, admin.statusCode());
		// Redirects are followed, so the final URI shows that sign-in ended back at the admin
		// root.
		assertEquals(URI.create(ADMIN + "/"), admin.uri());

		// The guest user gets through Keycloak's form but is refused by the admin itself.
		assertEquals(403, signIn(browser(), "guest").statusCode());
	}

	@Test
	void logoutAlsoEndsTheKeycloakSession() throws Exception
	{
		HttpClient browser = browser();
		signIn(browser, "acc");
		logout(browser);

		// The login form's marker shows that the visit reached Keycloak's sign-in page instead of
		// being let in by a Keycloak session that outlived the logout.
		assertTrue(visit(browser).body().contains("kc-form-login"));
	}

	@Test
	void logoutWithoutSessionStillLogsOut() throws Exception
	{
		// No redirects are followed here, so the Location header of the logout response is read
		// directly.
		HttpResponse<Void> logout = logout(HttpClient.newHttpClient());
		assertEquals(ADMIN + "/oauth2/authorization/um?logout", logout.headers().firstValue("Location").orElse(null));
	}

	@Test
	void deletingAnInstanceNeedsTheCsrfToken() throws Exception
	{
		HttpClient browser = browser();
		signIn(browser, "int");
		Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(register(browser).body());
		assertTrue(id.find());
		HttpRequest.Builder delete = HttpRequest.newBuilder(URI.create(ADMIN + "/instances/" + id.group(1))).DELETE();
		// Even a signed-in browser is refused when the token header is missing.
		assertEquals(403, browser.send(delete.build(), BodyHandlers.discarding()).statusCode());

		// The token is read from the XSRF-TOKEN cookie that the admin set during this session;
		// get() throws if that cookie is absent.
		String token = ((CookieManager) browser.cookieHandler().get()).getCookieStore().get(URI.create(ADMIN)).stream()
			.filter(cookie -> cookie.getName().equals("XSRF-TOKEN")).findFirst().get().getValue();
		assertEquals(204, browser.send(delete.header("X-XSRF-TOKEN", token).build(), BodyHandlers.discarding()).statusCode());
	}

	private static HttpClient browser()
	{
		CookieManager cookies = new CookieManager()
		{
			@Override
			public void put(final URI uri, final Map<String, List<String>> headers) throws IOException
			{
				// Like a browser, keep Keycloak's cookies marked Secure for loopback over http too
				Map<String, List<String>> kept = new HashMap<>();
				// Only the exact text ";Secure" is removed, and once it is gone CookieManager also
				// sends the cookie back over plain http.
				headers.forEach((name, values) -> kept.put(name, values.stream().map(value -> value.replace(";Secure", "")).toList()));
				super.put(uri, kept);
			}
		};
		// NORMAL follows every redirect except one from https to http.
		return HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	private static HttpResponse<String> visit(final HttpClient browser) throws Exception
	{
		return browser.send(HttpRequest.newBuilder(URI.create(ADMIN + "/")).build(), BodyHandlers.ofString());
	}

	private static HttpResponse<Void> logout(final HttpClient client) throws Exception
	{
		return client.send(HttpRequest.newBuilder(URI.create(ADMIN + "/logout")).POST(BodyPublishers.noBody()).build(), BodyHandlers.discarding());
	}

	private static HttpResponse<String> register(final HttpClient client) throws Exception
	{
		// The registered application gives the admin's own instances endpoint as its health URL.
		String application = "{\"name\":\"app\",\"healthUrl\":\"" + ADMIN + "/instances\"}";
		return client.send(HttpRequest.newBuilder(URI.create(ADMIN + "/instances")).header("Content-Type", "application/json")
			.POST(BodyPublishers.ofString(application)).build(), BodyHandlers.ofString());
	}

	/** Fills in Keycloak's sign-in form that a visit leads to; the password of each test user is its name. */
	private static HttpResponse<String> signIn(final HttpClient browser, final String user) throws Exception
	{
		// The first action attribute on the page that the root redirects to is taken as the form's
		// target.
		Matcher form = Pattern.compile("action=\"([^\"]+)\"").matcher(visit(browser).body());
		assertTrue(form.find());
		// HTML writes & as &amp; inside attributes, so that is undone before the URI is built.
		return browser.send(HttpRequest.newBuilder(URI.create(form.group(1).replace("&amp;", "&")))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(BodyPublishers.ofString("username=" + user + "&password=" + user)).build(), BodyHandlers.ofString());
	}
}
