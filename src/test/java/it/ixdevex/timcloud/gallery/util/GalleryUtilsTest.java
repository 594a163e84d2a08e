/*
 * Checks under Robolectric that GalleryUtils.openGalleryRandomImages, called from a bare activity,
 * starts ImageGridActivity with a session-reset flag and a serialized KeyObj whose type, mode and
 * owner id describe a random view that the signed-in user does not own.
 */
package it.ixdevex.timcloud.gallery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import it.ixdevex.timcloud.gallery.ui.ImageGridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryUtilsTest {

	/**
	 * Q28: the random photos open the grid in a new session on a "ri" key in RANDOMIZE mode, whose
	 * owner is never the user, so the grid offers no owner actions on friends' items.
	 */
	@Test
	public void randomImagesOpenGridInRandomizeMode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		GalleryUtils.openGalleryRandomImages(activity);

		// getNextStartedActivity pops the intent that the call passed to startActivity, so this
		// reads exactly what openGalleryRandomImages started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageGridActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(ImageGridActivity.EXTRA_RESET_SESSION, false));
		KeyObj key = (KeyObj) intent.getSerializableExtra(ImageGridActivity.EXTRA_KEYOBJ);
		assertEquals("ri", key.getTipo());
		assertEquals(GalleryUtils.MODALITA.RANDOMIZE, key.getModalita());
		// The owner id read back from the key must not be taken as the user's own gallery.
		assertFalse(GalleryUtils.isItMyGallery(key.getOwnerId()));
	}
}
