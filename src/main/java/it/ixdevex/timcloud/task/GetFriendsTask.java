/*
 * Fetches the user's contact list from the cloud service in the background, parses the XML reply
 * into MinContactElem objects with their circles, and hands the list to ContactSingleton.
 * doInBackground posts the token with retries, and readResult turns the document into a list,
 * recording any server error in the shared Message. fillMessage sets that Message's arg1 to 1 on
 * success or 0 otherwise. onPostExecute reads the flag to choose between a forced list refresh, a
 * plain service notification or an error path, then passes the same Message to the optional
 * Handler.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.MinContactElem;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs as a UserTask with no inputs, progress or result, so every outcome travels through the msg
 * field.
 */
public class GetFriendsTask extends UserTask<Void, Void, Void> {

	private Context context = null;
	private String token;
	private Handler handler;
	private boolean forceListUpdate;
	/**
	 * arg1 holds 1 for a parsed list and 0 for any failure, and obj holds the error text for the
	 * user; it is written on the background thread and read in onPostExecute.
	 */
	private Message msg = new Message();

	private static final String REMOTE_METHOD_VALUE = "getContactsExtended";
	private ContactDbAdapter adapter;

	/**
	 * With this constructor a Handler receives the final Message and forceListUpdate stays false,
	 * so a failure only notifies the service; idUser is not stored.
	 */
	public GetFriendsTask(Handler handler, Context context, String idUser) {
		this.handler = handler;
		this.context = context;
		this.forceListUpdate = false;
		initToken();
	}

	/**
	 * Without a Handler, forceListUpdate decides whether a success starts a full friends-list
	 * refresh and whether a failure shows a Toast.
	 */
	public GetFriendsTask(Context context, String idUser, boolean forceListUpdate) {
		this.handler = null;
		this.context = context;
		this.forceListUpdate = forceListUpdate;
		initToken();
	}

	/**
	 * Leaves token as an empty string when the proxy throws, so the request still goes out and the
	 * server reply decides the outcome.
	 */
	private void initToken() {
		token = "";
		try{
			token = AuthenticationProxy.getSimpleToken();
		}catch(AuthenticationException e){
			Utils.logError("Errore durante il reperimento del token", e);
		}
	}

