/* Stand-in for com.lanbetec.cache.ImageList of the 3-D gallery: the device's images as parallel arrays. */
package com.lanbetec.cache;

public class ImageList {

	/** null when the device holds no image. */
	public long[] ids;
	public long[] thumbids;
	public int[] orientation;
}
