/*
 * Feeds an Android list with items grouped under named sections, keeping one flat list of every
 * item in the order that sections and items were added, so a row position maps straight to an
 * item. Callers register section adapters with addSection or addToExistSection, and removeItem or
 * removeSection take items out of both the section adapter and the flat list. getView builds or
 * recycles a row view of the kind chosen through setIndexList, gives it the element at that
 * position, and calls its initData to fill labels, contact name and images. Each row registers
 * itself on its element through setUpdatableView, and its updateImage replaces the thumbnail.
 * Short code strings from getTipoContenuto and getTipoEvento pick each row's strings, drawables
 * and visibilities.
 */
package it.ixdevex.timcloud.listutilities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.ForMeElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.ImageUpdatableViewInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The row count comes only from the flat item list. Section names are kept in headers but add no
 * rows, so the positions passed to getView, getItem and getItemId are item indexes across all
 * sections.
 */
public class PerMeSeparatedListAdapter extends BaseAdapter {

    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * Maps each section name to its item adapter, in insertion order. removeItem finds an item's
     * adapter here through the item's getSection value, so that value must equal a key that was
     * used in addSection.
     */
    public final Map<String, ArrayAdapter<ForMeElem>> sections = new LinkedHashMap<String, ArrayAdapter<ForMeElem>>();

    /**
     * Passed to every newly built row, and to recycled gift rows through setLoadCover. A change
     * affects only rows that are built or recycled afterwards.
     */
    private boolean loadImg = true;

    /**
     * Flat list of the items across all sections, holding the same element references as the
     * section adapters. addSection and addToExistSection append to it, and removeSection and
     * removeItem remove from it. Both sides must change together, or positions and section
     * contents no longer match.
     */
    private ArrayList<ForMeElem> formeElems = new ArrayList<ForMeElem>();

    // 0 Regali, 1 Notifiche
    private int index = 0;

    /**
     * Section names in the order they were added, bound to the per_me_list_header layout.
     * removeSection deletes the first equal name.
     */
    public final ArrayAdapter<String> headers;

    /**
     * Creates the adapter. The header Adapter is an ArrayAdapter containing
     * the headers of the different sections; the sections are mapped to the
     * corresponding List Adapters with addSection.
     * 
     * @param cx
     */
    public PerMeSeparatedListAdapter(Context cx) {
        // The context field is declared further down. It must be assigned before headers is built,
        // because the ArrayAdapter constructor takes it.
        this.context = cx;
        headers = new ArrayAdapter<String>(this.context, R.layout.per_me_list_header);

    }

    /**
     * Map the specific ListAdapter to the corresponding header
     * 
     * @param section
     * @param adapter
     */
    public void addSection(String section, ArrayAdapter<ForMeElem> adapter) {
        // Adding the same name twice adds a second header and replaces the mapped adapter. The new
        // adapter's items are still appended after those already in formeElems, and the old items
        // stay there. Items are copied at this moment, so items added to the adapter directly
        // later on do not change getCount. No change is notified here.
        this.headers.add(section);
        this.sections.put(section, adapter);
        for (int j = 0; j < adapter.getCount(); j++) {
            formeElems.add(adapter.getItem(j));
        }
    }

    public void removeSection(String section) {
        this.headers.remove(section);
        // For an unknown name sections.remove returns null, so nothing is taken out of formeElems
        // and no change is notified.
        ArrayAdapter<ForMeElem> removed = this.sections.remove(section);
        if (removed != null) {
            for (int j = 0; j < removed.getCount(); j++) {
                // Each remove deletes only the first element equal to the item, so an item
                // appended twice leaves one copy behind.
                formeElems.remove(removed.getItem(j));
            }
            notifyDataSetChanged();
        }
    }

    public void addToExistSection(String section, ArrayAdapter<ForMeElem> elem) {
        // The section must already be mapped; existSection can check this. Otherwise forme is null
        // and the first add throws NullPointerException whenever elem has items. ArrayAdapter.add
        // may refresh the section adapter itself, but this outer adapter is not notified here.
        ArrayAdapter<ForMeElem> forme = sections.get(section);
        int j;

        for (j = 0; j < elem.getCount(); j++) {
            forme.add(elem.getItem(j));
        }
        // Every item of elem is also appended to formeElems.
        for (j = 0; j < elem.getCount(); j++) {
            formeElems.add(elem.getItem(j));
        }
    }

    /**
     * Returns true if section exist, otherwise false.
     * 
     * @param section
     * @return
     */
    public boolean existSection(String section) {
        // A name that is mapped to a null adapter also reports false.
        return sections.get(section) != null;
    }

    /**
     * Empties headers, sections and the flat list without notifying this adapter. The section
     * adapters themselves keep their items.
     */
    public void clearAll() {
        this.headers.clear();
        this.sections.clear();
        this.formeElems.clear();
    }

    public void setLoadImg(boolean loadImg) {
        this.loadImg = loadImg;
    }

    // Selects which item views getView builds
    public void setIndexList(int index) {
        this.index = index;
    }

    @Override
    public Object getItem(int position) {

        // position indexes the flat list. An index outside 0 to getCount() - 1 throws
        // IndexOutOfBoundsException.
        return formeElems.get(position);

    }

