/*
 * Builds a list of phone contacts to invite to the service and sends the invitations, and also
 * shares an invite link by email, Facebook or Twitter. Contacts come from a typed number, the
 * contact picker or a background scan of the whole address book, and each is normalized and kept
 * only if it is an 8 to 11 digit number starting with 3, is not the user's own number and is not
 * found in ContactSingleton. Sending runs on a worker thread that starts at most five
 * InvitaTaskMultiplo tasks per block, then waits until invitaHandler has counted every reply and
 * cleared isUpdating. The static list and counters are shared by the UI thread, the worker thread
 * and the handlers. sendRequest must set inviti2send before invioMessaggi runs, and updateStatus
 * runs once the last reply arrives.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.twitter.android.TwitterApp;

import it.ixdevex.timcloud.adapter.InviaInvitiAdapter;
import it.ixdevex.timcloud.beans.BonusQuota;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.InvitaElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.facebook.BaseRequestListener;
import it.ixdevex.timcloud.facebook.FbLoginAction;
import it.ixdevex.timcloud.facebook.FbPublishMedia;
import it.ixdevex.timcloud.facebook.FriendsListFB;
import it.ixdevex.timcloud.facebook.SessionEvents;
import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.task.InvitaTaskMultiplo;
import it.ixdevex.timcloud.task.InviteGeneralTask;
import it.ixdevex.timcloud.task.UpdateBonusTask;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Screen that collects InvitaElem rows into the static invitaElems list and drives the send cycle.
 * Rows are always inserted at index 0, so the newest contact sits at the top, and the send loop
 * and invitaHandler refer to rows by their position in this list.
 */
@SuppressLint("NewApi")
public class InvitaActivity extends ExtendedActivityWithBar {
	
	/**
	 * Request code for the system contact picker, checked in onActivityResult. It must stay
	 * different from FRIENDSLIST_FB_REQCODE (111) so the two results are not confused.
	 */
	private final int PICK_CONTACT = 101;
	/**
	 * Block size of the send loop. At most this many InvitaTaskMultiplo tasks are in flight at
	 * once, and mTask holds only the tasks of the current block.
	 */
	private final int concurrentTasks = 5;
	/**
	 * Together with MAX_UPD_SLEEP_RETRY this bounds how long the send thread waits for the handler
	 * to unlock a block: 20 polls of 1000 ms, about 20 seconds, before it moves on and resets the
	 * counters.
	 */
	private final int UPD_SLEEP = 1000;
	private final int MAX_UPD_SLEEP_RETRY = 20;
	/**
	 * Cap on listed contacts. The add area is hidden once the list reaches it, and getAllContacts
	 * stops adding when no slots remain.
	 */
	private static final int MAX_CONTACTS_AVAIL = 500;
	/**
	 * Sending this many or more invitations, 10 and up, first asks the user to confirm in
	 * sendRequest.
	 */
	private static final int MIN_CONTACTS_ALERT = 10;
	/**
	 * Static, so it outlives a single instance; onCreate replaces it with a fresh empty list. The
	 * worker threads in getAllContacts and invioMessaggi read and add to it, and the handlers mark
	 * and remove rows.
	 */
	private static ArrayList<InvitaElem> invitaElems;
	private Activity mActivity;
	private View contact_empty;
	private TextView default_bonus_tv;
	/**
	 * Progress dialog shown while invitations are sent; invitaHandler updates its text and
	 * dismisses it after the last reply.
	 */
	private ProgressDialog loading = null;
	/**
	 * Progress dialog for the address-book import, created on the first import and dismissed by
	 * invitaRubricaHandler.
	 */
	private ProgressDialog loadingRub =null;
	/**
	 * Holds the most recent confirm or network alert, so the network alert can dismiss an earlier
	 * one before it shows itself.
	 */
	private AlertDialog alertAborting;
	/**
	 * Lets onPrepareOptionsMenu hide the send control only on its first run.
	 */
	private boolean isFirstMenuStart; 
	
	/**
	 * Tasks started for the current block only; the send loop clears it before each block, and the
	 * abort paths cancel what it holds.
	 */
	private static ArrayList<InvitaTaskMultiplo> mTask;
	/**
	 * True while a block is in flight. The send thread sets it before starting a block and
	 * invitaHandler clears it when invitiSent drops to zero, which lets the next block start;
	 * onBackPressed asks for confirmation while it is set.
	 */
	private static boolean isUpdating = false;
	/**
	 * Replies still expected for the whole run; sendRequest sets it to the list size, and each
	 * reply lowers it by one.
	 */
	private static int inviti2send = 0;
	/**
	 * Tasks of the current block whose reply has not arrived yet.
	 */
	private static int invitiSent = 0;
	/**
	 * Snapshot of the list size taken when sending starts; it bounds the send loop even if the
	 * list changes later.
	 */
	private int allElemsSize = 0;
	/**
	 * Stop flag checked by the send thread before each block and before each task.
	 */
	private boolean isAborting = false;
	private Thread send;
	
	/**
	 * One enabled flag per row of the source dialog (0 phonebook, 1 all contacts, 2 manual number,
	 * 3 email, 4 Facebook, 5 Twitter). Only rows 3 to 5 are ever set false; this happens when a
	 * contact source is chosen, and they are set true again when the dialog opens on an empty
	 * list.
	 */
	private List<Boolean> list3 = new ArrayList<Boolean>();
	
