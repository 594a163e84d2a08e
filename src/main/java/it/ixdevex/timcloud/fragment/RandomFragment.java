/*
 * Loads a friend's audio tracks into a list through a background task whose result comes back to a
 * Handler, and opens a tapped track in the full player with the whole list as the playlist.
 * refreshData shows a progress dialog and starts the load; the handler dismisses it and fills the
 * list or shows the empty/error label. When the signed-in user is the one whose list is shown, a
 * long press offers loving or unloving the track, calls the server, then updates the shared loved
 * playlist and drops a cached request. onCreate must run before onCreateView and refreshData,
 * since both read activity, and refreshData needs the views that onCreateView creates.
 */
package it.ixdevex.timcloud.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.AlbumListActivity;
import it.ixdevex.timcloud.FullPlayerActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.adapter.AudioPlaylistAdapter;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.task.GetItemsByFriendTask;
import it.ixdevex.timcloud.task.LoveContentTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class RandomFragment extends Fragment {

	/**
	 * Set in onCreate by casting the host, so this fragment can only live inside an
	 * AlbumListActivity, whose userId selects whose tracks are loaded.
	 */
	private AlbumListActivity activity;
	/**
	 * View
	 */
	private View mView;
	private ListView dirsList;

	/**
	 * Shared by the track load and the love operation: each assigns it just before starting its
	 * task, and that task's handler dismisses it.
	 */
	ProgressDialog pd;

	/**
	 * Starts empty and is replaced by the handler on a successful load, so positions from the
	 * ListView index into it.
	 */
	private ArrayList<FileElem> musicList=new ArrayList<FileElem>();
	/**
	 * Label shown when a load returns no tracks or fails.
	 */
	private TextView workInProg;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// collego l'activity
		activity = (AlbumListActivity) getActivity();

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fs_music2, null);
		dirsList = (ListView) mView.findViewById(R.id.audioAlbumList);

		dirsList.setOnItemClickListener(audioPlaylistKlick);

		//verifico se l'amico connesso è colui che sta visualizzando la playlist
		activity.getApplicationContext().getSharedPreferences("timcloud_prefs", Activity.MODE_PRIVATE);
		String myId=AuthenticationProxy.getSimpleUserId("");

		// The long-press menu is attached only when the signed-in id equals the viewed user's id,
		// ignoring case, so other users can only tap tracks.
		if (myId.equalsIgnoreCase(activity.userId))
			dirsList.setOnItemLongClickListener(audioLongClickListener);

		// A transparent cache colour hint keeps list rows from flashing a solid background while
		// scrolling.
		dirsList.setCacheColorHint(0);

		workInProg = (TextView) mView.findViewById(R.id.textView1);
		workInProg.setVisibility(TextView.GONE);

		return mView;
	}

	/*
	 * Listener sul tap di un brano
	 */

	private AdapterView.OnItemClickListener audioPlaylistKlick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			MediaPlayerSingleton.getInstance().setAudioAlbum(null);

			// The player gets a copy, so its playlist is a separate list from the one behind the
			// adapter.
			ArrayList<FileElem> currentList = new ArrayList<FileElem>(musicList);
			MediaPlayerSingleton.getInstance().setAudioPlaylist(currentList);

			Intent intent = new Intent(getActivity(), FullPlayerActivity.class);
			// Because the adapter was built from musicList, the tapped position is also the
			// track's index in the playlist copy.
			intent.putExtra("index", position);
			intent.putExtra("showProgress", true);
			intent.putExtra("sendPlaylist", true);
			startActivity(intent);

		}
	};

	/*
	 * Listener sul long tap di un brano
	 */
	private AdapterView.OnItemLongClickListener audioLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> av, final View view, int position, long id) {

			// Tracks are matched by content number, not object identity: if the loved list holds
			// content numbers 7 and 12 and the pressed track is 12, trovato becomes true and the
			// menu offers unlove.
			boolean trovato = false;
			final FileElem el = musicList.get(position);
			// verifico se è presente nella lista dei brani amati
			ArrayList<FileElem> love_list = MediaPlayerSingleton.getInstance().getLovedMusicPlaylist();
			for (int i = 0; i < love_list.size(); i++) {
				FileElem element = love_list.get(i);
				String currentSongId = element.getContentNumber();
				if (currentSongId.equals(el.getContentNumber())) {
					trovato = true;
					break;
				}

			}

			// creo un popup
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_friends, null);

			// The popup is four fifths of the display width, e.g. 864 pixels on a 1080-pixel-wide
			// screen.
			layout.setMinimumWidth(Utils.getDisplayMeasure(activity)[0] * 4 / 5);
			layout.setBackgroundColor(Color.rgb(47, 47, 47));

			CustomDialogAdapter adapter = new CustomDialogAdapter(activity.getApplicationContext(), 2);

			List<String> list1 = new ArrayList<String>();
			List<Integer> list2 = new ArrayList<Integer>();

			// The dialog has a single row whose label and icon depend on whether the track is
			// already loved.
			if (trovato) {
				list1.add(getString(R.string.unlove_item));
				list2.add(new Integer(R.drawable.unlove));
			} else {
				list1.add(getString(R.string.love_item));
				list2.add(new Integer(R.drawable.love));
			}

			adapter.setDataAndResources(list1, list2);
			ListView list = (ListView) layout.findViewById(R.id.listView1);
			list.setAdapter(adapter);

			LinearLayout ll = (LinearLayout) layout.findViewById(R.id.lineLayout);
			ll.setVisibility(LinearLayout.VISIBLE);

			TextView tv = (TextView) layout.findViewById(R.id.textView1);
			tv.setVisibility(TextView.VISIBLE);
			tv.setText(getString(R.string.operation_dialog_title));

			final AlertDialog dialog = new CustomAlertDialog.Builder(getActivity(), android.R.style.Theme_Panel).create();
			dialog.setView(layout);
			dialog.show();

			// Captured as a final flag so the handler below knows, after the server replies,
			// whether to add or remove the track.
			final boolean isLoveOperation = trovato ? false : true;

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					dialog.dismiss();

					// Position 0 is the only row in the dialog's list.
					if (pos == 0) {
						// operazione per amare o non amare una canzone

						Handler h = new Handler() {
							@Override
							public void handleMessage(Message msg) {

								// Guarded because pd is shared and could be null.
								if (pd != null)
									pd.dismiss();

								// The task reports success with arg1 equal to 1; any other value
								// is treated as a failure whose text is in msg.obj.
								if (msg.arg1 == 1) {
									// ok !
									// aggiorno la lista dei brani amati

									ArrayList<FileElem> love_list = MediaPlayerSingleton.getInstance().getLovedMusicPlaylist();

									// Removal searches by content number, since the loved list may
									// hold a different object for the same track; when no match is
									// found index stays -1 and nothing is removed.
									if (!isLoveOperation) {
										// bisogna togliere l'elemento
										int index = -1;
										for (int i = 0; i < love_list.size(); i++) {
											FileElem curr = love_list.get(i);
											if (curr.getContentNumber().equals(el.getContentNumber())) {
												// trovato !
												index = i;
												break;
											}
										}
										if (index >= 0)
											love_list.remove(index);

									} else
										love_list.add(el);

									// Forces the visible rows to redraw after the loved list
									// changes.
									dirsList.invalidateViews();
									MediaPlayerSingleton.getInstance().setLovedMusicPlaylist(love_list);

									try {
										// invalido la cache dei brani amati

										String token = AuthenticationProxy.getSimpleToken();
										String tipo = "a";
										String invalidUrl = "/resources/ContentSrv/getLovedContents";

										Dictionary<String, String> requestParams = new Hashtable<String, String>();
										requestParams.put("token", token);
										requestParams.put("tipoContenuto", tipo);
										requestParams.put("tipoOrdinamento", "d");
										requestParams.put("limitFrom", "0");
										requestParams.put("limitTo", "200");
										requestParams.put("metadata", "Y");
										// Drops the cached loved-contents response identified by
										// this URL and these parameters, so the next fetch goes
										// back to the server instead of returning the old list.
										DownloadManager.invalidateCacheForUrl(invalidUrl, requestParams);

									} catch (Exception e) {
									}

								} else {
									// errore: mostro un messaggio

									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(R.string.albumlistactivity_errore_msg_tit).setMessage(((String) msg.obj)).setCancelable(true)
											.setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
									AlertDialog alert = builder.create();
									alert.show();
								}
							}
						};

						// chiamo il server per l'operazione sul contenuto
						// coinvolto
						pd = ProgressDialog.show(activity, null, getString(R.string.operation_loading));
						LoveContentTask task = new LoveContentTask(h, activity, el.getContentNumber());
						task.execute();

					}

				}
			});

			// Returning true reports the long press as consumed.
			return true;
		}
	};

	/*
	 * Handler per la lista dei brani
	 */

	private Handler getAudioFiles = new Handler() {
		public void handleMessage(Message message) {

			// No null check here: this relies on refreshData having created pd before starting the
			// task.
			pd.dismiss();

			// Result codes: 1 means tracks in message.obj, 2 means the friend has none, and any
			// other value is an error whose text is in message.obj.
			switch (message.arg1) {
			case 1:
				Utils.log(">>>> get corretamente");
				workInProg.setVisibility(TextView.GONE);
				ArrayList<FileElem> data = (ArrayList<FileElem>) message.obj;
				Utils.log("dir caricate:" + data.size());

				
				// musicList becomes the same list given to the adapter, keeping tap positions and
				// playlist indexes aligned.
				musicList=data;
				
				AudioPlaylistAdapter adapter = new AudioPlaylistAdapter(activity.getApplicationContext(), R.string.app_name, data, false);
				dirsList.setAdapter(adapter);
				break;
			case 2:
				Utils.log(">>>> get corretamente zero elems");
				// An empty adapter clears any rows from an earlier load before the label is shown.
				AudioPlaylistAdapter adapter2 = new AudioPlaylistAdapter(activity.getApplicationContext(), R.string.app_name, new ArrayList<FileElem>(), false);
				dirsList.setAdapter(adapter2);
				workInProg.setVisibility(TextView.VISIBLE);
				break;
			default:
				workInProg.setVisibility(TextView.VISIBLE);
				Utils.log(">>>> Errore get albums");
				final String msgTxt = (String) message.obj;

				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The error dialog is built on the UI thread through the activity.
						buildErrorMessage(msgTxt);
					}
				});

				// On error the list is emptied as well, so no stale rows remain under the error
				// label.
				AudioPlaylistAdapter adapter3 = new AudioPlaylistAdapter(activity.getApplicationContext(), R.string.app_name, new ArrayList<FileElem>(), false);
				dirsList.setAdapter(adapter3);
			}
		}

		private void buildErrorMessage(final String msgTxt) {
			// No dialog is shown in offline mode; a null message falls back to the generic
			// no-files text.
			if (!Utils.isOfflineMode()) {
				try {
					String s = msgTxt != null ? msgTxt : getString(R.string.albumlistactivity_no_file_cartelle);

					AlertDialog.Builder builder = new AlertDialog.Builder(RandomFragment.this.getActivity());
					builder.setTitle(R.string.albumlistactivity_errore_msg_tit).setMessage(s).setCancelable(true)
							.setNegativeButton(R.string.albumlistactivity_errore_msg_but, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Effettua l'aggiornamento dei dati
	 */
	public void refreshData() {
		// Makes the refresh action visible in the action bar while this list is in use.
		activity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_refresh, View.VISIBLE);

		workInProg.setVisibility(TextView.GONE);
		pd = ProgressDialog.show(getActivity(), "", getString(R.string.albumlistactivity_loading), true);

		// The result is delivered to getAudioFiles, which dismisses pd and fills the list for
		// activity.userId.
		GetItemsByFriendTask task = new GetItemsByFriendTask(getAudioFiles, activity.getApplicationContext(), activity.userId, "A", "20");
		task.execute();

	}
}
