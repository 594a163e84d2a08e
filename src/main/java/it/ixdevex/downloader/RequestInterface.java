/*
 * Lets callers stop a request's transfer without knowing its type.
 */
package it.ixdevex.downloader;

public interface RequestInterface {
	
	public void abort();

}
