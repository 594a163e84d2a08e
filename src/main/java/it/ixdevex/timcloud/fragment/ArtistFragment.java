/*
 * Shows a list of artist names loaded in the background and opens an album search for the artist
 * the user taps. refreshData shows a progress dialog and starts GetArtistsTask with artistHandler.
 * The handler dismisses the dialog and, depending on msg.arg1, turns the names into DirectoryElem
 * rows, sorts them through ListItemContainer and installs an adapter built by
 * activity.makeAdapter. artistList keeps the last loaded names, so refreshData(false) does not
 * reload them. onCreateView must run before refreshData or the handler, because both use dirsList
 * and workInProg.
 */
package it.ixdevex.timcloud.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.AlbumListActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.listutilities.ListItemContainer;
import it.ixdevex.timcloud.listutilities.SeparatedListAdapter;
import it.ixdevex.timcloud.task.GetArtistsTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Map;

public class ArtistFragment extends Fragment {
	private View mView;
	private ListView dirsList;
	private AlbumListActivity activity;
	private TextView workInProg;
	/**
	 * Filled only by a case 1 message. It stays null until then, and it decides whether
	 * refreshData reloads and whether an error shows the placeholder text.
	 */
	ArrayList<String> artistList;
	/**
	 * Created by refreshData; artistHandler dismisses it on every message it receives.
	 */
	ProgressDialog pd;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an AlbumListActivity, otherwise this cast throws ClassCastException.
		activity = (AlbumListActivity) getActivity();
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fs_music2, null);
		dirsList = (ListView) mView.findViewById(R.id.audioAlbumList);
		dirsList.setOnItemClickListener(audioPlaylistKlick);
		// A transparent cache colour hint lets the list background show through while scrolling.
		dirsList.setCacheColorHint(0);
		workInProg = (TextView)mView.findViewById(R.id.textView1);
		// Hidden until a handler message shows whether the list is empty.
		workInProg.setVisibility(View.GONE);
		return mView;
	}

	private OnItemClickListener audioPlaylistKlick = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			//Recupero l'artista selezionato
			DirectoryElem curr = (DirectoryElem)parent.getItemAtPosition(position);
			// The handler sets the album name to the artist name, so this value is the artist
			// shown in the row.
			String albumName = curr.getNomeAlbum();
			//Salvo l'album nella classe singleton
			MediaPlayerSingleton.getInstance().setTmpAudioAlbum(curr);
			MediaPlayerSingleton.getInstance().setAudioIsMine(true);

			// Reopens AlbumListActivity in search mode, with type 2 and the artist name as the
			// search string.
			Intent intent = new Intent(getActivity(), AlbumListActivity.class);
			intent.putExtra("userId", activity.userId);
			intent.putExtra("type", 2);
			intent.putExtra("isFromSearch", true);
			intent.putExtra("searchString", albumName);
			startActivity(intent);
			// Clears the directory data held by Utils after the new activity has been started.
			Utils.setDirectoryData(null);
		}
	};


	private Handler artistHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			synchronized (this) 
			{
				synchronized (this)
				{
					pd.dismiss();
					Map<String, ArrayList<DirectoryElem> > sortedContacts ;
					ListItemContainer<DirectoryElem> listdata = new ListItemContainer<DirectoryElem>();

					// arg1 1 carries the list of names in obj and 2 shows an empty list with the
					// placeholder. Any other value is an error whose text, possibly null, is in
					// obj.
					switch (msg.arg1) {
					case 1:
						artistList = (ArrayList<String>) msg.obj;
						if(artistList != null){
							// Each name becomes one row whose title and album name are both that
							// name; for example ["Blur", "Abba"] gives two rows.
							for (int i=0; i<artistList.size(); i++){
								DirectoryElem elem = new DirectoryElem(activity.getApplicationContext());
								elem.setTitle( artistList.get(i));
								elem.setNomeAlbum( artistList.get(i));
								listdata.addData(elem);
							}
						}
						sortedContacts =listdata.getSortedData();
						SeparatedListAdapter artist_adapter = activity.makeAdapter(sortedContacts);
						artist_adapter.hasPhoto = false;
						artist_adapter.hasLock = false;
						dirsList.setAdapter(artist_adapter);
						workInProg.setVisibility(View.GONE);

						break;

					case 2:
						// listdata is still empty here, so the list is cleared.
						sortedContacts =listdata.getSortedData();
						SeparatedListAdapter adapter = activity.makeAdapter(sortedContacts);
						adapter.hasPhoto = false;
						adapter.hasLock = false;
						dirsList.setAdapter(adapter);
						workInProg.setVisibility(View.VISIBLE);
						break;


					default:
						// The placeholder appears only if no names were loaded before; the rows
						// are still replaced below by an empty adapter.
						if (artistList == null || artistList.size() == 0){
							workInProg.setVisibility(View.VISIBLE);
						}
						final String msgTxt = (String) msg.obj;
						activity.runOnUiThread(new Runnable() {
							public void run() 
							{
								// No dialog is shown in offline mode, and a null message falls
								// back to the "no files" string.
								if (!Utils.isOfflineMode()){
									try {
										String mex = msgTxt;
										if (msgTxt == null){
											mex = getString(R.string.albumlistactivity_no_file_cartelle);
										}
										AlertDialog.Builder builder = new AlertDialog.Builder(ArtistFragment.this.getActivity());
										builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
										.setMessage(mex)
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
									} catch (Exception e) 
									{
										// Any failure while building or showing the dialog is
										// printed and ignored.
										e.printStackTrace();
									}
								}
							}
						});
						sortedContacts =listdata.getSortedData();
						SeparatedListAdapter artist_adapter2 = activity.makeAdapter(sortedContacts);
						artist_adapter2.hasPhoto = false;
						artist_adapter2.hasLock = false;
						dirsList.setAdapter(artist_adapter2);

						break;
					}
				}
			}
		}
	};


	public void refreshData(boolean force) {
		activity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_refresh, View.VISIBLE);
		workInProg.setVisibility(View.GONE);
		// Loads only when nothing has been cached yet or a reload is forced.
		if (artistList == null || force){

			pd = ProgressDialog.show(getActivity(),
					"",
					getString(R.string.albumlistactivity_loading), true);
			GetArtistsTask task = new GetArtistsTask(artistHandler, activity.getApplicationContext(),activity.userId);
			task.execute();
		}
	}
}
