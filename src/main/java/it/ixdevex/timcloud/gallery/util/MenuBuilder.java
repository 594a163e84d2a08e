/*
 * Builds the bottom menu buttons for the detail menu, choosing the set from a MENU_CREATE_CODE:
 * three buttons for MINE, two for FOREIGN and one for PER_ME. Every button except the one for Lo
 * voglio opens a QuickAction popup of ActionItems, each tagged with one of the ACTION_ID
 * constants. All popups and buttons report to the single OnDetailActionItemListener passed in, so
 * that listener tells actions apart by these ids and changing a constant changes which action a
 * click triggers. The returned views carry weighted LinearLayout params sized for a horizontal
 * row.
 */
package it.ixdevex.timcloud.gallery.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.gallery.ui.detailmenu.ActionItem;
import it.ixdevex.timcloud.gallery.ui.detailmenu.MenuView;
import it.ixdevex.timcloud.gallery.ui.detailmenu.OnDetailActionItemListener;
import it.ixdevex.timcloud.gallery.ui.detailmenu.OnDetailCheckedChangeListener;
import it.ixdevex.timcloud.gallery.ui.detailmenu.QuickAction;

import java.util.ArrayList;
import java.util.List;

public class MenuBuilder {
	/**
	 * Ids given to the ActionItems and to the Lo voglio button, numbered 1 through 17. The
	 * listener passed to buildMenu separates actions by them, so each must stay distinct.
	 */
	public static final int ACTION_ID_MOSTRA_ID 		= 1;
	public static final int ACTION_ID_RUOTA 			= 2;
	public static final int ACTION_ID_COPERTINA 		= 3;
	public static final int ACTION_ID_COPIA 			= 4;
	public static final int ACTION_ID_PRESENTAZIONE 	= 5;
	public static final int ACTION_ID_SPOSTA 			= 6;
	public static final int ACTION_ID_RINOMINA 			= 7;
	public static final int ACTION_ID_PRIVACY 			= 8;
	public static final int ACTION_ID_ELIMINA 			= 9;
	public static final int ACTION_ID_DESCRIZIONE 		= 10;
	public static final int ACTION_ID_ELIMINA_DESCRIZIONE 		= 11;
	public static final int ACTION_ID_REGALA 			= 12;
	public static final int ACTION_ID_CONSIGLIA 		= 13;
	public static final int ACTION_ID_FACEBOOK 			= 14;
	public static final int ACTION_ID_TWITTER 			= 15;
	public static final int ACTION_ID_EMAIL 			= 16;
	public static final int ACTION_ID_LOVOGLIO			= 17;
	public static final int ID_VIEW_LOVOGLIO 			= 440;


	/**
	 * Selects which button set buildMenu returns.
	 */
	public enum MENU_CREATE_CODE {
		MINE,
		FOREIGN,
		PER_ME
	}

	/**
	 * Dispatches on createCode, and each of the three constants yields a non-empty list. The list
	 * created first is returned unchanged only by the default branch, which no constant reaches. A
	 * null code throws NullPointerException at the switch.
	 */
	public static List<View> buildMenu(MENU_CREATE_CODE createCode, Context context, OnDetailActionItemListener onDetailActionListener){
		List<View> listMenuItem = new ArrayList<View>();
		switch (createCode) {
		case MINE:
			listMenuItem = createLocalMenuBar(context, onDetailActionListener);
			break;
		case FOREIGN:
			listMenuItem = createForeignMenuBar(context, onDetailActionListener);
			break;
		case PER_ME:
			listMenuItem = createPerMeMenuBar(context, onDetailActionListener);
			break;

		default:
			break;
		}
		return listMenuItem;
	}
	
	/**
	 * Only one Altro button, whose popup offers Mostra ID and Presentazione.
	 */
	private static List<View> createPerMeMenuBar(Context context, OnDetailActionItemListener onDetailActionListener){
        LinearLayout.LayoutParams lp = createLayoutParams();
		List<View> listMenuItem = new ArrayList<View>();
		MenuView altroForeignButton = createPerMeAltroButton(context, onDetailActionListener); 
		altroForeignButton.setLayoutParams(lp);
		listMenuItem.add(altroForeignButton);
		return listMenuItem;
	}

