/*
 * Builds a read-only screen summarising the last address-book sync, driven by values that other
 * code stored in SharedPrefs under the key sync_rubrica_status. onCreate reads that status and
 * picks one of four layouts: nothing synced yet, a failed first sync, a failed sync with a
 * specific message, or a full report. The full report shows contact counts per account, local and
 * cloud add/edit/delete counts, and one row per conflicting contact built by loadConflictElement.
 * onCreate resets the sync_rubrica_status_checked flag to "false", and onStop sets it back to
 * "true" for some status values.
 */
package it.ixdevex.timphonebook;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.contact.ContactDbAdapter;
import it.ixdevex.timphonebook.contact.ContactDbUtils;
import it.ixdevex.timphonebook.contact.LocalDatabaseHandler;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.data.ProfileInfo;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;
import it.ixdevex.timphonebook.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that reports the outcome of the last sync; NewApi lint is suppressed because
 * onPostCreate calls getActionBar, which it guards with an SDK check.
 */
@SuppressLint("NewApi")
public class SyncSummary extends ActionBarActivity{

	/**
	 * Header row of the per-account contact section; hidden in every branch except the full
	 * report.
	 */
	private RelativeLayout layoutContactsTitle;
	private RelativeLayout layoutContactsGoogle;
	private RelativeLayout layoutContactsExchange;
	private RelativeLayout layoutContactsSkype;
	private RelativeLayout layoutContactsFacebook;
	private RelativeLayout layoutContactsTwitter;
	/**
	 * Row for local contacts; unlike the account rows it is never hidden, and it shows 0 when the
	 * count is not positive.
	 */
	private RelativeLayout layoutContactsLocali;
	private TextView contactTitleTotalLocal;

	/**
	 * Containers and texts for local operations, made visible only when at least one of the added,
	 * edited or deleted counts is above zero.
	 */
	private LinearLayout layoutOperationsGlobal;
	/**
	 * Same as the local containers but for operations sent to the cloud, driven by the sentAdded,
	 * sentEdited and sentDeleted counts.
	 */
	private LinearLayout layoutCloudOperationGlobal;
	private TextView operationResumeTitle;
	private TextView operationResumeCloudTitle;
	private RelativeLayout layoutResumeAdd;
	private RelativeLayout layoutCloudResumeAdd;
	private TextView operationResumeAdd;
	private TextView operationCloudResumeAdd;
	private RelativeLayout layoutResumeEdit;
	private RelativeLayout layoutCloudResumeEdit;
	private TextView operationResumeEdit;
	private TextView operationCloudResumeEdit;
	private RelativeLayout layoutResumeDelete;
	private RelativeLayout layoutCloudResumeDelete;
	private TextView operationResumeDelete;
	private TextView operationCloudResumeDelete;
	/**
	 * Shown only for the failed-sync statuses, with a message chosen by status value.
	 */
	private TextView operationFailed;
	/**
	 * Shown when no status is stored or when status "4" is stored.
	 */
	private TextView operationNoSync;
	private TextView conflictTitle;
	private TextView noConflict;
	private TextView conflictIntro;
	
	/**
	 * Parent layout that receives one inflated row per conflict; hidden when there are no
	 * conflicts.
	 */
	private LinearLayout mList;
	/**
	 * Filled only when a lastSyncTime value is stored, prefixed with "Il ".
	 */
	private TextView mLastSyncText;
	private ImageView syncIcn;

	//----------------------------//
	//PHONEBOOK IN-APP
	//----------------------------//
	private static final String MIDDLENAME = "SECONDO NOME";
	/**
	 * Field labels placed into the conflict messages built by loadConflictElement.
	 */
	private static final String PREFIX = "PREFISSO";
	private static final String FIRSTNAME = "NOME";
	private static final String NICKNAME = "SOPRANNOME";
	private static final String LASTNAME = "COGNOME";
	private static final String NOTE = "NOTA";
	private static final String BIRTHDAY = "COMPLEANNO";
	/**
	 * One map per conflicting contact, holding the local version under "conflictClientContact" and
	 * the conflicting copy under "conflictServerContact"; loadConflictElement reads the same two
	 * keys back.
	 */
	private ArrayList<Map<String, Contact>> conflicts = new ArrayList<Map<String, Contact>>();
	/**
	 * Supplies both versions of a conflicting contact, looked up by server id.
	 */
	private LocalDatabaseHandler localDatabaseHandler;
	/**
	 * Gives the list of server ids in conflict; it is opened and closed around that one query in
	 * onCreate.
	 */
	private ContactDbAdapter mDbAdapter;

