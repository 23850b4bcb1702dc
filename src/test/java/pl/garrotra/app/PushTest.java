package pl.garrotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.garrotra.app.Run.ORIGIN;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push settings bridge, push messages, and opening a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Sets the migration flag before each test, so a launch opens the site instead of the legacy
	 * migration page.
	 */
	@Before
	public void migrated() { Run.migrated(); }

	private static JSONObject pushEvent(Run run) throws Exception {
		String script = run.script();
		assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('garrotraNativePush',{detail:"));
		// Cuts the detail object out of the dispatch script by dropping the 8 characters of
		// "{detail:" and the last three characters. For window.dispatchEvent(new
		// CustomEvent('garrotraNativePush',{detail:{"action":"status"}})) the slice is
		// {"action":"status"}.
		return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.length() - 3));
	}

	@Test
	public void settingsPageEnablesAndDisablesPush() throws Exception {
		Run run = Run.launch();
		// Outside the settings page, the enable link is still kept from the WebView (true), but no
		// permission is requested.
		run.finish(ORIGIN + "/ranking");
		assertTrue(run.follow("garrotra-push://enable"));
		assertNull(shadowOf(run.activity).getLastRequestedPermission());

		run.finish(ORIGIN + "/ustawienia");
		// Finishing the settings page is enough to make the app publish a status event.
		assertEquals("status", pushEvent(run).getString("action"));
		run.follow("garrotra-push://enable");
		assertEquals(441, shadowOf(run.activity).getLastRequestedPermission().requestCode);
		// A denied result gives an event with enabled false and an error field.
		run.activity.onRequestPermissionsResult(441, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
		JSONObject refused = pushEvent(run);
		assertFalse(refused.getBoolean("enabled"));
		assertTrue(refused.has("error"));

		// Robolectric answers permission checks from the application's grants, so granting first
		// lets the app find the permission held when the granted result arrives.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		run.activity.onRequestPermissionsResult(441, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
		JSONObject enabled = pushEvent(run);
		assertTrue(enabled.getBoolean("enabled"));
		assertEquals("granted", enabled.getString("permission"));
		assertFalse(enabled.getString("token").isEmpty());
		// Pausing and resuming publishes the status again.
		run.controller.pause().resume();
		assertEquals("status", pushEvent(run).getString("action"));

		run.follow("garrotra-push://system-settings");
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(run.activity).getNextStartedActivity().getAction());
		run.follow("garrotra-push://disable");
		assertFalse(pushEvent(run).getBoolean("enabled"));
		assertFalse(GarrotraPush.enabled(context));

		// Even with push turned on and granted, finishing the /logowanie page turns push off.
		Run.enablePush();
		run.finish(ORIGIN + "/logowanie");
		assertFalse(GarrotraPush.enabled(context));
	}

	/**
	 * expires is in epoch milliseconds, compared here against System.currentTimeMillis(); vibrate
	 * carries one 120 entry.
	 */
	private static String payload(String path, long expires, boolean silent) throws Exception {
		return new JSONObject().put("id", "match-1").put("title", "Mecz").put("body", "Twój ruch").put("path", path).put("expires", expires).put("silent", silent).put("vibrate", new org.json.JSONArray().put(120)).toString();
	}

	private List<Notification> deliver(String payload) {
		// The base service hands the intent's string extras over as message data, so the message
		// arrives with a "payload" key; startCommand takes flags 0 and start id 1.
		Robolectric.buildService(GarrotraMessagingService.class, new Intent().putExtra("payload", payload)).create().startCommand(0, 1);
		return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void messageBecomesANotificationOnItsChannel() throws Exception {
		Run.enablePush();
		// A silent message that carries a vibrate pattern lands on the garrotra-silent-vibrate
		// channel.
		Notification notification = deliver(payload("/ranking", System.currentTimeMillis() + 60_000, true)).get(0);
		assertEquals("Mecz", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Twój ruch", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("garrotra-silent-vibrate", notification.getChannelId());
	}

	@Test
	public void messagesAreDroppedByTheRules() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// The permission alone is not enough: with push off in the app, the message is dropped.
		assertTrue(deliver(payload("/ranking", System.currentTimeMillis() + 60_000, false)).isEmpty());
		Run.enablePush();
		assertTrue(deliver(payload("/ranking", System.currentTimeMillis() - 1, false)).isEmpty());
		// A path of /ranking/x is dropped while /ranking is delivered.
		assertTrue(deliver(payload("/ranking/x", System.currentTimeMillis() + 60_000, false)).isEmpty());
	}

	private Intent notificationIntent(String path) throws Exception {
		Run.enablePush();
		// The saved intent is what the notification's PendingIntent would start when tapped.
		return shadowOf(deliver(payload(path, System.currentTimeMillis() + 60_000, false)).get(0).contentIntent).getSavedIntent();
	}

	@Test
	public void openingANotificationLeadsToItsPath() throws Exception {
		Run run = Run.launch(notificationIntent("/ranking"));
		// On a cold start the home page loads first, and the notification's path loads only after
		// home finishes.
		assertEquals(ORIGIN + "/", run.loaded());
		run.finish(ORIGIN + "/");
		assertEquals(ORIGIN + "/ranking", run.loaded());

		// While the app runs and a game is open, the page is asked first.
		run.finish(ORIGIN + "/kamien");
		run.controller.newIntent(notificationIntent("/profil"));
		// The app evaluates a page check before navigating away; answering true brings up the
		// dialog, and its positive button loads the path.
		assertTrue(run.script().contains("garrotraAttemptNeedsConfirmation"));
		run.answer("true");
		Run.click(Run.dialog("Przerwać próbę?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(ORIGIN + "/profil", run.loaded());
	}
}
