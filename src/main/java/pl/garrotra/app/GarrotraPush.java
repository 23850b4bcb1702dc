/*
 * Keeps push state in private shared preferences under "enabled", "token" and "installation",
 * builds the notification channels, shows incoming payloads and registers the device token with
 * the server. show and syncToken both stop unless push is enabled and notifications are permitted.
 * show validates the JSON payload and, when the notification is tapped, opens MainActivity at the
 * payload's path. syncToken authenticates its POST with the WebView's cookie for the origin, runs
 * on one background thread, and records the token only after a 2xx reply.
 */
package pl.garrotra.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class GarrotraPush {
	static final String ORIGIN = "https://games.example";
	/**
	 * One thread, so token syncs run in order and off the caller's thread.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("garrotra-push", Context.MODE_PRIVATE);
	}

	static boolean enabled(Context context) {
		return preferences(context).getBoolean("enabled", false);
	}

	/**
	 * Below Android 13 no runtime permission is needed, but notifications must also be switched on
	 * for the app as a whole.
	 */
	static boolean permitted(Context context) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
	}

	/**
	 * Created once on first use: 32 random bytes become 64 lowercase hex characters. The mask
	 * turns a byte of -1 into 255, giving "ff" rather than a sign-extended value.
	 */
	static String installation(Context context) {
		SharedPreferences preferences = preferences(context);
		String value = preferences.getString("installation", null);
		if (value == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			StringBuilder builder = new StringBuilder();
			for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
			value = builder.toString();
			preferences.edit().putString("installation", value).apply();
		}
		return value;
	}

	/**
	 * Manufacturer and model, trimmed and cut to at most 48 characters.
	 */
	static String deviceName() {
		String value = (Build.MANUFACTURER + " " + Build.MODEL).trim();
		return value.length() > 48 ? value.substring(0, 48) : value;
	}

	static String channel(boolean sound, boolean vibration) {
		// Four ids in all. For example, channel(true, false) gives "garrotra-sound-still".
		return "garrotra-" + (sound ? "sound" : "silent") + "-" + (vibration ? "vibrate" : "still");
	}

	/**
	 * Creates all four sound and vibration combinations. Android keeps the user's settings for a
	 * channel that already exists, so calling this again only refreshes its name and description.
	 */
	static void channels(Context context) {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		for (boolean sound : new boolean[]{true, false}) for (boolean vibration : new boolean[]{true, false}) {
			NotificationChannel channel = new NotificationChannel(channel(sound, vibration), (sound ? "Z dźwiękiem" : "Ciche") + (vibration ? " i wibracjami" : " bez wibracji"), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("Wiadomości O!GRAJ wybrane w ustawieniach gracza");
			channel.enableVibration(vibration);
			// The pattern alternates off and on in milliseconds: start at once, buzz 120, pause
			// 60, buzz 120.
			if (vibration) channel.setVibrationPattern(new long[]{0, 120, 60, 120});
			channel.setSound(sound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			manager.createNotificationChannel(channel);
		}
	}

	static void clear(Context context) { context.getSystemService(NotificationManager.class).cancelAll(); }

	/**
	 * Anything invalid is dropped without a trace: a missing field or a JSON error lands in the
	 * empty catch, and no notification is shown.
	 */
	static void show(Context context, String encodedPayload) {
		if (!enabled(context) || !permitted(context) || encodedPayload == null || encodedPayload.length() > 4096) return;
		try {
			JSONObject payload = new JSONObject(encodedPayload);
			String id = payload.getString("id"), title = payload.getString("title"), body = payload.getString("body"), path = payload.getString("path");
			// expires is compared with the current epoch time in milliseconds, so an expired
			// payload is skipped. path must be one lowercase segment: "/profil" passes, while
			// "/a/b" and "/A" do not.
			if (id.length() > 80 || title.length() > 120 || body.length() > 300 || payload.getLong("expires") < System.currentTimeMillis() || !path.matches("/[a-z-]+")) return;
			boolean sound = !payload.optBoolean("silent", false);
			// Sound is on unless "silent" is true, and vibration needs a non-empty "vibrate"
			// array; for example, silent true with vibrate [200] selects
			// "garrotra-silent-vibrate".
			boolean vibration = payload.optJSONArray("vibrate") != null && payload.optJSONArray("vibrate").length() > 0;
			channels(context);
			// SINGLE_TOP with CLEAR_TOP reuses a running MainActivity; the path travels both as an
			// extra and in the data URI, which also carries the encoded id.
			Intent intent = new Intent(context, MainActivity.class).putExtra("notificationPath", path).setData(Uri.parse(ORIGIN + path + "?notification=" + Uri.encode(id))).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The id's hash is the request code, so different ids keep separate pending intents,
			// and UPDATE_CURRENT refreshes the extras when the same code comes again.
			PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification notification = new Notification.Builder(context, channel(sound, vibration)).setSmallIcon(R.drawable.ic_notification).setColor(Color.rgb(210, 255, 67)).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_EVENT).build();
			// Tagging with the id makes a repeated id replace the earlier notification, and
			// setOnlyAlertOnce keeps that update from alerting again.
			context.getSystemService(NotificationManager.class).notify(id, 0, notification);
		} catch (Exception ignored) {}
	}

	static void syncToken(Context context, String token) {
		if (!enabled(context) || !permitted(context) || token == null) return;
		// The cookie and the installation are read on the calling thread before the task is
		// queued; with no cookie for the origin, nothing is sent.
		Context appContext = context.getApplicationContext();
		String cookie = CookieManager.getInstance().getCookie(ORIGIN);
		String installation = installation(context);
		if (cookie == null) return;
		executor.execute(() -> {
			HttpURLConnection connection = null;
			try {
				byte[] body = new JSONObject().put("installation", installation).put("name", deviceName()).put("kind", "fcm").put("renew", true).put("subscription", new JSONObject().put("token", token)).toString().getBytes(StandardCharsets.UTF_8);
				connection = (HttpURLConnection)new URL(ORIGIN + "/api/profile/push").openConnection();
				connection.setInstanceFollowRedirects(false);
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(10_000);
				connection.setReadTimeout(10_000);
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Origin", ORIGIN);
				connection.setRequestProperty("Cookie", cookie);
				try (OutputStream output = connection.getOutputStream()) { output.write(body); }
				int status = connection.getResponseCode();
				if (status >= 200 && status < 300) {
					// Only on a 2xx reply are the returned cookies copied into the WebView cookie
					// store, flushed, and the token recorded as synced.
					for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) if ("Set-Cookie".equalsIgnoreCase(header.getKey())) for (String value : header.getValue()) CookieManager.getInstance().setCookie(ORIGIN, value);
					CookieManager.getInstance().flush();
					preferences(appContext).edit().putString("token", token).apply();
				}
				// Reads and discards about 8 KiB of the reply, from the error stream for 4xx and
				// 5xx. Each read adds up to 1024 bytes, so eight full reads reach 8192 and stop
				// the loop.
				InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
				if (input != null) try (InputStream ignored = input) { byte[] buffer = new byte[1024]; int total = 0, count; while (total < 8 * 1024 && (count = input.read(buffer)) != -1) total += count; }
			} catch (Exception ignored) {} finally { if (connection != null) connection.disconnect(); }
		});
	}
}
