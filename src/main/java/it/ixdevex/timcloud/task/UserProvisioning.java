/*
 * Sends a username and password to the registration web service in one background attempt and
 * reports the outcome to a Handler through a single Message. doInBackground posts the credentials,
 * the client version and a SHA-1 of all three. callUserProvisioning reads the responseCode and
 * description from the XML reply, and fillMessage turns the code into arg1. onPostExecute hands
 * msg to the handler. Codes not below "0" give arg1 1, negative codes give arg1 2 with arg2 the
 * number, and failures give arg1 0 with an error text.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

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

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;

public class UserProvisioning extends UserTask<Void, Void, Void> {

	private String username;
	private String password;
	private String ip;
	private Handler handler;
	private Context context;
	/**
	 * Filled by callUserProvisioning and fillMessage; fillMessage overwrites the obj set by
	 * callUserProvisioning when the code is not negative.
	 */
	private Message msg = new Message();

	public static final Header[] xmlContentTypeHeader = new Header[1];
	public static final Header[] gzippedXmlContentTypeHeader = new Header[2];
	public static final Header[] postContentTypeHeader = new Header[1];
	public static final Header[] gzippedPostContentTypeHeader = new Header[2];

	static {
		xmlContentTypeHeader[0] = new BasicHeader("Content-Type", "text/xml; charset=UTF-8");
		gzippedXmlContentTypeHeader[0] = xmlContentTypeHeader[0];
		gzippedXmlContentTypeHeader[1] = new BasicHeader(
				"Accept-Encoding", "gzip");
		postContentTypeHeader[0] = new BasicHeader("Content-Type",
				"application/x-www-form-urlencoded");
		gzippedPostContentTypeHeader[0] = postContentTypeHeader[0];
		gzippedPostContentTypeHeader[1] = gzippedXmlContentTypeHeader[1];
	}

	/**
	 * constructor
	 * 
	 * @param handler
	 * @param username
	 * @param password
	 * @param context
	 */
	public UserProvisioning(Handler handler, String username, String password, Context context) {
		this.handler = handler;
		this.username = username;
		this.password = password;
		this.context = context;
	}

	@Override
	public Void doInBackground(Void... params) {
		Utils.log("UserProvisioning - registrazioneo reset psw");

		int responseCode;
		int timesTried = 0;
		InputStream is = null;
		String serviceurl = Utils.webServiceRegisterUrl();
		if ("Esercizio".equalsIgnoreCase("Collaudo")) {
			serviceurl = serviceurl.replaceFirst("https:", "http:");
		}
		Utils.log("URL=" + serviceurl);
		// Only a single attempt is made; timesTried appears only in the failure log lines.
		timesTried = 1;
		responseCode = -1;
		Dictionary<String, String> data = new Hashtable<String, String>();
		data.put("username", username);
		data.put("password", password);
		data.put("clientVersion", Utils.CLIENT_VERSION);
		// clientAuthentication is the SHA-1 of username, password and client version concatenated
		// in that order.
		String auth = Utils.getSha1(username + password + Utils.CLIENT_VERSION);
		data.put("clientAuthentication", auth);
		try {
			HttpResponse response =
					DownloadManager.downloadWithPostSync(serviceurl, data, null, null);
			responseCode = response.getStatusLine().getStatusCode();
			if (responseCode == 200) {
				Utils.log("UserProvisioning - DownloadManager returned 200");
				is = response.getEntity().getContent();
				String idDevice = callUserProvisioning(is);
				fillMessage(idDevice);
			} else {
				Utils.log("UserProvisioning - GetStatusCode = " + responseCode);
				// A non-200 status is reported as the device-number error rather than as a network
				// error.
				fillMessage(null);
			}
		} catch (IOException e) {
			Utils.log("UserProvisioning ioerror " + e.toString());
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.logintask_errore_rete);
			Utils.log("UserProvisioning: download for " + Utils.webServiceRegisterUrl()
					+ " failed (attempt " + timesTried + ")");
		} catch (Exception e) {
			Utils.log("UserProvisioning error " + e.toString());
			// Any other failure, such as a reply without a result element, gets the generic error.
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.logintask_errore_generico);
			Utils.log("UserProvisioning: download for " + Utils.webServiceRegisterUrl()
					+ " failed (attempt " + timesTried + ")");
		} finally {
			timesTried++;
			Utils.log("UserProvisioning try to close inputstream");
			try {
				// is is null when no body was read; the resulting exception is ignored.
				is.close();
			} catch (Exception ignore) {

			}
		}
		return null;
	}

	private void fillMessage(String returnString) {
		if (returnString != null) {
			// The comparison is on strings: a code starting with '-' sorts before "0", so "-3"
			// gives arg1 2 and arg2 -3, while "0" or "12" give arg1 1. obj keeps the server
			// description for negative codes but is replaced by the trimmed code otherwise.
			if (returnString.compareTo("0") >= 0) {
				msg.arg1 = 1;
				returnString = returnString.trim();
				msg.obj = returnString;
			} else {
				msg.arg1 = 2;
				msg.arg2 = Integer.parseInt(returnString);
			}
		} else {
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.logintask_getdevidenumber_error);
		}
	}

	@Override
	public void onPreExecute() {
		Utils.log("UserProvisioning init");
		// Raises the DownloadManager timeout to 4 for this request; onPostExecute sets it back to
		// 1.
		DownloadManager.changeTimeout(4);
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void unused) {
		DownloadManager.changeTimeout(1);
		if (handler != null) {
			// Calls the handler directly and synchronously instead of queueing the message.
			handler.handleMessage(msg);
		}
		Utils.log("UserProvisioning end");
		super.onPostExecute(unused);
	}

	@Override
	public void onCancelled() {
		Utils.log("UserProvisioning cancelled");
		super.onCancelled();
	}

	private String callUserProvisioning(InputStream user) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(user);
		doc.getDocumentElement().normalize();
		// Throws if the reply lacks a result element or its responseCode attribute, which
		// doInBackground reports as the generic error.
		String responseCode = doc.getElementsByTagName("result").item(0).getAttributes()
				.getNamedItem("responseCode").getNodeValue();
		Utils.log("UserProvisioning - responseCode=" + responseCode);
		String message = AsyncTaskUtils.getResponseDescription(doc);
		Utils.log(message);
		// The server's description is set on msg here, before fillMessage decides whether to keep
		// it.
		msg.obj = message;
		return responseCode;
	}
}
