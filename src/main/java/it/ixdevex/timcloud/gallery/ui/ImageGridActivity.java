/*
 * Shows a grid of gallery elements for the KeyObj passed in the intent, using the shared
 * GalleryManager session and the GalleryDataProvider singleton. onCreate either resets the session
 * or checks it against its persisted copy and may restore it, then sets up the provider, the UI
 * manager and the grid fragment. onPostCreate pushes the last visited folder, or the requested
 * key, onto the manager. Provider states reach notifyStateChanged, which drives toasts, the
 * fragment refresh and the UI manager. Back presses pop folders while a parent exists, and
 * onDestroy pops this activity's entry unless destroy() was called first.
 */
package it.ixdevex.timcloud.gallery.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.MediaImportActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.provider.GalleryIntegrityChecker;
import it.ixdevex.timcloud.gallery.provider.GalleryProviderException;
import it.ixdevex.timcloud.gallery.util.GalleryGridUIManager;
import it.ixdevex.timcloud.gallery.util.GalleryManager;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.util.Utils;

public class ImageGridActivity extends ActionBarActivity implements GalleryDataProvider.GalleryDataProviderListener{

	private static final String TAG = "ImageGridActivity";
	
	/**
	 * Shown on REFRESHING, and on LOADING only when the previous state was ERROR.
	 */
	private final static String TOAST_MESSAGE_AGGIORNAMENTO = "Aggiornamento...";
	/**
	 * Shown only on a READY that follows REFRESHING.
	 */
	private final static String TOAST_MESSAGE_AGGIORNAMENTO_DONE = "Aggiornamento completato";

	/**
	 * Runtime class name, used as this activity's identity in push and updateReference.
	 */
	private final String FULL_NAME_CLASS = getClass().getName();
	
	private GalleryManager mGalleryManager;
		
	/**
	 * Starts from the intent extra but is replaced by the saved value on recreation.
	 * onSaveInstanceState always stores false, so a recreated activity never resets the session
	 * again.
	 */
	private boolean hasToResetGallerySession=false;
	
	/**
	 * Passed to the fragment on each data change. Back sets it to true, a completed refresh sets
	 * it to false, and hasToResetScroll lets callers set it.
	 */
	private boolean resetScroll=true;
    private ImageGridFragment mImageGridFragment;
    private GalleryDataProvider mGalleryDataProvider;
    private KeyObj mRequestKey;
    
    private GalleryGridUIManager mGalleryGridUIManager;  
    
    /**
     * Set by destroy(); makes onDestroy skip its pop.
     */
    private boolean mIsComingFromResetSession;
    
    public static final String EXTRA_KEYOBJ = "extra_keyobj";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_ISFAKECOLLECTION = "extra_isfakecollection";
	public static final String EXTRA_RESET_SESSION = "extra_reset_session";
	public static final String USER = "user";
    
	/**
	 * Request code for the search activity, matched in onActivityResult.
	 */
	public static final int SEARCH_REQUEST_CODE = 10;

    /**
     * True when the integrity check found the stack not coherent. onPostCreate then pushes without
     * updating history and clears it.
     */
    private boolean resetPreviousSession=false;
    
    /**
     * Set once back leaves the activity; from then on notifyStateChanged ignores every provider
     * state.
     */
    private boolean isGridActivityClosing;
    