	/**
	 * Handler that receives the result of a profile request on the thread that owns its Looper.
	 */
	private class GetProfileHandler extends Handler {

		@Override
		public void handleMessage(Message msg) 
		{
			String msgResponse = null;
			// arg1 of 0 marks success, in which case obj is a ProfileInfo that is saved through
			// PhonebookManager; otherwise obj is read as a String message.
			if (msg.arg1 == 0)
			{
				ProfileInfo info = (ProfileInfo)msg.obj;
				PhonebookManager.getInstance().saveProfileInfo(info);
				msgResponse = "GetProfile SUCCESS - [" + SharedPrefs.getInstance().getString("syncType") + "]";
			}
			else
			{
				msgResponse = (String)msg.obj;
			}
		}

	};

	/**
	 * Runs after onCreate, once the action bar helper exists, so the home button can be configured
	 * here.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonVisible(true);

		
		 // API levels above 10 have the platform action bar with an up affordance; older levels
		 // instead get a back-arrow drawable as the home icon through the compat helper.
		 if(Build.VERSION.SDK_INT>10){
	            getActionBar().setDisplayHomeAsUpEnabled(true);
	        }else{
	            getActionBarHelper().setHomeIcon(getResources().getDrawable(R.drawable.back_btn));
	        }
	}

	/**
	 * Looks up every view, then fills or hides sections according to the stored sync status; all
	 * work runs synchronously on the UI thread, including the database reads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rubrica_sync_summary);

		mList = (LinearLayout) findViewById(R.id.layoutSyncSummary);

		layoutContactsTitle = (RelativeLayout) findViewById(R.id.layoutContactsTitle);
		layoutContactsGoogle = (RelativeLayout) findViewById(R.id.layoutContactsGoogle);
		layoutContactsExchange = (RelativeLayout) findViewById(R.id.layoutContactsExchange);
		layoutContactsSkype = (RelativeLayout) findViewById(R.id.layoutContactsSkype);
		layoutContactsFacebook = (RelativeLayout) findViewById(R.id.layoutContactsFacebook);
		layoutContactsTwitter = (RelativeLayout) findViewById(R.id.layoutContactsTwitter);
		layoutContactsLocali = (RelativeLayout) findViewById(R.id.layoutContactsLocali);
		contactTitleTotalLocal = (TextView) findViewById(R.id.listContactsTitle1);


		layoutOperationsGlobal = (LinearLayout) findViewById(R.id.layoutOperationsGlobal);
		layoutCloudOperationGlobal = (LinearLayout) findViewById(R.id.layoutCloudOperationsGlobal);
		operationResumeTitle = (TextView) findViewById(R.id.textViewOperationsTitle);
		operationResumeCloudTitle = (TextView) findViewById(R.id.textViewCloudOperationsTitle);
		layoutResumeAdd = (RelativeLayout) findViewById(R.id.layoutOperationsAdd);
		layoutCloudResumeAdd = (RelativeLayout) findViewById(R.id.layoutCloudOperationsAdd);
		operationResumeAdd = (TextView) findViewById(R.id.textViewOperationsAdd);
		operationCloudResumeAdd = (TextView) findViewById(R.id.textViewCloudOperationsAdd);
		layoutResumeEdit = (RelativeLayout) findViewById(R.id.layoutOperationsEdit);
		layoutCloudResumeEdit = (RelativeLayout) findViewById(R.id.layoutCloudOperationsEdit);
		operationResumeEdit = (TextView) findViewById(R.id.textViewOperationsEdit);
		operationCloudResumeEdit = (TextView) findViewById(R.id.textViewCloudOperationsEdit);
		layoutResumeDelete = (RelativeLayout) findViewById(R.id.layoutOperationsDelete);
		layoutCloudResumeDelete = (RelativeLayout) findViewById(R.id.layoutCloudOperationsDelete);
		operationResumeDelete = (TextView) findViewById(R.id.textViewOperationsDelete);
		operationCloudResumeDelete = (TextView) findViewById(R.id.textViewCloudOperationsDelete);
		operationFailed = (TextView) findViewById(R.id.conflictTextViewOperationsFailed);
		operationNoSync = (TextView) findViewById(R.id.conflictTextViewOperationsNoSync);

		conflictTitle = (TextView) findViewById(R.id.conflictTextViewConflictsTitle);
		noConflict = (TextView) findViewById(R.id.noConflictTextView);
		conflictIntro = (TextView) findViewById(R.id.conflictTextViewConflicts);

		mLastSyncText = (TextView) findViewById(R.id.textView2);
		syncIcn = (ImageView) findViewById(R.id.sync_icn);

		// Both database helpers are created before any branch, though only the full-report branch
		// uses them.
		mDbAdapter = new ContactDbAdapter(this);
		localDatabaseHandler = new LocalDatabaseHandler(this);
		ArrayList<Contact> contactList = new ArrayList<Contact>();

		String responseCode = null;
		String responseDescription = null;

		// Defaults to an empty string so that the equals checks below never run on null.
		final String sync_rubrica_last = SharedPrefs.getInstance().getString("sync_rubrica_status","");

		String strLastSyncDate = getLastSyncDateLocal();

		// The date is shown only if stored; otherwise the layout's own text for that view is left
		// in place.
		if(Utilities.hasValue(strLastSyncDate)){
			strLastSyncDate = "Il "+strLastSyncDate;
			mLastSyncText.setText(strLastSyncDate);
		}

		// No status stored: hide the account and operation rows and show the no-sync message with
		// the layout's default text.
		if(sync_rubrica_last.equals("")){

			layoutContactsTitle.setVisibility(View.GONE);
			
			layoutResumeAdd.setVisibility(View.GONE);
			layoutResumeEdit.setVisibility(View.GONE);
			layoutResumeDelete.setVisibility(View.GONE);
			operationFailed.setVisibility(View.GONE);
			operationNoSync.setVisibility(View.VISIBLE);
			
			conflictTitle.setVisibility(View.GONE);
			conflictIntro.setVisibility(View.GONE);

		}else if(sync_rubrica_last.equals("4")){
			
			// Sto entrando dopo una prima sync fallita
			
			layoutContactsTitle.setVisibility(View.GONE);
			
			layoutResumeAdd.setVisibility(View.GONE);
			layoutResumeEdit.setVisibility(View.GONE);
			layoutResumeDelete.setVisibility(View.GONE);
			operationFailed.setVisibility(View.GONE);
			operationNoSync.setVisibility(View.VISIBLE);
			operationNoSync.setText(R.string.sync_rubrica_failed_first_needed);
			
			conflictTitle.setVisibility(View.GONE);
			conflictIntro.setVisibility(View.GONE);
			
		}else if(sync_rubrica_last.equals("2") ||
				sync_rubrica_last.equals("5") ||
				sync_rubrica_last.equals("6"))
		{
			
			// Failed-sync branch covering statuses "2", "5" and "6"; every count row is hidden and
			// only operationFailed explains the result.
			String syncStatus;

			// These values are read into locals but do not change what this branch displays.
			responseCode = SharedPrefs.getInstance().getString("responseCode", null);
			responseDescription = SharedPrefs.getInstance().getString("responseDescription", null);

			syncStatus = SynchUtils.getInstance().getSyncStatus();

			layoutContactsTitle.setVisibility(View.GONE);
			
			layoutResumeAdd.setVisibility(View.GONE);
			layoutResumeEdit.setVisibility(View.GONE);
			layoutResumeDelete.setVisibility(View.GONE);
			operationFailed.setVisibility(View.VISIBLE);
			
			// Status "5" shows the low-battery string, "6" the mobile-connection string, and "2" a
			// fixed message.
			if(sync_rubrica_last.equals("5")){
				operationFailed.setText(getString(R.string.sync_rubrica_failed_low_battery));
			}else if(sync_rubrica_last.equals("6")){
				operationFailed.setText(getString(R.string.mobile_connected_but_too_big));
			}else{
				operationFailed.setText("Non è stata eseguita nessuna operazione perchè la sincronizzazione è fallita");
			}
			
			operationNoSync.setVisibility(View.GONE);

			conflictTitle.setVisibility(View.GONE);
			conflictIntro.setVisibility(View.GONE);
		}
		else
		{
			// Sto entrando dopo una sync conclusa (con o senza errori)

			String totalContacts=SharedPrefs.getInstance().getString("totalContacts", null);
			// Starts as null, so the cache check below always recomputes both totals from
			// ContactDbUtils and writes them back to SharedPrefs.
			String localContacts = null;
			String addedContacts;
			String editedContacts;
			String deletedContacts;
			String sentAddedContacts;
			String sentEditedContacts;
			String sentDeletedContacts;



			// Counts of changes applied on the device in the last sync, stored as strings; null
			// when never written.
			addedContacts = SharedPrefs.getInstance().getString("addedLastSync", null);
			editedContacts = SharedPrefs.getInstance().getString("editedLastSync", null);
			deletedContacts = SharedPrefs.getInstance().getString("deletedLastSync", null);
			Utils.logPB("Sync summary - added contacts: " + addedContacts);
			Utils.logPB("Sync summary - edited contacts: " + editedContacts);
			Utils.logPB("Sync summary - deleted contacts: " + deletedContacts);

			// Counts of changes sent to the cloud in the last sync, handled the same way as the
			// local counts.
			sentAddedContacts = SharedPrefs.getInstance().getString("sentAddedLastSync", null);
			sentEditedContacts = SharedPrefs.getInstance().getString("sentEditedLastSync", null);
			sentDeletedContacts = SharedPrefs.getInstance().getString("sentDeletedLastSync", null);
			Utils.logPB("Sync summary - sentAdded contacts: " + sentAddedContacts);
			Utils.logPB("Sync summary - sentEdited contacts: " + sentEditedContacts);
			Utils.logPB("Sync summary - sentDeleted contacts: " + sentDeletedContacts);

			Map<String,String> contactsCount;

			// Recomputing here also refreshes the stored totalContacts, so a stale cached value is
			// overwritten each time this screen opens.
			if(totalContacts==null || localContacts==null)
			{
				contactsCount = ContactDbUtils.getContactsInfos();

				totalContacts = contactsCount.get("totalContacts");
				localContacts = contactsCount.get("localContacts");

				SharedPrefs.getInstance().setString("totalContacts", totalContacts);
				SharedPrefs.getInstance().setString("localContacts", localContacts);					
			}
			Utils.logPB("Total Contacts " + totalContacts);
			Utils.logPB("Local Contacts " + localContacts);

			// Contact counts keyed by account type; an account type absent from the map is treated
			// as "0".
			Map<String,String> contactsPerType = ContactDbUtils.getContactsPerAccountInfos();

			String totalGoogle			= contactsPerType.get("com.google");
			totalGoogle = (totalGoogle==null?"0":totalGoogle);
			String totalExchange		= contactsPerType.get("com.android.exchange");
			totalExchange = (totalExchange==null?"0":totalExchange);
			String totalSkype			= contactsPerType.get("skype");
			totalSkype = (totalSkype==null?"0":totalSkype);
			String totalFacebook			= contactsPerType.get("facebook");
			totalFacebook = (totalFacebook==null?"0":totalFacebook);
			String totalTwitter			= contactsPerType.get("twitter");
			totalTwitter = (totalTwitter==null?"0":totalTwitter);

			// Joins two formatted strings with a space, e.g. total "120" and local "15" fill the
			// two placeholders of the title.
			String totalTitle = getString(R.string.sync_summary_title_total, totalContacts)+" "+getString(R.string.sync_summary_title_local, localContacts);

			contactTitleTotalLocal.setText(totalTitle);

			// new Integer parses the stored count and throws NumberFormatException on text that is
			// not a plain integer; a count of 0 hides that account's row.
			if(new Integer(totalGoogle)>0)
			{
				TextView mListContactsGoogle = (TextView) layoutContactsGoogle.findViewById(R.id.listContactsGoogle);
				mListContactsGoogle.setText(getString(R.string.sync_summary_google, totalGoogle));
			}
			else 
			{
				layoutContactsGoogle.setVisibility(View.GONE);
			}

			if(new Integer(totalExchange)>0)
			{
				TextView mListContactsExchange = (TextView) layoutContactsExchange.findViewById(R.id.listContactsExchange);
				mListContactsExchange.setText(getString(R.string.sync_summary_exchange, totalExchange)); 
			}
			else 
			{
				layoutContactsExchange.setVisibility(View.GONE);
			}

			if(new Integer(totalFacebook)>0)
			{
				TextView mListContactsFacebook = (TextView) layoutContactsFacebook.findViewById(R.id.listContactsFacebook);
				mListContactsFacebook.setText(getString(R.string.sync_summary_facebook, totalFacebook)); 
			}
			else 
			{
				layoutContactsFacebook.setVisibility(View.GONE);
			}

			if(new Integer(totalSkype)>0)
			{
				TextView mListContactsSkype = (TextView) layoutContactsSkype.findViewById(R.id.listContactsSkype);
				mListContactsSkype.setText(getString(R.string.sync_summary_skype, totalSkype)); 
			}
			else 
			{
				layoutContactsSkype.setVisibility(View.GONE);
			}

			if(new Integer(totalTwitter)>0)
			{
				TextView mListContactsTwitter = (TextView) layoutContactsTwitter.findViewById(R.id.listContactsTwitter);
				mListContactsTwitter.setText(getString(R.string.sync_summary_twitter, totalTwitter));
			}
			else
			{
				layoutContactsTwitter.setVisibility(View.GONE);
			}
			
			// A count of zero or below is shown as "0" instead of hiding the row.
			if(new Integer(localContacts)>0)
			{
				TextView mListContactsLocali = (TextView) layoutContactsLocali.findViewById(R.id.listContactsLocali);
				mListContactsLocali.setText(getString(R.string.sync_summary_locali, localContacts));
			}
			else
			{
				localContacts="0";
				TextView mListContactsLocali = (TextView) layoutContactsLocali.findViewById(R.id.listContactsLocali);
				mListContactsLocali.setText(getString(R.string.sync_summary_locali, localContacts));
			}

			// Missing counts become "0" so the parses below always receive a numeric string.
			if (addedContacts==null)
				addedContacts="0";		
			if (editedContacts==null)
				editedContacts="0";		
			if (deletedContacts==null)
				deletedContacts="0";	

			
			if (sentAddedContacts==null)
				sentAddedContacts="0";		
			if (sentEditedContacts==null)
				sentEditedContacts="0";
			if (sentDeletedContacts==null)
				sentDeletedContacts="0";


			
			// Each positive count fills its row and reveals the shared title and container; e.g.
			// added "3" with edited and deleted at "0" shows only the add row under a visible
			// title.
			if(new Integer(addedContacts)>0)
			{
				operationResumeAdd.setText(getString(R.string.sync_summary_add, addedContacts));
				operationResumeTitle.setVisibility(View.VISIBLE);
				layoutOperationsGlobal.setVisibility(View.VISIBLE);
				
			}
			else
			{
				layoutResumeAdd.setVisibility(View.GONE);
			}

			if(new Integer(editedContacts)>0)
			{
				operationResumeEdit.setText(getString(R.string.sync_summary_edit, editedContacts));
				operationResumeTitle.setVisibility(View.VISIBLE);
				layoutOperationsGlobal.setVisibility(View.VISIBLE);					

			}
			else
			{
				layoutResumeEdit.setVisibility(View.GONE);
			}

			if(new Integer(deletedContacts)>0)
			{
				operationResumeDelete.setText(getString(R.string.sync_summary_delete, deletedContacts));
				operationResumeTitle.setVisibility(View.VISIBLE);
				layoutOperationsGlobal.setVisibility(View.VISIBLE);					

			}
			else
			{
				layoutResumeDelete.setVisibility(View.GONE);
			}
			

			
			//	***** Cloud Operation *****  //
			
			if(new Integer(sentAddedContacts)>0)
			{
				// Cloud counts reuse the same add, edit and delete strings as the local section,
				// so only the container they sit in tells them apart.
				operationCloudResumeAdd.setText(getString(R.string.sync_summary_add, sentAddedContacts));
				operationResumeCloudTitle.setVisibility(View.VISIBLE);					
				layoutCloudOperationGlobal.setVisibility(View.VISIBLE);

			}
			else
			{
				layoutCloudResumeAdd.setVisibility(View.GONE);
			}

			if(new Integer(sentEditedContacts)>0)
			{
				operationCloudResumeEdit.setText(getString(R.string.sync_summary_edit, sentEditedContacts));
				operationResumeCloudTitle.setVisibility(View.VISIBLE);
				layoutCloudOperationGlobal.setVisibility(View.VISIBLE);

			}
			else
			{
				layoutCloudResumeEdit.setVisibility(View.GONE);
			}

			if(new Integer(sentDeletedContacts)>0)
			{
				operationCloudResumeDelete.setText(getString(R.string.sync_summary_delete, sentDeletedContacts));
				operationResumeCloudTitle.setVisibility(View.VISIBLE);
				layoutCloudOperationGlobal.setVisibility(View.VISIBLE);

			}
			else
			{
				layoutCloudResumeDelete.setVisibility(View.GONE);
			}


			// cerco i contatti in conflitto su db

			if(!mDbAdapter.isDbOpen()) {
				// Opened only if not already open, and closed right after the query, so the
				// adapter is left closed before the per-contact lookups that follow.
				mDbAdapter.open();	
			}

			// Each id found here becomes one conflict entry; an empty list leads to the
			// no-conflict layout.
			ArrayList<String> conflictServerIds = mDbAdapter.fetchServerIdsConflicts();

			if(mDbAdapter.isDbOpen()) {
				mDbAdapter.close();				
			}
			// Both versions are fetched by the same server id, and the keys used here must match
			// those read in loadConflictElement.
			for(int i = 0; i< conflictServerIds.size();i++){

				String sid = conflictServerIds.get(i);
				Contact clientContact =  localDatabaseHandler.getContactFromServerId(sid);
				Contact serverContact =  localDatabaseHandler.getConflictContactFromServerId(sid);
				Map<String, Contact> temp = new HashMap<String, Contact>();
				temp.put("conflictClientContact", clientContact);
				temp.put("conflictServerContact", serverContact);
				conflicts.add(temp);

			}

			// Each conflict map becomes one inflated row appended to mList in list order.
			if(conflicts!=null && conflicts.size()!=0){

				noConflict.setVisibility(View.GONE);
				conflictTitle.setVisibility(View.VISIBLE);
				conflictIntro.setVisibility(View.VISIBLE);

				for (int i = 0; i < conflicts.size(); i++) {
					View conflictElement = loadConflictElement(1, null, conflicts.get(i));
					mList.addView(conflictElement);

				}

			}else{

				// With no conflicts, the conflict texts and the whole mList container are hidden.
				noConflict.setVisibility(View.GONE);
				conflictTitle.setVisibility(View.GONE);
				conflictIntro.setVisibility(View.GONE);

				mList.setVisibility(View.GONE);

			}
		}

		// Cleared on every open; onStop sets it back to "true" only for statuses "0" to "4".
		SharedPrefs.getInstance().setString("sync_rubrica_status_checked", "false");



	}

	@Override
	public void onBackPressed() {
		// Drops the conflict list before the default back handling finishes the activity.
		conflicts = null;
		super.onBackPressed();

	}

	/**
	 * Marks the summary as seen when the activity stops.
	 */
	@Override
	protected void onStop() {

		super.onStop();
		
		
		String sync_rubrica_last = SharedPrefs.getInstance().getString("sync_rubrica_status", null);
		Utils.log("SyncSummary: sync_rubrica_last = "+sync_rubrica_last);

		// Status "0", "1", "2", "3" or "4" sets the flag to "true"; "5", "6", any other value, or
		// no stored status leaves the "false" written by onCreate.
		if(sync_rubrica_last!=null)
		{
			if (sync_rubrica_last.equals("0")){
				SharedPrefs.getInstance().setString("sync_rubrica_status_checked", "true");
			}else
				if (sync_rubrica_last.equals("1")){
					SharedPrefs.getInstance().setString("sync_rubrica_status_checked", "true");
				}else
					if (sync_rubrica_last.equals("2")){
						SharedPrefs.getInstance().setString("sync_rubrica_status_checked", "true");
					}else
						if (sync_rubrica_last.equals("3")){
							SharedPrefs.getInstance().setString("sync_rubrica_status_checked", "true");
						}else
							if (sync_rubrica_last.equals("4")){
								SharedPrefs.getInstance().setString("sync_rubrica_status_checked", "true");
							}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		// Only the home/up item is handled: it finishes the activity and returns true; any other
		// item returns false without calling super.
		int barItemId = item.getItemId();
		switch (barItemId) {
		case android.R.id.home:

			finish();
			result = true;

			break;

		default:

			break;

		}

		return result;
	}

	/**
	 * Returns the stored lastSyncTime string, or null if none was saved.
	 */
	private String getLastSyncDateLocal()
	{
		String result = null;

		result = SharedPrefs.getInstance().getString("lastSyncTime", null);

		return result;
	}

	/**
	 * Builds one conflict row: a title from the local contact's names, then one text line for each
	 * field whose local and conflicting values differ. The int and View parameters do not affect
	 * the result, and both map entries must be non-null, because their getters are called without
	 * checks.
	 */
	public View loadConflictElement(int i, View convertView,
			Map<String, Contact> list){

		Map<String, Contact> temp = list;
		Contact clientContact  = temp.get("conflictClientContact");
		Contact serverContact  = temp.get("conflictServerContact");

		// Inflated with a null parent and attachToRoot false; the caller adds the row to mList.
		LayoutInflater inflater = getLayoutInflater();
		View row = inflater
				.inflate(R.layout.rubrica_sync_summary_conflict_row, null,
						false);

		TextView tViewTitle = (TextView) row.findViewById(R.id.txtListConflictItem);
		TextView tViewPrefisso = (TextView) row.findViewById(R.id.txtListConflictItemPrefix);
		TextView tViewFirstName = (TextView) row.findViewById(R.id.txtListConflictItemFirstName);
		TextView tViewMiddleName = (TextView) row.findViewById(R.id.txtListConflictItemMiddleName);
		TextView tViewLastName = (TextView) row.findViewById(R.id.txtListConflictItemLastName);
		TextView tViewNickName = (TextView) row.findViewById(R.id.txtListConflictItemNickName);
		TextView tViewNote = (TextView) row.findViewById(R.id.txtListConflictItemNote);
		TextView tViewBirth = (TextView) row.findViewById(R.id.txtListConflictItemBirthday);
		TextView tViewPhotoH = (TextView) row.findViewById(R.id.txtListConflictItemPhotoHash);

        // The four branches cover every null combination: both names joined by a space, only one
        // of them, or a fixed text when both are null.
        if(clientContact.getFirstName()!=null && clientContact.getLastName()!=null){		
        	tViewTitle.setText(clientContact.getFirstName() + " " + clientContact.getLastName());
        }else if(clientContact.getFirstName()==null && clientContact.getLastName()!=null){
        	tViewTitle.setText(clientContact.getLastName());
        } else if(clientContact.getFirstName()!=null && clientContact.getLastName()==null){
        	tViewTitle.setText(clientContact.getFirstName());
        }else if(clientContact.getFirstName()==null && clientContact.getLastName()==null){
        	tViewTitle.setText("Contatto senza nome e cognome");
        }
		// Prefix conflict line, worded differently from the other fields: it says which value was
		// kept and which was dropped, on two lines.
		String clientPREFIX = clientContact.getPrefix();
		String serverPREFIX = serverContact.getPrefix();

		// A field counts as changed when exactly one side is null or both are non-null and not
		// equal; both null counts as equal, and that field's line is left alone.
		if((clientPREFIX == null && serverPREFIX != null) ||
				(clientPREFIX != null && serverPREFIX == null) ||
				(clientPREFIX != null && serverPREFIX != null && !clientPREFIX.equals(serverPREFIX))){

			// Null values are replaced by "vuoto" only for display, after the comparison has
			// already been made.
			if(clientPREFIX==null)
				clientPREFIX="vuoto";

			if(serverPREFIX==null)
				serverPREFIX="vuoto";

			tViewPrefisso.setVisibility(View.VISIBLE);
			tViewPrefisso.setText("mantenuto PREFISSO: "+clientPREFIX+"\n"+
					"scartato  "+PREFIX+": "+serverPREFIX);

		}

		// Same comparison for the first name; e.g. local "Anna" and conflicting null produce
		// "Scelto il campo NOME con valore Anna e scartato il valore vuoto".
		String clientFirstName = clientContact.getFirstName();
		String serverFirstName = serverContact.getFirstName();


		if((clientFirstName == null && serverFirstName != null) ||
				(clientFirstName != null && serverFirstName == null) ||
				(clientFirstName != null && serverFirstName != null && !clientFirstName.equals(serverFirstName))){

			if(clientFirstName==null)
				clientFirstName="vuoto";

			if(serverFirstName==null)
				serverFirstName="vuoto";

			tViewFirstName.setVisibility(View.VISIBLE);
			tViewFirstName.setText("Scelto il campo "+FIRSTNAME+" con valore "+clientFirstName+" "+
					"e scartato il valore "+serverFirstName);

		}

		String clientMiddleName = clientContact.getMiddleName();
		String serverMiddleName = serverContact.getMiddleName();

		if((clientMiddleName == null && serverMiddleName != null) ||
				(clientMiddleName != null && serverMiddleName == null) ||
				(clientMiddleName != null && serverMiddleName != null && !clientMiddleName.equals(serverMiddleName))){

			if(clientMiddleName==null)
				clientMiddleName="vuoto";

			if(serverMiddleName==null)
				serverMiddleName="vuoto";

			tViewMiddleName.setVisibility(View.VISIBLE);
			tViewMiddleName.setText("Scelto il campo "+MIDDLENAME+" con valore "+clientMiddleName+" "+
					"e scartato il valore "+serverMiddleName);

		}

		String clientLastName = clientContact.getLastName();
		String serverLastName = serverContact.getLastName();

		if((clientLastName == null && serverLastName != null) ||
				(clientLastName != null && serverLastName == null) ||
				(clientLastName != null && serverLastName != null && !clientLastName.equals(serverLastName))){

			if(clientLastName==null)
				clientLastName="vuoto";

			if(serverLastName==null)
				serverLastName="vuoto";

			tViewLastName.setVisibility(View.VISIBLE);
			tViewLastName.setText("Scelto il campo "+LASTNAME+" con valore "+clientLastName+" "+
					"e scartato il valore "+serverLastName);

		}

		String clientNickName = clientContact.getNickName();
		String serverNickName = serverContact.getNickName();

		if((clientNickName == null && serverNickName != null) ||
				(clientNickName != null && serverNickName == null) ||
				(clientNickName != null && serverNickName != null && !clientNickName.equals(serverNickName))){

			if(clientNickName==null)
				clientNickName="vuoto";

			if(serverNickName==null)
				serverNickName="vuoto";

			tViewNickName.setVisibility(View.VISIBLE);
			tViewNickName.setText("Scelto il campo "+NICKNAME+" con valore "+clientNickName+" "+
					"e scartato il valore "+serverNickName);

		}


		String clientNote = clientContact.getNote();
		String serverNote = serverContact.getNote();

		if((clientNote == null && serverNote != null) ||
				(clientNote != null && serverNote == null) ||
				(clientNote != null && serverNote != null && !clientNote.equals(serverNote))){

			if(clientNote==null)
				clientNote="vuoto";

			if(serverNote==null)
				serverNote="vuoto";

			tViewNote.setVisibility(View.VISIBLE);
			tViewNote.setText("Scelto il campo "+NOTE+" con valore "+clientNote+" "+
					"e scartato il valore "+serverNote);

		}

		String clientBirthday = clientContact.getBirthday();
		String serverBirthday = serverContact.getBirthday();


		if((clientBirthday == null && serverBirthday != null) ||
				(clientBirthday != null && serverBirthday == null) ||
				(clientBirthday != null && serverBirthday != null && !clientBirthday.equals(serverBirthday))){

			if(clientBirthday==null)
				clientBirthday="vuoto";

			if(serverBirthday==null)
				serverBirthday="vuoto";

			tViewBirth.setVisibility(View.VISIBLE);
			tViewBirth.setText("Scelto il campo "+BIRTHDAY+" con valore "+clientBirthday+" "+
					"e scartato il valore "+serverBirthday);

		}

		// The photo hashes are compared but never shown; any difference only reveals a fixed
		// message saying the phone's photo was kept.
		String clientPhotoHash = clientContact.getPhotoHash();
		String serverPhotoHash = serverContact.getPhotoHash();

		if((clientPhotoHash == null && serverPhotoHash != null) ||
				(clientPhotoHash != null && serverPhotoHash == null) ||
				(clientPhotoHash != null && serverPhotoHash != null && !clientPhotoHash.equals(serverPhotoHash))){

			tViewPhotoH.setVisibility(View.VISIBLE);
			tViewPhotoH.setText("Mantenuta la foto del contatto presente sul telefono");

		}


		// Returns the row, in which each field line is set to VISIBLE only when that field
		// differs.
		return row;
	}






}
