package it.ixdevex.timcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class StartScratchTest {
	@Test
	public void t() throws Exception {
		AppRun run = new AppRun();
		run.newProcess();
		try {
			run.signIn("3331234567", "12345678");
			StartJobsTest.drain(run);
			org.robolectric.android.controller.ActivityController<TabApp> c = Robolectric.buildActivity(TabApp.class);
			c.create();
			System.out.println("DEBUGA " + c.get().getmTabHost().getTabWidget().getChildCount());
			c.start();
			System.out.println("DEBUGB " + c.get().getmTabHost().getTabWidget().getChildCount());
			c.postCreate(null);
			System.out.println("DEBUGC " + c.get().getmTabHost().getTabWidget().getChildCount());
			c.resume();
			System.out.println("DEBUGD " + c.get().getmTabHost().getTabWidget().getChildCount());
			c.visible();
			System.out.println("DEBUGE " + c.get().getmTabHost().getTabWidget().getChildCount());
			run.idle();
			System.out.println("DEBUGF " + c.get().getmTabHost().getTabWidget().getChildCount());
		} finally {
			run.close();
		}
	}
}