    @Override
    public int getCount() {
        return formeElems.size();
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v2 = null;

        ForMeElem elem = formeElems.get(position);

        // Index 0 builds gift rows (ForMeViewRegali) and any other value builds notification rows.
        // A recycled convertView is cast to the class for the current mode, so it must have been
        // built in that same mode.
        if (index == 0) {

            ForMeViewRegali mviewRegali;
            if (convertView == null) {
                // The new row registers itself on elem in its constructor, and loadImg at build
                // time becomes its loadCover.
                mviewRegali = new ForMeViewRegali(context, elem, loadImg);
                v2 = mviewRegali;
            } else {
                mviewRegali = (ForMeViewRegali)convertView;
                v2 = mviewRegali;
                // Recycling points the row at the new element through setNewsElem, which also
                // moves the image callback registration. loadCover is then refreshed before
                // initData redraws everything.
                mviewRegali.setNewsElem(elem);
                mviewRegali.setLoadCover(loadImg);
            }
            // initData runs for new and recycled rows alike, because the row constructors only
            // inflate the layout and find the child views.
            mviewRegali.initData();
        } else {
            ForMeViewNotifiche mviewNotifiche;

            if (convertView == null) {
                mviewNotifiche = new ForMeViewNotifiche(context, elem, loadImg);
                v2 = mviewNotifiche;
            } else {
                mviewNotifiche = (ForMeViewNotifiche)convertView;
                v2 = mviewNotifiche;
                // Notification rows get no setLoadCover here, so they keep the loadCover value
                // from when they were built.
                mviewNotifiche.setNewsElem(elem);
            }
            mviewNotifiche.initData();
        }
        return v2;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id shifts when items before it are removed.
        return position;
    }

