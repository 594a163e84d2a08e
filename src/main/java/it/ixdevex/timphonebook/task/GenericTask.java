/*
 * Runs a phonebook server POST as a background task and records the outcome in one reused Message,
 * which subclasses hand to their Handler. doPost sends the request up to three times and passes
 * each 200 response to the subclass's handleResponse. It maps each failure kind to a result code
 * and a text in mMessage. When a response or exception signals an expired token,
 * handleTokenExpired fetches a new token into mToken, and the next attempt swaps it into the URL
 * and the "token" parameter. Sync callers get restoreDbToPreviousSituation when the request
 * finally fails, and a static flag lets any task send a pending abort-sync request during its next
 * post.
 */
package it.ixdevex.timphonebook.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.exceptions.TIMCloudException;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.exception.InternalServerErrorException;
import it.ixdevex.timphonebook.exception.ServerLockedException;
import it.ixdevex.timphonebook.exception.SessionExpiredException;
import it.ixdevex.timphonebook.exception.TIMPhonebookException;
import it.ixdevex.timphonebook.exception.TokenExpiredException;
import it.ixdevex.timphonebook.utils.SharedApplication;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;

/**
 * Abstract class implementing {@link UserTask}, to be used for execute and track progress 
 * of PHONEBOOK server methods execution. 
 */
public abstract class GenericTask<Params,Progress,Result> extends UserTask<Params, Progress, Result> {
	private static String TAG = GenericTask.class.getSimpleName()+" - ";
	
	/** result code for success call */
	public static final int REQUEST_SUCCESS = 0;
	
	/** result code for failed call */
	public static final int REQUEST_FAILURE = 1;

	/** result code for session expired error */
	public static final int SESSION_TOKEN_EXPIRED = 2;
	public static final int USER_NOT_INITIALIZED = -27;
	/** Operation FAILED_FOR_INACTIVE_USER_STATE - Utente disabilitato */
	public static final int REQUEST_FAILED_FOR_INACTIVE_USER_STATE = 7;
	
	/** PHONEBOOK server locked error code */
	public static final int SERVER_LOCK = -25;
	/** PHONEBOOK session expired error code */
	public static final int SESSION_EXPIRED = -26;
	/** PHONEBOOK internal server error code */
	public static final int INTERNAL_SERVER_ERROR = -50;
	
	/** attempts number */
	public final static int MAX_REQUEST_RETRIES = 3;
	/** sleep time before next attempt */
	public static final int REQUEST_RETRIES_SLEEP = 2000;
	
	/**
	 * Single header that marks POST bodies as form-urlencoded; it is filled in the static block
	 * below and is also passed to the abort-sync call.
	 */
	public static final Header[] POST_CONTENT_TYPE_HEADER = new Header[1];
	
