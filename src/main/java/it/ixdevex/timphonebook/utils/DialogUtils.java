/*
 * Builds and shows alert dialogs: a not-connected notice, a first-sync choice list, a
 * restore-source picker, an error or success message and a conflict notice. Each method creates
 * and shows its dialog at once; only showFirstSyncChoiceDialog returns the dialog, so its caller
 * can dismiss it later. Choices go back to the caller through the listener passed in, by item
 * position.
 */
package it.ixdevex.timphonebook.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.data.BackupInfo;

import java.util.ArrayList;

public class DialogUtils {
	

	static boolean showToast = false;
	
	static final int CALLED_FROM_FRAGMENT = 0;
	static final int CALLED_FROM_WIZARD = 1;

	public static void showNotConnectedDialog(Context ctx){
		
		 String message = ctx.getString(R.string.mycloudactivity_not_connected_error);
	        
	     AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	     builder.setTitle("Attenzione").setMessage(message)
	            .setPositiveButton("Ok", null);
	     builder.show();
	}
	
	public static AlertDialog showFirstSyncChoiceDialog(Context ctx, AdapterView.OnItemClickListener itemListener) {
		// inflate the dialog layout 
		LayoutInflater mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog = mInflater.inflate(R.layout.dialog_friends, null);
		
		int[] dpi = Utils.getDisplayMeasure(ctx.getApplicationContext());
		
		// Uses four fifths of the first value from Utils.getDisplayMeasure, with integer division,
		// e.g. 1080 gives 864.
		int width = (dpi[0]*4)/5;
		
		dialog.setMinimumWidth(width);
		
		dialog.setBackgroundColor(Color.rgb(47, 47, 47));
		
		// Labels and icons are read in matching order, so the clicked position 0, 1 or 2 refers to
		// the labels added here in that order.
		ArrayList<String> strList = new ArrayList<String>();
		strList.add(ctx.getString(R.string.maintain_client));
		strList.add(ctx.getString(R.string.maintain_server));
		strList.add(ctx.getString(R.string.merge_client_server));
		
		ArrayList<Integer> iconList = new ArrayList<Integer>();
		iconList.add(new Integer(R.drawable.locali));
		iconList.add(new Integer(R.drawable.locali));
		iconList.add(new Integer(R.drawable.locali));
		
		CustomDialogAdapter adapter = new CustomDialogAdapter(ctx.getApplicationContext(),
				2);
		adapter.setDataAndResources(strList, iconList);
		
		ListView lv = (ListView) dialog.findViewById(R.id.listView1);
		lv.setAdapter(adapter);
		LinearLayout lineLayout = (LinearLayout) dialog.findViewById(R.id.lineLayout);
		lineLayout.setVisibility(View.VISIBLE);
		TextView tv = (TextView) dialog.findViewById(R.id.textView1);
		tv.setVisibility(View.VISIBLE);
		tv.setText(ctx.getString(R.string.first_sync_choice));
		AlertDialog myDialog = new CustomAlertDialog.Builder(ctx,
				android.R.style.Theme_Panel)
			.create();
		myDialog.setView(dialog);
		myDialog.show();
		// The listener is attached after show; clicks still reach it, and the returned dialog lets
		// the caller close it once a choice is made.
		lv.setOnItemClickListener(itemListener);
		return myDialog;
	}
	
    public static void showRestoreChoiceDialog(Context ctx, DialogInterface.OnClickListener listener){
        ArrayList<String> opList = new ArrayList<String>();
        opList.add(ctx.getString(R.string.restore_type_from_sync));
        String fromBackup = ctx.getString(R.string.restore_type_from_backup);
        // Position 0 is always the restore-from-sync entry; backups fill positions 1 to n in the
        // order getBackupList returns them, so position p maps to backups[p - 1]. A null or empty
        // backup list leaves the single sync entry.
        BackupInfo[] backups = PhonebookManager.getInstance().getBackupList();      
        if(backups != null && backups.length > 0){
            for(int i = 0; i < backups.length ; i++){
                opList.add(fromBackup + " " + backups[i].backupName);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.select_restore_type);
        builder.setItems(opList.toArray(new String[opList.size()]), listener);
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    public static void buildErrorDialog(Context context, String toShow){
    	
        String err_Text = null;
        // A null message is replaced by the generic error string, so err_Text is never null when
        // contains is called below.
        if(toShow != null){
           err_Text = toShow;
        }
        else{
            err_Text = context.getString(R.string.logintask_errore_generico);
        }
        AlertDialog.Builder builder_err = new AlertDialog.Builder(context);
        // The title is chosen by a case-sensitive substring match: a text containing "Successed"
        // or "Loggato" gets a success title, any other text the error title.
        if(err_Text.contains("Successed") || err_Text.contains("Loggato")){
        	builder_err.setTitle("Ottimo");	
        }else{
        	builder_err.setTitle(R.string.loginactivity_errore_tit);
        }
        
        builder_err.setMessage(err_Text);
        builder_err.setCancelable(true);
        builder_err.setNegativeButton(R.string.loginactivity_errore_but, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert_err = builder_err.create();
        alert_err.show();
    }

    /**
     * Funzione che prende in ingresso il messaggio da mostrare all'utente qualora sia avvenuto un conflitto.
     * 
     * @param context
     * @param toShow - messaggio da mostrare all'utente
     * @return il valore di showToast
     */
    public static boolean buildConflictsDialog(Context context, String toShow){
		// As in buildErrorDialog, a null message falls back to the generic error string.
		String showText = toShow == null ? context.getString(R.string.logintask_errore_generico) : toShow;
        AlertDialog.Builder builder_err = new AlertDialog.Builder(context);
        builder_err.setTitle("Attenzione");
        builder_err.setMessage(showText);
        // Not cancelable, so back or an outside tap does not close it; only the OK button does.
        builder_err.setCancelable(false);
        builder_err.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert_err = builder_err.create();
        alert_err.show();
        // show does not block, so the value returned is whatever showToast holds now and does not
        // reflect the user's press.
        return showToast;
    }
}
