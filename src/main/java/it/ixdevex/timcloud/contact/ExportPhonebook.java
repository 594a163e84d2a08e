/*
 * Sends the user's contact list to the cloud service as XML and turns the server's reply into a
 * status string. export builds the URL from the token, asks the IContactService for the XML, posts
 * it with a 30-second read timeout and passes the response stream to readResult. That method
 * returns "OK" on response code 0 and null otherwise; for codes -10, -2 and -4 it also posts
 * token-expiry handling to the main thread, using the context saved by export.
 */
package it.ixdevex.timcloud.contact;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.task.ImportRubricaTask2;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;

/**
 * 
 * Classe per l'esportazione della rubrica sul server.
 * 
 */
public class ExportPhonebook {

	public static final String IMPORT_RUBRICA_POSITIVE_RESPONSE = "OK";
	
	/**
	 * Static, so the main-thread Runnable in readResult can reach the context of the latest export
	 * call.
	 */
	private static Context mContext;

	public static String export(Context context, String userid, IContactService service, String token, boolean forceImport)
			throws Exception, IOException {

		// A null context or user id returns null before any network work, and before the running
		// flag below is touched.
		if (context == null || userid == null) {
			return null;
		}

		mContext = context;
		
		// When export is switched off, callers get the same "OK" value as a successful upload.
		if (Utils.disableContactExport == false) {

			InputStream is = null;
			String SERVER_URL = Utils.cloudBaseUrlHttps() + token + "/resources/UserSrv/updateContactsExtended";
			if ("Esercizio".equalsIgnoreCase("Collaudo")) {
				SERVER_URL = SERVER_URL.replaceFirst("https:", "http:");
			}
			try {
				String listaContattiXML = service.writeXmlContacts(userid, forceImport, token);

				// A null XML list returns null; the finally block still clears the running flag.
				if (listaContattiXML != null) {

					HttpParams postDataParams = null;

					postDataParams = DownloadManager.getDefaultHttpParams();
					// 30000 ms socket read timeout, applied on top of DownloadManager's default
					// parameters.
					postDataParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);

					StringEntity se = new StringEntity(listaContattiXML, HTTP.UTF_8);
					se.setContentType("text/xml");

					HttpResponse res = DownloadManager.downloadWithPostSync(SERVER_URL, se, null, postDataParams);
	
					Utils.log("ExportPhoneBook: url=" + SERVER_URL);
	
					is = res.getEntity().getContent();
	
					String responseContent = readResult(is);
	
					return responseContent;
				} else {
					Utils.log("The Contact List is NULL");
					return null;
				}

			} catch (IOException ioe) {
				throw ioe;

			} catch (Exception e) {
				throw e;
			} finally {			
				// The stream is null when no response was read, so the close attempt throws and is
				// swallowed along with any real close error.
				try{
					is.close();
				} catch(Exception f){

				}

				Utils.log("ExportPhoneBook: finally put ImportRubricaRunning = false");
				// Runs on every exit from the try block, including thrown exceptions, so
				// ImportRubricaTask2 is always marked not running afterwards.
				ImportRubricaTask2.setRunning(false);
			}

		} else {
			Utils.log("Export Contatti disabilitato");
			// Se l'export è disabilitato, ritorno valore Ok come se tutto fosse andato bene
			return IMPORT_RUBRICA_POSITIVE_RESPONSE;
		}
	}

	private static String readResult(InputStream is) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Nessuna DTD o entità esterna nella risposta del server
		try {
			// Refusing DOCTYPE declarations blocks external entities; parsers that lack this
			// feature throw, and the call is simply skipped.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception f) {
		}
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		doc.getDocumentElement().normalize();

		// Reads the responseCode attribute of the first result element; a reply without that
		// element or attribute throws a NullPointerException to the caller of export.
		String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();

		Utils.log("return :" + responseCode);

		/*Process Response XML tag*/
		if (responseCode.equals("0")) {  //OK
			return IMPORT_RUBRICA_POSITIVE_RESPONSE;
		} else {
			// For example, a reply with responseCode -2 schedules manageTokenExpired and returns
			// null, while -1 only returns null.
			if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {
				// manageTokenExpired deve essere lanciato nel thread principale
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable(){
					@Override
					public void run(){
						DownloadManager.setContext(mContext);
						DownloadManager.manageTokenExpired();
					}
				});
			}
			return null;
		}

	}

}
