/*
 * Provider exception for use in a wrong state; since it extends GalleryProviderException, handlers
 * catching that type also catch this one.
 */
package it.ixdevex.timcloud.gallery.provider;

public class GalleryProviderIllegalStateException extends GalleryProviderException {

    public GalleryProviderIllegalStateException() {
    }

    public GalleryProviderIllegalStateException(String detailMessage) {
        super(detailMessage);
    }

    public GalleryProviderIllegalStateException(Throwable throwable) {
        super(throwable);
    }

    public GalleryProviderIllegalStateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
