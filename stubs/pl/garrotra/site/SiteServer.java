/*
 * Stand-in for the game site's server, which cannot be had here; see README.md. It answers, on
 * loopback, the three calls the app makes: the start and the exchange of a Google sign-in in the
 * browser, and the push subscription of a signed-in player. The Google and Supabase pages that the
 * browser shows between the two sign-in calls are a sign-in service and are not rebuilt: a run plays
 * the browser by sending the app the return link. While a server runs, the app's https requests to
 * the site's host are sent to it instead (a setting of the run, made once per JVM), so nothing
 * reaches the real host.
 */
package pl.garrotra.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class SiteServer implements AutoCloseable {
	public static final String HOST = "games.example";
	public static final String SESSION_COOKIE = "garrotra-session";
	private static final String ATTEMPT_COOKIE = "__Host-garrotra-google-browser";
	private static final String PORT_PROPERTY = "garrotra.site.port";
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	/** A sign-in attempt's secret and the path to open after it, by its state. */
	private final Map<String, String[]> attempts = new ConcurrentHashMap<>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** The last push subscription body received, by installation. */
	private final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();

	private SiteServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/auth/google-android/browser", exchange -> answer(exchange, this::startSignIn));
		server.createContext("/auth/google-android/browser-exchange", exchange -> answer(exchange, this::exchangeSignIn));
		server.createContext("/api/profile/push", exchange -> answer(exchange, this::subscribe));
		server.start();
	}

	/** Starts a server on a free loopback port and sends the app's requests for HOST to it. */
	public static SiteServer start() throws IOException {
		SiteServer site = new SiteServer();
		System.setProperty(PORT_PROPERTY, String.valueOf(site.server.getAddress().getPort()));
		// The factory can be set once per JVM, so it reads the port of the server running now.
		if (System.getProperty(PORT_PROPERTY + ".routed") == null) {
			System.setProperty(PORT_PROPERTY + ".routed", "true");
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override protected URLConnection openConnection(URL url) throws IOException {
					if (!HOST.equals(url.getHost())) throw new IOException("Only " + HOST + " is reachable in this run, not " + url.getHost());
					return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), Integer.parseInt(System.getProperty(PORT_PROPERTY)), url.getFile()).openConnection();
				}
			});
		}
		return site;
	}

	/** Opens a session, as a sign-in does, and gives its cookie as name=value. */
	public String session() {
		String session = token();
		sessions.add(session);
		return SESSION_COOKIE + "=" + session;
	}

	/** The push token held for an installation, or null. */
	public String pushToken(String installation) {
		JSONObject subscription = subscriptions.get(installation);
		return subscription == null ? null : subscription.optJSONObject("subscription").optString("token");
	}

	@Override public void close() { server.stop(0); }

	private interface Handler { int handle(JSONObject body, Map<String, String> cookies, HttpExchange exchange) throws Exception; }

	// Reads a POST's JSON body and cookies, hands them to the handler, and sends its status.
	private void answer(HttpExchange exchange, Handler handler) throws IOException {
		int status;
		try (InputStream input = exchange.getRequestBody()) {
			if (!"POST".equals(exchange.getRequestMethod())) status = 405;
			else {
				Map<String, String> cookies = new HashMap<>();
				String header = exchange.getRequestHeaders().getFirst("Cookie");
				if (header != null) for (String cookie : header.split(";")) {
					int equals = cookie.indexOf('=');
					if (equals > 0) cookies.put(cookie.substring(0, equals).trim(), cookie.substring(equals + 1).trim());
				}
				status = handler.handle(new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)), cookies, exchange);
			}
		} catch (Exception exception) { status = 400; }
		byte[] reply = status == 200 ? exchange.getAttribute("reply").toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
		if (status == 200) exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, status == 200 ? reply.length : -1);
		try (OutputStream output = exchange.getResponseBody()) { output.write(reply); }
	}

	private int startSignIn(JSONObject body, Map<String, String> cookies, HttpExchange exchange) throws Exception {
		String state = UUID.randomUUID().toString(), secret = token();
		attempts.put(state, new String[]{secret, body.getString("next")});
		exchange.getResponseHeaders().add("Set-Cookie", ATTEMPT_COOKIE + "=" + state + "." + secret + "; Path=/; Secure; HttpOnly");
		exchange.setAttribute("reply", new JSONObject().put("url", "https://garrotra.supabase.co/auth/v1/authorize?provider=google&state=" + state));
		return 200;
	}

	// Only the browser that started the attempt holds its cookie, so a state without it is refused.
	private int exchangeSignIn(JSONObject body, Map<String, String> cookies, HttpExchange exchange) throws Exception {
		String state = body.getString("state");
		String[] attempt = attempts.get(state);
		if (body.getString("code").isEmpty() || attempt == null || !(state + "." + attempt[0]).equals(cookies.get(ATTEMPT_COOKIE))) return 403;
		attempts.remove(state);
		String session = session();
		exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/; Secure; HttpOnly");
		exchange.getResponseHeaders().add("Set-Cookie", ATTEMPT_COOKIE + "=; Path=/; Secure; HttpOnly; Max-Age=0");
		exchange.setAttribute("reply", new JSONObject().put("signedIn", true).put("next", attempt[1]));
		return 200;
	}

	private int subscribe(JSONObject body, Map<String, String> cookies, HttpExchange exchange) throws Exception {
		if (!sessions.contains(cookies.get(SESSION_COOKIE))) return 401;
		if (body.getJSONObject("subscription").getString("token").isEmpty()) return 400;
		subscriptions.put(body.getString("installation"), body);
		return 204;
	}

	private String token() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
