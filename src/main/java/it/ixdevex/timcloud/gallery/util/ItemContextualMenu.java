/*
 * Builds and shows a dark dialog that lists the actions available for one gallery item, chosen by
 * the item's index in the shared GalleryDataProvider. showItemContextualMenu inflates the layout,
 * gets an adapter from createActionItems, attaches the caller's click listener to the list, shows
 * the dialog and then gives that listener the item and the dialog. createActionItems picks actions
 * from four cases: folder or file, crossed with whether the signed-in user owns the gallery being
 * viewed. Within each case, the gallery mode, the default-collection id from preferences, the
 * premium profile and the container's flags narrow the choice further. Both helpers read the same
 * index from the provider.
 */
package it.ixdevex.timcloud.gallery.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GalleryUtils.MODALITA;
import it.ixdevex.timcloud.gallery.util.menu.ContextualMenuAdapter;
import it.ixdevex.timcloud.gallery.util.menu.MenuActionFactory;
import it.ixdevex.timcloud.gallery.util.menu.MenuActionFactory.MENU_ACTION_TYPE;
import it.ixdevex.timcloud.gallery.util.menu.MenuActionItem;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own; all data comes from the provider, the preferences and
 * MediaPlayerSingleton.
 */
public class ItemContextualMenu {
	
	/**
	 * posElementInList is an index into GalleryDataProvider's items; it is used both to choose the
	 * actions and to fetch the element handed to the listener.
	 */
	public static void showItemContextualMenu(Context context,
			QuickActionClickListener quickActionClickListener, int posElementInList) {
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_friends, null);

        int[] dimDisplay = Utils.getDisplayMeasure(context);
        // Multiplying before dividing keeps more precision: a first measure of 1079 gives 4316 / 5
        // = 863, whereas dividing first would give 215 * 4 = 860.
        view.setMinimumWidth((dimDisplay[0] * 4) / 5);
        view.setBackgroundColor(Color.rgb(47, 47, 47));
		
		// The adapter is filled before the listener is attached, so the rows exist by the time
		// clicks can be delivered.
		ContextualMenuAdapter actionsListAdapter = createActionItems(context, posElementInList);
	    ListView list = (ListView) view.findViewById(R.id.listView1);
	    list.setAdapter(actionsListAdapter);

	    // The title row is hidden in the shared layout, so it is made visible here and given the
	    // operations title.
	    LinearLayout lineLayout = (LinearLayout) view.findViewById(R.id.lineLayout);
    	lineLayout.setVisibility(View.VISIBLE);
    	TextView mTextView1 = (TextView) view.findViewById(R.id.textView1);
    	mTextView1.setVisibility(View.VISIBLE);
		mTextView1.setText(context.getString(R.string.operation_dialog_title));
    	
        list.setOnItemClickListener(quickActionClickListener);
        
		// The view is set on the created dialog rather than on the builder, so setView must run
		// before show().
		final AlertDialog.Builder builder = new CustomAlertDialog.Builder(context, android.R.style.Theme_Panel);
		final AlertDialog alert = builder.create();
		alert.setView(view);
		// Cancelling runs no extra code here; the dialog simply closes.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
		alert.show();
		
