/*
 * Robolectric tests of the app's launch. Each test builds an AppRun, drives it to the activity
 * that opens, prints that screen's text and a screenshot path, and asserts the activity's type.
 * The run is closed in a finally block, so a failed assertion still releases it.
 */
package it.ixdevex.timcloud;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: AppStart on Wi-Fi, for a user who never signed in here, opens the first-access screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void firstScreen() throws Exception {
		AppRun run = new AppRun();
		try {
			// The user exists only on the test server and has never signed in, so the launch is
			// expected to stop at the first-access screen.
			run.server.addUser("3331234567", "12345678");
			run.start(AppStart.class, null);
			Activity first = run.next();
			System.out.println("Screen " + first.getClass().getSimpleName() + ":\n" + run.screenText());
			System.out.println("Screenshot: " + run.screenshot("start").getAbsolutePath());
			assertTrue(first instanceof WifiFirstAccessActivity);
		} finally {
			run.close();
		}
	}

	@Test
	public void returningUserResumesTheSession() throws Exception {
		AppRun run = new AppRun();
		try {
			// The activity handed back by signIn is expected to be TabApp.
			Activity main = run.signIn("3331234567", "12345678");
			System.out.println("Screen " + main.getClass().getSimpleName() + ":\n" + run.screenText());
			run.screenshot("main");
			assertTrue(main instanceof TabApp);
		} finally {
			run.close();
		}
	}
}
