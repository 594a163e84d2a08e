/*
 * Shows a user's audio collections in a sectioned list drawn over a rendered background, and runs
 * every action on a single collection. On creation it reuses the list cached by
 * Utils.getDirectoryData or starts a fetch. GetCollectionByUserTask replies reach feedHandler. In
 * search mode, SearchTask replies reach searchHandler, which starts one
 * GetContentsByAlbumAndArtistTask per track; musicHandler counts those replies down before
 * manageMusicSearch groups the tracks into albums. A tap hands the chosen album to
 * AudioPlaylistActivity through MediaPlayerSingleton, and a long tap opens a menu built by
 * createActionItems whose row index the long-click listener maps back to an action. The actions
 * share the progress dialog pd, and most success handlers patch the shown DirectoryElem and
 * invalidate the DownloadManager cache entry for the collection list.
 */
package it.ixdevex.timcloud.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetec.app.App;
import com.lanbetec.media.GridLayer;
import com.lanbetec.media.GridLayoutInterface;
import com.lanbetec.media.RenderView;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.AlbumListActivity;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.PrivacyActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SendContentActivity;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.listutilities.ListItemContainer;
import it.ixdevex.timcloud.listutilities.SeparatedListAdapter;
import it.ixdevex.timcloud.mediaimport.ImportDbAdapter;
import it.ixdevex.timcloud.task.CommentItemTask;
import it.ixdevex.timcloud.task.DeleteItemTask;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.GetContentsByAlbumAndArtistTask;
import it.ixdevex.timcloud.task.GetItemListAlbumTask;
import it.ixdevex.timcloud.task.LikeNotLikeTask;
import it.ixdevex.timcloud.task.RenameItemTask;
import it.ixdevex.timcloud.task.RequestItemTask;
import it.ixdevex.timcloud.task.SearchTask;
import it.ixdevex.timcloud.util.DirectoryIDComparator;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Must be hosted by AlbumListActivity: onCreate casts getActivity() to it, and most methods read
 * its public fields such as userId, mFromSearch, isPaused and bgCount, or call its makeAdapter to
 * build the list adapter.
 */
public class AlbumFragment extends Fragment{
	 
	
	/**
	 * Set once in onCreate, so every method and handler below relies on onCreate having run first.
	 */
	private AlbumListActivity activity;
	private View mView;
	private ListView dirsList;
	/**
	 * True when onCreate found a cached collection list; onCreateView then fills the list at once
	 * instead of waiting for feedHandler.
	 */
	private boolean hasData;
	/**
	 * Adapter position of the collection last acted on from the own-music menu. It is assigned
	 * after the chosen action has started its task, and the rename, delete and visibility result
	 * handlers run later and read the adapter item at this position.
	 */
	private int currentPosition;
	/**
	 * Empty-list message, made visible when a fetch or search yields no collections.
	 */
	private TextView workInProg;

	/**
	 * Id of the collection whose visibility is being changed, kept so onActivityResult can
	 * invalidate that collection's cached item list.
	 */
	private String currContentId;
	/**
	 * Id of the collection whose cover is being picked. It is stored before the image chooser is
	 * launched through the activity with request code 10, so the result arrives at the activity
	 * rather than at this fragment.
	 */
	public String currentNumber;
 	/**
 	 * Collections currently shown. feedHandler compares new replies against it, and the list is
 	 * published through Utils.setDirectoryData so a later onCreate can reuse it.
 	 */
 	public ArrayList<DirectoryElem> currListElem;
    /**
     * Sort order passed to every GetCollectionByUserTask started here.
     */
    private String orderBy="d";
    
	/**
	 * One progress dialog shared by all operations. Starting an operation replaces it, and each
	 * handler dismisses whichever dialog is current.
	 */
	ProgressDialog pd; //progressDialog
	
    //managing simple and advanced ricerca 
	private int albumArtistCount;
	/**
	 * Together with albumArtistCount, counts outstanding GetContentsByAlbumAndArtistTask replies:
	 * albumArtistCount for replies whose arg2 is 1, this one for all others. Whichever reaches
	 * zero first triggers manageMusicSearch for its list.
	 */
	private int albumArtistCountCache;
	/**
	 * Tracks gathered from search replies flagged arg2 == 1; musicListCache gathers those with any
	 * other arg2. searchHandler clears both lists before starting a new round of lookups.
	 */
	private ArrayList<FileElem> musicList = new ArrayList<FileElem>();
	private ArrayList<FileElem> musicListCache = new ArrayList<FileElem>();

