/*
 * Static helpers for the phonebook module. They check strings, build log text from a handler
 * Message, and map the device brand to a local contacts account type. They also give SHA-1 hex
 * digests and round-trip UTF-8 text through GZIP, with decompression reading through IOUtils.
 */
package it.ixdevex.timphonebook.utils;

import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import it.ixdevex.timphonebook.utils.io.IOUtils;

/**
 * Metodi statici di supporto del modulo rubrica.
 */
public class Utilities {

	/**
	 * @return true se la stringa non e' null e non e' vuota
	 */
	public static boolean hasValue(String value) {
		return value != null && value.length() > 0;
	}

	/**
	 * Testo di log per un'operazione rubrica fallita, da codice (arg1) e descrizione (obj) del messaggio.
	 */
	public static String formatErrorMessage(String operation, Message msg) {
		// For operation "sync", arg1 404 and obj "not found", the result is "sync FAILED - code:
		// 404 - not found".
		return operation + " FAILED - code: " + msg.arg1 + " - " + msg.obj;
	}

	/**
	 * Tipo dell'account dei contatti locali del dispositivo per la marca corrente, null se la marca
	 * non ne ha uno noto (HTC e' gestito prima della chiamata).
	 */
	public static String getAccountType() {
		// Brands are matched case-insensitively by substring. LG is the exception: it must equal
		// "lge" or "lg", so a brand that merely contains those letters does not match.
		String brand = DeviceUtils.getDeviceBrand().toLowerCase();
		if (brand.contains("samsung"))
			return Util.SamsungContactDatabaseAccountType;
		if (brand.contains("huawei"))
			return Util.HuaweiContactDatabaseAccountType;
		if (brand.contains("sony"))
			return Util.SonyEricssonContactDatabaseAccountType;
		if (brand.contains("motorola"))
			return Util.MotorolaContactDatabaseAccountType;
		if (brand.equals("lge") || brand.equals("lg"))
			return Util.LGContactDatabaseAccountType;
		return null;
	}

	/**
	 * @return lo SHA-1 dei dati in esadecimale (40 caratteri)
	 */
	public static String getSha1(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				// Masking with 0xff gives 0..255, so each byte yields exactly two lowercase hex
				// digits; byte -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide SHA-1, so the checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] compressUsingGZip(String text) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		gzip.write(text.getBytes("UTF-8"));
		// Closing writes the GZIP trailer; reading the buffer before close would give incomplete
		// data.
		gzip.close();
		return bos.toByteArray();
	}

	public static String decompressUsingGZip(byte[] compressed) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
		try {
			return IOUtils.toString(gzip);
		} finally {
			// The stream is closed even when reading fails, for example on input that is not GZIP.
			gzip.close();
		}
	}
}
