/*
 * Checked exception for a gallery element that a lookup could not find, with a message and
 * optional cause.
 */
package it.ixdevex.timcloud.gallery.provider;

public class ElementNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ElementNotFoundException(String detailMessage) {
        super(detailMessage);
    }
 
    public ElementNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
