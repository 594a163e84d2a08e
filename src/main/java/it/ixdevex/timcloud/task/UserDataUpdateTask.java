/*
 * Sends the user's profile changes to the cloud service as an upload. The request carries the
 * token, whichever of status, nickname, nome and cognome are non-null, and the file at path under
 * the part name image. doInBackground parses the XML reply and lets fillMessage set the shared msg
 * from its responseCode. On code "0" it looks for a photo URL and saves it, with the sent fields,
 * to timcloud_prefs and to the profile user held by MediaPlayerSingleton. The task registers
 * itself as the upload listener but ignores progress, and onPostExecute passes msg to the handler.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.downloader.util.InputStreamListenerInterface;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * UserDataUpdateTask
 *
 * Task di aggiornamento dati utente
 *
 */

public class UserDataUpdateTask extends	UserTask<Void, Void, Void> implements InputStreamListenerInterface {

	private Handler handler = null;
	private Message msg = new Message();
	private Context context;
	private String token;
	/**
	 * These four values are optional: null ones are left out of the request and not written to the
	 * preferences.
	 */
	private String status;
	/**
	 * Path of the file sent as the image part.
	 */
	private String path;
	private String nickname;
	private String nome;
	private String cognome;

	/**
	 * Costruttore di classe
	 *
	 * @param handler	- handler sul quale pubblicare il risultato
	 * @param con	- Context di riferimento
	 * @param status     - stato dell'utente
	 * @param path       - path della foto
	 * @param nickname   - nickname
	 * @param nome       - nome dell'utente
	 * @param cognome    - cognome dell'utente
	 *
	 */
	public UserDataUpdateTask(Handler handler, Context con, String status, String path, String nickname, String nome, String cognome) {
		super();
		this.handler = handler;
		this.context = con;
		this.token = "";

		try {
			this.token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}

		this.status = status;
		this.path = path;
		this.nickname = nickname;
		this.nome = nome;
		this.cognome = cognome;

	}