	/**
	 * List order is Lo voglio, then Altro. Both views share one params instance, so changing it
	 * afterwards affects both.
	 */
	private static List<View> createForeignMenuBar(Context context, OnDetailActionItemListener onDetailActionListener){
        LinearLayout.LayoutParams lp = createLayoutParams();
		List<View> listMenuItem = new ArrayList<View>();
		MenuView altroForeignButton = createForeignAltroButton(context, onDetailActionListener);
		MenuView loVoglioButton = createLoVoglioButton(context, onDetailActionListener);
		altroForeignButton.setLayoutParams(lp);
        loVoglioButton.setLayoutParams(lp);
		listMenuItem.add(loVoglioButton);
		listMenuItem.add(altroForeignButton);
		return listMenuItem;
	}

	/**
	 * Plain button with no popup: its click goes straight to onDetailActionListener. The view id
	 * ACTION_ID_LOVOGLIO lets that listener recognise it among the other clicks.
	 */
	private static MenuView createLoVoglioButton(Context context,
			OnDetailActionItemListener onDetailActionListener) {
		MenuView menu = new MenuView(context, context.getResources().getString(R.string.detail_iwantit),
				R.drawable.lo_voglio);
		menu.setBackgroundResource(R.drawable.action_item_btn);
		menu.setOnClickListener(onDetailActionListener);
		menu.setId(MenuBuilder.ACTION_ID_LOVOGLIO);
		return menu;
	}

	/**
	 * The popup holds Mostra ID and Presentazione, in that order. These are the same two items as
	 * in createPerMeAltroButton.
	 */
	private static MenuView createForeignAltroButton(Context context,
			OnDetailActionItemListener onDetailActionListener) {
		QuickAction quickAction = new QuickAction(context, 1);

		/******** MOSTRA ID ********/
		Drawable drawableMostra = context.getResources().getDrawable(R.drawable.mostra_id);
		ActionItem itemMostra = new ActionItem(MenuBuilder.ACTION_ID_MOSTRA_ID, context.getResources().getString(R.string.view_item_id), drawableMostra);
		
		/******** PRESENTAZIONE ********/
		Drawable drawablePresentazione = context.getResources().getDrawable(R.drawable.icon_play);
		ActionItem itemPresentazione = new ActionItem(MenuBuilder.ACTION_ID_PRESENTAZIONE, context.getResources().getString(R.string.slideshow), drawablePresentazione);

		quickAction.addActionItem(itemMostra);
		quickAction.addActionItem(itemPresentazione);

		// Popup item clicks go to the caller's listener and are identified by the ids set on the
		// ActionItems above.
		quickAction.setOnActionItemClickListener(onDetailActionListener);

		MenuView menu = new MenuView(context, "Altro", R.drawable.altro);
		// The button's click is handled by an OnDetailCheckedChangeListener built from the popup
		// and the caller's listener. Storing it as the view tag lets code holding only the view
		// reach it through getTag.
		OnDetailCheckedChangeListener listener =
				new OnDetailCheckedChangeListener(quickAction, onDetailActionListener);
		menu.setOnClickListener(listener);
		menu.setTag(listener);
		return menu;
	}

	/**
	 * Own content: Condividi, Modifica and Altro, in that order. Sharing one weighted params
	 * instance, each takes a third of the row width.
	 */
	private static List<View> createLocalMenuBar(Context context, OnDetailActionItemListener onDetailActionListener) {

        LinearLayout.LayoutParams lp = createLayoutParams();
		
		List<View> listMenuItem = new ArrayList<View>();
		MenuView altroButton = createAltroButton(context, onDetailActionListener);
		MenuView modificaButton = createModificaButton(context, onDetailActionListener);
		MenuView condividiButton = createCondividiButton(context, onDetailActionListener);
		condividiButton.setLayoutParams(lp);
		modificaButton.setLayoutParams(lp);
		altroButton.setLayoutParams(lp);
		listMenuItem.add(condividiButton);
		listMenuItem.add(modificaButton);
		listMenuItem.add(altroButton);		
		return listMenuItem;
	}

	/**
	 * Same two popup items as the FOREIGN Altro button: Mostra ID, then Presentazione.
	 */
	private static MenuView createPerMeAltroButton (Context context, 
			OnDetailActionItemListener onDetailActionListener) {
		QuickAction quickAction = new QuickAction(context, 1);

		/******** MOSTRA ID ********/
		Drawable drawableMostra = context.getResources().getDrawable(R.drawable.mostra_id);
		ActionItem itemMostra = new ActionItem(MenuBuilder.ACTION_ID_MOSTRA_ID, context.getResources().getString(R.string.view_item_id), drawableMostra);
		
		/******** PRESENTAZIONE ********/
		Drawable drawablePresentazione = context.getResources().getDrawable(R.drawable.icon_play);
		ActionItem itemPresentazione = new ActionItem(MenuBuilder.ACTION_ID_PRESENTAZIONE, context.getResources().getString(R.string.slideshow), drawablePresentazione);

		quickAction.addActionItem(itemMostra);
		quickAction.addActionItem(itemPresentazione);

		quickAction.setOnActionItemClickListener(onDetailActionListener);

		MenuView menu = new MenuView(context, "Altro", R.drawable.altro);
		OnDetailCheckedChangeListener listener =
				new OnDetailCheckedChangeListener(quickAction, onDetailActionListener);
		menu.setOnClickListener(listener);
		menu.setTag(listener);
		return menu;
	}
	
