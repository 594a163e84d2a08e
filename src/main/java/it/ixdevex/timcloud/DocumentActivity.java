/*
 * Shows one user's document collections as a sectioned list and runs actions on them. The list
 * comes from the copy cached in Utils when there is one; otherwise a GetCollectionByUserTask loads
 * it and delivers the result to feedHandler. Each path renames the default collection, groups the
 * items through ListItemContainer and installs an adapter built by makeAdapter. A long press opens
 * an action dialog whose entries come from createActionItems; the chosen position is mapped back
 * to give, visibility, rename, delete, show-ID or comment operations. Each operation shows the
 * shared progress dialog pd, runs a task and handles the reply in a Handler that updates the
 * affected row and drops the cached getCollectionByUser response.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.lanbetec.media.DetailMode;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.listutilities.DocumentSeparatedListAdapter;
import it.ixdevex.timcloud.listutilities.ListItemContainer;
import it.ixdevex.timcloud.listutilities.ListItemInterface;
import it.ixdevex.timcloud.task.CommentItemTask;
import it.ixdevex.timcloud.task.DeleteItemTask;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.LikeNotLikeTask;
import it.ixdevex.timcloud.task.RenameItemTask;
import it.ixdevex.timcloud.util.DirectoryIDComparator;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentActivity extends ActionBarActivity {
	/**
	 * Ordering code passed to every GetCollectionByUserTask. It is also written as tipoOrdinamento
	 * into the parameters used to drop cached responses, so both describe the same request.
	 */
	private String orderBy = "t";

	/**
	 * Receives the result of each collection load, from onCreate and from refreshData. arg1 of 1
	 * or 2 means obj holds an ArrayList of DirectoryElem; any other arg1 means obj holds an error
	 * text or null.
	 */
	private Handler feedHandler;
	private ListView mListView;
	private AdapterView.OnItemClickListener listKlick;
	/**
	 * Single progress dialog shared by all operations. Each operation replaces it before starting
	 * its task, and the matching handler dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * The list currently shown. feedHandler compares it with freshly loaded data so the adapter is
	 * rebuilt only when something differs.
	 */
	public ArrayList<DirectoryElem> currListElem;
	/**
	 * Adapter position of the row last acted on from the owner's action dialog. The rename, delete
	 * and visibility handlers use it to find the element to update once their reply arrives.
	 */
	int currentPosition;
	private AdapterView.OnItemLongClickListener longClickListener;
	/**
	 * Whose collections are shown, taken from the "userId" extra. Comparing it with the signed-in
	 * id switches between owner mode and visitor mode for actions, menu items and the title.
	 */
	public String userId;
	/**
	 * Collection whose visibility is being edited. It is kept until onActivityResult, which drops
	 * that collection's cached item list.
	 */
	private String currContentId;

	@SuppressLint("NewApi")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.getActionBarHelper().setHomeButtonVisible(true);
		// API levels above 10 use the native action bar's up affordance; older levels get a back
		// icon set through the helper instead.
		if (Build.VERSION.SDK_INT > 10) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			this.getActionBarHelper().setHomeIcon(
					getResources().getDrawable(R.drawable.back_btn));
		}

		ContactElem currentUser = Utils.getCurrentFriend();
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String myId = AuthenticationProxy.getSimpleUserId("");
		// The null check comes first because getSimpleUserId may return null. The match ignores
		// case, whereas the action dialog and createActionItems compare ids with case.
		if (myId != null && myId.equalsIgnoreCase(userId)) {
			MediaPlayerSingleton singleton = MediaPlayerSingleton.getInstance();
			BitmapDrawable bd;
			if (singleton.getProfileUser() != null) {
				bd = new BitmapDrawable(getResources(), singleton.getProfileUser()
						.getAvatar_cover_noframe());
			} else {
				bd = (BitmapDrawable) getResources().getDrawable(R.drawable.perme_thumb);
			}
			getActionBarHelper().setTitleIcon(bd);
		} else {
			if (currentUser == null) {
				// With no current friend held by Utils, the contact is looked up by id. If that
				// also gives null, the title is left unchanged.
				currentUser = DetailMode.getContactFromId(userId);
			}
			if (currentUser != null) {
				getActionBarHelper().setTitle(currentUser.getNome().toUpperCase());
				BitmapDrawable bd = new BitmapDrawable(getResources(), currentUser
						.loadImg(false));

				getActionBarHelper().setTitleIcon(bd);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only tablets lift the orientation constraint, letting the device decide.
		if (Utils.isTablet(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setContentView(R.layout.documents);
		feedHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Closes the progress dialog shown when the load began.
				pd.dismiss();
				TextView workInProg = (TextView) findViewById(R.id.emptyList);
				// arg2 == 2 only adds a notice toast; the result itself is still handled by arg1
				// below.
				if (msg.arg2 == 2) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.friendsactivity_updating_friends),
							Toast.LENGTH_LONG).show();
				}
				switch (msg.arg1) {
				case 1:
				case 2:
					ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) msg.obj;

					boolean isChanged = false;
					// A size change counts as a change at once. Otherwise both lists are sorted by
					// DirectoryIDComparator and compared pair by pair on getData(). Example: old
					// and new both hold 3 collections and the second pair differs in data, so
					// isChanged becomes true and the list is rebuilt. This sort reorders
					// currListElem in place.
					if (currListElem == null || currListElem.size() != data.size()) {
						isChanged = true;

					} else {
						DirectoryIDComparator comparator = new DirectoryIDComparator();
						Collections.sort(currListElem, comparator);
						Collections.sort(data, comparator);
						for (int i = 0; i < data.size(); i++) {
							DirectoryElem d1 = data.get(i);
							DirectoryElem d2 = currListElem.get(i);
							if (!d1.getData().equals(d2.getData())) {
								isChanged = true;
								break;
							}
						}
					}
					// an unchanged list keeps the current adapter and empty view
					if (isChanged) {
						// The new data replaces both the shown list and the copy in Utils, so the
						// next onCreate can skip the network load.
						currListElem = data;
						Utils.setDirectoryData(data);
						SharedPreferences prefs = getSharedPreferences("timcloud_prefs",
								Context.MODE_PRIVATE);
						String myId = AuthenticationProxy.getSimpleUserId("");
						String defName = getString(R.string.default_folder_name);
						ListItemContainer<DirectoryElem> listdata = new ListItemContainer<DirectoryElem>();
						// The default collection is renamed to default_doc_name before grouping.
						// In owner mode it is found by the saved defaultCollectionID preference.
						// For other users it is found by a case-insensitive match on
						// default_folder_name.
						for (int i = 0; i < currListElem.size(); i++) {
							DirectoryElem item = currListElem.get(i);
							String defId = prefs.getString("defaultCollectionID", "");
							if (myId.equals(userId)) {
								if (defId.equals(item.getIdDir())) {
									item.setNomeAlbum(getString(R.string.default_doc_name));
								}
							}
							else if (defName.equalsIgnoreCase(item.getNomeAlbum())) {
								item.setNomeAlbum(getString(R.string.default_doc_name));
							}
							listdata.addData(item);
						}
						// getSortedData groups the items into labelled sections, and makeAdapter
						// turns them into list sections in key order.
						Map<String, ArrayList<DirectoryElem>> sortedContacts = listdata
								.getSortedData();
						DocumentSeparatedListAdapter music_adapter = makeAdapter(sortedContacts);
						music_adapter.hasPhoto = true;
						music_adapter.hasLock = true;
						mListView.setAdapter(music_adapter);
						// The empty-list label is shown only when the new data has no items.
						if (data.size() == 0) {
							workInProg.setVisibility(View.VISIBLE);
						} else {
							workInProg.setVisibility(View.GONE);
						}
					}
					break;
				default:
					// Error path: the empty label is shown only if nothing is on screen, so a
					// failed refresh keeps an existing list. In offline mode no dialog appears,
					// and a null message falls back to the no-folders text.
					if (currListElem == null || currListElem.size() == 0) {
						workInProg.setVisibility(View.VISIBLE);
					}
					String viermsg = (String) msg.obj;
					if (Utils.isOfflineMode()) {
						break;
					}

					try {
						if (viermsg == null) {
							viermsg = getString(R.string.albumlistactivity_no_file_cartelle);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								DocumentActivity.this);
						builder
								.setTitle(R.string.albumlistactivity_errore_msg_tit)
								.setMessage(viermsg)
								.setCancelable(true)
								.setNegativeButton(
										R.string.albumlistactivity_errore_msg_but,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					} catch (Exception e) {
						// Any exception while building or showing the error dialog is printed and
						// otherwise ignored.
						e.printStackTrace();
					}
					break;
				}
			}

		};
		this.mListView = (ListView) findViewById(R.id.listView1);
		this.listKlick = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, final View arg1, int arg2,
					long arg3) {
				Utils.log(">>> file click event (audioPlaylistKlick)");
				// A plain tap opens the tapped collection in SingleDocCollectionActivity after
				// storing it in MediaPlayerSingleton as the current document album.
				DirectoryElem curr = (DirectoryElem) arg0.getItemAtPosition(arg2);
				String albumName = curr.getNomeAlbum();
				// Search results pass the item's own user id rather than this screen's userId, and
				// they clear the singleton's document list first.
				if (getIntent().getBooleanExtra("isFromSearch", false)) {
					MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
					medias.setDocList(null);
					medias.setDocAlbum(curr);
					Intent i = new Intent(DocumentActivity.this,
							SingleDocCollectionActivity.class);
					String user = curr.getUserId();
					i.putExtra("userId", user);
					i.putExtra("sendList", false);
					i.putExtra("isFromSearch", true);
					i.putExtra("name", curr.getNomeAlbum());
					startActivity(i);
				} else {
					MediaPlayerSingleton.getInstance().setDocAlbum(curr);
					Intent i = new Intent(DocumentActivity.this,
							SingleDocCollectionActivity.class);
					i.putExtra("userId", userId);
					i.putExtra("name", albumName);

					// Uses request code 0; onActivityResult acts only on 1234, so this result is
					// not used.
					startActivityForResult(i, 0);
				}

			}

		};
		this.longClickListener = new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, final View arg1,
					final int arg2, long arg3) {
				final DirectoryElem curr = (DirectoryElem) arg0.getItemAtPosition(arg2);
				// Builds the action dialog by hand. The width is four fifths of the display width,
				// e.g. 720 px gives 576 px, and the background is dark grey.
				LayoutInflater li = (LayoutInflater) (getSystemService("layout_inflater"));
				final View layout = li.inflate(R.layout.dialog_friends, null);
				layout.setMinimumWidth((Utils
						.getDisplayMeasure(getApplicationContext())[0] * 4) / 5);
				layout.setBackgroundColor(Color.rgb(47, 47, 47));
				// Entries come from createActionItems, so the positions received below depend on
				// the same owner and default-collection checks made there.
				final CustomDialogAdapter adapter = createActionItems(curr);
				final ListView list = (ListView) layout.findViewById(R.id.listView1);
				list.setAdapter(adapter);
				final LinearLayout lineLayout = ((LinearLayout) layout
						.findViewById(R.id.lineLayout));
				lineLayout.setVisibility(View.VISIBLE);
				final TextView tv = ((TextView) layout.findViewById(R.id.textView1));
				tv.setVisibility(View.VISIBLE);
				AlertDialog.Builder builder = new CustomAlertDialog.Builder(
						DocumentActivity.this, android.R.style.Theme_Panel);
				final AlertDialog dialog = builder.create();
				dialog.setView(layout);

				tv.setText(getString(R.string.operation_dialog_title));
				dialog.show();
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
							long arg3) {
						dialog.dismiss();
						SharedPreferences prefs = getSharedPreferences("timcloud_prefs",
								Context.MODE_PRIVATE);
						String myId = AuthenticationProxy.getSimpleUserId("");
						// Owner mode. The ordinary list is 0 give, 1 visibility, 2 rename, 3
						// delete, 4 show ID, 5 comment, 6 view comment and 7 remove comment; 6 and
						// 7 appear only when a description exists.
						if (myId != null && myId.equals(userId)) {
							String defId = prefs.getString("defaultCollectionID", "0");
							// Example: on the default collection the list is give, visibility,
							// show ID, so a tap at pos 2 becomes 4 and shows the ID.
							if (defId.equals(curr.getIdDir())) {
								// the default collection has no rename/delete entries
								if (pos > 1) {
									pos += 2;
								}
							}

							if (pos == 0)
								manageGiveItem(curr.getIdDir(), 0);
							if (pos == 1)
								manageVisibility(curr.getIdDir(), curr.getVisibilita());
							else if (pos == 2) {
								manageRenameItem(curr.getIdDir(), curr.getNomeAlbum());

							} else if (pos == 3) {
								// Deletion needs confirmation; manageDeleteItem runs only from the
								// positive button, and cancel does nothing.
								android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
										DocumentActivity.this);
								builder.setTitle(R.string.content_delete_tit);
								builder.setMessage(R.string.collection_delete_txt);
								builder
										.setNegativeButton(
												R.string.content_delete_cancel,
												null);
								builder
										.setPositiveButton(
												R.string.content_delete_ok,
												new android.content.DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														manageDeleteItem(curr
																.getIdDir());
													}
												});
								builder.show();

							} else if (pos == 4)
								manageShowID(curr.getIdDir());
							else if (pos == 5) {
								manageCommentItem(curr);
							} else if (pos == 6) {
								if (curr.getDescription() != null) {
									Toast.makeText(getApplicationContext(),
											curr.getDescription(), Toast.LENGTH_LONG)
											.show();
								} else {
									Toast.makeText(getApplicationContext(),
											"Nessun commento inserito",
											Toast.LENGTH_LONG).show();
								}
							} else if (pos == 7) {
								manageRemoveComment(curr);
							}
							// Recorded after the operation starts. The task handlers read it only
							// when their reply arrives, and onActivityResult reads it later still.
							currentPosition = arg2;

						} else {
							Handler commentHandler = new Handler() {

								@Override
								public void handleMessage(Message msg) {
									if (pd != null) {
										pd.dismiss();
									}
									if (msg.arg1 != 0) {
										Toast
												.makeText(
														getApplicationContext(),
														getString(R.string.operation_success),
														Toast.LENGTH_LONG).show();
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												DocumentActivity.this);
										builder.setTitle("").setMessage(
												(String) msg.obj).setPositiveButton(
												"Ok", null);
										builder.show();
									}
								}

							};
							if (pos == 0)
								manageShowID(curr.getIdDir());
							else if (pos == 1) {
								if (curr.getDescription() != null) {
									Toast.makeText(getApplicationContext(),
											curr.getDescription(), Toast.LENGTH_LONG)
											.show();
								} else {
									Toast.makeText(getApplicationContext(),
											"Nessun commento inserito",
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}

				});
				// Returning true consumes the long press, so the tap listener does not also fire
				// for it.
				return true;
			}

		};
		this.mListView.setOnItemClickListener(this.listKlick);
		this.mListView.setOnItemLongClickListener(this.longClickListener);
		// Read after the listeners are created; they use userId only at click time, so this order
		// is enough.
		userId = getIntent().getStringExtra("userId");

		TextView workInProg = (TextView) findViewById(R.id.emptyList);
		workInProg.setVisibility(View.GONE);

		// A list cached in Utils is shown at once with the same renaming and grouping as
		// feedHandler, and no loading dialog appears.
		ArrayList<DirectoryElem> data = Utils.getDirectoryData();
		if (data != null) {
			currListElem = data;
			Utils.setDirectoryData(data);
			SharedPreferences prefs = getSharedPreferences("timcloud_prefs",
					Context.MODE_PRIVATE);
			String myId = AuthenticationProxy.getSimpleUserId("");
			String defName = getString(R.string.default_folder_name);
			ListItemContainer<DirectoryElem> listdata = new ListItemContainer<DirectoryElem>();
			for (int i = 0; i < currListElem.size(); i++) {
				DirectoryElem item = currListElem.get(i);
				String defId = prefs.getString("defaultCollectionID", "");
				if (myId.equals(userId)) {
					if (defId.equals(item.getIdDir())) {
						item.setNomeAlbum(getString(R.string.default_doc_name));
					}
				}
				else if (defName.equalsIgnoreCase(item.getNomeAlbum())) {
					item.setNomeAlbum(getString(R.string.default_doc_name));
				}
				listdata.addData(item);
			}
			Map<String, ArrayList<DirectoryElem>> sortedContacts = listdata
					.getSortedData();
			DocumentSeparatedListAdapter music_adapter = makeAdapter(sortedContacts);
			music_adapter.hasPhoto = true;
			music_adapter.hasLock = true;
			mListView.setAdapter(music_adapter);
		} else {
			// With nothing cached, the progress dialog is shown before the task starts so
			// feedHandler has a dialog to dismiss. The last task flag is true here and false in
			// refreshData.
			pd = ProgressDialog.show(DocumentActivity.this, "",
					getString(R.string.albumlistactivity_loading), true);
			GetCollectionByUserTask importTask = new GetCollectionByUserTask(feedHandler,
					getApplicationContext(), userId, "d", orderBy, true);
			importTask.execute();

		}
		// Screens opened from search show the search text above the list, but only when a
		// "searchString" extra was passed.
		if (getIntent().getBooleanExtra("isFromSearch", false)) {
			TextView tv = ((TextView) findViewById(R.id.ricerca_text));
			String val = getIntent().getStringExtra("searchString");
			if (val != null) {
				tv.setVisibility(View.VISIBLE);
				tv.setText("Ricerca: '" + val + "'");
			}

		}

	}

	/**
	 * Builds one section per key of the map, ordered by String natural ordering of the keys; for
	 * example, keys "B" and "A" give section A first. Each section wraps that key's list in an
	 * ArrayAdapter bound to list_item_title. An empty map gives an adapter with no sections.
	 */
	public <T extends ListItemInterface> DocumentSeparatedListAdapter makeAdapter(
			Map<String, ArrayList<T>> sortedObjects) {
		DocumentSeparatedListAdapter adapter = new DocumentSeparatedListAdapter(
				getApplicationContext());

		ArrayList<T> objList = new ArrayList<T>();

		Set<String> keys = sortedObjects.keySet();
		Iterator<String> iter = keys.iterator();
		List<String> list = new ArrayList<String>();
		while (iter.hasNext()) {
			list.add(iter.next());
		}
		Collections.sort(list);
		for (int i = 0; i < list.size(); i++) {
			String label = list.get(i);
			objList = sortedObjects.get(label);
			adapter.addSection(label, new ArrayAdapter<T>(getApplicationContext(),
					R.layout.list_item, R.id.list_item_title, objList));
		}
		return adapter;
	}

	/**
	 * Builds the labels and icons of the long-press dialog as two parallel lists that must stay
	 * the same length and order. Their positions are what the click handler in onCreate decodes.
	 * In owner mode a non-default collection gets 6 entries, or 8 with a description, while the
	 * default collection gets 3. Other users' collections get 1 entry, or 2 with a description.
	 */
	private CustomDialogAdapter createActionItems(DirectoryElem currentItem) {
		CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 2);
		SharedPreferences prefs = getSharedPreferences("timcloud_prefs",
				Context.MODE_PRIVATE);
		String myId = AuthenticationProxy.getSimpleUserId("");
		String defId = prefs.getString("defaultCollectionID", "0");
		if (myId != null && myId.equals(userId)) {
			List<String> list1 = new ArrayList<String>();
			List<Integer> list2 = new ArrayList<Integer>();
			list1.add(getString(R.string.give_item));
			list1.add(getString(R.string.change_visibility));
			list2.add(R.drawable.regala);
			list2.add(R.drawable.pubblico);
			// Rename and delete are offered only when the item is not the saved default
			// collection.
			if (currentItem != null && !defId.equals(currentItem.getIdDir())) {
				list1.add(getString(R.string.rename_item));
				list1.add(getString(R.string.delete));
				list2.add(R.drawable.rinomina);
				list2.add(R.drawable.elimina);
			}
			list1.add(getString(R.string.view_item_id));
			list2.add(R.drawable.mostra_id);
			// The comment entries follow the same default-collection rule. View and remove appear
			// only when a description is already set.
			if (currentItem != null && !defId.equals(currentItem.getIdDir())) {
				list1.add(getString(R.string.comment_item));

				list2.add(R.drawable.scrivi_commento_icn);
				if (currentItem.getDescription() != null) {
					list1.add(getString(R.string.view_comment));
					list2.add(R.drawable.vedi_commento_icn);
					list1.add(getString(R.string.remove_comment));
					list2.add(R.drawable.elimina_commento_icn);
				}
			}
			adapter.setDataAndResources(list1, list2);
		} else {
			List<String> list1 = new ArrayList<String>();
			list1.add(getString(R.string.view_item_id));
			List<Integer> list2 = new ArrayList<Integer>();
			list2.add(R.drawable.mostra_id);
			if (currentItem.getDescription() != null) {
				list1.add(getString(R.string.view_comment));
				list2.add(R.drawable.vedi_commento_icn);
			}
			adapter.setDataAndResources(list1, list2);
		}

		return adapter;
	}

	private void manageVisibility(String contentId, String oldVisibility) {
		// Stored before launching so onActivityResult knows which collection's item list to drop
		// from the cache.
		currContentId = contentId;
		Intent i = new Intent(this, PrivacyActivity.class);
		i.putExtra("isCollection", true);
		i.putExtra("contentId", contentId);
		i.putExtra("oldVisibility", oldVisibility);
		i.putExtra("type", "D");
		// Request code 1234 is the one onActivityResult acts on.
		startActivityForResult(i, 1234);

	}

	/**
	 * Reloads the list through the same task and handler as the first load. feedHandler then
	 * rebuilds the adapter only if the data differs. showDialog controls only the progress dialog.
	 */
	public void refreshData(boolean showDialog) {
		if (showDialog) {
			pd = ProgressDialog.show(DocumentActivity.this, "", getString(R.string.operation_loading));
		}
		GetCollectionByUserTask importTask = new GetCollectionByUserTask(feedHandler, getApplicationContext(), userId, "d", orderBy, false);
		importTask.execute();
	}

	/**
	 * Rename dialog built on the dialog_upload layout, with its label changed and the field
	 * prefilled with the current name. On success the row at currentPosition is renamed in place.
	 */
	private void manageRenameItem(final String contentNumber, final String oldname) {
		LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		final View layout = li.inflate(R.layout.dialog_upload, null);
		((TextView) layout.findViewById(R.id.TextView01)).setText("Nuovo nome");
		final EditText nome = ((EditText) layout.findViewById(R.id.editText1));
		nome.setText(oldname);
		AlertDialog.Builder builder = new AlertDialog.Builder(DocumentActivity.this);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(getString(R.string.rename_item));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						EditText nome = ((EditText) layout.findViewById(R.id.editText1));
						Editable val = nome.getText();
						AlertDialog.Builder erMSg;
						// Accepted when the trimmed text is 1 to 50 characters long and differs
						// from the old name. The untrimmed text is what gets sent and shown.
						// Example: "  Foo " trims to "Foo", 3 characters, and is accepted if the
						// old name is not "Foo".
						if (val != null && val.toString().trim().length() > 0
								&& val.toString().trim().length() <= 50
								&& !oldname.equals(val.toString().trim())) {
							final String newName = nome.getText().toString();
							final Handler renameHandler = new Handler() {

								@SuppressWarnings("unchecked")
								@Override
								public void handleMessage(Message msg) {
									if (pd != null) {
										pd.dismiss();
									}
									// arg1 == 0 means failure, and obj carries the text to show.
									if (msg.arg1 == 0) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												DocumentActivity.this);
										builder.setTitle("Attenzione").setMessage(
												(String) msg.obj).setPositiveButton(
												"Ok", null);
										builder.show();
									} else {
										Toast.makeText(getApplicationContext(),
												getString(R.string.operation_success),
												Toast.LENGTH_LONG).show();
										// Updates the shown element directly rather than
										// reloading, and invalidateViews redraws the rows.
										DocumentSeparatedListAdapter currentAdapter = (DocumentSeparatedListAdapter) mListView
												.getAdapter();
										DirectoryElem elem = (DirectoryElem) currentAdapter
												.getItem(currentPosition);
										elem.setTitle(newName);
										elem.setNomeAlbum(newName);
										mListView.invalidateViews();
										try {
											AuthenticationProxy authManager = AuthenticationProxy
													.getInstance();
											TokenInfo tokenInfo = authManager.getToken();
											String token = tokenInfo.getToken();
											String myId = tokenInfo.getUserId();
											String tipo = "d";
											String isPublic = "Y";
											// The cache entry matches the parameters of a load:
											// public is "N" when viewing one's own list, "Y"
											// otherwise, and the range is 0 to 100. Any exception,
											// such as a missing token, skips the invalidation
											// silently.
											if (userId.compareTo(myId) == 0) {
												isPublic = "N";
											}
											String url1 = "/resources/ContentSrv/getCollectionByUser";
											Dictionary<String, String> params = new Hashtable<String, String>();
											params.put("idUtente", userId);
											params.put("token", token);
											params.put("tipoContenuto", tipo);
											params.put("tipoOrdinamento", orderBy);
											params.put("limitFrom", "0");
											params.put("limitTo", "100");
											params.put("public", isPublic);
											DownloadManager.invalidateCacheForUrl(url1,
													params);
										} catch (Exception e) {

										}
									}
								}
							};
							pd = ProgressDialog.show(DocumentActivity.this, "",
									getString(R.string.operation_loading));
							RenameItemTask task = new RenameItemTask(renameHandler,
									getApplicationContext(), contentNumber, true,
									newName);
							task.execute();
						} else {
							erMSg = new AlertDialog.Builder(DocumentActivity.this);
							// Rejections are checked in order: an unchanged name just closes the
							// dialog, blank text gets the no-name message, and anything left, such
							// as 51 characters, gets the too-long message.
							if (oldname.equals(val.toString().trim())) {
								alertDialog.cancel();
							} else if (val.toString().trim().length() == 0) {
								erMSg.setTitle("Attenzione").setMessage(
										R.string.genereic_no_name_insert)
										.setPositiveButton("Ok", null);
								erMSg.show();
							} else {
								erMSg.setTitle("Attenzione").setMessage(
										R.string.genereic_name_too_long)
										.setPositiveButton("Ok", null);
								erMSg.show();
							}
						}

					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annulla",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
					}
				});
		// Enables Ok only while the field holds at least one character; blank-only text is still
		// caught by the trim check on Ok.
		nome.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (nome.getText().length() > 0) {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							true);
				} else {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}

		});
		alertDialog.show();
	}

	/**
	 * Deletes a collection through DeleteItemTask and, on success, rebuilds the list locally
	 * without reloading.
	 */
	private void manageDeleteItem(String contentNumber) {
		Handler deleteHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (pd != null) {
					pd.dismiss();
				}
				if (msg.arg1 == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DocumentActivity.this);
					builder.setTitle("Attenzione").setMessage((String) msg.obj)
							.setPositiveButton("Ok", null);
					builder.show();
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.operation_success), Toast.LENGTH_LONG)
							.show();
					DocumentSeparatedListAdapter currentAdapter = (DocumentSeparatedListAdapter) mListView
							.getAdapter();
					DirectoryElem elem = (DirectoryElem) currentAdapter
							.getItem(currentPosition);
					// The element is found at currentPosition in the current adapter and removed
					// from currListElem before the sections are rebuilt.
					currListElem.remove(elem);
					ListItemContainer<DirectoryElem> listdata = new ListItemContainer<DirectoryElem>();
					SharedPreferences prefs = getSharedPreferences("timcloud_prefs",
							Context.MODE_PRIVATE);
					for (int i = 0; i < currListElem.size(); i++) {
						DirectoryElem item = currListElem.get(i);
						String defId = prefs.getString("defaultCollectionID", "");
						// Unlike the loaders, this renames by the default id alone, whoever owns
						// the list, and also calls setHasCover on that item.
						if (defId.equals(item.getIdDir())) {
							item.setNomeAlbum(getString(R.string.default_doc_name));
							item.setHasCover();
						}

						listdata.addData(item);
					}
					Map<String, ArrayList<DirectoryElem>> sortedContacts = listdata
							.getSortedData();
					DocumentSeparatedListAdapter music_adapter = makeAdapter(sortedContacts);
					music_adapter.hasPhoto = true;
					music_adapter.hasLock = true;
					mListView.setAdapter(music_adapter);
					SharedPreferences.Editor editor = prefs.edit();

					String lastUploadFolder = prefs.getString("uploadCollectionID",
							null);
					// When the deleted collection was the saved upload target, both upload
					// preferences are removed so they do not point to a missing collection.
					if (contentNumber.equals(lastUploadFolder)) {

						editor.remove("uploadCollectionID");
						editor.remove("uploadCollectionName");
						editor.commit();
					}
					try {
						// Drops the cached collection list with the same parameters as a load, so
						// the next fetch reaches the server; any exception skips this.
						AuthenticationProxy authManager = AuthenticationProxy
								.getInstance();
						TokenInfo tokenInfo = authManager.getToken();
						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();
						String tipo = "d";
						String isPublic = "Y";
						if (userId.compareTo(myId) == 0) {
							isPublic = "N";
						}
						String url1 = "/resources/ContentSrv/getCollectionByUser";
						Dictionary<String, String> params = new Hashtable<String, String>();
						params.put("idUtente", userId);
						params.put("token", token);
						params.put("tipoContenuto", tipo);
						params.put("tipoOrdinamento", orderBy);
						params.put("limitFrom", "0");
						params.put("limitTo", "100");
						params.put("public", isPublic);
						DownloadManager.invalidateCacheForUrl(url1, params);
					} catch (Exception e) {

					}
				}
			}
		};
		pd = ProgressDialog.show(DocumentActivity.this, "",
				getString(R.string.operation_loading));
		DeleteItemTask task = new DeleteItemTask(deleteHandler, getApplicationContext(),
				contentNumber, true);
		task.execute();
	}

	/**
	 * Opens SendContentActivity only when the contact list held by ContactSingleton is non-empty;
	 * otherwise the empty-friends alert is shown. type becomes the "requestType" extra, and the
	 * only caller here passes 0.
	 */
	private void manageGiveItem(String contentId, int type) {
		boolean isCollection = true;

		ArrayList<ContactElem> list = ContactSingleton.getInstance().getData();
		if (list != null && list.size() > 0) {
			Intent i = new Intent(this, SendContentActivity.class);
			i.putExtra("isCollection", isCollection);
			i.putExtra("contentId", contentId);
			i.putExtra("type", "D");
			i.putExtra("requestType", type);
			startActivity(i);
		} else {
			// mostra msg lista amici vuota
			manageNoFriends();
		}
	}

	/**
	 * Alert shown when there are no contacts to send a collection to.
	 */
	public void manageNoFriends() {
		// mostra msg lista amici vuota
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Attenzione").setMessage(
				getString(R.string.albumlistactivity_empty_list)).setPositiveButton(
				"Ok", null);
		builder.show();
	}

	/**
	 * Shows the collection id appended to the folder-id label in a long toast.
	 */
	private void manageShowID(String idDir) {
		Toast.makeText(getApplicationContext(),
				getString(R.string.albumlistactivity_folder_id) + idDir,
				Toast.LENGTH_LONG).show();

	}

	private void manageLikeNotLike(final DirectoryElem curr, final boolean like) {

		Handler responseHandler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (pd != null) {
					pd.dismiss();
				}
				if (msg.arg1 == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DocumentActivity.this);
					builder.setTitle("Attenzione").setMessage((String) msg.obj)
							.setPositiveButton("Ok", null);
					builder.show();
				} else {
					if (!((String) msg.obj).equals("0")) {
						Toast.makeText(getApplicationContext(), (String) msg.obj,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.operation_success),
								Toast.LENGTH_LONG).show();
					}
					if (like) {
						curr.setLike(curr.getLike() + 1);
					} else {
						curr.setNotLike(curr.getNotLike() + 1);
					}
					try {
						AuthenticationProxy authManager = AuthenticationProxy
								.getInstance();
						TokenInfo tokenInfo = authManager.getToken();
						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();
						String tipo = "d";
						String isPublic = "Y";
						if (userId.compareTo(myId) == 0) {
							isPublic = "N";
						}
						String url2 = "/resources/ContentSrv/getCollectionByUser";
						Dictionary<String, String> params2 = new Hashtable<String, String>();
						params2.put("token", token);
						params2.put("idUtente", userId);
						params2.put("tipoContenuto", tipo);
						params2.put("tipoOrdinamento", orderBy);
						params2.put("limitFrom", "0");
						params2.put("limitTo", "100");
						params2.put("public", isPublic);
						DownloadManager.invalidateCacheForUrl(url2, params2);
					} catch (Exception e) {

					}
				}
			}

		};
		pd = ProgressDialog.show(DocumentActivity.this, "",
				getString(R.string.operation_loading));
		LikeNotLikeTask task = new LikeNotLikeTask(responseHandler, getApplicationContext(),
				curr.getIdDir(), like, true);
		task.execute();

	}

	/**
	 * Comment dialog reusing the dialog_upload layout with its label hidden and the current
	 * description prefilled. Ok is disabled after show() when there is no description yet, because
	 * getButton returns the button only once the dialog is shown.
	 */
	private void manageCommentItem(final DirectoryElem curr) {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View layout = li.inflate(R.layout.dialog_upload, null);

		final EditText nome = ((EditText) layout.findViewById(R.id.editText1));
		nome.setHint("Inserisci descrizione");
		if (curr.getDescription() != null)
			nome.setText(curr.getDescription());
		((TextView) layout.findViewById(R.id.TextView01)).setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(DocumentActivity.this);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(getString(R.string.comment_item));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						Editable val = nome.getText();
						AlertDialog.Builder erMSg;
						// Only text with non-whitespace content is sent. Blank text shows the
						// no-name message and sends nothing.
						if (val != null && val.toString().trim().length() > 0) {
							final String newName = nome.getText().toString();
							Handler responseHandler = new Handler() {

								@SuppressWarnings("unchecked")
								@Override
								public void handleMessage(Message msg) {
									if (pd != null) {
										pd.dismiss();
									}
									if (msg.arg1 == 0) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												DocumentActivity.this);
										builder.setTitle("Attenzione").setMessage(
												(String) msg.obj).setPositiveButton(
												"Ok", null);
										builder.show();
									} else {
										// On success the toast shows the text returned in obj.
										// Storing the new text in curr makes the view and remove
										// entries appear on the next long press.
										Toast.makeText(getApplicationContext(),
												(String) msg.obj, Toast.LENGTH_LONG)
												.show();
										curr.setDescription(newName);
										try {
											AuthenticationProxy authManager = AuthenticationProxy
													.getInstance();
											TokenInfo tokenInfo = authManager.getToken();
											String token = tokenInfo.getToken();
											String myId = tokenInfo.getUserId();
											String tipo = "d";
											String isPublic = "Y";
											if (userId.compareTo(myId) == 0) {
												isPublic = "N";
											}
											String url2 = "/resources/ContentSrv/getCollectionByUser";
											Dictionary<String, String> params2 = new Hashtable<String, String>();
											params2.put("token", token);
											params2.put("idUtente", userId);
											params2.put("tipoContenuto", tipo);
											params2.put("tipoOrdinamento", orderBy);
											params2.put("limitFrom", "0");
											params2.put("limitTo", "100");
											params2.put("public", isPublic);
											DownloadManager.invalidateCacheForUrl(url2,
													params2);
										} catch (Exception e) {

										}
									}
								}

							};
							pd = ProgressDialog.show(DocumentActivity.this, "",
									getString(R.string.operation_loading));
							CommentItemTask task = new CommentItemTask(responseHandler,
									getApplicationContext(), curr.getIdDir(), true,
									newName);
							task.execute();
						} else {
							erMSg = new AlertDialog.Builder(DocumentActivity.this);
							erMSg.setTitle("Attenzione").setMessage(
									R.string.genereic_no_name_insert).setPositiveButton(
									"Ok", null);
							erMSg.show();
						}

					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annulla",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
					}
				});
		nome.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (nome.getText().length() > 0) {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							true);
				} else {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}

		});
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open so the field can be typed into at once.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		alertDialog.show();
		if (curr.getDescription() == null)
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Clears the comment by sending a null text through the same CommentItemTask. On success the
	 * description becomes null, which hides the view and remove entries in createActionItems.
	 */
	public void manageRemoveComment(final DirectoryElem curr) {
		Handler responseHandler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (pd != null) {
					pd.dismiss();
				}
				if (msg.arg1 == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DocumentActivity.this);
					builder.setTitle("Attenzione").setMessage((String) msg.obj)
							.setPositiveButton("Ok", null);
					builder.show();
				} else {

					Toast.makeText(getApplicationContext(),
							getString(R.string.operation_success), Toast.LENGTH_LONG)
							.show();
					curr.setDescription(null);
					try {
						AuthenticationProxy authManager = AuthenticationProxy
								.getInstance();
						TokenInfo tokenInfo = authManager.getToken();
						String token = tokenInfo.getToken();
						String myId = tokenInfo.getUserId();
						String tipo = "d";
						String isPublic = "Y";
						if (userId.compareTo(myId) == 0) {
							isPublic = "N";
						}
						String url2 = "/resources/ContentSrv/getCollectionByUser";
						Dictionary<String, String> params2 = new Hashtable<String, String>();
						params2.put("token", token);
						params2.put("idUtente", userId);
						params2.put("tipoContenuto", tipo);
						params2.put("tipoOrdinamento", orderBy);
						params2.put("limitFrom", "0");
						params2.put("limitTo", "100");
						params2.put("public", isPublic);
						DownloadManager.invalidateCacheForUrl(url2, params2);
					} catch (Exception e) {

					}
				}
			}

		};
		pd = ProgressDialog.show(DocumentActivity.this, "",
				getString(R.string.operation_loading));
		CommentItemTask task = new CommentItemTask(responseHandler, getApplicationContext(),
				curr.getIdDir(), true, null);
		task.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1234 && resultCode != RESULT_CANCELED) {
			String visibility = "";
			if (resultCode == 1236) {
				visibility = "P";
			} else if (resultCode == 1235) {
				visibility = "A";
			}

			// Drops two cached responses: the collection list, and the item list of currContentId
			// with range 0 to 200 and metadata "Y". Each invalidation ignores its own failure, and
			// a missing token is only logged.
			try {
				AuthenticationProxy authManager = AuthenticationProxy.getInstance();
				TokenInfo tokenInfo = authManager.getToken();
				String token = tokenInfo.getToken();
				String myId = tokenInfo.getUserId();
				String tipo = "d";
				String isPublic = "Y";
				if (userId.compareTo(myId) == 0) {
					isPublic = "N";
				}
				String url1 = "/resources/ContentSrv/getCollectionByUser";
				Dictionary<String, String> params = new Hashtable<String, String>();
				params.put("idUtente", userId);
				params.put("token", token);
				params.put("tipoContenuto", tipo);
				params.put("tipoOrdinamento", orderBy);
				params.put("limitFrom", "0");
				params.put("limitTo", "100");
				params.put("public", isPublic);
				try {
					DownloadManager.invalidateCacheForUrl(url1, params);
				} catch (Exception e) {
				}
				url1 = "/resources/ContentSrv/getItemListByCollection";
				Dictionary<String, String> params2 = new Hashtable<String, String>();
				params2.put("idRaccolta", currContentId);
				params2.put("token", token);
				params2.put("idUtente", userId);
				params2.put("tipoContenuto", tipo);
				params2.put("tipoOrdinamento", orderBy);
				params2.put("limitFrom", "0");
				params2.put("limitTo", "200");
				params2.put("public", isPublic);
				params2.put("metadata", "Y");

				try {
					DownloadManager.invalidateCacheForUrl(url1, params2);
				} catch (Exception e) {

				}
			} catch (AuthenticationException e) {
				Utils.logError("Errore durante il reperimento del token", e);
			}

			// The row at currentPosition gets the new visibility even when the cache could not be
			// cleared.
			DocumentSeparatedListAdapter currentAdapter = (DocumentSeparatedListAdapter) mListView
					.getAdapter();
			DirectoryElem elem = (DirectoryElem) currentAdapter.getItem(currentPosition);
			elem.setVisibilita(visibility);
			mListView.invalidateViews();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.documents, menu);
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"timcloud_prefs", Context.MODE_PRIVATE);
		String myId = AuthenticationProxy.getSimpleUserId("");
		// The loved-items entry stays only on the signed-in user's own list. The comparison
		// ignores case, and it assumes getSimpleUserId returned a value here.
		if (!myId.equalsIgnoreCase(userId)) {
			menu.removeItem(R.id.menu_love);
		}
		// Grouped as search OR (userId equals "0"). Either condition removes search, and search
		// screens also lose refresh.
		if (getIntent().getBooleanExtra("isFromSearch", false) || userId != null
				&& userId.equals("0")) {
			menu.removeItem(R.id.menu_search);
		}
		if (getIntent().getBooleanExtra("isFromSearch", false)) {
			menu.removeItem(R.id.menu_refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		if (item.getItemId() == R.id.menu_refresh) {
			// Refresh shows the progress dialog, unlike the silent call form of refreshData.
			refreshData(true);
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.menu_search) {
			Intent intent = new Intent(DocumentActivity.this, SearchActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("type", "D");
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_love) {
			// The loved view starts with no current album, and the "loved" extra tells
			// SingleDocCollectionActivity which list to show.
			MediaPlayerSingleton.getInstance().setDocAlbum(null);
			Intent intent = new Intent(DocumentActivity.this,
					SingleDocCollectionActivity.class);
			intent.putExtra("loved", true);
			startActivity(intent);
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
}
