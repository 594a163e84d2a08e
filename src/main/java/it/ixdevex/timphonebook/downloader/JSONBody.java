/*
 * Multipart part that carries the gzipped contact list. The byte array given at construction is
 * streamed to the request in 1 KB chunks, and the running byte total is reported to the listener
 * after each chunk. The array's length is declared as the content length, and no charset or file
 * name is given.
 */
package it.ixdevex.timphonebook.downloader;

import it.ixdevex.downloader.util.InputStreamListenerInterface;
import it.ixdevex.timcloud.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**************************************************************************************************************
 * Classe che serve per aggiungere la parte regarding la lista dei contatti da sincronizzare al multipart 
 * della richiesta della sincronizzazione
 **************************************************************************************************************/

class JSONBody extends AbstractContentBody {

	private byte[] zippedJSON = null;
	private InputStreamListenerInterface mListener;

	public JSONBody(final byte[] contactList, InputStreamListenerInterface listener) {
		super("application/zip");
		// The array is kept as given and is read again on each writeTo and getContentLength.
		this.zippedJSON = contactList;
		this.mListener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException(
			"Output stream may not be null");
		}
		Utils.logPB("Starting upload JSON");
		long startTime = System.currentTimeMillis();
		InputStream in = new ByteArrayInputStream(zippedJSON);

		try {
			byte tmp[] = new byte[1024];
			long count = 0;
			int l;
			while ((l = in.read(tmp)) != -1) {
				out.write(tmp, 0, l);
				count += l;
				try {
					// Reports cumulative totals, so 2500 bytes arrive as 1024, 2048 and 2500. A
					// failure in the listener is logged and does not stop the upload.
					mListener.wroteBytes(count);
				} catch (Exception e) {
					Utils.errorPB("Exception while notify listeners", e);
				} catch (Error e) {
					Utils.errorPB("Error while notify listeners", e);
				}
			}
			out.flush();
		} catch (IOException e) {
			Utils.errorPB("Exception while uploading json", e);
			throw e;
		} catch (Exception e) {
			Utils.errorPB("Exception while uploading json", e);
		} catch (Error e) {
			Utils.errorPB("Error while uploading json", e);
		} finally {
			// The elapsed time is logged in seconds whether or not the copy completed, for example
			// 1500 ms shows as 1.5.
			long stopTime = System.currentTimeMillis();
			Utils.logPB("Ending upload JSON time = " + (float)(stopTime-startTime)/1000 + " sec");				
			in.close();
		}	
	}


	@Override
	public String getTransferEncoding() {
		return "binary";

	}

	/**
	 * @return null The content-type of the body is application/zip.
	 *      	Do not return a charset
	 */
	@Override
	public String getCharset() {
		return null;
	}

	/**
	 * Body length calculated in bytes of the zipped JSON.
	 * @return content length
	 */
	@Override
	public long getContentLength() {

		// This must equal the bytes writeTo sends, since the length is declared to the server
		// before the body.
		return zippedJSON.length;
	}

	@Override
	public String getFilename() {
		return null;
	}

	public File getFile() {
		return null;
	}
}
