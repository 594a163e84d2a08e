/*
 * Reads streams into byte arrays or UTF-8 strings, builds a stream from a UTF-8 string and closes
 * streams quietly. toString builds on toByteArray.
 */
package it.ixdevex.timphonebook.utils.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilita' sugli stream (sottoinsieme di commons-io). I testi sono letti e scritti in UTF-8.
 */
public class IOUtils {

	public static byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies in 4096-byte chunks until read returns -1. Only n bytes are written, since a read
		// may fill part of the buffer. The input is left open.
		while ((n = input.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static String toString(InputStream input) throws IOException {
		return new String(toByteArray(input), "UTF-8");
	}

	public static InputStream toInputStream(String input) {
		try {
			return new ByteArrayInputStream(input.getBytes("UTF-8"));
		} catch (IOException e) {
			// UnsupportedEncodingException is an IOException; UTF-8 is always supported, so it is
			// turned unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Chiude lo stream ignorando null ed eventuali errori.
	 */
	public static void closeQuietly(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
		}
	}
}