	/**
	 * Altro for own content puts rotate, set cover and copy between Mostra ID and Presentazione,
	 * five items in all. Popup order follows the addActionItem calls, not the id values.
	 */
	private static MenuView createAltroButton (Context context, 
			OnDetailActionItemListener onDetailActionListener) {
		QuickAction quickAction = new QuickAction(context, 1);

		/******** MOSTRA ID ********/
		Drawable drawableMostra = context.getResources().getDrawable(R.drawable.mostra_id);
		ActionItem itemMostra = new ActionItem(MenuBuilder.ACTION_ID_MOSTRA_ID, context.getResources().getString(R.string.view_item_id), drawableMostra);

		/******** RUOTA ********/
		Drawable drawableRuota = context.getResources().getDrawable(R.drawable.ic_menu_rotate_right);
		ActionItem itemRuota = new ActionItem(MenuBuilder.ACTION_ID_RUOTA, context.getResources().getString(R.string.rotate_item), drawableRuota);

		/******** COPERTINA ********/
		Drawable drawableCopertina = context.getResources().getDrawable(R.drawable.ic_menu_set_as);
		ActionItem itemCopertina = new ActionItem(MenuBuilder.ACTION_ID_COPERTINA, context.getResources().getString(R.string.set_collection_cover), drawableCopertina);

		/******** COPIA ********/
		Drawable drawableCopia = context.getResources().getDrawable(R.drawable.copia_in_galleria_icn);
		ActionItem itemCopia = new ActionItem(MenuBuilder.ACTION_ID_COPIA, context.getResources().getString(R.string.export_item), drawableCopia);

		/******** PRESENTAZIONE ********/
		Drawable drawablePresentazione = context.getResources().getDrawable(R.drawable.icon_play);
		ActionItem itemPresentazione = new ActionItem(MenuBuilder.ACTION_ID_PRESENTAZIONE, context.getResources().getString(R.string.slideshow), drawablePresentazione);

		quickAction.addActionItem(itemMostra);
		quickAction.addActionItem(itemRuota);
		quickAction.addActionItem(itemCopertina);
		quickAction.addActionItem(itemCopia);
		quickAction.addActionItem(itemPresentazione);

		quickAction.setOnActionItemClickListener(onDetailActionListener);

		MenuView menu = new MenuView(context, "Altro", R.drawable.altro);
		OnDetailCheckedChangeListener listener =
				new OnDetailCheckedChangeListener(quickAction, onDetailActionListener);
		menu.setOnClickListener(listener);
		menu.setTag(listener);
		return menu;
	}

