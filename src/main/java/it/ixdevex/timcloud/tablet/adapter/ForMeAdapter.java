/*
 * Backs a list of items that other users sent or reacted to. Each ForMeElem becomes a recycled
 * ForMeView row with a type-specific thumbnail, the sender's photo and an Italian HTML sentence
 * built from the event and content codes. Placeholder bitmaps are decoded once when the adapter is
 * built and shared by every row. Tapping the sender photo plays a cover animation and then opens
 * the sender's cloud screen; tapping the thumbnail animates and then calls openItem, which
 * branches on whether the content code contains "R" (a collection) or names a single image, song,
 * video or document. Songs are resolved asynchronously: a GetItemListAlbumTask reports to a
 * Handler that dismisses the shared progress dialog and starts the player, while documents no
 * installed app can open fall back to manageActivityNotFound.
 */
package it.ixdevex.timcloud.tablet.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetec.media.DetailMode;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.FullPlayerActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.ForMeElem;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.tablet.Friend_MyCloud;
import it.ixdevex.timcloud.task.DownloadGenericFileTask;
import it.ixdevex.timcloud.task.GetItemListAlbumTask;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.NotificationUtil;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.ImageUpdatableViewInterface;

import java.io.File;
import java.util.ArrayList;

public class ForMeAdapter extends BaseAdapter {

	/**
	 * Rows are looked up here by position in getCount, getItem and getView; setForMeElems swaps
	 * the whole list reference.
	 */
	private ArrayList<ForMeElem> items;
	@SuppressWarnings("unused")
	private boolean loadImg = false;
	private Context context;
	/**
	 * Placeholder thumbnails keyed by content code (RA, A, I/V, RI/RV, RD) plus the sender avatar;
	 * built once in loadDefaultImg and reused by every row, so rows must not recycle them.
	 */
	private Bitmap defaultImgRA;
	private Bitmap defaultImgA;
	private Bitmap defaultImgI_V;
	private Bitmap defaultImgRI_RV;
	private Bitmap defaultImgRD;
	private Bitmap avatarImage;
	/**
	 * Sort argument passed unchanged to GetItemListAlbumTask when the song list of an album is
	 * fetched.
	 */
	private String orderBy = "d";

	/**
	 * Shown by openItem before a song list is fetched and dismissed by the getAudioFile handler
	 * whatever the result, so it is shared between those two places.
	 */
	private ProgressDialog pd;

	/**
	 * context must be stored before loadDefaultImg runs, because that method reads resources
	 * through it.
	 */
	public ForMeAdapter(Context c, ArrayList<ForMeElem> items) {
		loadImg = true;
		context = c;
		this.items = items;
		loadDefaultImg();
	}

	public void setForMeElems(ArrayList<ForMeElem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids are not stable if the list changes.
		return position;
	}

	/**
	 * Recycles rows: a ForMeView is created only when the list offers no old view; otherwise the
	 * old view is rebound to the new element. The cast assumes recycled views always come from
	 * this adapter.
	 */
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {

		ForMeElem current = items.get(position);

		ForMeView v = null;

		if (rowView == null) {
			v = new ForMeView(current, loadImg);
		} else {
			v = (ForMeView) rowView;
			v.setNewsElem(current);
			v.setLoadCover(loadImg);
		}
		// initData resets every widget on each call, so a recycled row keeps nothing from the
		// element it showed before.
		v.initData(position);

		return v;
	}

	/**
	 * Inner (non-static) class so rows can read the adapter's context and shared placeholder
	 * bitmaps; it receives late images from its element through ImageUpdatableViewInterface.
	 */
	public class ForMeView extends LinearLayout implements
			ImageUpdatableViewInterface {

		private ForMeElem elem;
		private boolean loadCover = true;

		private ImageView contentThumb;
		private ImageView videoOverlay;
		private ImageView senderPhoto;
		private ImageView forMeType;
		private TextView descrizione;
		private TextView descrizione2;
		private TableRow descrizione2Row;

		private String tipoContenuto;
		private String contentEvent;

		/**
		 * Inflates t_forme_detail into this layout, caches its child views, and registers as the
		 * element's updatable view so asynchronously loaded images land here.
		 */
		public ForMeView(ForMeElem elem, boolean loadImg) {
			super(context);
			this.elem = elem;
			loadCover = loadImg;

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.t_forme_detail, this);

			forMeType = (ImageView) findViewById(R.id.forMeType);
			contentThumb = (ImageView) findViewById(R.id.thumbCover);
			videoOverlay = (ImageView) findViewById(R.id.video_overlay);
			senderPhoto = (ImageView) findViewById(R.id.foto_contatto);
			descrizione = (TextView) findViewById(R.id.descrizione);
			descrizione2 = (TextView) findViewById(R.id.descrizione2);
			descrizione2Row = (TableRow) findViewById(R.id.descrizione2Row);

			elem.setUpdatableView(this);
		}

