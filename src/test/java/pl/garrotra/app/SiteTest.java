/*
 * Runs Google sign-in and push token upload against a SiteServer that is started before each test
 * and closed after it. Its start makes the app's https requests for the site host go to the server
 * on loopback. startSignIn plays the login page's sign-in link and waits for the browser intent,
 * and signInReturn plays the browser sending back the return link through newIntent. The app's
 * results come through work posted from other threads, so the tests wait with Run.until.
 */
package pl.garrotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrotra.app.Run.ORIGIN;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.garrotra.site.SiteServer;

/** Google sign-in and push token sync against the site's stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {
	private SiteServer site;
	private Run run;

	@Before
	public void start() throws Exception {
		site = SiteServer.start();
		Run.migrated();
		run = Run.launch();
	}

	@After
	public void stop() { site.close(); }

	private Uri startSignIn() {
		run.finish(ORIGIN + "/logowanie");
		assertTrue(run.follow("garrotra://google-sign-in?next=/profil"));
		Intent[] browser = new Intent[1];
		// A one-slot array lets the lambda hand back the intent it polled for.
		Run.until(() -> (browser[0] = shadowOf(run.activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		return browser[0].getData();
	}

	/**
	 * The return always carries the code "google-code"; whether it is accepted depends on the
	 * state and the attempt cookie.
	 */
	private void signInReturn(String state) { run.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pl.garrotra.auth://google/return?state=" + state + "&code=google-code"))); }

	@Test
	public void signInOpensTheBrowserAndTheReturnOpensTheNamedPath() {
		Uri authorize = startSignIn();
		assertTrue(authorize.getHost().endsWith(".supabase.co"));
		assertEquals("/auth/v1/authorize", authorize.getPath());
		signInReturn(authorize.getQueryParameter("state"));
		// After a good exchange, the app opens the path named in next and stores the session
		// cookie from the server's reply.
		Run.until(() -> (ORIGIN + "/profil").equals(run.loaded()));
		assertTrue(CookieManager.getInstance().getCookie(ORIGIN).contains(SiteServer.SESSION_COOKIE + "="));
	}

	@Test
	public void signInReturnsThatDoNotMatchAreDroppedOrRefused() throws Exception {
		// No attempt cookie for this state: dropped without a request or a dialog.
		signInReturn(UUID.randomUUID().toString());
		// The sleep and idle give any work posted from other threads a chance to run before
		// checking that nothing happened.
		Thread.sleep(200);
		Run.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(ORIGIN + "/", run.loaded());
		// The cookie names the state but not the attempt's secret: the server refuses the exchange.
		String state = startSignIn().getQueryParameter("state");
		// The cookie pairs the real state with a wrong secret, so the server's state.secret
		// comparison fails and it answers 403, which the app shows as this dialog.
		CookieManager.getInstance().setCookie(ORIGIN, "__Host-garrotra-google-browser=" + state + ".forged; Path=/; Secure");
		signInReturn(state);
		Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Logowanie Google nie zostało ukończone. Spróbuj ponownie.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(ORIGIN + "/", run.loaded());
	}

	@Test
	public void pushTokenIsSentOnlyWithASession() throws Exception {
		Run.enablePush();
		String installation = GarrotraPush.installation(run.activity);
		run.finish(ORIGIN + "/");
		Thread.sleep(200);
		// Without a session cookie the server holds no token for the installation.
		assertNull(site.pushToken(installation));

		// session() registers the session with the server, so a later subscription carrying this
		// cookie is accepted.
		CookieManager.getInstance().setCookie(ORIGIN, site.session() + "; Path=/; Secure");
		run.finish(ORIGIN + "/ranking");
		// getToken returns the same token until deleteToken is called, so this is the token the
		// app will upload.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		Run.until(() -> token.equals(site.pushToken(installation)));
		Run.until(() -> token.equals(GarrotraPush.preferences(run.activity).getString("token", null)));

		// A NEW_TOKEN intent calls onNewToken with the "token" extra, and the rotated token must
		// reach the server.
		Robolectric.buildService(GarrotraMessagingService.class, new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "rotated-token")).create().startCommand(0, 1);
		Run.until(() -> "rotated-token".equals(site.pushToken(installation)));
	}
}
