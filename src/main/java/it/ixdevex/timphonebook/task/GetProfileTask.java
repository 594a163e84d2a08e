/*
 * Fetches a profile from the phonebook server through GenericTask.doPost and delivers the outcome
 * to the caller's Handler. On success the message carries a ProfileInfo built from the JSON reply;
 * on failure it carries the server's code and description.
 */
package it.ixdevex.timphonebook.task;

import android.content.Context;
import android.os.Handler;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.data.ProfileInfo;
import it.ixdevex.timphonebook.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Hashtable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task using {@link GenericTask} for execute GET PROFILE method via PHONEBOOK server.
 */
public class GetProfileTask extends GenericTask<Void, Void, Void> {

	private static String TAG = GetProfileTask.class.getSimpleName()+" - ";

	public GetProfileTask(Handler handler, Context context) {
		super(handler, context);
	}

	@Override
	public Void doInBackground(Void... params) {
		Void result = null;
		// Without a token no request is sent.
		if (mToken != null) {
			String url = Config.getGetProfileUrl(mToken);
			Hashtable<String, String> hashParams = prepareParamsWithToken();
			logRequest(TAG, url, hashParams);
			result = doPost(url, hashParams, POST_CONTENT_TYPE_HEADER, null, false);
		}
		return result;
	}
	
	@Override
	protected int handleResponse(InputStream is, Header contentType) throws IOException, JSONException, ParseException {
		String responseAsJsonString = IOUtils.toString(is);
		logJsonResponse(TAG, responseAsJsonString);

		JSONObject jsonObj = new JSONObject(responseAsJsonString);
		String errorCode = jsonObj.getString("responseCode");
		String errorMsg = jsonObj.optString("responseDesc");

		// A non-numeric responseCode throws NumberFormatException, which doPost's generic handler
		// retries. Expired-token codes become SESSION_TOKEN_EXPIRED so doPost refreshes the token
		// and retries. Other codes go to mMessage unchanged, and a server code equal to 2 is also
		// read by doPost as expiry.
		int responseCode = Integer.parseInt(errorCode);
		if (responseCode == REQUEST_SUCCESS) {
			handleSuccess(jsonObj);
		} else if (DownloadManager.isAppCodeForTokenExpired(responseCode)) {
			Utils.logPB("GetProfile - Token Expired");
			responseCode = SESSION_TOKEN_EXPIRED;
		} else {
			handleFailure(responseCode, errorMsg);
		}
		
		return responseCode;
	}
	
	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (mHandler != null) {
			// Calls handleMessage directly instead of sending the message, so the handler runs
			// inside this callback.
			mHandler.handleMessage(mMessage);
		}
	}

	private void handleSuccess(JSONObject jsonObj) throws JSONException, ParseException {
		mMessage.arg1 = REQUEST_SUCCESS;
		mMessage.obj = new ProfileInfo(jsonObj);
	}

	private void handleFailure(int errorCode, String errorMsg) {
		mMessage.arg1 = errorCode;
		mMessage.obj = errorMsg;
	}

}
