/*
 * Turns a list of NewsElem entries into the rows of a news feed. getView gives each position a
 * NewsView; a recycled row gets the new element through setNewsElem and is refilled by initData
 * instead of being inflated again. initData inflates nothing: it fills the view_news layout and
 * picks visibility, texts and icons from the element's event code and object-type code. It also
 * wires click handlers that call the owning WhatsNewFragment, some only after a cover animation
 * ends. Each element holds its row through setView, so loaders can push bitmaps through
 * updateImage and updateContact; these post to the main thread and apply a bitmap only while its
 * URL still matches the row's element.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetec.media.DetailMode;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.NewsElem;
import it.ixdevex.timcloud.fragment.WhatsNewFragment;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.ImageMultiUpdatableViewInterface;

import java.util.ArrayList;

/**
 * getView and getCount read the items field directly rather than going through ArrayAdapter's own
 * getItem and getCount.
 */
public class NewsAdapter extends ArrayAdapter<NewsElem> {

	private ArrayList<NewsElem> items;
	private Context context;
	private WhatsNewFragment fragment;

	/**
	 * items must be non-null, since its size is read for the log line before anything else uses
	 * it.
	 */
	public NewsAdapter(Context context, WhatsNewFragment fragment, int textViewResourceId, ArrayList<NewsElem> items) {
		super(context, textViewResourceId, items);
		this.items = items;

		this.context = context;
		this.fragment = fragment;
		Utils.log("itelx:" + items.size());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This lookup sits outside the try, so a position past the end of items throws instead of
		// being swallowed.
		NewsElem elem = items.get(position);

		NewsView v = null;
		try {
			// A null convertView means a fresh row is inflated; otherwise the recycled view is
			// assumed to be a NewsView and is cast.
			if (convertView == null) {
				v = new NewsView(context, elem);
			} else {
				v = (NewsView) convertView;
				// The element must be swapped in before initData, because initData reads every
				// value from newsElem.
				v.setNewsElem(elem);
				v.initData();
			}
		} catch (Exception e) {
		}

		return v;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * The MIME-like type is checked first by substring, in a fixed order. The extension is
	 * consulted only when type is non-null and matches none of those words, and a null type always
	 * gives the generic file icon. For example, type "application/pdf" gives pdf, while type
	 * "application/msword" with ext "docx" gives doc through the prefix match. The prefix checks
	 * are case-sensitive, whereas zip, rar and apk ignore case.
	 */
	public int getDocumentIcon(String ext, String type) {

		int resource_id = R.drawable.file;

		if (type != null) {
			if (type.contains("image")) {
				resource_id = R.drawable.immagine;
			} else if (type.contains("video")) {
				resource_id = R.drawable.video;
			} else if (type.contains("audio")) {
				resource_id = R.drawable.audio;
			} else if (type.contains("html")) {
				resource_id = R.drawable.html;
			} else if (type.contains("pdf")) {
				resource_id = R.drawable.pdf;
			} else {
				if (ext != null) {
					if (ext.startsWith("doc")) {
						resource_id = R.drawable.doc;
					} else if (ext.startsWith("xls")) {
						resource_id = R.drawable.xls;
					} else if (ext.startsWith("ppt")) {
						resource_id = R.drawable.ppt;
					} else if (ext.equalsIgnoreCase("zip")) {
						resource_id = R.drawable.zip;
					} else if (ext.equalsIgnoreCase("rar")) {
						resource_id = R.drawable.rar;
					} else if (ext.equalsIgnoreCase("apk")) {
						resource_id = R.drawable.apk;
					}
				}
			}
		}

		return resource_id;
	}

	/**
	 * Row view for one news element; through ImageMultiUpdatableViewInterface it can receive
	 * bitmaps that arrive after binding.
	 */
	public class NewsView extends LinearLayout implements ImageMultiUpdatableViewInterface {

		/**
		 * Comments longer than this many characters are cut to this length and followed by "...".
		 */
		private static final int MAX_LEN_COMMENT = 150;
		private NewsElem newsElem;
		Context context;

		public NewsView(Context context, NewsElem newsElem) {
			super(context);

			this.context = context;
			this.newsElem = newsElem;
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			// Inflating with this view as root makes the layout's children children of this
			// LinearLayout, which is what lets initData find them with findViewById.
			vi.inflate(R.layout.view_news, this);

			initData();
		}

		/**
		 * Runs on every bind, including for recycled rows, so the listeners, texts and
		 * visibilities it sets carry over to the next element unless a later bind sets them again.
		 */
		public void initData() {
			ImageView fotoContatto = (ImageView) findViewById(R.id.foto_contatto);
			TextView nomeContatto = (TextView) findViewById(R.id.nome_contatto);
			TextView nomeContatto2 = (TextView) findViewById(R.id.nome_contatto2);
			TextView to_contact = (TextView) findViewById(R.id.to_contact);
			TextView nomeContattoFullSize = (TextView) findViewById(R.id.nome_contatto_fullsize);
			TextView nomeAlbum = (TextView) findViewById(R.id.nome_album);
			TextView descrizione = (TextView) findViewById(R.id.descrizione);
			final ImageView thumbCover = (ImageView) findViewById(R.id.thumbCover);
			TextView tempo_fa = (TextView) findViewById(R.id.tempo_fa);
			ImageView eventImage = (ImageView) findViewById(R.id.evento);
			ImageView videoOverlay = (ImageView) findViewById(R.id.video_overlay);
			LinearLayout layout = (LinearLayout) findViewById(R.id.rlAlbumDetail);
			TextView nomeAlbumMusica = (TextView) findViewById(R.id.nomeAlbumMusica);
			LinearLayout llThumb = (LinearLayout) findViewById(R.id.llThumb);
			TextView commento = (TextView) findViewById(R.id.commento);
			final ImageView thumbCover1 = (ImageView) findViewById(R.id.thumbCover1);
			final ImageView thumbCover2 = (ImageView) findViewById(R.id.thumbCover2);
			ImageView videoOverlay1 = (ImageView) findViewById(R.id.video_overlay1);
			ImageView videoOverlay2 = (ImageView) findViewById(R.id.video_overlay2);
			TextView status = (TextView) findViewById(R.id.status);
			// Status text starts hidden; it is shown again only for event "S" or for an object
			// type outside the known media codes, and only when a status string exists.
			status.setVisibility(GONE);

			// qui avviene il settaggio dei click event
			final String event = this.newsElem.getTipoEvento();
			// Clears the row-level and long-click listeners that a previous element may have left
			// on this recycled row.
			this.setOnClickListener(null);
			thumbCover.setOnLongClickListener(null);
			// For event "F", only the main cover reacts; after its animation it opens the sender's
			// contact.
			if (event != null && event.equals("F")) {
				thumbCover.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnimatorSet anim = Utils.getCoverAnimation(thumbCover);
						anim.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								NewsView.this.openItemFriend();
							}
						});
						anim.start();
					}
				});
			} // caso particolare
			else if (event != null && (event.equals("S") || (event.equals("L/N") && "s".equalsIgnoreCase(this.newsElem.getTipoOggetto())))) {
				// For event "S", or "L/N" on object type "s", a tap anywhere on the row opens the
				// status; the boolean is true only for "S".
				this.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (event.equals("S"))
							NewsAdapter.this.fragment.openFriendModStatus(NewsView.this.newsElem, true);
						else
							NewsAdapter.this.fragment.openFriendModStatus(NewsView.this.newsElem, false);
					}
				});
			} // fine caso particolare
			else {
				// A non-null listener makes the row clickable, so taps on its background are
				// consumed and do nothing; only the inner views open anything.
				this.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

				// openItem's flag reaches the fragment as openOnlyFolder: the album name and the
				// two secondary thumbnails pass true, while the main cover, the music album name
				// and the comment pass false.
				nomeAlbum.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						NewsView.this.openItem(true);
					}
				});
				nomeContatto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						NewsView.this.openItemFriend();
					}
				});
				nomeContatto2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the owner's contact found by DetailMode; unlike openItemFriend, no
						// fallback ContactElem is built when the lookup finds nothing.
						String userId = NewsView.this.newsElem.getIdProprietario();
						ContactElem contactElem = DetailMode.getContactFromId(userId);
						NewsAdapter.this.fragment.openFriend(contactElem);

					}
				});
				fotoContatto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						NewsView.this.openItemFriend();
					}
				});
				nomeAlbumMusica.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						NewsView.this.openItem(false);
					}
				});
				thumbCover.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The fragment is opened only in onAnimationEnd, so navigation waits until
						// the cover animation has finished.
						AnimatorSet anim = Utils.getCoverAnimation(thumbCover);
						anim.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								NewsView.this.openItem(false);
							}
						});
						anim.start();

					}
				});
				thumbCover1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnimatorSet anim = Utils.getCoverAnimation(thumbCover1);
						anim.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								NewsView.this.openItem(true);
							}
						});
						anim.start();

					}
				});
				thumbCover2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnimatorSet anim = Utils.getCoverAnimation(thumbCover2);
						anim.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								NewsView.this.openItem(true);
							}
						});
						anim.start();
					}
				});
				// long click
				if ("rd".equalsIgnoreCase(this.newsElem.getTipoOggetto()) || "d".equalsIgnoreCase(this.newsElem.getTipoOggetto())) {
					// Object types "rd" and "d" get no long-click action, and the album name gets
					// the pressed-item background instead.
					thumbCover.setOnLongClickListener(null);
					nomeAlbum.setBackgroundResource(R.drawable.whatsnew_item_pressed);
				} else {
					thumbCover.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							NewsView.this.longClickItem();
							return true;
						}
					});
				}

			}
			// The full-size name opens the sender's contact whatever the event code is.
			nomeContattoFullSize.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NewsView.this.openItemFriend();
				}
			});

			try {
				// Registers this row with the element so image loaders can call back into
				// updateImage and updateContact; finalize clears it again.
				this.newsElem.setView(this);
				nomeAlbum.setSingleLine(true);

				String owner1 = this.newsElem.getIdProprietario();
				// Display name of the owner, used as the second name and inside the status wording
				// of likeTxt.
				String name1 = DetailMode.getContactNameFromId(context, owner1);

				fotoContatto.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (event != null && event.equals("F")) {
					// The flag is set on the element before getPhotoContatto is read just below.
					this.newsElem.setFotoContattoChangeEvent(true);
				}
				fotoContatto.setImageBitmap(this.newsElem.getPhotoContatto());

				String likeTxt = "";
				// Builds the like/dislike sentence for "L/N" and "N". For example, likeCount 3 and
				// notLikeCount 1 give "piace a A e altre 2 persone e non piace a B". The " e "
				// joiner is added only when like text already exists. A type prefix is then put in
				// front, and any code starting with "r" is checked before the single-letter codes.
				if (event != null && (event.equals("L/N") || event.equals("N"))) {
					nomeContatto.setText(this.newsElem.getNomeCognome());
					nomeContatto2.setText(name1);
					nomeContatto.setVisibility(VISIBLE);
					nomeContatto2.setVisibility(VISIBLE);
					to_contact.setVisibility(VISIBLE);
					nomeContattoFullSize.setVisibility(GONE);
					int cc = 0;
					if (this.newsElem.getLikeCount() > 0) {
						likeTxt = "piace a " + this.newsElem.getNomeCognome();
						cc = this.newsElem.getLikeCount() - 1;
						if (cc > 0) {
							if (cc == 1) {
								likeTxt += " e a un'altra persona ";
							} else {
								likeTxt += " e altre " + cc + " persone";
							}
						}
					}
					if (this.newsElem.getNotLikeCount() > 0) {
						if (likeTxt.length() > 1) {
							likeTxt += " e ";
						}
						likeTxt += "non piace a " + this.newsElem.getNomeCognomeNotLike();
						cc = this.newsElem.getNotLikeCount() - 1;
						if (cc > 0) {
							if (cc == 1) {
								likeTxt += " e a un'altra persona";
							} else {
								likeTxt += " e altre " + cc + " persone";
							}
						}
					}

					if (this.newsElem.getTipoOggetto() != null && this.newsElem.getTipoOggetto().toLowerCase().startsWith("r"))
						likeTxt = "Questa raccolta " + likeTxt;
					else if ("i".equalsIgnoreCase(this.newsElem.getTipoOggetto()))
						likeTxt = "Questa foto " + likeTxt;
					else if ("a".equalsIgnoreCase(this.newsElem.getTipoOggetto()))
						likeTxt = "Questa canzone " + likeTxt;
					else if ("v".equalsIgnoreCase(this.newsElem.getTipoOggetto()))
						likeTxt = "Questo video " + likeTxt;
					else if ("d".equalsIgnoreCase(this.newsElem.getTipoOggetto()))
						likeTxt = "Questo documento " + likeTxt;
					else if ("s".equalsIgnoreCase(this.newsElem.getTipoOggetto()))
						likeTxt = "Il nuovo status di " + name1 + " " + likeTxt;
				} else {
					// Every other event shows one full-width name instead of the two names joined
					// by to_contact.
					nomeContattoFullSize.setText(this.newsElem.getNomeCognome());
					nomeContattoFullSize.setVisibility(VISIBLE);
					nomeContatto.setVisibility(GONE);
					nomeContatto2.setVisibility(GONE);
					to_contact.setVisibility(GONE);

				}

				// Events "S" and "F" skip the album, count and comment wording used for uploads
				// and likes.
				if (event != null && (event.equals("S") || event.equals("F"))) {
					if (event.equals("S")) {
						// cambiato stato
						descrizione.setText(context.getString(R.string.whatsnewactivity_status));
						// With a null status, the cover and thumbnail strip are not hidden by this
						// branch.
						if (this.newsElem.getStatus() != null) {
							status.setVisibility(VISIBLE);
							status.setText("\"" + this.newsElem.getStatus() + "\"");
							thumbCover.setVisibility(GONE);
							llThumb.setVisibility(GONE);
						}
					} else {
						descrizione.setText(context.getString(R.string.whatsnewactivity_user_photo));
						// For "F", the main cover shows the image for getFotoUtente, and both
						// secondary thumbnails and the music name are hidden.
						thumbCover.setImageBitmap(this.newsElem.getCoverFromUrl(this.newsElem.getFotoUtente()));
						thumbCover.setVisibility(VISIBLE);
						thumbCover1.setVisibility(GONE);
						thumbCover2.setVisibility(GONE);
						nomeAlbumMusica.setVisibility(GONE);
						llThumb.setVisibility(VISIBLE);
					}
					nomeAlbum.setVisibility(GONE);
					tempo_fa.setText(Utils.getTimeStringFromUpload(this.newsElem.getTimestamp()));
					eventImage.setImageDrawable(getResources().getDrawable(R.drawable.news_pr_icn));
					videoOverlay.setVisibility(GONE);
					commento.setVisibility(GONE);
				} else {
					// Restores the views that the "S"/"F" branch may have hidden on a recycled
					// row.
					nomeAlbum.setVisibility(VISIBLE);
					descrizione.setVisibility(VISIBLE);
					thumbCover.setVisibility(VISIBLE);
					llThumb.setVisibility(VISIBLE);

					nomeAlbum.setTextColor(nomeContatto.getTextColors());

					String sing = "", plur = "";
					// type is 0 for photo, 1 for video, 2 for audio and 3 for document or anything
					// else; it only chooses the default album name below.
					int type = 0;
					if (this.newsElem.getTipoOggetto() != null && (this.newsElem.getTipoOggetto().equalsIgnoreCase("i") || this.newsElem.getTipoOggetto().equalsIgnoreCase("ri"))) {
						type = 0;
						// Like events ("L", "N", "L/N") use the demonstrative wording, uploads use
						// the resource strings; plur is used whenever the count is not "1".
						if (event != null && (event.equals("L") || event.equals("N") || event.equals("L/N")))
							sing = "questa foto";
						else
							sing = context.getString(R.string.whatsnewactivity_nuovaFoto);
						plur = context.getString(R.string.whatsnewactivity_nuoveFoto);
						nomeAlbumMusica.setVisibility(GONE);
					} else if (this.newsElem.getTipoOggetto() != null && (this.newsElem.getTipoOggetto().equalsIgnoreCase("a") || this.newsElem.getTipoOggetto().equalsIgnoreCase("ra"))) {
						if (event != null && (event.equals("L") || event.equals("N") || event.equals("L/N")))
							sing = "questa canzone";
						else
							sing = context.getString(R.string.whatsnewactivity_nuovaCanzone);
						plur = context.getString(R.string.whatsnewactivity_nuoveCanzoni);
						type = 2;
						nomeAlbumMusica.setVisibility(VISIBLE);
						nomeAlbumMusica.setText(this.newsElem.getNomealbum());
					} else if (this.newsElem.getTipoOggetto() != null && (this.newsElem.getTipoOggetto().equalsIgnoreCase("v") || this.newsElem.getTipoOggetto().equalsIgnoreCase("rv"))) {
						if (event != null && (event.equals("L") || event.equals("N") || event.equals("L/N")))
							sing = "questo video";
						else
							sing = context.getString(R.string.whatsnewactivity_nuovoVideo);
						plur = context.getString(R.string.whatsnewactivity_nuoviVideo);
						type = 1;
						nomeAlbumMusica.setVisibility(GONE);
					} else if (this.newsElem.getTipoOggetto() != null && (this.newsElem.getTipoOggetto().equalsIgnoreCase("d") || this.newsElem.getTipoOggetto().equalsIgnoreCase("rd"))) {
						if (event != null && (event.equals("L") || event.equals("N") || event.equals("L/N")))
							sing = "questo documento";
						else
							sing = context.getString(R.string.whatsnewactivity_nuovoDocumento, this.newsElem.getTitolo());
						plur = context.getString(R.string.whatsnewactivity_nuoviDocumenti);
						type = 3;
						nomeAlbumMusica.setVisibility(GONE);
					} else {
						// Fallback for any other object type, such as "s": the thumbnail area is
						// hidden and a non-null status is shown in quotes.
						if (event != null && (event.equals("L") || event.equals("N") || event.equals("L/N")))
							sing = "lo status";
						else
							sing = context.getString(R.string.whatsnewactivity_nuovoDocumento);
						plur = "";
						type = 3;
						nomeAlbumMusica.setVisibility(GONE);
						thumbCover.setVisibility(GONE);
						videoOverlay.setVisibility(GONE);
						llThumb.setVisibility(GONE);

						if (this.newsElem.getStatus() != null) {

							status.setVisibility(VISIBLE);
							status.setText("\"" + this.newsElem.getStatus() + "\"");
						}
					}
					// For collection codes starting with "r", sing is replaced by the collection
					// wording, and like events replace it once more with questaRaccolta.
					if (this.newsElem.getTipoOggetto() != null && this.newsElem.getTipoOggetto().toLowerCase().startsWith("r")) {
						if (this.newsElem.getTipoOggetto().equalsIgnoreCase("ra")) {
							sing = context.getString(R.string.whatsnewactivity_nuovaRaccoltaAudio);
						} else if (this.newsElem.getTipoOggetto().equalsIgnoreCase("ri")) {
							sing = context.getString(R.string.whatsnewactivity_nuovaRaccoltaFoto);
						} else if (this.newsElem.getTipoOggetto().equalsIgnoreCase("rv")) {
							sing = context.getString(R.string.whatsnewactivity_nuovaRaccoltaVideo);
						} else if (this.newsElem.getTipoOggetto().equalsIgnoreCase("rd")) {
							sing = context.getString(R.string.whatsnewactivity_nuovaRaccoltaDocumenti);
						}
						if (event != null && (event.equals("L") || event.equals("N") || event.equals("L/N")))
							sing = context.getString(R.string.whatsnewactivity_questaRaccolta);
					}

					// An album named exactly like the default folder, ignoring case, is renamed by
					// type. This writes to the element itself, so later binds see the new name and
					// no longer match.
					if (this.newsElem.getNomealbum() != null && this.newsElem.getNomealbum().equalsIgnoreCase(context.getString(R.string.default_folder_name))) {
						if (type == 0)
							this.newsElem.setNomealbum(context.getString(R.string.default_foto_name));
						else if (type == 1)
							this.newsElem.setNomealbum(context.getString(R.string.default_video_name));
						else if (type == 2)
							this.newsElem.setNomealbum(context.getString(R.string.default_music_name));
						else if (type == 3)
							this.newsElem.setNomealbum(context.getString(R.string.default_doc_name));
					}

					// For "L/N" and "N", descrizione shows likeTxt on up to four lines and the
					// album name is hidden; event "L" alone falls to the upload wording.
					if (event != null && (event.equals("L/N") || event.equals("N"))) {
						nomeAlbum.setVisibility(GONE);
						descrizione.setMaxLines(4);
						String owner = this.newsElem.getIdProprietario();
						String name = DetailMode.getContactNameFromId(context, owner);
						if (name != null && name.length() > 0) {
							descrizione.setText(likeTxt);
						} else {
							descrizione.setText(likeTxt);
						}
					} else {
						nomeAlbum.setText(this.newsElem.getNomealbum());
						nomeAlbum.setVisibility(VISIBLE);
						// The count is a String compared with "1". For example, "ri" with "1"
						// gives "ha caricato 1 " plus the collection wording, "d" with "1" gives
						// no number, and "i" with "5" gives "ha caricato 5 " plus plur plus "
						// nella raccolta".
						if ("1".equals(this.newsElem.getNumeroContenuti())) {
							if (this.newsElem.getTipoOggetto() != null && this.newsElem.getTipoOggetto().toLowerCase().startsWith("r"))
								descrizione.setText("ha caricato 1 " + sing);
							else if ("d".equalsIgnoreCase(this.newsElem.getTipoOggetto()))
								descrizione.setText("ha caricato " + sing + " nella raccolta");
							else
								descrizione.setText("ha caricato 1 " + sing + " nella raccolta");
						} else {
							if (this.newsElem.getTipoOggetto() != null && this.newsElem.getTipoOggetto().toLowerCase().startsWith("r"))
								descrizione.setText("ha caricato " + this.newsElem.getNumeroContenuti() + " " + plur);
							else
								descrizione.setText("ha caricato " + this.newsElem.getNumeroContenuti() + " " + plur + " nella raccolta");
						}
					}

					// "L" and "L/N" get the like icon, "N" the dislike icon, and any other event
					// the upload icon.
					if ("L".equals(event) || "L/N".equals(event)) {
						eventImage.setImageDrawable(getResources().getDrawable(R.drawable.like_icn));
					} else if ("N".equals(event)) {
						eventImage.setImageDrawable(getResources().getDrawable(R.drawable.dontlike_icn));
					} else {
						eventImage.setImageDrawable(getResources().getDrawable(R.drawable.upload_icn));
					}
					tempo_fa.setText(Utils.getTimeStringFromUpload(this.newsElem.getTimestamp()));

					// contains is case-sensitive, so only an uppercase "V" in the content type
					// shows the video overlay.
					if (this.newsElem.getTipoContenuto() != null && this.newsElem.getTipoContenuto().contains("V")) {
						videoOverlay.setImageBitmap(this.newsElem.getOverlay());
						videoOverlay.setVisibility(VISIBLE);
					} else {
						videoOverlay.setVisibility(GONE);
					}

					// commento
					// descrizioneRaccolta per le raccolte
					// descrizioneContenuto per i singoli contenuti
					if (this.newsElem.getDescrizioneRaccolta() == null && this.newsElem.getDescrizioneContenuto() == null)
						commento.setVisibility(GONE);
					else {
						// Collection codes read descrizioneRaccolta and other codes read
						// descrizioneContenuto. If the one chosen is null, the comment view is
						// still shown, with empty text. A 200-character comment becomes its first
						// 150 characters plus "...", gets its first letter uppercased, and is
						// wrapped in quotes; text that is empty after trim is left unquoted.
						String textComment = "";
						if ("ra".equalsIgnoreCase(this.newsElem.getTipoOggetto()) || "rv".equalsIgnoreCase(this.newsElem.getTipoOggetto()) || "rd".equalsIgnoreCase(this.newsElem.getTipoOggetto())
								|| "ri".equalsIgnoreCase(this.newsElem.getTipoOggetto())) {
							if (this.newsElem.getDescrizioneRaccolta() != null)
								textComment = this.newsElem.getDescrizioneRaccolta().trim();
						} else {
							if (this.newsElem.getDescrizioneContenuto() != null)
								textComment = this.newsElem.getDescrizioneContenuto().trim();
						}
						if (textComment.length() > 0) {
							if (textComment.length() > MAX_LEN_COMMENT) {
								// tronco stringa
								textComment = textComment.substring(0, MAX_LEN_COMMENT) + "...";
							}
							// capitalizzo la stringa
							textComment = textComment.substring(0, 1).toUpperCase() + textComment.substring(1);
							textComment = "\"" + textComment + "\"";
						}
						commento.setText(textComment);
						commento.setVisibility(VISIBLE);
						commento.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								NewsView.this.openItem(false);
							}
						});
					}

					// Each secondary thumbnail appears only when its URL is non-null, and its
					// video overlay is visible only for object type "rv".
					if (this.newsElem.getContentThumbnailUrl1() != null) {
						thumbCover1.setImageBitmap(this.newsElem.getCoverAlbum1());
						thumbCover1.setVisibility(VISIBLE);
						videoOverlay1.setVisibility("rv".equalsIgnoreCase(this.newsElem.getTipoOggetto()) ? VISIBLE : GONE);
					} else {
						thumbCover1.setVisibility(GONE);
					}
					if (this.newsElem.getContentThumbnailUrl2() != null) {
						thumbCover2.setImageBitmap(this.newsElem.getCoverAlbum2());
						thumbCover2.setVisibility(VISIBLE);
						videoOverlay2.setVisibility("rv".equalsIgnoreCase(this.newsElem.getTipoOggetto()) ? VISIBLE : GONE);
					} else {
						thumbCover2.setVisibility(GONE);
					}
					// The main cover bitmap is set last, from getCoverAlbum.
					thumbCover.setImageBitmap(this.newsElem.getCoverAlbum());
				}
			} catch (Exception e) {
			}
		}

		private Animation getAnimationAction(final boolean openFolder) {
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.wn_cover_animation);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					NewsView.this.openItem(openFolder);
				}
			});
			return anim;
		}

		/**
		 * Hands this row to the fragment, which reads the element from it.
		 */
		private void openItem(boolean openOnlyFolder) {
			NewsAdapter.this.fragment.openItem(this, openOnlyFolder);
		}

		/**
		 * Looks up the contact by sender id. If none is found, it builds one from the element's
		 * name, contact value and photo URL, then stores it as the current friend before opening
		 * it.
		 */
		private void openItemFriend() {
			ContactElem contactElem = DetailMode.getContactFromId(newsElem.getIdUtenteMitt());
			if (contactElem == null) {
				contactElem = new ContactElem(this.context);
				contactElem.setData(newsElem.getNomeCognome(), newsElem.getContatto(), newsElem.getContatto(), newsElem.getIdUtenteMitt(), null, newsElem.getPhotoContattoUrl());
			}
			Utils.setCurrentFriend(contactElem);
			NewsAdapter.this.fragment.openFriend(contactElem);

		}

		/**
		 * The fragment receives the whole row, as openItem does.
		 */
		private void longClickItem() {
			NewsAdapter.this.fragment.longClickItem(this);
		}

		/**
		 * Clears the back-reference of whichever element this row holds when it is collected,
		 * which may differ from the element it was first built with.
		 */
		@Override
		protected void finalize() throws Throwable {
			this.newsElem.setView(null);
			super.finalize();
		}

		/**
		 * The views are found on the calling thread, but the bitmap is applied in a Runnable
		 * posted to the main looper. imageUpdate 0 targets the main cover and accepts the
		 * thumbnail, content-thumbnail or user-photo URL; 1 and 2 target the secondary thumbnails.
		 * The URL check drops bitmaps that arrive after the row was rebound to another element,
		 * and null bitmaps or other indices are ignored.
		 */
		@Override
		public void updateImage(final Bitmap bitmap, int imageUpdate, final String url) {
			final ImageView imgW = (ImageView) NewsView.this.findViewById(R.id.thumbCover);
			final ImageView imgW1 = (ImageView) NewsView.this.findViewById(R.id.thumbCover1);
			final ImageView imgW2 = (ImageView) NewsView.this.findViewById(R.id.thumbCover2);
			final int imageToUpdate = imageUpdate;
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					if (bitmap != null) {
						if (imageToUpdate == 0) {
							if ((NewsView.this.newsElem.getThumbnailUrl() != null && NewsView.this.newsElem.getThumbnailUrl().equals(url))
									|| (NewsView.this.newsElem.getContentThumbnailUrl() != null && NewsView.this.newsElem.getContentThumbnailUrl().equals(url))
									|| (NewsView.this.newsElem.getFotoUtente() != null && NewsView.this.newsElem.getFotoUtente().equals(url)))
								imgW.setImageBitmap(bitmap);
						} else if (imageToUpdate == 1) {
							if ((NewsView.this.newsElem.getContentThumbnailUrl1() != null && NewsView.this.newsElem.getContentThumbnailUrl1().equals(url)))
								imgW1.setImageBitmap(bitmap);
						} else if (imageToUpdate == 2) {
							if ((NewsView.this.newsElem.getContentThumbnailUrl2() != null && NewsView.this.newsElem.getContentThumbnailUrl2().equals(url)))
								imgW2.setImageBitmap(bitmap);
						}
					}
				}
			});
		}

		public NewsElem getNewsElem() {
			return newsElem;
		}

		/**
		 * Only swaps the reference; the caller must run initData afterwards for the views to
		 * change, as getView does.
		 */
		public void setNewsElem(NewsElem newsElem) {
			this.newsElem = newsElem;
		}

		/**
		 * Applies the contact photo on the main thread only when the bitmap and URL are non-null
		 * and the URL equals the element's current photoContattoUrl.
		 */
		@Override
		public void updateContact(final Bitmap photoContatto, final String url) {
			final ImageView imgW = (ImageView) NewsView.this.findViewById(R.id.foto_contatto);
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					if (photoContatto != null && NewsView.this.newsElem.getPhotoContattoUrl() != null && url != null && NewsView.this.newsElem.getPhotoContattoUrl().equals(url)) {
						imgW.setImageBitmap(photoContatto);
					}
				}
			});
		}

	}

}
