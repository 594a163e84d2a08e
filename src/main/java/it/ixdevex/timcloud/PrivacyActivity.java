/*
 * Lets the user choose who can see a single content item or a collection: only themselves,
 * everyone, or a chosen set of circles and contacts, all shown as one checkbox list. The selection
 * lives in two flags and two id maps, shared by the row click listener, the per-row checkbox
 * listeners and the handlers. Checking either flag clears both maps, and picking any circle or
 * contact clears both flags. For a single item, two background tasks fetch who can see it now;
 * their handlers count down and, once both have run, decide whether "everyone" applies and refresh
 * the header. On save, the choice is either handed back to the caller (upload flow) or sent
 * through a visibility task whose handler sets the result and finishes.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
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

import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.task.GetCirclesByContentTask;
import it.ixdevex.timcloud.task.GetFriendsByContentTask;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class PrivacyActivity extends ActionBarActivity {
	public final static int PRIVACY_REQUEST_CODE = 1234;
	/**
	 * Result code set after a successful save with "only me", or on an upload save with the
	 * private flag on.
	 */
	public final static int PRIVACY_PRIVATE = 1236;
	/**
	 * Result code set after a successful save of everyone or of a custom circle/contact list,
	 * since taskHandler uses it for every requestType other than 1.
	 */
	public final static int PRIVACY_PUBLIC = 1235;
	
	private List<CircleElem> circleList;
	private ArrayList<ContactElem> contactList;
	private ListView mListView;
	private PrivacyAdapter adapter;
	/**
	 * Used as a set of selected contact ids; key and value are the same id, and only the keys are
	 * read back, by getFriendIdList.
	 */
	private HashMap<String, String> userMap;
	/**
	 * Set of selected circle ids, kept the same way as userMap and read back by getCircleIdList.
	 */
	private HashMap<String, String> circleMap;
	/**
	 * When true, publicChecked is false; both false means a custom circle/contact selection.
	 */
	private boolean privateChecked;
	private boolean publicChecked;
	private String contentId;
	private boolean isCollection;
	private String oldVisibility;
	private boolean fromUpload;
	private String type;
	private List<FeedsElem> friendsByContent;
	private List<CircleElem> circlesByContent;
	private ProgressDialog progDialog;
	/**
	 * 0 for everyone, 1 for only me, 2 for a custom list; taskHandler reads it to pick the result
	 * code.
	 */
	int requestType;
	
	/**
	 * Set to 2 in onCreate to match the two fetch tasks, and decremented by each fetch handler.
	 * For collections no task runs, so it stays at 2, but it is only tested when isCollection is
	 * false.
	 */
	int taskCount;
	/**
	 * Row layout: 0 is only me, 1 is everyone, 2 up to circleList.size()+1 are circles, and the
	 * rest are contacts. With 3 circles, position 5 maps to circle index 3, which is out of range,
	 * so it falls to contact index 5-3-2 = 0.
	 */
	private AdapterView.OnItemClickListener mClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (position == 0) {
				// Turning the flag off leaves both maps empty, so nothing is selected; saving in
				// that state shows the "nothing selected" toast.
				privateChecked = (privateChecked ? false : true);
				if (privateChecked) {
					publicChecked = false;
					userMap.clear();
					circleMap.clear();
				}
			} else if (position == 1) {
				publicChecked = (publicChecked ? false : true);
				if (publicChecked) {
					privateChecked = false;
					userMap.clear();
					circleMap.clear();
				}				
			} else if (position < circleList.size() + 2) {
				CircleElem item = circleList.get(position - 2);
				String idCerchia = item.getIdCerchia();
				if (circleMap.containsKey(idCerchia)) {
					circleMap.remove(idCerchia);
				} else {
					circleMap.put(idCerchia, idCerchia);
					if (publicChecked) {
						publicChecked = false;
					}
					if (privateChecked) {
						privateChecked = false;
					}					
				}
			} else {
				ContactElem item = contactList.get(position - circleList.size() - 2);
				String idUser = item.getIdUser();
				if (userMap.containsKey(idUser)) {
					userMap.remove(idUser);
				} else {
					userMap.put(idUser, idUser);
					if (publicChecked) {
						publicChecked = false;
					}
					if (privateChecked) {
						privateChecked = false;
					}	
				}
			}
			// Redraws every visible row so each checkbox shows the new flags and map contents,
			// including rows this click did not touch.
			mListView.invalidateViews();
		}

	};
	
	/**
	 * Receives the result of GetFriendsByContentTask; arg1 == 1 means success with the list in
	 * obj, and anything else leaves friendsByContent null.
	 */
	Handler friendHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			friendsByContent = null;
			if (msg.arg1 == 1) {
				friendsByContent = (List<FeedsElem>) msg.obj;
			}
			// Adds the fetched friend ids to userMap so those contacts appear checked; ids the
			// user already picked stay.
			adapter.updateFriendMap();
			taskCount--;
			// Only the handler that runs last, whichever task it belongs to, makes this decision.
			// Example: both fetched lists empty and the item not private gives publicChecked true
			// and the header "... tutti".
			if (!isCollection && taskCount == 0) {
				if ((friendsByContent != null && friendsByContent.size() > 0) || 
						(circlesByContent != null && circlesByContent.size() > 0) || privateChecked) {
					publicChecked = false;
				} else {
					publicChecked = true;
				}
				// The private header text was already set in onCreate, and manageTitle would
				// replace it.
				if (!privateChecked) {
					manageTitle();
				}
			}
			mListView.invalidateViews();
		}
		
	};
	
	/**
	 * Same flow as friendHandler, for GetCirclesByContentTask and circleMap.
	 */
	Handler circleHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			circlesByContent = null;
			if (msg.arg1 == 1) {
				circlesByContent = (List<CircleElem>) msg.obj;
			}
			adapter.updateCircleMap();
			taskCount--;
			if (!isCollection && taskCount == 0) {
				if ((friendsByContent != null && friendsByContent.size() > 0) || 
						(circlesByContent != null && circlesByContent.size() > 0) || privateChecked) {
					publicChecked = false;
				} else {
					publicChecked = true;
				}
				if (!privateChecked) {
					manageTitle();
				}
			}
			mListView.invalidateViews();
		}
		
	};	
	
	/**
	 * Receives the result of SetVisibilityTask. arg1 == 0 means failure, with the message in obj;
	 * the activity stays open with RESULT_CANCELED so the user can try again.
	 */
	Handler taskHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (progDialog != null) {
				progDialog.dismiss();
			}			
			if (msg.arg1 == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyActivity.this);
				builder.setTitle("Attenzione")
				.setMessage((String) msg.obj)
				.setPositiveButton("Ok", null);
				builder.show();	
				PrivacyActivity.this.setResult(RESULT_CANCELED);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
				// Only requestType 1 reports PRIVACY_PRIVATE; both everyone (0) and a custom list
				// (2) report PRIVACY_PUBLIC.
				if (requestType == 1) {
					PrivacyActivity.this.setResult(PRIVACY_PRIVATE);
				} else {
					PrivacyActivity.this.setResult(PRIVACY_PUBLIC);
				}
				PrivacyActivity.this.finish();
			}	
		}
		
	};
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Above API level 10 the platform action bar exists, so its up arrow is turned off as well
		// as the helper's home button.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBarHelper().setHomeButtonVisible(false);
		} else {
			getActionBarHelper().setHomeButtonVisible(false);
		}			
		
		getActionBarHelper().setTitle("VISIBILE A");
	}
	
	/**
	 * Builds the header from the fetched counts. Example: 2 circles and 1 friend give
	 * visibility_file_public + " 2 gruppi e 1 persona", and only circles give
	 * visibility_file_public + " 2 gruppi".
	 */
	private void manageTitle() {
		TextView tv = (TextView)findViewById(R.id.infoTextView);
		if (publicChecked) {
			tv.setText(getString(R.string.visibility_file_public) + " tutti"); 
		} else {
			ImageView iv = (ImageView)findViewById(R.id.imageView1);
			iv.setImageResource(R.drawable.privacy_file_pers_icn);
			String groups = "";
			String friends = "";
			if (circlesByContent != null && circlesByContent.size() > 0) {
				if (circlesByContent.size() == 1) {
					groups = " 1 gruppo";
				} else {
					groups = " " + circlesByContent.size() + " gruppi";
				}
			}
			if (friendsByContent != null && friendsByContent.size() > 0) {
				if (friendsByContent.size() == 1) {
					friends = " 1 persona";
				} else {
					friends = " " + friendsByContent.size() + " persone";
				}				
			}
			String res;
			// " e" is inserted only when both a group part and a person part are present.
			if (groups.compareTo("") == 0 || friends.compareTo("") == 0) {
				res = getString(R.string.visibility_file_public) + groups + friends;
			} else {
				res = getString(R.string.visibility_file_public) + groups + " e" + friends;
			}
			// Bold the counts together with their "persone"/"gruppi" words
			SpannableString resSpan = new SpannableString(res);
			// The span runs from 3 characters before the word to its end ("persona"/"persone" are
			// 7 long), so " 12 persone" bolds "12 persone". indexOf returns -1 when the word is
			// absent, and the n > 0 test skips that case.
			int n = res.indexOf("person");
			if (n > 0) {
				resSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), n-3, n+7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			} 
			// Same pattern for "gruppo"/"gruppi", which are 6 characters long.
			n = res.indexOf("grupp");
			if (n > 0) {
				resSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), n-3, n+6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
			tv.setText(resSpan);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
		LinearLayout llgroup = (LinearLayout)findViewById(R.id.groupLayout);
		llgroup.setBackgroundResource(R.drawable.friends_bg_gradient);
		// Must equal the number of fetch tasks started below, or the final decision in the
		// handlers never runs.
		taskCount = 2;

		mListView=((ListView)this.findViewById(R.id.listView1));
		// Contacts come from the shared singleton and circles from Utils; the adapter constructor
		// sorts this contact list in place.
		contactList = ContactSingleton.getInstance().getData();
		circleList = Utils.getCircleData();
		contentId = getIntent().getStringExtra("contentId");
		isCollection = getIntent().getBooleanExtra("isCollection", false);
		oldVisibility = getIntent().getStringExtra("oldVisibility");
		fromUpload = getIntent().getBooleanExtra("fromUpload", false);
		type = getIntent().getStringExtra("type");
		// The adapter constructor creates userMap and circleMap, so it has to run before any click
		// or handler can touch them.
		adapter = new PrivacyAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(mClickListener);
		
		TextView title = (TextView)findViewById(R.id.infoTextView);
		TextView subtitle = (TextView)findViewById(R.id.textView2);
		ImageView iv = (ImageView)findViewById(R.id.imageView1);

		if (isCollection) {
			// "P" means currently private; any other value is treated as public. The extra must be
			// present, or equals throws on null.
			if (oldVisibility.equals("P")) {
				// For collections a flag is preselected only in the upload flow; otherwise both
				// start unchecked.
				if (fromUpload) {
					privateChecked = true;
				} else {
					privateChecked = false;
				}				
				publicChecked = false;
				title.setText(getString(R.string.visibility_folder_private));
				subtitle.setText(getString(R.string.visibility_folder_private_subtitle));
				iv.setImageResource(R.drawable.privacy_raccolta_priv_icn);
			} else {
				privateChecked = false;
				if (fromUpload) {
					publicChecked = true;
				} else {
					publicChecked = false;
				}
				title.setText(getString(R.string.visibility_folder_public));
				subtitle.setText(getString(R.string.visibility_folder_public_subtitle));
				iv.setImageResource(R.drawable.privacy_raccolta_pub_icn);
			}	
		} else {
			// For single items, an item that is private now starts with "only me" checked.
			// Everyone is left unchecked here and decided later by the fetch handlers.
			if (oldVisibility.equals("P")) {
				privateChecked = true;
				title.setText(getString(R.string.visibility_file_private));
				iv.setImageResource(R.drawable.privacy_file_priv_icn);
			} else {
				privateChecked = false;
				iv.setImageResource(R.drawable.privacy_file_pub_icn);
			}	
			subtitle.setText(getString(R.string.visibility_file_subtitle));
			publicChecked = false;
			// Only single items fetch their current audience. Both tasks report through handlers,
			// which update the maps and count down taskCount.
			GetFriendsByContentTask task=new GetFriendsByContentTask(friendHandler, getApplicationContext(),contentId);
			task.execute();	
			GetCirclesByContentTask circletask = new GetCirclesByContentTask(circleHandler, getApplicationContext(), contentId);
			circletask.execute();
		}
		// In the upload flow the info header is hidden; otherwise a loading toast covers the wait
		// for the fetch tasks.
		if (fromUpload) {
			((LinearLayout)findViewById(R.id.infoLayout)).setVisibility(View.GONE);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.albumlistactivity_loading), Toast.LENGTH_LONG).show();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_save, menu);
		// Drops the help entry that the shared profile_save menu resource contains.
		menu.removeItem(R.id.menu_login_help);
		return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result=false;
		
		
		if(item.getItemId()==R.id.menu_salva) {
			// In the upload flow nothing is sent to the server. The caller gets PRIVACY_PRIVATE,
			// PRIVACY_PUBLIC, or RESULT_OK with "gruppi" and "amici" id lists.
			if (fromUpload) {
				if (privateChecked) {
					PrivacyActivity.this.setResult(PRIVACY_PRIVATE);
				} else if (publicChecked)  {
					PrivacyActivity.this.setResult(PRIVACY_PUBLIC);
				} else {
					ArrayList<String> gruppi = adapter.getCircleIdList();
					ArrayList<String> amici = adapter.getFriendIdList();
					// An empty custom selection is refused; returning true keeps the activity open
					// without a result.
					if (gruppi.size() == 0 && amici.size() == 0) {
						Toast.makeText(getApplicationContext(), "Nessun elemento selezionato!", Toast.LENGTH_LONG).show();
						return true;
					}
					Intent i = new Intent();
					i.putStringArrayListExtra("gruppi",gruppi);
					i.putStringArrayListExtra("amici",amici);
					PrivacyActivity.this.setResult(RESULT_OK, i);
				}
				PrivacyActivity.this.finish();
				result = true;
			} else {
				// Otherwise the choice goes to the server. "A" is sent for both everyone and a
				// custom list, "P" for only me; only a custom list adds friend and circle ids.
				if (publicChecked) {
					requestType = 0;
					String visibility = "A";
					// The dialog is dismissed in taskHandler when the task reports back.
					progDialog = ProgressDialog.show(this, "", getString(R.string.operation_loading));
					SetVisibilityTask visibilityTask = new SetVisibilityTask(taskHandler, getApplicationContext(), contentId, visibility, isCollection, type);
					visibilityTask.execute();
				} else if (privateChecked) {
					requestType = 1;
					String visibility = "P";
					progDialog = ProgressDialog.show(this, "", getString(R.string.operation_loading));
					SetVisibilityTask visibilityTask = new SetVisibilityTask(taskHandler, getApplicationContext(), contentId, visibility, isCollection, type);
					visibilityTask.execute();				
				} else {
					requestType = 2;
					String visibility = "A";
					ArrayList<String> gruppi = adapter.getCircleIdList();
					ArrayList<String> amici = adapter.getFriendIdList();
					if (gruppi.size() == 0 && amici.size() == 0) {
						Toast.makeText(getApplicationContext(), "Nessun elemento selezionato!", Toast.LENGTH_LONG).show();
						return true;
					}					
					progDialog = ProgressDialog.show(this, "", getString(R.string.operation_loading));
					SetVisibilityTask visibilityTask = new SetVisibilityTask(taskHandler, getApplicationContext(), contentId, visibility, isCollection, type);
					visibilityTask.setFriendsAndCircles(amici, gruppi);
					visibilityTask.execute();	
				}
				result=true;
			}
		}
		else {
			result=super.onOptionsItemSelected(item);
		}
				
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Leaving with back always reports cancel, discarding any unsaved changes.
		PrivacyActivity.this.setResult(RESULT_CANCELED);
		super.onBackPressed();
	}	
	
	// Rows: 0 = only me, 1 = everyone, then circles, then contacts
	private class PrivacyAdapter extends BaseAdapter {
		/**
		 * Creates the maps shared with the activity and sorts the contacts by ContactElem's
		 * natural ordering, so rows come out in that order.
		 */
		public PrivacyAdapter() {
			userMap = new HashMap<String, String>();
			circleMap = new HashMap<String, String>();
			Collections.sort(contactList);
		}
		
		/**
		 * Adds without clearing, so existing picks are kept and duplicate ids collapse onto one
		 * key.
		 */
		public void updateFriendMap() {
			if (friendsByContent != null) {
				for (int i = 0; i < friendsByContent.size(); i++) {
					FeedsElem elem = friendsByContent.get(i);
					userMap.put(elem.getIdUtente(), elem.getIdUtente());
				}
			}
		}
		
		public void updateCircleMap() {
			if (circlesByContent != null) {
				for (int i = 0; i < circlesByContent.size(); i++) {
					CircleElem elem = circlesByContent.get(i);
					circleMap.put(elem.getIdCerchia(), elem.getIdCerchia());
				}
			}
		}		
		 
		@Override
		public int getCount() {
			// Two fixed rows plus one per circle and contact; 3 circles and 10 contacts give 15
			// rows.
			return contactList.size()+circleList.size()+2;
		}

		@Override
		public Object getItem(int position) {
			// The two fixed rows have no backing item.
			if (position < 2) {
				return null;
			} else if (position < circleList.size() + 2) {
				return circleList.get(position-2);
			} else {
				return contactList.get(position - circleList.size() - 2);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The icon is resized to 90x90 pixels only when a row is first inflated; recycled rows
			// keep those layout params.
			if (convertView == null) {
				LayoutInflater inflater;
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.privacy_dialog_line, null);
				ImageView iv = (ImageView)convertView.findViewById(R.id.imageView1);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
				lp.width = 90;
				lp.height = 90;
				iv.setLayoutParams(lp);
			}

			ImageView iv = (ImageView)convertView.findViewById(R.id.imageView1);
			TextView tv = (TextView)convertView.findViewById(R.id.textView1);
			tv.setShadowLayer(1, -1, 1, Color.BLACK);
			CheckBox cb = (CheckBox)convertView.findViewById(R.id.checkBox1);
			// A recycled row still carries the listener of the row it last showed. Clearing it
			// before setChecked stops that listener from firing and changing another row's state.
			cb.setOnCheckedChangeListener(null);
			if (position == 0) {
				iv.setImageResource(R.drawable.privacy_soloame);
				tv.setText("SOLO A ME");
				cb.setChecked(privateChecked);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						privateChecked = isChecked;
						if (isChecked) {
							publicChecked = false;
							userMap.clear();							
							circleMap.clear();
							mListView.invalidateViews();
						}
					}
				});
			} else if (position == 1) {
				iv.setImageResource(R.drawable.privacy_tutti);
				tv.setText("TUTTI");
				cb.setChecked(publicChecked);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						publicChecked = isChecked;	
						if (isChecked) {
							privateChecked = false;
							userMap.clear();							
							circleMap.clear();
							mListView.invalidateViews();
						}
					}
				});
			} else if (position < circleList.size() + 2) {
				CircleElem item = circleList.get(position - 2);
				tv.setText(item.getNomeCerchia());
				tv.setTextColor(Color.WHITE);
				// The icon is chosen by comparing the circle name, ignoring case, with the
				// localized group names; any other name gets the generic icon.
				if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_amici))) {
					iv.setImageResource(R.drawable.privacy_amici);
				} else if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_lavoro))) {
					iv.setImageResource(R.drawable.privacy_lavoro);
				} else if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_famiglia))) {
					iv.setImageResource(R.drawable.privacy_famiglia);
				} else if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_conoscenti))) {
					iv.setImageResource(R.drawable.privacy_conoscenti);
				}  else {
					iv.setImageResource(R.drawable.privacy_generico);
				}
				// Captured by this row's listener, so a toggle always affects the circle the row
				// shows now.
				final String idCerchia = item.getIdCerchia();
				if (circleMap.containsKey(idCerchia)) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							circleMap.put(idCerchia, idCerchia);
							// The list is redrawn only when a flag actually changed, so the two
							// fixed rows show as unchecked.
							if (privateChecked || publicChecked) {
								privateChecked = false;
								publicChecked = false;
								mListView.invalidateViews();
							}							
						} else {
							circleMap.remove(idCerchia);
						}
					}
				});			
			} else {
				ContactElem item = contactList.get(position - circleList.size() - 2);
				iv.setImageBitmap(item.loadImg(true));
				tv.setText(item.getNome());
				tv.setTextColor(Color.WHITE);
				// Captured by this row's listener in the same way as idCerchia for circles.
				final String idUser = item.getIdUser();
				if (userMap.containsKey(idUser)) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							userMap.put(idUser, idUser);
							if (privateChecked || publicChecked) {
								privateChecked = false;
								publicChecked = false;
								mListView.invalidateViews();
							}
						} else {
							userMap.remove(idUser);
						}
					}
				});				
			}
			
			return convertView;
		}	
		
		/**
		 * Copies the map keys into a new list. The order follows HashMap iteration, not the order
		 * the rows are shown in.
		 */
		public ArrayList<String> getFriendIdList() {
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
		 * Same copy for circle ids; an empty list means no circle is selected.
		 */
		public ArrayList<String> getCircleIdList() {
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
}
