/*
 * Process-wide singleton that runs at most one Action at a time. executeAction records the action
 * and starts it; the action's onResult then calls onFinished, which clears it and forwards the
 * Result to the one registered listener. Registering a listener replaces any previous one.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import it.ixdevex.timcloud.gallery.actionmanagement.exception.NoTwoOrMoreActionsExceptions;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ActionManager {

	private static ActionManager instance;
	
	private List<Action> mActionList = new ArrayList<Action>();
	private ListenerFinishAction mListener;
	
	private static final boolean alert=true;
	
	public static final String GENERIC_ERROR="Errore";
	public static final String ERROR_MOVE_SAME_FOLDER="Fallito. Stessa raccolta";
	
	private ActionManager(){}

	public static ActionManager getInstance(){
		if(instance==null)
			instance=new ActionManager();
		return instance;
	}
	
	public void registerListener(ListenerFinishAction listener){
		mListener=listener;
	}
	
	public void removeListener(){
		mListener=null;
	}
	
	/**
	 * Throws while an earlier action has not yet reported back. The action is added before
	 * execute() so that a synchronous completion inside execute() can already remove it.
	 */
	public void executeAction(Action action) throws NoTwoOrMoreActionsExceptions{
		if(!mActionList.isEmpty())
			throw new NoTwoOrMoreActionsExceptions();
		mActionList.add(action);
		Utils.log(Action.ACTION_TAG,"Inserimento nell'actionList dell'azione: "+action);
		action.execute();
	}
	
	public void onFinished(Action action,Result result){
		mActionList.remove(action);	
		Utils.log(Action.ACTION_TAG,"Rimozione dall'actionList dell'azione: "+action);
		if(mListener!=null)
			mListener.onFinishAction(action,result);
	}
	
	/**
	 * Shows a dialog titled GENERIC_ERROR whose Ok button just dismisses it; c has to be a context
	 * that can show a window, such as an Activity.
	 */
	public static void showError(final Context c,String messaggioErrore){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(c);		 
        alertBuilder.setTitle(GENERIC_ERROR);		 
        alertBuilder.setMessage(messaggioErrore);
        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {			 
            public void onClick(DialogInterface dialog, int which) {   
               dialog.dismiss();
            }
		 });   
		alertBuilder.show();
	}
}