    public void removeItem(ForMeElem item) {

        // The item's getSection must name a mapped section. Otherwise adapter is null and remove
        // throws.
        ArrayAdapter<ForMeElem> adapter = sections.get(item.getSection());
        adapter.remove(item);
        formeElems.remove(item);
        // When the section becomes empty, removeSection drops its header and mapping and notifies.
        // Its loop then finds no items left to take out of formeElems. For example, removing the
        // only item of section A lowers getCount by one and removes A from headers.
        if (adapter.getCount() == 0) {
            removeSection(item.getSection());
        }
        // Both notifies run whether or not the section was dropped. They refresh the section
        // adapter and then this one.
        adapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    private Context context;

    /**
     * Returns the first non-blank value of getNomeContatto and getCognomeContatto, tested after
     * trim. Otherwise it returns getNome as it is, without any check.
     */
    private String getContactName(ForMeElem elem) {
        if (elem.getNomeContatto() != null && elem.getNomeContatto().trim().length() > 0)
            return elem.getNomeContatto();
        else if (elem.getCognomeContatto() != null && elem.getCognomeContatto().trim().length() > 0)
            return elem.getCognomeContatto();
        return elem.getNome();
    }

    /**
     * A row that inflates per_me_list_item and shows one element: a base area plus four event
     * banners for the event codes V, C, L and N, with L/N reusing the L banner. The constructor
     * decodes its placeholder bitmaps through loadDefaultImg. initData must run after the
     * constructor, and after any setNewsElem, to fill the views.
     */
    public class ForMeView extends LinearLayout implements ImageUpdatableViewInterface {

        /**
         * defaultImgRA, defaultImgI_V and defaultImgRI_RV are the placeholder thumbnails that
         * initData picks by content code. avatarImage is the contact photo fallback.
         */
        private Bitmap defaultImgRA;
        private Bitmap defaultImgI_V;
        private Bitmap defaultImgRI_RV;
        private Bitmap avatarImage;

        private TextView sender;
        private TextView contentTitle;
        private TextView contentSize;
        private TextView contentType;
        private TextView contentTime;

        /**
         * itemSent is the base area. The M branch shows it and every banner branch hides it. The
         * four request_advise layouts are the banners for V, C, L and N, and each has its own
         * sender, type, title and photo views below.
         */
        private RelativeLayout itemSent;
        private RelativeLayout per_me_list_item_request_advise_v;
        private RelativeLayout per_me_list_item_request_advise_c;
        private RelativeLayout per_me_list_item_request_advise_l;
        private RelativeLayout per_me_list_item_request_advise_n;

        private TextView sender2v;
        private TextView sender2c;
        private TextView sender2l;
        private TextView sender2n;
        private TextView contentType2v;
        private TextView contentType2c;
        private TextView contentType2l;
        private TextView contentType2n;
        private TextView contentTitle2v;
        private TextView contentTitle2c;
        private TextView contentTitle2l;
        private TextView contentTitle2n;

        private ImageView senderPhoto2v;
        private ImageView senderPhoto2c;
        private ImageView senderPhoto2l;
        private ImageView senderPhoto2n;

        private ImageView senderPhoto;
        private ImageView videoOverlay;

        // For Animations
        private Animation anim1;
        private Animation anim2;

        private ImageView contentThumb;

        /**
         * When false, initData shows only default images and skips both getContactPhoto and
         * loadCoverImg.
         */
        private boolean loadCover = true;

        /**
         * Event and content codes, read from the element at the start of initData and used by the
         * branches that follow.
         */
        private String contentEvent;
        private String tipoContenuto;

        private ImageUpdatableViewInterface updatableView = null;

        private Context context;

        private ForMeElem elem;

        public ForMeView(Context context, ForMeElem elem, String section, int position, boolean loadImg) {
            super(context);
            this.context = context;
            this.elem = elem;
            this.loadCover = loadImg;

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with this as the root attaches the layout's children to the row, so the
            // findViewById calls below search them.
            inflater.inflate(R.layout.per_me_list_item, this);

            sender = (TextView)findViewById(R.id.per_me_list_item_sender);
            contentTitle = (TextView)findViewById(R.id.per_me_list_item_title);
            contentSize = (TextView)findViewById(R.id.per_me_list_item_size);
            contentType = (TextView)findViewById(R.id.per_me_list_item_content_type);
            itemSent = (RelativeLayout)findViewById(R.id.per_me_list_item_sent);
            contentTime = (TextView)findViewById(R.id.per_me_list_item_time);
            senderPhoto = (ImageView)findViewById(R.id.per_me_list_item_contact_photo);
            videoOverlay = (ImageView)findViewById(R.id.video_overlay);
            contentThumb = (ImageView)findViewById(R.id.per_me_list_item_thumb);

            sender2v = (TextView)findViewById(R.id.per_me_list_item_sender_2_v);
            sender2c = (TextView)findViewById(R.id.per_me_list_item_sender_2_c);
            sender2l = (TextView)findViewById(R.id.per_me_list_item_sender_2_l);
            sender2n = (TextView)findViewById(R.id.per_me_list_item_sender_2_n);

            contentType2v = (TextView)findViewById(R.id.per_me_list_item_content_type_2_v);
            contentType2c = (TextView)findViewById(R.id.per_me_list_item_content_type_2_c);
            contentType2l = (TextView)findViewById(R.id.per_me_list_item_content_type_2_l);
            contentType2n = (TextView)findViewById(R.id.per_me_list_item_content_type_2_n);

            contentTitle2v = (TextView)findViewById(R.id.per_me_list_item_title_2_v);
            contentTitle2c = (TextView)findViewById(R.id.per_me_list_item_title_2_c);
            contentTitle2l = (TextView)findViewById(R.id.per_me_list_item_title_2_l);
            contentTitle2n = (TextView)findViewById(R.id.per_me_list_item_title_2_n);

            senderPhoto2v = (ImageView)findViewById(R.id.per_me_list_item_contact_photo_2_v);
            senderPhoto2c = (ImageView)findViewById(R.id.per_me_list_item_contact_photo_2_c);
            senderPhoto2l = (ImageView)findViewById(R.id.per_me_list_item_contact_photo_2_l);
            senderPhoto2n = (ImageView)findViewById(R.id.per_me_list_item_contact_photo_2_n);

            per_me_list_item_request_advise_v = (RelativeLayout)findViewById(R.id.per_me_list_item_request_advise_v);
            per_me_list_item_request_advise_c = (RelativeLayout)findViewById(R.id.per_me_list_item_request_advise_c);
            per_me_list_item_request_advise_l = (RelativeLayout)findViewById(R.id.per_me_list_item_request_advise_l);
            per_me_list_item_request_advise_n = (RelativeLayout)findViewById(R.id.per_me_list_item_request_advise_n);

            // Two 300 ms alpha animations, one from fully opaque to transparent and one back.
            anim1 = new AlphaAnimation(1.0f, 0.0f);
            anim1.setDuration(300);
            anim2 = new AlphaAnimation(0.0f, 1.0f);
            anim2.setDuration(300);

            // The element keeps a reference back to this row, which is how updateImage calls reach
            // it.
            elem.setUpdatableView(this);

            // Runs once per constructed row. initData reuses the bitmaps it makes instead of
            // decoding them on each bind.
            this.loadDefaultImg();
        }

        public void initData(String section, int position) {
            // Stores section and position on the element before reading its codes.
            elem.setSection(section);
            elem.setPosition(position);

            this.contentEvent = elem.getTipoEvento();
            this.tipoContenuto = elem.getTipoContenuto();
            // All four banners are hidden first, so a reused row shows only the banner for the
            // current event code. L/N shows the L banner with the like background, and any code
            // other than the five listed shows none.
            per_me_list_item_request_advise_v.setVisibility(View.GONE);
            per_me_list_item_request_advise_c.setVisibility(View.GONE);
            per_me_list_item_request_advise_l.setVisibility(View.GONE);
            per_me_list_item_request_advise_n.setVisibility(View.GONE);

            if (contentEvent.equals("V")) {
                per_me_list_item_request_advise_v.setVisibility(View.VISIBLE);
            }
            else if (contentEvent.equals("C")) {
                per_me_list_item_request_advise_c.setVisibility(View.VISIBLE);
            }
            else if (contentEvent.equals("L")) {
                per_me_list_item_request_advise_l.setVisibility(View.VISIBLE);
                per_me_list_item_request_advise_l.setBackgroundResource(R.xml.perme_like);
            }
            else
                if (contentEvent.equals("N")) {

                    per_me_list_item_request_advise_n.setVisibility(View.VISIBLE);
                }
                else
                    if (contentEvent.equals("L/N")) {
                        per_me_list_item_request_advise_l.setVisibility(View.VISIBLE);
                        per_me_list_item_request_advise_l.setBackgroundResource(R.xml.perme_like);
                    }

            // contains matches V and RV alike.
            if (elem.getTipoContenuto().contains("V")) {
                this.videoOverlay.setVisibility(View.VISIBLE);
            }
            // Clears a background left by an earlier A item, because the A branch below sets one.
            if (contentThumb.getBackground() != null)
                contentThumb.setBackgroundDrawable(null);

            sender.setText(context.getString(R.string.permeactivity_sender_txt, elem.getSenderText().toUpperCase()));
            contentTitle.setText(elem.getTitolo());
            contentSize.setText(Utils.dimToString(elem.getDimContenuto()));
            // subSequence(11, 16) takes the five characters at indexes 11 through 15 of
            // getDataModifica. A string shorter than 16 characters throws
            // StringIndexOutOfBoundsException.
            contentTime.setText(context.getString(R.string.permeactivity_time_txt,
                    elem.getDataModifica().subSequence(11, 16)));
            contentType.setBackgroundDrawable(null);

            if (tipoContenuto.equals("RA"))
                contentThumb.setImageBitmap(defaultImgRA);
            else
                if (tipoContenuto.equals("I") || tipoContenuto.equals("V"))
                    contentThumb.setImageBitmap(defaultImgI_V);
                else
                    if (tipoContenuto.equals("D"))
                        contentThumb.setImageResource(R.drawable.upload_doc_single_thumb);
                    else
                        if (tipoContenuto.equals("RI") || tipoContenuto.equals("RV"))
                            contentThumb.setImageBitmap(defaultImgRI_RV);
                        else
                            if (tipoContenuto.equals("RD"))
                                contentThumb.setImageResource(R.drawable.upload_doc_multi_thumb);
                            else
                                contentThumb.setImageBitmap(null);

            // With loadCover the element supplies the contact photo and gets avatarImage as its
            // fallback argument. Otherwise the default avatar is shown.
            senderPhoto
                    .setImageBitmap(loadCover
                            ? elem.getContactPhoto(avatarImage)
                            : avatarImage);
            // loadCoverImg receives the bitmap shown at this point, which is the default picked
            // above, read back through a BitmapDrawable cast. The cast requires the current
            // drawable to be a BitmapDrawable.
            if (loadCover) {
                contentThumb.setImageBitmap(elem.loadCoverImg(elem.getThumbnail(),
                        ((BitmapDrawable)contentThumb.getDrawable()).getBitmap()));
            }

            // contentTypeVar2 collects the label that the event banners use below, and it stays
            // empty for codes not listed. A replaces the thumbnail with the placeholder_canzone
            // drawable as both background and image.
            String contentTypeVar2 = "";
            if (tipoContenuto.equals("A")) {
                contentThumb.setBackgroundResource(R.drawable.placeholder_canzone);
                contentThumb.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_canzone));
                contentType.setBackgroundResource(R.drawable.per_me_tag_musica);
                contentType.setText(context.getString(R.string.permeactivity_content_track));
                contentTypeVar2 = context.getString(R.string.permeactivity_content_track);
            }
            else
                if (tipoContenuto.equals("I")) {

                    contentType.setText(context.getString(R.string.permeactivity_content_photo));
                    contentType.setBackgroundResource(R.drawable.per_me_tag_foto);
                    contentTypeVar2 = context.getString(R.string.permeactivity_content_photo);
                }
                else
                    if (tipoContenuto.equals("V")) {

                        contentType.setText(context.getString(R.string.permeactivity_content_video));
                        contentType.setBackgroundResource(R.drawable.per_me_tag_video);
                        contentTypeVar2 = context.getString(R.string.permeactivity_content_video);
                    }
                    else
                        if (tipoContenuto.equals("D")) {

                            contentType.setText(context.getString(R.string.permeactivity_content_doc));
                            contentType.setBackgroundResource(R.drawable.per_me_tag_doc);
                            contentTypeVar2 = context.getString(R.string.permeactivity_content_doc);
                        }
                        else
                            if (tipoContenuto.equals("RA")) {

                                // Collection codes show getNomeRaccolta and getDimRaccolta in
                                // place of the single item's title and size set above.
                                contentTitle.setText(elem.getNomeRaccolta());
                                contentSize.setText(Utils.dimToString(elem.getDimRaccolta()));

                                contentType.setBackgroundResource(R.drawable.per_me_tag_musica);
                                contentType.setText(context.getString(R.string.permeactivity_content_album));
                                contentTypeVar2 = context.getString(R.string.permeactivity_content_album);
                            }
                            else
                                if (tipoContenuto.equals("RI")) {

                                    contentTitle.setText(elem.getNomeRaccolta());
                                    contentSize.setText(Utils.dimToString(elem.getDimRaccolta()));

                                    contentType.setBackgroundResource(R.drawable.per_me_tag_foto);
                                    // RI, RV and RD share the collection tag text, but each gives
                                    // the banners its own label.
                                    contentType.setText(context.getString(R.string.permeactivity_content_collection));

                                    contentTypeVar2 = context
                                            .getString(R.string.permeactivity_content_photo_album);
                                }
                                else
                                    if (tipoContenuto.equals("RV")) {
                                        contentTitle.setText(elem.getNomeRaccolta());
                                        contentSize.setText(Utils.dimToString(elem.getDimRaccolta()));

                                        contentType.setBackgroundResource(R.drawable.per_me_tag_video);
                                        contentType.setText(context
                                                .getString(R.string.permeactivity_content_collection));

                                        contentTypeVar2 = context
                                                .getString(R.string.permeactivity_content_video_album);
                                    }
                                    else
                                        if (tipoContenuto.equals("RD")) {

                                            contentTitle.setText(elem.getNomeRaccolta());
                                            contentSize.setText(Utils.dimToString(elem.getDimRaccolta()));

                                            contentType.setBackgroundResource(R.drawable.per_me_tag_doc);
                                            contentType.setText(context
                                                    .getString(R.string.permeactivity_content_collection));

                                            contentTypeVar2 = context
                                                    .getString(R.string.permeactivity_content_doc_album);
                                        }
                                        else
                                            if (tipoContenuto.equals("S")) {

                                                contentTypeVar2 = context
                                                        .getString(R.string.permeactivity_content_status);
                                            }

            // Each event code fills its own banner and hides itemSent and the video overlay. The
            // banner title is the collection name for RV, RI and RA; RD and every other code use
            // the upper-cased title.
            if (contentEvent.equals("V")) {
                itemSent.setVisibility(View.GONE);
                sender2v.setText(context.getString(R.string.permeactivity_request_txt, elem.getSenderText2()
                        .toUpperCase()));
                contentType2v.setText(contentTypeVar2);

                if (tipoContenuto.equals("RV") || tipoContenuto.equals("RI") || tipoContenuto.equals("RA"))
                    contentTitle2v.setText(elem.getNomeRaccolta());
                else
                    contentTitle2v.setText(elem.getTitolo().toUpperCase());

                senderPhoto2v.setImageBitmap(loadCover ? elem.getContactPhoto(avatarImage) : avatarImage);
                videoOverlay.setVisibility(View.GONE);
            }
            else
                if (contentEvent.equals("C")) {
                    itemSent.setVisibility(View.GONE);
                    sender2c.setText(context.getString(R.string.permeactivity_advise_txt, elem.getSenderText2()
                            .toUpperCase()));
                    contentType2c.setText(contentTypeVar2);

                    if (tipoContenuto.equals("RV") || tipoContenuto.equals("RI") || tipoContenuto.equals("RA"))
                        contentTitle2c.setText(elem.getNomeRaccolta());
                    else
                        contentTitle2c.setText(elem.getTitolo().toUpperCase());

                    senderPhoto2c.setImageBitmap(loadCover ? elem.getContactPhoto(avatarImage) : avatarImage);
                    videoOverlay.setVisibility(View.GONE);
                }
                else
                    if (contentEvent.equals("L")) {
                        itemSent.setVisibility(View.GONE);
                        sender2l.setText(context.getString(R.string.permeactivity_like_txt, elem.getSenderText2()
                                .toUpperCase()));
                        contentType2l.setText(contentTypeVar2);

                        if (tipoContenuto.equals("RV") || tipoContenuto.equals("RI") || tipoContenuto.equals("RA"))
                            contentTitle2l.setText(elem.getNomeRaccolta());
                        else
                            contentTitle2l.setText(elem.getTitolo().toUpperCase());

                        senderPhoto2l.setImageBitmap(loadCover ? elem.getContactPhoto(avatarImage) : avatarImage);
                        videoOverlay.setVisibility(View.GONE);
                    }
                    else
                        if (contentEvent.equals("N")) {
                            itemSent.setVisibility(View.GONE);
                            sender2n.setText(context.getString(R.string.permeactivity_not_like_txt, elem
                                    .getSenderText2().toUpperCase()));
                            contentType2n.setText(contentTypeVar2);

                            if (tipoContenuto.equals("RV") || tipoContenuto.equals("RI")
                                    || tipoContenuto.equals("RA"))
                                contentTitle2n.setText(elem.getNomeRaccolta());
                            else
                                contentTitle2n.setText(elem.getTitolo().toUpperCase());

                            senderPhoto2n.setImageBitmap(loadCover ? elem.getContactPhoto(avatarImage) : avatarImage);
                            videoOverlay.setVisibility(View.GONE);
                        }
                        else
                            if (contentEvent.equals("L/N")) {

                                itemSent.setVisibility(View.GONE);
                                String txtView = "";
                                int cc = -1;

                                // Example with getLikeCount 3 and getNotLikeCount 1: cc becomes 2,
                                // so the like line gets " e a 2 amici". A newline follows, then
                                // the not-like line, where cc is 0 and no suffix is added. A like
                                // count of 2 gives cc 1 and the " e ad un altro amico" suffix.
                                if (elem.getLikeCount() > 0) {
                                    txtView = context.getString(R.string.permeactivity_like_txt, elem
                                            .getSenderText2().toUpperCase());
                                    cc = elem.getLikeCount() - 1;

                                    if (cc > 0) // se sono in piu dell'altro
                                    {
                                        if (cc == 1)
                                            txtView += " e ad un altro amico";
                                        else
                                            txtView += " e a " + cc + " amici";
                                    }
                                }
                                else
                                    per_me_list_item_request_advise_l.setBackgroundResource(R.xml.perme_not_like);

                                if (elem.getNotLikeCount() > 0) {
                                    // The length test adds the newline only when a like line was
                                    // written, because txtView is still empty otherwise.
                                    if (txtView.length() > 1)
                                        txtView += "\n";
                                    txtView += context.getString(R.string.permeactivity_not_like_txt, elem
                                            .getSenderDontLike().toUpperCase());
                                    cc = elem.getNotLikeCount() - 1;

                                    if (cc > 0) // se sono in piu dell'altro
                                    {
                                        if (cc == 1)
                                            txtView += " e ad un altro amico";
                                        else
                                            txtView += " e a " + cc + " amici";
                                    }

                                }
                                // The combined text goes to the L banner, because L/N shows that
                                // banner.
                                sender2l.setText(txtView);
                                contentType2l.setText(contentTypeVar2);

                                if (tipoContenuto.equals("RV") || tipoContenuto.equals("RI")
                                        || tipoContenuto.equals("RA")) {
                                    contentTitle2l.setText(elem.getNomeRaccolta());

                                }
                                else
                                    if (tipoContenuto.equalsIgnoreCase("S")) {
                                        FbUser user_temp = MediaPlayerSingleton.getInstance().getProfileUser();
                                        if (user_temp != null) {
                                            contentTitle2l.setText(user_temp.getMessage());
                                            contentThumb.setImageBitmap(user_temp.getAvatar_cover());

                                        }
                                    }
                                    else
                                        contentTitle2l.setText(elem.getTitolo().toUpperCase());

                                senderPhoto2l.setImageBitmap(loadCover ? elem.getContactPhoto(avatarImage)
                                        : avatarImage);
                                videoOverlay.setVisibility(View.GONE);
                            }
                            else

                                if (contentEvent.equals("M")) {
                                    // M shows itemSent and no banner, because all four banners
                                    // were hidden at the start.
                                    itemSent.setVisibility(View.VISIBLE);
                                    videoOverlay.setVisibility(View.GONE);
                                }
        }

