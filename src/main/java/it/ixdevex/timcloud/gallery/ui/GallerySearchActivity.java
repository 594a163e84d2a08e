/*
 * Provides a search screen over photos, videos, music and documents, scoped to the signed-in user,
 * one friend or all friends. onCreate reads the intent extras and builds either a four-tab
 * selector or a fixed type label. It also wires the search field and buttons. A picker dialog
 * stores the chosen option in currentCheck, and manageSearch combines it with tipo to derive the
 * search kind and metadata code. Photo and video searches are handed to the gallery or returned as
 * the activity result; music and document searches run a SearchTask whose reply reaches
 * searchHandler, and music album results fan out into per-album tasks counted down in musicHandler
 * before manageMusicSearch groups the tracks.
 */
package it.ixdevex.timcloud.gallery.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.lanbetec.media.DetailMode;

import it.ixdevex.timcloud.AlbumListActivity;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.DocumentActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.GetContentsByAlbumAndArtistTask;
import it.ixdevex.timcloud.task.SearchTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.OnSelectedTabListener;
import it.ixdevex.timcloud.view.TabSelector;

import java.util.ArrayList;
import java.util.HashMap;

public class GallerySearchActivity extends ActionBarActivity {

	/**
	 * Tracks returned by the per-album tasks; cleared before each album fan-out and read by
	 * manageMusicSearch once every task has answered.
	 */
	private ArrayList<FileElem> musicList = new ArrayList<FileElem>();

	/**
	 * Per-album tasks still awaiting an answer. It is set to the result size in searchHandler and
	 * lowered by one for each musicHandler message or failed launch; the grouping step runs when
	 * it reaches zero.
	 */
	private int albumArtistCount;

	/**
	 * Loading dialog shown while a SearchTask runs; the handler branch that takes the reply
	 * dismisses it.
	 */
	ProgressDialog pd;

	/**
	 * True when no userId extra was given. Outgoing intents then carry userId "0", and SearchTask
	 * gets a null user with public value "Y".
	 */
	boolean allFriends;

	private String userId;
	private String myId;
	private String tipo;
	private String searchString;
	/**
	 * Index picked in the manageFileRaccolta dialog: 0 is the first option (album for music,
	 * collection otherwise), 1 the second, 2 the third (music only).
	 */
	private int currentCheck;
	private String currTipoMetadato;
	private Button fileRaccoltaBtn;
	private EditText searchText;
	private Button searchBtn;

    /**
     * Read from EXTRA_START_GALLERY; when true, photo and video searches open the gallery directly
     * instead of returning a result.
     */
    private boolean hasToStartGallery;
    public static final String EXTRA_START_GALLERY = "extra_start_gallery";

