/*
 * Shadows TabHost without overriding any method, so the framework's own TabHost code runs.
 */
package it.ixdevex.timcloud;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric: the framework's shadow keeps the tabs in a list
 * of its own and leaves the TabWidget empty, while the main screen reads its tab labels there.
 * Every test uses it (robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * The same applies to TabSpec: an empty shadow keeps its real code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
