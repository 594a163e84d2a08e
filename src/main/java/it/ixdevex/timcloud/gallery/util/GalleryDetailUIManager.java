/*
 * Drives the overlay of the image detail screen: a top bar with title, date, owner avatar and like
 * and dislike counts, a bottom bar of menu views rebuilt for each item, and a description view.
 * setReadyState must run before reInitializeUI, because setupGalleryUI looks up the label, avatar
 * and bottom-bar container that the later steps write into. The overlay hides itself with a
 * fade-out five seconds after it is shown, unless a quick action is open. Menu picks and button
 * clicks become actions run by the ActionManager singleton. Their results come back through
 * onFinishAction, which shows feedback or starts the next action in a chain. The flags isUiVisible
 * and isQuickActionOpen are shared by the tap handler, the timer, the fade-out listener and the
 * quick-action callbacks.
 */
package it.ixdevex.timcloud.gallery.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.actionmanagement.Action;
import it.ixdevex.timcloud.gallery.actionmanagement.ActionManager;
import it.ixdevex.timcloud.gallery.actionmanagement.CommentAction;
import it.ixdevex.timcloud.gallery.actionmanagement.CopyAction;
import it.ixdevex.timcloud.gallery.actionmanagement.DeleteAction;
import it.ixdevex.timcloud.gallery.actionmanagement.FacebookAction;
import it.ixdevex.timcloud.gallery.actionmanagement.FeedsAction;
import it.ixdevex.timcloud.gallery.actionmanagement.ListenerFinishAction;
import it.ixdevex.timcloud.gallery.actionmanagement.MailAction;
import it.ixdevex.timcloud.gallery.actionmanagement.MoveAction;
import it.ixdevex.timcloud.gallery.actionmanagement.NewFolderForMoveAction;
import it.ixdevex.timcloud.gallery.actionmanagement.RequestCommentAction;
import it.ixdevex.timcloud.gallery.actionmanagement.RequestItemAction;
import it.ixdevex.timcloud.gallery.actionmanagement.RequestMoveAction;
import it.ixdevex.timcloud.gallery.actionmanagement.RequestRenameAction;
import it.ixdevex.timcloud.gallery.actionmanagement.RequestRotateAction;
import it.ixdevex.timcloud.gallery.actionmanagement.Result;
import it.ixdevex.timcloud.gallery.actionmanagement.SetCoverAction;
import it.ixdevex.timcloud.gallery.actionmanagement.ShowIdAction;
import it.ixdevex.timcloud.gallery.actionmanagement.SlideShowAction;
import it.ixdevex.timcloud.gallery.actionmanagement.TwitterAction;
import it.ixdevex.timcloud.gallery.actionmanagement.exception.NoTwoOrMoreActionsExceptions;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.provider.GalleryProviderException;
import it.ixdevex.timcloud.gallery.ui.GalleryPrivacyActivity;
import it.ixdevex.timcloud.gallery.ui.GallerySendContentActivity;
import it.ixdevex.timcloud.gallery.ui.ImageDetailActivity;
import it.ixdevex.timcloud.gallery.ui.detailmenu.OnDetailActionItemListener;
import it.ixdevex.timcloud.gallery.ui.detailmenu.OnDetailCheckedChangeListener;
import it.ixdevex.timcloud.gallery.ui.detailmenu.QuickAction;
import it.ixdevex.timcloud.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GalleryDetailUIManager implements OnDetailActionItemListener,ListenerFinishAction{

	private static final String TAG = "GalleryDetailUIManager"; 
	
	/**
	 * Passed in by the caller; later lookups of the label, date and avatar views search inside
	 * this group.
	 */
	private ViewGroup mGalleryDetailTopBar;
	private View mViewDescription;
	private LinearLayout mUIBottomBarContainer;
	private ViewGroup mUIBottomBar;
	private TextView mTvLabelGallery;
	private ImageDetailActivity mDetailActivity;
	private TextView mTvDate;
	private Button mBtnLikes;
	private Button mBtnDontLikes;
	
	/**
	 * Captured once in the constructor and used by initOwner, getHomeIcon and reInitializeUI,
	 * while checkVisibilityLikesButtons and getMenuCreateCode read the mode from the provider on
	 * each call.
	 */
	private GalleryUtils.MODALITA mModalita;
	/**
	 * True while the bars are meant to be shown; the fade-out listener sets it to false as soon as
	 * the animation starts, so a timer finishing during the fade does nothing.
	 */
	private boolean isUiVisible = true;
	/**
	 * Set by cleanOtherQuickActionsOpen and cleared by cleanAllQuickActions or closeQuickAction;
	 * while true, the timer's onFinish skips the fade-out.
	 */
	private boolean isQuickActionOpen=false;
	private ActionManager mActionManager;
	private GalleryDataProvider mGalleryDataProvider;
	private String mGallerySpecificType;
	/**
	 * Holds at most one running countdown, because startInvisibilityUITimer cancels the previous
	 * one before creating a new one.
	 */
	private CountDownTimer mTimer;
	private ImageView mIvAvatar;
	private ContactElem mFriendOwner;
	private FbUser mUser;
	/**
	 * Only written by setStarted and setReadyState; nothing in this class reads it except the
	 * getter.
	 */
	private boolean isStarted;

	/**
	 * Kept so that getHomeIcon can repeat the "is it my gallery" test that initOwner used when it
	 * chose between mUser and mFriendOwner.
	 */
	private String mIdOwner;
	
	
	/**
	 * Ricevo l'ID del proprietario della galleria.
	 * 
	 * @param topBar
	 * @param bottomBar
	 * @param descriptionTextView
	 * @param activity
	 * @param idOwner
	 */
	public GalleryDetailUIManager(ViewGroup topBar,ViewGroup bottomBar,View descriptionTextView,ImageDetailActivity activity,String idOwner) {
		// The provider is fetched first because the mode and gallery type below are read from it,
		// and the like buttons must be found before bindListeners attaches this object as their
		// click listener.
		mGalleryDataProvider = GalleryDataProvider.getInstance(activity);
		this.mGalleryDetailTopBar = topBar;
		mBtnLikes = (Button) topBar.findViewById(R.id.btn_gallery_likes);
		mBtnDontLikes =(Button) topBar.findViewById(R.id.btn_gallery_dontlikes);
		this.mUIBottomBar = bottomBar;
		mViewDescription = descriptionTextView;
		mDetailActivity = activity;
		mActionManager = ActionManager.getInstance();
		mModalita = mGalleryDataProvider.getModalita();
		mGallerySpecificType = mGalleryDataProvider.getGallerySpecificType();
		initOwner(idOwner);
		bindListeners();
		

	}

	public boolean isStarted() {
		return isStarted;
	}

	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}

	/**
	 * Recupero le informazioni del proprietario della galleria.
	 * 
	 * @param idOwner
	 */
	private void initOwner(String idOwner){
		// In the five listed modes the owner is the profile user when the gallery is mine,
		// otherwise a contact looked up by id; RANDOMIZE always uses the contact lookup; any other
		// mode sets neither. The field not assigned keeps whatever an earlier call stored.
		switch (mModalita) {
		case LOVED:
		case WIDGET:
		case PER_ME_REGALO:
		case SEARCH:
		case NORMAL:
			if (GalleryUtils.isItMyGallery(idOwner)) {
				mUser = MediaPlayerSingleton.getInstance().getProfileUser();
			} else {
				mFriendOwner = GalleryUtils.getContactFromId(idOwner);
			}
			break;
		case RANDOMIZE:
				mFriendOwner = GalleryUtils.getContactFromId(idOwner);
			break;

		default:
			break;
		}
		
		this.mIdOwner = idOwner;
			
	}
	
	
	/**
	 * Recupero il bitmap dell'utente.
	 */
	private Bitmap getHomeIcon() {
		
		Bitmap bm = null;
		// Mirrors the branches of initOwner, so the avatar matches the owner chosen there; it
		// returns null when no contact was found or the mode is not listed, and
		// setImageBitmap(null) then leaves the avatar empty.
		switch (mModalita) {
		case LOVED:
		case WIDGET:
		case PER_ME_REGALO:
		case SEARCH:
		case NORMAL:
			if(GalleryUtils.isItMyGallery(mIdOwner)){
				bm = mUser.getAvatar_cover_noframe();
			} else {
				if(mFriendOwner!=null)
					bm = mFriendOwner.getContactBitmapNoFrame();
			}
			
				
				break;
			case RANDOMIZE:
				if(mFriendOwner!=null)
					bm = mFriendOwner.getContactBitmapNoFrame();
			
			break;

		default:
			break;
		}
		return bm;
	}

	public void close(){
		
	}
	
	public void removeActionManagerListener(){
		mActionManager.removeListener();
	}
	
	/**
	 * Besides swapping the activity used for dialogs and intents, this registers the manager as
	 * the ActionManager listener, so results of executed actions can reach onFinishAction;
	 * removeActionManagerListener undoes it.
	 */
	public void setCurrentActivity(ImageDetailActivity activity){
		mDetailActivity = activity;
		mActionManager.registerListener(this);
	}
	
	
	/**
	 * Configurazione UI
	 */
	public void setupGalleryUI(String namegallery){
		// The views are looked up again on each call, which is what lets
		// setTitoloAvatarOwnerForRandom reuse this method to refresh the title and avatar for each
		// item.
		mTvLabelGallery = (TextView) mGalleryDetailTopBar.findViewById(R.id.tv_label_image_gallery);
		mTvDate = (TextView) mGalleryDetailTopBar.findViewById(R.id.tv_image_date_gallery);
		setTitle(namegallery);
		mIvAvatar = (ImageView) mGalleryDetailTopBar.findViewById(R.id.iv_user_image_gallery);
		mIvAvatar.setImageBitmap(getHomeIcon());
		//--Where the menu will be created..
		mUIBottomBarContainer = (LinearLayout) mUIBottomBar.findViewById(R.id.ll_gallery_bottom_bar_container);
	}

	/**
	 * Settare data
	 * 
	 * @param element
	 * */
	private void setDate(FileElem element) {
		// The input pattern expects an ISO-like timestamp whose offset is written in the RFC 822
		// form that 'Z' accepts, such as +0100; the parsed instant is then printed as
		// day/month/year and hour:minute in the device's time zone.
		SimpleDateFormat sdfOut = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
		sdfOut.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
		try {
			Date date = sdfOut.parse(element.getDate());
			long millis = date.getTime();
			CharSequence format = DateFormat.format("dd/MM/yyyy k:mm", millis);
			mTvDate.setText(format);
		} catch (ParseException e) {

			// An unparseable date is logged and the date label is cleared rather than left showing
			// the previous item's date.
			Utils.logError("Errore data immagine", e);
			mTvDate.setText("");
		}

	}
	
	
	
	
	/**
	 * Richiamato al tap sull'immagine nel viewpager.
	 * 
	 * Nascondo la UI se è visibile; la riporto visibile se nascosta
	 */
	public void handleTapOnUi() {
		// Each tap flips visibility; a slideshow is stopped whether the overlay was just shown or
		// hidden.
		if (isUiVisible)
			setUiVisibility(false);
		else
			setUiVisibility(true);
		stopSlideShow();
		
	}
	
	private void stopSlideShow(){
		mDetailActivity.stopSlideShow();
	}
	
	/**
	 * 
	 * Mostra o nasconde la UI di dettaglio
	 * 
	 * @param present
	 */
	public void setUiVisibility(boolean present) {
		// Showing also restarts the five-second auto-hide. Hiding first closes every quick action
		// and cancels the timer, so a pending onFinish cannot start a fade on bars that are
		// already gone.
		if (present) {
			mUIBottomBar.setVisibility(View.VISIBLE);
			mGalleryDetailTopBar.setVisibility(View.VISIBLE);
			setDescriptionVisibilityOnTap(present);
			startInvisibilityUITimer();
		} else {
			//--Cleaning QuickActions..
			cleanAllQuickActions();
			cancelInvisibilityUITimer();
			mUIBottomBar.setVisibility(View.GONE);
			mGalleryDetailTopBar.setVisibility(View.GONE);
			setDescriptionVisibilityOnTap(present);
		}
		// The flag is updated last, after both branches; the fade-out listener relies on this,
		// because its onAnimationEnd calls this method with false.
		isUiVisible = present;
	}

	/**
	 * Ricomincia il timer di fading-out. Richiamato quando si visualizza un contenuto
	 */
	public void startInvisibilityUITimer() {
		cancelInvisibilityUITimer();
		// A five-second countdown with one-second ticks; onTick does nothing, so only onFinish
		// matters.
		mTimer = new CountDownTimer(5000L, 1000L) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {

				// If the user hid the overlay or opened a quick action during the five seconds,
				// the fade is skipped.
				if (isUiVisible && !isQuickActionOpen) {
					// A single animation instance is started on all three views, and its listener
					// both clears isUiVisible and hides the views through setUiVisibility(false).
					Animation animationFadeOut = AnimationUtils.loadAnimation(mDetailActivity, R.anim.fade_out);
					animationFadeOut.setAnimationListener(animationFadeOutListener);
					mUIBottomBar.startAnimation(animationFadeOut);
					mGalleryDetailTopBar.startAnimation(animationFadeOut);
					mViewDescription.startAnimation(animationFadeOut);
				}
			}
		};
		mTimer.start();
	}
	
	/**
	 * Cancella il timer di fading-out
	 */
	private void cancelInvisibilityUITimer() {
		if(mTimer!=null){
			mTimer.cancel();
		}
		
		
	}
	
	/**
	 * Reinizializza la UI di dettaglio.
	 * 
	 * --Eseguo un rebuilding del menu.
	 * 
	 * @param position
	 */
	public void reInitializeUI(int position){
		//--Cancello il menu 
		cleanPreviousMenu();
		checkVisibilityLikesButtons();
		/*
		 * If the element doesn't implement "FileElem", I don't need to create a menu.
		 */
		Class<?> classToTest = FileElem.class;
		// Items that are not FileElem get no menu, and their likes, description, date and title
		// are not touched, so these views keep the values of the previous item.
		GenericGalleryElement elementToShow = mGalleryDataProvider.getItem(position);
		if(classToTest.isInstance(elementToShow)){
			FileElem element = (FileElem)elementToShow;
			// The menu variant depends only on the mode and on the gallery owner, not on the item;
			// see getMenuCreateCode.
			MenuBuilder.MENU_CREATE_CODE code = getMenuCreateCode();
			List<View> listViews = MenuBuilder.buildMenu(code, mDetailActivity, this);
			Iterator<View> iterator = listViews.iterator();
			while(iterator.hasNext()){
				View viewToAdd = iterator.next();
				mUIBottomBarContainer.addView(viewToAdd);
			}

			//--Fare settaggio like , dislike..
			setLikesNotLikes(element);
			setDescription(element);
			setDate(element);
			// LOVED replaces the title with a fixed label, SEARCH swaps only the avatar to the
			// item's owner, and RANDOMIZE re-runs setupGalleryUI so both title and avatar follow
			// the item; other modes keep the title from setReadyState.
			switch (mModalita) {
			case LOVED:
				setTitle("Loved");
				break;
			case SEARCH:
				setTitoloAvatarOwnerForSearch(position);
				break;
			case RANDOMIZE:
				setTitoloAvatarOwnerForRandom(position);
				break;

			default:
				break;
			}

		}
				
	}

	private void setDescription(FileElem element) {
		String description = element.getDescription();
		((TextView)mViewDescription).setText(description);
		// The text is always stored, even when the view stays hidden, because
		// setDescriptionVisibilityOnTap later decides visibility from the stored text.
		if(isUiVisible){
			if(description!=null && !Utils.isEmptyString(description)){
				mViewDescription.setVisibility(View.VISIBLE);
			}else{
				mViewDescription.setVisibility(View.GONE);
			}
		}else{
			mViewDescription.setVisibility(View.GONE);
		}
		
	}

	/**
	 * When showing, the view becomes visible only if its stored text is non-empty. An empty
	 * description leaves the visibility as it was, which setDescription already set to GONE.
	 */
	private void setDescriptionVisibilityOnTap(boolean flag) {
		String text = (String) ((TextView)mViewDescription).getText();
		if(flag){
			if(!Utils.isEmptyString(text)){
				mViewDescription.setVisibility(View.VISIBLE);
			}
		}else{
			mViewDescription.setVisibility(View.GONE);
		}
		
	}

	public void setTitoloAvatarOwnerForRandom(int position) {
		Class<?> classToTest = FileElem.class;
		GenericGalleryElement ggElem = mGalleryDataProvider.getItem(position);
		// The owner id and album name come from the item itself, so each swiped item can show a
		// different owner and album.
		if(classToTest.isInstance(ggElem)){
			FileElem fileElem = (FileElem)ggElem;
			String idOwner = fileElem.getUserId();
			String albumName = fileElem.getAlbumName();
			initOwner(idOwner);
			// The title and avatar are refreshed only when a friend owner is set after initOwner
			// has run.
			if(mFriendOwner!=null){
				
					setupGalleryUI(albumName);
				
			}
		}
		
		
		
	}

	/**
	 * Se faccio swipe si cambia la UI di dettaglio la riempio col corretto proprietario del contenuto
	 * 
	 * @param position
	 */
	public void setTitoloAvatarOwnerForSearch(int position) {
		Class<?> classToTest = FileElem.class;
		GenericGalleryElement ggElem = mGalleryDataProvider.getItem(position);
		if(classToTest.isInstance(ggElem)){
			// Only the avatar is refreshed here; the title is left unchanged.
			String idOwner = ggElem.getUserId();
			initOwner(idOwner);
			if(mFriendOwner!=null){
				mIvAvatar.setImageBitmap(getHomeIcon());
			}
		}
	}

	
	

	
	/**
	 * Setto il title
	 */
	private void setTitle(String title) {
			mTvLabelGallery.setText(title);		
	}


	private void checkVisibilityLikesButtons() {
		// Only PER_ME_REGALO hides the like and dislike buttons and only NORMAL shows them; in any
		// other mode they keep their current visibility.
		switch (mGalleryDataProvider.getModalita()) {
		case PER_ME_REGALO:
			mBtnLikes.setVisibility(View.GONE);
			mBtnDontLikes.setVisibility(View.GONE);
			break;
		case NORMAL:
			mBtnLikes.setVisibility(View.VISIBLE);
			mBtnDontLikes.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}		
	}

	/**
	 * Calcola il codice (codice enum) per la creazione del menu.
	 * 
	 * @return
	 */
	private MenuBuilder.MENU_CREATE_CODE getMenuCreateCode() {
		// FOREIGN is the fallback, so WIDGET and any unlisted mode get the foreign menu. LOVED
		// always counts as mine, and SEARCH and NORMAL depend on the owner comparison below.
		MenuBuilder.MENU_CREATE_CODE res = MenuBuilder.MENU_CREATE_CODE.FOREIGN;
		switch (mGalleryDataProvider.getModalita()) {
		case LOVED:
			res = MenuBuilder.MENU_CREATE_CODE.MINE;
			break;
		case PER_ME_REGALO:
			res = MenuBuilder.MENU_CREATE_CODE.PER_ME;
			break;
		case SEARCH:
		case NORMAL:
			boolean isMyGallery = isItMyGallery();
			if (isMyGallery)
				res = MenuBuilder.MENU_CREATE_CODE.MINE;
			else
				res = MenuBuilder.MENU_CREATE_CODE.FOREIGN;
			break;
		case RANDOMIZE:
			res = MenuBuilder.MENU_CREATE_CODE.FOREIGN;
			break;
		default:
			break;
		}
		return res;
	}

	/**
	 * Set likes and dislikes.
	 * 
	 * @param element
	 */
	private void setLikesNotLikes(FileElem element) {
		// Appending the empty string turns the numeric counts into text for the buttons.
		mBtnLikes.setText(element.getLike()+ "");
		mBtnDontLikes.setText(element.getNotLike()+ "");
	}

	/**
	 * E' la mia gallery?
	 * 
	 * @return
	 */
	private boolean isItMyGallery(){
		// The comparison uses the provider's gallery owner id, not the owner of the current item,
		// so in SEARCH mode every item gets the same menu variant.
		String idOwner = AuthenticationProxy.getSimpleUserId("");
		boolean res = false;
		String ownerId=mGalleryDataProvider.getOwnerId();
		if(idOwner.equals(ownerId)){
			res = true;
		}else{
			res = false;
		}
		return res;
		
	}
	
	/**
	 * Clean all views and the bottom bar container menu.
	 */
	private void cleanPreviousMenu() {
		
		//--Clean quickActions (istanze or flag..)
		cleanAllQuickActions();
		//--Remove all menuItems from the container...
		mUIBottomBarContainer.removeAllViews();
	}

	

	/**
	 * Deselects every menu view and closes its QuickAction.
	 * 
	 */
	private void cleanAllQuickActions(){
		// Every child is deselected, and its tag listener, when present, gets handleClick with the
		// now-unselected view. This is how an open quick action is closed before the menu is
		// cleared or an action runs.
		int childCount = mUIBottomBarContainer.getChildCount();
		for(int i=0;i<childCount;i++){
			View v = mUIBottomBarContainer.getChildAt(i);
			OnDetailCheckedChangeListener  listener = (OnDetailCheckedChangeListener ) v.getTag();
			v.setSelected(false);
			if(listener!=null)
			listener.handleClick(v);
		}
		isQuickActionOpen = false;
	}
	
	/**
	 * Call when a new QuickActionOpen. The not-selected views should be closed.
	 * 
	 * @param viewSelected
	 */
	public void cleanOtherQuickActionsOpen(View viewSelected){
		int childCount = mUIBottomBarContainer.getChildCount();
		for(int i=0;i<childCount;i++){
			View child = mUIBottomBarContainer.getChildAt(i);
			// The newly selected view is skipped, so only the previously open menus are closed.
			// Afterwards the flag is set, which keeps the overlay from fading out while a quick
			// action is open.
			if(child!=viewSelected && child.isSelected()){
				//Clean QuickAction..
				OnDetailCheckedChangeListener  listener = (OnDetailCheckedChangeListener ) child.getTag();
				child.setSelected(false);
				listener.handleClick(child);
			}
		}
		isQuickActionOpen = true;
	}
	
	/**
	 * Listener per gestire il QuickActionClick
	 */
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		// All quick actions are closed first, so isQuickActionOpen is false again and the next
		// timer can hide the overlay. The current element is assumed to be a FileElem, because
		// only such items get a menu.
		cleanAllQuickActions();
		FileElem elem = (FileElem) mDetailActivity.getCurrentElement();
		switch (actionId) {
		case 1:
			ShowIdAction action = new ShowIdAction(elem);
			try {
				// Each executeAction call catches NoTwoOrMoreActionsExceptions, logs it and shows
				// its message in an error dialog; results of actions that do run arrive later in
				// onFinishAction.
				mActionManager.executeAction(action);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;
		case 2:
			RequestRotateAction rotateAction = new RequestRotateAction(mDetailActivity,false,elem.getContentNumber(),elem.getLink(),elem.getThumbnail());
			try {
				mActionManager.executeAction(rotateAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;
		case 3:
			String fileVisibility = elem.getVisibility();
			String directoryVisibility = mGalleryDataProvider.getContainer().getVisibility();
			// When the file's visibility is "P" but its container's is not, an alert is shown
			// instead of the cover action; in every other combination the cover action starts.
			if(fileVisibility.equals("P")){
				if(directoryVisibility.equals("P")){
					SetCoverAction.startSetCoverAction(mDetailActivity, mActionManager, elem.getContentNumber(), elem.getIdRaccolta());
				}else{
					SetCoverAction.showCoverVisibilityAlert(mDetailActivity);
				}
			}else{
				SetCoverAction.startSetCoverAction(mDetailActivity, mActionManager, elem.getContentNumber(), elem.getIdRaccolta());
			}
						
			break;
		case 4:
			CopyAction copyAction = new CopyAction(mDetailActivity,elem,elem.getTitle());
			try {
				mActionManager.executeAction(copyAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;
		case 5:
			SlideShowAction slideshowAction = new SlideShowAction();
			try {
				mActionManager.executeAction(slideshowAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;
		case 6:
			
			String idContenuto = elem.getContentNumber();
			String type = elem.getType();
			String idOriginFolder = elem.getIdRaccolta();
			// This only starts the move request; the actual MoveAction or NewFolderForMoveAction
			// is created in onFinishAction once this request reports code 12.
			RequestMoveAction requestMoveAction = new RequestMoveAction(mDetailActivity,idContenuto,idOriginFolder, type);
			try {
				mActionManager.executeAction(requestMoveAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;
		case 7:
			boolean isCollection = false;
			String idContenutoRename = elem.getContentNumber();
			String nomeContenuto = elem.getTitle();
			RequestRenameAction requestRenameAction = new RequestRenameAction(mDetailActivity,isCollection,idContenutoRename, nomeContenuto);
			try {
				mActionManager.executeAction(requestRenameAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;

		case 8:
			String idContenutoPrivacy = elem.getContentNumber();
			String oldVisibility = elem.getVisibility();
			String contentType = elem.getType();
			Intent data = new Intent(mDetailActivity,GalleryPrivacyActivity.class);
			data.putExtra("isCollection",false);
			data.putExtra("contentId", idContenutoPrivacy);
			data.putExtra("oldVisibility", oldVisibility);
			data.putExtra("type", contentType);
			// The privacy screen is started for a result with request code 1234, so its answer
			// goes to mDetailActivity's onActivityResult and not to this class.
			mDetailActivity.startActivityForResult(data, 1234);
			break;
		case 9:
			boolean isCollection2 = false;
			String idContenutoDelete = elem.getContentNumber();
			DeleteAction deleteAction = new DeleteAction(mDetailActivity,idContenutoDelete,isCollection2);
			try {
				mActionManager.executeAction(deleteAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			
			break;
		case 10:
			String idContenutoRc = elem.getContentNumber();
			String commento = elem.getDescription();
			RequestCommentAction requestCommentAction = new RequestCommentAction(mDetailActivity, idContenutoRc,false,commento);
			try {
				mActionManager.executeAction(requestCommentAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			
			break;
		case 11:
			String idContenutoC = elem.getContentNumber();
			CommentAction commentAction = new CommentAction(mDetailActivity,idContenutoC,false,null);
			try {
				mActionManager.executeAction(commentAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			
			break;
		case 12:
			final String contType = elem.getType();
			final String idContenutoSend = elem.getContentNumber();
			final int requestType = 0;
			
			// Cases 12 and 13 open the same send screen with the same extras and differ only in
			// requestType, 0 here and 1 in case 13.
			Intent dataToInvia = new Intent(mDetailActivity,GallerySendContentActivity.class);
			dataToInvia.putExtra("isCollection",false);
			dataToInvia.putExtra("contentId", idContenutoSend);
			dataToInvia.putExtra("type", contType );
			dataToInvia.putExtra("requestType", requestType);
			
			mDetailActivity.startActivity(dataToInvia);
			
			break;
		case 13:
			final String contTypefile = elem.getType();
			final String idContenutoSendFile = elem.getContentNumber();
			final int requestTypeFile = 1;
			Intent dataToInviaFile = new Intent(mDetailActivity,GallerySendContentActivity.class);
			dataToInviaFile.putExtra("isCollection",false);
			dataToInviaFile.putExtra("contentId", idContenutoSendFile);
			dataToInviaFile.putExtra("type", contTypefile );
			dataToInviaFile.putExtra("requestType", requestTypeFile);
			
			mDetailActivity.startActivity(dataToInviaFile);
			break;
		case 14:
			String idContenutoFB = elem.getContentNumber();
			String contentCode = elem.getC();
			String contentUrl = elem.getLink();
			String contentThumbUrl = elem.getThumbnail();
			String description = elem.getDescription();
			String visibility = elem.getVisibility();
			String contType2 = elem.getType();
			FacebookAction fbAction = new FacebookAction(mDetailActivity,idContenutoFB,contentCode,contentUrl,contentThumbUrl,description,visibility,contType2);
			try {
				mActionManager.executeAction(fbAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;
		case 15:
			String idContenutoTw = elem.getContentNumber();
			String contentUrlTw = elem.getLink();
			String contentThumbUrlTw = elem.getThumbnail();
			String descriptionTw = elem.getDescription();
			String visibilityTw = elem.getVisibility();
			String contType2Tw = elem.getType();
			TwitterAction twAction = new TwitterAction(mDetailActivity,idContenutoTw,contentUrlTw,contentThumbUrlTw,descriptionTw,visibilityTw,contType2Tw);
			try {
				mActionManager.executeAction(twAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;
		case 16:
			String idContenutoM = elem.getContentNumber();

			String visibilityM = elem.getVisibility();
			String contTypeM = elem.getType();
			String descriptionM = elem.getDescription();
			MailAction mailAction = new MailAction(mDetailActivity,idContenutoM,descriptionM,visibilityM,contTypeM);
			try {
				mActionManager.executeAction(mailAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;
		default:
			break;
		}

	}


	


	@Override
	public void closeQuickAction() {
		isQuickActionOpen = false;
	}
	
	/**
	 * The start of the fade marks the overlay as hidden immediately, and the end of the fade makes
	 * the views GONE and closes quick actions through setUiVisibility(false).
	 */
	private Animation.AnimationListener animationFadeOutListener = new Animation.AnimationListener() {

		
		@Override
		public void onAnimationStart(Animation animation) {
			isUiVisible= false;
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			setUiVisibility(false);
			
		}
	};


	@Override
	public void openQuickAction(View viewSelected) {
		// Called when a menu view opens its quick action: any other open one is closed, and the
		// open flag pauses auto-hide.
		cleanOtherQuickActionsOpen(viewSelected);
		
	}


	@Override
	public void startTimerFadingOutEffect() {
		startInvisibilityUITimer();
	}



	
	/**
	 * Button listener 
	 */
	@Override
	public void onClick(View v) {
		// Quick actions are closed before every button action, as in onItemClick.
		cleanAllQuickActions();
		switch (v.getId()) {
		// The menu view with the ACTION_ID_LOVOGLIO id and the share button both start the same
		// RequestItemAction for the current element.
		case MenuBuilder.ACTION_ID_LOVOGLIO:
		case R.id.btn_gallery_share_content:
			FileElem fileElem = (FileElem)mDetailActivity.getCurrentElement();
			boolean isCollection = false;
			RequestItemAction requestItemAction = new RequestItemAction(mDetailActivity,fileElem.getContentNumber(),isCollection,fileElem.getType());
			try {
				mActionManager.executeAction(requestItemAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			
			break;
		case R.id.btn_gallery_likes:
			
			boolean isLike = true;
			boolean isCollection2 = false;
			FileElem fileElem2 = (FileElem)mDetailActivity.getCurrentElement();
			// Likes and dislikes are sent with the folder id of the provider's current container;
			// the two cases differ only in the isLike flag.
			String idContainer = mGalleryDataProvider.getContainer().getFolderId();
			FeedsAction feedsAction = new FeedsAction(mDetailActivity , fileElem2.getContentNumber(), idContainer, isLike, isCollection2);
			try {
				mActionManager.executeAction(feedsAction);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;
		case R.id.btn_gallery_dontlikes:
			boolean isLike2 = false;
			boolean isCollection3 = false;
			FileElem fileElem3= (FileElem)mDetailActivity.getCurrentElement();
			String idContainer2 = mGalleryDataProvider.getContainer().getFolderId();
			FeedsAction feedsAction2 = new FeedsAction(mDetailActivity, fileElem3.getContentNumber(), idContainer2,isLike2, isCollection3);
			try {
				mActionManager.executeAction(feedsAction2);
			} catch (NoTwoOrMoreActionsExceptions e) {
				Utils.logError(TAG, e.getMessage(), e);
				ActionManager.showError(mDetailActivity, e.getMessage());
			}
			break;
		}
	
	}

	private void bindListeners(){
		// Only the like buttons are bound here; the menu views get this object as their listener
		// through MenuBuilder.buildMenu in reInitializeUI.
		mBtnLikes.setOnClickListener(this);
		mBtnDontLikes.setOnClickListener(this);
		
	}
	
	public void setReadyState(String galleryLabel,int currentPosition){
		// The views are looked up before the overlay is shown and before reInitializeUI fills
		// them. The timer call after setUiVisibility(true) cancels the countdown just started and
		// begins a fresh five-second one.
		setupGalleryUI(galleryLabel);
		setUiVisibility(true);
		startInvisibilityUITimer();
		isStarted = true;
		reInitializeUI(currentPosition);
	}

	public void setRefreshingState() {
		
	}

	public void setErrorState(Object error) {
		// The error object is expected to be a String, since it is cast directly to become the
		// dialog message.
		String message = (String) error;
		AlertDialog.Builder builder = new AlertDialog.Builder(mDetailActivity);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "Ok" gives up: the dialog closes and the detail activity finishes.
				dialog.dismiss();
				mDetailActivity.finish();
			}
		});
		builder.setNeutralButton("Riprova", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "Riprova" asks the provider to reload; if refresh throws at once, a new error
				// dialog with a fixed message is shown before this one is dismissed, so retries
				// can repeat.
				try {
					mGalleryDataProvider.refresh();
				} catch (GalleryProviderException e) {
					Utils.logError(TAG, e.getMessage(), e);
					setErrorState("Errore reperimento dati");
				}
				dialog.dismiss();
				
			}
		});
		builder.setTitle("Errore");
		builder.setMessage(message);
		AlertDialog dialog = builder.create();
		dialog.show();
		
		
	}

	
	
	@Override
	public void onFinishAction(Action action, Result result) {
		// Results are dispatched on the action's numeric type code; outcomes not named in an inner
		// switch fall through to the break and are ignored.
		final int typeCode = action.getActionTypeCode();
		switch (typeCode) {
		
		case 0:
			// Code 0 is handled as a FeedsAction result: on success the Message in the result and
			// the action's ids and flags are passed to the like and unlike dialog.
			switch (result.getEsito()) {
			case SUCCESS:
				FeedsAction fa = (FeedsAction)action;
				Message msg = (Message)result.getObject();
				final String idContenuto = fa.getIdContenuto();
				final String idContainer = fa.getIdContainer();
				final boolean isLike = fa.isLike();
				final boolean isCollection = fa.isCollection();
				LikeContentManager.showLikeUnlikeDialog(mDetailActivity, msg, idContenuto, idContainer, isLike, isCollection);
				return;
			case ERROR:
				ActionManager.showError(mDetailActivity, result.getMessage());
				return;
			}					
			break;
		case 1:
		case 2:
		case 5:
		case 7:
		case 9:
		case 11:
		case 13:
		case 15:
		case 17:
		case 18:
		case 19:
		case 24:
			// For this group of codes, success shows the result message as a short toast and an
			// error shows it in an error dialog.
			switch (result.getEsito()) {
			case SUCCESS:
				Toast.makeText(mDetailActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			case ERROR:
				ActionManager.showError(mDetailActivity, result.getMessage());
				return;
			}				
			
			break;
		case 3:
			// Code 3 shows a toast with the result message whatever the outcome.
			Toast.makeText(mDetailActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
			break;
		case 6:
			// Code 6 starts the activity's slideshow without checking the outcome.
			mDetailActivity.startSlideShow();
			
			break;
		case 12:
			//--Da qui facciamo partire il moveAction
			switch (result.getEsito()) {
			case SUCCESS:
				RequestMoveAction rma = (RequestMoveAction)action;
				RequestMoveAction.RequestMoveActionResult rmeActionResult = (RequestMoveAction.RequestMoveActionResult)result.getObject();
				final String idContent = rma.getIdContent();
				// Code 12 is treated as a RequestMoveAction result. MOVE runs a MoveAction
				// directly, while NEW_FOLDER first creates a folder and the move happens when code
				// 14 arrives.
				switch (rmeActionResult.getState()) {
				case MOVE:
					final String idDestinationFolder = rmeActionResult.getIdDestinationFolder();
					final String idOriginFolder = rmeActionResult.getIdOriginFolder();
					// Moving into the folder the item already belongs to is refused with an error
					// instead of executing a MoveAction.
					if(idDestinationFolder.equals(idOriginFolder)){
						ActionManager.showError(mDetailActivity, "Fallito. Stessa raccolta");
					}else{
						MoveAction moveAction = new MoveAction(mDetailActivity,idContent,idOriginFolder,idDestinationFolder);
						try {
							mActionManager.executeAction(moveAction);
						} catch (NoTwoOrMoreActionsExceptions e) {
							Utils.logError(TAG, e.getMessage(), e);
							ActionManager.showError(mDetailActivity, e.getMessage());
						}	
					}					
					break;
				case NEW_FOLDER:
					String type = rmeActionResult.getType();
					String idOriginFolderNew = rmeActionResult.getIdOriginFolder();
					NewFolderForMoveAction newFolderAction = new NewFolderForMoveAction(mDetailActivity,idContent,idOriginFolderNew,type);
					try {
						mActionManager.executeAction(newFolderAction);
					} catch (NoTwoOrMoreActionsExceptions e) {
						Utils.logError(TAG, e.getMessage(), e);
						ActionManager.showError(mDetailActivity, e.getMessage());
					}
					break;
				default:
					break;
				}
				return;
			case ERROR:
				String message = result.getMessage();
				// An error with an empty message shows nothing, so a request the user simply
				// abandoned can end silently.
				if(!Utils.isEmptyString(message))
					ActionManager.showError(mDetailActivity, message);				
				return; 
			}	
			
			break;
		case 14:
			switch (result.getEsito()) {
			case SUCCESS:
				// Code 14 is treated as the NewFolderForMoveAction result: its object supplies the
				// content id and both folder ids, so the new folder becomes the destination of the
				// MoveAction that finishes the chain.
				NewFolderForMoveAction.NewFolderForMoveActionResult nfActionResult = (NewFolderForMoveAction.NewFolderForMoveActionResult)result.getObject();
				String idOriginFolder = nfActionResult.getIdOriginFolder();
				String idDestinationFolder = nfActionResult.getIdDestinationFolder();
				String idContentToMove = nfActionResult.getIdContentToMove();
				MoveAction moveAction = new MoveAction(mDetailActivity,idContentToMove,idOriginFolder,idDestinationFolder);
				try {
					mActionManager.executeAction(moveAction);
				} catch (NoTwoOrMoreActionsExceptions e) {
					Utils.logError(TAG, e.getMessage(), e);
					ActionManager.showError(mDetailActivity, e.getMessage());
				}
				return;
			case ERROR:
				String message = result.getMessage();
				if(!Utils.isEmptyString(message))
					ActionManager.showError(mDetailActivity, message);				
				return;

			}							
			break;
		default:
			break;

		}	
	}
}