	/**
	 * The user's own number from preferences, compared with each normalized number so the user
	 * cannot invite themselves.
	 */
	private String personalNumber;
	/**
	 * Matches every non-digit character; normalize removes them all.
	 */
	private Pattern pattern;
	

	
	/**
	 * Sets up the home button depending on API level and hides the send control at start: on
	 * tablets the sendReq button becomes invisible, and on phones the action bar item is hidden.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT > 10) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBarHelper().setHomeButtonVisible(false);
		} else {
            getActionBarHelper().setHomeButtonVisible(true);
            getActionBarHelper().setHomeIcon(getResources().getDrawable(R.drawable.back_btn));
		}

        if (Utils.isTablet(this)) {
        	findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
        } else {
        	getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
        }
	}

	/**
	 * Builds the screen with an empty list, shows the bonus text from preferences until the server
	 * value arrives, and wires the source dialog and the tablet send button.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Utils.log("InvitaActivity OnCreate");
		super.onCreate(savedInstanceState);
		
	    SharedPreferences preferences = getSharedPreferences("timcloud_prefs", MODE_PRIVATE);
		// An empty string is used when no username is stored, which no number of 8 or more digits
		// can equal.
		personalNumber = preferences.getString("username", "");
		pattern = Pattern.compile("[^0-9]");
		
		
		if (Utils.isTablet(this)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    setContentView(R.layout.t_invita_activity);
		} else {
		    setContentView(R.layout.invita_activity);
		}
		
		isFirstMenuStart = true;
		mActivity = this;
		// Replaces any list left by an earlier instance; the capacity matches the 500 contact cap.
		invitaElems = new ArrayList<InvitaElem>(MAX_CONTACTS_AVAIL);
		// On the empty list this clears the container and sets the add and send controls to their
		// empty state.
		this.setupInvitaElemsLayout();

		mTask = new ArrayList<InvitaTaskMultiplo>(concurrentTasks);
		
		contact_empty = findViewById(R.id.contact_empty);
		contact_empty.setVisibility(View.VISIBLE);
		
		
		default_bonus_tv = (TextView) findViewById(R.id.textView3);
		
		// Cached bonus text, shown until UpdateBonusTask reports the current value through
		// updateBonusHandler.
		String prefBonus = preferences.getString("single_bonus_s", "512 MB");
		if (Utils.isTablet(this)) {
			default_bonus_tv.setText(getString(R.string.t_invite_friend_message_title,prefBonus));
		} else {
		default_bonus_tv.setText(getString(R.string.invitaactivity_message_title,prefBonus));
		}
		
		// Starts the bonus update from a new thread; updateBonusHandler posts its work to the main
		// looper, so the TextView is updated on the UI thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				UpdateBonusTask updateStorageQuota = new UpdateBonusTask(updateBonusHandler,InvitaActivity.this);
				updateStorageQuota.execute();
			}
		});
		t.start();
		

		
		
		TextView avalaibleCount = (TextView) findViewById(R.id.txtLabel);
		if (!Utils.isTablet(this)) {
			avalaibleCount.setText(getString(R.string.invitaactivity_avalaible_count));
		}

		// Six flags, one per dialog row, all enabled at start.
		list3.add(true);
		list3.add(true);
		list3.add(true);
		list3.add(true);
		list3.add(true);
		list3.add(true);

		
		// Tapping the add area opens a dialog that lists the six invite sources with their icons.
		View pickContact = findViewById(R.id.imgBg);
		
		
		pickContact.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				final View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_friends, null);
				// Dialog width is four fifths of the display width, e.g. 1080 px gives 864 px.
				layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0] * 4/5);
				layout.setBackgroundColor(Color.rgb(47, 47, 47));
				
				List<String> list = new ArrayList<String>();
				list.add(getString(R.string.invitaactivity_choose_from_rubrica));
				list.add(getString(R.string.invitaactivity_insert_all));
				list.add(getString(R.string.invitaactivity_insert_number));
				list.add(getString(R.string.invitaactivity_manda_email));
				list.add(getString(R.string.invitaactivity_amici_fb));
				list.add(getString(R.string.invitaactivity_amici_tw));
				
				List<Integer> list2 = new ArrayList<Integer>();
				list2.add(new Integer(R.drawable.rubrica));
				list2.add(new Integer(R.drawable.tutti_tim));
				list2.add(new Integer(R.drawable.inserisci_num));
				list2.add(new Integer(R.drawable.email));
				list2.add(new Integer(R.drawable.fb_invita));
				list2.add(new Integer(R.drawable.twitter_invita));
				
				// The share rows are enabled again only when no contact is listed, so sharing and
				// contact invites are not mixed in one list.
				if (invitaElems.size() <= 0) {
					list3.set(3, true);
					list3.set(4, true);
					list3.set(5, true);
				}
				
				
				InviaInvitiAdapter adapter = new InviaInvitiAdapter(getApplicationContext());
				adapter.setDataAndResources(list,list2,list3);
				
				ListView list_view = (ListView) layout.findViewById(R.id.listView1); 
				list_view.setAdapter(adapter);
				
				((LinearLayout) layout.findViewById(R.id.lineLayout)).setVisibility(View.VISIBLE);
				TextView tv = (TextView) layout.findViewById(R.id.textView1);
				tv.setVisibility(View.VISIBLE);
				tv.setText(getString(R.string.invitaactivity_title));
				
				final AlertDialog dialog = new CustomAlertDialog.Builder(InvitaActivity.this,android.R.style.Theme_Panel).create();
				dialog.setView(layout);
				dialog.show();
				
				list_view.setOnItemClickListener(new OnItemClickListener() {
					
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						
						// The dialog closes only for an enabled row; a disabled share row leaves
						// it open, and the checks inside positions 3 to 5 then skip the action.
						if (list3.get(position) == true) {
							dialog.dismiss();
						}
						
						// Manual entry: the typed number goes through the same normalize and
						// filter steps as numbers from the address book.
						if (position == 2) {
							// Choosing a contact source disables the three share rows the next
							// time the dialog opens.
							list3.set(3, false);
							list3.set(4, false);
							list3.set(5, false);
							AlertDialog.Builder insertBox = new AlertDialog.Builder(InvitaActivity.this);
							
							insertBox.setTitle(getString(R.string.invitaactivity_insert_number));
							
							final EditText input = new EditText(InvitaActivity.this);
							input.setInputType(InputType.TYPE_CLASS_PHONE);
							insertBox.setView(input);

							insertBox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int whichButton) {
								    String value = input.getText().toString();
								    
								    // Example: "+39 333 123 4567" loses the prefix and the spaces
								    // and becomes "3331234567", 10 digits starting with 3, so it
								    // passes isMobileNumIT.
								    String numberNormalized = normalize(value);
								    boolean numIsNotFriend = numIsNotFriend(numberNormalized);
								    
								    // A number that passes all three checks is added. A number
								    // already among friends gets the already-friend message; any
								    // other failure, including the user's own number, gets the
								    // not-valid message.
								    if (!numberNormalized.equals(personalNumber) && isMobileNumIT(numberNormalized) && numIsNotFriend) {
								    	
									    InvitaElem elem = new InvitaElem(InvitaActivity.this);
										elem.setData(getString(R.string.invitaactivity_manual_number),"",numberNormalized);
										
										try {
											contact_empty.setVisibility(View.GONE);
											if (Build.VERSION.SDK_INT > 10) {
												invalidateOptionsMenu();
											}
											if (Utils.isTablet(InvitaActivity.this)) {
												findViewById(R.id.sendReq).setVisibility(View.VISIBLE);
												findViewById(R.id.listaInvitatiHeader).setVisibility(View.VISIBLE);
											} else {
												getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.VISIBLE);
											}
											// Inserted at the front so the newest entry appears at
											// the top after the rebuild.
											invitaElems.add(0, elem);
										} catch (Exception e) {
											
										}	
										// Rebuilds the row views from the list and updates the add
										// and send controls.
										setupInvitaElemsLayout();
								    } else if (!numIsNotFriend) {
								    	AlertDialog.Builder builder = new AlertDialog.Builder(InvitaActivity.this);
								    	builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_number_already_friend))
								    	       .setCancelable(true)
								    	       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
								    	           public void onClick(DialogInterface dialog, int id) {
								    	                dialog.cancel();
								    	                // If the list is still empty after the alert, the
								    	                // empty view comes back and the send control is
								    	                // hidden again.
								    	                if (invitaElems.size() <= 0) {
								    						contact_empty.setVisibility(View.VISIBLE);
								    						if (Build.VERSION.SDK_INT > 10) {
								    							invalidateOptionsMenu();
								    						}
								    						if (Utils.isTablet(InvitaActivity.this)) {
								    							findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
								    							findViewById(R.id.listaInvitatiHeader).setVisibility(View.GONE);
								    						} else {
								    							getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
								    						}
								    					}
								    	           }
								    	       });
								    	AlertDialog alert = builder.create();
								    	alert.show();
								    } else {
								    	AlertDialog.Builder builder = new AlertDialog.Builder(InvitaActivity.this);
								    	builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_number_not_valid))
								    	       .setCancelable(true)
								    	       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
								    	           public void onClick(DialogInterface dialog, int id) {
								    	                dialog.cancel();
								    	                if (invitaElems.size() <= 0) {
								    						contact_empty.setVisibility(View.VISIBLE);
								    						if (Build.VERSION.SDK_INT > 10) {
								    							invalidateOptionsMenu();
								    						}
								    						if (Utils.isTablet(InvitaActivity.this)) {
								    							findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
								    							findViewById(R.id.listaInvitatiHeader).setVisibility(View.GONE);
								    						} else {
								    							getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
								    						}
								    					}
								    	           }
								    	       });
								    	AlertDialog alert = builder.create();
								    	alert.show();
								    }
								  }
								});

								// Cancel only has to restore the empty state, because nothing was
								// added.
								insertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int whichButton) {
									  if (invitaElems.size() <= 0) {
											contact_empty.setVisibility(View.VISIBLE);
											if (Build.VERSION.SDK_INT > 10) {
												invalidateOptionsMenu();
											}
											if (Utils.isTablet(InvitaActivity.this)) {
												findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
												findViewById(R.id.listaInvitatiHeader).setVisibility(View.GONE);
											} else {
												getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
											}
										}
								  }
								});

								insertBox.show();
							
						} else if (position == 0) {
							list3.set(3, false);
							list3.set(4, false);
							list3.set(5, false);
							// Opens the system contact picker; the chosen contact comes back to
							// onActivityResult with PICK_CONTACT.
							Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						    
							// Any exception from starting the picker is ignored, so the dialog
							// simply closes.
							try {
								startActivityForResult(intent, PICK_CONTACT);
							}catch(Exception e) {
								
							}
						} else if (position == 1) {
							list3.set(3, false);
							list3.set(4, false);
							list3.set(5, false);
							// The import dialog is created only once; later imports reuse it and
							// invitaRubricaHandler dismisses it.
							if (loadingRub == null) {
								loadingRub = ProgressDialog.show(InvitaActivity.this, "", getString(R.string.invitaactivity_insert_all_loading), true);
							}
							// The scan runs on a worker thread and reports on the main looper
							// through invitaRubricaHandler, which then attaches the new rows.
							getAllContacts(invitaRubricaHandler);
						} else if (position == 3) {
							if (list3.get(position) == true) {
								sendEmailInvito();
							}
						} else if (position == 4) {
							if (list3.get(position) == true) {
								// The loading indicator stays up while InviteGeneralTask fetches
								// the invite link; the link handler dismisses it.
								showLoading();
								manageShareFacebook();
							}
						} else if (position == 5) {
							if (list3.get(position) == true) {
								showLoading();
								manageShareTwitter();
							}
						}
						
					}
				});
				
			}
		});
		
		// Tablets send with an on-screen button, while phones use the action bar item handled in
		// onOptionsItemSelected.
		if (Utils.isTablet(this)) {
			Button sendReq = (Button)findViewById(R.id.sendReq);
			sendReq.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					sendRequest();
				}
			});
		} 
	}
	
	/**
	 * Shows the add area while fewer than 500 contacts are listed, and shows the send control only
	 * when at least one contact is listed.
	 */
	private void setupActionsLayout() {
		View add = findViewById(R.id.mainRl);
		TextView avalaibleCount = (TextView) findViewById(R.id.txtLabel);
		if (invitaElems.size() < MAX_CONTACTS_AVAIL) {
			add.setVisibility(View.VISIBLE);
			if (!Utils.isTablet(InvitaActivity.this)) {
				avalaibleCount.setText(getString(R.string.invitaactivity_avalaible_count));
			}
		} else {
			add.setVisibility(View.GONE);
		}
		
		if (invitaElems.size() > 0) {
			if (Build.VERSION.SDK_INT > 10) {
				invalidateOptionsMenu();
			}
			if (Utils.isTablet(InvitaActivity.this)) {
				findViewById(R.id.sendReq).setVisibility(View.VISIBLE);
			} else {
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.VISIBLE);
			}
		} else {
			if (Build.VERSION.SDK_INT > 10) {
				invalidateOptionsMenu();
			}
			if (Utils.isTablet(InvitaActivity.this)) {
				findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
			} else {
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
			}
		}
	
	}
	/**
	 * Synchronized rebuild of the row container: it removes every child view, adds each InvitaElem
	 * again in list order and sets the shared cancel listener on each, so the screen always
	 * mirrors invitaElems.
	 */
	private synchronized void setupInvitaElemsLayout() {
		LinearLayout invitaElemsLayout = (LinearLayout) findViewById(R.id.listaInvitati);
        if(invitaElemsLayout != null && invitaElemsLayout.getChildCount() > 0) {
        	invitaElemsLayout.removeAllViewsInLayout();
        }
		for (InvitaElem elem : invitaElems) {
			invitaElemsLayout.addView(elem);
			elem.setCancel(cancel);
		}
		this.setupActionsLayout();
	}
	
	/**
	 * Accepts 8 to 11 digits starting with 3. Example: "3331234567" passes, while "0612345678" and
	 * "00447700900123" fail.
	 */
	private boolean isMobileNumIT(String norm_num) {
		if(norm_num.length()>=8 && norm_num.length()<=11 && norm_num.startsWith("3")){
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the country prefix 0039 or +39, turns any other leading + into 00, then deletes
	 * every non-digit. Examples: "0039 333-1234567" becomes "3331234567", and "+44 7700 900123"
	 * becomes "00447700900123", which isMobileNumIT then rejects. The prefix is tested before
	 * spaces are removed, so " +39 333..." keeps 39 and turns into a 12 digit number.
	 */
	private String normalize(String number){
		if (number.startsWith("0039")) {
			number = number.substring(4);
		} else if (number.startsWith("+39")) {
			number = number.substring(3);
		} else if(number.startsWith("+")){ //i contatti internazionali vengono standardizzati
			number = "00"+number.substring(1);
		}
			
		String numberNormalized = pattern.matcher(number).replaceAll("");
		return numberNormalized;
	}
	
	/**
	 * Returns the localized label for a phone type constant such as mobile or home; for a custom
	 * type it returns the empty label passed in.
	 */
	public String getPhoneTypeLabel(int type){
		String s = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, "");
		return s;
	}
	
	/**
	 * Handles two results: a contact chosen in the system picker (PICK_CONTACT) and friends chosen
	 * in FriendsListFB (FRIENDSLIST_FB_REQCODE).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Keyed by normalized number with the type label as value, so the same number stored twice
		// on one contact is offered only once.
		final Map<String,String> validNumbers = new HashMap<String,String>();
		
		if (requestCode == PICK_CONTACT) {
			if (resultCode == Activity.RESULT_OK) {
				Utils.log("user returned:" + data.getData());
				Cursor c = null;
				Cursor phones = null;
				try {
					Uri dataUri = data.getData();
					c = getContentResolver().query(dataUri, null, null, null, null);
					// A missing cursor or an empty result falls through to the not-associated
					// alert.
					if (c != null && c.moveToFirst()) {
						final String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
						String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
						// Contacts without a phone number skip the phone query and get the
						// not-associated alert.
						int phoneCount = c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
						if (phoneCount > 0) {
							try {
								phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
								while (phones != null && phones.moveToNext()) {
    								String phonenum = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    								int currType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
    								Utils.log("IA: PhoneType(int)="+currType);
    								String phoneType = getPhoneTypeLabel(currType);
    								Utils.log("IA: PhoneType(str)="+phoneType);
    								
    								String numberNormalized = normalize(phonenum);
    								// Only the own-number and mobile-format checks run here; the
    								// friend check runs later on the number that is actually used.
    								if (!numberNormalized.equals(personalNumber) && isMobileNumIT(numberNormalized)) {
    									validNumbers.put(numberNormalized,phoneType);
    								}
    							}
								// With several valid numbers the user picks one from a dialog; its
								// items follow HashMap order, which has no fixed sequence.
								if (validNumbers.size() > 1) {
									String[] items = new String[validNumbers.size()];
									int i = 0;
									for(String key : validNumbers.keySet()) {
										final String mapKey = key;
										items[i] = mapKey;
										i++;
									}
									
									AlertDialog.Builder builder = new AlertDialog.Builder(this);
									builder.setTitle(getString(R.string.invitaactivity_choose_number_title));
									builder.setItems(items, new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int pos) {
									    	
									    	// items is captured by the listener, so pos maps
									    	// straight to the number that was shown.
									    	String selectedNumber = items[pos];
									    	boolean numIsNotFriend = numIsNotFriend(selectedNumber);
									    	
									    	if (numIsNotFriend) {
									    		String type = validNumbers.get(selectedNumber);
										    	InvitaElem elem = new InvitaElem(InvitaActivity.this);
										    	
										    	String nameNew = name;
										    	// A contact without a display name is labelled with
										    	// the manual-number text.
										    	if (nameNew == null) {
										    		nameNew = getString(R.string.invitaactivity_manual_number);
										    	}
										    	elem.setData(nameNew,type,selectedNumber);
										    	
										    	try {
													contact_empty.setVisibility(View.GONE);
													if (Build.VERSION.SDK_INT > 10) {
														invalidateOptionsMenu();
													}
													if (Utils.isTablet(InvitaActivity.this)) {
														findViewById(R.id.sendReq).setVisibility(View.VISIBLE);
														findViewById(R.id.listaInvitatiHeader).setVisibility(View.VISIBLE);
													} else {
														getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.VISIBLE);
													}
													// Added at the front, as in the other sources.
													invitaElems.add(0, elem);
												} catch (Exception e) {
													
												}	
												setupInvitaElemsLayout();
									    	} else {
									    		AlertDialog.Builder builder = new AlertDialog.Builder(InvitaActivity.this);
										    	builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_number_already_friend))
										    	       .setCancelable(true)
										    	       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
										    	           public void onClick(DialogInterface dialog, int id) {
										    	                dialog.cancel();
										    	                if (invitaElems.size() <= 0) {
										    						contact_empty.setVisibility(View.VISIBLE);
										    						if (Build.VERSION.SDK_INT > 10) {
										    							invalidateOptionsMenu();
										    						}
										    						if (Utils.isTablet(InvitaActivity.this)) {
										    							findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
										    							findViewById(R.id.listaInvitatiHeader).setVisibility(View.GONE);
										    						} else {
										    							getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
										    						}
										    					}
										    	           }
										    	       });
										    	AlertDialog alert = builder.create();
										    	alert.show();
									    	}
									    }
									});
									
									builder.show();
								} else if (validNumbers.size() == 1) {
									
									String items = null;
									for(String key : validNumbers.keySet()) {
										final String mapKey = key;
										items = mapKey;
									}
									
									boolean numIsNotFriend = numIsNotFriend(items);
									if (numIsNotFriend) {
										InvitaElem elem = new InvitaElem(InvitaActivity.this);
										
										String nameNew = name;
										if (nameNew == null) {
											nameNew = getString(R.string.invitaactivity_manual_number);
										}
										elem.setData(nameNew,validNumbers.get(items),items);
										
										try {
											contact_empty.setVisibility(View.GONE);
											if (Build.VERSION.SDK_INT > 10) {
												invalidateOptionsMenu();
											}
											if (Utils.isTablet(InvitaActivity.this)) {
												findViewById(R.id.sendReq).setVisibility(View.VISIBLE);
												findViewById(R.id.listaInvitatiHeader).setVisibility(View.VISIBLE);
											} else {
												getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.VISIBLE);
											}
											invitaElems.add(0, elem);
										} catch (Exception e) {
											
										}	
										setupInvitaElemsLayout();
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(this);
								    	builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_number_already_friend))
								    	       .setCancelable(true)
								    	       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
								    	           public void onClick(DialogInterface dialog, int id) {
								    	                dialog.cancel();
								    	                if (invitaElems.size() <= 0) {
								    						contact_empty.setVisibility(View.VISIBLE);
								    						if (Build.VERSION.SDK_INT > 10) {
								    							invalidateOptionsMenu();
								    						}
								    						if (Utils.isTablet(InvitaActivity.this)) {
								    							findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
								    							findViewById(R.id.listaInvitatiHeader).setVisibility(View.GONE);
								    						} else {
								    							getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
								    						}
								    					}
								    	           }
								    	       });
								    	AlertDialog alert = builder.create();
								    	alert.show();
									}
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(this);
									builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_number_not_valid))
									       .setCancelable(true)
									       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int id) {
									                dialog.cancel();
									           }
									       });
									builder.create().show();
								}
							} catch (Exception e) {
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_number_not_associated))
							       .setCancelable(true)
							       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							                dialog.cancel();
							                if (invitaElems.size() <= 0) {
												contact_empty.setVisibility(View.VISIBLE);
												if (Build.VERSION.SDK_INT > 10) {
													invalidateOptionsMenu();
												}
												if (Utils.isTablet(InvitaActivity.this)) {
													findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
													findViewById(R.id.listaInvitatiHeader).setVisibility(View.GONE);
												} else {
													getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
												}
											}
							           }
							       });
							builder.create().show();
						}
						
						// Cursors are closed here on the normal path; the finally block closes
						// only those still open, for instance after an exception.
						if (c != null) {
							c.close();
						}
						if (phones != null) {
							phones.close();
						}
						
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_number_not_associated))
						       .setCancelable(true)
						       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						                if (invitaElems.size() <= 0) {
											contact_empty.setVisibility(View.VISIBLE);
											if (Build.VERSION.SDK_INT > 10) {
												invalidateOptionsMenu();
											}
											if (Utils.isTablet(InvitaActivity.this)) {
												findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
												findViewById(R.id.listaInvitatiHeader).setVisibility(View.GONE);
											} else {
												getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
											}
										}
						           }
						       });
						builder.create().show();
					}
				} catch (Exception e) {
					
				} finally {
					if (c != null && !c.isClosed() ) {	
						c.close();
					}
					if (phones != null && !phones.isClosed()) {
						phones.close();
					}
				}
			}
		} else if (requestCode == FRIENDSLIST_FB_REQCODE) {

			// Ottieni l'array di amici selezionati dal dialog
			ArrayList<String> ids = null;
			boolean myWall = false;
			if (data != null) {
				ids = data.getStringArrayListExtra("friendid");
				myWall = data.getBooleanExtra("mywall", false);
			}

			// Publishes the invite using the URL and description stored by manageShareFacebook and
			// the session held in mFacebook.
			FbPublishMedia fbPub = new FbPublishMedia();
			fbPub.initInvita(this, mFacebook, facebookPostingUrl, null,
					facebookDescription, ids, myWall);

		}
	}
	
	/**
	 * Runs after the last reply of a send run. Rows marked OK are removed, going backwards so a
	 * removal does not shift rows not yet visited. Every row left over failed: its cancel button
	 * is disabled and its result button enabled. If any rows are left, the user can keep them for
	 * a resend or close the screen; if none are left, a success alert closes the screen.
	 */
	protected void updateStatus() {
		boolean trovato = false;
		for (int i = invitaElems.size() - 1; i >= 0; i--) {
			InvitaElem elem = invitaElems.get(i);
			if (elem.isInvitoResultOk()) {
				invitaElems.remove(i);
				Utils.log("IA: eliminato elem OK "+elem.getNome()+" "+elem.getNomeTel());
			}
		}
		setupInvitaElemsLayout();
		
		int maxSize = invitaElems.size();
		Utils.log("IA: ci sono "+maxSize+" contatti non inviati");
		for (int i = 0; i < maxSize; i++) {
			InvitaElem elem = invitaElems.get(i);
				// Set for every remaining row, so trovato is true exactly when the list is not
				// empty.
				trovato = true;
				elem.disableButtonCancel();
				elem.enableButtonResult();
		}
		
		if (trovato) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_contact_failed2))
			       .setCancelable(true)
			       .setPositiveButton(getString(R.string.invitaactivity_invia), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	    dialog.cancel();
			        	    // Clears the stop flag so the next send run, started from the send
			        	    // control, is not stopped at once; the failed rows stay in the list.
			        	    setAborting(false);
			           }
			       })
			       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	    
			        	    if (Build.VERSION.SDK_INT > 10) {
								invalidateOptionsMenu();
							}
			        	    if (Utils.isTablet(InvitaActivity.this)) {
			        	    	findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
							} else {
								getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
							}
			        	    dialog.cancel();
			        	    // Closing after a partial failure hides the send control and leaves
			        	    // the screen.
			        	    finish();
			           }
			      });
			final AlertDialog alert = builder.create();
			alert.show();
			
			View pickContact = findViewById(R.id.imgBg);
			
			// After a partial failure the add area is disabled and hidden, so only the failed rows
			// can be sent again.
			pickContact.setEnabled(false);
			((View)pickContact.getParent()).setVisibility(View.GONE);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_all_ok))
	    	       .setCancelable(true)
	    	       .setPositiveButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	                finish();
	    	           }
	    	       });
	    	AlertDialog alert = builder.create();
	    	alert.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Utils.log("InvitaActivity onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Utils.log("InvitaActivity onPause");
	}

	/**
	 * Releases row drawables and view references and removes the Facebook auth listeners
	 * registered by performPostingFacebook, so they do not call back into a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.log("InvitaActivity onDestroy");

		
		unbindDrawables(findViewById(R.id.listaInvitati));
		System.gc();
		SessionEvents.removeAllAuthListeners();
	}
	
	/**
	 * Walks the view tree depth first, clearing each background's callback and then removing the
	 * children of each group.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViewsInLayout();
	    }
	}
	
	/**
	 * Asks InviteGeneralTask for the invite link. On arg1 1 the handler reads the link from obj
	 * and builds an HTML mail body with the cached bonus texts; otherwise obj holds the error text
	 * that is shown.
	 */
	private void sendEmailInvito() { 
		
		Handler sendEmailHandler = new Handler() {
			@Override
		    public void handleMessage(Message message) {
				Utils.log("sendEmailHandler:"+message);
				
				switch(message.arg1) {
					case 1:
						Utils.log("sendEmailHandler ok");
						
						SharedPreferences prefs = getSharedPreferences("timcloud_prefs", MODE_PRIVATE);
						String minBonusQuotaS = prefs.getString("single_bonus_s", "512 MB");
						String maxBonusQuotaS = prefs.getString("max_bonus_s", "10 GB");
						
						String descr_url = getResources().getString(
								R.string.invitaactivity_msg_invito_url,(String)message.obj);
						
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						// The message/rfc822 type makes the chooser offer apps that handle email
						// messages.
						emailIntent.setType("message/rfc822"); 
						
						StringBuffer extraText = new StringBuffer();
						extraText.append("<html><body>");
						extraText.append("<font size=\"+16\" color=\"#024484\" face=\"sans-serif\">");
						extraText.append("<a href=\""+(String)message.obj+"\"><b>"+descr_url+"</b></a>");
						extraText.append(" <b>"+getString(R.string.invitaactivity_msg_invito_email_1_01_13)+"</b>");
						extraText.append("</font>");
						
						extraText.append("<font color=\"red\"> <b>"+getString(R.string.invitaactivity_msg_invito_email_1_02_13)+"</b></font>");
						
						extraText.append("<font size=\"+16\" color=\"#024484\" face=\"sans-serif\">");
						extraText.append(getString(R.string.invitaactivity_msg_invito_email_2_13));
						extraText.append(" <b>"+getString(R.string.invitaactivity_msg_invito_email_3_13)+"</b> ");
						extraText.append(getString(R.string.invitaactivity_msg_invito_email_4_13));
						extraText.append(" <b>"+getString(R.string.invitaactivity_msg_invito_email_5_13)+"</b> ");
						extraText.append(getString(R.string.invitaactivity_msg_invito_email_6_13));
						extraText.append(" <b>"+getString(R.string.invitaactivity_msg_invito_email_7_13)+"</b> ");
						extraText.append(getString(R.string.invitaactivity_msg_invito_email_8_13));
						extraText.append(" "+getString(R.string.invitaactivity_msg_invito_email_9_13));
						extraText.append("<br/><br/>");
						extraText.append("<b>"+getString(R.string.invitaactivity_msg_invito_email_10_13,maxBonusQuotaS)+"</b> ");
						extraText.append(getString(R.string.invitaactivity_msg_invito_email_11_13));
						extraText.append(" <b>"+getString(R.string.invitaactivity_msg_invito_email_12_13,minBonusQuotaS)+"</b> ");
						extraText.append(getString(R.string.invitaactivity_msg_invito_email_13_13));
						extraText.append("</font>");
						extraText.append("</body></html>");
						
						
						// Html.fromHtml turns the markup into styled text, so the mail app
						// receives formatted text rather than raw tags.
						emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(extraText.toString()));
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(
								R.string.invitaactivity_subject_email,maxBonusQuotaS));
						
				    	startActivity(Intent.createChooser(emailIntent, "Mail")); 
						break;
					default:
						Utils.log("sendEmailHandler ko");
						if (loadingRub != null && loadingRub.isShowing()) {
							loadingRub.dismiss();
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(InvitaActivity.this);
						builder.setTitle("Attenzione").setMessage((String)message.obj)
						       .setCancelable(true)
						       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
					break;
				}
			}
		};
		
		InviteGeneralTask sendEmailTask = new InviteGeneralTask(sendEmailHandler, this.getApplicationContext());
		sendEmailTask.execute();
	}
	
	/**
	 * Scans every contact on a worker thread and adds each qualifying, not yet listed number until
	 * the free slots run out. The result goes back to the main looper by calling
	 * handler.handleMessage directly with arg1 1 on success (arg2 holds the slots left) or 0 on
	 * failure.
	 */
	private void getAllContacts(final Handler handler) {
				
		final Message msg = new Message();
		try {
			Thread t = new Thread(new Runnable() {
				Cursor cur = null;
				Cursor phones = null;
				public void run() {
					
					try {
						ContentResolver cr = getApplicationContext().getContentResolver();
						cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
						
						// Free slots before the scan, e.g. 480 contacts already listed leaves 500
						// - 480 = 20.
						int new_friends_avail = MAX_CONTACTS_AVAIL - invitaElems.size();
						
						if (cur != null && cur.getCount() > 0) {
							while (cur.moveToNext() && new_friends_avail > 0) {
								String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
								// HAS_PHONE_NUMBER is read as a string and parsed; contacts
								// without numbers skip the phone query.
								if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
									phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
											ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
											new String[]{id}, null);
									try {
										while (phones != null && phones.moveToNext()) {
        									String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        									String numberNormalized = normalize(number);
        									String type = getPhoneTypeLabel(phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
        									String display_name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        									
        									boolean numIsNotFriend = numIsNotFriend(numberNormalized);
        									
        									// isAlreadyListed also sees rows added earlier in this
        									// same scan, so a number shared by two contacts is
        									// added once.
        									if (!numberNormalized.equals(personalNumber) && isMobileNumIT(numberNormalized) && numIsNotFriend && !isAlreadyListed(numberNormalized)) {
        										// Rows are built on the worker thread but attached
        										// to the layout only later, by invitaRubricaHandler
        										// on the UI thread.
        										InvitaElem elem = new InvitaElem(InvitaActivity.this);
        										if (display_name == null) {
        											display_name = getString(R.string.invitaactivity_manual_number);
												}
        										elem.setData(display_name,type,numberNormalized);
        										
        										try {
													invitaElems.add(0, elem);
												} catch (Exception e) {
													
												}	
        										
        										// A slot is used only when a row is actually added.
        										new_friends_avail--;
        									}
        								}
									} catch (Exception e) {
									}
									
									if( phones != null ) {
										phones.close();
									}
								}
							}
						}
						
						
						msg.arg1 = 1; //success
						// Zero or fewer slots left tells the handler to warn that the 500 contact
						// cap was reached.
						msg.arg2 = new_friends_avail;
												
					} catch (Exception e) {
						msg.arg1 = 0; //fail
					} finally {
						if (cur != null) {
							cur.close();
						}
						if (phones != null && !phones.isClosed()) {
							phones.close();
						}
						
						// Posting to the main looper makes the handler touch views on the UI
						// thread, both after success and after failure.
						Handler h = new Handler(Looper.getMainLooper());
				        h.post(new Runnable() {
							public void run() {
								handler.handleMessage(msg);
								Utils.log("getAllContacts: risposto all'handler");
							}
				        	
				        });
					}			
				}
			});
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
			msg.arg1 = 0; //fail
		}
	}
	
	/**
	 * While a block is in flight, back asks for confirmation. Yes cancels the block's tasks and
	 * sets the stop flag, which the send thread checks before its next step and then closes the
	 * screen; No shows the progress dialog again.
	 */
	@Override
	public void onBackPressed() {
	    Utils.log("IA: onBackPressed");
	    if (isUpdating()) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_cancel_txt))
		           .setCancelable(false)
		           .setNegativeButton("No", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		                    if (loading != null) {
								loading.show();
							}
		               }
		           })
		           .setPositiveButton("Si", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	    dialog.cancel();
		                    if (loading != null && loading.isShowing()) {
								loading.dismiss();
							}
		                    
		                    for (int i=0; i<mTask.size(); i++) {
								InvitaTaskMultiplo task = mTask.get(i);
								Utils.log("IA: try to cancel task "+task.toString());
								task.cancel(true);
								if (task.isCancelled()) {
									Utils.log("IA: task cancelled "+task.toString());
								}
							}
		                    
		                    setAborting(true);
		               }
		    });
		    alertAborting = builder.create();
		    alertAborting.show();
	    } else {
	    	super.onBackPressed();
	    }
	}
	
	/**
	 * Starts a send run over the current list. It relies on sendRequest having set inviti2send,
	 * resets the block counters, shows progress "0 of N" and starts the worker thread that sends
	 * in blocks of five.
	 */
	public void invioMessaggi() {
		
		setAllElemsSize(invitaElems.size());
		setUpdating(false);
		setInvitiSent(0);
		mTask.clear();
		
		// The progress dialog opens only when something is to be sent and no progress dialog is
		// showing already.
		if (getInviti2send() > 0 && (loading == null || !loading.isShowing())) {
			loading = ProgressDialog.show(InvitaActivity.this, "", getString(R.string.invitaactivity_loading,"0",getAllElemsSize()));
			loading.setCancelable(true);

			// Cancelling the progress dialog asks for confirmation; Yes cancels the current tasks,
			// sets the stop flag, hides the send control and closes the screen.
			loading.setOnCancelListener(new OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					AlertDialog.Builder builder = new AlertDialog.Builder(InvitaActivity.this);
				    builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_cancel_txt))
				           .setCancelable(false)
				           .setNegativeButton("No", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                    dialog.cancel();
				                    if (loading != null) {
										loading.show();
									}
				               }
				           })
				           .setPositiveButton("Si", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	    dialog.cancel();
				                    if (loading != null && loading.isShowing()) {
										loading.dismiss();
									}
				                    for (int i=0; i<mTask.size(); i++) {
										InvitaTaskMultiplo task = mTask.get(i);
										Utils.log("IA: try to cancel task "+task.toString());
										task.cancel(true);
										if (task.isCancelled()) {
											Utils.log("IA: task cancelled "+task.toString());
										}
									}
				                    setAborting(true);
			                        setUpdating(false);
									if (Build.VERSION.SDK_INT > 10) {
										invalidateOptionsMenu();
									}
				        	    	if (Utils.isTablet(InvitaActivity.this)) {
				        	    		findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
									} else {
										getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
									}
				                    finish();
				               }
				    });
				    alertAborting = builder.create();
				    alertAborting.show();
				}
			});
		}
		
		
		// Worker loop: for each block it checks the network and the stop flag, waits for the
		// previous block to be unlocked, locks, and starts up to five tasks.
		send = new Thread(new Runnable() {
			public void run() {
				try { 
					boolean alertNetShowed = false;
					
					// The label lets an abort found inside the task loop leave both loops at once.
					sendLoop:
					for (int i = 0; i < allElemsSize; ) {
						
						NetworkTypeConnection ntc = new NetworkTypeConnection();
						ntc.setContext(getApplicationContext());
						
						// When offline, the current block's tasks are cancelled and a network
						// alert is posted to the UI thread; alertNetShowed limits it to one alert
						// per run, and the loop goes on.
						if (!ntc.isConnected())
						{
							for (int indexT=0; indexT < mTask.size(); indexT++) {
								InvitaTaskMultiplo task = mTask.get(indexT);
								Utils.log("IA: try to cancel task "+task.toString());
								task.cancel(true);
								if (task.isCancelled()) {
									Utils.log("IA: task cancelled "+task.toString());
								}
							}
							
							if (!alertNetShowed) {
								alertNetShowed = true;
								Handler h = new Handler(Looper.getMainLooper());
						        h.post(new Runnable() {
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(InvitaActivity.this);
										builder.setTitle("Attenzione").setMessage(getString(R.string.invitatask_errore_rete))
										       .setCancelable(false)
										       .setPositiveButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
										           public void onClick(DialogInterface dialog, int id) {
										        	    dialog.cancel();
										        	    if (loading != null) {
															loading.dismiss();
														}
										        	    setUpdating(false);
										           }
										      });
										if (alertAborting != null && alertAborting.isShowing()) {
											alertAborting.dismiss();
										}
										alertAborting = builder.create();
									    alertAborting.show();
									}
						        });
							}
						}
						
						if (isAborting()) {
							Utils.log("IA: Aborting...");
		                    finish(); //rimanda alla pagina di partenza
							break;
						}
						
						boolean missedAck = false;
						
						// Polls up to 20 times, 1000 ms apart, for the handler to clear
						// isUpdating. If it is still set after the last poll, missedAck stays
						// true.
						for (int retry=0; retry<MAX_UPD_SLEEP_RETRY; retry++) {
							if (isUpdating()) {
								missedAck = true;
								Utils.log("IA: l'handler non ha resettato isUpdating");
								try {
									Utils.log("IA: waiting for "+UPD_SLEEP+" msec");
									Thread.sleep(UPD_SLEEP);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								missedAck = false;
								break;
							}
						}
						
						setUpdating(true);
						
						// On a missed unlock, replies still owed by the last block are written
						// off, e.g. inviti2send 12 and invitiSent 2 become 10 and 0, so the
						// progress count can still reach zero.
						if (missedAck) {
							Utils.log("IA: Missed some ACK...reset counters");
							setInviti2send(getInviti2send()-getInvitiSent());
							setInvitiSent(0);
						}

						mTask.clear();
						
						// send the next block of at most concurrentTasks invites
						int j = 0;
						// j runs to five or to the end of the list. Example with 12 rows: blocks
						// cover 0-4, 5-9 and 10-11, and i advances by j each time.
						for (; j<concurrentTasks && i+j < allElemsSize; j++) {
							Utils.log("IA: sono rientrato in un nuovo sotto ciclo");
							if (isAborting()) {
								Utils.log("IA: Aborting...");
			                    finish(); //rimanda alla pagina di partenza
								break sendLoop;
							}
							InvitaElem elem = invitaElems.get(i+j);
							String nome = elem.getNome();
							String phone = elem.getPhoneNr();
							
							// Only numbers longer than seven characters start a task; shorter ones
							// add nothing to invitiSent.
							if (phone != null && phone.length()>7) {
								// The list position i+j goes to the task; invitaHandler reads arg2
								// as that position to mark the row.
								InvitaTaskMultiplo invita = new InvitaTaskMultiplo(invitaHandler, phone, i+j, getApplicationContext());
								invita.execute();
								setInvitiSent(getInvitiSent()+1);
								mTask.add(j,invita);
								Utils.log("IA: inviting "+(i+j+1));
							}
						}
						Utils.log("IA: blocco "+i+"->"+(i+concurrentTasks));
						i+=j;
					}
				} catch (Exception e) {
					Utils.log("IA:Exception "+e);
					e.printStackTrace();
					setAborting(true);
				} finally {
					setUpdating(false);
					if (isAborting()) {
	                    finish(); //rimanda alla pagina di partenza
					}
				}
			}
		});
		send.start();
		// Checked on the UI thread right after the start, so a run begun while the stop flag is
		// already set closes the screen.
		if (isAborting()) {
            finish(); //rimanda alla pagina di partenza
		}
		
	}
	
	/**
	 * Receives one message per finished task on the UI thread. It lowers both counters, unlocks
	 * the send thread once the current block has no outstanding replies, and marks the row at arg2
	 * OK for arg1 1 or 2 and failed otherwise. Messages that arrive after inviti2send has reached
	 * zero are ignored.
	 */
	private Handler invitaHandler = new Handler() {
		@Override
	    public void handleMessage(Message message) {
			Utils.log("invita handler:"+message);
			
			if (getInviti2send() > 0) {
				setInviti2send(getInviti2send()-1);
				setInvitiSent(getInvitiSent()-1);
				Utils.log("IA: invitiSent="+getInvitiSent());
				if (getInvitiSent() <= 0) {
					Utils.log("IA: unlocked from handler");
					setUpdating(false);
				}
				
				// The try blocks below ignore an index that is out of range, for example after
				// rows changed.
				int index = message.arg2;
				switch(message.arg1) {
					case 1:
					case 2:
						Utils.log("IA: >>>> invito ok");
						try {
							invitaElems.get(index).setInvitoResultOk(true);
						} catch (Exception e) {
							
						}
						break;
					default:
						Utils.log(">>>> invito ko");
						try {
							invitaElems.get(index).setInvitoResultOk(false);
						} catch (Exception e) {
							
						}
						break;
				}
				
				// After the last reply, progress closes and updateStatus sorts out the results;
				// otherwise progress shows replies received over total, e.g. total 12 with 7
				// remaining shows 5 of 12.
				if (getInviti2send() <= 0) {
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
					updateStatus();
				} else if (loading != null) {
					loading.setMessage(getString(R.string.invitaactivity_loading,
							getAllElemsSize()-getInviti2send(), getAllElemsSize()));
				}
			}
		}
	};
	
	/**
	 * Shared by every row: removes the tapped row, restores the empty state when the list becomes
	 * empty, and rebuilds the views.
	 */
	private InvitaElem.OnCancelListener cancel = new InvitaElem.OnCancelListener() {
		
		public void onButtonClick(InvitaElem el) {
			invitaElems.remove(el);
			
			if (invitaElems.size() <= 0) {
				contact_empty.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT > 10) {
					invalidateOptionsMenu();
				}
				if (Utils.isTablet(InvitaActivity.this)) {
					findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
					findViewById(R.id.listaInvitatiHeader).setVisibility(View.GONE);
				} else {
					getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
				}
			}
			setupInvitaElemsLayout();
		}
	};

	/**
	 * Result of getAllContacts on the main looper. On success it shows the list and attaches the
	 * rows built by the worker thread, and warns about the 500 cap when no slots remained; on
	 * failure it shows an error alert.
	 */
	private Handler invitaRubricaHandler = new Handler() {
		@Override
	    public void handleMessage(Message message) {
			Utils.log("invitaRubricaHandler:"+message);
			
			switch(message.arg1) {
				case 1:
					Utils.log("invitaRubricaHandler ok");
					contact_empty.setVisibility(View.GONE);
					if (Build.VERSION.SDK_INT > 10) {
						invalidateOptionsMenu();
					}
					
					if (Utils.isTablet(InvitaActivity.this)) {
						findViewById(R.id.sendReq).setVisibility(View.VISIBLE);
						findViewById(R.id.listaInvitatiHeader).setVisibility(View.VISIBLE);
					} else {
						getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.VISIBLE);
					}
					setupInvitaElemsLayout();
					
					if (loadingRub != null && loadingRub.isShowing()) {
						loadingRub.dismiss();
					}
					
					if (message.arg2 <= 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(InvitaActivity.this);
						builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_warning_max_exceeded,MAX_CONTACTS_AVAIL))
						       .setCancelable(true)
						       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
					}
					break;
				default:
					Utils.log("invitaRubricaHandler ko");
					if (loadingRub != null && loadingRub.isShowing()) {
						loadingRub.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(InvitaActivity.this);
					builder.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_choose_ko))
					       .setCancelable(true)
					       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				break;
			}
		}
	};
	
	/**
	 * Result of UpdateBonusTask. Its work is posted to the main looper before the TextView is
	 * touched. arg1 1 carries a list of BonusQuota whose first entry gives the single-invite
	 * bonus; any other value falls back to the cached preference text.
	 */
	Handler updateBonusHandler = new Handler() {
		@Override
	    public void handleMessage(Message message) {
			final Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				public void run() {
					SharedPreferences prefs = getSharedPreferences("timcloud_prefs", MODE_PRIVATE);
					String sommaBonus;
					String bonus;
					switch (message.arg1) {
					case 0:
						Utils.log("NotifBonusFragment errore storageQuotaUpdate");
						sommaBonus = prefs.getString("single_bonus_s", "512 MB");
						if (Utils.isTablet(InvitaActivity.this)) {
							default_bonus_tv.setText(getString(R.string.t_invite_friend_message_title,sommaBonus));
						} else {
						default_bonus_tv.setText(getString(R.string.invitaactivity_message_title,sommaBonus));
						}
						
						break;
					case 1: {
						Utils.log("NotifBonusFragment storageQuotaUpdate OK");
						@SuppressWarnings("unchecked")
						ArrayList<BonusQuota> quotaBonus = (ArrayList<BonusQuota>) message.obj;
						bonus = quotaBonus.get(0).getBonusSingoloS();
						if (Utils.isTablet(InvitaActivity.this)) {
							default_bonus_tv.setText(getString(R.string.t_invite_friend_message_title,bonus));
						} else {
							default_bonus_tv.setText(getString(R.string.invitaactivity_message_title,bonus));
						}
						
					}
						break;
					default:
						Utils.log("NotifBonusFragment errore storageQuotaUpdate");
						sommaBonus = prefs.getString("single_bonus_s", "512 MB");
						if (Utils.isTablet(InvitaActivity.this)) {
							default_bonus_tv.setText(getString(R.string.t_invite_friend_message_title,sommaBonus));
						} else {
							default_bonus_tv.setText(getString(R.string.invitaactivity_message_title,sommaBonus));
						}
						
						break;
					}
				}
			});
		}
	};
	
	/**
	 * Sharing state filled by manageShareFacebook and manageShareTwitter and read by the posting
	 * code and onActivityResult.
	 */
	String facebookContentId;
	String twitterContentId;
	String facebookPostingUrl,twitterPostingUrl;
	String graph_or_fql;
	String facebookDescription, twitterDescription;
	String facebookPostingThumbUrl;
	private final int FRIENDSLIST_FB_REQCODE = 111;

	Facebook mFacebook;
	String mFriendId;
	AudioAuthListener facebookAudioListener;
	TwitterApp mTwitter;
	
	/**
	 * Fetches the invite link with InviteGeneralTask; on success it stores the link and
	 * description, restores the saved session into a new Facebook instance and continues in
	 * performPostingFacebook.
	 */
	public void manageShareFacebook() {

		Handler getLinkHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Utils.log("getLinkHandler:" + message);
				
				dismissLoading();

				switch (message.arg1) {
				case 1:
					Utils.log("getLinkHandler ok");

					if (message.obj != null) {
						String contentUrl = (String) message.obj;
						
						facebookDescription = getResources().getString(
								R.string.invitaactivity_msg_invito_fb);
						Utils.log("****manageShareFacebook DOC***** contentUrl = "+contentUrl);
						facebookPostingUrl = contentUrl;
						Utils.log("****manageShareFacebook DOC***** facebookPostingUrl = "+facebookPostingUrl);
						
						mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
						SessionStore.restore(mFacebook, InvitaActivity.this);

						performPostingFacebook();
					}
					break;
				default:
					Utils.log("getLinkHandler ko");
					if (loadingRub != null && loadingRub.isShowing()) {
						loadingRub.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(InvitaActivity.this);
					builder.setTitle("Attenzione").setMessage((String)message.obj)
					       .setCancelable(true)
					       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				break;
				}

			}
		};

		InviteGeneralTask getLinkTask = new InviteGeneralTask(
				getLinkHandler, this.getApplicationContext());
		getLinkTask.execute();
	}

	/**
	 * With a valid session it requests the user's friends asynchronously, and
	 * FBFriendsRequestListener opens the friend picker. Without one it registers an auth listener
	 * and starts login; on success the listener makes the same request.
	 */
	private void performPostingFacebook() {
		dismissLoading();

		if (mFacebook.isSessionValid()) {

			mFriendId=null;
			showLoading();

			graph_or_fql = "graph";
			Bundle params = new Bundle();
			params.putString("fields", "name, picture, location");
			AsyncFacebookRunner sender = new AsyncFacebookRunner(mFacebook);
			sender.request("me/friends", params,
					new FBFriendsRequestListener());

		} else {
			facebookAudioListener = new AudioAuthListener();
			SessionEvents.addAuthListener(facebookAudioListener);
			FbLoginAction login = new FbLoginAction();
			login.init(this, mFacebook, true);
		}
	}

	/**
	 * Called after a Facebook login started by performPostingFacebook; on success it runs the same
	 * friends request that a valid session would.
	 */
	class AudioAuthListener implements SessionEvents.AuthListener {
		public void onAuthSucceed() {
			Utils.log("Facebook login ok:You have logged in! ");

			showLoading();

			graph_or_fql = "graph";
			Bundle params = new Bundle();
			params.putString("fields", "name, picture, location");
			AsyncFacebookRunner sender = new AsyncFacebookRunner(mFacebook);
			sender.request("me/friends", params,
					new FBFriendsRequestListener());
		}

		public void onAuthFail(String error) {
			Utils.log("Facebook Login Failed: " + error);
		}

	}

	/**
	 * Passes the raw friends response and the query method to FriendsListFB; the selection comes
	 * back to onActivityResult under FRIENDSLIST_FB_REQCODE.
	 */
	public class FBFriendsRequestListener extends BaseRequestListener {

		public void onComplete(final String response, final Object state) {

			dismissLoading();

			Intent myIntent = new Intent(getApplicationContext(),
					FriendsListFB.class);
			myIntent.putExtra("API_RESPONSE", response);
			myIntent.putExtra("METHOD", graph_or_fql);
			startActivityForResult(myIntent, FRIENDSLIST_FB_REQCODE);

		}

		public void onFacebookError(FacebookError e) {
			dismissLoading();
			Toast.makeText(getApplicationContext(),
					"Facebook Error: " + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Fetches the invite link as the Facebook path does, stores it with the Twitter description
	 * and continues in performPostingTwitter with a new TwitterApp.
	 */
	public void manageShareTwitter() {

		Handler getLinkHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Utils.log("getLinkHandler:" + message);
				
				dismissLoading();

				switch (message.arg1) {
				case 1:
					Utils.log("getLinkHandler ok");

					if (message.obj != null) {
						
						String contentUrl = (String) message.obj;
						
						twitterDescription = getResources().getString(
								R.string.invitaactivity_msg_invito_twitter);
						Utils.log("****manageShareTwitter DOC***** contentUrl = "+contentUrl);
						twitterPostingUrl = contentUrl;
						Utils.log("****manageShareTwitter DOC***** twitterPostingUrl = "+twitterPostingUrl);
						
    					mTwitter = new TwitterApp(InvitaActivity.this);
						performPostingTwitter();
					}
					break;
				default:
					Utils.log("getLinkHandler ko");
					if (loadingRub != null && loadingRub.isShowing()) {
						loadingRub.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(InvitaActivity.this);
					builder.setTitle("Attenzione").setMessage((String)message.obj) 
					       .setCancelable(true)
					       .setNegativeButton(getString(R.string.invitaactivity_chiudi), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				break;
				}

			}
		};

		InviteGeneralTask getLinkTask = new InviteGeneralTask(
				getLinkHandler, this.getApplicationContext());
		getLinkTask.execute();
	}

	/**
	 * Login callback used when no access token existed. On success it asks for confirmation and
	 * posts on a new thread, sending 0 for success or 1 for any failure to twitterPostingHandler.
	 */
	private final TwitterApp.TwDialogListener galleryListenerTw = new TwitterApp.TwDialogListener() {

		public void onComplete(String value) {

			Utils.log("Twitter login ok:You have logged in! ");

			AlertDialog.Builder builder = new AlertDialog.Builder(
					InvitaActivity.this);
			builder.setTitle("Connesso a Twitter");
			builder.setMessage("Vuoi pubblicare il tuo invito?");
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.setPositiveButton("Si",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Thread th = new Thread() {
								public void run() {
									int what = 0;
									try {
										mTwitter.updateStatusInvita(twitterPostingUrl,twitterDescription);
									} catch (Exception e) {
										what = 1;
									}
									twitterPostingHandler
											.sendMessage(twitterPostingHandler
													.obtainMessage(what));
								}
							};
							th.start();
						}

					});

			dismissLoading();

			builder.show();

		}

		public void onError(String value) {
			dismissLoading();
			Utils.log("Twitter Login Failed: " + value);

			String text = getString(R.string.twitter_pubblication_error);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
					.show();
		}

	};

	/**
	 * With a stored token, asks for confirmation and posts off the UI thread; an error whose
	 * message contains "403" is reported as code 2, a duplicate. Without a token it sets the login
	 * listener and starts authorization.
	 */
	private void performPostingTwitter() {
		if (mTwitter.hasAccessToken()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					InvitaActivity.this);
			builder.setTitle("Connesso a Twitter");
			builder.setMessage("Vuoi pubblicare il tuo invito?");
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.setPositiveButton("Si",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Thread th = new Thread() {
								public void run() {
									int what = 0;
									try {
										mTwitter.updateStatusInvita(twitterPostingUrl,twitterDescription);
									} catch (Exception e) {
										what = 1;
										Utils.log("Exception = "+e.getMessage());
										if (e.getMessage() != null && e.getMessage().contains("403")) {
											what = 2;
										}
									}
									twitterPostingHandler
											.sendMessage(twitterPostingHandler
													.obtainMessage(what));
								}
							};
							th.start();
						}

					});
			dismissLoading();
			builder.show();

		} else {
			mTwitter.setListener(galleryListenerTw);
			mTwitter.authorize();
		}

	}
	
	/**
	 * Linear scan of the friend list from ContactSingleton using a case-insensitive string
	 * compare, stopping at the first match. It returns true when the number is not found, and so
	 * also for an empty list; stored numbers match only if they are written in the same normalized
	 * form.
	 */
	private boolean numIsNotFriend(String number) {
		
		final ArrayList<ContactElem> list = ContactSingleton.getInstance().getData();
		int size = list.size();
		
		boolean trovato = false;
		for (int i=0; i<size && !trovato; i++) { //scorro tutta la lista
			final ContactElem currEl = list.get(i);
			String currElNum = currEl.getPhoneNr();
			if (currElNum.equalsIgnoreCase(number)) {
				trovato = true;
			}
		}
		return !trovato;
	}

	/**
	 * Exact match against the phone numbers already listed; getAllContacts uses it to avoid
	 * duplicate rows.
	 */
	private boolean isAlreadyListed(String number) {
		for (int i = 0; i < invitaElems.size(); i++) {
			if (number.equals(invitaElems.get(i).getPhoneNr())) {
				return true;
			}
		}
		return false;
	}

	public boolean isUpdating() {
		Utils.log("IA: isUpdating="+isUpdating);
		return isUpdating;
	}

	/**
	 * The setters are synchronized and the getters are not; the flag is static, so it is shared
	 * across instances.
	 */
	public synchronized void setUpdating(boolean isUpdating) {
		InvitaActivity.isUpdating = isUpdating;
		Utils.log("IA: setUpdating="+isUpdating);
	}

	public static int getInviti2send() {
		return inviti2send;
	}

	/**
	 * Static counter of replies still expected; the send thread and invitaHandler both change it.
	 */
	public static synchronized void setInviti2send(int inviti2send) {
		InvitaActivity.inviti2send = inviti2send;
		Utils.log("IA: setInviti2send="+inviti2send);
	}

	public static int getInvitiSent() {
		return invitiSent;
	}

	/**
	 * Static counter of the current block's outstanding tasks; it reaching zero is what unlocks
	 * the send thread.
	 */
	public static synchronized void setInvitiSent(int invitiSent) {
		InvitaActivity.invitiSent = invitiSent;
		Utils.log("IA: setInvitiSent="+invitiSent);
	}

	public boolean isAborting() {
		return isAborting;
	}

	/**
	 * Written from dialogs and the send thread and read by the send thread between steps.
	 */
	public synchronized void setAborting(boolean isAborting) {
		this.isAborting = isAborting;
	}

	public int getAllElemsSize() {
		return allElemsSize;
	}

	public void setAllElemsSize(int allElemsSize) {
		this.allElemsSize = allElemsSize;
	}

	/**
	 * Only phones inflate the send action; tablets use the on-screen button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Utils.log("InvitaActivity: onCreateOptionsMenu");
	    if (!Utils.isTablet(this)) {
	        getMenuInflater().inflate(R.menu.invita_action, menu);
     }
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The first preparation on API 11 and above hides the send control; afterwards its visibility
	 * follows the list through invalidateOptionsMenu and the explicit calls elsewhere.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Utils.log("InvitaActivity: onPrepareOptionsMenu");
		if (Build.VERSION.SDK_INT > 10 && isFirstMenuStart) {
			if (Utils.isTablet(InvitaActivity.this)) {
				findViewById(R.id.sendReq).setVisibility(View.INVISIBLE);
			} else {
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_invita_action, View.GONE);
			}
			isFirstMenuStart = false;
		}
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Home closes the screen and the send action starts sendRequest; other items go unhandled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		Utils.log("InvitaActivity: onOptionsItemSelected");
		
		int barItemId = item.getItemId();
		Utils.log("getItemId="+barItemId);
		switch(barItemId) {
			case android.R.id.home: 
				finish();
				break;
			case R.id.menu_invita_action: 
				sendRequest();
				break;
			default:
				handled = false;
				break;
		}

		return handled;
	}

	/**
	 * Sets inviti2send to the list size before invioMessaggi, which needs it for the progress
	 * dialog and the reply count. Ten or more contacts first ask for confirmation; cancelling
	 * leaves the count set but starts nothing.
	 */
	private void sendRequest() {
		setInviti2send(invitaElems.size());
		
		if (getInviti2send() >= MIN_CONTACTS_ALERT) {
			AlertDialog.Builder builderWarn = new AlertDialog.Builder(InvitaActivity.this);
	    	builderWarn.setTitle("Attenzione").setMessage(getString(R.string.invitaactivity_warning_all,getInviti2send()))
	    	       .setCancelable(true)
	    	       .setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	           }
	    	       })
	    	       .setPositiveButton("INVIA", new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	    dialog.cancel();
	    	        	    invioMessaggi();
	    	           }
	    	      });
	    	AlertDialog alertWarn = builderWarn.create();
	    	alertWarn.show();
		} else {
			invioMessaggi();
		}	
	}

	/**
	 * On arg1 1 it retries performPostingFacebook; otherwise it shows the error text from obj, or
	 * a default upload error when obj is null.
	 */
	Handler postContentFacebookHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {

			switch (message.arg1) {
			case 1:

				performPostingFacebook();

				break;

			default:
				Utils.log(">>>> errore postContent");

				String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
				if ((String) message.obj != null) {
					msgTxt = (String) message.obj;
				}

				dismissLoading();

				Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG).show();

				break;
			}
		}
	};
	
	/**
	 * Maps the posting result code to a toast: 0 success, 1 error, 2 duplicate; the loading
	 * indicator is dismissed in every case.
	 */
	private Handler twitterPostingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String text = "";

			if (msg.what == 0) {
				text = getString(R.string.twitter_pubblication_success);
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == 1) {
				text = getString(R.string.twitter_pubblication_error);
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
						.show();
				
			} else if (msg.what == 2) {
				text = getString(R.string.twitter_pubblication_duplicate);
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
						.show();
			}

			dismissLoading();
			Utils.log(text);

		}
	};

	/**
	 * On arg1 1 it creates a new TwitterApp and posts; otherwise it shows obj or a default error
	 * text.
	 */
	Handler postContentTwitterHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {

			switch (message.arg1) {

			case 1:

				mTwitter = new TwitterApp(InvitaActivity.this);
				performPostingTwitter();

				break;

			default:
				Utils.log(">>>> errore postContent");

				String msgTxt = getString(R.string.widgetuploadactivity_upload_ko);
				if ((String) message.obj != null) {
					msgTxt = (String) message.obj;
				}

				dismissLoading();

				Toast.makeText(getApplicationContext(), msgTxt, Toast.LENGTH_LONG)
						.show();

				break;
			}
		}
	};
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Sets a 32-bit RGBA window format once the window is attached.
		window.setFormat(PixelFormat.RGBA_8888);
	}
}
