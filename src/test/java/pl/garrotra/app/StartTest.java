/*
 * Checks the first launch and the one after migration. Without the migration flag, the app loads
 * the legacy migration page, sets its user agent suffix and creates four notification channels.
 * Once Run.migrated sets the flag, a new launch opens the site root.
 */
package pl.garrotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pl.garrotra.app.Run.ORIGIN;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstLaunchMigratesAndLaterLaunchOpensTheSite() {
		Run run = Run.launch();
		assertEquals("https://legacy-games.example/garrotra-migrate", run.loaded());
		assertTrue(run.web.getSettings().getUserAgentString().endsWith(" GARROTRAAndroid/1.0 versionCode/1 GarrotraGoogleAndroid/1"));
		assertEquals(4, run.activity.getSystemService(NotificationManager.class).getNotificationChannels().size());
		// The catalog names /wpasuj as a game, so a finished /wpasuj page shows its title.
		run.finish(ORIGIN + "/wpasuj");
		assertNotNull(run.text("Wpasuj"));

		Run.migrated();
		assertEquals(ORIGIN + "/", Run.launch().loaded());
	}
}
