/*
 * Gives each menu action type its label string and icon drawable, and packs both, together with
 * the type, into a MenuActionItem. createMenuAction is the one place where an action's appearance
 * is defined. The adapter shows the label and icon and stores the type on the row, where click
 * handling reads it back. Adding an action means adding a constant here and a matching case below.
 */
package it.ixdevex.timcloud.gallery.util.menu;

import it.ixdevex.timcloud.R;

public class MenuActionFactory {

	/**
	 * These constants are the values click handlers receive from the row tag, so renaming or
	 * removing one affects every menu that offers it.
	 */
	public static enum MENU_ACTION_TYPE {
		LIKE,
		DONT_LIKE,
		SHOW_ID,
		SUGGEST,
		GIVE_ITEM,
		DELETE,
		CHANGE_VISIBILITY, 
		RENAME,
		COMMENT,
		VIEW_COMMENT,
		REMOVE_COMMENT,
		WATCH_HD_VIDEO,
		UNLOVE,
		LOVE,
		FACEBOOK,
		TWITTER, 
		SEND_MAIL,
		MOVE,
		COLLECTION_COVER,
		EXPORT,
		ROTATE, 
		DETAILS, 
		I_WANT_IT;

	}

	/**
	 * Passing a null type makes the switch throw NullPointerException.
	 */
	public static MenuActionItem createMenuAction(MENU_ACTION_TYPE actionType){

		// Both ids stay 0 for any type that has no case. Every current constant has a case, so the
		// default branch is reached only by a constant added without one, and the adapter would
		// then show no icon.
		int labelId = 0;
		int imageId = 0;
		
		switch (actionType) {
		
		case LIKE:
			labelId = R.string.detail_ilike;
			imageId = R.drawable.like;
			break;
		case DONT_LIKE:
			labelId = R.string.detail_notlike;
			imageId = R.drawable.dont_like;
			break;
		case SHOW_ID:
			labelId = R.string.view_item_id;
			imageId = R.drawable.mostra_id;
			break;
		case SUGGEST:
			labelId = R.string.suggest_item;
			imageId = R.drawable.consiglia;
			break;
		case GIVE_ITEM:
			labelId = R.string.give_item;
			imageId = R.drawable.regala;
			break;
		case DELETE:
			labelId = R.string.delete;
			imageId = R.drawable.elimina;
			break;
		case RENAME:
			labelId = R.string.rename_item;
			imageId = R.drawable.rinomina;
			break;
		case CHANGE_VISIBILITY:
			labelId = R.string.change_visibility;
			imageId = R.drawable.pubblico;
			break;
		case COMMENT:
			labelId = R.string.comment_item;
			imageId = R.drawable.scrivi_commento_icn;
			break;
		case VIEW_COMMENT:
			labelId = R.string.view_comment;
			imageId = R.drawable.vedi_commento_icn;
			break;
		case REMOVE_COMMENT:
			labelId = R.string.remove_comment;
			imageId = R.drawable.elimina_commento_icn;
			break;
		case WATCH_HD_VIDEO:
			labelId = R.string.watch_video_HD;
			imageId = R.drawable.playvideo_icn;
			break;
		case LOVE:
			labelId = R.string.love_item;
			imageId = R.drawable.love;
			break;
		case UNLOVE:
			labelId = R.string.unlove_item;
			imageId = R.drawable.unlove;
			break;
		case FACEBOOK:
			labelId = R.string.facebook;
			imageId = R.drawable.fb;
			break;
		case TWITTER:
			labelId = R.string.twitter;
			imageId = R.drawable.tw;
			break;
		case SEND_MAIL:
			labelId = R.string.send_email;
			imageId = R.drawable.icn_email;
			break;
		case MOVE:
			labelId = R.string.move_item;
			imageId = R.drawable.sposta;
			break;
		case COLLECTION_COVER:
			labelId = R.string.set_collection_cover;
			imageId = R.drawable.ic_menu_set_as;
			break;
		case EXPORT:
			labelId = R.string.export_item;
			imageId = R.drawable.copia_in_galleria_icn;
			break;
		case ROTATE:
			labelId = R.string.rotate_item;
			imageId = R.drawable.ic_menu_rotate_right; 
			break;
		case DETAILS:
			labelId = R.string.details;
			imageId = R.drawable.dettagli;
			break;
		case I_WANT_IT:
			labelId = R.string.detail_iwantit;
			imageId = R.drawable.lo_voglio;
			break;
		default:
			break;
		}
		
		// The type is stored even when no resources were found, so the action can still be
		// dispatched.
		MenuActionItem menuAction = new MenuActionItem();
		menuAction.setImageId(imageId);
		menuAction.setLabelId(labelId);
		menuAction.setActionType(actionType);

		return menuAction;
	}

}
