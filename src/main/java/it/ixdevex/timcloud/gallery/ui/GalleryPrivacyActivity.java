/*
 * Lets the user choose who can see a content item or a collection: only themselves, everyone, or a
 * set of circles and contacts. The list shows "only me" at row 0, "everyone" at row 1, then every
 * circle, then every contact. The choice lives in two flags plus two id maps, which the row click
 * listener and the per-row checkbox listeners keep consistent. For a single file, two background
 * tasks load the current friends and circles, and their handlers preselect them and pick the
 * default once both have reported. Saving either hands the choice back to the caller (upload flow)
 * or submits a VisibilityAction to the ActionManager singleton and finishes.
 */
package it.ixdevex.timcloud.gallery.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.gallery.actionmanagement.ActionManager;
import it.ixdevex.timcloud.gallery.actionmanagement.VisibilityAction;
import it.ixdevex.timcloud.gallery.actionmanagement.exception.NoTwoOrMoreActionsExceptions;
import it.ixdevex.timcloud.task.GetCirclesByContentTask;
import it.ixdevex.timcloud.task.GetFriendsByContentTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class GalleryPrivacyActivity extends ActionBarActivity {
	
	/**
	 * PRIVACY_PUBLIC and PRIVACY_PRIVATE are passed to setResult as result codes, so callers
	 * compare against them instead of RESULT_OK when a preset visibility was chosen.
	 */
	public static final int PRIVACY_REQUEST_CODE = 1234;
	public static final int PRIVACY_PUBLIC = 1235;
	public static final int PRIVACY_PRIVATE = 1236;
	
	private List<CircleElem> circleList;
	private ArrayList<ContactElem> contactList;
	
	private String contentId;
	private String type;
	private String oldVisibility;
	private ListView mListView;
	private PrivacyAdapter adapter;
	private boolean fromUpload;
	private ProgressDialog progDialog;
	private boolean isCollection;
	
	private List<FeedsElem> friendsByContent;
	private List<CircleElem> circlesByContent;
	
	/**
	 * Flags for rows 1 and 0; every place that sets one of them to true also clears the other, so
	 * at most one is true.
	 */
	private boolean publicChecked;
	private boolean privateChecked;
	

	/**
	 * Used as sets of selected circle and user ids (key and value are the same id). They are
	 * created in the PrivacyAdapter constructor, so the adapter must exist before any click or
	 * task handler touches them.
	 */
	private HashMap<String, String> userMap;
	private HashMap<String, String> circleMap;
	
	/**
	 * Maps the clicked row to the same state the checkboxes edit. With 3 circles, position 4 is
	 * circle index 2 and position 5 is contact index 0. Choosing private or public wipes all
	 * circle and contact picks, and picking a circle or contact clears both flags.
	 */
	private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if (position == 0) {
				privateChecked = !privateChecked;
				if (privateChecked) {
					publicChecked = false;
					userMap.clear();
					circleMap.clear();
				}
			}
			else if (position == 1) {
				publicChecked = !publicChecked;
				if (publicChecked) {
					privateChecked = false;
					userMap.clear();
					circleMap.clear();
				}
			}
			else if (position < circleList.size() + 2) {
				CircleElem item = circleList.get(position - 2);
				String idCerchia = item.getIdCerchia();
				if (circleMap.containsKey(idCerchia)) {
					circleMap.remove(idCerchia);
				}
				else {
					circleMap.put(idCerchia, idCerchia);
					if (publicChecked)
						publicChecked = false;
					if (privateChecked)
						privateChecked = false;
				}
			}
			else {
				ContactElem item = contactList.get(position - circleList.size() - 2);
				String idUser = item.getIdUser();
				if (userMap.containsKey(idUser)) {
					userMap.remove(idUser);
				}
				else {
					userMap.put(idUser, idUser);
					if (publicChecked)
						publicChecked = false;
					if (privateChecked)
						privateChecked = false;
				}
			}
			// Redraws every visible row so getView re-reads the flags and maps into the
			// checkboxes.
			mListView.invalidateViews();
		}	
	};
	/**
	 * Records which save branch ran (0 public, 1 private, 2 custom list) so taskHandler can choose
	 * the result code.
	 */
	int requestType;
	/**
	 * Number of outstanding fetch tasks; set to 2 in onCreate and decremented by each fetch
	 * handler, which acts only when it reaches 0.
	 */
	int taskCount;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Above API 10 the native action bar is used, so its up affordance is disabled directly as
		// well as through the helper.
		if (Build.VERSION.SDK_INT > 10) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBarHelper().setHomeButtonVisible(false);
		}
		else {
			getActionBarHelper().setHomeButtonVisible(false);
		}
		getActionBarHelper().setTitle("VISIBILE A");
	}
	
	/**
	 * Builds the bold summary of current sharing. With 2 circles and 1 person the text is
	 * visibility_file_public + " 2 gruppi e 1 persona". For a public item only the text changes;
	 * the icon is left as set in onCreate.
	 */
	private void manageTitle() {
		TextView tv = (TextView)findViewById(R.id.infoTextView);
		if (publicChecked)
			tv.setText(getString(R.string.visibility_file_public) + " tutti");
		else {
			((ImageView)findViewById(R.id.imageView1)).setImageResource(R.drawable.privacy_file_pers_icn);
			String res = "";			
			String groups = "";
			String friends = "";
			// A null or empty list leaves its part as an empty string, so it drops out of the
			// sentence.
			if (circlesByContent != null && circlesByContent.size() > 0) {
				if (circlesByContent.size() == 1)
					groups = " 1 gruppo";
				else
					groups = " " + circlesByContent.size() + " gruppi";
			}
			if (friendsByContent != null && friendsByContent.size() > 0) {			
				if (friendsByContent.size() == 1)
					friends = " 1 persona";
				else
					friends = " " + friendsByContent.size() + " persone";
			}
			// The " e" joiner is inserted only when both a group part and a person part are
			// present.
			if (groups.compareTo("") != 0 && friends.compareTo("") != 0)
				res = getString(R.string.visibility_file_public) + groups + " e" + friends;
			else
				res = getString(R.string.visibility_file_public) + groups + friends;
			
			
			// The bold span for people starts 3 characters before "person" to cover the count. For
			// " 1 persona" it covers "1 persona" plus the leading space, and index + 7 spans all
			// of "persona" or "persone". The group span uses + 6 because "gruppo" and "gruppi" are
			// six letters long.
			SpannableString resSpan = new SpannableString(res);
			int index = res.indexOf("person");
			if (index > 0)
				resSpan.setSpan(new StyleSpan(Typeface.BOLD), index - 3, index + 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			
			index = res.indexOf("grupp"); 
			if (index > 0)
				resSpan.setSpan(new StyleSpan(Typeface.BOLD), index - 3, index + 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

			
			
			tv.setText(resSpan);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.privacy);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.groupLayout);	    	
    	ll.setBackgroundResource(R.drawable.friends_bg_gradient);
		
		// Matches the two tasks started below for a single file; for a collection no task starts
		// and the fetch handlers never run.
		taskCount = 2;
		mListView = (ListView) findViewById(R.id.listView1);
		// The adapter constructor sorts this list in place, so contacts appear in their natural
		// order.
		contactList = ContactSingleton.getInstance().getData();
		circleList = Utils.getCircleData();
		contentId = getIntent().getStringExtra("contentId");
		isCollection = getIntent().getBooleanExtra("isCollection", false);
		oldVisibility = getIntent().getStringExtra("oldVisibility");
		fromUpload = getIntent().getBooleanExtra("fromUpload", false);
		type = getIntent().getStringExtra("type");
		
		adapter = new PrivacyAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(mClickListener);
		
		TextView title = (TextView) findViewById(R.id.infoTextView);
		TextView subtitle = (TextView) findViewById(R.id.textView2);
		ImageView iv = (ImageView) findViewById(R.id.imageView1);
        // The oldVisibility extra must be present, since equals is called on it. For a collection,
        // the matching checkbox is preselected only in the upload flow; otherwise nothing starts
        // checked.
        if (isCollection) {        	
        	if (oldVisibility.equals("P")) {
        		if (fromUpload)
        			privateChecked = true;
        		else
        			privateChecked = false;
        		publicChecked = false;
        		title.setText(getString(R.string.visibility_folder_private));
        		subtitle.setText(getString(R.string.visibility_folder_private_subtitle));
        		iv.setImageResource(R.drawable.privacy_raccolta_priv_icn);
        	}
        	else {
        		privateChecked = false;
        		if (fromUpload)
        			publicChecked = true;
        		else
        			publicChecked = false;        		
        		title.setText(getString(R.string.visibility_folder_public));
        		subtitle.setText(getString(R.string.visibility_folder_public_subtitle));
        		iv.setImageResource(R.drawable.privacy_raccolta_pub_icn);
        	}
        }
        else {
        	// For a file, private is preselected directly. Public stays false until both fetch
        	// handlers decide, based on whether any friends or circles already share the item.
        	if (oldVisibility.equals("P")) {
        		privateChecked = true;
        		title.setText(getString(R.string.visibility_file_private));
        		iv.setImageResource(R.drawable.privacy_file_priv_icn);
        	}
        	else {
        		privateChecked = false;
        		iv.setImageResource(R.drawable.privacy_file_pub_icn);
        	}
	        subtitle.setText(getString(R.string.visibility_file_subtitle));
	        publicChecked = false;
	        
	        // Both tasks report back through friendHandler and circleHandler on the main thread;
	        // they can finish in either order.
	        GetFriendsByContentTask task = new GetFriendsByContentTask(friendHandler, getApplicationContext(), contentId);
	        task.execute();
	        
	        GetCirclesByContentTask circletask = new GetCirclesByContentTask(circleHandler, getApplicationContext(), contentId);
	        circletask.execute();
        }
        
        // In the upload flow the item does not exist yet, so the info panel is hidden and no
        // loading hint is shown.
        if (fromUpload)
        	((LinearLayout)findViewById(R.id.infoLayout)).setVisibility(View.GONE);
        else {
	        Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.albumlistactivity_loading), Toast.LENGTH_LONG);
			toast.show();
        }
	
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_save, menu);
        // Reuses the profile save menu but removes its help entry, leaving the save action as the
        // item handled below.
        menu.removeItem(R.id.menu_login_help);
        return super.onCreateOptionsMenu(menu);
    }
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 boolean ret = true;
		 if (item.getItemId() == R.id.menu_salva) {
			 // Upload flow: nothing is sent to the server. The choice goes back to the caller as
			 // PRIVACY_PRIVATE, PRIVACY_PUBLIC, or RESULT_OK with the "gruppi" and "amici" id
			 // lists.
			 if(fromUpload) {
				 if (privateChecked) {
					 setResult(PRIVACY_PRIVATE);
				 }
				 else if (publicChecked) {
					 setResult(PRIVACY_PUBLIC);
				 }
				 else {
					ArrayList<String> gruppi = adapter.getCircleIdList();
					ArrayList<String> amici = adapter.getFriendIdList();
					
					// With no flag and no ids selected, the user is warned and the screen stays
					// open; returning true still consumes the menu event.
					if (gruppi.size() == 0 && amici.size() == 0) {
						Toast toast = Toast.makeText(getApplicationContext(), "Nessun elemento selezionato!", Toast.LENGTH_LONG);
						toast.show();
						ret = true;
						return ret;
					}
					
					Intent i = new Intent();
					i.putStringArrayListExtra("gruppi", gruppi);
					i.putStringArrayListExtra("amici", amici);
					setResult(RESULT_OK, i);
				 }
				 finish();
			 }
			 else {
				// Existing content: custom sharing sends visibility "A" together with the friend
				// and circle id lists, while the two presets send only "A" or "P".
				String visibility; 				
				if (publicChecked) {
					requestType = 0;
					visibility = "A";
					VisibilityAction visibilityAction = new VisibilityAction(getApplicationContext(), contentId, visibility, isCollection, type);
					executeVisibilityAction(visibilityAction);
				}
				else if (privateChecked) {
					requestType = 1;
					visibility = "P";
					VisibilityAction visibilityAction = new VisibilityAction(getApplicationContext(), contentId, visibility, isCollection, type);
					executeVisibilityAction(visibilityAction);
				}
				else {
					requestType = 2;
					visibility = "A";
					ArrayList<String> gruppi = adapter.getCircleIdList();
					ArrayList<String> amici = adapter.getFriendIdList();
					
					if (gruppi.size() == 0 && amici.size() == 0) {
						Toast toast = Toast.makeText(getApplicationContext(), "Nessun elemento selezionato!", Toast.LENGTH_LONG);
						toast.show();
						ret = true;
						return ret;
					}
					
					VisibilityAction visibilityAction = new VisibilityAction(getApplicationContext(), contentId, visibility, isCollection, type, amici, gruppi);
					executeVisibilityAction(visibilityAction);
				}
			}
		 }
		else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
   }
	
	/**
	 * Submits the action to the ActionManager singleton and closes the screen whether or not it
	 * was accepted. If the manager throws NoTwoOrMoreActionsExceptions, the error is logged and
	 * shown through ActionManager.showError before finishing.
	 */
	private void executeVisibilityAction(VisibilityAction visibilityAction) {
		ActionManager manager = ActionManager.getInstance();
		try {
			manager.executeAction(visibilityAction);
		} catch (NoTwoOrMoreActionsExceptions e) {
			Utils.logError("PrivacyActivity", e.getMessage(),e);
			ActionManager.showError(this, e.getMessage());
		}
		this.finish();
	}

	/**
	 * Backs the list with two fixed rows plus circles plus contacts, so getCount is
	 * contactList.size() + circleList.size() + 2. Each row's checkbox writes into the activity's
	 * flags and maps.
	 */
	private class PrivacyAdapter extends BaseAdapter {		
		
		public PrivacyAdapter() {
			userMap = new HashMap<String, String>();
			circleMap = new HashMap<String, String>();
			Collections.sort(contactList);
		
		}
		
		/**
		 * Adds the ids of users who already see the content. It only adds, so any ids already in
		 * the map are kept.
		 */
		public void updateFriendMap () {
			if (friendsByContent != null) {
				for (int i = 0; i < friendsByContent.size(); i++) {
					FeedsElem elem = friendsByContent.get(i);
					userMap.put(elem.getIdUtente(), elem.getIdUtente());
				}
			}
		}
		
		/**
		 * Same as updateFriendMap, for circles already sharing the content.
		 */
		public void updateCircleMap () {
			if (circlesByContent != null) {
				for (int i = 0; i < circlesByContent.size(); i++) {
					CircleElem elem = circlesByContent.get(i);
					circleMap.put(elem.getIdCerchia(), elem.getIdCerchia());
				}
			}
		}

		@Override
		public int getCount() {
			return contactList.size() + circleList.size() + 2;
		}

		@Override
		public Object getItem(int position) {
			// Rows 0 and 1 are the fixed private and public choices and have no backing element.
			if (position < 2)
				return null;
			else if (position < circleList.size() + 2)
				return circleList.get(position - 2);
			else 
				return contactList.get(position - circleList.size() - 2);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Only freshly inflated rows get their icon resized; recycled views already carry the
			// 90x90 pixel layout params.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.privacy_dialog_line, null);
				
				ImageView iv = (ImageView) convertView.findViewById(R.id.imageView1);
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				lp.width = 90;
				lp.height = 90;						
				iv.setLayoutParams(lp);				
			}
			
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.imageView1);
			TextView tv = (TextView)convertView.findViewById(R.id.textView1);
			tv.setShadowLayer(1, -1, 1, Color.BLACK);
			
			final CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBox1);
			// Recycled views still hold the listener of the row they last showed, so it is removed
			// before setChecked. Otherwise setChecked would fire that listener and change another
			// row's state.
			cb.setOnCheckedChangeListener(null);			
			
			
			// Unlike the click listener, these checkbox listeners set the flag to the new checked
			// value rather than toggling it, and redraw only when the flag was turned on.
			if (position == 0) {
				iv.setImageResource(R.drawable.privacy_soloame);
				tv.setText("SOLO A ME");
				
				cb.setChecked(privateChecked);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
								privateChecked = isChecked;
								if (isChecked) {
									publicChecked = false;
									userMap.clear();
									circleMap.clear();
									mListView.invalidateViews();
								}
							}
				});
			}
			else if (position == 1) {
				iv.setImageResource(R.drawable.privacy_tutti);
				tv.setText("TUTTI");
				
				cb.setChecked(publicChecked);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
								publicChecked = isChecked;
								if (isChecked) {
									privateChecked = false;
									userMap.clear();
									circleMap.clear();									
									mListView.invalidateViews();
								}
							}
				});
			}			
			else if (position < circleList.size() + 2) {				
				final CircleElem item = circleList.get(position - 2);
				
				tv.setText(item.getNomeCerchia());
				tv.setTextColor(Color.WHITE);
				
				// The icon is chosen by comparing the circle name, ignoring case, with the
				// localized names of the four standard groups; any other name gets the generic
				// icon.
				if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_amici))) {
					iv.setImageResource(R.drawable.privacy_amici);
				}
				else if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_lavoro))) {
   					iv.setImageResource(R.drawable.privacy_lavoro);
   				}
   				else if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_famiglia))) {
   					iv.setImageResource(R.drawable.privacy_famiglia);
   				}
   				else if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_conoscenti))) {
   					iv.setImageResource(R.drawable.privacy_conoscenti);
   				}
   				else {
   					iv.setImageResource(R.drawable.privacy_generico);
   				}
				final String idCerchia = item.getIdCerchia();
				if(circleMap.containsKey(idCerchia))
					cb.setChecked(true);
				else
					cb.setChecked(false);
				
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
								if (isChecked) {
									circleMap.put(idCerchia, idCerchia);
									// A redraw is needed only when a preset flag was cleared, so
									// rows 0 and 1 show unchecked.
									if (privateChecked || publicChecked) {
										privateChecked = false;
										publicChecked = false;
										mListView.invalidateViews();
									}
								}
								else
									circleMap.remove(idCerchia);
							}
				});
				
			}
			else {				
				final ContactElem item = contactList.get(position - circleList.size() - 2);
				
				iv.setImageBitmap(item.loadImg(true));			
								
				tv.setText(item.getNome());
				tv.setTextColor(Color.WHITE);
				
				final String idUser = item.getIdUser();
				if(userMap.containsKey(idUser))
					cb.setChecked(true);
				else
					cb.setChecked(false);
				
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
								if (isChecked) {
									userMap.put(idUser, idUser);
									if (privateChecked || publicChecked) {
										privateChecked = false;
										publicChecked = false;
										mListView.invalidateViews();
									}
								}
								else
									userMap.remove(idUser);
							}
				});
				
			}
			
			return convertView;
		}
		
		/**
		 * Copies the selected user ids into a new list; the order follows HashMap iteration, not
		 * the list order.
		 */
		public ArrayList<String> getFriendIdList () {
			ArrayList<String> list = new ArrayList<String>();
			Set<String> set = userMap.keySet();
			Iterator<String> iter = set.iterator();
			
			while (iter.hasNext()) {
				String val = iter.next();
				list.add(val);
			}
			
			return list;
		}
		
		/**
		 * Same copy for selected circle ids, also in HashMap order.
		 */
		public ArrayList<String> getCircleIdList () {
			ArrayList<String> list = new ArrayList<String>();
			Set<String> set = circleMap.keySet();
			Iterator<String> iter = set.iterator();
			
			while (iter.hasNext()) {
				String val = iter.next();
				list.add(val);
			}
			
			return list;
		}
		
	}
	
    @Override
    public void onBackPressed() {
    	// Leaving with back always reports RESULT_CANCELED, so the caller keeps the previous
    	// visibility.
    	setResult(RESULT_CANCELED);
    	super.onBackPressed();
    }
	
	/**
	 * arg1 == 1 means success, with the friend list in obj; any other value leaves
	 * friendsByContent null. The last of the two handlers to run sets the default: public only if
	 * nothing is shared and private is not chosen. For example, no friends, no circles and
	 * oldVisibility not "P" turns on the "everyone" row and sets the title.
	 */
	Handler friendHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
	    	friendsByContent = null;
	    	if (msg.arg1 == 1) {
					friendsByContent =  (List<FeedsElem>)msg.obj;	
	    	}
	    	
	    	adapter.updateFriendMap();
	    	taskCount--;
	    	if (!isCollection && taskCount == 0) { // Caricati sia amici che gruppi
				if ((friendsByContent != null && friendsByContent.size() > 0) ||
						(circlesByContent != null && circlesByContent.size() > 0) ||
						privateChecked) {
					publicChecked = false;
				}
				else {
					publicChecked = true;
				}
				if (!privateChecked)
					manageTitle();
			}
	    	mListView.invalidateViews();	   
		}
	};
	
	/**
	 * Mirrors friendHandler for circles; whichever handler brings taskCount to 0 makes the
	 * public/title decision using both lists.
	 */
	Handler circleHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
	    	circlesByContent = null;
	    	if (msg.arg1 == 1) {
					circlesByContent =  (List<CircleElem>)msg.obj;	
	    	}
	    	
	    	adapter.updateCircleMap();
	    	taskCount--;
	    	if (!isCollection && taskCount == 0) { // Caricati sia amici che gruppi
				if ((friendsByContent != null && friendsByContent.size() > 0) ||
						(circlesByContent != null && circlesByContent.size() > 0) ||
						privateChecked) {
					publicChecked = false;
				}
				else {
					publicChecked = true;
				}
				if (!privateChecked)
					manageTitle();
			}
	    	mListView.invalidateViews();	   
		}
	};
	
	/**
	 * arg1 == 0 means failure, with the message in obj; the alert is shown and the screen stays
	 * open with RESULT_CANCELED. On success, requestType 1 reports PRIVACY_PRIVATE and any other
	 * value, including the custom list, reports PRIVACY_PUBLIC, then the activity finishes.
	 */
	Handler taskHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
			if (progDialog != null)
				progDialog.dismiss();
    		if (msg.arg1 == 0) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(GalleryPrivacyActivity.this);
    			builder.setTitle("Attenzione")
    			.setMessage((String)msg.obj)
    			.setPositiveButton("Ok", null);
    			builder.show();
    			setResult(RESULT_CANCELED);
    		}
    		else {
    			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG);
        		toast.show();
    			if (requestType == 1)
    				setResult(PRIVACY_PRIVATE);
    			else
    				setResult(PRIVACY_PUBLIC);
    			finish();
    		}
    	}
	};
}
