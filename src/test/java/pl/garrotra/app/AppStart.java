package pl.garrotra.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (Surefire's default patterns leave it out of the test run): launches the
 * app in Robolectric the way Android does, from the package manager's launch intent for
 * pl.garrotra.app, and prints what the app asked the WebView to load and its user agent. README.md
 * gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Intent launch = Run.launchIntent();
		System.out.println("Launch intent: " + launch.getComponent().flattenToShortString());
		Run run = Run.launch(launch);
		System.out.println("Loads: " + run.loaded());
		System.out.println("User agent: " + run.web.getSettings().getUserAgentString());
	}
}