		/**
		 * Fills the row from the current element. The click listeners read the elem field when the
		 * click happens, so after setNewsElem they act on the element now shown, not the one bound
		 * when they were set.
		 */
		public void initData(int position) {
			// The row position is stored on the element itself, alongside resetting its image view
			// type to -1.
			elem.setPosition(position);
			elem.setImgViewType(-1);

			contentEvent = elem.getTipoEvento();
			tipoContenuto = elem.getTipoContenuto();

			if (tipoContenuto.equals("V")) {
				videoOverlay.setVisibility(View.VISIBLE);
			} else {
				videoOverlay.setVisibility(View.GONE);
			}

			// The placeholder is chosen by content code; for example "RV" and "RI" share
			// defaultImgRI_RV, while any unlisted code clears the image.
			if (tipoContenuto.equals("RA")) {
				contentThumb.setImageBitmap(defaultImgRA);
			} else if (tipoContenuto.equals("A")) {
				contentThumb.setImageBitmap(defaultImgA);
			} else if (tipoContenuto.equals("I")
					|| tipoContenuto.equals("V")) {
				contentThumb.setImageBitmap(defaultImgI_V);
			} else if (tipoContenuto.equals("D")) {

				// necessario fare async task??
				Bitmap image = Utils.getDocImageByUrl(elem.getUri());
				contentThumb
						.setImageBitmap(Bitmap.createScaledBitmap(image, 170, 111, true));

			} else if (tipoContenuto.equals("RI")
					|| tipoContenuto.equals("RV")) {

				contentThumb.setImageBitmap(defaultImgRI_RV);
			} else if (tipoContenuto.equals("RD")) {
				contentThumb.setImageBitmap(defaultImgRD);
			} else {

				contentThumb.setImageBitmap(null);
			}

			// With loadCover set, the element supplies the contact photo and is given the avatar
			// placeholder as argument; otherwise the placeholder is shown directly.
			senderPhoto
					.setImageBitmap(loadCover != false ? elem
							.getContactPhoto(avatarImage)
							: avatarImage);

			// After the animation ends, the contact is looked up by id in DetailMode; when
			// unknown, a ContactElem is built from the element's own name, contact and photo
			// fields, set as the current friend, and Friend_MyCloud is started.
			senderPhoto.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AnimatorSet anim = Utils.getCoverAnimation(senderPhoto);
					anim.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {

							ContactElem contactElem = DetailMode
									.getContactFromId(elem.getIdContatto());
							if (contactElem == null) {
								contactElem = new ContactElem(context.getApplicationContext());
								contactElem.setData(elem.getNome(), elem.getContatto(), elem.getContatto(), elem.getIdContatto(), null, elem.getFotoUtente());
							}

							Utils.setCurrentFriend(contactElem);

							Intent i = new Intent(context,
									Friend_MyCloud.class);

							context.startActivity(i);

						}
					});
					anim.start();
				}
			});

			// A null cover leaves the placeholder in place; updateImage can still replace it later
			// when the element finishes loading.
			if (loadCover) {
				Bitmap cover = elem.loadCoverImg(elem.getThumbnail());

				if (cover != null) {
					contentThumb.setImageBitmap(cover);
				}
			}

			contentThumb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AnimatorSet anim = Utils.getCoverAnimation(contentThumb);
					anim.addListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {
							openItem(elem);
						}
					});
					anim.start();
				}
			});

			// Returning false leaves long presses unconsumed, so they fall through to normal
			// handling.
			contentThumb.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});

			senderPhoto.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					return false;
				}
			});

			// INVISIBLE keeps the row's space; the only place it becomes visible is the L/N branch
			// when someone dislikes the item.
			descrizione2Row.setVisibility(View.INVISIBLE);

			int count;
			String descriptionText = "";
			// Event codes pick the sentence and icon: V requested, C recommended to you, L liked,
			// N disliked, L/N combined like and dislike counts, M gifted.
			if (contentEvent.equals("V")) {

				descriptionText = "<b>" + elem.getSender() + "</b> ha richiesto ";

				forMeType.setBackgroundResource((R.drawable.lo_voglio));
			} else if (contentEvent.equals("C")) {

				descriptionText = "<b>" + elem.getSender() + "</b> ti ha consigliato ";

				forMeType.setBackgroundResource((R.drawable.consiglia));
			} else if (contentEvent.equals("L")) {

				descriptionText = "A <b>" + elem.getSender() + "</b> piace ";

				forMeType.setBackgroundResource((R.drawable.like));
			} else if (contentEvent.equals("N")) {

				descriptionText = "A <b>" + elem.getSender() + "</b> non piace ";

				forMeType.setBackgroundResource((R.drawable.dont_like));
			} else if (contentEvent.equals("L/N")) {

				descriptionText = "A <b>" + elem.getSender() + "</b> ";
				// The named sender is subtracted from the count. Example: likeCount 3 gives count
				// 2 and "e ad altri 2"; likeCount 2 gives "e ad un'altra persona"; likeCount 1
				// adds no extra clause.
				count = elem.getLikeCount() - 1;
				if (count > 0)
				{
					if (count == 1)
					{
						descriptionText += "e ad un'altra persona ";
					}
					else
					{
						descriptionText += "e ad altri " + count + " ";
					}
				}
				descriptionText += "piace ";

				forMeType.setBackgroundResource((R.drawable.like));

				// The second line repeats the same counting for dislikes, naming getSenderDontLike
				// and subtracting that person from getNotLikeCount.
				if (elem.getNotLikeCount() > 0) {
					String descriptionText2 = "A <b>"
							+ elem.getSenderDontLike() + "</b> ";
					count = elem.getNotLikeCount() - 1;
					if (count > 0)
					{
						if (count == 1)
						{
							descriptionText2 += "e ad un'altra persona ";
						}
						else
						{
							descriptionText2 += "e ad altri " + count + " ";
						}
					}
					descriptionText2 += "non piace";

					descrizione2.setText(Html.fromHtml(descriptionText2));
					descrizione2Row.setVisibility(View.VISIBLE);

				} else {
					descrizione2Row.setVisibility(View.INVISIBLE);
				}

			} else if (contentEvent.equals("M")) {

				// Gift text is complete on its own, so the content noun below is skipped for M.
				descriptionText = "<b>REGALATO da:</b><br>" + elem.getSender();

				forMeType.setBackgroundResource((R.drawable.regala));
			}

			// Appends a noun by content code; every code beginning with R reads as a collection,
			// and unlisted codes append nothing. An unlisted event code leaves only the noun.
			if (!contentEvent.equals("M")) {
				if (tipoContenuto.equals("RV") || tipoContenuto.equals("RI") || tipoContenuto.equals("RA") || tipoContenuto.equals("RD")) {

					descriptionText += "questa raccolta";

				} else if (tipoContenuto.equals("V")) {

					descriptionText += "questo video";
				} else if (tipoContenuto.equals("I")) {

					descriptionText += "questa foto";
				} else if (tipoContenuto.equals("A")) {

					descriptionText += "questa canzone";
				} else if (tipoContenuto.equals("D")) {

					descriptionText += "questo documento";
				}
			}
			// Html.fromHtml turns the <b> and <br> tags into bold text and line breaks.
			descrizione.setText(Html.fromHtml(descriptionText));
		}

		public void setLoadCover(boolean flag) {
			loadCover = flag;
		}

		/**
		 * The old element is detached only if it still points at this view, so a view that has
		 * since claimed that element is not cut off. The new element is then bound to this view.
		 */
		public void setNewsElem(ForMeElem elem) {
			if (this.elem.getUpdatableView() == this)
				this.elem.setUpdatableView(null);
			this.elem = elem;
			elem.setUpdatableView(this);
		}

		@Override
		public void updateImage(Bitmap image) {
			contentThumb.setImageBitmap(image);
		}

		@Override
		public void updateContact(Bitmap image) {

		}

	}

	/**
	 * Decodes each drawable and scales it to fixed pixel sizes, for example the song placeholder
	 * to 138x138 and the avatar to 80x80.
	 */
	private void loadDefaultImg() {
		defaultImgRA = Bitmap.createScaledBitmap(
				TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.album_thumb_big2),
				157, 138, true);
		defaultImgA = Bitmap.createScaledBitmap(
				TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.t_forme_singletrack_placeholder),
				138, 138, true);
		defaultImgI_V = Bitmap.createScaledBitmap(
				TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg),
				180, 138, true);
		defaultImgRI_RV = Bitmap.createScaledBitmap(
				TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.raccolte_thumb),
				156, 138, true);
		defaultImgRD = Bitmap.createScaledBitmap(
				TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.upload_doc_multi_thumb),
				156, 163, true);

		avatarImage = Bitmap.createScaledBitmap(
				TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.whatsnew_avatar_placeholder),
				80, 80, true);
	}

	public void openItem(ForMeElem currentListItem) {

		String myId = null;
		ContactDbAdapter ca = null;
		// Any failure while opening the contact database or reading the user id is only logged,
		// leaving myId null for every branch below. The finally block closes the database if it is
		// open and ignores errors from closing.
		try {
			ca = new ContactDbAdapter(context);
			ca.open();

			myId = AuthenticationProxy.getSimpleUserId(null);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if (ca != null && ca.isDbOpen()) {
					ca.close();
				}
			} catch (Exception e2) {
				//DO NOTHING		
			}
		}

		// Final copies let the anonymous handler and its branches capture these values.
		final String currentId = myId;

		final String contentType = currentListItem.getTipoContenuto();
		final String contentEvent = currentListItem.getTipoEvento();
		final String contentId = currentListItem.getIdContenuto();
		final String contentUri = currentListItem.getUri();
		final String contentTitle = currentListItem.getTitolo();
		final String contentDate = currentListItem.getDataModifica();

		final String contactId = currentListItem.getIdContatto();
		final String contentCollectionName = currentListItem.getNomeRaccolta();
		final String contentCollectionId = currentListItem.getIdRaccolta();


		// Receives the result of GetItemListAlbumTask: arg1 1 carries an ArrayList of FileElem in
		// obj, 2 means the album is empty, any other value is an error with an optional message
		// String in obj. Being created here, it handles messages on the thread that called
		// openItem.
		final Handler getAudioFile = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Dismissed before branching so the progress dialog disappears on success, empty
				// result and error alike.
				if (pd != null)
					pd.dismiss();

				switch (msg.arg1) {
				case 1:

					Utils.log(">>>> get corretamente");

					ArrayList<FileElem> data = (ArrayList<FileElem>) msg.obj;

					Utils.log("dir caricate:" + data.size());

					FileElem elem = null;

					// Finds the song whose content number equals the tapped item's id; the first
					// match wins and the rest of the list is ignored.
					for (int i = 0; i < data.size(); i++) {
						if (data.get(i).getContentNumber().equals(contentId)) {
							elem = data.get(i);
							break;
						}
					}

					MediaPlayerSingleton medias = MediaPlayerSingleton
							.getInstance();

					ArrayList<FileElem> dataArray = new ArrayList<FileElem>();

					// Fallback track built from the tapped item's own fields; it is replaced by
					// the matching album entry when one was found.
					FileElem element = new FileElem(
							context.getApplicationContext());
					element.setThumbnail(contentUri);
					element.setLink(contentUri);
					element.setLink_original(contentUri);
					element.setTitle(contentTitle);
					element.setDate(contentDate);
					element.setContentNumber(contentId);
					if (elem != null) {
						element = elem;
					}

					// The player reads a one-track playlist from MediaPlayerSingleton, so it must
					// be stored before FullPlayerActivity starts.
					dataArray.add(element);
					medias.setAudioPlaylist(dataArray);

					Intent toplay = new Intent(context,
							FullPlayerActivity.class);

					// For recommendations the contact's id is the user id; otherwise it is the
					// current user, and gifts also pass the sender as owner. The same id is stored
					// as the track's content type.
					if (contentEvent.equals("C")) {
						toplay.putExtra("userId", contactId);
						element.setContentType(contactId);
					} else {

						toplay.putExtra("userId", currentId);

						if (contentEvent.equals("M")) {
							toplay.putExtra("fromPerMe", true);
							toplay.putExtra("ownerUserId", contactId);

							element.setContentType(contactId);
						} else {

							element.setContentType(currentId);
						}
					}

					// Like and dislike flags are passed only when the tapped song was found in the
					// fetched list.
					if (elem != null) {
						Utils.log("fromPerMeLike = " + elem.getLike());
						Utils.log("fromPerMeNotLike = " + elem.getNotLike());

						toplay.putExtra("fromPerMeLike", elem.getLike());
						toplay.putExtra("fromPerMeNotLike", elem.getNotLike());
					}
					toplay.putExtra("fromPerMePlay", true);
					toplay.putExtra("showProgress", true);

					context.startActivity(toplay);

					break;

				case 2:
					Utils.log(">>>> get corretamente zero elems");

					Toast.makeText(
							context.getApplicationContext(),
							context.getString(R.string.albumlistactivity_no_content_avalaible),
							Toast.LENGTH_SHORT).show();
					break;

				default:
					Utils.log(">>>> Errore get albums");

					// Casting context to Activity means this error path requires the adapter to
					// have been built with an Activity.
					final String msgTxt = (String) msg.obj;

					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buildErrorMessage(msgTxt);
						}
					});

					break;
				}

			}

			// A null message is replaced by a generic no-content string; any exception while
			// building or showing the dialog is printed and swallowed.
			private void buildErrorMessage(String msg) {
				try {
					if (msg == null)
						msg = context
						.getString(R.string.albumlistactivity_no_file_cartelle);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(
							R.string.albumlistactivity_errore_msg_tit)
							.setMessage(msg)
							.setCancelable(true)
							.setNegativeButton(
									R.string.albumlistactivity_errore_msg_but,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Codes without "R" are single items (I, A, V, D); codes containing "R" are collections
		// (RI, RV, RA, RD). Other codes fall through both chains without action.
		if (!contentType.contains("R")) {

			MediaPlayerSingleton.getInstance().clearCache();

			// For images the viewer's owner id is the sender for recommendations and the current
			// user otherwise; gifts open the gift variant with the sender's id and name.
			if (contentType.equals("I")) {

				ContactElem elem = DetailMode.getContactFromId(currentListItem.getIdContatto());
				if(elem==null) {
					elem = new ContactElem(context.getApplicationContext());
					elem.setData(currentListItem.getNome(), currentListItem.getContatto(), currentListItem.getContatto(), currentListItem.getIdContatto(), null, currentListItem.getFotoUtente());
				}
				Utils.setCurrentFriend(elem);

				String myContactId;

				if (contentEvent.equals("C")) {
					myContactId = currentListItem.getIdContatto();
				} else {

					myContactId = currentId;

				}

				if (contentEvent.equals("M")) {

					String fromPerMeId = currentListItem.getIdContatto();
					String fromPerMeName = currentListItem.getSender();
					String idContenuto = currentListItem.getIdContenuto();


					GalleryUtils.openGalleryDetailImageRegaloPerMe(context,
							currentListItem.getIdRaccolta(), myContactId,
							fromPerMeId, fromPerMeName,
							myContactId,
							idContenuto
							);

				} else {

					String currentIdRaccolta = currentListItem.getIdRaccolta();
					String currentName = currentListItem.getNomeRaccolta();
					String idContenuto = currentListItem.getIdContenuto();
					
					GalleryUtils.openGalleryDetailImage(context,
							currentIdRaccolta, currentName,
							myContactId, myContactId,
							idContenuto);

				}

			} else if (contentType.equals("A")) {
				
				ContactElem elem = DetailMode.getContactFromId(currentListItem.getIdContatto());
				if(elem==null) {
					elem = new ContactElem(context.getApplicationContext());
					elem.setData(currentListItem.getNome(), currentListItem.getContatto(), currentListItem.getContatto(), currentListItem.getIdContatto(), null, currentListItem.getFotoUtente());
				}
				Utils.setCurrentFriend(elem);

				// The dialog must exist before the task runs, because the handler dismisses pd
				// when the task reports back.
				pd = ProgressDialog.show(
						context,
						"",
						context.getString(R.string.albumlistactivity_loading));
				// Recommended songs are listed from the sender's album ("a" type); any other event
				// lists the current user's copy of the album.
				if (contentEvent.equals("C")) {

					GetItemListAlbumTask importTask;
					importTask = new GetItemListAlbumTask(
							getAudioFile,
							context.getApplicationContext(),
							currentListItem.getIdContatto(),
							"a", orderBy,
							currentListItem.getIdRaccolta(),
							false);
					importTask.execute();

				} else {

					GetItemListAlbumTask importTask;
					importTask = new GetItemListAlbumTask(
							getAudioFile,
							context.getApplicationContext(),
							currentId, "a",
							orderBy,
							currentListItem.getIdRaccolta(),
							false);
					importTask.execute();

				}

			} else if (contentType.equals("V")) {


				com.lanbetec.media.Utils.playVideo(context, currentListItem.getUri());

			} else if (contentType.equals("D")) {

				String url = contentUri;
				if (!url.startsWith("http://")) {
					try {
						url = Utils.getContentBaseUrl() + DownloadManager.getToken() + url;
					} catch (AuthenticationException e1) {
						Utils.logError("Errore durante il reperimento del token, per modificare la url", e1);
					}
				}

				String ext = MimeTypeMap.getFileExtensionFromUrl(url);

				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

				if( type== null )
					type = "*/*";

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), type);
				// NEW_TASK lets the intent start even when context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e){

					final String mimeType = type;
					final String orig_url = url;
					final String orig_ext = ext;
					manageActivityNotFound(mimeType, orig_url, orig_ext);

				} catch (Exception e) {
					e.printStackTrace();
				}


			}

		} else {

			// Passed to the gift collection screens; set to false only for gift events.
			boolean iWantIt = true;

			// Each collection branch starts from this DirectoryElem carrying the collection's name
			// and id.
			DirectoryElem directoryElem = new DirectoryElem(
					context.getApplicationContext());

			directoryElem.setNomeAlbum(currentListItem.getNomeRaccolta());
			directoryElem.setIdDir(currentListItem.getIdRaccolta());
			
			ContactElem elem = DetailMode.getContactFromId(currentListItem.getIdContatto());
			if(elem==null) {
				elem = new ContactElem(context.getApplicationContext());
				elem.setData(currentListItem.getNome(), currentListItem.getContatto(), currentListItem.getContatto(), currentListItem.getIdContatto(), null, currentListItem.getFotoUtente());
			}
			Utils.setCurrentFriend(elem);

			String myContactId;

			if (contentType.equals("RI")) {

				Utils.log("---//--- click foto collection...");

				// The gallery reads the album from MediaPlayerSingleton, so the album is set and
				// the previous gallery cleared before the screen opens.
				MediaPlayerSingleton.getInstance().setImageAlbum(directoryElem);
				MediaPlayerSingleton.getInstance().setImageIsMine(true);
				MediaPlayerSingleton.getInstance().setImageGallery(null);

				if (contentEvent.equals("C")) {
					myContactId = currentListItem.getIdContatto();
				} else {

					myContactId = currentId;

				}

				if (contentEvent.equals("M")) {
					iWantIt = false;
				}

				if (contentEvent.equals("C")) {

				}

				String idPhotoCollection = currentListItem.getNomeRaccolta();
				if (idPhotoCollection != null
						&& idPhotoCollection.trim().length() > 0) {


				}

				if (contentEvent.equals("M")) {

					String fromPerMeId = currentListItem.getIdContatto();

					String fromPerMeName = currentListItem.getSender();

					GalleryUtils.openGalleryCollectionRegaloPerMe(context,
							directoryElem, myContactId, fromPerMeId, fromPerMeName,
							iWantIt, "i");

				} else {

					GalleryUtils.openGalleryCollection(context, directoryElem, myContactId, "i");
				}

			} else if (contentType.equals("RV")) {

				Utils.log("---//--- click video collection...");

				// Same setup as the photo collection, using the singleton's video slots and the
				// "v" type.
				MediaPlayerSingleton.getInstance().setVideoAlbum(directoryElem);
				MediaPlayerSingleton.getInstance().setVideoIsMine(true);
				MediaPlayerSingleton.getInstance().setVideoPlaylist(null);

				if (contentEvent.equals("C")) {
					myContactId = currentListItem.getIdContatto();
				} else {
					myContactId = currentId;
				}

				if (contentEvent.equals("M")) {
					iWantIt = false;
				}

				if (contentEvent.equals("C")) {

				}

				if (contentEvent.equals("M")) {

					String fromPerMeId = currentListItem.getIdContatto();

					String fromPerMeName = currentListItem.getSender();

					GalleryUtils.openGalleryCollectionRegaloPerMe(context,
							directoryElem, myContactId, fromPerMeId, fromPerMeName,
							iWantIt, "v");

				} else {

					GalleryUtils.openGalleryCollection(context, directoryElem, myContactId, "v");
				}
				
			} else if (contentType.equals("RA")) {

				Utils.log("---//--- click audio collection...");

				// The audio album gets its type and thumbnail, starts fetching its cover, and is
				// stored as the temporary album whose playlist is cleared for
				// AudioPlaylistActivity to load.
				directoryElem.setType("a");
				directoryElem.setThumbnailUrl(currentListItem.getThumbnail());
				directoryElem.asyncDownloadCover();

				MediaPlayerSingleton.getInstance()
				.setTmpAudioAlbum(directoryElem);
				MediaPlayerSingleton.getInstance().setAudioIsMine(true);
				MediaPlayerSingleton.getInstance().setTmpAudioPlaylist(null);

				final String tmpCurrentIdRaccolta = currentListItem
						.getIdRaccolta();

				Intent i = new Intent(context, AudioPlaylistActivity.class);
				// userId is the sender for recommendations and the current user otherwise; gifts
				// add ownerUserId and fromPerMe, recommendations add fromPerMeAdvise.
				if (contentEvent.equals("C")) {

					i.putExtra("userId", currentListItem.getIdContatto());
				} else {
					i.putExtra("userId", currentId);
				}

				if (contentEvent.equals("M")) {

					i.putExtra("ownerUserId",
							currentListItem.getIdContatto());
					i.putExtra("fromPerMe", true);
				}

				if (contentEvent.equals("C")) {

					i.putExtra("fromPerMeAdvise", true);
				}
				i.putExtra("fromPerMePlay", true);
				i.putExtra("idAlbum", tmpCurrentIdRaccolta);

				context.startActivity(i);

			} else if (contentType.equals("RD")) {

				// Unlike the other collections, the document collection uses the contact's id as
				// both owner and user regardless of event.
				directoryElem.setType("d");
				MediaPlayerSingleton.getInstance().setDocAlbum(directoryElem);

				Intent i = new Intent(context, SingleDocCollectionActivity.class);
				i.putExtra("ownerUserId", currentListItem.getIdContatto());
				i.putExtra("userId", currentListItem.getIdContatto());
				i.putExtra("name", contentCollectionName);
				i.putExtra("fromPerMe", true);
				i.putExtra("fromPerMePlay", true);
				context.startActivity(i);


			}

		}
	}

	/**
	 * Looks up a cached copy of the document first; lookup errors are logged and treated as no
	 * copy. Without one, the user is asked to download it; with one, the local file is opened with
	 * the given MIME type.
	 */
	public void manageActivityNotFound(final String mimeType, final String url, final String extension)
	{
		File f = null;
		try {
			f = DownloadManager.getContentFromCacheNullIfAny(url, extension);
		} catch (Exception e) { e.printStackTrace(); }

		if( f== null )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.albumlistactivity_errore_msg_tit)
			.setMessage(context.getString(R.string.open_doc_text))
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Handler _handler = new Handler()
					{
						public void handleMessage(Message msg)
						{
							// arg1 1 carries the downloaded file's local path in obj; any other
							// value shows an error toast.
							if( msg.arg1 == 1 )
							{
								String localPath = (String)msg.obj;

								String uri = "file://" + localPath;

								Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
								notificationIntent.setDataAndType(Uri.parse(uri), mimeType);
								notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// Tapping the notification opens the local file with the original
								// MIME type.
								PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

								Notification notification = NotificationUtil.createNotification(context.getApplicationContext(), contentIntent, "TIM Cloud", "Il file è stato scaricato con successo.", R.drawable.uploader_not_icn);

								NotificationManager n = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
								// The constant id makes each new download notification replace the
								// previous one instead of stacking.
								n.notify(341283366, notification);
							}
							else
							{
								// GESTIRE UN ERRORE
								Toast.makeText(context.getApplicationContext(), context.getString(R.string.open_doc_error), Toast.LENGTH_LONG).show();
							}
						}
					};

					DownloadGenericFileTask task = new DownloadGenericFileTask(_handler, context.getApplicationContext(), url);
					task.execute();
				}
			})
			.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				// Cancelling starts no download; the dialog simply closes.
				public void onClick(DialogInterface dialog, int which) {
					// HO RINUNCIATO DAL DOWNLOAD
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// A cached copy is opened directly as a file URI, with no download and no
			// notification.
			String uri = "file://" + f.getAbsolutePath();

			Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setDataAndType(Uri.parse(uri), mimeType);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(notificationIntent);
		}
	}

}