        /**
         * Method loadDefaultImg to load default images for LIst
         * 
         */
        public void loadDefaultImg() {
            // screenLayout masked with SCREENLAYOUT_SIZE_MASK gives the size class. Small screens
            // get a 65 by 57 album placeholder, and both remaining branches produce the same 85 by
            // 75.
            final float density = context.getResources().getDisplayMetrics().density;
            int currentSize = context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (currentSize <= Configuration.SCREENLAYOUT_SIZE_SMALL) // small
                                                                      // device
            {
                defaultImgRA = Bitmap.createScaledBitmap(
                        TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.album_thumb), 65,
                        57, true);
            }
            else
                if (currentSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL
                        && density <= 1) {
                    defaultImgRA = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(
                            context.getResources(), R.drawable.album_thumb), 85, 75, true);
                }
                else {
                    defaultImgRA = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(
                            context.getResources(), R.drawable.album_thumb), 85, 75, true);
                }

            // Photo and collection placeholders are 85 by 75 on every screen size.
            defaultImgI_V = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(context.getResources(),
                    R.drawable.photo_thumb), 85, 75, true);
            defaultImgRI_RV = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(
                    context.getResources(), R.drawable.raccolte_thumb), 85, 75, true);

            try {

                Bitmap sfondofoto = TimCloudBitmapFactory.decodeResource(context.getResources(),
                        (R.drawable.foto_bg_perme));
                // The avatar is drawn on a 92 by 92 ARGB canvas: the background bitmap at the
                // origin, then the stock avatar resized to 81 by 81 at offset 7, 6, so its
                // bottom-right corner lands at 88, 87. The result is scaled to 91 by 91.
                Bitmap solotesto92 = Bitmap.createBitmap(92, 92, Bitmap.Config.ARGB_8888);
                Canvas per_resize = new Canvas(solotesto92);

                Bitmap bmtmp = TimCloudBitmapFactory.decodeResource(context.getResources(),
                        R.drawable.mycloud_avatar_image);
                bmtmp = Utils.resizeBitmap(bmtmp, 81, 81);

                per_resize.drawBitmap(sfondofoto, 0, 0, null);
                per_resize.drawBitmap(bmtmp, 7, 6, null);

                avatarImage = Bitmap.createScaledBitmap(solotesto92, 91, 91, true);
            }
            catch (Exception e) {
                // Any exception while composing falls back to the bitmap of the stock avatar
                // drawable, unscaled.
                avatarImage = ((BitmapDrawable)getResources().getDrawable(
                        R.drawable.mycloud_avatar_image)).getBitmap();
            }

        }

        public void setLoadCover(boolean loadCover) {
            this.loadCover = loadCover;
        }

        public ForMeElem getNewsElem() {
            return elem;
        }

        public void setNewsElem(ForMeElem elem) {
            this.elem = elem;
        }

        public void update(Observable paramObservable, Object paramObject) {

        }

        @Override
        public void updateImage(Bitmap bitmap) {
            // Replaces the thumbnail for whatever element the row currently shows. Text and
            // overlays stay as initData set them.
            this.contentThumb.setImageBitmap(bitmap);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        @Override
        public void updateContact(Bitmap photoContatto) {

        }
    }

    /**
     * A notification row inflated from per_me_notifiche. The constructor only finds the views and
     * registers the row on its element; initData fills them. getView therefore calls initData for
     * new and recycled rows alike.
     */
    public class ForMeViewNotifiche extends LinearLayout
            implements ImageUpdatableViewInterface {

        private TextView contact_name;
        private TextView action;
        private ImageView thumb;
        private ImageView video_overlay;
        private ImageView contact_photo;
        private ImageView icon;
        private Bitmap avatarImage;

        private boolean loadCover = true;

        private Context context;

        private ForMeElem elem;

        /**
         * Elementi singleton della rubrica
         */
        ArrayList<ContactElem> elemSingleton = null;

        public ForMeViewNotifiche(Context context, ForMeElem elem, boolean loadImg) {
            super(context);

            this.context = context;
            this.elem = elem;
            this.loadCover = loadImg;

            elemSingleton = ContactSingleton.getInstance().getData();

            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.per_me_notifiche, this);

            contact_name = (TextView)findViewById(R.id.contact_name);
            action = (TextView)findViewById(R.id.action);
            thumb = (ImageView)findViewById(R.id.thumb);
            video_overlay = (ImageView)findViewById(R.id.video_overlay);
            contact_photo = (ImageView)findViewById(R.id.contact_photo);
            icon = (ImageView)findViewById(R.id.icon);

            elem.setUpdatableView(this);
        }

        public void initData() {

            int cc = -1;
            String txtView = "";
            boolean like_presents = false;
            // Both codes are upper-cased before comparing, so lower-case codes match the same
            // branches. The avatar fallback is decoded again on each call.
            String tipoContenuto = elem.getTipoContenuto().toUpperCase();
            String tipoEvento = elem.getTipoEvento().toUpperCase();
            avatarImage = TimCloudBitmapFactory.decodeResource(context.getResources(),
                    R.drawable.mycloud_avatar_image);

            // Name and surname are joined with no separator. A matching contact below replaces
            // this text.
            contact_name.setText(elem.getNomeContatto() + elem.getCognomeContatto());
            contact_name.setVisibility(VISIBLE);
            // A recycled row starts again from the inflated state, since not every event sets these.
            icon.setImageDrawable(null);
            action.setText("");
            action.setMaxLines(Integer.MAX_VALUE);

            boolean trovato = false;

            // Stops at the first contact whose phone number equals getContatto. With no match, the
            // joined name stays.
            for (int i = 0; i < elemSingleton.size() && !trovato; i++) {
                if (elem.getContatto().equals(elemSingleton.get(i).getPhoneNr())) {
                    contact_name.setText(elemSingleton.get(i).getNome());
                    trovato = true;
                }
            }

            // V and C pick an action text per content code, and any code starting with R counts as
            // a collection. C also sets the perme_consiglio icon. Codes outside these lists leave
            // action empty from the reset above.
            if (tipoEvento.equals("V")) {

                if (tipoContenuto.equals("A")) {
                    action.setText(context.getString(R.string.permeactivity_req_audio));
                }
                else
                    if (tipoContenuto.equals("I")) {
                        action.setText(context.getString(R.string.permeactivity_req_photo));
                    }
                    else
                        if (tipoContenuto.equals("V")) {
                            action.setText(context.getString(R.string.permeactivity_req_video));
                        }
                        else
                            if (tipoContenuto.equals("D")) {
                                action.setText(context.getString(R.string.permeactivity_req_document));
                            }
                            else
                                if (tipoContenuto.startsWith("R")) {
                                    action.setText(context.getString(R.string.permeactivity_req_collection));
                                }
            }
            else
                if (tipoEvento.equals("C")) {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.perme_consiglio));

                    if (tipoContenuto.equals("A")) {
                        action.setText(context.getString(R.string.permeactivity_advise_audio));
                    }
                    else
                        if (tipoContenuto.equals("I")) {
                            action.setText(context.getString(R.string.permeactivity_advise_photo));
                        }
                        else
                            if (tipoContenuto.equals("V")) {
                                action.setText(context.getString(R.string.permeactivity_advise_video));
                            }
                            else
                                if (tipoContenuto.equals("D")) {
                                    action.setText(context.getString(R.string.permeactivity_advise_document));
                                }
                                else
                                    if (tipoContenuto.startsWith("R")) {
                                        action.setText(context.getString(R.string.permeactivity_advise_collection));
                                    }

                }
                else
                    if (tipoEvento.equals("L/N")) {

                        icon.setImageBitmap(null);
                        // Hides the contact name and allows up to five lines, because the like and
                        // not-like strings below already include sender text. The base text is
                        // chosen by content code, and the like and not-like parts are appended to
                        // it.
                        contact_name.setVisibility(GONE);
                        action.setMaxLines(5);

                        if (tipoContenuto.equals("A")) {
                            txtView = context.getString(R.string.permeactivity_like_audio);

                        }
                        else
                            if (tipoContenuto.equals("I")) {
                                txtView = context.getString(R.string.permeactivity_like_photo);
                            }
                            else
                                if (tipoContenuto.equals("V")) {
                                    txtView = context.getString(R.string.permeactivity_like_video);
                                }
                                else
                                    if (tipoContenuto.equals("D")) {
                                        txtView = context.getString(R.string.permeactivity_like_document);
                                    }
                                    else
                                        if (tipoContenuto.equals("S")) {
                                            txtView = context.getString(R.string.permeactivity_like_status);
                                        }
                                        else
                                            if (tipoContenuto.startsWith("R")) {
                                                txtView = context.getString(R.string.permeactivity_like_collection);
                                            }

                        // Example with getLikeCount 2 and getNotLikeCount 4: base text, " ", like
                        // string, " e ad un altro", then " e", " ", not-like string, " e a 3
                        // amici". The icon is perme_like when there are likes, perme_dontlike only
                        // when there are none, and stays empty when both counts are zero.
                        if (elem.getLikeCount() > 0) {
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.perme_like));
                            like_presents = true;
                            txtView += " "
                                    + context.getString(R.string.permeactivity_like_txt,
                                            elem.getSenderText2().toUpperCase());

                            cc = elem.getLikeCount() - 1;

                            if (cc > 0) // se sono in piu dell'altro
                            {
                                if (cc == 1)
                                    txtView += " e ad un altro";
                                else
                                    txtView += " e a " + cc + " amici";
                            }
                        }
                        if (elem.getNotLikeCount() > 0) {
                            if (like_presents)
                                txtView += " e";
                            else
                                icon.setImageDrawable(getResources().getDrawable(R.drawable.perme_dontlike));
                            txtView += " "
                                    + context.getString(R.string.permeactivity_not_like_txt,
                                            elem.getSenderDontLike().toUpperCase());
                            cc = elem.getNotLikeCount() - 1;

                            if (cc > 0) // se sono in piu dell'altro
                            {
                                if (cc == 1)
                                    txtView += " e ad un altro";
                                else
                                    txtView += " e a " + cc + " amici";
                            }

                        }

                        action.setText(txtView);

                    }
                    else
                        if (tipoEvento.equals("M")) {

                        }

            // For S the thumbnail is the profile user's avatar resized by resizeCoverNotifiche,
            // and the overlay is hidden. With no profile user the thumbnail keeps its previous
            // bitmap. Other codes use getCoverNotifiche and show the overlay for any code
            // containing V.
            if (tipoContenuto.equalsIgnoreCase("S")) {
                video_overlay.setVisibility(INVISIBLE);
                FbUser user_temp = MediaPlayerSingleton.getInstance().getProfileUser();
                if (user_temp != null) {
                    thumb.setImageBitmap(elem.resizeCoverNotifiche(user_temp.getAvatar()));
                }
            }
            else {
                thumb.setImageBitmap(this.elem.getCoverNotifiche());
                video_overlay.setVisibility(tipoContenuto.contains("V") ? VISIBLE : INVISIBLE);
            }

            // In this method getContactPhoto always receives the freshly decoded avatar as its
            // fallback, whatever loadCover holds.
            contact_photo.setImageBitmap(elem.getContactPhoto(avatarImage));
        }

        public ForMeElem getNewsElem() {
            return elem;
        }

        public void setNewsElem(ForMeElem elem) {
            // The previous element no longer shows here, so its late image must not reach this row.
            if (this.elem.getUpdatableView() == this)
                this.elem.setUpdatableView(null);
            this.elem = elem;
            // Repeats the constructor's registration for the new element.
            elem.setUpdatableView(this);
        }

        @Override
        public void updateImage(Bitmap bitmap) {
            // A later image update replaces only the thumbnail and leaves text and overlay as
            // initData set them.
            this.thumb.setImageBitmap(bitmap);
        }

        @Override
        public void updateContact(Bitmap photoContatto) {

        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

    }

    /**
     * A gift row inflated from per_me_regali. Like the notification row, it registers on its
     * element when built and fills its views in initData. getView also calls setLoadCover on it
     * whenever it is recycled.
     */
    public class ForMeViewRegali extends LinearLayout
            implements ImageUpdatableViewInterface {

        private TextView contact_name;
        private TextView action;
        private TextView title;
        private TextView size;
        private TextView time_ago;
        private ImageView thumb;
        private ImageView video_overlay;
        private ImageView contact_photo;
        private Bitmap avatarImage;

        private boolean loadCover = true;

        private Context context;

        private ForMeElem elem;

        /**
         * Elementi singleton della rubrica
         */
        ArrayList<ContactElem> elemSingleton = null;

        public ForMeViewRegali(Context context, ForMeElem elem, boolean loadImg) {
            super(context);
            this.context = context;
            this.elem = elem;
            this.loadCover = loadImg;

            elemSingleton = ContactSingleton.getInstance().getData();

            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.per_me_regali, this);

            contact_name = (TextView)findViewById(R.id.contact_name);
            action = (TextView)findViewById(R.id.action);
            title = (TextView)findViewById(R.id.title);
            size = (TextView)findViewById(R.id.size);
            time_ago = (TextView)findViewById(R.id.time_ago);
            thumb = (ImageView)findViewById(R.id.thumb);
            video_overlay = (ImageView)findViewById(R.id.video_overlay);
            contact_photo = (ImageView)findViewById(R.id.contact_photo);

            elem.setUpdatableView(this);
        }

        public void initData() {
            // Upper-casing lets lower-case codes match the branches below. The avatar fallback is
            // decoded again on each call.
            String tipoContenuto = elem.getTipoContenuto().toUpperCase();

            avatarImage = TimCloudBitmapFactory.decodeResource(context.getResources(),
                    R.drawable.mycloud_avatar_image);

            // Joined with a space. A matching contact below replaces this text.
            contact_name.setText(elem.getNomeContatto() + " " + elem.getCognomeContatto());

            title.setText(elem.getTitolo() + " ");
            // The time text comes from getDataModifica through Utils.getTimeStringFromUpload.
            time_ago.setText(Utils.getTimeStringFromUpload(elem.getDataModifica()));
            size.setText(Utils.dimToString(elem.getDimContenuto()));

            // The size is hidden for every code starting with R, so collection rows show none.
            size.setVisibility(tipoContenuto.startsWith("R") ? GONE : VISIBLE);

            boolean trovato = false;

            // Stops at the first contact whose phone number equals getContatto. With no match, the
            // joined name stays.
            for (int i = 0; i < elemSingleton.size() && !trovato; i++) {
                if (elem.getContatto().equals(elemSingleton.get(i).getPhoneNr())) {
                    contact_name.setText(elemSingleton.get(i).getNome());
                    trovato = true;
                }
            }

            // All four R codes share one action text. Any code not listed leaves action unchanged.
            if (tipoContenuto.equals("A")) {
                action.setText(context.getString(R.string.permeactivity_send_audio));
            }
            else
                if (tipoContenuto.equals("I")) {
                    action.setText(context.getString(R.string.permeactivity_send_photo));
                }
                else
                    if (tipoContenuto.equals("V")) {
                        action.setText(context.getString(R.string.permeactivity_send_video));
                    }
                    else
                        if (tipoContenuto.equals("D")) {
                            action.setText(context.getString(R.string.permeactivity_send_document));
                        }
                        else
                            if (tipoContenuto.equals("RA")) {
                                action.setText(context.getString(R.string.permeactivity_send_collection));
                            }
                            else
                                if (tipoContenuto.equals("RI")) {
                                    action.setText(context.getString(R.string.permeactivity_send_collection));
                                }
                                else
                                    if (tipoContenuto.equals("RV")) {
                                        action.setText(context.getString(R.string.permeactivity_send_collection));
                                    }
                                    else
                                        if (tipoContenuto.equals("RD")) {
                                            action.setText(context.getString(R.string.permeactivity_send_collection));
                                        }

            // loadCover does not gate anything here. The contact photo uses the decoded avatar as
            // its fallback, the cover comes from getCoverRegali, and the overlay shows for codes
            // containing V, such as V or RV.
            contact_photo.setImageBitmap(elem.getContactPhoto(avatarImage));
            thumb.setImageBitmap(this.elem.getCoverRegali());
            video_overlay.setVisibility(tipoContenuto.contains("V") ? VISIBLE : INVISIBLE);
        }

        public void setLoadCover(boolean loadCover) {
            // Stored on the row. getView calls it each time the row is recycled.
            this.loadCover = loadCover;
        }

        public ForMeElem getNewsElem() {
            return elem;
        }

        public void setNewsElem(ForMeElem elem) {
            // The previous element no longer shows here, so its late image must not reach this row.
            if (this.elem.getUpdatableView() == this)
                this.elem.setUpdatableView(null);
            this.elem = elem;
            // Repeats the constructor's registration for the new element.
            elem.setUpdatableView(this);
        }

        @Override
        public void updateImage(Bitmap bitmap) {
            // Replaces only the thumbnail; text and overlay keep the values initData gave them.
            this.thumb.setImageBitmap(bitmap);
        }

        @Override
        public void updateContact(Bitmap photoContatto) {

        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

    }

}