	//per la gallery
	private GridLayer bgLayer;
	/**
	 * Created in onCreateView and shut down in onDestroy; manageBgThumb and updateBg draw covers
	 * through it and bgLayer.
	 */
	private RenderView mRenderView;
    private App mApp;
	/**
	 * CLICK BREVE SU OGNI ALBUM
	 */
	private AdapterView.OnItemClickListener audioPlaylistKlick=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Utils.log(">>> file click event (audioPlaylistKlick)");
			Intent i;
			//info raccolta selezionata!
			DirectoryElem curr= (DirectoryElem) parent.getItemAtPosition(position);
			String albumName = curr.getNomeAlbum();
			// In search mode the tracks for the tapped album come from the map built by
			// manageMusicSearch, keyed by album name. When the name has no entry, the album
			// element itself is handed over in place of a track list.
			if (activity.mFromSearch){
				//creare sigleton musica e prendere la lista per quel nome di album
				MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
				HashMap<String, ArrayList<FileElem>> searchMap = Utils.getMusicSearchMap();
				ArrayList<FileElem> search_list = searchMap.get(albumName);
				medias.setTmpAudioPlaylist(search_list);
				if (search_list == null)
					medias.setTmpAudioAlbum(curr);
				else
					medias.setTmpAudioAlbum(null);

		 	    // The search path starts the playlist without expecting a result, while the normal
		 	    // path below starts it through the hosting activity with request code 0, so any
		 	    // result goes to the activity.
		 	    i = new Intent(getActivity(),AudioPlaylistActivity.class);
		 	    i.putExtra("userId", activity.userId);
		 	    i.putExtra("sendPlaylist", false);
		 	    i.putExtra("isFromSearch", true);
		 	    startActivity(i);
			}
			else{
				//l'activity successiva recupera da singleton l'audio album
				MediaPlayerSingleton.getInstance().setTmpAudioAlbum(curr);
				MediaPlayerSingleton.getInstance().setAudioIsMine(true);
				// Records on the activity which album was opened.
				activity.currIdAudioAlbum = curr.getIdDir();
				//per evitare possibile errore
				MediaPlayerSingleton.getInstance().setTmpAudioPlaylist(null);

				i = new Intent(getActivity(),AudioPlaylistActivity.class);
				i.putExtra("userId", activity.userId);
				
				activity.startActivityForResult(i, 0);
			}
		}
	};

	private AdapterView.OnItemLongClickListener audioLongClickListener = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {


			// The menu exists only outside search mode; in search mode the method still returns
			// true, so the long tap is consumed and nothing opens.
			if (!activity.mFromSearch){

				final DirectoryElem curr= (DirectoryElem) parent.getItemAtPosition(position);
				// The title decides which of the two menus is shown. The same comparison is made
				// in createActionItems, so the row index decoded below refers to the same menu
				// that was built.
				final String currTit= activity.getActionBarHelper().getTitle();

				LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = factory.inflate(R.layout.dialog_friends, null);

				// Makes the dialog four fifths of the display width, taking element 0 of
				// Utils.getDisplayMeasure as the width.
				layout.setMinimumWidth(Utils.getDisplayMeasure(getActivity())[0]*4/5); 
				layout.setBackgroundColor(Color.rgb(47, 47, 47));
				CustomDialogAdapter adapter = createActionItems(curr);

				ListView list = (ListView) layout.findViewById(R.id.listView1);
				list.setAdapter(adapter);
				LinearLayout lin = (LinearLayout) layout.findViewById(R.id.lineLayout);
				lin.setVisibility(View.VISIBLE);
				TextView tv = (TextView) layout.findViewById(R.id.textView1);
				tv.setVisibility(View.VISIBLE);


				// The dialog is created before the row listener is attached, so that the listener
				// can capture it and dismiss it first thing on any tap.
				final AlertDialog dialog= new CustomAlertDialog.Builder(getActivity(), android.R.style.Theme_Panel).create();

				dialog.setView(layout);
				tv.setText(getString(R.string.operation_dialog_title));
				dialog.show();

				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos,
							long id) {
						dialog.dismiss();

						if (currTit.equals(getString(R.string.audioplaylistactivity_la_mia_musica))){

							// The default collection id falls back to "0" when unset, which makes
							// it equal to the id of the collection that also loses the like rows.
							SharedPreferences prefs = activity.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
							String defId = prefs.getString("defaultCollectionID", "0");

							// The two shifts turn a tapped row into the full menu order 0 to 11
							// used below, because createActionItems leaves rows out. For the
							// default collection, rename, delete and the comment rows are absent.
							// The first shift of 2 applies when like and not-like were left out,
							// which createActionItems does when the id is "0". Example: tap 2
							// becomes 4 (visibility), tap 3 becomes 5 and then 7 (show ID), and
							// tap 4 becomes 6 and then 8 (cover).
							if ("0".equals(curr.getIdDir())){
								//caso di raccolta di default per la musica
								pos+=2;
							}

							// Rows at index 4 or lower sit before the left-out rename and delete
							// rows, so only taps past visibility need the second shift.
							if (defId.equals(curr.getIdDir()) && pos > 4){
								//escludo rinomina ed elimina
								pos+=2;
							}


							// Suggest passes request type 1 and give passes 0 to manageGiveItem,
							// which forwards the value to SendContentActivity.
							if(pos==0)
								//mi piace like
								manageLikeNotLike(curr, true);
							else if (pos==1)
								//non mi piace notlike
								manageLikeNotLike(curr, false);
							else if (pos==2){
								//consiglia
								manageGiveItem(curr.getIdDir(), 1);
							}else if (pos==3){
								//regala
								manageGiveItem(curr.getIdDir(), 0);
							}

							// A separate if chain handles the rows past the first four; each index
							// from 4 to 11 maps to exactly one action.
							if (pos==4)
								//cambia pubblico
								manageVisibility(curr.getIdDir(),curr.getVisibilita());
							else if (pos==5)
								//rinomina
								manageRenameItem(curr.getIdDir(),curr.getNomeAlbum());
							else if(pos==6){
								//elimina

								ImportDbAdapter adapter = new ImportDbAdapter(activity.getApplicationContext());
								// Blocks deletion of the collection that music import is writing
								// to: when its id matches music_import_id and the stored import
								// state is 1, an error is shown and the method returns before
								// currentPosition is updated.
								adapter.openReadOnly();
								String importId = prefs.getString("music_import_id", "0");
								int state = Integer.valueOf(adapter.getPreference("music_import_state", "0"));
								adapter.close();

								if (importId.equals(curr.getIdDir()) && state == 1){
									//mostro errore
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(R.string.albumlistactivity_errore_msg_tit).setMessage(R.string.media_collection_id_messagge).setNegativeButton(R.string.content_delete_cancel, null);
									builder.show();
									return;
								}
								else{
									// Any other collection asks for confirmation, and only the
									// positive button calls manageDeleteItem.
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(R.string.content_delete_tit).setMessage(R.string.collection_delete_txt).setNegativeButton(R.string.content_delete_cancel, null);
									builder.setPositiveButton(R.string.content_delete_ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											manageDeleteItem(curr.getIdDir()) ;
										}
									}).show();
								}

							}
							else if (pos==7){
								//mostra id
								manageShowID(curr.getIdDir());
							}
							else if (pos==8){
								//imposta come copertina
								manageSetCover(curr.getIdDir(),curr.getNomeAlbum());
							}
							else if (pos==9){
								//commenta
								manageCommentItem(curr);

							}
							else if (pos==10){
								//vedi commento
								if (curr.getDescription() != null){
									// Both menus offer view comment only when a description
									// exists, so the else branch is reached only if the
									// description changed after the menu was built.
									Toast.makeText(activity.getApplicationContext(), curr.getDescription(), Toast.LENGTH_LONG).show();
								}
								else {
									Toast.makeText(activity.getApplicationContext(), "Nessun commento inserito", Toast.LENGTH_LONG).show();
								}
							}
							else if (pos==11){
								//rimuovi commento
								manageRemoveComment(curr);
							}

							// Uses the long-tapped position, not the decoded menu index, because
							// the result handlers look the collection up in the list adapter.
							currentPosition = position;
						}
						else{
							//codice per gli altri elementi

							Handler responseHandler = new Handler(){ 
								@Override 
								public void handleMessage(Message msg){ 

									if (AlbumFragment.this.pd != null)
										AlbumFragment.this.pd.dismiss();

									if (msg.arg1 == 0)
										buildErrorMessage((String) msg.obj);
									else 
										Toast.makeText(activity.getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
								} 
							}; 

							if (pos==0)
								//mi piace like //ilike
								manageLikeNotLike(curr, true);
							else if(pos==1)
								//non mi piace notlike  //inolike
								manageLikeNotLike(curr, false);
							else if (pos==2){
								//lo voglio //iwantit
								AlbumFragment.this.pd = ProgressDialog.show(getActivity(), null, getString(R.string.operation_loading));
								// The request is sent for this collection with type "A", and its
								// reply comes to responseHandler above.
								RequestItemTask task = new RequestItemTask(responseHandler,activity.getApplicationContext(),curr.getIdDir(),true,"A"); 
								task.execute(); 
							}
							else if (pos==3)
								//mostra id //viewitemid
								manageShowID(curr.getIdDir());
							else if (pos==4){
								//vedi commento //viewcomment
								if (curr.getDescription() != null){
									Toast.makeText(activity.getApplicationContext(), curr.getDescription(), Toast.LENGTH_LONG).show();
								}
								else {
									Toast.makeText(activity.getApplicationContext(), "Nessun commento inserito", Toast.LENGTH_LONG).show();
								}
							}

						}
					}
				});


			}

			return true;
		}
	};


	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		// Updated by onScroll with the first visible adapter position; onScrollStateChanged uses
		// it to pick the row whose cover becomes the background.
		int firstVisibleIndex = 0;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			Utils.log("OnScrollState: state = "+scrollState+" firstItem = "+firstVisibleIndex);
			// Once the list stops being dragged by touch, the row after the first visible one is
			// taken. If that row is not a DirectoryElem, such as a section header, the next row is
			// used instead. Example: first visible 3, row 4 a header, so row 5's thumbnail is
			// loaded.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				firstVisibleIndex++;
				if (firstVisibleIndex < view.getCount()){
					Object obj = view.getItemAtPosition(firstVisibleIndex);
					DirectoryElem curr = null;
					if (obj.getClass().equals(DirectoryElem.class))
					{
					 curr= (DirectoryElem) view.getItemAtPosition(firstVisibleIndex);
					}
					else{
					 curr = (DirectoryElem) view.getItemAtPosition(firstVisibleIndex+1);
					}
					
					manageBgThumb(curr.getThumbnailUrl());
					
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisible, int visibleItemCount,
				int totalItemCount) {
			firstVisibleIndex = firstVisible;
			
		}
	};
  
	/**
	 * Builds the long-tap menu as parallel label and icon lists whose order is the index scheme
	 * the long-click listener decodes. For own music with every optional row present there are
	 * twelve rows: like, not like, suggest, give, visibility, rename, delete, show ID, cover,
	 * comment, view comment, remove comment.
	 */
	private CustomDialogAdapter createActionItems(DirectoryElem currentItem) {

		CustomDialogAdapter adapter =new CustomDialogAdapter(this.activity.getApplicationContext(),2);

		SharedPreferences prefs = this.activity.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String defId = prefs.getString("defaultCollectionID", "0");

		String currTit= activity.getActionBarHelper().getTitle();
		if (currTit.equals(getString(R.string.audioplaylistactivity_la_mia_musica))){

			List<String> labels = new ArrayList<String>();
			List<Integer> icons = new ArrayList<Integer>();

			// A collection with id "0" gets no like or not-like rows, which is why the listener
			// shifts taps by 2 in that case.
			if (!currentItem.getIdDir().equals("0")){
				labels.add(this.activity.getString(R.string.detail_ilike)); 
				labels.add(this.activity.getString(R.string.detail_notlike));
			}
			labels.add(this.activity.getString(R.string.suggest_item));
			labels.add(this.activity.getString(R.string.give_item));
			labels.add(this.activity.getString(R.string.change_visibility));

			if (!currentItem.getIdDir().equals("0")){
				icons.add(new Integer(R.drawable.like));
				icons.add(new Integer(R.drawable.dont_like));
			}
			icons.add(new Integer(R.drawable.consiglia));
			icons.add(new Integer(R.drawable.regala));
			icons.add(new Integer(R.drawable.pubblico));

			// The default collection loses rename and delete here, and comment rows further down.
			if (currentItem!=null && !defId.equals(currentItem.getIdDir())){
				labels.add(this.activity.getString(R.string.rename_item));
				labels.add(this.activity.getString(R.string.delete));

				icons.add(new Integer(R.drawable.rinomina));
				icons.add(new Integer(R.drawable.elimina));
			}

			labels.add(this.activity.getString(R.string.view_item_id));
			labels.add(this.activity.getString(R.string.pick_album_cover));
			icons.add(new Integer(R.drawable.mostra_id));
			icons.add(new Integer(R.drawable.ic_menu_set_as));

			// View and remove comment appear only when a description exists, and they are always
			// the last two rows, so leaving them out shifts nothing before them.
			if (currentItem!=null && !defId.equals(currentItem.getIdDir())){
				labels.add(this.activity.getString(R.string.comment_item));
				icons.add(new Integer(R.drawable.scrivi_commento_icn));

				//vedi commento è condizionato all'esistenza di un commento
				if(currentItem.getDescription()!=null){
					labels.add(this.activity.getString(R.string.view_comment));
					icons.add(new Integer(R.drawable.vedi_commento_icn));

					labels.add(this.activity.getString(R.string.remove_comment));
					icons.add(new Integer(R.drawable.elimina_commento_icn));
				}            
			}

			adapter.setDataAndResources(labels, icons);

		}
		else{
			// Collections of other users get four fixed rows plus view comment when a description
			// exists.
			List<String> labels = new ArrayList<String>();
			labels.add(this.activity.getString(R.string.detail_ilike)); 
			labels.add(this.activity.getString(R.string.detail_notlike));
			labels.add(this.activity.getString(R.string.detail_iwantit));
			labels.add(this.activity.getString(R.string.view_item_id));

			List<Integer> icons = new ArrayList<Integer>();
			icons.add(new Integer(R.drawable.like));
			icons.add(new Integer(R.drawable.dont_like));
			icons.add(new Integer(R.drawable.lo_voglio));
			icons.add(new Integer(R.drawable.mostra_id));   

			if(currentItem.getDescription()!=null){            	
				labels.add(this.activity.getString(R.string.view_comment));
				icons.add(new Integer(R.drawable.vedi_commento_icn));
			}

			adapter.setDataAndResources(labels, icons);
		}

		return adapter;
	}

	/**
	 * Launched from the fragment itself with request code 1234, so the result reaches this
	 * fragment's onActivityResult, which maps it to a visibility letter and patches the row at
	 * currentPosition.
	 */
	private void manageVisibility(String contentId, String oldVisibility) {

		this.currContentId=contentId;

		Intent i = new Intent(getActivity(), PrivacyActivity.class);			
		i.putExtra("isCollection", true);
		i.putExtra("contentId", contentId);
		i.putExtra("oldVisibility", oldVisibility);
		i.putExtra("type", "A");

		startActivityForResult(i, 1234);
	}

    /**
     * Refetches the collection list with the final argument false, while onCreate passes true. The
     * reply goes to feedHandler, which rebuilds the list only if it differs from what is shown.
     */
    public void refreshData(boolean showDialog) {
		
		if (showDialog)
			pd = ProgressDialog.show(getActivity(), "", getString(R.string.operation_loading));
        
        GetCollectionByUserTask importTask = new GetCollectionByUserTask(feedHandler,this.activity.getApplicationContext(),activity.userId,"a",orderBy,false);
		importTask.execute();
		
	}

	/**
	 * Imposta l'immagine di copertina per la collection scelta.
	 * 
	 * @param contentNumber
	 */
	private void manageSetCover(String contentNumber, String name) {
		// The chosen image is handled by the activity, since the chooser is started through
		// activity.startActivityForResult with request code 10.
		Utils.log("AlbumListActivity: managePickCover");

		//memorizzo in queta variabile globale il numero del file
		this.currentNumber = contentNumber;

		//lancio il browser per recuperare l'immagine da settare
  		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(Intent.createChooser(intent, getString(R.string.uploadactivity_selectphoto_txt)), 10);


	}

	/**
	 * Serie di eventi relativi alla rinomina dell'elemento
	 * @param contentNumber ID dell'elemento
	 */
	private void manageRenameItem(final String contentNumber, final String oldname) {

		// Reuses the upload dialog layout, relabelled, with the field prefilled with the current
		// name.
		LayoutInflater factory = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = factory.inflate(R.layout.dialog_upload, null);

		final TextView types = (TextView)layout.findViewById(R.id.TextView01);
		types.setText("Nuovo nome");

		final EditText nome = (EditText)layout.findViewById(R.id.editText1);
		nome.setText(oldname);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);


		final AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(getString(R.string.rename_item));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() { 	public void onClick(DialogInterface dialog, int which) {

			EditText nome = (EditText)layout.findViewById(R.id.editText1);

			Editable val = nome.getText();
			// Accepts a name whose trimmed length is 1 to 50 and that differs from the old name
			// after trimming. Example: old "Rock", typed "  Rock " trims to "Rock", so the else
			// branch just closes the dialog. The value sent below is the untrimmed text.
			if (val != null && val.toString().trim().length() > 0 && val.toString().trim().length() <= 50 && !oldname.equals(val.toString().trim())){

				final String newName = nome.getText().toString();

				Handler renameHandler = new Handler(){
					@Override 
					public void handleMessage(Message msg)
					{
						if (AlbumFragment.this.pd != null)
							AlbumFragment.this.pd.dismiss();

						if (msg.arg1 == 0)
							buildErrorMessage((String) msg.obj);
						else
						{
							Toast.makeText(activity.getApplicationContext(),getString(R.string.operation_success),Toast.LENGTH_LONG).show();
							//ricarico la lista dell'adapter
							SeparatedListAdapter currentAdapter = (SeparatedListAdapter)dirsList.getAdapter();
							// On success the element in the adapter is renamed in place and the
							// views are redrawn, instead of refetching the list.
							DirectoryElem elem = (DirectoryElem) currentAdapter.getItem(currentPosition);
	
							elem.setTitle(newName);
							//Riga ausiliaria per aggiornare il title
							elem.setNomeAlbum(newName);
							
							dirsList.invalidateViews();
							
							//invalido la cache di network per permettere il reload
							try
							{
								// Builds the parameter set of the collection-list request (user,
								// token, type a, sort d, range 0 to 100, public flag) and asks
								// DownloadManager to drop that cached entry. The public flag is
								// "N" only when the list belongs to the logged-in user. Any
								// exception, such as a token failure, is ignored, leaving just the
								// local update.
								TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
								String token = tokenInfo.getToken();
								String userId = tokenInfo.getUserId();
								
								
								String tipo = "a";
					            String isPublic = "Y";
					            if (activity.userId.compareTo(userId)==0) isPublic = "N";
					            
								final String invalidUrl = "/resources/ContentSrv/getCollectionByUser";
								Dictionary<String, String> requestParams = new Hashtable<String, String>();
								requestParams.put("idUtente", activity.userId);
								requestParams.put("token",token);
								requestParams.put("tipoContenuto",tipo);
								requestParams.put("tipoOrdinamento","d");
								requestParams.put("limitFrom", "0");
								requestParams.put("limitTo", "100");
								requestParams.put("public", isPublic);

								DownloadManager.invalidateCacheForUrl(invalidUrl, requestParams);
							}
							catch (Exception e){ };
						}
					}
				};

				AlbumFragment.this.pd = ProgressDialog.show(getActivity(), "", getString(R.string.operation_loading));
				RenameItemTask task = new RenameItemTask(renameHandler,activity.getApplicationContext(),contentNumber,true,newName);
				task.execute();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				// Reached only on invalid input: an unchanged name closes the dialog, a blank name
				// warns, and what remains is a name over 50 characters.
				if (oldname.equals(val.toString().trim()))
					alertDialog.cancel();
				else if (val.toString().trim().length() == 0){
					builder.setTitle("Attenzione").setMessage(R.string.genereic_no_name_insert).setPositiveButton("Ok", null);
					builder.show();
				}
				else{
					builder.setTitle("Attenzione").setMessage(R.string.genereic_name_too_long).setPositiveButton("Ok", null);
					builder.show();
				}
			}

		} 
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annulla", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {      
				alertDialog.cancel();     
			}
		});
		// Keeps OK disabled while the field is empty. The watcher is added after the field was
		// prefilled, so it reacts only to later edits, by which time the dialog is shown and its
		// buttons exist.
		nome.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (nome.getText().length()>0)
				{
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
				else
				{
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {}

		});

		alertDialog.show();

	}
	/**
	 * Serie di eventi relativi alla cancellazione dell'elemento
	 * @param contentNumber
	 */
	private void manageDeleteItem(String contentNumber) {

		// Deletion runs in two steps: GetItemListAlbumTask first lists the collection's items,
		// itemsHandler checks their types, and only then DeleteItemTask runs, reporting to
		// deleteHandler.
		final String currentType = "a";

		Handler deleteHandler = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				if (AlbumFragment.this.pd != null)
					AlbumFragment.this.pd.dismiss();

				if (msg.arg1 == 0)
					buildErrorMessage((String) msg.obj);
				else{
					Toast.makeText(activity.getApplicationContext(),getString(R.string.operation_success),Toast.LENGTH_LONG).show();

					//ricarico la lista dell'adapter
					SeparatedListAdapter currentAdapter = (SeparatedListAdapter)dirsList.getAdapter();
					// Removes the element found at currentPosition from currListElem and rebuilds
					// the adapter from the remaining list, renaming the default collection again
					// as the other list builders do.
					DirectoryElem elem = (DirectoryElem) currentAdapter.getItem(currentPosition);

					//Rimuovo un elemento e rifaccio il refreh da statica
					currListElem.remove(elem);
					
					final ListItemContainer<DirectoryElem> listdata = new ListItemContainer<DirectoryElem>();
											
					SharedPreferences prefs = AlbumFragment.this.activity.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
									
					for (int i=0;i<currListElem.size();i++){
								
						DirectoryElem item = currListElem.get(i);
						// Defaults to "" here, so with no stored default id no element is renamed.
						String defId = prefs.getString("defaultCollectionID", "");

						if (defId.equals(item.getIdDir())){
							//caso di raccolta di default
							item.setNomeAlbum(AlbumFragment.this.getString(R.string.default_music_name));
							item.setHasCover();
						}			
						listdata.addData(item);
					}

					final Map<String, ArrayList<DirectoryElem>> sortedContacts = listdata.getSortedData();
					
					SeparatedListAdapter music_adapter = activity.makeAdapter(sortedContacts);
					dirsList.setAdapter(music_adapter);
										
					SharedPreferences storage = prefs;
					// If the deleted collection was the one remembered as upload target, both its
					// stored id and name are removed so it is no longer offered.
					String last = prefs.getString("uploadCollectionID", null);

					//controllo se la raccolta da cancellare sia la famosa last 
					if (contentNumber.equals(last)){
						SharedPreferences.Editor ed = storage.edit(); 
						ed.remove("uploadCollectionID");
						ed.remove("uploadCollectionName");

						ed.commit();
					}

					try
					{
						TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
						String token = tokenInfo.getToken();
						String userId = tokenInfo.getUserId();
						
						
						String tipo = "a";
			            String isPublic = "Y";
			            if (activity.userId.compareTo(userId)==0) isPublic = "N";
			            
						final String invalidUrl = "/resources/ContentSrv/getCollectionByUser";
						Dictionary<String, String> requestParams = new Hashtable<String, String>();
						requestParams.put("idUtente", activity.userId);
						requestParams.put("token",token);
						requestParams.put("tipoContenuto",tipo);
						requestParams.put("tipoOrdinamento","d");
						requestParams.put("limitFrom", "0");
						requestParams.put("limitTo", "100");
						requestParams.put("public", isPublic);

						DownloadManager.invalidateCacheForUrl(invalidUrl, requestParams);
					}
					catch (Exception e){ };


				}
			}
		};


		Handler itemsHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				// No null check is needed: pd is always set at the end of manageDeleteItem before
				// this task starts.
				AlbumFragment.this.pd.dismiss();

				boolean showAlert=false;
				// Items are checked only when arg1 is positive. Any item whose type is not "a"
				// (case ignored) makes the user confirm deleting mixed content; with no items or
				// an error reply, deletion proceeds directly.
				if(msg.arg1>0){
					ArrayList<FileElem> currData=((ArrayList<FileElem>) msg.obj);

					for (int i=0; i < currData.size(); i++) {
						FileElem item=currData.get(i);

						//la raccolta contiene elementi di altro tipo
						if(!currentType.equalsIgnoreCase(item.getType())){
							showAlert=true;
							break;
						}
					}

				}

				if(showAlert){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.content_delete_tit);
					builder.setMessage(R.string.collection_other_content_delete_txt);
					builder.setNegativeButton(R.string.content_delete_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.setPositiveButton(R.string.content_delete_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							pd = ProgressDialog.show(getActivity(), "", getString(R.string.operation_loading));
							DeleteItemTask task=new DeleteItemTask(deleteHandler,activity.getApplicationContext(),contentNumber, true);
							task.execute();
						}
					}).show();
				}
				else{
					pd = ProgressDialog.show(getActivity(), "", getString(R.string.operation_loading));
					DeleteItemTask task=new DeleteItemTask(deleteHandler,activity.getApplicationContext(),contentNumber, true);
					task.execute();
				}

			}
		};
		
		pd = ProgressDialog.show(getActivity(), "", getString(R.string.operation_loading));
		// Lists the collection's items with type "m" and sort "d"; the reply goes to itemsHandler,
		// which decides whether to confirm.
		GetItemListAlbumTask task = new GetItemListAlbumTask(itemsHandler,activity.getApplicationContext(),activity.userId,"m", "d",contentNumber, false);
		task.execute();

	}

	/**
	 * Crea un intent per inviare il contenuto selezionato
	 * @param contentId
	 */
	private void manageGiveItem(String contentId, int type) {

		// Suggesting or giving needs at least one contact in ContactSingleton; otherwise
		// manageNoFriends shows a warning and nothing is sent.
		ArrayList<ContactElem> list = ContactSingleton.getInstance().getData();
		if (list!=null && list.size()>0){
			Intent i = new Intent(activity,  SendContentActivity.class);
			i.putExtra("isCollection", true);
			i.putExtra("type", "A");

			i.putExtra("contentId", contentId);
			i.putExtra("requestType", type);
			startActivity(i);
		}
		else{     		
			manageNoFriends();
		}

	}

	public void manageNoFriends() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Attenzione").setMessage(getString(R.string.albumlistactivity_empty_list)).setPositiveButton("Ok", null);
		builder.show();
	}

	/**
	 * @param idDir
	 */
	private void manageShowID(String idDir) {

		// Shows the localized folder-id label followed directly by the raw id.
		Toast.makeText(activity.getApplicationContext(),this.getString(R.string.albumlistactivity_folder_id)+idDir,Toast.LENGTH_LONG).show();

	}
	/**
	 * Invia il mi piace / non mi piace per la raccolta selezionata.
	 * @param curr
	 * @param like
	 */
	private void manageLikeNotLike(final DirectoryElem curr, final boolean like) {


		// Reply codes: arg1 0 is an error with text in msg.obj. 1 is a new vote, adding one to the
		// chosen counter. 2 means the vote already existed: the counter drops by one and a second
		// request is sent with this same handler. Any other value means the vote switched sides,
		// so one counter rises and the other falls. Example: like on 5 likes and 2 dislikes gives
		// 6/2 for code 1, 4/2 for code 2, 6/1 otherwise.
		Handler responseHandler = new Handler(){ 
			@Override 
			public void handleMessage(Message msg){ 

				if (AlbumFragment.this.pd != null)
					AlbumFragment.this.pd.dismiss();

				if (msg.arg1 == 0){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
					builder.show();
				}
				else{
					// Code 2 shows no toast, because its follow-up request produces its own reply.
					// A message of "0" is replaced by the generic success text.
					if (msg.arg1 != 2)
					{
						if (!((String) msg.obj).equals("0"))
							Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
						else
							Toast.makeText(activity.getApplicationContext(),getString(R.string.operation_success),Toast.LENGTH_LONG).show();
					}
					if (like){
						if (msg.arg1 == 1){
							curr.setLike(curr.getLike()+1);

						}
						else if (msg.arg1 == 2){
							curr.setLike(curr.getLike()-1);
							//cancello un like
							//apro il dialog
							AlbumFragment.this.pd = ProgressDialog.show(getActivity(), "", getString(R.string.operation_loading));
							// Passing this handler means the reply to the follow-up request is
							// decoded by these same branches.
							LikeNotLikeTask task = new LikeNotLikeTask(this, activity.getApplicationContext(), curr.getIdDir(), like, true);
							task.execute();
						}
						else{
							curr.setLike(curr.getLike()+1);
							curr.setNotLike(curr.getNotLike()-1);
						}

					}	 
					else{
						if (msg.arg1 == 1)
							curr.setNotLike(curr.getNotLike()+1);
						else if (msg.arg1 == 2){
							curr.setNotLike(curr.getNotLike()-1);
							//cancello un dislike
							//apro il dialog
							AlbumFragment.this.pd = ProgressDialog.show(getActivity(), "", getString(R.string.operation_loading));
							LikeNotLikeTask task = new LikeNotLikeTask(this, activity.getApplicationContext(), curr.getIdDir(), like, true);

							task.execute();
						}
						else{
							curr.setLike(curr.getLike()-1);
							curr.setNotLike(curr.getNotLike()+1);

						}
					}

					//invalido la cache di network per permettere il reload
					try
					{
						TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
						String token = tokenInfo.getToken();
						String userId = tokenInfo.getUserId();



						String tipo = "a";
						String isPublic = "Y";
						if (activity.userId.compareTo(userId)==0) isPublic = "N";

						final String invalidUrl = "/resources/ContentSrv/getCollectionByUser";
						Dictionary<String, String> requestParams = new Hashtable<String, String>();
						requestParams.put("token",token);
						requestParams.put("idUtente", activity.userId);
						requestParams.put("tipoContenuto",tipo);
						requestParams.put("tipoOrdinamento","d");
						requestParams.put("limitFrom", "0");
						requestParams.put("limitTo", "100");
						requestParams.put("public", isPublic);

						DownloadManager.invalidateCacheForUrl(invalidUrl, requestParams);
					}
					catch (Exception e){ };

				}
			} 
		};


		pd = ProgressDialog.show(getActivity(), "", getString(R.string.operation_loading));
		LikeNotLikeTask task = new LikeNotLikeTask(responseHandler,activity.getApplicationContext(),curr.getIdDir(),like,true);
		task.execute();

	}
	/**
	 * Comment editor for a collection, prefilled with the existing description. It sends the
	 * untrimmed text through CommentItemTask and, on success, stores it on the element and
	 * invalidates the collection-list cache.
	 */
	private void manageCommentItem(final DirectoryElem curr) {

		LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = factory.inflate(R.layout.dialog_upload, null);

		final EditText nome = (EditText)layout.findViewById(R.id.editText1);
		nome.setHint("Inserisci descrizione");
		if (curr.getDescription()!=null)
			nome.setText(curr.getDescription());

		final TextView types = (TextView)layout.findViewById(R.id.TextView01);
		types.setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(layout);


		final AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(getString(R.string.comment_item));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() { 	public void onClick(DialogInterface dialog, int which) {


			Editable val = nome.getText();
			// Whitespace-only text is rejected with the no-name warning, even though the watcher
			// enables OK for any non-empty text.
			if (val != null && val.toString().trim().length() > 0){
				final String newName = nome.getText().toString();

				Handler responseHandler = new Handler(){ 
					@Override 
					public void handleMessage(Message msg){ 

						if (AlbumFragment.this.pd != null)
							AlbumFragment.this.pd.dismiss();

						if (msg.arg1 == 0){
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
							builder.show();
						}
						else {
							Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
							curr.setDescription(newName);


							//invalido la cache di network per permettere il reload
							try
							{
								TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
								String token = tokenInfo.getToken();
								String userId = tokenInfo.getUserId();



								String tipo = "a";
								String isPublic = "Y";
								if (activity.userId.compareTo(userId)==0) isPublic = "N";

								final String invalidUrl = "/resources/ContentSrv/getCollectionByUser";
								Dictionary<String, String> requestParams = new Hashtable<String, String>();
								requestParams.put("token",token);
								requestParams.put("idUtente", activity.userId);
								requestParams.put("tipoContenuto",tipo);
								requestParams.put("tipoOrdinamento","d");
								requestParams.put("limitFrom", "0");
								requestParams.put("limitTo", "100");
								requestParams.put("public", isPublic);

								DownloadManager.invalidateCacheForUrl(invalidUrl, requestParams);
							}
							catch (Exception e){ };

						} 
					}
				};


				AlbumFragment.this.pd = ProgressDialog.show(activity, "", getString(R.string.operation_loading));
				CommentItemTask task = new CommentItemTask(responseHandler,activity.getApplicationContext(),curr.getIdDir(), true, newName);
				task.execute();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Attenzione").setMessage(R.string.genereic_no_name_insert).setPositiveButton("Ok", null);
				builder.show();
			}
		} 
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annulla", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {      
				alertDialog.cancel();     
			}
		});
		nome.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if (nome.getText().length()>0)
				{
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
				else
				{
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {}

		});
		//forza l'apertura della tastiera senza interazione dell'utente
		InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open before the dialog appears.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

		alertDialog.show();
		// Buttons exist only after show(), so OK is disabled here when no description was
		// prefilled. An existing description leaves OK enabled from the start.
		if (curr.getDescription() == null)
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

	}

	/**
	 * Clears a collection's comment by sending CommentItemTask a null text, then sets the local
	 * description to null so the menu drops the comment rows next time.
	 */
	public void manageRemoveComment(final DirectoryElem curr) {

		Handler responseHandler = new Handler(){ 
			@Override 
			public void handleMessage(Message msg){

				if (AlbumFragment.this.pd != null)
					AlbumFragment.this.pd.dismiss();

				if (msg.arg1 == 0){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Attenzione").setMessage((String) msg.obj).setPositiveButton("Ok", null);
					builder.show();
				}
				else {
					Toast.makeText(activity.getApplicationContext(), getString(R.string.operation_success), Toast.LENGTH_LONG).show();
					curr.setDescription(null);


					//invalido la cache di network per permettere il reload
					try
					{
						TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
						String token = tokenInfo.getToken();
						String userId = tokenInfo.getUserId();


						String tipo = "a";
						String isPublic = "Y";
						if (activity.userId.compareTo(userId)==0) isPublic = "N";

						final String invalidUrl = "/resources/ContentSrv/getCollectionByUser";
						Dictionary<String, String> requestParams = new Hashtable<String, String>();
						requestParams.put("token",token);
						requestParams.put("idUtente", activity.userId);
						requestParams.put("tipoContenuto",tipo);
						requestParams.put("tipoOrdinamento","d");
						requestParams.put("limitFrom", "0");
						requestParams.put("limitTo", "100");
						requestParams.put("public", isPublic);

						DownloadManager.invalidateCacheForUrl(invalidUrl, requestParams);
					}
					catch (Exception e){ };

				}
			} 
		};


		pd = ProgressDialog.show(activity, "", getString(R.string.operation_loading));
		CommentItemTask task = new CommentItemTask(responseHandler,activity.getApplicationContext(),curr.getIdDir(), true, null);
		task.execute();
	}
	/*
	 * ACTIVITY LIFECYCLE METHODS
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onDestroy(){
		// Shuts down the render objects built in onCreateView. mApp and bgLayer are used without
		// checks, so onCreateView must have run for this fragment.
		super.onDestroy();
		if (mRenderView!=null){
            mRenderView.shutdown();
            mRenderView=null;
        }
        mApp.shutdown();
        bgLayer.shutdown();
 

		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        
		hasData = false;

		// Later code reads fields of AlbumListActivity, so the host must be that class.
		activity = (AlbumListActivity) getActivity();

		//Controllo sulla singletone
		ArrayList<DirectoryElem> data = Utils.getDirectoryData();
		// A cached list from an earlier screen is reused as is, and no fetch is started in that
		// case.
		if (data != null){
			hasData = true;
			currListElem = data;

		}

		if (data == null){ //aggiorno i dati in background
			// The dialog stays up until feedHandler, searchHandler or manageMusicSearch dismisses
			// it.
			pd=ProgressDialog.show(activity, "", getString(R.string.albumlistactivity_loading), true);

			if (activity.mFromSearch){
				// The search text from the activity's intent extra searchString drives a
				// SearchTask whose replies go to searchHandler.
				String artistName = activity.getIntent().getStringExtra("searchString");

				SearchTask task = new SearchTask(searchHandler,activity.getApplicationContext(),activity.userId,"A","A", artistName,"A", true);
				task.execute();
			}
			else{
				GetCollectionByUserTask importTask = new GetCollectionByUserTask(feedHandler,activity.getApplicationContext(),activity.userId,"a",orderBy,true);
				importTask.execute();
			}
		}
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fs_music2, null);
		dirsList = (ListView)mView.findViewById(R.id.audioAlbumList);


		dirsList.setOnScrollListener(scrollListener);
		dirsList.setOnItemClickListener(audioPlaylistKlick);
		dirsList.setOnItemLongClickListener(audioLongClickListener);
		// A transparent cache hint and disabled scrolling cache keep the rendered background
		// visible behind the list while scrolling.
		dirsList.setCacheColorHint(0x00000000);
		dirsList.setScrollingCacheEnabled(false);

		workInProg = (TextView)mView.findViewById(R.id.textView1);
		workInProg.setVisibility(View.GONE);

		// The default collection gets the localized default music name. On one's own account it is
		// matched by the stored defaultCollectionID and also marked as having a cover. On another
		// user's account, where that id does not apply, it is matched by comparing the album name
		// with default_folder_name, ignoring case.
		if (hasData){

			String defName = getString(R.string.default_folder_name);
			final ListItemContainer<DirectoryElem> listdata = new ListItemContainer<DirectoryElem>();
						
			for (int i=0;i<currListElem.size();i++){
							
				DirectoryElem item = currListElem.get(i);
				
				SharedPreferences prefs = activity.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
				String myId = AuthenticationProxy.getSimpleUserId("");							
            			        
		        String defId = prefs.getString("defaultCollectionID", "");
			        
		        if (myId.equals(activity.userId)){
		        	//se e' il mio account
		        	if (defId.equals(item.getIdDir())){
		        		//caso di raccolta di default per il mio account
		        		item.setNomeAlbum(getString(R.string.default_music_name));
		        		item.setHasCover();
		        	}			
		        }
		        else {
		        	//caso in cui non sia il mio account.. controllo a stringa
		        	if (defName.equalsIgnoreCase(item.getNomeAlbum()))
		        		item.setNomeAlbum(getString(R.string.default_music_name));			        			        	
		        }
				listdata.addData(item);


			}

			final Map<String, ArrayList<DirectoryElem>> sortedContacts = listdata.getSortedData();
			SeparatedListAdapter music_adapter = activity.makeAdapter(sortedContacts);
			music_adapter.hasPhoto = true;
			music_adapter.hasLock = true;

			dirsList.setAdapter(music_adapter);
		}
		
		
        FrameLayout bgContainer=(FrameLayout)mView.findViewById(R.id.render_bg_container);
        mRenderView=new RenderView(activity);
        mApp=new App(activity);
        // The grid layer is sized 96 by 72 scaled by App.PIXEL_DENSITY and set as root layer of
        // the render view, which manageBgThumb and updateBg draw into.
        bgLayer=new GridLayer(activity,(int)(96.0F*App.PIXEL_DENSITY),(int)(72.0F*App.PIXEL_DENSITY),new GridLayoutInterface(1),mRenderView,"noGalleryUser",true,false,false);
                
        mRenderView.setRootLayer(bgLayer);
        // Index 0 puts the render view first in the frame, so it is drawn beneath the list.
        bgContainer.addView(mRenderView,0);

        
		return mView;
	}
	
	private Handler feedHandler = new Handler(){
		@Override
		public synchronized void handleMessage(Message msg){

				if (pd != null)
					pd.dismiss();

				// arg2 of 2 adds an informational toast, independent of the result code.
				if (msg.arg2==2)
				{

					Toast.makeText(activity.getApplicationContext(),getString(R.string.friendsactivity_updating_friends),Toast.LENGTH_LONG).show();
				}
			

			switch(msg.arg1)
			{
				// Codes 1 and 2 both carry a list of collections in msg.obj.
				case 1:
				case 2:
					
						
						ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) msg.obj; //data

						boolean isChanged=false;
						int i;
						//controllo
						if (currListElem!=null && currListElem.size()==data.size()){


							DirectoryIDComparator idComparator = new DirectoryIDComparator();

							Collections.sort(currListElem,idComparator);

							Collections.sort(data,idComparator);


							for (i=0;i<data.size();i++){

								DirectoryElem d1 = data.get(i);
								DirectoryElem d2 = currListElem.get(i); 

								if (!d1.getData().equals(d2.getData()))
								{
									isChanged=true;
									break;
								}
							}

						}
						else{
							isChanged=true;
						}

						
						// An unchanged reply keeps the current adapter and skips the rebuild.
						if (!isChanged)
							break;
						
						// The new list replaces the shown one and is published so a later onCreate
						// can reuse it.
						currListElem = data;
						//Setto la singletone con i valori modificati
						Utils.setDirectoryData(currListElem);
						
						
												
						SharedPreferences prefs = activity.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
						String myId = AuthenticationProxy.getSimpleUserId("");						
						String defName = getString(R.string.default_folder_name);
			            
                        
						final ListItemContainer<DirectoryElem> listdata = new ListItemContainer<DirectoryElem>();
						for (i=0;i<currListElem.size();i++){
							
							DirectoryElem item = currListElem.get(i);
				            
				            String defId = prefs.getString("defaultCollectionID", "");
				            if (myId.equals(activity.userId)){
				            	//se e' il mio account
				            	if (defId.equals(item.getIdDir())){
				            		//caso di raccolta di default per il mio account
				            		item.setNomeAlbum(getString(R.string.default_music_name));
				            		item.setHasCover();
				            	}			
				            }
				            else {
				            	//caso in cui non sia il mio account.. controllo a stringa
				            	if (defName.equalsIgnoreCase(item.getNomeAlbum()))
				            		item.setNomeAlbum(getString(R.string.default_music_name));
				            }			            			                                	           
							
							listdata.addData(item);


						}
						
						final Map<String, ArrayList<DirectoryElem>> sortedContacts = listdata.getSortedData();
						SeparatedListAdapter music_adapter = activity.makeAdapter(sortedContacts);
						music_adapter.hasPhoto = true;
						music_adapter.hasLock = true;
						dirsList.setCacheColorHint(0x00000000);
						dirsList.setAdapter(music_adapter);

						// An empty list shows the empty message. Otherwise the first collection's
						// cover becomes the background, but only when the activity's bgCount is
						// positive.
						if (data.size()==0)
							workInProg.setVisibility(View.VISIBLE);
						else{
							workInProg.setVisibility(View.GONE);
							//in gallery si tiene la prima delle copertine
							if (activity.bgCount>0){
								manageBgThumb(currListElem.get(0).getThumbnailUrl());
							}
						}
						break; 
									
				default:
					
					// On any other code the empty message appears if nothing is shown yet, and
					// msg.obj is taken as the error text.
					if (currListElem==null || currListElem.size()==0)
					{
						workInProg.setVisibility(View.VISIBLE);
					}
					//errore
					final String msgTxt=(String) msg.obj;
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							buildErrorMessage(msgTxt);
							
						}
					});
					
					
					break;
			}
		}
	};
	
	/**
	 * The first switch stores or reports the search reply. The second switch runs whatever arg1
	 * was, and for arg2 0 or 1 it starts one album-and-artist lookup per found track.
	 */
	private Handler searchHandler = new Handler(){
		@Override
		public synchronized void handleMessage(Message msg){

			//switch sul risultato
			switch(msg.arg1)
			{
				case 1:

						ArrayList<FileElem> data = (ArrayList<FileElem>) msg.obj; //data

						//specifico la lista di destinazione
						if (msg.arg2==1)
							musicList = data;
						else
							musicListCache = data;

						break;
				case 2:
					if (pd != null)
						pd.dismiss();
					break;
					
				default:
					if (pd != null)
						pd.dismiss();
					buildErrorMessage((String) msg.obj);
					break;
					
			}
			
			//vado ad agiornare qui la lista a seconda del risultato
			//Attenzione alcune variabili standard possono essere nulle!!
			switch(msg.arg2)
			{
			case 0:
				
				
				ArrayList<FileElem> data;
				// Works on a copy because both lists are cleared before the lookups start, and the
				// lookup replies refill them.
				data=new ArrayList<FileElem>(musicListCache);
				
				//voglio avere quindi le tracce che hanno albumtitle e artist
				//presi da data mi creo la map
				albumArtistCount = data.size();
				albumArtistCountCache = albumArtistCount;
				musicList.clear();
				musicListCache.clear();
				
				//devo replicare la chiamata per tutti quelli in data..
				for (int i=0;i<data.size();i++){

					FileElem item = data.get(i);

					// getTitoloSong serves as the album name here, and the localized unknown-album
					// text is sent as "" instead.
					String albumName = item.getTitoloSong();
					
					
					/*
					 * Controllo se l'album non sia sconosciuto: in tal caso considero come albumName ""
					 */
					if (getString(R.string.unknown_album).equals(albumName))
						albumName="";
					
					GetContentsByAlbumAndArtistTask task = new GetContentsByAlbumAndArtistTask(musicHandler,activity.getApplicationContext(),activity.userId, albumName, item.getArtista(),true);
					
					try {
						task.execute();
					} catch (Exception e) {
						// A lookup that fails to start is taken off the count, so the remaining
						// replies can still bring it to zero.
						albumArtistCount--;
						e.printStackTrace();
					}
				}
				
				break;
			case 1:
				ArrayList<FileElem> dataCache;
				// Prefers the tracks in musicList and falls back to musicListCache when musicList
				// is empty.
				if (musicList.size() > 0)
					dataCache=new ArrayList<FileElem>(musicList);
				else
					dataCache=new ArrayList<FileElem>(musicListCache);

				//voglio avere quindi le tracce che hanno albumtitle e artist
				//presi da data mi creo la map
				albumArtistCount = dataCache.size();
				albumArtistCountCache = albumArtistCount;
				musicList.clear();
				musicListCache.clear();

				
				//devo replicare la chiamata per tutti quelli in data..
				for (int i=0;i<dataCache.size();i++){

					FileElem item = dataCache.get(i);

					String albumName = item.getTitoloSong();
					
					
					/*
					 * Controllo se l'album non sia sconosciuto: in tal caso considero come albumName ""
					 */
					if (getString(R.string.unknown_album).equals(albumName))
						albumName="";
					
					GetContentsByAlbumAndArtistTask task = new GetContentsByAlbumAndArtistTask(musicHandler,activity.getApplicationContext(),activity.userId, albumName, item.getArtista(),true);
					
					try {
						task.execute();
					} catch (Exception e) {
						albumArtistCount--;
						e.printStackTrace();
					}
				}
				
				
				break;
			}
		}
	};
	
	
	//vado in cerca del musicElem cosi trovato
	private Handler musicHandler = new Handler(){
		@Override
		public synchronized void handleMessage(Message msg){
			
			
			// A failed lookup still counts down, so a single error does not stop the album list
			// from being built.
			if(msg.arg1==0){
				//doppio albumArtistCount
				if (msg.arg2 == 1)
					albumArtistCount--;
				else
					albumArtistCountCache--;
				
				// The first counter to reach zero builds the list from its own track list and is
				// then set to 1 so it no longer reads zero. Example: two lookups answered with
				// arg2 1 take albumArtistCount from 2 to 1 to 0, and manageMusicSearch(false) runs
				// on the second reply.
				if(albumArtistCount==0)
				{
					manageMusicSearch(false);
					albumArtistCount=1;
				}
				else if(albumArtistCountCache==0){
					manageMusicSearch(true);
					albumArtistCountCache=1;
				}
					
				
			}
			else{					
				//vado in cerca  
				//per count
				if (msg.arg2 == 1)
					albumArtistCount--;
				else
					albumArtistCountCache--;


				ArrayList<FileElem> data=((ArrayList<FileElem>) msg.obj);	

				if(data!=null)
				{
					for (int i=0; i < data.size(); i++) {
						// Adds each track while holding the lock on musicList, whichever of the
						// two lists receives it.
						synchronized (musicList) {
							if (msg.arg2 == 1)
								musicList.add(data.get(i));
							else
								musicListCache.add(data.get(i));
						}
					}
				}
				
				
				if(albumArtistCount==0)
				{
					albumArtistCount=1;
					Utils.log("Album&Artist info from download");
					manageMusicSearch(false);
				}
				else if(albumArtistCountCache==0){

					albumArtistCountCache=1;
					Utils.log("Album&Artist info from cache");
					manageMusicSearch(true);

				}
				
			}
		}
	};
		
		/**
		 * Does nothing in offline mode. A null text falls back to the generic no-files message,
		 * and any exception while building or showing the dialog is only printed.
		 */
		private void buildErrorMessage(String msgTxt) {	
			if(!Utils.isOfflineMode()) {
				try {
					String errorText=msgTxt==null?getString(R.string.albumlistactivity_no_file_cartelle):msgTxt;
					AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
					builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
					.setMessage(errorText)
					.setCancelable(true)
					.setNegativeButton(R.string.albumlistactivity_errore_msg_but,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
			    		
			    		AlertDialog alert = builder.create();
						alert.show();
				}catch (Exception e){
					e.printStackTrace();
				}	
			}
		}
		
		//cover di sfondo gallery
		public void manageBgThumb(String url)
		{
			if ((!activity.isPaused) && url!=null)
			{
				
	        	try
	        	{
	        		
					GalleryImageSingleton imageSingleton = GalleryImageSingleton.getInstance();
					imageSingleton.addObserver(activity);
					BitmapDrawable bd = (BitmapDrawable)imageSingleton.getCover(url);
					if (bd != null)
					{
						imageSingleton.deleteObserver(activity);
						Bitmap b = bd.getBitmap();
						bgLayer.setBgBitmap(b, url);
						mRenderView.requestRender();
					}
					
					
	        	}
	        	catch (Exception e){ e.printStackTrace(); }
			}
			
		}
		
		//manage ricerca
		synchronized protected void manageMusicSearch(boolean fromCache) {
			
			if (pd != null)
				pd.dismiss();
			
			//Mi creo una nuova lista di directories
			HashMap<String, DirectoryElem> map = new HashMap<String, DirectoryElem>();
			HashMap<String, ArrayList<FileElem>> elements = new HashMap<String, ArrayList<FileElem>>();
			ArrayList<FileElem> currentL;
			
			if (fromCache)
				currentL = musicListCache;
			else
				currentL = musicList;
			
			for (int i = 0; i < currentL.size(); i++){
				FileElem item = currentL.get(i);
				
				String key = item.getAlbumTitle();
				DirectoryElem elem = new DirectoryElem(activity.getApplicationContext());
				elem.setThumbnailUrl(item.getThumbnail());
				elem.setNomeAlbum(key);
				elem.setTitle(item.getAlbumTitle());
				elem.setType("a");
				map.put(key, elem);
				
				ArrayList<FileElem> currList = elements.get(item.getAlbumTitle()); 
				if (currList == null){
					currList = new ArrayList<FileElem>();
					elements.put(key, currList);
				}
				
				currList.add(item);
			}
			
			// Both results are published: the album list for reuse by onCreate, and the track map
			// that audioPlaylistKlick reads by album name.
			ArrayList<DirectoryElem> list = new ArrayList<DirectoryElem>(map.values());
			Utils.setDirectoryData(list);
			Utils.setMusicSearchMap(elements);

			
			//Modifica su IList
			ListItemContainer<DirectoryElem> listdata = new ListItemContainer<DirectoryElem>();
			
			for (int i = 0; i < list.size(); i++){
				DirectoryElem item = list.get(i);
				listdata.addData(item);
				
			}


			//creare da modifica
			Map<String, ArrayList<DirectoryElem>> sortedContacts = listdata.getSortedData();
			SeparatedListAdapter music_adapter = activity.makeAdapter(sortedContacts);
			music_adapter.hasPhoto = true;
			music_adapter.hasLock = true;
			dirsList.setAdapter(music_adapter);
			
			// Only shows the empty message here; this method does not hide it when albums are
			// found.
			if (map.size() == 0)
				workInProg.setVisibility(View.VISIBLE);
			
			
		}
		//aggiorno lo sfondo dalla activity
		public void updateBg(Bitmap b,String url)
		{
			bgLayer.setBgBitmap(b, url);
			mRenderView.requestRender();
		}
		/**
		 * Only makes the refresh menu item visible; unlike refreshData(boolean), it starts no
		 * fetch.
		 */
		public void refreshData() {
			activity.getActionBarHelper().setActionBarItemVisibility(R.id.menu_refresh, View.VISIBLE);
			
		}
		
		@Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			super.onActivityResult(requestCode, resultCode, data);
			
				
	        // Handles the result of PrivacyActivity started by manageVisibility. Result code 1236
	        // maps to "P", 1235 to "A", and any other non-cancelled code to "". Example: 1236 sets
	        // the row's visibility to "P".
	        if (requestCode == 1234){
	        	if (resultCode != Activity.RESULT_CANCELED){
	        		
	        		String visibility = "";
	        		if (resultCode==1236)
	        			visibility = "P";
					if (resultCode==1235)
						visibility = "A";
					
					String token = null;
					String userId = null;
					  String tipo = "a";
				
					// If the token cannot be read, the error is logged and both cache keys are
					// built with an empty token. userId stays null, so the public flag stays "Y".
					try {
						TokenInfo tokenInfo=AuthenticationProxy.getInstance().getToken();
						token=tokenInfo.getToken();					
						userId=tokenInfo.getUserId();
					} catch (AuthenticationException e) {
						Utils.logError("Errore durante il reperimento del token",e);
					}
					
					String isPublic = "Y";
		            if (activity.userId.equals(userId)) isPublic = "N";
		            
		            String invalidUrl1 = "/resources/ContentSrv/getCollectionByUser";
					Dictionary<String, String> requestParams = new Hashtable<String, String>();
					requestParams.put("idUtente", activity.userId);
					requestParams.put("token",token != null ? token : "");
					requestParams.put("tipoContenuto",tipo);
					requestParams.put("tipoOrdinamento","d");
					requestParams.put("limitFrom", "0");
					requestParams.put("limitTo", "100");
					requestParams.put("public", isPublic);

					try{
						DownloadManager.invalidateCacheForUrl(invalidUrl1, requestParams);
					}
					catch (Exception e)
					{ }
					
					// Also drops the cached item list of the changed collection, identified by
					// currContentId, using that request's own range 0 to 200 and metadata flag.
					String invalidUrl2 = "/resources/ContentSrv/getItemListByCollection";
					Dictionary<String, String> requestParams2 = new Hashtable<String, String>();
					requestParams2.put("idRaccolta", currContentId);
	        		requestParams2.put("token",token != null ? token : "");
	        		requestParams2.put("idUtente", activity.userId);
	        		requestParams2.put("tipoContenuto",tipo);
	        		requestParams2.put("tipoOrdinamento","d");
	        		requestParams2.put("limitFrom", "0");
	        		requestParams2.put("limitTo", "200");
	            	requestParams2.put("public", isPublic);
	            	requestParams2.put("metadata", "Y");

	            	try{
	            		DownloadManager.invalidateCacheForUrl(invalidUrl2, requestParams2);
	            	}
	            	catch (Exception e)
	            	{ }
					
					
					// Patches the element at currentPosition in place and redraws the rows,
					// without refetching.
					SeparatedListAdapter currentAdapter = (SeparatedListAdapter)dirsList.getAdapter();
					DirectoryElem elem = (DirectoryElem) currentAdapter.getItem(currentPosition);
			
					//settato opportunamente
					elem.setVisibilita(visibility);
				
					dirsList.invalidateViews();
					
	        		
	        	}
        	
	        }
	    }
	
}
