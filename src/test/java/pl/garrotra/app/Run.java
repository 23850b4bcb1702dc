package pl.garrotra.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app as Android starts it: the package manager's launch intent for pl.garrotra.app, and the
 * activity it names. The tests play the page through the WebView's client.
 */
final class Run {
	static final String ORIGIN = "https://games.example";
	final ActivityController<? extends MainActivity> controller;
	final MainActivity activity;
	final WebView web;

	private Run(ActivityController<? extends MainActivity> controller) {
		this.controller = controller;
		activity = controller.get();
		web = find(activity.getWindow().getDecorView(), WebView.class, null);
	}

	/** Sets the flag that a finished legacy migration leaves, so a launch opens the site. */
	static void migrated() { RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("practice-origin-garrotra-pl", true).commit(); }

	/** Push turned on in the app, with the notification permission granted. */
	static void enablePush() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		GarrotraPush.preferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enabled", true).commit();
	}

	static Intent launchIntent() { return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("pl.garrotra.app"); }

	static Run launch() { return launch(launchIntent()); }

	/** Starts the activity that the intent names, as Android would. */
	static Run launch(Intent intent) {
		Class<? extends MainActivity> type;
		try { type = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class); } catch (ClassNotFoundException exception) { throw new AssertionError(exception); }
		Run run = new Run(Robolectric.buildActivity(type, intent).setup());
		idle();
		return run;
	}

	/** Recreates the activity, as after a configuration change, and gives the new one. */
	Run recreate() {
		controller.recreate();
		idle();
		return new Run(controller);
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** The dialog shown last, checked to have the title. */
	static AlertDialog dialog(String title) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Runs the main looper until the condition holds, for work that background threads post. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		for (idle(); !condition.getAsBoolean(); idle()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
			try { Thread.sleep(10); } catch (InterruptedException exception) { throw new AssertionError(exception); }
		}
	}

	static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return mainFrame; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return gesture; }
			@Override public String getMethod() { return method; }
			@Override public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	/** A main-frame link followed with a gesture; true when the app keeps it from the WebView. */
	boolean follow(String url) { return client().shouldOverrideUrlLoading(web, request(url, "GET", true, true)); }

	WebViewClient client() { return shadowOf(web).getWebViewClient(); }

	String loaded() { return shadowOf(web).getLastLoadedUrl(); }

	/** Plays a page load of url: started, then finished. */
	void finish(String url) {
		shadowOf(web).pushEntryToHistory(url);
		client().onPageStarted(web, url, null);
		client().onPageFinished(web, url);
		idle();
	}

	String script() { return shadowOf(web).getLastEvaluatedJavascript(); }

	/** Answers the page script run last, as the page would. */
	void answer(String value) {
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
		idle();
	}

	TextView text(String value) { return find(activity.getWindow().getDecorView(), TextView.class, view -> value.equals(view.getText().toString())); }

	View described(String description) { return find(activity.getWindow().getDecorView(), View.class, view -> description.equals(String.valueOf(view.getContentDescription()))); }

	private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
		if (type.isInstance(view) && (test == null || test.test(type.cast(view)))) return type.cast(view);
		if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) {
			T found = find(group.getChildAt(index), type, test);
			if (found != null) return found;
		}
		return null;
	}
}
