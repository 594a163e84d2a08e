/*
 * Base for gallery operations run through ActionManager. execute() either starts a remote request
 * through doRemoteAction(), or, when none is needed, applies doLocalAction() at once and reports
 * its Result. Remote subclasses later call onSuccess or onError from their response handlers.
 * onSuccess invalidates caches, applies the local change and then reports, while onError only
 * reports. Every path ends in onResult, which hands the action and its Result to the shared
 * ActionManager so it can free its single slot and notify the listener.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;

public abstract class Action {

	protected static final String URL_GETCOLLECTIONBYUSER = "/resources/ContentSrv/getCollectionByUser";
	protected static final String URL_ITEMLISTALBUM = "/resources/ContentSrv/getItemListByCollection";
	
	protected ActionManager mActionManager;
	public static final int FEEDS_ACTION_CODE = 0;
	public static final int LIKE_ACTION_CODE = 1;
	public static final int DONT_LIKE_ACTION_CODE = 2;
	public static final int SHOW_ID_ACTION_CODE = 3;
	public static final int REQUEST_ROTATE_ACTION_CODE = 4;
	public static final int ROTATE_ACTION_CODE = 5;
	public static final int SLIDESHOW_ACTION_CODE = 6;
	public static final int SETCOVER_ACTION_CODE = 7;
	public static final int EXPORT_ACTION_CODE = 8;
	public static final int DELETE_ACTION_CODE = 9;
	public static final int REQUEST_RENAME_ACTION_CODE = 10;
	public static final int RENAME_ACTION_CODE = 11;
	public static final int REQUEST_MOVE_ACTION_CODE = 12;
	public static final int MOVE_ACTION_CODE = 13;
	public static final int NEW_FOLDER_ACTION_CODE = 14;
	public static final int VISIBILITY_ACTION_CODE = 15;
	public static final int REQUEST_COMMENT_ACTION_CODE = 16;
	public static final int COMMENT_ACTION_CODE = 17;
	public static final int GIVE_ITEM_ACTION_CODE = 18;
	public static final int SUGGEST_ITEM_ACTION_CODE = 19;
	public static final int FACEBOOK_ACTION_CODE = 20;
	public static final int TWITTER_ACTION_CODE = 21;
	public static final int MAIL_ACTION_CODE = 22;	
	public static final int LOVE_ACTION_CODE = 23;	
	public static final int LOVOGLIO_ACTION_CODE = 24;	
	
	
	/**
	 * Set by each subclass constructor to one of the codes above; if a subclass leaves it unset it
	 * stays 0, which equals FEEDS_ACTION_CODE.
	 */
	protected int actionTypeCode;

	public static final String ACTION_TAG="action_tag";
	
	public Action(){
		mActionManager= ActionManager.getInstance();
	}
	/**
	 * A true return means the outcome arrives later through onSuccess or onError. A false return
	 * runs the local step synchronously with no arguments, so its Result, which may be null, is
	 * reported right away.
	 */
	public void execute(){
		if(!doRemoteAction())
			onResult(doLocalAction());
	}
	
	public abstract boolean doRemoteAction();

	public abstract Result doLocalAction(Object... params);
	
	public abstract void doInvalidate(Context c);

	public void onSuccess(final Context context, 
						  final Object resultObject, 
						  final String message,
						  final Object... localArgs){
		// Caches are invalidated before the local update and before the listener hears of the
		// result, so anything that reloads on notification finds the stale data already dropped.
		doInvalidate(context);
		
		Result result = new Result();
		result.setEsito(Result.Esito.SUCCESS);
		result.setMessage(message);
		result.setObject(resultObject);
		
		doLocalAction(localArgs);
		
		this.onResult(result);
	}
	
	public void onSuccess(final Context context,
			  			  final String message,
			  			  final Object... localArgs){
	onSuccess(context,null,message,localArgs);
	}

	public void onSuccess(final Context context, final Object resultObject, final String message){
		// The cast makes localArgs itself null rather than an empty array, so doLocalAction
		// receives a null args.
		onSuccess(context,resultObject,message,(Object[])null);
	}

	public void onError(String errorMessage){
		Result result = new Result();
		result.setEsito(Result.Esito.ERROR);
		result.setMessage(errorMessage);
		onResult(result);
	}

	public void onError(){
		onError("");
	}
	
	public  void onResult(Result result){
		mActionManager.onFinished(this,result);
	}
	
	public int getActionTypeCode(){
		return actionTypeCode;
	}
}
