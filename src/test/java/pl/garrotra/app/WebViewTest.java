/*
 * Exercises MainActivity's WebViewClient and its native chrome through Run, which plays page
 * loads, link follows and script answers the way the page would. Most tests begin with migrated(),
 * so the site origin loads; the first test starts without the flag to walk through the legacy
 * import. Order matters throughout. A page finish or a click makes the app evaluate a script,
 * answer then replies to the script evaluated last, and a dialog is looked up by title only after
 * the step that shows it.
 */
package pl.garrotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrotra.app.Run.ORIGIN;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** The jobs of MainActivity's WebViewClient and its helpers, with the run playing the page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private static final String LEGACY = "https://legacy-games.example/garrotra-migrate";

	private static Run migrated() {
		Run.migrated();
		return Run.launch();
	}

	@Test
	public void legacyDataIsImportedOnTheFirstSitePage() {
		Run run = Run.launch();
		assertEquals(LEGACY, run.loaded());
		// The app answers the legacy page's request itself with HTML, so the import runs without
		// that host.
		assertEquals("text/html", run.client().shouldInterceptRequest(run.web, Run.request(LEGACY, "GET", true, false)).getMimeType());
		run.finish(LEGACY);
		assertTrue(run.script().contains("localStorage"));
		// The answer is the legacy localStorage as a JSON map of keys to string values.
		run.answer("{\"wp-name\":\"Ola\",\"garrotra-android-practice-kamien\":\"12\"}");
		assertEquals(ORIGIN + "/", run.loaded());
		run.finish(ORIGIN + "/");
		// The carried-over key appears in the next site script as escaped JSON inside a string;
		// answering true marks the import done, so a later launch opens the origin directly.
		assertTrue(run.script().contains("\\\"garrotra-android-practice-kamien\\\":\\\"12\\\""));
		run.answer("true");
		assertEquals(ORIGIN + "/", Run.launch().loaded());
	}

	@Test
	public void localAssetsAreServedAndOtherRequestsPassedOn() throws Exception {
		Run run = migrated();
		// Only GETs for /garrotra-assets/ on the origin are served from app assets, with no-cache.
		// A missing asset returns a 404 response, while other paths, other hosts and POSTs get
		// null, so the WebView loads them itself.
		WebResourceResponse css = run.client().shouldInterceptRequest(run.web, Run.request(ORIGIN + "/garrotra-assets/fit-board.css", "GET", false, false));
		assertEquals("text/css", css.getMimeType());
		assertEquals("no-cache", css.getResponseHeaders().get("Cache-Control"));
		assertTrue(new String(css.getData().readAllBytes(), StandardCharsets.UTF_8).contains("/wpasuj"));
		assertEquals(404, run.client().shouldInterceptRequest(run.web, Run.request(ORIGIN + "/garrotra-assets/none.css", "GET", false, false)).getStatusCode());
		assertNull(run.client().shouldInterceptRequest(run.web, Run.request(ORIGIN + "/ranking", "GET", true, false)));
		assertNull(run.client().shouldInterceptRequest(run.web, Run.request("https://other.example/garrotra-assets/fit-board.css", "GET", false, false)));
		assertNull(run.client().shouldInterceptRequest(run.web, Run.request(ORIGIN + "/garrotra-assets/fit-board.css", "POST", false, false)));
	}

	@Test
	public void linksAreRouted() {
		Run run = migrated();
		assertTrue(run.follow("garrotra://ranking"));
		assertEquals(ORIGIN + "/ranking", run.loaded());
		assertTrue(run.follow("garrotra-update://download"));
		// The update link opens ORIGIN/android outside the app instead of loading it in the
		// WebView.
		assertEquals(ORIGIN + "/android", shadowOf(run.activity).getNextStartedActivity().getDataString());
		assertTrue(run.follow("https://news.example/a"));
		Intent outside = shadowOf(run.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://news.example/a", outside.getDataString());
		// The origin and the two listed hosts are left to the WebView (false). Other https hosts
		// go out as ACTION_VIEW intents.
		assertFalse(run.follow(ORIGIN + "/profil"));
		assertFalse(run.follow("https://chatgpt.com/"));
		assertFalse(run.follow("https://login.auth.openai.com/"));
		// Plain http is kept from the WebView, but no activity is started for it.
		assertTrue(run.follow("http://news.example/a"));
		assertNull(shadowOf(run.activity).getNextStartedActivity());
	}

	@Test
	public void navigationAsksBeforeLeavingAGame() {
		Run run = migrated();
		View back = run.described("Wróć do wyboru gier"), brand = run.text("O!GRAJ."), rules = run.described("Zasady i pomoc"), bar = run.described("Ranking");
		assertTrue(brand.isShown() && rules.isShown() && bar.isShown());
		// The tab bar makes way for the keyboard and comes back when it closes.
		View root = (View) run.web.getParent();
		// A bottom IME inset of 800 hides the tab bar, and empty insets show it again.
		root.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 800)).build());
		assertFalse(bar.isShown());
		root.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
		assertTrue(bar.isShown());
		// Outside a game nothing is asked.
		rules.performClick();
		assertEquals(ORIGIN + "/ustawienia", run.loaded());
		brand.performClick();
		assertEquals(ORIGIN + "/", run.loaded());
		run.described("Ranking").performClick();
		assertEquals(ORIGIN + "/ranking", run.loaded());

		// On a game page, the title and back button show. Rules clicks the page's rulesTop
		// element, and back asks the page first; a true answer brings up the confirmation dialog,
		// and its positive button loads /#games.
		run.finish(ORIGIN + "/kamien");
		assertEquals(View.VISIBLE, run.text("Kamień").getVisibility());
		assertTrue(back.isShown());
		rules.performClick();
		assertEquals("document.getElementById('rulesTop')?.click()", run.script());
		back.performClick();
		assertTrue(run.script().contains("garrotraAttemptNeedsConfirmation"));
		run.answer("true");
		Run.click(Run.dialog("Przerwać próbę?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(ORIGIN + "/#games", run.loaded());
	}

	@Test
	@Config(shadows = VisualStateShadow.class)
	public void pagesAreAdjustedAfterLoading() throws Exception {
		Run run = migrated();
		run.finish(ORIGIN + "/");
		assertEquals(0f, run.web.getAlpha(), 0);
		// The script run on home includes the trimmed text of the daily-home.js asset.
		assertTrue(run.script().contains(new String(run.activity.getAssets().open("daily-home.js").readAllBytes(), StandardCharsets.UTF_8).trim()));
		run.answer("true");
		assertEquals(0f, run.web.getAlpha(), 0);
		VisualStateShadow shadow = Shadow.extract(run.web);
		shadow.callback.onComplete(shadow.requestId);
		assertEquals(1f, run.web.getAlpha(), 0);

		run.follow("garrotra://ranking");
		run.finish(ORIGIN + "/android-app");
		assertEquals("window.garrotraTab&&window.garrotraTab(\"ranking\")", run.script());
		run.finish(ORIGIN + "/wpasuj");
		// On the /wpasuj page, the app injects the fit-board stylesheet served from its assets.
		assertTrue(run.script().contains("link.href='/garrotra-assets/fit-board.css'"));
	}

	private static void back(Run run) {
		// Back first asks the page, and false is the page's answer.
		run.activity.onBackPressed();
		run.answer("false");
	}

	@Test
	public void backLeavesGameThenTabThenPageThenAsksToClose() {
		Run run = migrated();
		run.finish(ORIGIN + "/kamien");
		back(run);
		// Leaving a game takes a second page answer, also false, before /#games loads.
		run.answer("false");
		assertEquals(ORIGIN + "/#games", run.loaded());
		run.finish(ORIGIN + "/#games");
		back(run);
		assertEquals(ORIGIN + "/", run.loaded());
		run.finish(ORIGIN + "/profil");
		back(run);
		assertEquals(ORIGIN + "/", run.web.getUrl());
		run.finish(ORIGIN + "/");
		back(run);
		// On the root page, back asks to close, and the positive button finishes the activity.
		Run.click(Run.dialog("Do zobaczenia w O!GRAJ!"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(run.activity.isFinishing());
	}

	@Test
	public void lifecycleAndErrors() {
		Run run = migrated();
		run.controller.pause();
		assertEquals("document.dispatchEvent(new Event('garrotraPause'))", run.script());
		run.controller.resume();
		// A main-frame load error shows the connection dialog; its negative button triggers one
		// reload.
		run.client().onReceivedError(run.web, Run.request(ORIGIN + "/", "GET", true, false), null);
		Run.click(Run.dialog("Brak połączenia"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, shadowOf(run.web).getReloadInvocations());

		run.follow("garrotra://ranking");
		run.finish(ORIGIN + "/ranking");
		// Recreating the activity keeps the loaded ranking URL and the tab that /android-app
		// selects.
		Run again = run.recreate();
		assertEquals(ORIGIN + "/ranking", again.loaded());
		again.finish(ORIGIN + "/android-app");
		assertEquals("window.garrotraTab&&window.garrotraTab(\"ranking\")", again.script());

		// The app handles a gone render process (true), and its dialog's positive button finishes
		// the activity.
		assertTrue(again.client().onRenderProcessGone(again.web, null));
		Run.click(Run.dialog("Wznów O!GRAJ"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(again.activity.isFinishing());
	}
}