		// Runs after show(), so the dialog handed to the listener is the instance now on screen.
		settingQuickActionListener(context, quickActionClickListener, posElementInList, alert);
	}
	
	
	/**
	 * Looks up the element at the same index used to build the actions and stores it, together
	 * with the dialog, in the listener so that its click handling can reach both.
	 */
	private static void settingQuickActionListener(Context context,
			QuickActionClickListener quickActionClickListener, int posElementInList, AlertDialog alert) {
		GalleryDataProvider galleryDataProvider = GalleryDataProvider.getInstance(context);
	    GenericGalleryElement galleryElement = galleryDataProvider.getItem(posElementInList);
        quickActionClickListener.setElement(galleryElement);
        quickActionClickListener.setDialog(alert);
	}
	
	/**
	 * Returns the adapter with the action list set. If the element is neither a DirectoryElem nor
	 * a FileElem, including null, the adapter is returned without setData being called. The order
	 * of the adds below is the order of the items the adapter receives.
	 */
	private static ContextualMenuAdapter createActionItems(Context context, int positionElem) {
		ContextualMenuAdapter actionsAdapter = new ContextualMenuAdapter(context);
		SharedPreferences preferences = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
	    // myId is compared with the owner id below; a null myId always leads to the non-owner
	    // branches.
	    String myId = AuthenticationProxy.getSimpleUserId(null);
	    // "0" is used when no default collection id is stored, so folder ids are compared against
	    // "0" in that case.
	    String defId = preferences.getString("defaultCollectionID", "0");
	    GalleryDataProvider galleryDataProvider = GalleryDataProvider.getInstance(context);
	    String mUserId = galleryDataProvider.getOwnerId();
		GenericGalleryElement elem = galleryDataProvider.getItem(positionElem);
		MODALITA modalita = galleryDataProvider.getModalita();
		List<MenuActionItem> listMenuAction = new ArrayList<MenuActionItem>();
		KeyObj keyContainer = galleryDataProvider.getContainer();
		// In PER_ME_REGALO mode ownership is judged against the container's gift owner, not the
		// provider's owner id.
		if (MODALITA.PER_ME_REGALO == modalita) {
			mUserId = keyContainer.getRegaloOwnerId();
		}

		// isInstance returns false for null, so a missing element skips both branches.
		if(DirectoryElem.class.isInstance(elem))
		{
			DirectoryElem directoryElem = (DirectoryElem)elem;

			//se sono il proprietatio della cartella
			if(myId != null && myId.equalsIgnoreCase(mUserId))
			{
				List<String> labels = new ArrayList<String>();

				//Non e' la cartella di default
				if(directoryElem != null &&
					!defId.equals(directoryElem.getIdDir())) {
					labels.add(context.getString(R.string.detail_ilike));
					labels.add(context.getString(R.string.detail_notlike));
					
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.LIKE));
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.DONT_LIKE));
				}
				labels.add(context.getString(R.string.suggest_item));
				labels.add(context.getString(R.string.give_item));
				labels.add(context.getString(R.string.change_visibility));
				
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.SUGGEST));
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.GIVE_ITEM));
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.CHANGE_VISIBILITY));

				//Non e' la cartella di default
				if(directoryElem != null &&
					!defId.equals(directoryElem.getIdDir())) {
					labels.add(context.getString(R.string.rename_item));
					labels.add(context.getString(R.string.delete));

					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.RENAME));
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.DELETE));
				}
				labels.add(context.getString(R.string.view_item_id));
				
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.SHOW_ID));

				//Non e' la cartella di default
				if(directoryElem != null &&
					!defId.equals(directoryElem.getIdDir())) {
					labels.add(context.getString(R.string.comment_item));

					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.COMMENT));
				}

				//Non e' la cartella di default
				if(directoryElem != null &&
					!defId.equals(directoryElem.getIdDir()) &&
					directoryElem.getDescription() != null) {

					labels.add(context.getString(R.string.view_comment));
					labels.add(context.getString(R.string.remove_comment));

					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.VIEW_COMMENT));
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.REMOVE_COMMENT));
				}
				
				actionsAdapter.setData(listMenuAction);
			}
			else
			{
				List<String> labels = new ArrayList<String>();


				// In PER_ME_REGALO mode a non-owner gets no like, dislike or want-it actions.
				if(!isAPresent(modalita))
				{
					labels.add(context.getString(R.string.detail_ilike));
					labels.add(context.getString(R.string.detail_notlike));
					labels.add(context.getString(R.string.detail_iwantit));
					
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.LIKE));
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.DONT_LIKE));
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.I_WANT_IT));
				}
				
				labels.add(context.getString(R.string.view_item_id));
				
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.SHOW_ID));
				
				if(directoryElem.getDescription() != null) {
					labels.add(context.getString(R.string.view_comment));

					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.VIEW_COMMENT));
				}

				actionsAdapter.setData(listMenuAction);
			}

		}
		else if(FileElem.class.isInstance(elem))
		{
			FileElem fileElem = (FileElem)elem;
			
			//se sono il proprietatio della cartella
			if(myId != null && myId.equalsIgnoreCase(mUserId))
			{
				ArrayList<FileElem> love_list = MediaPlayerSingleton.getInstance().getLovedPhotoList();
				
				if(isVideo(fileElem))
					love_list = MediaPlayerSingleton.getInstance().getLovedVideoList();
								
				for(int i=0; i<love_list.size(); i++)
				{
					FileElem element = love_list.get(i);
					String currentSongId = element.getContentNumber();
					
					if (currentSongId.equals(fileElem.getContentNumber())) {
						break;
					}
				}

				// The element's own loved flag decides whether love or unlove is offered.
				boolean isLoved = fileElem.isLoved();

				List<String> labels = new ArrayList<String>();

				FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
				//Solo l'utente premium può vedere il video in HD
				if(isVideo(fileElem) && fileElem.getUriHD() != null)
				{
					if(user != null && user.getProfileType().equals("PREMIUM"))
					{
						labels.add(context.getString(R.string.watch_video_HD));
						
						listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.WATCH_HD_VIDEO));
					}
				}

				labels.add(context.getString(R.string.detail_ilike));
				labels.add(context.getString(R.string.detail_notlike));
				labels.add(context.getString(R.string.suggest_item));
				labels.add(context.getString(R.string.give_item));
				labels.add(context.getString(R.string.change_visibility));
				
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.LIKE));
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.DONT_LIKE));
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.SUGGEST));
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.GIVE_ITEM));
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.CHANGE_VISIBILITY));
				
				if(isLoved) {
					labels.add(context.getString(R.string.unlove_item));
					
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.UNLOVE));
				}
				else {
					labels.add(context.getString(R.string.love_item));
					
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.LOVE));
				}
				labels.add(context.getString(R.string.facebook));
				labels.add(context.getString(R.string.twitter));
				labels.add(context.getString(R.string.send_email));
				labels.add(context.getString(R.string.move_item));
				labels.add(context.getString(R.string.rename_item));
				
				// The set-cover action is hidden only when the container's visibility is null and
				// the file's visibility equals "P"; a container visibility of "P" with a file
				// visibility of "P" still shows it.
				String directoryElemVisibility = GalleryDataProvider.getInstance().getContainer().getVisibility();
			    String fileElemVisibility = fileElem.getVisibility();
			    
			    boolean setCollectionCoverOptVisible = true;
			    if ((directoryElemVisibility == null) && (fileElemVisibility.equals("P")))
			    	setCollectionCoverOptVisible = false;
			    
				if (setCollectionCoverOptVisible)
					labels.add(context.getString(R.string.set_collection_cover));
				
				labels.add(context.getString(R.string.delete));

				
				// Added in the same order as the matching label strings above: social sharing,
				// mail, move, rename, optional cover, then delete.
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.FACEBOOK));
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.TWITTER));
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.SEND_MAIL));
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.MOVE));
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.RENAME));
				
				if (setCollectionCoverOptVisible)
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.COLLECTION_COVER));

				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.DELETE));

				// Photos get export and rotate; videos get details instead.
				if(!isVideo(fileElem)) {
					labels.add(context.getString(R.string.export_item));

					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.EXPORT));
				}

				if(!isVideo(fileElem))
				{
					labels.add(context.getString(R.string.rotate_item));
					
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.ROTATE));
				}
				else
				{
					labels.add(context.getString(R.string.details));

					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.DETAILS));
				}

				labels.add(context.getString(R.string.view_item_id));
				
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.SHOW_ID));

				labels.add(context.getString(R.string.comment_item));

				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.COMMENT));
				
				// A non-null description is treated as an existing comment that can be viewed or
				// removed.
				if(fileElem.getDescription() != null) {

					labels.add(context.getString(R.string.view_comment));
					labels.add(context.getString(R.string.remove_comment));

					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.VIEW_COMMENT));
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.REMOVE_COMMENT));
				}
				
				actionsAdapter.setData(listMenuAction);
			}
			else //non sono il proprietatio della cartella
			{
				List<String> labels = new ArrayList<String>();

				FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();

				//Solo l'utente premium può vedere il video in HD
				if(isVideo(fileElem) && fileElem.getUriHD() != null)
				{
					if(user != null && user.getProfileType().equals("PREMIUM"))
					{
						labels.add(context.getString(R.string.watch_video_HD));
						
						listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.WATCH_HD_VIDEO));
					}
				}

				// For a non-owner outside gift mode, like and dislike are always offered, and
				// want-it follows the container's isIWantIt flag.
				if(!isAPresent(modalita)){
					
					labels.add(context.getString(R.string.detail_ilike));
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.LIKE));
					
					labels.add(context.getString(R.string.detail_notlike));
					listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.DONT_LIKE));
					
					if(isWantItVisible(keyContainer)) {
						labels.add(context.getString(R.string.detail_iwantit));
						
						listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.I_WANT_IT));
					}
				}

				labels.add(context.getString(R.string.view_item_id));
				
				listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.SHOW_ID));
				
				// In gift mode the details and view-comment actions are withheld as well, leaving
				// at most HD and show id.
				if(!isAPresent(modalita)){
					if(isVideo(fileElem)){

						labels.add(context.getString(R.string.details));
						listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.DETAILS));

					}

					if(fileElem.getDescription() != null) {
						labels.add(context.getString(R.string.view_comment));

						listMenuAction.add(MenuActionFactory.createMenuAction(MENU_ACTION_TYPE.VIEW_COMMENT));
					}
				}
				
				actionsAdapter.setData(listMenuAction);
			}
		}
		return actionsAdapter; 
	}
	
	/**
	 * Reads the container's flag, which defaults to true in KeyObj; keyContainer must be non-null.
	 */
	private static boolean isWantItVisible(KeyObj keyContainer) {
		return keyContainer.isIWantIt();
	}
	
	/**
	 * True only for PER_ME_REGALO; every other mode yields false. A null mode throws
	 * NullPointerException from the switch.
	 */
	private static boolean isAPresent(MODALITA container){
		boolean result = false;
		switch ( container ) {
			case PER_ME_REGALO:
				result= true;
		}
		return result;
	}
	
	
	/**
	 * A video is a FileElem whose type equals "v"; a null element counts as not a video.
	 */
	private static boolean isVideo(FileElem fileElem){
		boolean result=false;
		if(fileElem!=null){
			result=fileElem.getType().equals("v");
		}
		return result;
	}
	
}
