package pl.garrotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstLaunchMigratesAndLaterLaunchOpensTheSite() {
		Run run = Run.launch();
		assertEquals("https://legacy-games.example/garrotra-migrate", run.loaded());
		assertTrue(run.web.getSettings().getUserAgentString().endsWith(" GARROTRAAndroid/1.0 versionCode/1 GarrotraGoogleAndroid/1"));
		assertEquals(4, run.activity.getSystemService(NotificationManager.class).getNotificationChannels().size());
		// The catalog names /wpasuj as a game, so a finished /wpasuj page shows its title.
		run.finish("https://games.example/wpasuj");
		assertNotNull(run.text("Wpasuj"));

		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("practice-origin-garrotra-pl", true).commit();
		assertEquals("https://games.example/", Run.launch().loaded());
	}
}
