/*
 * Lists the user's loved audio contents, plays them starting from the tapped row, and lets a long
 * press remove one. refreshData runs GetLovedContentsTask with a local handler that stores the
 * result in MediaPlayerSingleton and installs an AudioPlaylistAdapter; onResume calls it while the
 * activity's current index is 3. A tap copies the adapter's items into the player playlist and
 * starts FullPlayerActivity. A long press opens a one-entry dialog. Choosing that entry runs
 * LoveContentTask for the row's content number, and on success removes the row, updates the
 * singleton list and drops the cached loved-contents response. The pd field is shared by the
 * loading and removal flows.
 */
package it.ixdevex.timcloud.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import it.ixdevex.timcloud.task.GetLovedContentsTask;
import it.ixdevex.timcloud.task.LoveContentTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class LovedFragment extends Fragment {
	private View mView;
	private ListView dirsList;
	private AlbumListActivity activity;
	private TextView workInProg;
	/**
	 * Set by refreshData and by the removal flow; each handler dismisses it if it is not null.
	 */
	ProgressDialog pd;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (AlbumListActivity) getActivity();

	}
	@Override
	public void onResume(){
		super.onResume();
		// Reloads on every resume, but only while index 3 is the current one in the activity.
		if(activity != null && activity.getCurrentIndex() == 3){
			refreshData();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fs_music2, null);
		dirsList = (ListView) mView.findViewById(R.id.audioAlbumList);
		dirsList.setOnItemClickListener(audioPlaylistKlick);
		dirsList.setOnItemLongClickListener(audioLongClickListener);
		dirsList.setCacheColorHint(0);
		workInProg = (TextView)mView.findViewById(R.id.textView1);
		workInProg.setVisibility(View.GONE);
		return mView;
	}

	private OnItemClickListener audioPlaylistKlick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter here is the AudioPlaylistAdapter installed by refreshData.
			AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) dirsList.getAdapter();
			//Se parto dalla lista amati, pulisco l'album del player
			MediaPlayerSingleton.getInstance().setAudioAlbum(null);

			ArrayList<FileElem> currentList = adapter.getItemz();


			//Creo una copia della lista
			ArrayList<FileElem> playList = new ArrayList	<FileElem>(currentList);
			//Setto la lista dei preferiti come playlist
			MediaPlayerSingleton.getInstance().setAudioPlaylist(playList);
			// index is the tapped position, which is the same position in the copied playlist;
			// request code 0.
			Intent intent = new Intent(getActivity(), FullPlayerActivity.class);
			intent.putExtra("index", position);
			intent.putExtra("sendPlaylist", true);
			intent.putExtra("fromLoved", true);
			intent.putExtra("showProgress", true);
			startActivityForResult(intent, 0);
		}
	};



	private OnItemLongClickListener audioLongClickListener = new OnItemLongClickListener() {

		public boolean onItemLongClick(
				AdapterView<?> parent, final View view, final int position,
				long id) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService("layout_inflater");
			View layout = inflater.inflate(R.layout.dialog_friends, null);
			// Sets the minimum width to four fifths of the first value from
			// Utils.getDisplayMeasure; for example 1080 gives 864.
			layout.setMinimumWidth(Utils.getDisplayMeasure(activity)[0] * 4 / 5);
			layout.setBackgroundColor(Color.rgb(47, 47, 47));
			CustomDialogAdapter adapter = new CustomDialogAdapter(
					activity.getApplicationContext(), 2);

			// Labels and icons are parallel lists. With one entry, position 0 is the only choice
			// the dialog offers.
			List<String> list1 = new ArrayList<String>();
			List<Integer> list2 = new ArrayList<Integer>();

			list1.add(getString(R.string.unlove_item));
			list2.add(new Integer(R.drawable.unlove));

			adapter.setDataAndResources(list1, list2);

			final ListView list = (ListView) layout.findViewById(R.id.listView1);
			list.setAdapter(adapter);
			LinearLayout lineLayout = (LinearLayout) layout
					.findViewById(R.id.lineLayout);
			lineLayout.setVisibility(View.VISIBLE);
			TextView tv = (TextView) layout.findViewById(R.id.textView1);
			tv.setVisibility(View.VISIBLE);
			tv.setText(getString(R.string.operation_dialog_title));

			// Kept final so the item listener below can dismiss it.
			final AlertDialog dialog = new CustomAlertDialog.Builder(getActivity(),
					android.R.style.Theme_Panel).create();
			dialog.setView(layout);
			dialog.show();

			list.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(final AdapterView<?> parent,
						final View view, int pos, long itemId) {
					// The dialog closes before any work starts, whichever row was tapped.
					dialog.dismiss();
					if (pos == 0){//Rimuovo da amati
						// The adapter is read again when the choice is made, not when the long
						// press happened.
						final AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) dirsList.getAdapter();
						// This is the adapter's own list, so removing from it changes the rows
						// once the adapter is notified.
						final ArrayList<FileElem> currData = adapter.getItemz();

						//Chiamo il servizio per rimuovere dai preferiti
						final Handler h = new Handler(){
							public void handleMessage(Message msg) {
								if(pd != null){
									pd.dismiss();
								}
								// arg1 1 means the content was removed; any other value is an
								// error whose text is in obj.
								final int flag = msg.arg1;
								switch (flag) {
								case 1:
									//Successo. Rimuovo la canzone dalla lista
									currData.remove(position);
									adapter.notifyDataSetChanged();
									//Ho eliminato un elemento con successo. Aggiorno la lista
									MediaPlayerSingleton.getInstance().setLovedMusicPlaylist(currData);
									if (currData.size() == 0){
										workInProg.setVisibility(View.VISIBLE);
									}
									//Invalido la cache della lista di amati
									try {
										// These parameters must match the cached request whose
										// response is dropped; "a" and "d" are the same values
										// refreshData passes to GetLovedContentsTask. Any
										// exception here is ignored, and the row is already
										// removed.
										String token = AuthenticationProxy.getSimpleToken();
										String url = "/resources/ContentSrv/getLovedContents";
										String tipo = "a";
										String ordinamento = "d";
										int limitFrom = 0;
										int limitTo = 200;
										String metadata = "Y";
										Dictionary<String, String> requestParams = new Hashtable<String, String>();
										requestParams.put("token", token);
										requestParams.put("tipoContenuto", tipo);
										requestParams.put("tipoOrdinamento", ordinamento);
										requestParams.put("limitFrom", String.valueOf(limitFrom));
										requestParams.put("limitTo", String.valueOf(limitTo));
										requestParams.put("metadata", metadata);
										DownloadManager.invalidateCacheForUrl(url, requestParams);
									} catch (Exception e) {
									}

									break;

								default:
									AlertDialog.Builder builder;
									builder = new AlertDialog.Builder(LovedFragment.this.getActivity());
									// Shows the error text from obj in a dialog that can be
									// cancelled.
									builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
									.setMessage((String) msg.obj)
									.setCancelable(true)
									.setNegativeButton(
											R.string.albumlistactivity_errore_msg_but,
											new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog,
														final int id) {
													dialog.cancel();
												}
											});
									final AlertDialog alert = builder.create();
									alert.show();

									break;
								}
							}

						};

						// Shown before the task starts; h dismisses it when the result arrives.
						pd = ProgressDialog.show(activity,
								null,
								getString(R.string.operation_loading));

						// Sends the content number of the long-pressed row; the result comes back
						// to h.
						LoveContentTask task = new LoveContentTask(
								h,
								activity,
								currData.get(position).getContentNumber());
						task.execute();
					}
				}
			});
			// Returning true reports the long press as consumed.
			return true;
		}
	};


	public void refreshData(){
		// The refresh menu item is hidden while this list is shown.
		activity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_refresh, View.GONE);

		Handler loveHandler = new Handler(){
			public void handleMessage(Message msg) {
				if(pd != null){
					pd.dismiss();
				}
				// A positive arg1 means obj holds the loaded list; zero or a negative value means
				// obj holds an error message.
				if (msg.arg1 > 0){
					ArrayList<FileElem> currData = (ArrayList<FileElem>) msg.obj;
					//Ho recuperato i dati. Se e' vuota faccio apparire la stringa di messaggio
					//Salvo in MediaPlayerSingleton
					MediaPlayerSingleton.getInstance().setLovedMusicPlaylist(currData);
					// An empty result shows the placeholder with the "no loved items" text instead
					// of an empty list.
					if (currData.size() == 0){
						workInProg.setVisibility(View.VISIBLE);
						workInProg.setText(R.string.albumlistactivity_loved_empty);
					}
					else
						workInProg.setVisibility(View.GONE);

					// A new adapter is built from the loaded list each time the data loads.
					AudioPlaylistAdapter adapter = new AudioPlaylistAdapter(activity.getApplicationContext(), R.string.app_name, currData, false);
					dirsList.setAdapter(adapter);
				}
				else {
					//Errore: mando un alert
					//Se la lista ha gia' elementi non mostro il messaggio di lista vuota
					AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) dirsList.getAdapter();
					// On error, any rows already shown stay, without the empty-list text; the text
					// appears only when there are no rows.
					if (adapter != null && adapter.getCount() > 0){

					}
					else{
						workInProg.setVisibility(View.VISIBLE);
						workInProg.setText(R.string.albumlistactivity_loved_empty);
					}
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(LovedFragment.this.getActivity());
					builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
					.setMessage((String) msg.obj)
					.setCancelable(true)
					.setNegativeButton(
							R.string.albumlistactivity_errore_msg_but,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int id) {
									dialog.cancel();
								}
							});
					final AlertDialog alert = builder.create();
					alert.show();
				}

			}
		};
		// Shown before the task starts; loveHandler dismisses it.
		pd = ProgressDialog.show(activity, null, getString(R.string.operation_loading));
		// Uses the same "a" and "d" values as the cache key that the removal flow invalidates.
		GetLovedContentsTask task = new GetLovedContentsTask(loveHandler, activity.getApplicationContext(), "a", "d", true);
		task.execute();
	}
}
