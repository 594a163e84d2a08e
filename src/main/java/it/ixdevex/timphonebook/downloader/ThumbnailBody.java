/*
 * Multipart part that carries one contact's photo. The bytes are looked up in the local database
 * by contact id, first as an image URI and then as the photo bytes. The lookup runs both when the
 * length is asked for and again when the body is written. writeTo streams the bytes in 4 KB
 * chunks, logging each chunk and reporting running totals to the listener. Nothing is loaded at
 * construction, so the photo is read only while the request is being built and sent.
 */
package it.ixdevex.timphonebook.downloader;

import android.net.Uri;

import it.ixdevex.downloader.util.InputStreamListenerInterface;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.contact.LocalDatabaseHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**************************************************************************************************************
 * Classe che serve per aggiungere la parte regarding il files relativo all'immagine del contatto al multipart 
 * della della richiesta della sincronizzazione
 **************************************************************************************************************/
class ThumbnailBody extends AbstractContentBody {

	private InputStreamListenerInterface mListener;
	/**
	 * Refilled by each getContentLength and writeTo call and never set by the constructor.
	 */
	private byte[] compressedImage;
	private String mContactId;
	private LocalDatabaseHandler mLocalDatabaseHandler;

	public ThumbnailBody(final String contactId, InputStreamListenerInterface listener, LocalDatabaseHandler localDatabaseHandler) {
		super("application/octet-stream");
		mContactId = contactId;
		mListener = listener;
		mLocalDatabaseHandler = localDatabaseHandler;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}

		Utils.logPB("Starting upload thumbnail for " + mContactId);
		Uri imageUri = mLocalDatabaseHandler.returnImageUriFromId(mContactId);
		Utils.logPB("writeTo() - imageURI = " + imageUri);
		
		// The photo is read again here rather than reusing the array from getContentLength. Its
		// length must still match the length declared earlier.
		compressedImage = mLocalDatabaseHandler.openPhoto(imageUri);
		// compressedImage is dereferenced here, so openPhoto is expected to return an array for
		// this contact.
		Utils.logPB("writeTo() - compressedImage size = " + compressedImage.length);
		
		InputStream in = new ByteArrayInputStream(compressedImage);
		Utils.logPB("writeTo() - created InputStream ");
		
		try {
			byte tmp[] = new byte[4096];
			long count = 0;
			int l;
			while ((l = in.read(tmp)) != -1) {
				out.write(tmp, 0, l);
				Utils.logPB("writeTo() - Scritti  " + l + " bytes to server");
				count += l;
				try {
					// Running totals grow by 4096 per full chunk, so a 5000-byte photo reports
					// 4096 and then 5000. Listener failures are only logged.
					mListener.wroteBytes(count);
				} catch (Exception e) {
					Utils.errorPB("Exception while notifyListeners", e);
				} catch (Error e) {
					Utils.errorPB("Error while notifyListeners", e);
				}
			}
			Utils.logPB("writeTo() - prima del flush ");
			out.flush();
			Utils.logPB("writeTo() - dopo il flush ");
		} catch (IOException e) {
			// I/O failures are rethrown so the request fails; other exceptions and errors are
			// logged and swallowed.
			Utils.errorPB("Exception while uploading thumbnail for " + mContactId, e);
			throw e;
		} catch(Exception e) {
			Utils.errorPB("Exception while uploading thumbnail for " + mContactId, e);
		} catch (Error e) {
			Utils.errorPB("Error while uploading thumbnail for " + mContactId, e);
		} finally {
			Utils.logPB("Prima del close del file");
			in.close();
			Utils.logPB("Ending upload thumbnail for " + mContactId);
		}

	}

	@Override
	public String getTransferEncoding() {
		return "binary";
	}

	/**
	 * @return null The content-type of the body is application/octet-stream. Do not return a charset
	 */
	@Override
	public String getCharset() {
		return null;
	}

	/**
	 * Body length calculated in bytes of the contact photo.
	 * 
	 * @return content length
	 */
	@Override
	public long getContentLength() {
		// Loads the whole photo only to measure it; writeTo repeats the same lookup.
		Uri imageUri = mLocalDatabaseHandler.returnImageUriFromId(mContactId);
		compressedImage = mLocalDatabaseHandler.openPhoto(imageUri);
		Utils.logPB("getContentLength() - compressedImage size = " + compressedImage.length);
		return compressedImage.length;
	}

	@Override
	public String getFilename() {
		return null;
	}

	public File getFile() {
		return null;
	}
}
