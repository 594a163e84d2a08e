/*
 * Asks the device-number web service for this device's phone number and reports the result through
 * a Message passed to the caller's Handler. The client identifies itself with its version and the
 * SHA-1 of that version. onPreExecute raises the DownloadManager timeout and onPostExecute sets it
 * back before delivering the message. doInBackground posts the form, getDeviceNumber parses the
 * XML reply, and fillMessage turns the outcome into arg1 1 with the trimmed number in obj, or arg1
 * 0 with an error text. The class also publishes shared header arrays built once at class load.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetDeviceNumber extends
		UserTask<Void, Void, Void> {

	private String username, password;
	private String ip;
	private Message msg = new Message();
	private Handler handler;
	private Context context;
	/**
	 * Chooses between one attempt (false) and up to three (true); it sets the starting value of
	 * the attempt counter.
	 */
	private boolean doRetry;

    public static final Header[] xmlContentTypeHeader;
    public static final Header[] gzippedXmlContentTypeHeader;
    public static final Header[] postContentTypeHeader;
    public static final Header[] gzippedPostContentTypeHeader;

    static {
        String headerName = "Content-Type";
        String headerValue = "text/xml; charset=UTF-8";
        Header oCtHeader0 = new BasicHeader(headerName, headerValue);
        xmlContentTypeHeader = new Header[1];
        xmlContentTypeHeader[0] = oCtHeader0;
        Header oCeHeader1 = new BasicHeader("Accept-Encoding", "gzip");
        gzippedXmlContentTypeHeader = new Header[2];
        gzippedXmlContentTypeHeader[0] = xmlContentTypeHeader[0];
        gzippedXmlContentTypeHeader[1] = oCeHeader1;
        Header oCtHeader2 = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
        postContentTypeHeader = new Header[1];
        postContentTypeHeader[0] = oCtHeader2;
        gzippedPostContentTypeHeader = new Header[2];
        gzippedPostContentTypeHeader[0] = postContentTypeHeader[0];
        gzippedPostContentTypeHeader[1] = gzippedXmlContentTypeHeader[1];
    }

	public GetDeviceNumber(Handler handler, String ip, Context context, boolean doR) {
		this.handler = handler;
		this.context = context;
		this.ip = ip;
		doRetry = doR;
	}

	@Override
	public void onPreExecute() {
		Utils.log("GetDeviceNumber init");
		// This timeout stays in force until onPostExecute sets it to 1.
		DownloadManager.changeTimeout(4);
		super.onPreExecute();
	};

	@Override
	public void onPostExecute(final Void result) {
		DownloadManager.changeTimeout(1);
		if (handler != null) {
			// Calls handleMessage directly, so the Message is processed right away on the calling
			// thread instead of being queued.
			handler.handleMessage(msg);
		}
		Utils.log("GetDeviceNumber end");
		super.onPostExecute(result);
	};

	@Override
	public void onCancelled() {
		Utils.log("GetDeviceNumber cancelled");
		super.onCancelled();
	};

	@Override
	public Void doInBackground(Void... args) {
		Utils.log("GetDeviceNumber - Recupero numero telefono del dispositivo");
		int responseCode = -1;
		InputStream is = null;
		Utils.log("URL="+Utils.webServiceDeviceNumber());
		// with retry enabled up to three attempts, otherwise a single one
		int attempt = 3;
		// Example: without retry, attempt starts at 3, one IOException makes it 4, and the loop
		// ends after a single try.
		if (doRetry) {
			attempt = 1;
		}

		Dictionary<String,String> htForm = new Hashtable<String,String>();
		htForm.put("clientVersion", Utils.CLIENT_VERSION);
		// The authentication value is derived only from the version string, so every install of
		// the same version sends the same pair.
		String clientAuth = Utils.getSha1(Utils.CLIENT_VERSION);
		htForm.put("clientAuthentication",clientAuth);

		while (attempt <= 3) {
			try {
				HttpResponse response = DownloadManager.downloadWithPostSync(Utils.webServiceDeviceNumber(), htForm, null, null);
				responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == 200) {
					Utils.log("GetDeviceNumber - DownloadManager returned 200");
					HttpEntity httpEntity = response.getEntity();
					is = httpEntity.getContent();
					String numTel = getDeviceNumber(is);
					fillMessage(numTel);
				} else {
					Utils.log("GetDeviceNumber - GetStatusCode = "+responseCode);
					// Any non-200 status gives the device-number error, and the loop then breaks
					// because responseCode is positive.
					fillMessage(null);
				}
			} catch (IOException e) {
				// errore di rete
				Utils.log("GetDeviceNumber ioerror "+e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.logintask_errore_rete);
				Utils.log("GetDeviceNumber: download for " + Utils.webServiceDeviceNumber() + " failed (attempt " + attempt + ")");
				// pausa di 2 secondi
				SystemClock.sleep(2000);
				attempt++;
			} catch (Exception e) {
				Utils.log("GetDeviceNumber error "+e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.logintask_errore_generico);
				Utils.log("GetDeviceNumber: download for " + Utils.webServiceDeviceNumber() + " failed (attempt " + attempt + ")");
				// pausa di 2 secondi
				SystemClock.sleep(2000);
				attempt++;
			} finally {
				Utils.log("GetDeviceNumber try to close inputstream");
				// is is null if no body was obtained; the empty catch absorbs any failure of
				// close.
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			// Only attempts that never received a status code are retried.
			if ((responseCode < 0) && (attempt <= 3)) {
				// tentativo fallito, dobbiamo riprovare
				continue;
			}
			break;
		}

		return null;
	}

	private void fillMessage(String numTel) {
		// A number made only of whitespace counts as missing; otherwise the trimmed value is sent.
		if(numTel != null && numTel.trim().length() > 0) {
			msg.arg1 = 1;
			msg.obj = numTel.trim();
		} else {
			// errore
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.logintask_getdevidenumber_error);
		}

	}

	private String getDeviceNumber(InputStream is) throws Exception {
		String numTel = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder db;

			db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();

			// A reply without a result element or responseCode attribute throws here, and
			// doInBackground reports it as a generic error.
			String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();
			Utils.log("GetDeviceNumber - responseCode=" + responseCode);
			// Both "0" and "100" are accepted as success codes; for any other code this returns
			// null, so the caller's fillMessage(null) replaces the description set here with the
			// device-number error.
			if (!responseCode.equals("0") && !responseCode.equals("100")) {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
			} else {

				// The description text is only logged; it must still be present, because a missing
				// element throws before the msisdn is read.
				NodeList nlList = doc.getElementsByTagName("responseDescription")
				.item(0).getChildNodes();
				Node nValue = nlList.item(0);
				Utils.log(nValue.getNodeValue());
				// The number is the first text node of the first msisdn element; if it is absent
				// this throws and the caller reports a generic error.
				numTel = doc.getElementsByTagName("msisdn").item(0).getChildNodes().item(0).getNodeValue();
			}

		return numTel;
	}
}