	/**
	 * Runs after onCreate, so myId and userId are already set. It picks the action bar icon and
	 * title from the same three cases onCreate uses: own content, all friends, or one friend.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		getActionBarHelper().setHomeButtonVisible(true);

		// Above API 10 the native action bar shows the up affordance; older releases get a back
		// icon in the compat bar instead.
		if (Build.VERSION.SDK_INT > 10) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			getActionBarHelper().setHomeIcon(
					getResources().getDrawable(R.drawable.back_btn));
		}

		Drawable def = getResources().getDrawable(
				R.drawable.mycloud_avatar_image);
		int n;
		// myId.equals(null) is false, so a missing userId falls through to the all-friends branch
		// rather than matching the own-content case.
		if (myId.equals(userId)) {
			MediaPlayerSingleton singleton = MediaPlayerSingleton.getInstance();
			if (singleton.getProfileUser() != null) {
				if (singleton.getProfileUser().getAvatar_cover_noframe() != null) {
					BitmapDrawable bd = new BitmapDrawable(getResources(),
							singleton.getProfileUser().getAvatar_cover_noframe());
					getActionBarHelper().setTitleIcon(bd);
				} else {
					getActionBarHelper().setTitleIcon(def);
				}
			} else {
				getActionBarHelper().setTitleIcon(def);
			}
			getActionBarHelper().setTitle("I MIEI CONTENUTI");
		} else if (userId == null) {
			allFriends = true;
			getActionBarHelper().setTitleIcon(
					getResources().getDrawable(R.drawable.cerca));
			getActionBarHelper().setTitle(
					"TUTTI GLI AMICI");
		} else {
			ContactElem currentUser = Utils.getCurrentFriend();
			if (currentUser == null)
				currentUser = DetailMode.getContactFromId(userId);
			if ((currentUser != null) && currentUser.loadImg(true) != null) {
				BitmapDrawable bd = new BitmapDrawable(getResources(),
						currentUser.loadImg(false));
				getActionBarHelper().setTitleIcon(bd);
				String nome = currentUser.getNome();
				// Only the text before the first space is kept: for "AB CD", n is 2 and the title
				// becomes "NUVOLA DI AB". n > 0 also leaves names with no space, or a leading
				// space, whole.
				n = nome.indexOf(" ");
				if (n > 0)
					nome = nome.substring(0, n);
				getActionBarHelper().setTitle("NUVOLA DI " + nome);
			} else {
				getActionBarHelper().setTitleIcon(def);
				getActionBarHelper().setTitle("NUVOLA DI SCONOSCIUTO");
			}
		}
	}
	
	/**
	 * The home/up item closes this screen; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	        case android.R.id.home:
			finish();	        
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Builds the layout, decides the content type and owner from the intent, and wires the search
	 * field and button to manageSearch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        hasToStartGallery = getIntent().getBooleanExtra(EXTRA_START_GALLERY, false);

		// On tablets any orientation is allowed; otherwise the orientation declared elsewhere
		// stays in force.
		if (Utils.isTablet(getApplicationContext())) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(R.layout.search);
		findViewById(R.id.textView1).setVisibility(View.GONE);
		
		allFriends = false;
		
		fileRaccoltaBtn = (Button) findViewById(R.id.button2);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Density is kept to scale the search button's bottom padding at the end of this method.
		float pixelDensity = dm.density;
		tipo = getIntent().getStringExtra("type");
		TextView info = (TextView) findViewById(R.id.textView3);
		ImageView photo = (ImageView)findViewById(R.id.imageView1);
		photo.setVisibility(View.GONE);
		LinearLayout ll1 = (LinearLayout) findViewById(R.id.linearLayout1);
		// With no "type" extra, the user may switch types. A tab selector goes in at index 1 of
		// ll1, and photo search is the default. Tab positions 0 to 3 map to "I", "V", "A" and "D".
		if(tipo==null) {
			tipo = "I";
			TabSelector tabSelector =  new TabSelector(getApplicationContext(), 35);
			ArrayList<String> listTabs = new ArrayList<String>();
			listTabs.add("FOTO");
			listTabs.add("VIDEO");
			listTabs.add("MUSICA");
			listTabs.add("DOCS");
			tabSelector.setTabList(listTabs);
			LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			tabParams.setMargins(0, 10, 0, 0);
			tabSelector.setLayoutParams(tabParams);
			tabSelector.setTabListener(new OnSelectedTabListener() {
				@Override
				public void onTabSelected(View view, int position) {
					// Switching tabs resets the picker to its first option, so an index of 2,
					// valid only for music, never carries over to a two-option type.
					currentCheck = 0;
					if(position == 0) {
						tipo = "I";
						setPhotoSearch();
					} else if(position == 1) {
						tipo = "V";
						setVideoSearch();
					} else if(position == 2) {
						tipo = "A";
						setMusicSearch();
					} else if(position == 3) {
						tipo = "D";
						setDocSearch();
					}
				}
			});
			ll1.addView(tabSelector, 1);
			setPhotoSearch();
		}
		else {
			// With a fixed type, a static label takes the tab selector's place at index 1. A type
			// other than the four letters adds an unstyled label and leaves the picker button
			// unconfigured.
			TextView tipoTv = new TextView(getApplicationContext());
			tipoTv.setTextColor(Color.WHITE);
			tipoTv.setShadowLayer(1, -1, -1, Color.BLACK);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			lp.setMargins(5, 10, 0, 5);
			tipoTv.setLayoutParams(lp);
			if (tipo.equalsIgnoreCase("I")) {
				tipoTv.setText("FOTO");
				tipoTv.setBackgroundResource(R.drawable.image_bar);
				setPhotoSearch();
			} else if (tipo.equalsIgnoreCase("V")) {
				tipoTv.setText("VIDEO");
				tipoTv.setBackgroundResource(R.drawable.video_bar);
				setVideoSearch();
			} else if (tipo.equalsIgnoreCase("A")) {
				tipoTv.setText("MUSICA");
				tipoTv.setBackgroundResource(R.drawable.music_bar);
				setMusicSearch();
			} else if (tipo.equalsIgnoreCase("D")) {
				tipoTv.setText("DOCUMENTI");
				tipoTv.setBackgroundResource(R.drawable.doc_bar);
				setDocSearch();
			}
			ll1.addView(tipoTv,1);
		}
		// onPostCreate reads these two fields, so they must be set before onCreate returns.
		userId = getIntent().getStringExtra("userId");
		myId = AuthenticationProxy.getSimpleUserId("");
		if (myId.equals(userId)) {
			info.setText("I MIEI CONTENUTI");
		} else if (userId == null) {
			info.setText("TUTTI GLI AMICI");
			allFriends = true;
		} else {
			ContactElem currentUser = Utils.getCurrentFriend();
			if (currentUser == null)
				currentUser = DetailMode.getContactFromId(userId);
			if ((currentUser != null) && currentUser.loadImg(true) != null) {
				info.setText("NUVOLA DI " + currentUser.getNome());
			} else {
				info.setText("NUVOLA DI SCONOSCIUTO");
			}
		}
		// The text is filled in but the label stays hidden; the header is shown in the action bar
		// instead.
		info.setVisibility(View.GONE);
		currentCheck = 0;
		searchText = (EditText) findViewById(R.id.editText1);
		searchText.setLines(1);
		searchText.setMaxLines(1);
		int[] display = Utils.getDisplayMeasure(getApplicationContext());
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchText.getLayoutParams();
		// The field takes two thirds of the first display measure minus 30 px; for example, 720
		// gives 720*2/3-30 = 450.
		lp.width =  display[0]*2/3-30;
		searchText.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
				// Only the key-down of Enter starts a search. Returning true consumes it, so the
				// field gets no newline.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&&
						(keyCode == KeyEvent.KEYCODE_ENTER))
				{
					manageSearch();
					return true;
				}
				return false;
			}
		});

		searchBtn = (Button) findViewById(R.id.button1);
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				manageSearch();
			}
		});
		// Converts 35 dp of bottom padding to pixels: at density 2.0 this is 70 px.
		searchBtn.setPadding(0, 0, 0, (int) (35 * pixelDensity));
	}

	/**
	 * Sets up the picker button for music. Its label shows the album option because currentCheck 0
	 * means album for music, and a click opens the picker.
	 */
	private void setMusicSearch() {

		if (tipo.equalsIgnoreCase("I"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_foto_sel);
		else if (tipo.equalsIgnoreCase("V"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_video_sel);
		else if (tipo.equalsIgnoreCase("A"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_music_sel);
		
		fileRaccoltaBtn
				.setText(getString(R.string.search_album_txt));
		fileRaccoltaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				manageFileRaccolta();
			}
		});
	}

