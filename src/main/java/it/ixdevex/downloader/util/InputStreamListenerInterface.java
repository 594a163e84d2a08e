/*
 * Listener given to upload file bodies, receiving byte counts through wroteBytes.
 */
package it.ixdevex.downloader.util;

public interface InputStreamListenerInterface {
	public void wroteBytes(long numberOfBytes);
}
