/*
 * Runs the contact import through the shared ImportRubricaWorker and reports the result to an
 * optional Handler. The constructors resolve a token and a user id, doInBackground delegates to
 * the worker, and fillMessage turns the worker's result string into msg.arg1. The values are 1 for
 * "OK", -1 when another import already holds the worker, and 0 otherwise. The static methods only
 * forward to the same worker instance, so all tasks share the running state and the observers.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.Observer;

public class ImportRubricaTask2 extends UserTask<Void, Void, Void> {

	/** retrieve context. */
	private Context context;

	/** retrieve service. */
	private IContactService service;

	/** retrieve userid. */
	private String userId;

	private boolean forceImport;
	private String token;
	private Message msg;
	private Handler handler;

	public ImportRubricaTask2(Handler handler,Context context, IContactService service,String idUser, boolean forceImport) {
		this(context, service,idUser, forceImport);

		// msg exists only with this constructor; without a handler, fillMessage and onPostExecute
		// leave it untouched.
		msg = new Message();
		this.handler = handler;

	}

	public ImportRubricaTask2(Context context, IContactService service, String idUser, boolean forceImport) {
		super();

		this.context = context;
		this.service = service;
		this.forceImport = forceImport;
		token = "";

		TokenInfo tokenInfo = null;
		try {
			tokenInfo = AuthenticationProxy.getInstance().getToken();
			token = tokenInfo.getToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}

		// A blank idUser falls back to the user id from the token; if token retrieval also failed,
		// userId stays null and a non-forced import exports nothing.
		if (idUser == null || idUser.trim().length()<=0){
			if (tokenInfo != null) {
				this.userId = tokenInfo.getUserId();
			}
		} else {
			this.userId = idUser.trim();
		}
	}

	public static final boolean isRunning() {
		return ImportRubricaWorker.getInstance().isRunning();
	}

	public static void setRunning(boolean value) {
		ImportRubricaWorker.getInstance().setRunning(value);
	}

	
	public static void addObserver(Observer observer) {
		ImportRubricaWorker.getInstance().addObserver(observer);
	}

	public static void deleteObserver(Observer observer) {
		ImportRubricaWorker.getInstance().deleteObserver(observer);
	}

	@Override
	public Void doInBackground(Void... params) {


		Utils.log("ImportRubricaTask: userid="+this.userId);
		// The worker returns ALREADY_RUNNING without doing anything when another import is in
		// progress, and null when nothing was exported or an error occurred. Both branches below
		// end in the same fillMessage call.
		String res = ImportRubricaWorker.getInstance().work(userId, context, service, forceImport, token);
		if (ImportRubricaWorker.ALREADY_RUNNING.equals(res)) {
			// Display op in progress
			fillMessage(ImportRubricaWorker.ALREADY_RUNNING);
			Utils.log("ImportRubricaTask: doinB res="+res);
		} else {
			fillMessage(res);
			Utils.log("ImportRubricaTask: doinB res="+res);
		}
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		if(handler!=null)
			handler.handleMessage(msg);
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("upload contacts Task cancelled");
		super.onCancelled();
	}

	private void fillMessage(String resMsg) {
		if (msg != null) {
			if (resMsg != null && resMsg.equalsIgnoreCase("OK")) {
				msg.arg1 = 1; // tutto ok
			} else if (resMsg != null
					&& resMsg.equalsIgnoreCase(ImportRubricaWorker.ALREADY_RUNNING)) {
				msg.arg1 = -1;
			} else {
				// Also covers a null result, for example when no update is available in a
				// non-forced run.
				msg.arg1 = 0;// errore generico
			}
		}
	}

}
