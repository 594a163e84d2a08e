/*
 * Shows the members of one circle (group), built from Intent extras, and lets the user call, text,
 * move, remove or unfriend a member, or add friends to the circle. Each server change runs a task
 * that reports back to a Handler: arg1 == 0 shows obj as an error dialog, and any other value
 * applies the change locally. The fields data and currentCircle's contact id list are kept
 * index-aligned, so one list position removes the same person from both. The shared loading dialog
 * is shown before each task starts and dismissed by its handler. After any successful change the
 * result is set to UPDATE_GROUPS.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetec.media.DetailMode;

import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.adapter.PrivacyDialogAdapter;
import it.ixdevex.timcloud.adapter.SingleGroupAdapter;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.task.AddUserToCircleTask;
import it.ixdevex.timcloud.task.GetFriendsTask;
import it.ixdevex.timcloud.task.MoveUserToCircleTask;
import it.ixdevex.timcloud.task.RemoveUserFromCircleTask;
import it.ixdevex.timcloud.task.RevokeFriendTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class GroupActivity extends ExtendedActivityWithBar {
	
	/**
	 * Progress dialog shared by every operation; each start replaces it, and handlers null-check
	 * it before dismissing.
	 */
	ProgressDialog loading;
	
	/**
	 * Filled from the launching Intent in onCreate; its contact id list runs parallel to data.
	 */
	CircleElem currentCircle;
	
	/**
	 * Rows shown in the list; index i here is list position i and entry i of currentCircle's id
	 * list.
	 */
	ArrayList<ContactElem> data;
	
	/**
	 * Result code set after any successful add, move, remove or delete, so the caller can refresh
	 * its groups.
	 */
	public static final int UPDATE_GROUPS = 103;

    /**
     * Relies on currentCircle from onCreate, which always runs before onPostCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // API 11 and above use the platform action bar's up arrow; older versions show the
        // helper's home button with a back icon instead.
        if(Build.VERSION.SDK_INT > 10){
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        	getActionBarHelper().setHomeButtonVisible(false);
        }
        else {
        	getActionBarHelper().setHomeButtonVisible(true);
        	getActionBarHelper().setHomeIcon(getResources().getDrawable(R.drawable.back_btn));
        }
        getActionBarHelper().setTitle(currentCircle.getNomeCerchia());
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group);
        
        // Reads extras "id", "name", "num" (default 0), "tipo" and "list".
        Intent i = getIntent();
        currentCircle = new CircleElem();
        currentCircle.setIdCerchia(i.getStringExtra("id"));
        currentCircle.setNomeCerchia(i.getStringExtra("name"));
        currentCircle.setNumContatti(i.getIntExtra("num", 0));
        currentCircle.setTipoCerchia(i.getStringExtra("tipo"));
        
        // The loop below reads list.length, so a missing "list" extra throws a
        // NullPointerException here.
        final String[] list = i.getStringArrayExtra("list");
        
        final ListView friendList = (ListView) findViewById(R.id.listView1);
        
        data = new ArrayList<ContactElem>();
        // Ids with no known contact are skipped; for example five ids with one unknown give four
        // rows.
        for(int j = 0; j < list.length; j++){
        	ContactElem contact = DetailMode.getContactFromId(list[j]);
        	if(contact != null)
        		data.add(contact);
        }
        // Sorting comes before the id list is built, so contacts.get(k) is always the id of
        // data.get(k).
        Collections.sort(data);
        final List<String> contacts = new ArrayList<String>();
        for(int k = 0; k < data.size(); k++)
        	contacts.add(data.get(k).getIdUser());
        currentCircle.setListaContatti(contacts);
        final SingleGroupAdapter adapter = new SingleGroupAdapter(getApplicationContext(), data);
		friendList.setAdapter(adapter);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.groupLayout);
		int res_id = Utils.getRandomBlurredBg(getResources(), getPackageName());
		ll.setBackgroundResource(res_id);
		
		// Long press opens the operations menu; the row position is captured for the chosen
		// action.
		friendList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				
				LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = factory.inflate(R.layout.dialog_friends, null);
				// Minimum width is four fifths of the display width, e.g. 1080 px gives 864 px.
				layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0]*4/5);
				layout.setBackgroundColor(Color.rgb(47, 47, 47));
				final ListView lv = (ListView) layout.findViewById(R.id.listView1);
				
				LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
				ll.setVisibility(View.VISIBLE);
				final TextView tv = (TextView) layout.findViewById(R.id.textView1);
				tv.setVisibility(View.VISIBLE);
				final AlertDialog dialog = new CustomAlertDialog.Builder(GroupActivity.this, android.R.style.Theme_Panel).create();
				dialog.setView(layout);
				String title = getString(R.string.operation_dialog_title);
				tv.setText(title);
				
				dialog.show();
				
				
				// The text and image lists are parallel; their order fixes the pos values handled
				// below (0 call, 1 SMS, 2 move, 3 remove, 4 delete).
				CustomDialogAdapter custom_adapter = new CustomDialogAdapter(getApplicationContext(), 2);
				List<String> text = new ArrayList<String>();
				text.add(getString(R.string.friendsactivity_call));
				text.add(getString(R.string.friendsactivity_sms));
				text.add(getString(R.string.move_item));
				text.add(getString(R.string.remove_from_group));
				text.add(getString(R.string.delete));
				List<Integer> img = new ArrayList<Integer>();
				img.add(new Integer(R.drawable.chiama));
				img.add(new Integer(R.drawable.sms));
				img.add(new Integer(R.drawable.sposta));
				img.add(new Integer(R.drawable.elimina));
				img.add(new Integer(R.drawable.elimina));
				
				custom_adapter.setDataAndResources(text, img);
				lv.setAdapter(custom_adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							final int pos, long arg3) {
						// The menu closes first, before any action or follow-up dialog appears.
						dialog.dismiss();
						
						if(pos == 0){
							ContactElem el = data.get(position);
							// ACTION_CALL places the call directly and needs the CALL_PHONE
							// permission.
							Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+el.getPhoneNr()));
							startActivity(intentCall);
						}
						else if(pos == 1){
							ContactElem el = data.get(position);
							// An sms: URI with ACTION_VIEW opens a messaging app addressed to the
							// number.
							Intent intentSMS = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+el.getPhoneNr()));
							startActivity(intentSMS);
						}
						else if(pos == 2){
							// qui devo manda l'opzione MOVETOCIRCLE
							ContactElem elem = data.get(position);
							String idUser = elem.getIdUser();
							manageMoveToCircle(idUser, position);
						}
						else if(pos == 3){
							// qui devo manda l'opzione REMOVETOCIRCLE
							ContactElem elem = data.get(position);
							String idUser = elem.getIdUser();
							manageRemoveFromCircle(idUser, position);
						}
						else if(pos == 4){
							// qui devo cancellare l'amico
							ContactElem elem = data.get(position);
							manageDeleteFriend(elem, position);
						}
					}
					
				});
				// Returning true consumes the long press, so the plain click listener does not
				// also open the friend page.
				return true;
			}
		});
		
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				ContactElem currentFriend = data.get(position);
				if(currentFriend != null){
					// The selected friend is handed to SingleFriendActivity through Utils, not
					// through Intent extras.
					Utils.setCurrentFriend(currentFriend);
					
					Intent i = new Intent(GroupActivity.this, SingleFriendActivity.class);
					
					startActivity(i);
				}
			}

		});
		
		// Empty-state text, hidden once the circle has at least one shown contact.
		TextView tv = (TextView) findViewById(R.id.textView1);
		if(contacts.size() > 0)
			tv.setVisibility(View.GONE);
	}
	
	@Override
    protected void onDestroy(){
        // Drawables are unbound before super.onDestroy while the view tree is still reachable.
        Utils.unbindDrawables(findViewById(R.id.groupLayout));
        System.gc();
        super.onDestroy();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group, menu);

        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle your other action bar items...
		boolean result = true;
		if (item.getItemId() == R.id.menu_add) { 
			// The worker thread posts showLoading to the main thread, waits 200 ms, then posts
			// manageAddToCircle. Both posts go to the same main-thread Handler in order, so the
			// loading dialog is shown before the picker is built.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					Handler h = new Handler(getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							showLoading();
						}
					});
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					h.post(new Runnable() {
						@Override
						public void run() {
							manageAddToCircle();
						}
					});
				}
			});
			t.start();
		}
		else if(item.getItemId() == android.R.id.home){
			// The home or up button just closes this screen.
			finish();
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Runs on the main thread; offers the friends held by ContactSingleton. A null or empty list
	 * dismisses the loading dialog and shows the no-friends notice.
	 */
	private void manageAddToCircle(){
		ArrayList<ContactElem> list = ContactSingleton.getInstance().getData();
		if(list != null && list.size() > 0) {
			LayoutInflater factory = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = factory.inflate(R.layout.dialog_friends, null);
			int[] dim = Utils.getDisplayMeasure(getApplicationContext());
			layout.setMinimumWidth(dim[0]*4/5);
			layout.setBackgroundColor(Color.rgb(47, 47, 47));
			ListView lv = (ListView) layout.findViewById(R.id.listView1);
			final PrivacyDialogAdapter adapter = new PrivacyDialogAdapter(getApplicationContext(),null);
			lv.setAdapter(adapter);
			LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
			ll.setVisibility(View.VISIBLE);
			final TextView tv = (TextView) layout.findViewById(R.id.textView1);
			tv.setVisibility(View.VISIBLE);
			// Closes the progress dialog opened from onOptionsItemSelected before the picker
			// appears.
			dismissLoading();
			final AlertDialog dialog = new AlertDialog.Builder(GroupActivity.this).create();
			dialog.setView(layout);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					final ArrayList<String> amici = adapter.getIdList();
					// Joins the selected ids with "*", e.g. [a, b, c] gives "a*b*c" and [a] gives
					// "a"; no selection gives "", which skips the request at the check below.
					String userIds = "";
					for(int i = 0; i < amici.size(); i++){
						userIds += amici.get(i);
						if(i != (amici.size()-1))
							userIds+="*";
					}
					
					dialog.dismiss();
					
					// Created on the main thread inside the click callback, so handleMessage can
					// touch views directly.
					Handler handler = new Handler(){

						@Override
						public void handleMessage(Message msg) {
							if(loading != null)
								loading.dismiss();
							if(msg.arg1 == 0){
								AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
								builder.setTitle("Attenzione")
								.setMessage((String)msg.obj)
								.setPositiveButton("Ok", null);
								builder.show();
							}
							else {
								Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
								setResult(UPDATE_GROUPS);
								// Each selected id found locally and not already in the circle is
								// appended to both the id list and data, and the circle is added
								// to that contact's circle list. Duplicates are skipped, so the
								// two lists stay aligned. New rows are appended without
								// re-sorting.
								for(int i = 0; i < amici.size(); i++){
									String idUser = amici.get(i);
									ContactElem item = DetailMode.getContactFromId(idUser);
									if(item != null){
										List<String> list = currentCircle.getListaContatti();
										boolean trovato = false;
										for(int j = 0; j < list.size(); j++){
											if(idUser.equals(list.get(j))){
												trovato = true;
												break;
											}
										}
										if(!trovato){
											list.add(item.getIdUser());
											data.add(item);
											List<CircleElem> currCircleList = item.getCircleList();
											currCircleList.add(currentCircle);
											item.setCircleList(currCircleList);
										}
									}
								}
								TextView tv = (TextView) findViewById(R.id.textView1);
								if(data.size() > 0)
									tv.setVisibility(View.GONE);
								ListView friendList = (ListView) findViewById(R.id.listView1);
								// A new adapter is built over data instead of notifying the old
								// one.
								SingleGroupAdapter adapter = new SingleGroupAdapter(getApplicationContext(), data);
								friendList.setAdapter(adapter);
							}
						}
						
					};
					
					// Loading is shown only when a request will actually run, so an empty
					// selection leaves no dialog open.
					if(userIds.length() != 0) {
						loading = ProgressDialog.show(GroupActivity.this, "", getString(R.string.operation_loading));
						AddUserToCircleTask task = new AddUserToCircleTask(handler, getApplicationContext(), currentCircle.getIdCerchia(), userIds);
						task.execute();
					}
				}
			});
			tv.setText(getString(R.string.albumlistactivity_choose_friend));
			dialog.show();
		}
		else {
			dismissLoading();
			manageNoFriends();
		}
	}
	
	public void manageNoFriends() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
		builder.setTitle("Attenzione")
		.setMessage(getString(R.string.albumlistactivity_empty_list))
		.setPositiveButton("Ok", null);
		builder.show();
	}
	
	/**
	 * position must still index the same contact in both data and the circle's id list as when the
	 * long press happened, because both are removed by index.
	 */
	public void manageRemoveFromCircle(final String userId, final int position){
		
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(loading != null)
					loading.dismiss();
				if(msg.arg1 == 0){
					AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
					builder.setTitle("Attenzione")
					.setMessage((String)msg.obj)
					.setPositiveButton("Ok", null);
					builder.show();
				}
				else {
					Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
					setResult(UPDATE_GROUPS);
					List<String> list = currentCircle.getListaContatti();
					list.remove(position);
					data.remove(position);
					SingleGroupAdapter adapter = new SingleGroupAdapter(getApplicationContext(), data);
					ListView friendList = (ListView) findViewById(R.id.listView1);
					friendList.setAdapter(adapter);
					TextView tv = (TextView) findViewById(R.id.textView1);
					if(list.size() == 0)
						tv.setVisibility(View.VISIBLE);
					// Also drops this circle from the contact's own circle list, matching by
					// circle id and removing only the first match.
					ContactElem contact = DetailMode.getContactFromId(userId);
					int currIndex = -1;
					List<CircleElem> currCircleList = contact.getCircleList();
					for(int j = 0; j < currCircleList.size(); j++){
						CircleElem curr = currCircleList.get(j);
						if(curr.getIdCerchia().equals(currentCircle.getIdCerchia())){
							currIndex = j;
							break;
						}
					}
					if(currIndex >= 0)
						currCircleList.remove(currIndex);
					contact.setCircleList(currCircleList);
				}
			}
			
		};
		
		// The dialog is assigned before the task starts, so the handler finds it to dismiss.
		loading = ProgressDialog.show(GroupActivity.this, "", getString(R.string.operation_loading));
		RemoveUserFromCircleTask task = new RemoveUserFromCircleTask(handler, getApplicationContext(), currentCircle.getIdCerchia(), userId);
		task.execute();
	}
	
	/**
	 * Offers every circle from Utils.getCircleData, including the current one. Picking the current
	 * circle only closes the dialog, because of the id check before the task.
	 */
	private void manageMoveToCircle(final String idUser, final int position){
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = factory.inflate(R.layout.dialog_friends, null);
		layout.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0]*4/5);
		layout.setBackgroundColor(Color.rgb(47, 47, 47));
		final ListView lv = (ListView) layout.findViewById(R.id.listView1);
		
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
		ll.setVisibility(View.VISIBLE);
		final TextView tv = (TextView) layout.findViewById(R.id.textView1);
		tv.setVisibility(View.VISIBLE);
		final AlertDialog alert = new CustomAlertDialog.Builder(this, android.R.style.Theme_Panel).create();
		alert.setView(layout);
		String title = getString(R.string.move_item);
		tv.setText(title);
		alert.show();
		
		CustomDialogAdapter custom = new CustomDialogAdapter(getApplicationContext(), 2);
		List<String> text = new ArrayList<String>();
		List<Integer> img = new ArrayList<Integer>();
		final List<CircleElem> circleList = Utils.getCircleData();
		for(int i = 0; i < circleList.size(); i++){
			text.add(circleList.get(i).getNomeCerchia());
			// One placeholder entry per name keeps img the same length as text.
			img.add(new Integer(0));
		}
		custom.setDataAndResources(text, img);
		lv.setAdapter(custom);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				alert.dismiss();
				final CircleElem newElem = circleList.get(pos);
				Handler handler = new Handler(){

					@Override
					public void handleMessage(Message msg) {
						if(loading != null)
							loading.dismiss();
						if(msg.arg1 == 0){
							AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
							builder.setTitle("Attenzione")
							.setMessage((String)msg.obj)
							.setPositiveButton("Ok", null);
							builder.show();
						}
						else {
							Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
							setResult(UPDATE_GROUPS);
							List<String> list = currentCircle.getListaContatti();
							list.remove(position);
							data.remove(position);
							SingleGroupAdapter adapter = new SingleGroupAdapter(getApplicationContext(), data);
							ListView friendList = (ListView) findViewById(R.id.listView1);
							friendList.setAdapter(adapter);
							TextView tv = (TextView) findViewById(R.id.textView1);
							if(list.size() == 0)
								tv.setVisibility(View.VISIBLE);
							ContactElem contact = DetailMode.getContactFromId(idUser);
							int currIndex = -1;
							boolean trovato = false;
							List<CircleElem> currCircleList = contact.getCircleList();
							// The scan does not stop early. It records where the current circle
							// sits and whether the target circle is already present, then removes
							// the current circle and adds the target only if it was absent.
							for(int j = 0; j < currCircleList.size(); j++){
								CircleElem curr = currCircleList.get(j);
								if(curr.getIdCerchia().equals(currentCircle.getIdCerchia()))
									currIndex = j;
								else if(curr.getIdCerchia().equals(newElem.getIdCerchia())){
									trovato = true;
								}
							}
							if(currIndex >= 0)
								currCircleList.remove(currIndex);
							if(!trovato){
								currCircleList.add(newElem);
								contact.setCircleList(currCircleList);
							}
						}
					}
					
				};
				
				// A move to the same circle would be a no-op, so no request is sent.
				if(!newElem.getIdCerchia().equals(currentCircle.getIdCerchia())) {
					loading = ProgressDialog.show(GroupActivity.this, "", getString(R.string.operation_loading));
					MoveUserToCircleTask task = new MoveUserToCircleTask(handler, getApplicationContext(), currentCircle.getIdCerchia(), newElem.getIdCerchia(), idUser);
					task.execute();
				}
				
			}
			
		});
	}
	
	/**
	 * Asks for confirmation before revoking the friendship. The revoke task receives a
	 * NotificheContactElem carrying only the user id.
	 */
	private void manageDeleteFriend(final ContactElem current, final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Attenzione")
		.setMessage(getString(R.string.friendsactivity_confirm_delete, current.getNome()))
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(final DialogInterface arg0, int arg1) {
				final NotificheContactElem elem = new NotificheContactElem(getApplicationContext());
				elem.setIdUser(current.getIdUser());
				// A toast and the progress dialog below both signal that the request is pending.
				Toast.makeText(getApplicationContext(), getString(R.string.operation_loading), Toast.LENGTH_LONG).show();
				Handler handler = new Handler(){

					@Override
					public void handleMessage(Message msg) {
						// On error, this branch dismisses loading. On success, loading stays up
						// until friends_handler dismisses it after the friends list is fetched
						// again.
						if(msg.arg1 == 0){
							if(loading != null)
								loading.dismiss();
							AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
							builder.setTitle("Attenzione")
							.setMessage((String)msg.obj)
							.setPositiveButton("Ok", null);
							builder.show();
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
							setResult(UPDATE_GROUPS);
							// The row is removed from both aligned lists by position, and the
							// empty-state text returns when none are left.
							List<String> list = currentCircle.getListaContatti();
							list.remove(position);
							data.remove(position);
							SingleGroupAdapter adapter = new SingleGroupAdapter(getApplicationContext(), data);
							ListView friendList = (ListView) findViewById(R.id.listView1);
							friendList.setAdapter(adapter);
							TextView tv = (TextView) findViewById(R.id.textView1);
							if(list.size() == 0)
								tv.setVisibility(View.VISIBLE);
							// Handles the friends refresh. It always dismisses loading but shows a
							// dialog only on failure, so success is silent.
							Handler friends_handler = new Handler(){

								@Override
								public void handleMessage(Message msg) {
									if(loading != null)
										loading.dismiss();
									if(msg.arg1 == 0){
										if(loading != null)
											loading.dismiss();
										AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
										builder.setTitle("Attenzione")
										.setMessage((String)msg.obj)
										.setPositiveButton("Ok", null);
										builder.show();
									}
								}
								
							};
							// Reloads the friend list after a revoke; the null third argument is
							// passed as it stands.
							GetFriendsTask task = new GetFriendsTask(friends_handler, getApplicationContext(), null);
							task.execute();
						}
					}
					
				};
				loading = ProgressDialog.show(GroupActivity.this, "", getString(R.string.operation_loading));
				RevokeFriendTask task = new RevokeFriendTask(handler, elem, getApplicationContext());
				task.execute();
			}});
		// Cancel only closes the confirmation, and nothing is sent.
		builder.setNegativeButton("Annulla", null);
		builder.show();
	}
}
