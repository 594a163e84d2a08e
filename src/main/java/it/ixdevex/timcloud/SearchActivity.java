/*
 * Runs a text search over one media kind (photos "I", videos "V", music "A", documents "D") in the
 * user's own cloud, one friend's cloud, or all friends' clouds, then hands the results to the
 * matching browsing screen. onCreate sets the media kind from the "type" extra or from a tab bar,
 * and the target cloud from the "userId" extra; onPostCreate then builds the action bar title from
 * the same ids. The scope button opens a chooser that sets currentCheck, and manageSearch turns
 * tipo plus currentCheck into the codes passed to SearchTask. Results come back through
 * searchHandler, which stores the lists in Utils or MediaPlayerSingleton before starting the next
 * activity. A music album search instead starts one extra task per album; musicHandler gathers
 * their replies and manageMusicSearch opens the result screen.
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
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.lanbetec.media.DetailMode;
import com.lanbetec.media.Gallery;

import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.task.GetContentsByAlbumAndArtistTask;
import it.ixdevex.timcloud.task.SearchTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.OnSelectedTabListener;
import it.ixdevex.timcloud.view.TabSelector;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class SearchActivity extends ActionBarActivity {

	private String userId;
	private String searchString;
	private EditText searchText;
	private Button searchBtn;
	private Button fileRaccoltaBtn;
	/**
	 * Index of the entry picked in the scope chooser of manageFileRaccolta; it starts at 0 and is
	 * reset to 0 on every tab change. For music 0/1/2 mean album, song and collection; for other
	 * kinds 0/1 mean collection and file. It selects both the SearchTask codes and how
	 * searchHandler reads msg.obj.
	 */
	private int currentCheck;
	/**
	 * Media kind code, one of "I", "V", "A" or "D"; every check on it ignores case.
	 */
	private String tipo;
	/**
	 * Metadata scope passed to SearchTask: "ALL" only for a music album search, "N" otherwise.
	 */
	private String currTipoMetadato;
	/**
	 * Id of the logged-in user; compared with userId to tell the user's own cloud from a friend's.
	 */
	private String myId;
	/**
	 * True when no userId extra was given; searches then send a null user id plus a public flag,
	 * and result screens receive userId "0".
	 */
	private boolean allFriends;
	/**
	 * Songs gathered from the per-album tasks of a music album search; cleared before each new
	 * round of tasks.
	 */
	private ArrayList<FileElem> musicList = new ArrayList<FileElem>();
	/**
	 * Number of per-album tasks still awaiting a reply; manageMusicSearch runs when it falls to
	 * zero.
	 */
	private int albumArtistCount;

	
	/**
	 * Runs after onCreate, so myId and userId are already set here. Picks the action bar icon and
	 * title for the own cloud, all friends, or one friend; on API 10 and older the back arrow is
	 * drawn as the home icon instead of the native up indicator.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonVisible(true);

	    // Uso il titlebar e sulla toolbar mostro pulsante indietro
		if(android.os.Build.VERSION.SDK_INT >  android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
	    	getActionBar().setDisplayHomeAsUpEnabled(true);		    	
	    } else {
	    	getActionBarHelper().setHomeIcon(this.getResources().getDrawable(R.drawable.back_btn));
	    }
		
		Drawable def = this.getResources().getDrawable(R.drawable.mycloud_avatar_image);
		// Own cloud: shows the profile avatar when the singleton holds one, else the default
		// avatar.
		if(myId.equals(userId)){
			MediaPlayerSingleton singleton = MediaPlayerSingleton.getInstance();
			if(singleton.getProfileUser() != null){
				if(singleton.getProfileUser().getAvatar_cover_noframe()!= null){
					BitmapDrawable bd = new BitmapDrawable(getResources(),singleton.getProfileUser().getAvatar_cover_noframe());
					getActionBarHelper().setTitleIcon(bd);
				}
				else {
					getActionBarHelper().setTitleIcon(def);
				}
			}else{
				getActionBarHelper().setTitleIcon(def);
			}
			
			getActionBarHelper().setTitle("I MIEI CONTENUTI");
		}else if(userId == null){
			allFriends = true;
			getActionBarHelper().setTitleIcon(this.getResources().getDrawable(R.drawable.cerca));
			getActionBarHelper().setTitle("TUTTI GLI AMICI");
		}else {
			//Recuperare il nome dell'amico e lo mostro nel titolo
			ContactElem currentUser = Utils.getCurrentFriend();
			// Falls back to looking up the contact by id when Utils holds no current friend.
			if (currentUser == null)
				currentUser = DetailMode.getContactFromId(userId);
			
			// The friend's name and picture are used only when an image loads; otherwise the
			// generic unknown-cloud title is shown.
			if (currentUser != null && currentUser.loadImg(true) != null) {
				BitmapDrawable bd = new BitmapDrawable(getResources(),currentUser.loadImg(false));
				getActionBarHelper().setTitleIcon(bd);
				String nome = currentUser.getNome();
				// Keeps only the first word of the name: "Foo Bar" has its space at index 3, so
				// the title becomes "NUVOLA DI Foo". A name with no space, or one whose space is
				// at index 0, is used whole.
				int n = nome.indexOf(" ");
				if(n>0)
					nome = nome.substring(0,n);
				getActionBarHelper().setTitle("NUVOLA DI "+nome);
			}else{
				getActionBarHelper().setTitleIcon(def);
				getActionBarHelper().setTitle("NUVOLA DI SCONOSCIUTO");
			}
		}
	}
	
	/**
	 * The home/up item closes this screen and consumes the event; any other item goes to the
	 * superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean useDefaultBehavior = false;
        switch (item.getItemId()) {

        	case android.R.id.home:{
                this.finish();
                
				break;
			}
        	default:
        		useDefaultBehavior = true;
        }
        if (!useDefaultBehavior) {
        	return true;
        } else {
        	return super.onOptionsItemSelected(item);
        }
    }
	
    /**
     * Asks for a 32-bit RGBA window surface.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }
    
	/**
	 * Builds the screen: media kind selector, target cloud, search field and search button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Utils.isTablet(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		setContentView(R.layout.search);
		
		TextView textView1 = (TextView)findViewById(R.id.textView1);
		textView1.setVisibility(View.GONE);
		
		allFriends = false;
		
		
		// Must be looked up before any set*Search call below, since those calls restyle this
		// button and attach its listener.
		fileRaccoltaBtn = (Button) findViewById(R.id.button2);
		
		
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// Screen density, used later to turn 35 dp of padding into pixels for the search button.
    	final float pixelDensity = dm.density;		
		
		tipo = getIntent().getStringExtra("type");
	    TextView info = (TextView)findViewById(R.id.textView3);
	    ImageView photo = (ImageView)findViewById(R.id.imageView1);
	    photo.setVisibility(View.GONE);
	    	
	    LinearLayout ll1 = (LinearLayout)findViewById(R.id.linearLayout1);
	    // With no "type" extra the user can switch kinds through a four-tab bar, starting on
	    // photos. With an extra, a fixed coloured label names the kind instead; an unknown code
	    // adds an empty label and calls no set*Search method.
	    if(tipo == null){
	    	tipo = "I";
	    	
			TabSelector tabSelector = new TabSelector(getApplicationContext(), 35);
			ArrayList<String> listTabs = new ArrayList<String>();
			listTabs.add("FOTO");
			listTabs.add("VIDEO");
			listTabs.add("MUSICA");
			listTabs.add("DOCS");
			
			tabSelector.setTabList(listTabs);
			LayoutParams tabParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	tabParams.setMargins(0, 10, 0, 0);
			tabSelector.setLayoutParams(tabParams);
			
			tabSelector.setTabListener(new OnSelectedTabListener() {
				
				@Override
				public void onTabSelected(View selectedView, int selectedPosition) {
					// Each tab change resets the scope to entry 0, so it matches the button label
					// that the following set*Search call applies.
					currentCheck = 0;
					if (selectedPosition == 0) {
						tipo = "I";
						setPhotoSearch();
					}
					else if (selectedPosition == 1) {
						tipo = "V";
						setVideoSearch();						
					}
					else if (selectedPosition == 2) {
						tipo = "A";
						setMusicSearch();
					}
					else if (selectedPosition == 3) {
						tipo = "D";
						setDocSearch();
					}
				}
			});
			
			// Inserted at index 1 of the container, just after its first child.
			ll1.addView(tabSelector, 1);
			
	    	setPhotoSearch();
	    	
	    } else {
	    	TextView tipoTv = new TextView(getApplicationContext());
	    	tipoTv.setTextColor(Color.WHITE);
	    	tipoTv.setShadowLayer(1.0f, -1.0f, -1.0f, Color.BLACK);

        	LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        	lp.setMargins(5, 10, 0, 5);
	    	tipoTv.setLayoutParams(lp);
	    	
		    if(tipo.equalsIgnoreCase("I")){
		    	tipoTv.setText("FOTO");
		    	tipoTv.setBackgroundResource(R.drawable.image_bar);
		    	setPhotoSearch();
		    }
		    else if(tipo.equalsIgnoreCase("V")){
		    	tipoTv.setText("VIDEO");
		    	tipoTv.setBackgroundResource(R.drawable.video_bar);
		    	setVideoSearch();
		    }
		    else if(tipo.equalsIgnoreCase("A")){
		    	tipoTv.setText("MUSICA");
		    	tipoTv.setBackgroundResource(R.drawable.music_bar);
		    	setMusicSearch();
		    }
		    else if(tipo.equalsIgnoreCase("D")){
		    	tipoTv.setText("DOCUMENTI");
		    	tipoTv.setBackgroundResource(R.drawable.doc_bar);
		    	setDocSearch();
		    }	
		    ll1.addView(tipoTv, 1);
	    }
	    
		// Read after the kind setup; the set*Search calls above do not use it.
		userId = getIntent().getStringExtra("userId");
		
		Context context = getApplicationContext();
		SharedPreferences prefs;
		prefs = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		myId = AuthenticationProxy.getSimpleUserId("");
		
		// Fills the info label using the same three cases as the title in onPostCreate, here with
		// the friend's full name; the label is then hidden.
		if (myId.equals(userId)){
		     // gestione mycloud
			info.setText("I MIEI CONTENUTI");
		}else if (userId == null){
			// gestione nuvole amici
			info.setText("TUTTI GLI AMICI");
			allFriends = true;
		}else {
			//Recuperare il nome dell'amico e lo mostro nel titolo
			ContactElem currentUser = Utils.getCurrentFriend();
			if (currentUser == null)
				currentUser = DetailMode.getContactFromId(userId);
			
			if (currentUser != null && currentUser.loadImg(true) != null){
				info.setText("NUVOLA DI "+currentUser.getNome());
			}else{
				info.setText("NUVOLA DI SCONOSCIUTO");
			}
		}
		info.setVisibility(View.GONE);
		
		currentCheck = 0;
		
		searchText = (EditText) findViewById(R.id.editText1);
		searchText.setLines(1);
		searchText.setMaxLines(1);
		
		int[] display = Utils.getDisplayMeasure(this.getApplicationContext());
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchText.getLayoutParams();
		// The search field gets two thirds of the first display measure minus 30 px, e.g. 720
		// gives 720*2/3-30 = 450.
		lp.width = (display[0]*2/3) - 30;
		
		searchText.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Only the key-down of Enter starts a search, so one press triggers one search;
				// returning true consumes it, and other keys pass through to the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
	                    keyCode == KeyEvent.KEYCODE_ENTER) {

					manageSearch();	
	                
	                return true;
	            }
				return false;
			}
		});
		
		searchBtn = (Button) findViewById(R.id.button1);
		searchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manageSearch();
			}
		});
		// 35 dp of bottom padding, e.g. 70 px at density 2.0.
		searchBtn.setPadding(0, 0, 0, (int)(35*pixelDensity));
		
	}	
	
	/**
	 * Labels the scope button for music, where album is entry 0, and makes it open the scope
	 * chooser. The background follows tipo, so the same styling block appears in each set*Search
	 * method; only setDocSearch also covers "D".
	 */
	private void setMusicSearch() {
		if(tipo.equalsIgnoreCase("I")){
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_foto_sel);
	    }
	    else if(tipo.equalsIgnoreCase("V")){
	    	fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_video_sel);
	    }
	    else if(tipo.equalsIgnoreCase("A")){
	    	fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_music_sel);
	    }
		
		fileRaccoltaBtn.setText(getString(R.string.search_album_txt));
		
		fileRaccoltaBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manageFileRaccolta();
			}
		});
		
	}

	/**
	 * Same as setMusicSearch, but labels the button with the collection scope, which is entry 0
	 * for videos.
	 */
	private void setVideoSearch() {
		if(tipo.equalsIgnoreCase("I")){
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_foto_sel);
	    }
	    else if(tipo.equalsIgnoreCase("V")){
	    	fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_video_sel);
	    }
	    else if(tipo.equalsIgnoreCase("A")){
	    	fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_music_sel);
	    }
		
		fileRaccoltaBtn.setText(getString(R.string.search_raccolta_txt));
		
		fileRaccoltaBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manageFileRaccolta();
			}
		});
		
	}

	/**
	 * Maps tipo and currentCheck to SearchTask codes. Music: 0 gives "A" with metadata "ALL", 1
	 * gives "C", any other value gives "R". Other kinds: 0 gives "R" and any other value gives
	 * "C", always with "N". For example, a music song search sends tipo "A", search type "C" and
	 * metadata "N". Blank or whitespace-only text only shows a warning.
	 */
	private void manageSearch() {
		searchString = searchText.getText().toString();
		
		// devo scrivere se cerco in file o album
		// N oppure ALL
		// gestione tipo ricerca
		currTipoMetadato = null;
		
		String tipoRicerca;
		
		
		if (tipo.equalsIgnoreCase("A")){
			if(currentCheck == 0){
				tipoRicerca = "A";
				currTipoMetadato = "ALL";
			} else if (currentCheck == 1){
				tipoRicerca = "C";
				currTipoMetadato = "N";
			} else {
				tipoRicerca = "R";
				currTipoMetadato = "N";
			}
		}else{
			currTipoMetadato = "N";
			if(currentCheck == 0){
				tipoRicerca = "R";			
			} else {
				tipoRicerca = "C";					
			}
		}
		
		if(searchString.trim().length() > 0){
			String currUserId = userId;
			// For all friends the user id is sent as null, and the task is marked public with "X".
			if(allFriends)
				currUserId = null;
			
			// The dialog stays up until a handler reply dismisses it; for a music album search
			// manageMusicSearch dismisses it instead of searchHandler.
			pd = ProgressDialog.show(this, "", getString(R.string.operation_loading));
			SearchTask task = new SearchTask(searchHandler, getApplicationContext(), currUserId, tipo, tipoRicerca, searchString, currTipoMetadato,false);
			if(allFriends)
				task.setPublicVal("X");
			task.execute();
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setTitle("Attenzione")
			.setMessage(getString(R.string.search_empty_txt))
			.setPositiveButton("Ok", null);
			builder.show();
		}
	}
	
	
	/**
	 * Drops the album-to-songs map that manageMusicSearch stores in Utils when this screen goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		Utils.setMusicSearchMap(null);
		super.onDestroy();
	}



	/**
	 * Receives SearchTask replies on the main thread. arg1 1 carries results in msg.obj, 2 means
	 * nothing was found, and any other value is an error whose message text is in msg.obj. Result
	 * lists go into Utils or MediaPlayerSingleton rather than into the Intent. The next screen
	 * gets the search text and a from-search flag.
	 */
	private Handler searchHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
			default: // ERRORE
				if(pd != null)
					pd.dismiss();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
				builder
				.setTitle("Attenzione")
				.setMessage((String)msg.obj)
				.setPositiveButton("Ok", null);
				builder.show();

				break;
			// The element type of msg.obj depends on tipo and currentCheck: album entries
			// (DirectoryElem) for scope 0 of photos, videos and documents and for scope 2 of
			// music, file entries (FileElem) in every other case.
			case 1: // TUTTO ok

				// Photos: albums go to Utils with singleAlbum false, while a file list becomes the
				// singleton's image gallery with singleAlbum true. Both open Gallery, with userId
				// "0" when searching all friends.
				if(tipo.equalsIgnoreCase("I")) {
					
					if(pd != null)
						pd.dismiss();
					
					Intent i = new Intent(SearchActivity.this, Gallery.class);
					if(allFriends)
						i.putExtra("userId", "0");
					else
						i.putExtra("userId",userId);
					i.putExtra("fromSearch", true);
					i.putExtra("searchString", searchString);
					if(currentCheck == 0){					
						@SuppressWarnings("unchecked")
						ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>)msg.obj;
						Utils.setDirectoryData(data);
						i.putExtra("singleAlbum",false);						
					} else {					
						@SuppressWarnings("unchecked")
						ArrayList<FileElem> data = (ArrayList<FileElem>)msg.obj;
						MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
						medias.setImageGallery(data);
						i.putExtra("singleAlbum",true);
					}
					startActivity(i);
				} else if(tipo.equalsIgnoreCase("V")) {
					
					if(pd != null)
						pd.dismiss();
					
					// Videos follow the photo path, adding type "v" and filling the video playlist
					// instead of the image gallery.
					Intent gallery = new Intent(SearchActivity.this, Gallery.class);
					if(allFriends)
						gallery.putExtra("userId", "0");
					else
						gallery.putExtra("userId", userId);
					gallery.putExtra("type", "v");
					gallery.putExtra("fromSearch", true);
					gallery.putExtra("searchString", searchString);
					if(currentCheck == 0){					
						@SuppressWarnings("unchecked")
						ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>)msg.obj;
						Utils.setDirectoryData(data);
						gallery.putExtra("singleAlbum",false);						
					} else {					
						@SuppressWarnings("unchecked")
						ArrayList<FileElem> data = (ArrayList<FileElem>)msg.obj;
						MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
						medias.setVideoPlaylist(data);
						gallery.putExtra("singleAlbum",true);
					}
					startActivity(gallery);
				} else if(tipo.equalsIgnoreCase("A")) {
					// Music album search: each hit names an album, so its songs are fetched with
					// one task per hit, passing the hit's song title and artist. musicHandler
					// counts the replies down from albumArtistCount. The progress dialog is left
					// open here.
					if(currentCheck == 0){		
						// ricerca album, trovo le canzoni dei vari album trovati.
						@SuppressWarnings("unchecked")
						ArrayList<FileElem> data = (ArrayList<FileElem>)msg.obj;

						// Set to the full count before any task starts.
						albumArtistCount = data.size(); 
						musicList.clear();
						for(int i=0; i<data.size(); i++){
							FileElem item = data.get(i);

							String currUserId = userId;
							if(allFriends)
								currUserId = null;
							

							GetContentsByAlbumAndArtistTask task = new GetContentsByAlbumAndArtistTask(musicHandler, getApplicationContext(), currUserId, item.getTitoloSong(), item.getArtista(), false);
							
							// A task whose execute throws is subtracted at once, so the countdown
							// can still reach zero.
							try{
								task.execute();
							}catch(Exception e){
								albumArtistCount--;
								e.printStackTrace();
							}
						}
					}
					else if(currentCheck == 1){
						// Song search: the list becomes the temporary audio playlist with no
						// album, and AudioPlaylistActivity opens.
						pd.dismiss();
						
						@SuppressWarnings("unchecked")
						ArrayList<FileElem> data = (ArrayList<FileElem>)msg.obj;
						MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
						medias.setTmpAudioPlaylist(data);
						medias.setTmpAudioAlbum(null);
							
						Intent i = new Intent(SearchActivity.this,AudioPlaylistActivity.class);
						if(allFriends)
							i.putExtra("userId", "0");
						else
							i.putExtra("userId", userId);
						i.putExtra("sendPlaylist", false);
						i.putExtra("isFromSearch", true);
						
						i.putExtra("searchString", searchString);
						startActivity(i);
					} else {
						if(pd != null)
							pd.dismiss();
						
						@SuppressWarnings("unchecked")
						ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>)msg.obj;				
						Utils.setDirectoryData(data);
						
						Intent i = new Intent(SearchActivity.this,AlbumListActivity.class);
						if(allFriends)
							i.putExtra("userId", "0");
						else
							i.putExtra("userId", userId);
						i.putExtra("type", 2);
						i.putExtra("isFromSearch", true);
						i.putExtra("searchString", searchString);
						startActivity(i);
					}
				} else if(tipo.equalsIgnoreCase("D")) {
					// Documents: scope 0 shows the found folders in DocumentActivity; scope 1 sets
					// the singleton's doc list, with no album, and opens
					// SingleDocCollectionActivity with sendList true.
					if(currentCheck == 0){
						if(pd != null)
							pd.dismiss();
						
						@SuppressWarnings("unchecked")
						ArrayList<DirectoryElem> data = (ArrayList<DirectoryElem>)msg.obj;
						Utils.setDirectoryData(data);
						Intent i = new Intent(SearchActivity.this,DocumentActivity.class);
						if(allFriends)
							i.putExtra("userId", "0");
						else
							i.putExtra("userId", userId);
						i.putExtra("isFromSearch", true);
						i.putExtra("searchString", searchString);
						startActivity(i);
					}
					else {
						pd.dismiss();
						@SuppressWarnings("unchecked")
						ArrayList<FileElem> data = (ArrayList<FileElem>)msg.obj;
						MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
						medias.setDocList(data);
						medias.setDocAlbum(null);
						Intent i = new Intent(SearchActivity.this,SingleDocCollectionActivity.class);
						if(allFriends)
							i.putExtra("userId", "0");
						else
							i.putExtra("userId", userId);
						i.putExtra("sendList", true);
						i.putExtra("isFromSearch", true);
						
						i.putExtra("searchString", searchString);
						startActivity(i);
					}
				}
				
				break;
			// Nothing found: the dialog is dismissed, a warning is shown, and no screen opens.
			case 2: // nessun risultato
				if(pd != null)
					pd.dismiss();
				
				AlertDialog.Builder builder2 = new AlertDialog.Builder(SearchActivity.this);
				builder2
				.setTitle("Attenzione")
				.setMessage(getString(R.string.search_no_result))
				.setPositiveButton("Ok", null);
				builder2.show();

				break;
			}
			
			
		}
		
	};
	

	

	/**
	 * Progress dialog shown by manageSearch and dismissed by searchHandler or manageMusicSearch;
	 * null until the first search.
	 */
	ProgressDialog pd;
	/**
	 * Collects the per-album song lists of a music album search. arg1 0 counts as a finished task
	 * with nothing to add; any other reply appends its songs when msg.obj is a non-null list. Each
	 * reply decrements albumArtistCount, even when reading msg.obj throws, so manageMusicSearch
	 * runs when the last reply arrives. For example, with 3 albums and replies of 0, 5 songs and 2
	 * songs, the count goes 3, 2, 1, 0 and musicList holds 7 songs.
	 */
	private Handler musicHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	int result = msg.arg1;
        	
        	if (result == 0) {
        		albumArtistCount--;
        		
        		if(albumArtistCount == 0){
					manageMusicSearch();
        		}
        	}else{
        		try{
        			@SuppressWarnings("unchecked")
    				ArrayList<FileElem> contentsList = (ArrayList<FileElem>) msg.obj;
        			if(contentsList!= null){
        				for (int i=0; i<contentsList.size(); i++){
        					synchronized (musicList) {
        						musicList.add(contentsList.get(i));        		
        					}
        				}
        			}
        			
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        		albumArtistCount--;
        		if(albumArtistCount == 0){
        			manageMusicSearch();
        		}
        	}
        }
	};
	
	
	/**
	 * Turns the gathered songs into the next screen. With a song scope they form the temporary
	 * playlist. Otherwise they are grouped by album title into one album entry per title for
	 * AlbumListActivity, and the map from title to songs is stored through
	 * Utils.setMusicSearchMap.
	 */
	protected void manageMusicSearch() {
		if(pd != null) pd.dismiss();
		
		if(currentCheck > 0){
			// ricerca canzoni
			MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
			medias.setTmpAudioPlaylist(musicList);
			medias.setTmpAudioAlbum(null);
				
			Intent i = new Intent(SearchActivity.this,AudioPlaylistActivity.class);
			if(allFriends)
				i.putExtra("userId", "0");
			else
				i.putExtra("userId", userId);
			i.putExtra("sendPlaylist", false);
			i.putExtra("isFromSearch", true);
			i.putExtra("searchString", searchString);
			startActivity(i);
		} else {
			// ricerca album
			HashMap<String,DirectoryElem> map = new HashMap<String,DirectoryElem>();
			HashMap<String,ArrayList<FileElem>> elements = new HashMap<String, ArrayList<FileElem>>();
			for(int i=0; i<musicList.size(); i++){
				FileElem item = musicList.get(i);
				// Songs with the same album title share one key. A later song replaces that
				// album's entry, so its thumbnail comes from the last such song, while the song
				// list keeps every song in musicList order. For example, songs a1 and a2 of album
				// X and b1 of album Y give entries X and Y, with X mapped to [a1, a2] and Y to
				// [b1]. A null album title also works as a key.
				String key =  item.getAlbumTitle();
				
				DirectoryElem elem = new DirectoryElem(getApplicationContext());						
				elem.setThumbnailUrl(item.getThumbnail());
				elem.setNomeAlbum(key);
				elem.setTitle(item.getAlbumTitle());
				elem.setType("a");
				map.put(key, elem);
				
				ArrayList<FileElem> currList = elements.get(item.getAlbumTitle());
				if(currList == null){
					currList = new ArrayList<FileElem>();
					elements.put(key, currList);
				}
				currList.add(item);
			}
			
			// Album order follows HashMap iteration, not the order in which results arrived.
			ArrayList<DirectoryElem> list = new ArrayList<DirectoryElem>(map.values());
			Utils.setDirectoryData(list);
			Utils.setMusicSearchMap(elements); 
			
			Intent intent = new Intent(SearchActivity.this, AlbumListActivity.class);
			if(allFriends)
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
	 * Labels the scope button with the collection scope, which is entry 0 for photos, and makes it
	 * open the chooser.
	 */
	private void setPhotoSearch() {
		if(tipo.equalsIgnoreCase("I")){
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_foto_sel);
	    }
	    else if(tipo.equalsIgnoreCase("V")){
	    	fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_video_sel);
	    }
	    else if(tipo.equalsIgnoreCase("A")){
	    	fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_music_sel);
	    }
		
		fileRaccoltaBtn.setText(getString(R.string.search_raccolta_txt));
		
		fileRaccoltaBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manageFileRaccolta();
			}
		});
		
	}	
	
	/**
	 * Same as setPhotoSearch, and it also sets the document background when tipo is "D".
	 */
	private void setDocSearch() {
		if(tipo.equalsIgnoreCase("I")){
			fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_foto_sel);
	    }
	    else if(tipo.equalsIgnoreCase("V")){
	    	fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_video_sel);
	    }
	    else if(tipo.equalsIgnoreCase("A")){
	    	fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_music_sel);
	    }
	    else if(tipo.equalsIgnoreCase("D")){
	    	fileRaccoltaBtn.setBackgroundResource(R.drawable.cerca_doc_sel);
	    }
		fileRaccoltaBtn.setText(getString(R.string.search_raccolta_txt));
		
		fileRaccoltaBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				manageFileRaccolta();
			}
		});
		
	}	
	
	/**
	 * Shows the scope chooser: music offers album, song and collection (0, 1, 2), and other kinds
	 * offer collection and file (0, 1). The picked index becomes currentCheck, which manageSearch
	 * reads on the next search, and its label replaces the button text.
	 */
	private void manageFileRaccolta() {
		String[] items;
		if(tipo.equalsIgnoreCase("A")){
			items = new String[3];
			items[0] = getString(R.string.search_album_txt);
			items[1] = getString(R.string.search_canzone_txt);
			items[2] = getString(R.string.search_raccolta_txt);
		}else{
			items = new String[2];
			items[0] = getString(R.string.search_raccolta_txt);
			items[1] = getString(R.string.search_file_txt);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int item) {
	    	String fileRaccolta;
	    	switch (item) {
			case 0:
				if(tipo.equalsIgnoreCase("A"))
		    		fileRaccolta = getString(R.string.search_album_txt).toString();
		    	else
		    		fileRaccolta = getString(R.string.search_raccolta_txt).toString();
				currentCheck = 0;
				break;
			case 1:
				if(tipo.equalsIgnoreCase("A"))
		    		fileRaccolta = getString(R.string.search_canzone_txt).toString();
		    	else
		    		fileRaccolta = getString(R.string.search_file_txt).toString();
				currentCheck = 1;
				break;
			case 2:
				fileRaccolta = getString(R.string.search_raccolta_txt).toString();
				currentCheck = 2;
				
				break;

			// Any other index falls back to scope 0 and its label.
			default:
				if(tipo.equalsIgnoreCase("A"))
		    		fileRaccolta = getString(R.string.search_album_txt).toString();
		    	else
		    		fileRaccolta = getString(R.string.search_raccolta_txt).toString();
				currentCheck = 0;
				break;
			}
	    	
	    	fileRaccoltaBtn.setText(fileRaccolta);
	    }
		});
		builder.show();		
	}	

}
