/*
 * Static placeholder values for tablet rows: status and avatar are constant, while photo, comment
 * and privacy cycle with the row position.
 */
package it.ixdevex.timcloud.tablet;

import it.ixdevex.timcloud.R;

/**
 * Dati segnaposto delle liste del tablet (foto e amici) for the rows that have no real data yet;
 * positions 0 to 18.
 */
public class Dummy {

	private static final int[] PHOTOS = { R.drawable.empty_photo, R.drawable.cover_placeholder, R.drawable.album_thumb };

	private static final String[] COMMENTS = { "Al mare", "In montagna", "Con gli amici", "Compleanno", "In viaggio" };

	public static String getStatus() {
		return "Disponibile";
	}

	public static int getPicture() {
		return R.drawable.mycloud_avatar_image;
	}

	/**
	 * Cycles through the three drawables: position 4 gives 4 % 3 = 1, the cover placeholder; a
	 * negative position gives a negative index and throws.
	 */
	public static int getPhoto(int position) {
		return PHOTOS[position % PHOTOS.length];
	}

	public static String getCommentPhoto(int position) {
		return COMMENTS[position % COMMENTS.length];
	}

	/** true: foto privata, false: pubblica (one in three is private) */
	public static boolean getBoolean(int position) {
		return position % 3 == 0;
	}
}
