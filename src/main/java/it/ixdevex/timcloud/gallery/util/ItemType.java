/*
 * Lists four kinds of gallery item: cover, detail, thumbnail, video.
 */
package it.ixdevex.timcloud.gallery.util;

public enum ItemType {
	COVER,
	DETAIL,
	THUMBNAIL,
	VIDEO
}
