/*
 * Sends the sync type given as the first task argument to the set-profile service, then turns the
 * JSON reply into the shared result message. A code of 0 stores 0 and the sync type, and a
 * token-expired code becomes 2 and leaves the message as it was. Other codes store the code and
 * its description. onPostExecute hands that message to the handler.
 */
package it.ixdevex.timphonebook.task;

import android.content.Context;
import android.os.Handler;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SetProfileTask extends GenericTask<String, Void, Void> {
	private static String TAG = SetProfileTask.class.getSimpleName() + " - ";
	
	private String mSyncType;
	
	public SetProfileTask(Handler pHandlerIn,Context pContext) {
		super(pHandlerIn, pContext);
	}

	@Override
	public Void doInBackground(String... params) {

		Void result = null;
		
		// Without a token no request is sent, and the handler still receives the message
		// unchanged.
		if (mToken != null) {
			String url = Config.getSetProfileUrl(mToken);

			Hashtable<String, String> requestParams = prepareParamsWithToken();
			// params must hold at least one element, or this throws.
			mSyncType = params[0];
			requestParams.put("syncType", mSyncType);

			logRequest(TAG, url, requestParams);
			result = doPost(url, requestParams, POST_CONTENT_TYPE_HEADER, null, false);
		}

		return result;
	}

	@Override
	protected int handleResponse(InputStream inputStream, Header contentType) throws IOException, JSONException {
		String s = IOUtils.toString(inputStream);
		Utils.logPB(TAG + "JSON Response:" + s);

		JSONObject jsonObj = new JSONObject(s);
		String appCode = jsonObj.getString("responseCode");
		String appDesc = jsonObj.optString("responseDesc");

		// getString throws JSONException when responseCode is absent, and a non-numeric code makes
		// parseInt throw.
		int result = Integer.parseInt(appCode);

		if (result == 0) {
			handleSuccess(jsonObj);
		} else if (DownloadManager.isAppCodeForTokenExpired(result)) {
			Utils.logPB("SetProfile - Token Expired");
			// token expired
			result = 2;
		} else {
			handleFailure(result, appDesc);
		}

		return result;
	}
	
	@Override
	public void onPostExecute(final Void result) {
		super.onPostExecute(result);

		if (mHandler!=null) {
			// handleMessage is called directly, so the handler runs at once on this thread instead
			// of through its message queue.
			mHandler.handleMessage(mMessage);
		}
	}

	/**
	 * Fills the result message with success and the requested sync type
	 * @param jsonObj2 
	 */
	private void handleSuccess(JSONObject jsonObj2) {
		
		//fill result variables
		mMessage.arg1 = 0;
		mMessage.obj = mSyncType;
	}

	private void handleFailure(int pErrorCode, String pDescCode) {
		// fill result variables
		mMessage.arg1 = pErrorCode;
		mMessage.obj = pDescCode;
	}

}
