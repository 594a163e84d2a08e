/*
 * Lets the user pick who receives a content item, either everyone or any mix of circles and
 * contacts, then runs GiveItemTask or SuggestItemTask depending on the requestType extra.
 * PrivacyAdapter lays out one list: row 0 is everyone, then the circles from Utils.getCircleData,
 * then the contacts from ContactSingleton, sorted in place. The selection lives in publicChecked,
 * circleMap and userMap, which both the row click listener and the row checkboxes update, keeping
 * everyone exclusive with individual choices. The save menu item hands the choice to the task,
 * whose handler message either shows an error text or confirms and finishes.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.task.GiveItemTask;
import it.ixdevex.timcloud.task.SuggestItemTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class SendContentActivity extends ActionBarActivity {
	
	public static final int SEND_REQUEST_CODE=1234;
	
	private ListView mListView;
	/**
	 * Contact rows; the adapter constructor sorts this list, so row positions refer to the sorted
	 * order.
	 */
	private ArrayList<ContactElem> contactList;
	private List<CircleElem> circleList;
	/**
	 * Everyone selection; every listener keeps it exclusive with circleMap and userMap, since
	 * checking it clears both maps and adding any circle or contact resets it.
	 */
	private boolean publicChecked;
	private PrivacyAdapter adapter;
	/**
	 * Used as sets: key and value are both the id, and only the keys are read back. Both maps are
	 * created in the PrivacyAdapter constructor, so they exist only after onCreate builds the
	 * adapter.
	 */
	private HashMap<String,String> userMap;
	private HashMap<String,String> circleMap;
	private String contentId;
	private String type;
	private boolean isCollection;
	private ProgressDialog progDialog;

	private AdapterView.OnItemClickListener mClickListener =
			new AdapterView.OnItemClickListener() {

		// A row click toggles the same state as the row checkbox. For example, with 3 circles,
		// position 2 is circleList index 1 and position 4 is contactList index 0.
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {

			if (position == 0) { // Everyone (public)
				publicChecked = !publicChecked;
				if(publicChecked) {
					userMap.clear();
					circleMap.clear();
				}
			} else if (position < circleList.size()+1) {
				CircleElem item = circleList.get(position-1);
				String idCerchia = item.getIdCerchia();
				if(circleMap.containsKey(idCerchia))
					circleMap.remove(idCerchia);
				else {
					circleMap.put(idCerchia, idCerchia);
					if(publicChecked) {
						publicChecked = false;
					}
				}
			}	else {
				ContactElem item = contactList.get(position-circleList.size()-1);
				String idUser = item.getIdUser();
				if(userMap.containsKey(idUser))
					userMap.remove(idUser);
				else {
					userMap.put(idUser, idUser);
					if(publicChecked) {
						publicChecked = false;
					}
				}
			}
			// Redraws all rows so getView resets every checkbox from the updated maps and flag.
			mListView.invalidateViews();
		}
	};

	/**
	 * 0 gives the item and any other value suggests it; read in onCreate and used for both the
	 * title and the task choice.
	 */
	int requestType;
	Handler taskHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if(progDialog!=null)
					progDialog.dismiss();
				
				// An arg1 of 0 is failure, with the message text in obj; any other value is
				// success, which ends the activity.
				if(msg.arg1 == 0) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(SendContentActivity.this);
						builder.setTitle("Attenzione")
								.setMessage((String)msg.obj)
								.setPositiveButton("Ok", null);
						
						builder.show();
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
					finish();
				}
					
			};
	};
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// On API levels above 10 the native action bar also has its up affordance turned off; the
		// helper hides the home button on every level.
		if(Build.VERSION.SDK_INT > 10) {
			getActionBar().setDisplayHomeAsUpEnabled(false);		
			getActionBarHelper().setHomeButtonVisible(false);
		}
		else {
			getActionBarHelper().setHomeButtonVisible(false);			
		}
		// onPostCreate runs after onCreate, so requestType has already been read from the intent
		// here.
		if(requestType==0) {
			getActionBarHelper().setTitle(getString(R.string.give_item));
		} else {
			getActionBarHelper().setTitle(getString(R.string.suggest_item));
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group);
		((LinearLayout)findViewById(R.id.groupLayout)).setBackgroundResource(R.drawable.friends_bg_gradient);
		((TextView)findViewById(R.id.textView1)).setVisibility(View.GONE);
		mListView = (ListView)findViewById(R.id.listView1);
		contactList = ContactSingleton.getInstance().getData();
		circleList = Utils.getCircleData();
		contentId = getIntent().getStringExtra("contentId");
		isCollection = getIntent().getBooleanExtra("isCollection", false);
		type = getIntent().getStringExtra("type");
		requestType = getIntent().getIntExtra("requestType", 0);
		
		publicChecked = false;
		adapter = new PrivacyAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(mClickListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_save, menu);	
		// Reuses the profile_save menu with its help item removed, leaving the save action handled
		// below.
		menu.removeItem(R.id.menu_login_help);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_salva) {
	      
			// For everyone the task runs without setFriendsAndCircles, so no ids are passed to it.
			if (publicChecked) {
				progDialog=ProgressDialog.show(this, "", getString(R.string.operation_loading));
				
				if(requestType==0) {
					GiveItemTask task = new GiveItemTask(taskHandler,getApplicationContext(), contentId, null, isCollection, type);
					task.execute();
				} else {
					SuggestItemTask task = new SuggestItemTask(taskHandler,getApplicationContext(), contentId, null, isCollection, type);
					task.execute();
				}
			} else {
				ArrayList<String> gruppi = adapter.getCircleIdList();
				ArrayList<String> amici = adapter.getFriendIdList();
				
				// An empty choice stops here with a toast and no progress dialog, so the handler
				// is never involved.
				if(gruppi.size()==0 && amici.size()==0) {
					Toast.makeText(getApplicationContext(), "Nessun elemento selezionato!", Toast.LENGTH_LONG).show();
					return true;
				}
				
				progDialog=ProgressDialog.show(this, "", getString(R.string.operation_loading));
				
				if(requestType==0) {
					GiveItemTask task = new GiveItemTask(taskHandler,getApplicationContext(), contentId, null, isCollection, type);
					task.setFriendsAndCircles(amici, gruppi);
					task.execute();
				} else {
					SuggestItemTask task = new SuggestItemTask(taskHandler,getApplicationContext(), contentId, null, isCollection, type);
					task.setFriendsAndCircles(amici, gruppi);;
					task.execute();
				}
			}
			
			return true;
		} else 
			return super.onOptionsItemSelected(item);
	}
	
	private class PrivacyAdapter extends BaseAdapter {

		public PrivacyAdapter() {
			userMap = new HashMap<String, String>();
			circleMap = new HashMap<String, String>();

			// Sorts the contact list in place before the first getView, fixing the order that
			// positions map to.
			Collections.sort(contactList);;
		}

		@Override
		public int getCount() {	
			// One everyone row plus one row per circle and contact; for example, 3 circles and 10
			// contacts give 14 rows.
			return contactList.size()+circleList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			// Row 0 has no backing element and returns null.
			if (position < 1) {
				return null;
			} else if (position < circleList.size() + 1) {
				return circleList.get(position-1);
			} else {
				return contactList.get(position-circleList.size()-1);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The 90-pixel icon size is set only on inflation; recycled rows keep it.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.privacy_dialog_line, null);
				ImageView iv = (ImageView)convertView.findViewById(R.id.imageView1);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				lp.width = 90; // in pixels
				lp.height = 90;
				iv.setLayoutParams(lp);
			}

			ImageView iv = (ImageView)convertView.findViewById(R.id.imageView1);
			TextView tv = (TextView)convertView.findViewById(R.id.textView1);
			tv.setShadowLayer(1, -1, 1, Color.BLACK);
			CheckBox cb = (CheckBox)convertView.findViewById(R.id.checkBox1);
			
			// Detaching the previous listener first stops setChecked on a recycled row from firing
			// a listener bound to another item's id and changing the maps.
			cb.setOnCheckedChangeListener(null);
			if (position == 0) {
				iv.setImageResource(R.drawable.privacy_tutti);			
				tv.setText("TUTTI");
				cb.setChecked(publicChecked);
				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						publicChecked = isChecked;
						// Checking everyone clears all individual choices and redraws so their
						// checkboxes turn off; unchecking leaves nothing selected.
						if(isChecked) {
							userMap.clear();
							circleMap.clear();
							mListView.invalidateViews();
						}
					}

				});
			} else if (position < circleList.size() + 1) {
				CircleElem item = circleList.get(position-1);		
				tv.setText(item.getNomeCerchia());
				tv.setTextColor(Color.WHITE);

				// Circle names matching the string resources, ignoring case, get their own icon;
				// any other circle gets the generic one.
				if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_amici))) {
					iv.setImageResource(R.drawable.privacy_amici);	
				} else if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_lavoro))) {
					iv.setImageResource(R.drawable.privacy_lavoro);	
				} else if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_famiglia))) {
					iv.setImageResource(R.drawable.privacy_famiglia);	
				} else if (item.getNomeCerchia().equalsIgnoreCase(getString(R.string.group_conoscenti))) {
					iv.setImageResource(R.drawable.privacy_conoscenti);	
				} else {
					iv.setImageResource(R.drawable.privacy_generico);							
				}

				final String idCerchia = item.getIdCerchia();
				if(circleMap.containsKey(idCerchia))
					cb.setChecked(true);
				else
					cb.setChecked(false);

				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked) {
							circleMap.put(idCerchia,idCerchia);

							// Choosing a circle drops the everyone selection and redraws, so the
							// checkbox on row 0 turns off too.
							if(publicChecked) {
								publicChecked = false;
								mListView.invalidateViews();
							}
						} else {
							circleMap.remove(idCerchia);
						}
					}

				});
			} else {
				ContactElem item = contactList.get(position-circleList.size()-1);		
				iv.setImageBitmap(item.loadImg(true));
				tv.setText(item.getNome());
				tv.setTextColor(Color.WHITE);

				final String idUser = item.getIdUser();
				if(userMap.containsKey(idUser))
					cb.setChecked(true);
				else
					cb.setChecked(false);

				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked) {
							userMap.put(idUser, idUser);

							// Choosing a contact likewise clears everyone and redraws row 0;
							// unchecking only removes that contact's id.
							if(publicChecked) {
								publicChecked = false;
								mListView.invalidateViews();
							}

						} else
							userMap.remove(idUser);
					}

				});
			}

			return convertView;
		}
		
		/**
		 * Copies the selected user ids into a new list; its order follows HashMap iteration, not
		 * the row order.
		 */
		public ArrayList<String> getFriendIdList() {
			ArrayList<String> list = new ArrayList<String>();
			Set<String> set = userMap.keySet();
			Iterator<String> iter = set.iterator();
			while(iter.hasNext()) {
				String val = iter.next();
				list.add(val);
			}
			return list;
		}
		
		/**
		 * Same as getFriendIdList for circle ids; returns an empty list when no circle is
		 * selected.
		 */
		public ArrayList<String> getCircleIdList() {
			ArrayList<String> list = new ArrayList<String>();
			Set<String> set = circleMap.keySet();
			Iterator<String> iter = set.iterator();
			while(iter.hasNext()) {
				String val = iter.next();
				list.add(val);
			}
			return list;
			
		}
	}
}
