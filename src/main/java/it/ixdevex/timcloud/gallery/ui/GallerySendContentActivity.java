/*
 * Lets the user choose who receives a gallery item from one list: an "all" row at position 0, then
 * each circle from Utils.getCircleData, then each contact from ContactSingleton. Selected ids are
 * kept as keys of userMap and circleMap, and the "all" row is tracked by publicChecked. Selecting
 * "all" clears both maps, and selecting a circle or contact clears publicChecked, so the two modes
 * never hold together. The save menu item builds a give or suggest action from requestType, passes
 * it to ActionManager and finishes the activity. taskHandler dismisses progDialog if it is set,
 * then shows an error alert or a success toast.
 */
package it.ixdevex.timcloud.gallery.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.gallery.actionmanagement.Action;
import it.ixdevex.timcloud.gallery.actionmanagement.ActionManager;
import it.ixdevex.timcloud.gallery.actionmanagement.GiveItemAction;
import it.ixdevex.timcloud.gallery.actionmanagement.SuggestItemAction;
import it.ixdevex.timcloud.gallery.actionmanagement.exception.NoTwoOrMoreActionsExceptions;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GallerySendContentActivity extends ActionBarActivity {

	public static final int SEND_REQUEST_CODE = 1234;
	
	
	private ListView mListView;
	private ArrayList<ContactElem> contactList;
	private List<CircleElem> circleList;
	private PrivacyAdapter adapter;
	/**
	 * Contact ids picked by the user, each mapped to itself; only the keys are read, so the map
	 * works as a set and a repeated pick stores one entry.
	 */
	private HashMap<String, String> userMap;
	private HashMap<String, String> circleMap;
	/**
	 * True when the "all" row is chosen; at that point both maps are kept empty.
	 */
	private boolean publicChecked;
	private ProgressDialog progDialog;
	private String contentId;
	private boolean isCollection;
	private String type;
	/**
	 * Set from the intent in onCreate with a default of 0; onPostCreate reads it for the title and
	 * runs after onCreate.
	 */
	int requestType;
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The native action bar is read only above API level 10; on both paths the home button is
		// hidden.
		if (Build.VERSION.SDK_INT > 10) {
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBarHelper().setHomeButtonVisible(false);
		} else
			getActionBarHelper().setHomeButtonVisible(false);
		// request type 0 means "give", anything else means "suggest"
		if (requestType == 0) 
			getActionBarHelper().setTitle(getString(R.string.give_item));
		else
			getActionBarHelper().setTitle(getString(R.string.suggest_item));
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group);
        LinearLayout l = (LinearLayout)findViewById(R.id.groupLayout);
        l.setBackgroundResource(R.drawable.friends_bg_gradient);
        TextView tx = (TextView)findViewById(R.id.textView1);
        tx.setVisibility(View.GONE);
        
        mListView = (ListView)findViewById(R.id.listView1);
        
        // The adapter constructor sorts whatever list this returns in place, so its order changes
        // for every holder of that list.
        contactList = ContactSingleton.getInstance().getData();
        
        circleList = Utils.getCircleData();
        
        contentId = getIntent().getStringExtra("contentId");
        isCollection = getIntent().getBooleanExtra("isCollection", false);
        type = getIntent().getStringExtra("type");
        requestType = getIntent().getIntExtra("requestType", 0);
        
        publicChecked = false;
        
        // Built only after contactList and circleList are set, because the constructor creates
        // both maps and sorts the contacts; the click listener needs those maps.
        adapter = new PrivacyAdapter();
        
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(mClickListener);
    }
	
	/**
	 * Maps a row position to an entry: with 3 circles, position 0 is "all", positions 1–3 are
	 * circles 0–2 (position-1), and position 4 is contact 0 (4-3-1).
	 */
	private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position == 0) {
				// Flips the flag; turning it on discards every circle and contact already picked.
				publicChecked = !publicChecked == true ? true : false;
				if (publicChecked) {
					userMap.clear();
					circleMap.clear();
				}
			} else if (position < circleList.size()+1) {
				CircleElem item = circleList.get(position-1);
				String idCerchia = item.getIdCerchia();
				if (circleMap.containsKey(idCerchia)) {
					circleMap.remove(idCerchia);
				} else {
					circleMap.put(idCerchia, idCerchia);
					if (publicChecked)
						publicChecked = false;
				}
			} else {
				ContactElem item = contactList.get(position-circleList.size()-1);
				String idUser = item.getIdUser();
				if (userMap.containsKey(idUser)) {
					userMap.remove(idUser);
				} else {
					userMap.put(idUser, idUser);
					if (publicChecked)
						publicChecked = false;
				}
			}
			// Redraws every visible row so that each checkbox reflects the maps and the flag after
			// the change.
			mListView.invalidateViews();
		}
	};
	
	/**
	 * Uses the same position layout as the click listener, so the two must change together.
	 */
	private class PrivacyAdapter extends BaseAdapter {

		public PrivacyAdapter() {
			userMap = new HashMap<String, String>();
			circleMap = new HashMap<String, String>();
			Collections.sort(contactList);
		}
		
		@Override
		public int getCount() {
			// The +1 is the "all" row; with no circles and no contacts the list still shows that
			// row.
			return contactList.size()+circleList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			// The "all" row has no backing element, so callers get null for position 0.
			if (position < 1)
				return null;
			else if (position < circleList.size()+1)
				return circleList.get(position-1);
			return contactList.get(position-circleList.size()-1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a newly inflated row has its image forced to 90×90; a recycled row keeps the
			// size it already has.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.privacy_dialog_line, null);
				ImageView iv = (ImageView)convertView.findViewById(R.id.imageView1);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
				lp.width = 90;
				lp.height = 90;
				iv.setLayoutParams(lp);
			}
			ImageView iv = (ImageView)convertView.findViewById(R.id.imageView1);
			TextView tv = (TextView)convertView.findViewById(R.id.textView1);
			tv.setShadowLayer(1.0f, -1.0f, 1.0f, Color.BLACK);
			CheckBox cb = (CheckBox)convertView.findViewById(R.id.checkBox1);
			// The old listener is removed before setChecked so that setting the state of a
			// recycled row does not fire the previous row's listener and change a different id's
			// selection.
			cb.setOnCheckedChangeListener(null);
			if (position == 0) {
				iv.setImageResource(R.drawable.privacy_tutti);
				tv.setText("TUTTI");
				cb.setChecked(publicChecked);
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unchecking "all" leaves both maps empty; earlier picks are not restored.
						publicChecked = isChecked;
						if (isChecked) {
							userMap.clear();
							circleMap.clear();
							mListView.invalidateViews();
						}
					}
				});
			} else if (position < circleList.size()+1) {
				CircleElem item = circleList.get(position-1);
				tv.setText(item.getNomeCerchia());
				tv.setTextColor(Color.WHITE);
				// The icon is picked by a case-insensitive match of the circle name against
				// localized group names; any other name gets the generic icon.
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
				if (circleMap.containsKey(idCerchia)) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							circleMap.put(idCerchia, idCerchia);
							// The list is redrawn only when the flag actually flips, so that the
							// "all" checkbox clears.
							if (publicChecked) {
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
				if (userMap.containsKey(idUser)) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							userMap.put(idUser, idUser);
							if (publicChecked) {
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
		 * Copies the selected contact ids into a new list in HashMap iteration order, not in
		 * display order; with nothing selected the list is empty.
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
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The save menu is reused, and its help item is removed so that only save and the
		// inherited items remain.
		getMenuInflater().inflate(R.menu.profile_save, menu);
		menu.removeItem(R.id.menu_login_help);
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		if (item.getItemId() == R.id.menu_salva) {
			// In public mode the action is built without recipient lists.
			if (publicChecked) {
				if (requestType == 0) {
					Action giveItemAction = new GiveItemAction(GallerySendContentActivity.this, contentId, isCollection, type);
					executeAction(giveItemAction);
				}
				else  {
					Action suggestItemAction = new SuggestItemAction(GallerySendContentActivity.this, contentId, isCollection, type);
					executeAction(suggestItemAction);
				}
			} else {
				ArrayList<String> gruppi = adapter.getCircleIdList();
				ArrayList<String> amici = adapter.getFriendIdList();
				// When nothing is selected, the user gets a toast, the item is reported as
				// handled, and the activity stays open.
				if (gruppi.size() == 0 && amici.size() == 0) {
					Toast.makeText(getApplicationContext(), "Nessun elemento selezionato!", Toast.LENGTH_LONG).show();
					return true;
				}
				
				if (requestType == 0) {
					Action giveItemAction = new GiveItemAction(GallerySendContentActivity.this, contentId, isCollection, type, amici, gruppi);
					executeAction(giveItemAction);
				}
				else  {
					Action suggestItemAction = new SuggestItemAction(GallerySendContentActivity.this, contentId, isCollection, type, amici, gruppi);
					executeAction(suggestItemAction);
				}
			}
			res = true;
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
    
    /**
     * finish runs whether or not executeAction throws; if it throws, the error is logged and shown
     * through ActionManager first.
     */
    private void executeAction(Action action) {
		ActionManager actionManager = ActionManager.getInstance();
		try {
			actionManager.executeAction(action);

		} catch (NoTwoOrMoreActionsExceptions e) {
			Utils.logError("GallerySendContent", e.getMessage(), e);
			ActionManager.showError(this, e.getMessage());
		}
		
		finish();
	}
    
    /**
     * msg.arg1 set to 0 keeps the activity open behind an alert; any other value shows a toast and
     * finishes.
     */
    Handler taskHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		
    		if (progDialog!=null)
    			progDialog.dismiss();
    		// arg1 == 0 signals an error, with the message text in obj
    		if (msg.arg1 == 0) {
    			// Any exception while building or showing the alert is printed instead of being
    			// passed up out of handleMessage.
    			try {
    				AlertDialog.Builder builder = new AlertDialog.Builder(GallerySendContentActivity.this);
    				builder
    					.setTitle("Attenzione")
    					.setMessage((String)msg.obj)
    					.setPositiveButton("Ok", null);
    				builder.show();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		} else {
    			Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
    			finish();
    		}
    	}
    };
}