	/*
	 * Metodo per la gestione della Task
	 */
	@Override
	public Void doInBackground(Void... unused) {
		String url = Utils.cloudBaseUrlHttps() + token +"/resources/UserSrv/userDataUpdate";
		if ("Esercizio".equalsIgnoreCase("Collaudo"))
			url = url.replaceFirst("https:", "http:");

		Dictionary<String, String > params_values = new Hashtable<String, String>();
		params_values.put("token", token);
		if (status != null) {
			params_values.put("status", status);
		}
		if (nickname != null) {
			params_values.put("nickname", nickname);
		}
		if (nome != null) {
			params_values.put("nome", nome);
		}
		if (cognome != null) {
			params_values.put("cognome", cognome);
		}

		InputStream res = null;
		try {
			res = DownloadManager.uploadFile(url, params_values, "image", path, this);
			// A null stream from uploadFile ends the task with the update-specific error and no
			// retry.
			if (res == null) {
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.userdataupdatetask_error);
				return null;
			}
			else {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				try {
					// entita' esterne disattivate dove il parser lo consente
					docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = docBuilder.parse (res);
				doc.getDocumentElement().normalize();

				NodeList nl1 = doc.getElementsByTagName("result");
				NamedNodeMap attrList = nl1.item(0).getAttributes();
				String responseCode = attrList.getNamedItem("responseCode").getNodeValue();

				Utils.log("UserDataUpdate, responseCode = " + responseCode);
				// Runs before the photo handling, so msg already holds the result; an exception
				// later in this block replaces it with the data-unavailable text.
				fillMessage(responseCode, doc);

				if (responseCode.equals("0")) {
					String fotoUtente = null;
					// The photo URL is taken from the first present of fotoUtenteHd, fotoUtenteSd
					// and fotoUtente. An element without a text child throws inside its own try
					// and leaves fotoUtente null, so the next tag is tried.
					NodeList nlList = doc.getElementsByTagName("fotoUtenteHd");
					if (nlList != null && nlList.getLength() > 0) {
						try {
							nlList = nlList.item(0).getChildNodes();
							Node nValue = nlList.item(0);
							fotoUtente = nValue.getNodeValue();
						} catch (Exception e) {
						}
					}
					if (fotoUtente == null) {
						nlList = doc.getElementsByTagName("fotoUtenteSd");
						if (nlList != null && nlList.getLength() > 0) {
							try {
								nlList = nlList.item(0).getChildNodes();
								Node nValue = nlList.item(0);
								fotoUtente = nValue.getNodeValue();
							} catch (Exception e) {
							}
						}
						if (fotoUtente == null) {
							nlList = doc.getElementsByTagName("fotoUtente");
							if (nlList != null && nlList.getLength() > 0) {
								try {
									nlList = nlList.item(0).getChildNodes();
									Node nValue = nlList.item(0);
									fotoUtente = nValue.getNodeValue();
								} catch (Exception e) {
								}
							}
						}
					}
					// The preferences and the profile user are updated only when a photo URL was
					// found; without one, the sent names and status are not stored locally either,
					// and nickname is never stored here.
					if (!Utils.isEmptyString(fotoUtente)) {
						SharedPreferences.Editor editor = null;
						try {
							SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
							editor = prefs.edit();
							editor.putString("userPhotoUrl", fotoUtente);
							// Only the fields that were sent are stored; a field not sent
							// keeps its stored value.
							if (nome != null) editor.putString("nome", nome);
							if (cognome != null) editor.putString("cognome", cognome);
							if (status != null) editor.putString("status", status);
						} finally {
							if (editor != null) {
								// Committed in finally, so values put before a failure are still
								// saved.
								editor.commit();
							}
						}
						// The cached profile user gets the new avatar URL, reloads it and is
						// stored back; when no profile user is set, this step is skipped.
						FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
						if (user != null) {
							user.setAvatar_url(fotoUtente);
							user.loadAvatar();
							MediaPlayerSingleton.getInstance().setProfileUser(user);
						}
					}
				}
			}
		} catch (IOException ioe) {
			Utils.log("error" + ioe.toString());
			msg.arg1 = 0;
			// Network failures, including those during the upload, get the network-error text;
			// every other exception gets the data-unavailable text below.
			msg.obj = context.getString(R.string.getalbumbyusertask_errore_rete);
		} catch (Exception e) {
			Utils.log("error" + e.toString());
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
		} finally {
			try {
				res.close();
			} catch (Exception e) {
			}
		}

		return null;
	}

	@Override
	public void wroteBytes(long l) {
		// do nothing
	}

	/*
	 * Log di inizio
	 */
	@Override
	public void onPreExecute() {
		Utils.log("user data update Task init");
		super.onPreExecute();
	}

	/*
	 * Invio del risultato all'handler
	 */
	@Override
	public void onPostExecute(final Void unused) {
		handler.handleMessage(msg);
		Utils.log("user data update Task end");
		super.onPostExecute(unused);
	}

	/*
	 * Log di annullamento
	 */
	@Override
	public void onCancelled() {
		Utils.log("user data update Task cancelled");
		super.onCancelled();
	}

	/*
	 * Popolamento del Message
	 */
	private void fillMessage(String msg2, Document doc) {
		// "0" is success with arg1 1. Any other code gives arg1 0 and the server's description,
		// and "-10", "-2" or "-4" also start the expired-token handling on the main thread.
		if (msg2 != null) {
			if (msg2.equals("0")) {
				msg.arg1 = 1;
				msg.obj = msg2;
			} else {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				if (msg2.equals("-10") || msg2.equals("-2") || msg2.equals("-4")) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}
			}
		} else {
			// With no code, only arg1 is set and obj keeps its earlier value, which is null for a
			// fresh Message.
			msg.arg1 = 0;
		}
	}
}
