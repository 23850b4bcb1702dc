/*
 * Runs Google sign-in through the external browser in two server round trips. start posts the path
 * to return to, checks the authorize URL in the reply and opens it in a browser. The browser later
 * comes back through a pl.garrotra.auth link, and handleReturn matches its state against an
 * attempt cookie before posting the state and code for exchange and handing the approved path to
 * navigate. Requests run one at a time on a background thread, and replies come back on the UI
 * thread, where their Set-Cookie values are copied into the shared CookieManager before the
 * callback runs. busy blocks new requests while one is in flight, and closed stops replies that
 * arrive after close.
 */
package pl.garrotra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class GarrotraGoogleSignIn {
	private static final String START = "/auth/google-android/browser";
	private static final String EXCHANGE = "/auth/google-android/browser-exchange";
	private static final String ORIGIN = "https://games.example";
	private static final String ATTEMPT_COOKIE = "__Host-garrotra-google-browser=";
	private final Activity activity;
	private final String userAgent;
	/**
	 * Checked before a request starts and again when the start reply arrives, so the reply is
	 * dropped without a dialog if the user has left the sign-in page in the meantime.
	 */
	private final BooleanSupplier onAuthPage;
	private final Consumer<String> navigate;
	/**
	 * A single thread, so posts run one after another and never in parallel.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	/**
	 * Set by post and cleared only once every cookie of the reply is stored, or by fail, so start
	 * and handleReturn ignore calls while a request is under way.
	 */
	private boolean busy;
	private boolean closed;

	GarrotraGoogleSignIn(Activity activity, String userAgent, BooleanSupplier onAuthPage, Consumer<String> navigate) {
		this.activity = activity;
		this.userAgent = userAgent;
		this.onAuthPage = onAuthPage;
		this.navigate = navigate;
	}

	void start(String next) {
		if (closed || busy || !onAuthPage.getAsBoolean()) return;
		try {
			// Sends the path the server should return to after sign-in, or "/profil" when next is
			// null.
			post(START, new JSONObject().put("next", next == null ? "/profil" : next), reply -> {
				if (!onAuthPage.getAsBoolean()) return;
				Uri uri = Uri.parse(reply.body.optString("url"));
				String host = uri.getHost();
				// Only a plain https Supabase authorize URL may be opened in the browser.
				if (!reply.ok || !"https".equals(uri.getScheme()) || host == null || !host.endsWith(".supabase.co") || uri.getUserInfo() != null || uri.getPort() != -1 || !"/auth/v1/authorize".equals(uri.getPath())) {
					fail();
					return;
				}
				try {
					// Writes the cookies just received with the start reply to storage before
					// another app takes the foreground, since handleReturn later needs the attempt
					// cookie to be present.
					CookieManager.getInstance().flush();
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
				} catch (RuntimeException exception) {
					fail();
				}
			});
		} catch (Exception exception) {
			fail();
		}
	}

	/**
	 * Returns true for every link with scheme pl.garrotra.auth, authority google and path /return,
	 * even one that is then ignored, so the caller treats it as consumed; any other data gives
	 * false.
	 */
	boolean handleReturn(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null || !"pl.garrotra.auth".equals(uri.getScheme()) || !"google".equals(uri.getAuthority()) || !"/return".equals(uri.getPath())) return false;
		// After the data is cleared, a later call with the same intent returns false at the null
		// check, so one return link is processed at most once.
		intent.setData(null);
		if (closed || busy) return true;
		String state = uri.getQueryParameter("state");
		// A malformed state, or one with no matching attempt cookie, is dropped without the
		// dialog, unlike an error parameter or a bad code below.
		if (state == null || !state.matches("[a-f0-9-]{36}") || !pendingAttempt(state)) return true;
		String code = uri.getQueryParameter("code");
		if (uri.getQueryParameter("error") != null || code == null || !code.matches("[a-zA-Z0-9_-]{1,2048}")) {
			fail();
			return true;
		}
		try {
			post(EXCHANGE, new JSONObject().put("state", state).put("code", code), reply -> {
				String next = reply.body.optString("next");
				// next must be a path on the same origin: "/profil" passes, while "//host",
				// "profil" and "/a\b" fail, as does a reply whose signedIn is missing or false.
				if (!reply.ok || !reply.body.optBoolean("signedIn") || !next.startsWith("/") || next.startsWith("//") || next.contains("\\")) {
					fail();
					return;
				}
				navigate.accept(next);
			});
		} catch (Exception exception) {
			fail();
		}
		return true;
	}

	// The attempt cookie value starts with the state followed by a dot.
	private boolean pendingAttempt(String state) {
		// Gets the cookies the WebView would send to the exchange path as one "name=value;
		// name=value" string, or null when there are none.
		String cookies = CookieManager.getInstance().getCookie(ORIGIN + EXCHANGE);
		if (cookies == null) return false;
		for (String cookie : cookies.split(";")) {
			String trimmed = cookie.trim();
			if (trimmed.startsWith(ATTEMPT_COOKIE + state + ".")) return true;
		}
		return false;
	}

	/**
	 * Marks busy and captures the cookie header on the calling thread, then sends on the network
	 * thread; both the success path and the failure path return to the UI thread.
	 */
	private void post(String path, JSONObject body, Consumer<Reply> callback) {
		busy = true;
		CookieManager cookies = CookieManager.getInstance();
		String cookie = cookies.getCookie(ORIGIN + path);
		network.execute(() -> {
			try {
				Reply reply = send(path, body, cookie);
				activity.runOnUiThread(() -> storeCookies(cookies, reply, 0, callback));
			} catch (Exception exception) {
				// Any I/O, JSON or oversized-body error ends here as the error dialog.
				activity.runOnUiThread(this::fail);
			}
		});
	}

	// Stores the received cookies one after another, then hands the reply on.
	private void storeCookies(CookieManager cookies, Reply reply, int index, Consumer<Reply> callback) {
		// After close, or while the activity is finishing, the chain stops and the callback never
		// runs.
		if (closed || activity.isFinishing()) return;
		// Each setCookie callback moves the index on by one. With two cookies the calls go 0, then
		// 1, then index 2 equals the size and the callback runs; an empty list calls back at once.
		if (index == reply.cookies.size()) {
			busy = false;
			callback.accept(reply);
			return;
		}
		cookies.setCookie(ORIGIN, reply.cookies.get(index), ignored -> storeCookies(cookies, reply, index + 1, callback));
	}

	private Reply send(String path, JSONObject body, String cookie) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(ORIGIN + path).openConnection();
		try {
			byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
			// Redirects are not followed, so a 3xx reply counts as failed instead of being
			// followed to another location.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(10_000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Origin", ORIGIN);
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setRequestProperty("Content-Type", "application/json");
			if (cookie != null) connection.setRequestProperty("Cookie", cookie);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(payload.length);
			try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
			int status = connection.getResponseCode();
			List<String> cookies = new ArrayList<>();
			// Set-Cookie values are gathered before the status check, so cookies from a failed
			// reply are still stored; the status line's null header key never matches.
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) cookies.addAll(header.getValue());
			}
			// A non-2xx reply carries an empty body, so optString and optBoolean on it give "" and
			// false.
			if (status < 200 || status >= 300) return new Reply(false, new JSONObject(), cookies);
			try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[1024];
				for (int length; (length = input.read(buffer)) != -1;) {
					// Caps the body at 8192 bytes: with 8000 bytes read, a further 1024-byte read
					// makes 9024 and throws, which post turns into fail.
					if (output.size() + length > 8 * 1024) throw new IllegalStateException("Invalid response size");
					output.write(buffer, 0, length);
				}
				return new Reply(true, new JSONObject(output.toString("UTF-8")), cookies);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Clears busy even after close, but shows the dialog only while the activity is still live.
	 */
	private void fail() {
		busy = false;
		if (closed || activity.isFinishing()) return;
		new AlertDialog.Builder(activity).setMessage("Logowanie Google nie zostało ukończone. Spróbuj ponownie.").setPositiveButton("OK", null).show();
	}

	/**
	 * After this, start and handleReturn do nothing, pending UI callbacks stop at their closed
	 * check, and shutdownNow drops queued posts and interrupts the running one.
	 */
	void close() {
		closed = true;
		network.shutdownNow();
	}

	/**
	 * ok is true only for a 2xx status with a parsed body; cookies holds the raw Set-Cookie values
	 * still to be stored.
	 */
	private record Reply(boolean ok, JSONObject body, List<String> cookies) {}
}