	@Override
	public Void doInBackground(Void... params) {
		List<MinContactElem> resMsg = null;

		// 3 tentativi prima di segnalare un errore di trasmissione
		int timesTried = 1;

		HttpResponse response = null;
		InputStream is = null;

		// The token is placed in the URL path once, here, so the token refreshes inside the loop
		// only change the posted parameter.
		String urlString = Utils.cloudBaseUrlHttps() + token + "/resources/UserSrv/" + REMOTE_METHOD_VALUE;
		if("Esercizio".equalsIgnoreCase("Collaudo")) {
			urlString = urlString.replaceFirst("https:", "http:");
		}

		Dictionary <String, String> params2 = new java.util.Hashtable<String, String> ();
		params2.put("token", token);

		// Stays -1 until a status line is read; the check after each attempt uses it to tell a
		// missing reply from a received one.
		int responseCode = -1;
		while(timesTried <= 3){
			//aggiorno il token per esigenze di connessione
			initToken();
			// Overwrites the previous attempt's entry, so each retry posts the freshly fetched
			// token.
			params2.put("token", token);

			try {															
				response = DownloadManager.downloadWithPostSync(urlString, 
						params2,
						LoginTask.gzippedXmlContentTypeHeader,
						null);

				responseCode = response.getStatusLine().getStatusCode();
				// A non-200 status skips parsing and marks the run as failed without a retry,
				// because responseCode is then non-negative.
				if (responseCode == HttpStatus.SC_OK) {
					HttpEntity entityResponse = response.getEntity();
					is = entityResponse.getContent();
					// readResult returns null when the result element carries a code other than
					// "0", which makes fillMessage store 0.
					resMsg = readResult(is);
					fillMessage(resMsg);
				} else {
					fillMessage(null);
				}

				if (resMsg != null) {						
					Utils.log("get friends Task doInBg call createData");
					// Only a parsed list, even an empty one, reaches the singleton; a null result
					// leaves its data untouched.
					ContactSingleton.getInstance().createData(resMsg, context);
				}
				// Leaves the loop after any attempt that completes without an exception, whether
				// or not the server accepted the request.
				break;
			} catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getfriendstask_errore_rete);
				// Waits four seconds before the next attempt, so three failed attempts add about
				// twelve seconds of sleep before the task ends.
				SystemClock.sleep(4000);
				timesTried++;
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				Utils.log("get friends Task doInBg Exception - dati non disponibili");
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getfriendstask_dati_non_disponibili);
				SystemClock.sleep(4000);
				timesTried++;
			} finally{
				try{is.close();}catch(Exception ex){/*niente*/}
			}

			// si riprova solo se non e' arrivata alcuna risposta dal server
			if (responseCode >= 0) {
				// Example: an IOException while reading the body of a 200 reply leaves
				// responseCode at 200, so the loop ends after one attempt with the network error
				// text in msg.obj; if the POST itself throws, responseCode stays -1 and up to
				// three attempts run.
				break;
			}
		}

		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("get friends Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		try{
			// A forced refresh that succeeded shows a Toast and rebuilds the list on a separate
			// thread, keeping that work off the UI thread.
			if (forceListUpdate && getMessage() == 1) {
				Toast.makeText(context, context.getString(R.string.friendsactivity_updating_friends), Toast.LENGTH_LONG).show();
				Thread t = new Thread(new Runnable(){
					@Override
					public void run() {
						Utils.log("getFriendsTask - forceUpdateFriendsList");
						ContactSingleton.getInstance().forceUpdateFriendsList();
						ContactSingleton.getInstance().setForceUpdateCache(false);
					}					
				});
				t.start();						
			} else if (getMessage() == 1) {
				Utils.log("getFriendsTask - !forceUpdateFriendsList => notifyService");
				ContactSingleton.getInstance().setForceUpdateCache(false);
				ContactSingleton.getInstance().notifyService(true);	
			} else {
				// On failure, a task without a forced refresh sends the service a failed
				// notification, while a forced refresh raises the FF error instead.
				if (!forceListUpdate) {
					ContactSingleton.getInstance().notifyService(false);
				} else {
					ContactSingleton.getInstance().notifyFFError();
				}
				// The Toast appears only for forced refreshes that recorded an error text, taken
				// either from the catch blocks or from the server's response description.
				if (msg.obj != null && msg.obj != "" && forceListUpdate) {
					Toast.makeText(context, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();						
				}
				ContactSingleton.getInstance().setForceUpdateCache(true);
			}			
		} catch(Exception ex){
			//niente
		} finally {
			// These steps run even when a branch above throws, so the updating flag is cleared and
			// any Handler gets the Message; handleMessage is called directly on this thread rather
			// than posted.
			ContactSingleton.getInstance().setUpdatingData(false);
			if(handler != null) handler.handleMessage(msg);
			try{if(adapter.isDbOpen()) adapter.close();}catch(Exception ex){/*niente*/}
		}
		Utils.log("get friends Task end");

		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("get friends Task cancelled");
		
		// A cancelled task sends no Message to the Handler but still clears the updating flag.
		ContactSingleton.getInstance().setUpdatingData(false);
		try{if(adapter.isDbOpen()) adapter.close();}catch(Exception ex){/*niente*/}
		
		super.onCancelled();
	}

	/* inizio legge istream */
	public static String ReadInputStream(InputStream in) throws IOException 
	{
		// Appends each chunk returned by read, up to 4096 bytes, as a String until read returns -1
		// at the end of the stream.
		StringBuffer stream = new StringBuffer();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			stream.append(new String(b, 0, n));
		}
		return stream.toString();
	}
	/* fine legge istream */

	/* inizio leggi xml di risposta */
	private synchronized List<MinContactElem> readResult(InputStream is) throws Exception {
		// Stays null when the server reports an error code, which the caller treats as failure.
		List<MinContactElem> res = null;
		DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
		try {
			// This feature makes the parser reject any document with a DOCTYPE declaration; a
			// parser that lacks it throws ParserConfigurationException, which is ignored so
			// parsing still goes ahead.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature non supportata dal parser
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		doc.getDocumentElement().normalize();

		// A reply with no result element or no responseCode attribute throws a
		// NullPointerException here, which doInBackground catches as data not available.
		NamedNodeMap map = doc.getElementsByTagName("result").item(0).getAttributes();
		String responseCode = map.getNamedItem("responseCode").getNodeValue();

		Utils.log("GetFriendsTask, responseCode = " + responseCode);

		if (!responseCode.equals("0")) {
			Utils.log("GetFriendsTask, responseCode = " + responseCode);

			msg.arg1 = 0;
			msg.obj = AsyncTaskUtils.getResponseDescription(doc);
			// These three codes also schedule token-expiry handling on the main looper, since
			// readResult runs on the background thread.
			if(responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable(){
					@Override
					public void run() {		
						DownloadManager.setContext(context.getApplicationContext());
						DownloadManager.manageTokenExpired();
					}					
				});				
			}			
		} else {
			/*NODI*/
			NodeList returnItems = doc.getElementsByTagName("contatto");
			int items = returnItems.getLength();

			if(items>=0){
				res = new ArrayList<MinContactElem>();
			}

			// Each contatto element becomes one MinContactElem; child elements with no content are
			// skipped and unknown names are ignored.
			for(int i=0;i<items;i=i+1) {					
				MinContactElem newContact = new MinContactElem();
				List<CircleElem> listCircles = new ArrayList<CircleElem>(); 
				NodeList myItems = returnItems.item(i).getChildNodes();

				String fotoSd = null;
				String fotoHd = null;
				String fotoStd = null;

				for(int k=0; k<myItems.getLength();k++){
					Node el = myItems.item(k);
					if(el.getChildNodes().getLength()>0) {
						// Only the first child node's value is taken, so each field is read from
						// its leading text node.
						String val = el.getChildNodes().item(0).getNodeValue();
						if(el.getNodeName().equalsIgnoreCase("idContatto"))
							newContact.setIdUser(val);
						else if(el.getNodeName().equalsIgnoreCase("telContatto"))
							newContact.setPhoneNr(val);
						else if(el.getNodeName().equalsIgnoreCase("stato")) {
							Utils.logz(">> stato friend :" + val);
							newContact.setStato(val);
						} else if(el.getNodeName().equalsIgnoreCase("fotoUtente")) {
							fotoStd = val;
						} else if(el.getNodeName().equalsIgnoreCase("fotoUtenteSd")) {
							fotoSd = val;
						} else if(el.getNodeName().equalsIgnoreCase("fotoUtenteHd")) {
							fotoHd = val;
						} else if(el.getNodeName().equalsIgnoreCase("status")) {
							newContact.setUserStatus(val);
						} else if(el.getNodeName().equalsIgnoreCase("nickname")) {
							newContact.setNickname(val);
						} else if(el.getNodeName().equalsIgnoreCase("nome")) {
							newContact.setNome(val);
						} else if(el.getNodeName().equalsIgnoreCase("nomeContatto")) {
							newContact.setNomeContatto(val);
						} else if(el.getNodeName().equalsIgnoreCase("cognome")) {
							newContact.setCognome(val);
						} else if(el.getNodeName().equalsIgnoreCase("cognomeContatto")) {
							newContact.setCognomeContatto(val);
						} else if(el.getNodeName().equalsIgnoreCase("cerchiaContatto")) {
							// Each cerchiaContatto element yields one CircleElem from its
							// idCerchia and nomeCerchia children, so a contact listed under two
							// circles gets two entries.
							NodeList datiList = el.getChildNodes();
							if (datiList.getLength() > 0) {
								CircleElem circle = new CircleElem();

								for (int t = 0; t < datiList.getLength(); t++) {
									Node node = datiList.item(t);

									if (node.getChildNodes().getLength() > 0) {
										String circleVal = node.getChildNodes().item(0).getNodeValue();
										if (node.getNodeName().equalsIgnoreCase("idCerchia")) {
											circle.setIdCerchia(circleVal);
										} else if (node.getNodeName().equalsIgnoreCase("nomeCerchia")) {
											circle.setNomeCerchia(circleVal);
										}
									}
								}

								listCircles.add(circle);
							}						
						} else if(el.getNodeName().equalsIgnoreCase("likeStatusCnt")) {
							// Non-numeric text makes Integer.valueOf throw NumberFormatException,
							// which abandons the whole parse and reaches doInBackground as data
							// not available.
							newContact.setLikeCount(Integer.valueOf(val));
						} else if(el.getNodeName().equalsIgnoreCase("likeNotStatusCnt")) {
							newContact.setNotLikeCount(Integer.valueOf(val));
						}
					}									
				}

				// Any of the three photo variants may be null when its element was missing or
				// empty.
				newContact.setFotoUtenteUrl(Utils.getFotoAmiciHD(fotoStd, fotoSd, fotoHd));
				newContact.setCircleList(listCircles);
				res.add(newContact);
			}
		}

		return res;
	}

	/**
	 * Success depends only on whether a list came back, so an empty list still sets arg1 to 1.
	 */
	private synchronized void fillMessage(List<MinContactElem> resMsg) {
		if (resMsg != null) {
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
		}
	}

	private synchronized int getMessage() {
		return msg.arg1;
	}

	/**
	 * Closes the database adapter if it is open when the task is garbage collected; Throwable is
	 * caught so finalization never passes on an error.
	 */
	@Override
	protected void finalize() {

		try {
			if (adapter != null && adapter.isDbOpen()) {
				adapter.close();
			}
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}		
	}
}