	static {
		POST_CONTENT_TYPE_HEADER[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
	}
	
	
	/** current token */
	protected String mToken;

	/** handler used for handle result message */
	protected Handler mHandler;
	
	/**
	 * Never null after construction, because the constructor falls back to the application
	 * context; it is used to look up every failure string.
	 */
	protected Context mContext;
	
	/** result message */
	protected Message mMessage;
	protected AbortSync abortSync;
	/**
	 * Shared by every task: when set, the next doPost of any task sends an abort-sync request for
	 * the stored session id, then clears the flag even if no session id was stored.
	 */
	public static boolean launcAbortSync = false;
	
	/**
	 * mMessage is obtained once here and reused for every outcome, so later writes overwrite
	 * earlier ones. If the token lookup fails, mToken stays null and the error is only logged.
	 */
	public GenericTask(Handler handler, Context context) {
		mHandler = handler;
		mContext = context == null? SharedApplication.INSTANCE.getApplicationContext() : context;
		mMessage = Message.obtain();
		abortSync = new AbortSync();
		try {
			mToken = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.errorPB("Errore durante il reperimento del token", e);
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		// Sets the DownloadManager timeout setting to 4 for the life of the task; onPostExecute
		// sets it back to 1.
		DownloadManager.changeTimeout(4);
	}
	
	@Override
	public void onPostExecute(Result result) {
		super.onPostExecute(result);
		DownloadManager.changeTimeout(1);
	}

	
	/**
	 * Abstract method to be implemented for get JSON object result from PHONEBOOK server.
	 * @param is InputStream used for get the response
	 * @param contentType ContentType of the response
	 * @return result code
	 * @throws Exception when the response cannot be processed
	 */
	protected abstract int handleResponse(InputStream is, Header contentType) throws Exception;
	

	/**
	 * Method for execute a POST method.
	 * Allows only #MAX_REQUEST_RETRIES attempts for perform successful call.
	 * @param url URL
	 * @param params POST method parameters
	 * @param headers POST headers
	 * @param context HTTP parameters (not used)
	 * @param isForSync set to true when we perform synchronization task 
	 * @return null
	 */
	protected Void doPost(String url, Dictionary<String, String> params, Header[] headers, HttpParams context, boolean isForSync) {
		// Declared outside the loop so the finally block can close the stream of a 200 response.
		InputStream is = null;
		// Attempts run with requestCount 1, 2 and 3. Most failure paths sleep
		// REQUEST_RETRIES_SLEEP even after the third attempt, so three HTTP errors cost about 6
		// seconds of sleeping. Paths that set requestCount to MAX_REQUEST_RETRIES end the loop
		// after the current pass.
		for (int requestCount = 1; requestCount <= MAX_REQUEST_RETRIES; requestCount++) {
			try {
				// After handleTokenExpired has replaced mToken, the caller's URL and parameters
				// still hold the old token. This swaps it for the first occurrence in the URL and
				// in the parameter before the retry.
				String token = params.get("token");
				if(!token.equals(mToken))
				{
					Utils.logPB(TAG + "TOKEN CHANGED!!!");
					url = url.replaceFirst(token, mToken);
					params.put("token", mToken);
				}
				Utils.logPB(TAG + "using URL: " + url.replace(mToken, "***"));
				Utils.logPB(TAG + "using token: ***");
				
				if(launcAbortSync)
				{
					String sessionID = SharedPrefs.getInstance().getString("sessionId", "");
					if(sessionID!=null && !sessionID.equals(""))
						abortSync.launchAbortSync(mToken, sessionID, POST_CONTENT_TYPE_HEADER);
					launcAbortSync = false;
				}				
				
				Utils.logPB(TAG + "doPost attempt: " + requestCount);
				// The context argument is not forwarded; null is passed in its place.
				HttpResponse response = DownloadManager.downloadWithPostSync(url, params, headers, null);
				int statusCode = response.getStatusLine().getStatusCode();
				Utils.logPB( TAG + "HTTP Status Code: " + statusCode);
				if (statusCode == HttpStatus.SC_OK) {
					is = response.getEntity().getContent();
					Header ct = response.getEntity().getContentType();
					int resultCode = handleResponse(is, ct);
					// Any code other than SESSION_TOKEN_EXPIRED, including a failure reported by
					// the server, ends doPost at once, so only token expiry is retried from a 200
					// response. handleResponse is expected to have filled mMessage.
					if (resultCode == SESSION_TOKEN_EXPIRED) {
						Utils.errorPB( TAG + "doPost SessionTokenExpired (Result)");
						handleTokenExpired();
					} else {
						return null;
					}
				} else {
					Utils.errorPB( TAG + "doPost: HTTP code " + statusCode);
					// Status codes that mean token expiry refresh the token and retry. Other codes
					// retry and record the generic error text only on the last attempt.
					if (DownloadManager.isHttpCodeForTokenExpired(statusCode)) {
						Utils.errorPB( TAG + "doPost SessionTokenExpired (HTTP Code)");
						handleTokenExpired();
					} else {
						if (requestCount == MAX_REQUEST_RETRIES) {
							mMessage.arg1 = REQUEST_FAILURE;
							mMessage.obj = mContext.getString(R.string.generic_action_error);
						}
						SystemClock.sleep(REQUEST_RETRIES_SLEEP);
					}
				}
				// Reached after an expired token or an HTTP error: the last attempt restores the db.
				if (isForSync && requestCount == MAX_REQUEST_RETRIES) {
					Utils.logPB( "Restore db to previous situation");
					restoreDbToPreviousSituation();
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				Utils.errorPB( TAG + "doPost: error " + e.toString());
				if (requestCount == MAX_REQUEST_RETRIES) {
					mMessage.arg1 = REQUEST_FAILURE;
					mMessage.obj = mContext.getString(R.string.generic_action_errore_rete);
					if (isForSync) {
						Utils.logPB( "Restore db to previous situation");
						restoreDbToPreviousSituation();
					}
				}
				SystemClock.sleep(REQUEST_RETRIES_SLEEP);
			} catch (IOException e) {
				e.printStackTrace();
				Utils.errorPB( TAG + "doPost: error " + e.toString());
				if (requestCount == MAX_REQUEST_RETRIES) {
					mMessage.arg1 = REQUEST_FAILURE;
					mMessage.obj = mContext.getString(R.string.generic_action_errore_rete);
					if (isForSync) {
						Utils.logPB( "Restore db to previous situation");
						restoreDbToPreviousSituation();
					}
				}
				SystemClock.sleep(REQUEST_RETRIES_SLEEP);
			} catch (SessionExpiredException e) {
				e.printStackTrace();
				Utils.errorPB( TAG + "doPost: error " + e.toString());
				mMessage.arg1 = REQUEST_FAILURE;
				String msg = e.getMessage();
				if(msg != null) {
					mMessage.obj = msg;
				}
				else {
					mMessage.obj = mContext.getString(R.string.error_session_expired);
				}
				if (isForSync) {
					Utils.logPB( "Restore db to previous situation");
					restoreDbToPreviousSituation();
				}
				break;
			}catch (InternalServerErrorException e) {
				e.printStackTrace();
				Utils.logPB( TAG + "doPost: error " + e.toString());
				mMessage.arg1 = REQUEST_FAILURE;
				String msg = e.getMessage();
				if (msg != null) {
					mMessage.obj = msg;
				}
				else {
					mMessage.obj = mContext.getString(R.string.error_internal_server_error);
				}
				if (isForSync) {
					Utils.logPB( "Restore db to previous situation");
					restoreDbToPreviousSituation();
				}
				break;
			} catch (TokenExpiredException e) {
				if (isForSync && requestCount == MAX_REQUEST_RETRIES) {
					Utils.logPB( "Restore db to previous situation");
					restoreDbToPreviousSituation();
				}
				Utils.errorPB( TAG + "doPost SessionTokenExpired (Exception)");
				handleTokenExpired();
			} catch (ServerLockedException e) {
				e.printStackTrace();
				if (isForSync) {
					if(requestCount == MAX_REQUEST_RETRIES) {
						Utils.logPB( "Restore db to previous situation");
						String msg = e.getMessage();
						if(msg != null) {
							mMessage.obj = msg;
						}
						else {
							mMessage.obj = mContext.getString(R.string.server_lock);
						}
						restoreDbToPreviousSituation();
					}
					mMessage.arg1 = REQUEST_FAILURE;
				} else {
					Utils.errorPB( TAG + "doPost: error " + e.toString());
					requestCount = MAX_REQUEST_RETRIES;
					if (requestCount == MAX_REQUEST_RETRIES) {
						mMessage.arg1 = REQUEST_FAILURE;
						String msg = e.getMessage();
						if(msg != null) {
							mMessage.obj = msg;
						}
						else {
							mMessage.obj = mContext.getString(R.string.server_lock);
						}
					}
				}
				SystemClock.sleep(REQUEST_RETRIES_SLEEP*2);
			} catch (TIMPhonebookException e) {
				Utils.errorPB( TAG + "doPost: error ", e);
				if (requestCount == MAX_REQUEST_RETRIES) {
					mMessage.arg1 = REQUEST_FAILURE;
					String msg = e.getMessage();
					if(msg != null) {
						mMessage.obj = msg;
					}
					else {
						mMessage.obj = mContext.getString(R.string.generic_action_error);
					}
					if (isForSync) {
						Utils.logPB( "Restore db to previous situation");
						restoreDbToPreviousSituation();
					}
				}
				SystemClock.sleep(REQUEST_RETRIES_SLEEP);
			} catch (TIMCloudException e) {
				Utils.errorPB( TAG + "doPost: error ", e);
				int errorCode = e.getErrorCode(); 
				boolean stateDisable = false;
				// Error code 7 marks a disabled user. requestCount is forced to the maximum so the
				// code below treats this as the last attempt and reports 7 instead of
				// REQUEST_FAILURE.
				if(errorCode == REQUEST_FAILED_FOR_INACTIVE_USER_STATE) 
				{
					stateDisable = true;
					
					Utils.logPB( "Phonebook GenericTask - operazione fallitaper ricezione codice -120, stato utente disattivo"); 
					Utils.log("UserState", "Phonebook GenericTask - operazione fallitaper ricezione codice -120, stato utente disattivo");
					/* Do no retries */
					requestCount = MAX_REQUEST_RETRIES;
				}
				
				if (requestCount == MAX_REQUEST_RETRIES) {
					if(stateDisable)
						mMessage.arg1 = REQUEST_FAILED_FOR_INACTIVE_USER_STATE;
					else
						mMessage.arg1 = REQUEST_FAILURE;
					String msg = e.getMessage();
					if(msg != null) {
						mMessage.obj = msg;
					}
					else {
						mMessage.obj = mContext.getString(R.string.generic_action_error);
					}
					if (isForSync) {
						Utils.logPB( "Restore db to previous situation");
						if(stateDisable)
							Utils.log("UserState", "Phonebook GenericTask - stato utente disattivo, si avvia il ripristino del db allo stato precedente");
						restoreDbToPreviousSituation();
					}
				}
				SystemClock.sleep(REQUEST_RETRIES_SLEEP);
			} 
			catch (Exception e) {
				Utils.errorPB( TAG + "doPost: error ", e);
				if (requestCount == MAX_REQUEST_RETRIES) {
					mMessage.arg1 = REQUEST_FAILURE;
					mMessage.obj = mContext.getString(R.string.generic_action_error);
					if (isForSync) {
						Utils.logPB( "Restore db to previous situation");
						restoreDbToPreviousSituation();
					}
				}							
				SystemClock.sleep(REQUEST_RETRIES_SLEEP);
			}		
			finally {
				// Runs after every pass, including the success pass that returns, so the response
				// stream is closed before doPost exits.
				IOUtils.closeQuietly(is);
			}
		}
		// No successful response: update the token in the parameters and abort a pending sync, if requested
		String token = params.get("token");
		if(!token.equals(mToken))
		{
			Utils.logPB(TAG + "TOKEN CHANGED!!!");
			url = url.replaceFirst(token, mToken);
			params.put("token", mToken);
		}
		Utils.logPB(TAG + "using URL: " + url.replace(mToken, "***"));
		Utils.logPB(TAG + "using token: ***");
		
		if(launcAbortSync)
		{
			String sessionID = SharedPrefs.getInstance().getString("sessionId", "");
			if(sessionID!=null && !sessionID.equals(""))
				abortSync.launchAbortSync(mToken, sessionID, POST_CONTENT_TYPE_HEADER);
			launcAbortSync = false;
		}
		// The result is always null; callers read the outcome from mMessage.
		return null;
	}
	/**
	 * Method called in Case Token Expired
	 */
	protected void handleTokenExpired() {
		// Marks failure first so that, if the retries run out, the message already reports an
		// error. A later successful attempt overwrites it through handleResponse.
		mMessage.arg1 = REQUEST_FAILURE;
		mMessage.obj = mContext.getString(R.string.generic_action_error);
		// Forza il refresh del token
		// Update token: questo call è bloccante
		AuthenticationProxy authProxy = AuthenticationProxy.getInstance();
		try {
			// Forces a refresh. If it fails, mToken keeps its old value, so the next attempt sends
			// the expired token again.
			TokenInfo tokenInfo = authProxy.getToken(null, true);
			mToken = tokenInfo.getToken();
			Utils.logPB(TAG + ">>>> handleTokenExpired New TOKEN received");
		} catch (AuthenticationException e) {
			Utils.errorPB("Errore durante il rinnovo del token, richiesto da handleTokenExpired", e);
		}
	}

	/**
	 * Fills ant return a params Hashtable with the default authentication token.
	 * 
	 * @return a params Hashtable with the default authentication token.
	 */
	protected Hashtable<String, String> prepareParamsWithToken() {
		// A fresh Hashtable is created on each call, so callers can add parameters and doPost can
		// rewrite the token without affecting other requests. Hashtable rejects null values, so
		// this throws when mToken is null.
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("token", mToken);
		return params;
	}

	/**
	 * Logs the URL and each parameter with the token masked as ***. When the token is missing or
	 * empty, the URL is logged unchanged.
	 */
	public static void logRequest(String tag, String url, Dictionary<String, String> params) {
		Utils.logPB("==============================================");
		String token = params.get("token");
		Utils.logPB(tag + " URL: " + (token != null && !token.isEmpty() ? url.replace(token, "***") : url));
		Enumeration<String> names = params.keys();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String value = "token".equals(name) ? "***" : params.get(name);
			Utils.logPB(tag + " PARAM: " + name + " = " + value);
		}
		Utils.logPB("==============================================");
	}

	public static void logJsonResponse(String tag, String response) {
		Utils.logPB("==============================================");
		Utils.logPB(tag + " Response: " + response);
		Utils.logPB("==============================================");
	}	
	
	/**
	 * Hook for sync subclasses; doPost calls it when a sync request finally fails, and it is empty
	 * here.
	 */
	protected void restoreDbToPreviousSituation() {
		// To be overriden
	}
}
