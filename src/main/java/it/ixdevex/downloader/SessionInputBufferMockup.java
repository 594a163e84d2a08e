/*
 * Wraps a stream, or bytes or a string encoded with a named charset, as an HttpCore session input
 * buffer so data can be read through the session-buffer API. Every constructor chains to the
 * stream constructor, which binds the stream with init. Unless given, the buffer size defaults to
 * 16 bytes and the params to a fresh BasicHttpParams. The object keeps its own reference to the
 * stream so that closeStream can close it.
 */
package it.ixdevex.downloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.impl.io.AbstractSessionInputBuffer;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Classe mockup predisposta per leggere dati in ingresso
 */
@SuppressWarnings("deprecation")
public class SessionInputBufferMockup extends AbstractSessionInputBuffer {

	/**
	 * Dimensione di default del buffer di byte
	 */
	public final static int BUFFER_SIZE = 16;
	/**
	 * Kept only so that closeStream can close the wrapped stream.
	 */
	private InputStream instream;

	public SessionInputBufferMockup(final InputStream instream, final int buffersize, final HttpParams params) {
		super();
		this.instream = instream;
		// Binds the stream, buffer size and params in the base class; reads through the buffer
		// need this binding.
		init(instream, buffersize, params);
	}

	public SessionInputBufferMockup(final InputStream instream, final int buffersize) {
		this(instream, buffersize, new BasicHttpParams());
	}

	public SessionInputBufferMockup(final byte[] bytes, final HttpParams params) {
		this(bytes, BUFFER_SIZE, params);
	}

	public SessionInputBufferMockup(final byte[] bytes) {
		this(bytes, BUFFER_SIZE, new BasicHttpParams());
	}

	public SessionInputBufferMockup(final byte[] bytes, final int buffersize, final HttpParams params) {
		this(new ByteArrayInputStream(bytes), buffersize, params);
	}

	public SessionInputBufferMockup(final byte[] bytes, final int buffersize) {
		this(new ByteArrayInputStream(bytes), buffersize, new BasicHttpParams());
	}

	public SessionInputBufferMockup(final String data, final String charset, final int buffersize, final HttpParams params)
			throws UnsupportedEncodingException {
		// The string is encoded before any stream exists, so an unknown charset name throws
		// UnsupportedEncodingException and no buffer is built.
		this(data.getBytes(charset), buffersize, params);
	}

	public SessionInputBufferMockup(final String data, final String charset, final int buffersize) throws UnsupportedEncodingException {
		this(data.getBytes(charset), buffersize, new BasicHttpParams());
	}

	public SessionInputBufferMockup(final String data, final String charset, final HttpParams params) throws UnsupportedEncodingException {
		this(data.getBytes(charset), params);
	}

	public SessionInputBufferMockup(final String data, final String charset) throws UnsupportedEncodingException {
		this(data.getBytes(charset), new BasicHttpParams());
	}

	@Override
	public boolean isDataAvailable(final int timeout) throws IOException {
		// Reports data as available for any timeout without looking at the stream.
		return true;
	}

	/**
	 * Meant for cleanup paths: any exception from closing, including a null stream, is swallowed.
	 */
	public void closeStream() {
		try{
			instream.close();
		}
		catch(Exception e){

		}
	}

}