	/**
	 * Editing popup with six items: move, rename, visibility, delete, add description and remove
	 * description. The last two use ids 10 and 11.
	 */
	private static MenuView createModificaButton (Context context, 
			OnDetailActionItemListener onDetailActionListener) {
		QuickAction quickAction = new QuickAction(context, 1);

		/******** SPOSTA ********/
		Drawable drawableSposta = context.getResources().getDrawable(R.drawable.sposta);
		ActionItem itemSposta = new ActionItem(MenuBuilder.ACTION_ID_SPOSTA, context.getResources().getString(R.string.move_item), drawableSposta);

		/******** RINOMINA ********/
		Drawable drawableRinomina = context.getResources().getDrawable(R.drawable.rinomina);
		ActionItem itemRinomina = new ActionItem(MenuBuilder.ACTION_ID_RINOMINA, context.getResources().getString(R.string.rename_item), drawableRinomina);

		/******** PRIVACY ********/
		Drawable drawablePrivacy = context.getResources().getDrawable(R.drawable.pubblico);
		ActionItem itemPrivacy = new ActionItem(MenuBuilder.ACTION_ID_PRIVACY, context.getResources().getString(R.string.change_visibility), drawablePrivacy);

		/******** ELIMINA ********/
		Drawable drawableDelete = context.getResources().getDrawable(R.drawable.elimina);
		ActionItem itemDelete = new ActionItem(MenuBuilder.ACTION_ID_ELIMINA, context.getResources().getString(R.string.delete), drawableDelete);
		
		/******** DESCRIZIONE ********/
		Drawable drawableDescrizione = context.getResources().getDrawable(R.drawable.scrivi_commento_icn);
		ActionItem itemDescrizione = new ActionItem(MenuBuilder.ACTION_ID_DESCRIZIONE, context.getResources().getString(R.string.comment_item), drawableDescrizione);
		
		/******** ELIMINA_DESCRIZIONE ********/
		Drawable drawableRemoveDescrizione = context.getResources().getDrawable(R.drawable.elimina_commento_icn);
		ActionItem itemRemoveDescrizione = new ActionItem(MenuBuilder.ACTION_ID_ELIMINA_DESCRIZIONE, context.getResources().getString(R.string.remove_comment), drawableRemoveDescrizione);
		
		quickAction.addActionItem(itemSposta);
		quickAction.addActionItem(itemRinomina);
		quickAction.addActionItem(itemPrivacy);
		quickAction.addActionItem(itemDelete);
		quickAction.addActionItem(itemDescrizione);
		quickAction.addActionItem(itemRemoveDescrizione);

		quickAction.setOnActionItemClickListener(onDetailActionListener);

		MenuView menu = new MenuView(context, "Modifica", R.drawable.modifica);
		OnDetailCheckedChangeListener listener =
				new OnDetailCheckedChangeListener(quickAction, onDetailActionListener);
		menu.setOnClickListener(listener);
		menu.setTag(listener);
		return menu;
	}

	/**
	 * Sharing popup with five items, Regala, Consiglia, Facebook, Twitter and e-mail, which carry
	 * ids 12 to 16 in popup order.
	 */
	private static MenuView createCondividiButton (Context context, 
			OnDetailActionItemListener onDetailActionListener) {
		QuickAction quickAction = new QuickAction(context, 1);

		/******** REGALA ********/
		Drawable drawableRegala = context.getResources().getDrawable(R.drawable.regala);
		ActionItem itemRegala = new ActionItem(MenuBuilder.ACTION_ID_REGALA, context.getResources().getString(R.string.give_item), drawableRegala);
		
		/******** CONSIGLIA ********/
		Drawable drawableConsiglia = context.getResources().getDrawable(R.drawable.consiglia);
		ActionItem itemConsiglia = new ActionItem(MenuBuilder.ACTION_ID_CONSIGLIA, context.getResources().getString(R.string.suggest_item), drawableConsiglia);

		/******** FACEBOOK ********/
		Drawable drawableFacebook = context.getResources().getDrawable(R.drawable.fb);
		ActionItem itemFacebook = new ActionItem(MenuBuilder.ACTION_ID_FACEBOOK, context.getResources().getString(R.string.facebook), drawableFacebook);
		
		/******** TWITTER ********/
		Drawable drawableTwitter = context.getResources().getDrawable(R.drawable.tw);
		ActionItem itemTwitter = new ActionItem(MenuBuilder.ACTION_ID_TWITTER, context.getResources().getString(R.string.twitter), drawableTwitter);
		
		/******** E-MAIL ********/
		Drawable drawableMail = context.getResources().getDrawable(R.drawable.icn_email);
		ActionItem itemMail = new ActionItem(MenuBuilder.ACTION_ID_EMAIL, context.getResources().getString(R.string.send_email), drawableMail);


		quickAction.addActionItem(itemRegala);
		quickAction.addActionItem(itemConsiglia);
		quickAction.addActionItem(itemFacebook);
		quickAction.addActionItem(itemTwitter);
		quickAction.addActionItem(itemMail);

		quickAction.setOnActionItemClickListener(onDetailActionListener);

		MenuView menu = new MenuView(context, "Condividi", R.drawable.menu_condividi);
		OnDetailCheckedChangeListener listener =
				new OnDetailCheckedChangeListener(quickAction, onDetailActionListener);
		menu.setOnClickListener(listener);
		menu.setTag(listener);
		return menu;
	}
	/**
	 * Width 0 with weight 1 makes a horizontal LinearLayout split its width evenly among the
	 * buttons: three buttons in 900 px get 300 px each. Height fills the parent. Each bar creates
	 * one instance and shares it across its buttons.
	 */
	private static LinearLayout.LayoutParams createLayoutParams() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        return lp;
	}
	
}