    public static final int CODE_FOR_RESULT_NO_ELEM_FOR_DELETE = 10;
    
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image_grid_activity);
				
		Intent intent  = getIntent();
		
		// Dereferenced a few lines below, so the intent must carry this extra.
		mRequestKey = (KeyObj) intent.getSerializableExtra(EXTRA_KEYOBJ);
		String title = intent.getStringExtra(EXTRA_TITLE);
			
		mGalleryManager = GalleryManager.getInstance();
        hasToResetGallerySession = getIntent().getBooleanExtra(EXTRA_RESET_SESSION, false);
        
		/* Ripristino dello stato di sessione di una galleria, se non e' richiesto un reset della stessa */
		if(savedInstanceState!=null) //in caso di cambio di configurazione/rotazione
			hasToResetGallerySession=savedInstanceState.getBoolean(EXTRA_RESET_SESSION);
		
		// A reset discards the stored session. Otherwise the in-memory stack is compared with its
		// persisted copy.
		if(hasToResetGallerySession)
		{
			mGalleryManager.resetSession();
		}
		else
		{
			/* Controllo dello stato di coerenza delle persistenze dello stato della gestione delle gallerie */
			int galleryIntegrityCheckCode = GalleryIntegrityChecker.integrityCheck();
			/* Controllo della coerenza delle persistenze dello stato della gestione delle gallerie */
			if(galleryIntegrityCheckCode!=GalleryManager.STACK_COERENTE_CON_PERSISTENZA){ 
				
				Utils.log("ripristino", "Stack incoerente, e' in corso un ripristino della sessione");
				
				// Any incoherent result marks the session, but only the next code also triggers a
				// restore.
				resetPreviousSession=true;
			
				if(galleryIntegrityCheckCode==GalleryManager.STACK_INCOERENTE_CON_PERSISTENZA_SIZE_MEMORIA_MINORE){
					Utils.log("ripristino", "Ripristino dati di sessione");
					// Reloads the state persisted by saveState in onSaveInstanceState.
					GalleryIntegrityChecker.restoreState();
				}
			}
		}

		mGalleryDataProvider = GalleryDataProvider.getInstance(this);
		// Must run before the UI manager and the dialog, because both read owner, type and mode
		// back from the provider.
		mGalleryDataProvider.initGalleryDataProvider(mRequestKey.getOwnerId(), mRequestKey.getOrdinamento(), mRequestKey.getTipo(),mRequestKey.getModalita());
		
		// Lets the manager reach this instance under its class name.
		mGalleryManager.updateReference(FULL_NAME_CLASS,this);
			
		
		mGalleryGridUIManager = new GalleryGridUIManager(this, mRequestKey.getTipo(), mRequestKey.getOwnerId(), mRequestKey.getModalita());
		mGalleryGridUIManager.setupUIBars();
		mGalleryGridUIManager.setTitleFromOutside(title);
		
		// create ImageGridFragment
		mImageGridFragment = (ImageGridFragment) getSupportFragmentManager().findFragmentByTag(TAG);
		
		// After a rotation the fragment manager already holds the fragment under TAG. Adding only
		// when it is absent avoids a second grid.
		if(mImageGridFragment == null){
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction(); 
	        mImageGridFragment = ImageGridFragment.newInstance();
	        ft.add(R.id.content,mImageGridFragment, TAG);
	        ft.commit();
		}
					
		// Inactive users never see the import dialog. onPrepareOptionsMenu also removes their
		// import item.
		if(!FbUser.isUserInInactiveState())
			showImportDialog();
		else
			Utils.log("UserState", "ImageGridActivity - showImportDialog - il dialog per l'import non viene mostrato, l'utente e' disattivo");
	}

	
	private void showImportDialog(){
        final SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
        
        String msgDialog;
        String msgButtonPositive;
        String msgButtonNegative;
        final String key;
        final boolean video;
        
        // Type "v" in any letter case means video; every other type is treated as photo.
        video = mGalleryDataProvider.getGalleryOriginalType().equalsIgnoreCase("v")?true:false;
        
        if(video){
        	key = "video_versione_3.0";
        	msgDialog = getString(R.string.media_video_full_import);
        }
        else{
        	key = "photo_versione_3.0";
        	msgDialog = getString(R.string.media_foto_full_import);
        }
        
        // Defaults to true, so the dialog appears until either button is pressed. Both buttons
        // store false under the per-type key, so it shows at most once for photos and once for
        // videos.
        boolean showDialog = prefs.getBoolean(key, true);
        String idOwner = mGalleryDataProvider.getOwnerId();
        // The dialog is offered only on the user's own gallery.
        boolean itMyGallery = GalleryUtils.isItMyGallery(idOwner);
        
		if(showDialog && itMyGallery){
			
		     AlertDialog.Builder builder;
		     AlertDialog alert;
			
		     builder = new AlertDialog.Builder(this);
		     msgButtonPositive 	= getString(R.string.media_do_import);
		     msgButtonNegative 	= getString(R.string.media_not_now);
			
		     builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
		     		.setMessage(msgDialog)
		     		.setPositiveButton(msgButtonPositive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							 SharedPreferences.Editor editor = prefs.edit();
					         editor.putBoolean(key, false);
					         // commit writes synchronously, so the flag is stored before the
					         // import activity starts.
					         editor.commit();

							 Intent iImport = new Intent(ImageGridActivity.this, MediaImportActivity.class);
							 // 0 = foto, 1 = video
							 int type = 0;
							 if(video)
								 type = 1;
							 // Same extra convention as the menu import item: 0 for photos, 1 for
							 // videos.
							 iImport.putExtra("type", type);
							 startActivity(iImport);
						}
		     		})
		     		.setNegativeButton(msgButtonNegative, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							 SharedPreferences.Editor editor = prefs.edit();
					         editor.putBoolean(key, false);
					         editor.commit();
						}
				});
		     alert = builder.create();
		     alert.show();
		}
	}
	
	

	/**
	 * Params: key
	 * */
	public void loadGalleryData(KeyObj key) throws GalleryProviderException{
		// Defaults to recording the key in the history.
		loadGalleryData(key, true);
	}
	
	/**
	 * Params: key, da mettere nella history
	 * */
	public void loadGalleryData(KeyObj key,  boolean updateHistory) throws GalleryProviderException{
		// Loading goes through the manager stack rather than straight to the provider, so back
		// navigation can pop it.
		mGalleryManager.push(key,FULL_NAME_CLASS,updateHistory);
	}
	
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always false, so a configuration change keeps the current session instead of resetting
        // it.
        outState.putBoolean(EXTRA_RESET_SESSION, false);
        
        // Persists the stack so the next onCreate can check it with integrityCheck.
        GalleryIntegrityChecker.saveState();
    }
    
    

	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);	
		// Runs here rather than in onCreate, after the activity has finished its own creation.
		mGalleryGridUIManager.setupRealActionBar();
		mGalleryGridUIManager.setupUIRefs();
		
		// Resuming a session reopens the folder that was last shown.
		KeyObj currentFolder = GalleryManager.getInstance().getLastVisitedFolder();
				
		//Load data
		try {
			//Se l'array contenente le cartelle(KeyObj) e' vuoto viene richiesta la cartella principale
			if(currentFolder==null){
				currentFolder=mRequestKey;	
			}
			// For example, after a restore resetPreviousSession is true, so push(key, name, false)
			// reloads the folder without a new history entry.
			loadGalleryData(currentFolder, !resetPreviousSession);
		} catch (GalleryProviderException e) {
			Utils.logError(TAG, e.getMessage(), e);
			mGalleryGridUIManager.manageErrorState("Errore reperimento dati");
		}
		
		// Cleared so that later loads record history again.
		resetPreviousSession=false;
		
		//set menu action items
		mGalleryGridUIManager.setupVisibleActionItems();
	}

	
	@Override
	protected void onStart()
	{
		super.onStart();		
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Paired with onPause: the UI manager targets this activity only while it is resumed.
		mGalleryGridUIManager.setCurrentActivity(this);
	}

	@Override
	protected void onPause()
	{	
		super.onPause();
		
		// Undoes the resumed state so a paused activity receives no action callbacks.
		mGalleryGridUIManager.removeActionManagerListener();
		
	}
	
	@Override
	public void onBackPressed()
	{
		// Returning to a parent folder shows it from the top.
		resetScroll=true;
		
		// Folders are popped one per press; the activity closes only when no parent folder
		// remains.
		boolean isBackConsumed = navigateGalleryBackStack();
		
		if(!isBackConsumed)
		{
			// Set before super so provider states arriving while finishing are ignored.
			isGridActivityClosing=true;
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
				
		try {
			if(!mIsComingFromResetSession){	
				// The argument is true when the activity is destroyed without finishing, as on a
				// rotation, and false when it is really closing.
				mGalleryManager.pop(!isFinishing());
			}
		} catch (GalleryProviderException e) {
			Utils.logError(TAG, e.getMessage(), e);
			mGalleryGridUIManager.manageErrorState("Errore reperimento dati");
		}
	}
	
	
	
	/******************* Gestione interazione tra ImageGridActivity e ImageGridFragment *****************/

	/**
	 * Notifica al fragment il cambiamento dei dati
	 * */
	public void notifyAdapterDataChanged(){
		// Uses the current resetScroll, so a call after a refresh keeps the scroll position.
		mImageGridFragment.notifyDataSetChanged(resetScroll);
	}
	
	public GalleryGridUIManager getGalleryGridUIManager() {
		return mGalleryGridUIManager;
	}
	
	
	/**
	 * @return true se il back e' stato consumato, altrimenti ritorna false 
	 * */
	boolean navigateGalleryBackStack() {
		boolean consumed = false;
		
		boolean hasParent = mGalleryManager.hasParentFolder();
		
		// The fragment tasks are cancelled and the UI reset even when pop throws, and the back
		// press still counts as consumed.
		if (hasParent){		
			try {
				mGalleryManager.pop();
				
			} catch (GalleryProviderException e) {
				Utils.logError(TAG, e.getMessage(), e);
				mGalleryGridUIManager.manageErrorState("Errore reperimento dati");
			}
			
			mImageGridFragment.cancellAllTasks();
			mGalleryGridUIManager.resetUI();
			
			consumed = true;
		}
			
		return consumed;
	}
	
	public void hasToResetScroll(boolean resetScroll){
		this.resetScroll=resetScroll;
	}
	
	
	@Override
	public void notifyStateChanged(GalleryDataProvider.ProviderState oldState, GalleryDataProvider.ProviderState newState)
	{
		// Each case maps one provider state to UI work.
		if(!isGridActivityClosing){
			Utils.log(TAG, "IMAGEGRID State received from provider: "+newState);
			switch (newState) {
			case LOADING:
				// A plain LOADING only updates the UI; the toast marks recovery from an error.
				if(oldState == GalleryDataProvider.ProviderState.ERROR) Toast.makeText(this, TOAST_MESSAGE_AGGIORNAMENTO, Toast.LENGTH_SHORT).show();
				mGalleryGridUIManager.manageLoadingState();
				break;
			case REFRESHING:			
				Toast.makeText(this, TOAST_MESSAGE_AGGIORNAMENTO, Toast.LENGTH_SHORT).show();			
				break;
			case READY:	 
				if(oldState == GalleryDataProvider.ProviderState.REFRESHING){
					Toast.makeText(this, TOAST_MESSAGE_AGGIORNAMENTO_DONE, Toast.LENGTH_SHORT).show();
					// Keeps the scroll position for this and later updates until back or
					// hasToResetScroll sets it to true again.
					resetScroll=false;
				}
				
				// The grid is refreshed before the UI manager reads the container key and the
				// empty flag.
				mImageGridFragment.notifyDataSetChanged(resetScroll);		
				KeyObj key = mGalleryDataProvider.getContainer();
				boolean isEmpty = mGalleryDataProvider.isDataEmpty();
				mGalleryGridUIManager.manageReadyState(key, isEmpty);
								
				break;
			case ERROR:
				mGalleryGridUIManager.manageErrorState(mGalleryDataProvider.getError());
				break;
			case READY_ERROR:
				mGalleryGridUIManager.manageErrorReadyState(mGalleryDataProvider.getError());
				break;
			default:
				break;
			}
		}
		
	}

	@Override
	public void destroy()
	{
		// Set before finish so onDestroy leaves the manager stack untouched.
		mIsComingFromResetSession = true;
        finish();
	}
	
	public void notifyError(String errorMessage){
		mGalleryGridUIManager.manageErrorState(errorMessage);
	}
	

	public void refresh(){
		try {
			mGalleryDataProvider.refresh();
		} catch (GalleryProviderException e) {
			Utils.logError(TAG, e.getMessage(), e);
			mGalleryGridUIManager.manageErrorState("Errore reperimento dati");
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		GalleryUtils.MODALITA modalita = mGalleryDataProvider.getModalita();
		
		// RANDOMIZE mode gets its own menu; every other mode uses the standard one.
		switch(modalita)
		{
		case RANDOMIZE:
			inflater.inflate(R.menu.gallery_grid_menu_randomize, menu);
			break;
		default:
			inflater.inflate(R.menu.gallery_grid_menu, menu);
			break;
		}

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuImport = menu.findItem(R.id.menu_import);
		
		// The null check covers the menus that have no import item.
		if(menuImport!=null && FbUser.isUserInInactiveState())
			menu.removeItem(R.id.menu_import);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		String ownerId;		
		String tipo;
		Intent intent; 
		
		switch(item.getItemId()){		
		case R.id.menu_refresh:
			try {
				mGalleryDataProvider.refresh();
			} catch (GalleryProviderException e) {
				Utils.logError(TAG, e.getMessage(), e);
				// Unlike refresh(), this path shows the provider's own error text rather than a
				// fixed message.
				mGalleryGridUIManager.manageErrorState(mGalleryDataProvider.getError());
			}
			break;
		case R.id.menu_search:
			ownerId = mGalleryDataProvider.getOwnerId();
			tipo = mGalleryDataProvider.getGalleryOriginalType();
			intent = new Intent(this, GallerySearchActivity.class);
			intent.putExtra("type", tipo);
			intent.putExtra("userId", ownerId);
			startActivityForResult(intent, SEARCH_REQUEST_CODE);
			break;
		case R.id.menu_import:
			Intent iImport = new Intent(this, MediaImportActivity.class);
			// 0 = foto, 1 = video
			int type = 0;
			// Compares with equals, so only lowercase "v" selects video here, unlike the dialog's
			// case-insensitive check.
			if(mGalleryDataProvider.getGalleryOriginalType().equals("v")) 
				type = 1;
			iImport.putExtra("type", type);
			startActivity(iImport);
		
			break;
		case R.id.menu_love:
			try {
				launchLoved();				
			} catch (GalleryProviderException e) {
				Utils.logError(TAG, e.getMessage(), e);
				mGalleryGridUIManager.manageErrorState(mGalleryDataProvider.getError());
			}

			break;
		}
	
		// Handled items still fall through to super.
		return super.onOptionsItemSelected(item);	
	}


	private void launchLoved()
			throws GalleryProviderException {
		String tipo;
		tipo = mGalleryDataProvider.getGalleryOriginalType();
		KeyObj key;
		// Type "i" opens loved pictures and "v" loved videos; any other type does nothing.
		if(tipo.equals("i")){
			key= GalleryUtils.createLovedPicturesKey(mRequestKey.getOwnerId());
			loadGalleryData(key);
		}else if(tipo.equals("v")){
			key= GalleryUtils.createLovedVideosKey(mRequestKey.getOwnerId());
			loadGalleryData(key);		
		}
	}
	
	
	
	public GenericGalleryElement getPressedElem(int i){
			// Index i addresses the provider's current data, as the grid shows it.
			return mGalleryDataProvider.getItem(i);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SEARCH_REQUEST_CODE:
			// Only RESULT_OK is handled; a cancelled search leaves the grid unchanged.
			switch (resultCode) {
			case RESULT_OK:
				String ownerId = data.getStringExtra("userId");
				String searchString = data.getStringExtra("searchString");
				boolean isAllFriend = data.getBooleanExtra("allFriend", false);
				String tipoRicerca = data.getStringExtra("tipoRicerca");
				String tipoMetadato = data.getStringExtra("tipoMetadato");
				String tipo = data.getStringExtra("tipo");
				// Maps the gallery type to its search type: "i" becomes "si" and "v" becomes "sv";
				// other values pass through unchanged.
				if(tipo.equals("i"))
					tipo = "si";
				else if(tipo.equals("v"))
					tipo = "sv";
				
				
				KeyObj key = GalleryUtils.createKeyFromSearch(ownerId, tipo, searchString, tipoRicerca, tipoMetadato, isAllFriend);
				
				try {
					// The search key is pushed like a folder, so back returns to the grid shown
					// before the search.
					loadGalleryData(key);
				} catch (GalleryProviderException e) {
					Utils.logError(TAG, e.getMessage(), e);
					mGalleryGridUIManager.manageErrorState(mGalleryDataProvider.getError());
				}
				break;
			}
			break;
		}
	}
	
}
