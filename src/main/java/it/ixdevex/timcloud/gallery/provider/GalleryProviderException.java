/*
 * Checked base exception for gallery provider failures; GalleryDAOFactory throws it for a null key
 * or an unsupported key type.
 */
package it.ixdevex.timcloud.gallery.provider;

public class GalleryProviderException extends Exception {

	public GalleryProviderException() {
	}

	public GalleryProviderException(String detailMessage) {
		super(detailMessage);
	}

	public GalleryProviderException(Throwable throwable) {
		super(throwable);
	}

	public GalleryProviderException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