	/**
	 * Same as the photo setup: the label shows the collection option, which matches currentCheck 0
	 * for non-music types.
	 */
	private void setVideoSearch() {

		if (tipo.equalsIgnoreCase("I"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_foto_sel);
		else if (tipo.equalsIgnoreCase("V"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_video_sel);
		else if (tipo.equalsIgnoreCase("A"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_music_sel);

		fileRaccoltaBtn
				.setText(getString(R.string.search_raccolta_txt));
		fileRaccoltaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				manageFileRaccolta();
			}
		});
	}

	/*
	 * (currTipoMetadato == "N") => ricerca per metadati N = Nome A = Artista C
	 * = Canzone, R = Raccolta, A = Album (solo per audio) (tipoRicerca == "C")
	 * => ricerca contenuti (tipoRicerca == "A") => ricerca artisti (tipoRicerca
	 * == "R") => ricerca raccolte
	 */
	private void manageSearch() {

		// The query text is read when the search starts, and the picker index decides what is
		// searched.
		searchString = searchText.getText().toString();
		String tipoRicerca;

		currTipoMetadato = null;

		// Music: check 0 gives "A" with "ALL", 1 gives "C" with "N", and anything else gives "R"
		// with "N". Other types always send "N", with "R" for check 0 and "C" otherwise. For
		// example, documents with the file option (1) search "C" by "N".
		if (tipo.equalsIgnoreCase("A")) {
			if (currentCheck == 0) {
				tipoRicerca = "A";
				currTipoMetadato = "ALL"; // voglio l'album
			} else {
				if (currentCheck == 1) {
					tipoRicerca = "C";
					currTipoMetadato = "N"; // voglio la canzone
				} else {
					tipoRicerca = "R";
					currTipoMetadato = "N"; // voglio la raccolta
				}
			}
		} else {
			currTipoMetadato = "N";
			if (currentCheck == 0)
				tipoRicerca = "R";
			else
				tipoRicerca = "C";
		}

		// A query that is empty after trimming shows an alert; a non-empty query is sent
		// untrimmed.
		if (searchString.trim().length() > 0) {

			String currUserId = userId;
			if (allFriends)
				currUserId = null;
			
			// Photo and video searches run no task here. The parameters go either to GalleryUtils
			// or back to the caller as a result intent, and this screen then closes in both cases.
			// currUserId becomes "0" for all friends.
			if (tipo.equalsIgnoreCase("i") || tipo.equalsIgnoreCase("v")) {
				Intent i = new Intent();				
				if (allFriends) {
					i.putExtra("userId", "0");
					currUserId = "0";
				} else {
					i.putExtra("userId", userId);
					currUserId = userId;
				}
				i.putExtra("searchString", searchString);
				i.putExtra("allFriend", allFriends);
				i.putExtra("tipoMetadato", currTipoMetadato);
				i.putExtra("tipoRicerca", tipoRicerca);
				i.putExtra("tipo", tipo);

                if(hasToStartGallery){
                    GalleryUtils.openGalleryForSearch(this, currUserId, tipo, searchString, tipoRicerca, currTipoMetadato, allFriends);
                } else{
				    setResult(RESULT_OK, i);
                }

				finish();
			} else {
				// Music and document searches run a SearchTask in the background. Its reply
				// arrives on searchHandler, which dismisses pd, so the dialog must exist before
				// execute.
				pd = ProgressDialog.show(this, "",
							getString(R.string.operation_loading));
				SearchTask task = new SearchTask(searchHandler, getApplicationContext(), currUserId, tipo, tipoRicerca,
							searchString, currTipoMetadato, false);
				if(allFriends)
					task.setPublicVal("Y");
				task.execute();
			}
		} else {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);


			builder.setTitle("Attenzione")
					.setMessage(getString(R.string.search_empty_txt))
					.setPositiveButton("Ok", null);
			builder.show();
		}
	}

	/**
	 * Takes SearchTask's reply on the main thread. arg1 1 means success, with results in obj; 2
	 * means no results; any other value means obj holds an error message string. The list type in
	 * obj depends on the same tipo and currentCheck values manageSearch used.
	 */
	private Handler searchHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				if (tipo.equalsIgnoreCase("A")) {
					// A music album search opens no screen yet. Each returned entry's song title
					// and artist start a GetContentsByAlbumAndArtistTask, and pd stays up until
					// manageMusicSearch.
					if (currentCheck == 0) {

						ArrayList<FileElem> data = (ArrayList<FileElem>) msg.obj;

						String currUserId = userId;
						if (allFriends)
							currUserId = null;
						albumArtistCount = data.size();
						musicList.clear();
						for (int i = 0; i < data.size(); i++) {
							FileElem item = data.get(i);

							GetContentsByAlbumAndArtistTask task = new GetContentsByAlbumAndArtistTask(
									musicHandler, getApplicationContext(),
									currUserId, item.getTitoloSong(),
									item.getArtista(), false);
							try {
								task.execute();
							} catch (Exception e) {
								// A failed launch counts as answered, so the countdown in
								// musicHandler can still reach zero.
								albumArtistCount--;
								e.printStackTrace();
							}
						}
					} else {
						// A song search stores the tracks as the temporary playlist, clears the
						// temporary album and opens AudioPlaylistActivity.
						if (currentCheck == 1) {
							pd.dismiss();
							// CANZONE
							ArrayList<FileElem> data = (ArrayList<FileElem>) msg.obj;
							MediaPlayerSingleton medias = MediaPlayerSingleton
									.getInstance();
							medias.setTmpAudioPlaylist(data);
							medias.setTmpAudioAlbum(null);
							
							Intent i = new Intent(GallerySearchActivity.this,
									AudioPlaylistActivity.class);
							if (allFriends)
								i.putExtra("userId", "0");
							else
								i.putExtra("userId", userId);
							i.putExtra("sendPlaylist", false);
							i.putExtra("isFromSearch", true);
							i.putExtra("searchString", searchString);
							startActivity(i);
						} else {
							// A collection search gets directories in obj. They are published
							// through Utils.setDirectoryData for AlbumListActivity, opened with
							// type 2.
							if (pd != null)
								pd.dismiss();
							// ALBUM
							ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) msg.obj;
							Utils.setDirectoryData(data);
							Intent intent = new Intent(
									GallerySearchActivity.this,
									AlbumListActivity.class);
							if (allFriends)
								intent.putExtra("userId", "0");
							else
								intent.putExtra("userId", userId);
							intent.putExtra("type", 2);
							intent.putExtra("isFromSearch", true);
							intent.putExtra("searchString", searchString);
							startActivity(intent);
						}
					}

				} else {
					// manageSearch starts tasks only for music and documents, so this branch
					// handles documents. Check 0 yields directories for DocumentActivity; any
					// other check yields files stored as the doc list for
					// SingleDocCollectionActivity.
					if (tipo.equalsIgnoreCase("D")) {
						if (currentCheck == 0) {
							if(pd != null)
								pd.dismiss();

							// ALBUM
							ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>) msg.obj;
							Utils.setDirectoryData(data);
							
							Intent intent = new Intent(
									GallerySearchActivity.this,
									DocumentActivity.class);
							if (allFriends)
								intent.putExtra("userId", "0");
							else
								intent.putExtra("userId", userId);
							intent.putExtra("isFromSearch", true);
							intent.putExtra("searchString", searchString);
							startActivity(intent);
						} else {
							pd.dismiss();
							// DOCUMENTO
							ArrayList<FileElem> data = (ArrayList<FileElem>) msg.obj;
							MediaPlayerSingleton medias = MediaPlayerSingleton
									.getInstance();
							medias.setDocList(data);
							medias.setDocAlbum(null);
							
							Intent i = new Intent(GallerySearchActivity.this,
									SingleDocCollectionActivity.class);
							if (allFriends)
								i.putExtra("userId", "0");
							else
								i.putExtra("userId", userId);
							i.putExtra("sendList", true);
							i.putExtra("isFromSearch", true);
							i.putExtra("searchString", searchString);
							startActivity(i);
					    } // fine documenti
					} // se e' documento
				} // se non e' musica
				break;

			// Reply code 2 means nothing matched, so only an alert is shown.
			case 2:
				if(pd != null)
					pd.dismiss();
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(
						GallerySearchActivity.this);

				builder.setTitle("Attenzione")
						.setMessage(getString(R.string.search_no_result))
						.setPositiveButton("Ok", null);
				builder.show();
				break;

			// Any other code treats obj as the error text to display.
			default:
				if(pd != null)
					pd.dismiss();
				builder = new AlertDialog.Builder(
						GallerySearchActivity.this);

				builder.setTitle("Attenzione").setMessage((String) msg.obj)
						.setPositiveButton("Ok", null);
				builder.show();
				break;

			}
		}
	};

	/**
	 * Clears the album-to-tracks map that manageMusicSearch publishes through Utils.
	 */
	@Override
	protected void onDestroy() {
		Utils.setMusicSearchMap(null);
		super.onDestroy();
	}

	/**
	 * Gathers answers from the per-album tasks. arg1 0 means no list; other values carry a list in
	 * obj. Each message lowers the counter by one, and the message that reaches zero starts
	 * manageMusicSearch. Example: three albums found, two answer with tracks and one with 0; the
	 * counter goes 3, 2, 1, 0, and grouping runs once with two albums' tracks.
	 */
	private Handler musicHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 0) {
				albumArtistCount--;
				if (albumArtistCount == 0)
					manageMusicSearch();
			} else {
				try {
					ArrayList<FileElem> data = (ArrayList<FileElem>) msg.obj;

					// A null list still counts as one answer below.
					if (data != null) {
						for (int i = 0; i < data.size(); i++) {
							synchronized (musicList) {
								musicList.add(data.get(i));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				albumArtistCount--;
				if (albumArtistCount == 0)
					manageMusicSearch();
			}
		}
	};

	/**
	 * Ends a music fan-out. It either shows the collected tracks as a playlist or groups them by
	 * album for the album list.
	 */
	protected void manageMusicSearch() {

		if(pd != null)
			pd.dismiss();
		// A positive check shows musicList as a temporary playlist, the same way the song branch
		// in searchHandler does.
		if (currentCheck > 0) {
			// CANZONE
			MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
			medias.setTmpAudioPlaylist(musicList);
			medias.setTmpAudioAlbum(null);
			
			Intent i = new Intent(GallerySearchActivity.this,
					AudioPlaylistActivity.class);
			if (allFriends)
				i.putExtra("userId", "0");
			else
				i.putExtra("userId", userId);
			i.putExtra("sendPlaylist", false);
			i.putExtra("isFromSearch", true);
			i.putExtra("searchString", searchString);
			startActivity(i);
		} else {
			// ALBUM
			HashMap<String, DirectoryElem> map = new HashMap<String, DirectoryElem>();
			HashMap<String, ArrayList<FileElem>> elements = new HashMap<String, ArrayList<FileElem>>();
			
			for (int i = 0; i < musicList.size(); i++) {
				FileElem item = musicList.get(i);
				String key = item.getAlbumTitle();
				DirectoryElem elem = new DirectoryElem(
						getApplicationContext());
				elem.setThumbnailUrl(item.getThumbnail());
				elem.setNomeAlbum(key);
				elem.setTitle(item.getAlbumTitle());
				elem.setType("a");

				map.put(key, elem);

				ArrayList<FileElem> currList = elements.get(item
						.getAlbumTitle());
				if (currList == null) {
					currList = new ArrayList<FileElem>();
					elements.put(key, currList);
				}
				currList.add(item);
			}

			// Directory order follows HashMap iteration, not the order of the results.
			ArrayList<DirectoryElem> list = new ArrayList<DirectoryElem>(
					map.values());
			Utils.setDirectoryData(list);
			// The per-album track lists are published through Utils next to the directories;
			// onDestroy clears them.
			Utils.setMusicSearchMap(elements);
			
			Intent intent = new Intent(GallerySearchActivity.this,
					AlbumListActivity.class);
			if (allFriends)
				intent.putExtra("userId", "0");
			else
				intent.putExtra("userId", userId);
			intent.putExtra("type", 2);
			intent.putExtra("isFromSearch", true);
			intent.putExtra("searchString", searchString);
			startActivity(intent);
		}
	}

	/**
	 * Photo setup: the collection label matches currentCheck 0, and a click opens the picker.
	 */
	private void setPhotoSearch() {
		if (tipo.equalsIgnoreCase("I"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_foto_sel);
		else if (tipo.equalsIgnoreCase("V"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_video_sel);
		else if (tipo.equalsIgnoreCase("A"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_music_sel);

		fileRaccoltaBtn.setText(getString(R.string.search_raccolta_txt));
		fileRaccoltaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				manageFileRaccolta();
			}
		});
	}

	/**
	 * Document setup, the only one with a branch for "D"; its label likewise matches currentCheck
	 * 0.
	 */
	private void setDocSearch() {
		if (tipo.equalsIgnoreCase("I"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_foto_sel);
		else if (tipo.equalsIgnoreCase("V"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_video_sel);
		else if (tipo.equalsIgnoreCase("A"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_music_sel);
		else if (tipo.equalsIgnoreCase("D"))
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_doc_sel);

		fileRaccoltaBtn.setText(getString(R.string.search_raccolta_txt));
		fileRaccoltaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				manageFileRaccolta();
			}
		});
	}

	/**
	 * Music offers three options (album, song, collection); other types offer two (collection,
	 * file). The chosen index goes to currentCheck and its label to the button, and manageSearch
	 * reads currentCheck when the search starts.
	 */
	private void manageFileRaccolta() {

		String[] items;
		if (tipo.equalsIgnoreCase("A"))
			items = new String[] { getString(R.string.search_album_txt),
					getString(R.string.search_canzone_txt),
					getString(R.string.search_raccolta_txt) };
		else
			items = new String[] { getString(R.string.search_raccolta_txt),
					getString(R.string.search_file_txt) };

		AlertDialog.Builder builder = new AlertDialog.Builder(
				GallerySearchActivity.this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				String fileRaccolta = "";
				switch (item) {
				case 0:
					if (tipo.equalsIgnoreCase("A"))
						fileRaccolta = getString(R.string.search_album_txt)
								.toString();
					else
						fileRaccolta = getString(R.string.search_raccolta_txt)
								.toString();
					currentCheck = 0;
					break;

				case 1:
					if (tipo.equalsIgnoreCase("A"))
						fileRaccolta = getString(
								R.string.search_canzone_txt).toString();
					else
						fileRaccolta = getString(R.string.search_file_txt)
								.toString();
					currentCheck = 1;
					break;

				case 2:
					fileRaccolta = getString(
							R.string.search_raccolta_txt).toString();
					currentCheck = 2;
					break;
				// An unexpected index falls back to the first option and check 0.
				default:
					if (tipo.equalsIgnoreCase("A"))
						fileRaccolta = getString(
								R.string.search_album_txt).toString();
					else
						fileRaccolta = getString(
								R.string.search_raccolta_txt).toString();
					currentCheck = 0;
					break;
				}

				fileRaccoltaBtn.setText(fileRaccolta);
			}
		});
		builder.show();

	}
	
	/**
	 * Asks for a 32-bit RGBA_8888 window format once the window is attached.
	 */
	@Override
    public void onAttachedToWindow() {
            super.onAttachedToWindow();
            Window window = getWindow();
            window.setFormat(PixelFormat.RGBA_8888);
    }

}
