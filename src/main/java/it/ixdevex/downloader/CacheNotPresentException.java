/*
 * Checked exception carrying no message or cause.
 */
package it.ixdevex.downloader;

public class CacheNotPresentException extends Exception {


	private static final long serialVersionUID = 5035479940694399757L;

	public CacheNotPresentException() {
		super();
	}	

}
