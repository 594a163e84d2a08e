/*
 * Gives an HttpCore session output buffer over an output stream and keeps a byte array stream
 * whose contents getData returns. Bytes pass through the base class buffer, 8192 bytes by default,
 * so flush must be called before the target stream holds them.
 */
package it.ixdevex.downloader;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.http.impl.io.AbstractSessionOutputBuffer;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
class SessionOutputBufferMockup extends AbstractSessionOutputBuffer {

	/**
	 * Dimensione di default del buffer di byte
	 */
	public final static int BUFFER_SIZE = 8192;
	/**
	 * Starts as an empty byte array stream, so with a plain OutputStream constructor getData
	 * returns no bytes.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public SessionOutputBufferMockup(OutputStream outstream, int buffersize, HttpParams params) {
		super();
		init(outstream, buffersize, params);
	}

	public SessionOutputBufferMockup(OutputStream outstream, int buffersize) {
		this(outstream, buffersize, new BasicHttpParams());
	}

	public SessionOutputBufferMockup(OutputStream outstream) {
		this(outstream, BUFFER_SIZE, new BasicHttpParams());
	}

	public SessionOutputBufferMockup(ByteArrayOutputStream buffer,
			HttpParams params) {
		this(buffer, BUFFER_SIZE, params);
		// Runs after the chained constructor, which has already set the field's default value, so
		// the caller's byte array stream replaces it.
		this.buffer = buffer;
	}

	public SessionOutputBufferMockup(ByteArrayOutputStream buffer) {
		this(buffer, BUFFER_SIZE, new BasicHttpParams());
		this.buffer = buffer;
	}

	public SessionOutputBufferMockup(HttpParams params) {
		this(new ByteArrayOutputStream(), params);
	}

	public SessionOutputBufferMockup(){
		this(new ByteArrayOutputStream(), new BasicHttpParams());
	}

	public byte[] getData() {
		// Returns a copy of the bytes collected so far, or an empty array when the field is null.
		return buffer != null ? buffer.toByteArray() : new byte[0];
	}

}
