/*
 * Shows a friend's cloud on a tablet. The screen has a custom action bar with the friend's
 * picture, name and status, four category headers for photos, videos, music and documents with
 * collection counts, and up to two latest-upload previews per category. onCreate wires the views
 * and starts four collection-count tasks, and each task's handler fills one count label. onResume
 * and the refresh menu start a last-upload task whose handler fills the shared map of previews by
 * category. Tapping a preview reads that map through openItem, plays the cover animation, then
 * opens the matching gallery, playlist or document screen; tapping a header opens the friend's
 * full list for that category.
 */
package it.ixdevex.timcloud.tablet;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;

import it.ixdevex.timcloud.AlbumListActivity;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.DocumentActivity;
import it.ixdevex.timcloud.ManagedActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.adapter.CloudGridAdapter;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.GetLastUploadTask;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.TabletMyCloudView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

@SuppressLint("NewApi")
public class Friend_MyCloud extends ManagedActivity {
	/**
	 * Friend whose cloud is shown, taken from Utils.getCurrentFriend(); every task and screen
	 * opened here uses its user id.
	 */
	private ContactElem contactElem;
	/**
	 * Self reference set at the end of onCreate, used as the context by the anonymous listeners,
	 * the gallery helpers and the error dialog.
	 */
	private Activity activity;
	/**
	 * Limits the error dialog in recentHandler to one per activity instance; nothing here sets it
	 * back to false.
	 */
	private boolean popupShown = false;
	/**
	 * Content root kept so the handlers can look up count labels, date labels and previews;
	 * assigned at the end of onCreate.
	 */
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before anything else in onCreate, since the action bar and every task below
		// read this friend.
		contactElem = Utils.getCurrentFriend();

		ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Custom action bar view; setDisplayOptions with only DISPLAY_SHOW_CUSTOM below turns the
		// other display options off, so only this view shows.
		View cView = getLayoutInflater().inflate(
				R.layout.t_myfriend_actionbar, null);

		((ImageView) cView.findViewById(R.id.imgProfileTab))
				.setImageBitmap(contactElem.loadImg(false));
		((TextView) cView.findViewById(R.id.nameProfileTab))
				.setText(contactElem.getNome());
		((TextView) cView.findViewById(R.id.statusProfileTab))
				.setText(contactElem.getStatus() == null ? null : contactElem
						.getStatus());

		actionBar.setCustomView(cView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		setContentView(R.layout.t_friend_mycloud);

		View v = getWindow().getDecorView()
				.findViewById(android.R.id.content);

		{
			View h_foto = v.findViewById(R.id.mycloud_foto_head);
			h_foto.setOnClickListener(fotoOnClickListener);

			View h_musica = v.findViewById(R.id.mycloud_music_head);
			h_musica.setOnClickListener(musicOnClickListener);

			View h_video = v.findViewById(R.id.mycloud_video_head);
			h_video.setOnClickListener(videoOnClickListener);

			View h_document = v.findViewById(R.id.mycloud_document_head);
			h_document.setOnClickListener(documentOnClickListener);

			// Each preview gets a TabletMyCloudView type: 1 and 2 for the two photo layouts, 3
			// video, 4 music, 0 document. This numbering differs from the category keys 0 photo, 1
			// video, 2 music, 3 document that the listeners pass to openItem.
			View v_details_photo_1_m1 = v.findViewById(R.id.details_photo_1_M1);
			((TabletMyCloudView)v_details_photo_1_m1).setType(1);
			((TabletMyCloudView) v_details_photo_1_m1)
			.setOnClickListener(v_details_photo_1_onClickListener);

			// The M2 variant of each photo slot shares that slot's listener; recentHandler keeps
			// only one of M1 and M2 visible at a time.
			View v_details_photo_1_m2 = v.findViewById(R.id.details_photo_1_M2);
			((TabletMyCloudView)v_details_photo_1_m2).setType(2);
			((TabletMyCloudView) v_details_photo_1_m2)
			.setOnClickListener(v_details_photo_1_onClickListener);
			
			View v_details_photo_2_m1 = v.findViewById(R.id.details_photo_2_M1);
			((TabletMyCloudView)v_details_photo_2_m1).setType(1);
			((TabletMyCloudView) v_details_photo_2_m1)
			.setOnClickListener(v_details_photo_2_onClickListener);
			
			View v_details_photo_2_m2 = v.findViewById(R.id.details_photo_2_M2);
			((TabletMyCloudView)v_details_photo_2_m2).setType(2);
			((TabletMyCloudView) v_details_photo_2_m2)
			.setOnClickListener(v_details_photo_2_onClickListener);
			
			View v_details_video_1 = v.findViewById(R.id.details_video_1);
			((TabletMyCloudView)v_details_video_1).setType(3);
			((TabletMyCloudView) v_details_video_1)
					.setOnClickListener(v_details_video_1_onClickListener);

			View v_details_video_2 = v.findViewById(R.id.details_video_2);
			((TabletMyCloudView)v_details_video_2).setType(3);
			((TabletMyCloudView) v_details_video_2)
					.setOnClickListener(v_details_video_2_onClickListener);

			View v_details_music_1 = v.findViewById(R.id.details_music_1);
			((TabletMyCloudView)v_details_music_1).setType(4);
			((TabletMyCloudView) v_details_music_1)
					.setOnClickListener(v_details_music_1_onClickListener);

			View v_details_music_2 = v.findViewById(R.id.details_music_2);
			((TabletMyCloudView)v_details_music_2).setType(4);
			((TabletMyCloudView) v_details_music_2)
					.setOnClickListener(v_details_music_2_onClickListener);

			View v_details_document_1 = v.findViewById(R.id.details_document_1);
			((TabletMyCloudView)v_details_document_1).setType(0);
			((TabletMyCloudView) v_details_document_1)
					.setOnClickListener(v_details_document_1_onClickListener);

			View v_details_document_2 = v.findViewById(R.id.details_document_2);
			((TabletMyCloudView)v_details_document_2).setType(0);
			((TabletMyCloudView) v_details_document_2)
					.setOnClickListener(v_details_document_2_onClickListener);

			// One collection-count request per category with codes i, v, a and d; i and v are the
			// same codes openItem passes to GalleryUtils. Each result goes to its own handler
			// below.
			GetCollectionByUserTask get_user_foto = new GetCollectionByUserTask(
					c_foto_handler, this,
					contactElem.getIdUser(), "i", "d",
					true);
			get_user_foto.execute();

			GetCollectionByUserTask get_user_video = new GetCollectionByUserTask(
					c_video_handler, this,
					contactElem.getIdUser(), "v", "d", true);
			get_user_video.execute();

			GetCollectionByUserTask get_user_music = new GetCollectionByUserTask(
					c_musica_handler, this,
					contactElem.getIdUser(), "a", "d",
					true);
			get_user_music.execute();

			GetCollectionByUserTask get_user_doc = new GetCollectionByUserTask(
					c_documenti_handler, this, contactElem.getIdUser(),
					"d", "d", true);
			get_user_doc.execute();

		}

		mView = v;
		this.activity = this;
	}

	/**
	 * Latest uploads grouped by category key (0 photo, 1 video, 2 music, 3 document).
	 * recentHandler replaces it on each success, and it stays null until the first success.
	 */
	private Map<Integer, ArrayList<FileElem>> map = null;

	/**
	 * arg1 1 means success, with a list of DirectoryElem in obj. The label becomes "1 raccolta"
	 * for one item or "3 raccolte" for three. Any other arg1, or an empty list, leaves the label
	 * as laid out.
	 */
	private Handler c_foto_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {

			case 1:
				// Ritorno positivo dal server
				ArrayList<DirectoryElem> list = (ArrayList<DirectoryElem>) msg.obj;
				TextView tv = (TextView) mView.findViewById(R.id.mycloud_foto_cnt);
				if (list.size() != 0)
					tv.setText(list.size()
							+ (list.size() == 1 ? " raccolta" : " raccolte"));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Same logic as the photo count handler, writing to the video count label.
	 */
	private Handler c_video_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {

			case 1:
				// Ritorno positivo dal server
				ArrayList<DirectoryElem> list = (ArrayList<DirectoryElem>) msg.obj;
				TextView tv = (TextView) mView.findViewById(R.id.mycloud_video_cnt);
				if (list.size() != 0)
					tv.setText(list.size()
							+ (list.size() == 1 ? " raccolta" : " raccolte"));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Same logic as the photo count handler, writing to mycloud_musica_cnt.
	 */
	private Handler c_musica_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {

			case 1:
				// Ritorno positivo dal server
				ArrayList<DirectoryElem> list = (ArrayList<DirectoryElem>) msg.obj;
				TextView tv = (TextView) mView.findViewById(R.id.mycloud_musica_cnt);
				if (list.size() != 0)
					tv.setText(list.size()
							+ (list.size() == 1 ? " raccolta" : " raccolte"));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Same logic as the photo count handler, writing to mycloud_documenti_cnt.
	 */
	private Handler c_documenti_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {

			case 1:
				// Ritorno positivo dal server
				ArrayList<DirectoryElem> list = (ArrayList<DirectoryElem>) msg.obj;
				TextView tv = (TextView) mView.findViewById(R.id.mycloud_documenti_cnt);
				if (list.size() != 0)
					tv.setText(list.size()
							+ (list.size() == 1 ? " raccolta" : " raccolte"));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each preview listener calls openItem(view, category, index), with the category keyed as in
	 * map and index 0 for a category's first slot and 1 for its second.
	 */
	private View.OnClickListener v_details_document_1_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openItem(v, 3, 0);
		}
	};
	private View.OnClickListener v_details_document_2_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openItem(v, 3, 1);
		}
	};
	private View.OnClickListener v_details_music_1_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openItem(v, 2, 0);
		}
	};
	private View.OnClickListener v_details_music_2_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openItem(v, 2, 1);
		}
	};
	private View.OnClickListener v_details_video_1_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openItem(v, 1, 0);
		}
	};
	private View.OnClickListener v_details_video_2_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openItem(v, 1, 1);
		}
	};
	private View.OnClickListener v_details_photo_1_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openItem(v, 0, 0);
		}

	};

	private View.OnClickListener v_details_photo_2_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openItem(v, 0, 1);
		}
	};

	/**
	 * Opens the index-th latest upload of a category. Until recentHandler has set map, the lookup
	 * throws and the catch only prints the trace, so the tap has no effect. A missing category or
	 * a slot past the end of the list returns without doing anything.
	 */
	public void openItem(final View v, final int type, final int index) {
		try {

			ArrayList<FileElem> list = map.get(new Integer(type));
			if (list == null)
				return;

			if (index >= list.size()) {
				return;
			}

			FileElem fe = list.get(index);

			final String albumTitle = fe.getAlbumTitle();
			final String idRaccolta = fe.getMaps();

			// The animation runs on the parent of the preview's picture_1 image, and the screen
			// opens only when it ends, so the cover effect always finishes first.
			ImageView thumbCover = (ImageView) v.findViewById(R.id.picture_1);
			AnimatorSet anim = Utils.getCointainerCoverAnimation(thumbCover.getParent());
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator a) {
					// type, albumTitle and idRaccolta are final so this listener can capture them
					// for the delayed call.
					openItem(type, albumTitle, idRaccolta);
				};
			});
			anim.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a DirectoryElem from the album title and collection id, then routes by category. 0
	 * and 1 open the friend's gallery collection for images (i) or videos (v). 2 hands the album
	 * to MediaPlayerSingleton and starts AudioPlaylistActivity, and 3 hands it over as the
	 * document album and starts SingleDocCollectionActivity. Any other value does nothing.
	 */
	public void openItem(int tipoOggetto, String albumTitle, String idRaccolta) {
		try {
			// GALLERY UTILS

			String userId = contactElem.getIdUser();
			DirectoryElem directoryElem = new DirectoryElem(this);
			directoryElem.setNomeAlbum(albumTitle);
			directoryElem.setIdDir(idRaccolta);

			if (tipoOggetto == 0) {
				// Foto.
				// Apro il singolo album.
				Utils.log("---//--- MyCloud click foto...");
				GalleryUtils.openGalleryCollection(activity, directoryElem, userId, "i");

			} else if (tipoOggetto == 1) {
				// VIDEO.
				// Apro il singolo album.
				Utils.log("---//--- MyCloud click video...");
				GalleryUtils.openGalleryCollection(activity, directoryElem, userId, "v");

			} else if (tipoOggetto == 2) {
				// MUSICA.

				Utils.log("---//--- MyCloud click canzone...");
				// The album object goes through MediaPlayerSingleton and only ids go in the
				// intent, so these setters must run before startActivity; the temporary playlist
				// is set to null alongside.
				MediaPlayerSingleton.getInstance().setTmpAudioAlbum(directoryElem);
				MediaPlayerSingleton.getInstance().setAudioIsMine(true);
				MediaPlayerSingleton.getInstance().setTmpAudioPlaylist(null);
				Intent i = new Intent(this,
						AudioPlaylistActivity.class);
				i.putExtra("userId", userId);
				i.putExtra("idAlbum", idRaccolta);
				i.putExtra("fromWhatsNew", true);
				startActivity(i);

			} else if (tipoOggetto == 3) {
				// DOCUMENTI.

				Utils.log("---//--- MyCloud click document...");
				// The document album also goes through the singleton before the start, while the
				// intent carries the user id and the title.
				MediaPlayerSingleton.getInstance().setDocAlbum(directoryElem);
				Intent i = new Intent(this,
						SingleDocCollectionActivity.class);
				i.putExtra("userId", userId);
				i.putExtra("name", albumTitle);
				i.putExtra("fromWhatsNew", true);
				startActivity(i);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Funzione che recupera le info da server
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Reloads the latest uploads each time the screen comes to the foreground; the refresh
		// menu sends the same request with the last flag false instead of true.
		GetLastUploadTask notifyUploadTask = new GetLastUploadTask(
				recentHandler, getApplicationContext(),
				contactElem.getIdUser(),
				"3", true);
		notifyUploadTask.execute();

	}

	/*
	 * Raccolta degli ultimi upload per ogni categoria
	 */
	private Handler recentHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {

			case 1:

				// Success: obj is the flat list of latest uploads, which CloudGridAdapter groups
				// into map by category.
				ArrayList<FileElem> data = (ArrayList<FileElem>) msg.obj;

				Utils.log("dir caricate:" + data.size());

				// A new adapter on each success replaces map entirely, so openItem always reads
				// the most recent result.
				gridAdapter = new CloudGridAdapter();
				gridAdapter.setData(data);
				map = gridAdapter.getThumbData();

				/*
				 * foto - video - musica - doc
				 * prendo i primi due oggetti per ciascun tipo
				 * Se non ci sono aggiorno disponibilità
				 */
				for (int i = 0; i < 4; i++) {

					// The loop covers categories 0 to 3. Each category fills up to two previews
					// from its first two items and sets its date label from the first item.
					ArrayList<FileElem> list = map.get(new Integer(i));
					// Empty category: both previews get null data, and for photos both slots fall
					// back to the visible M1 layout. The category's date label keeps whatever text
					// it already had.
					if (list == null || list.size() <= 0) {
						// Nessun elemento: svuoto le anteprime
						if (i == 0) {
							TabletMyCloudView tmcv_m1 = (TabletMyCloudView) mView.findViewById(R.id.details_photo_1_M1);
							TabletMyCloudView tmcv_m2 = (TabletMyCloudView) mView.findViewById(R.id.details_photo_1_M2);
							tmcv_m1.setData(null);
							tmcv_m2.setData(null);
							tmcv_m1.setVisibility(View.VISIBLE);
							tmcv_m2.setVisibility(View.GONE);
							TabletMyCloudView tmcv_2_m1 = (TabletMyCloudView) mView.findViewById(R.id.details_photo_2_M1);
							TabletMyCloudView tmcv_2_m2 = (TabletMyCloudView) mView.findViewById(R.id.details_photo_2_M2);
							tmcv_2_m1.setData(null);
							tmcv_2_m2.setData(null);
							tmcv_2_m1.setVisibility(View.VISIBLE);
							tmcv_2_m2.setVisibility(View.GONE);
						} else if (i == 1) {
							((TabletMyCloudView) mView
									.findViewById(R.id.details_video_1)).setData(null);
							((TabletMyCloudView) mView
									.findViewById(R.id.details_video_2)).setData(null);
						} else if (i == 2) {
							((TabletMyCloudView) mView
									.findViewById(R.id.details_music_1)).setData(null);
							((TabletMyCloudView) mView
									.findViewById(R.id.details_music_2)).setData(null);
						} else {
							((TabletMyCloudView) mView
									.findViewById(R.id.details_document_1)).setData(null);
							((TabletMyCloudView) mView
									.findViewById(R.id.details_document_2)).setData(null);
						}
						continue;
					}
					if (i == 0) {

						TabletMyCloudView tmcv_m1 = (TabletMyCloudView) mView.findViewById(R.id.details_photo_1_M1);
						TabletMyCloudView tmcv_m2 = (TabletMyCloudView) mView.findViewById(R.id.details_photo_1_M2);
						TabletMyCloudView tmcv;
						
						// M2 is used when the item has an album thumbnail that differs from its
						// own thumbnail, otherwise M1. Only the chosen view is made visible and
						// receives the data.
						if (list.get(0).getAlbumThumb() != null
								&& !list.get(0).getAlbumThumb().equals(list.get(0).getThumbnail())) {
							// Album thumbnail.
							tmcv_m1.setVisibility(View.GONE);
							tmcv_m2.setVisibility(View.VISIBLE);
							tmcv = tmcv_m2;
						} else {
							tmcv_m1.setVisibility(View.VISIBLE);
							tmcv_m2.setVisibility(View.GONE);
							tmcv = tmcv_m1;
						}
						
						tmcv.setData(list.get(0));
						TextView time = (TextView) mView.findViewById(R.id.mycloud_foto_time);
						String date = list.get(0).getDate();
						// Dates arrive with a T between date and time, and replacing it with a
						// space lets this pattern parse them. A value shaped like
						// yyyy-MM-ddTHH:mm:ss+0100 is shown as dd/MM/yyyy in the device's default
						// time zone. If parsing fails, the raw string is shown unchanged.
						SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
						SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy");
						try {
							Date d = input.parse(date.replace("T", " "));
							date = output.format(d);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						time.setText(date);

						// The second photo slot follows the same M1/M2 rule. With only one photo
						// it is cleared and reset to M1.
						if (list.size() > 1) {
							
							TabletMyCloudView tmcv_2_m1 = (TabletMyCloudView) mView.findViewById(R.id.details_photo_2_M1);
							TabletMyCloudView tmcv_2_m2 = (TabletMyCloudView) mView.findViewById(R.id.details_photo_2_M2);
							TabletMyCloudView tmcv_2;
							
							if (list.get(1).getAlbumThumb() != null
									&& !list.get(1).getAlbumThumb().equals(list.get(1).getThumbnail())) {
								// Album thumbnail.
								tmcv_2_m1.setVisibility(View.GONE);
								tmcv_2_m2.setVisibility(View.VISIBLE);
								tmcv_2 = tmcv_2_m2;
							} else {
								tmcv_2_m1.setVisibility(View.VISIBLE);
								tmcv_2_m2.setVisibility(View.GONE);
								tmcv_2 = tmcv_2_m1;
							}
							
							tmcv_2.setData(list.get(1));
							
						} else {
							
							TabletMyCloudView tmcv_2_m1 = (TabletMyCloudView) mView.findViewById(R.id.details_photo_2_M1);
							TabletMyCloudView tmcv_2_m2 = (TabletMyCloudView) mView.findViewById(R.id.details_photo_2_M2);
							tmcv_2_m1.setData(null);
							tmcv_2_m2.setData(null);
							tmcv_2_m1.setVisibility(View.VISIBLE);
							tmcv_2_m2.setVisibility(View.GONE);
						}
					} else if (i == 1) {
						((TabletMyCloudView) mView
								.findViewById(R.id.details_video_1)).setData(list
								.get(0));
						// Videos, music and documents have one layout per slot: the first item
						// goes in slot 1, the second item or null in slot 2, and the first item's
						// date goes in the category label.
						TextView time = (TextView) mView
								.findViewById(R.id.mycloud_video_time);
						String date = list.get(0).getDate();
						SimpleDateFormat input = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ssZ");
						SimpleDateFormat output = new SimpleDateFormat(
								"dd/MM/yyyy");
						try {
							Date d = input.parse(date.replace("T", " "));
							date = output.format(d);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						time.setText(date);
						View v_details_video_2 = mView
								.findViewById(R.id.details_video_2);
						if (list.size() > 1) {
							((TabletMyCloudView) v_details_video_2)
									.setData(list.get(1));
						} else {
							((TabletMyCloudView) v_details_video_2).setData(null);
						}
					} else if (i == 2) {
						((TabletMyCloudView) mView
								.findViewById(R.id.details_music_1)).setData(list
								.get(0));
						TextView time = (TextView) mView
								.findViewById(R.id.mycloud_music_time);
						String date = list.get(0).getDate();
						SimpleDateFormat input = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ssZ");
						SimpleDateFormat output = new SimpleDateFormat(
								"dd/MM/yyyy");
						try {
							Date d = input.parse(date.replace("T", " "));
							date = output.format(d);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						time.setText(date);
						View v_details_music_2 = mView
								.findViewById(R.id.details_music_2);
						if (list.size() > 1) {
							((TabletMyCloudView) v_details_music_2)
									.setData(list.get(1));
						} else {
							((TabletMyCloudView) v_details_music_2).setData(null);
						}
					} else {
						((TabletMyCloudView) mView
								.findViewById(R.id.details_document_1))
								.setData(list.get(0));
						TextView time = (TextView) mView
								.findViewById(R.id.mycloud_document_time);
						String date = list.get(0).getDate();
						SimpleDateFormat input = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ssZ");
						SimpleDateFormat output = new SimpleDateFormat(
								"dd/MM/yyyy");
						try {
							Date d = input.parse(date.replace("T", " "));
							date = output.format(d);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						time.setText(date);
						View v_details_music_2 = mView
								.findViewById(R.id.details_document_2);
						if (list.size() > 1) {
							((TabletMyCloudView) v_details_music_2)
									.setData(list.get(1));
						} else {
							((TabletMyCloudView) v_details_music_2).setData(null);
						}
					}
				}
				break;
			// Failure: obj holds the server's message text.
			case 0:
				try {

					// No dialog appears while offline mode is on, or once a not-connected error
					// has already been shown.
					if (Utils.isOfflineMode() || Utils.isOfflineErrorShown())
						break;

					String text = (String) msg.obj;
					NetworkTypeConnection ntc = new NetworkTypeConnection();
					ntc.setContext(getApplicationContext());

					// When the device is connected, the offline flag is cleared and the server
					// text is kept. Otherwise the flag is set and a fixed not-connected message
					// replaces the text.
					if (ntc.isConnected()) {
						// Finita la negatività
						Utils.setOfflineErrorShown(false);
						text = (String) msg.obj;
					} else {
						// Mostro l'errore di connessione
						Utils.setOfflineErrorShown(true);
						text = getString(R.string.mycloudactivity_not_connected_error);
					}

					// At most one dialog per activity instance, across every later resume and
					// refresh.
					if (!popupShown) {
						// mostro il messaggio
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
							builder.setTitle("Attenzione").setMessage(text)
									.setPositiveButton("Ok", null);	
						builder.show();
						popupShown = true;
					}

				} catch (Exception e) {
				}

				break;
			default:

				// Any arg1 other than 0 or 1 only logs, and the previews keep their current
				// content.
				Utils.log("Non ci sono ultimi upload");

				break;

			}
		}
	};

	private CloudGridAdapter gridAdapter;

	
	/**
	 * Header listeners open the friend's whole category: the gallery helpers for photos and
	 * videos, AlbumListActivity for music and DocumentActivity for documents.
	 */
	View.OnClickListener fotoOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// GALLERY UTILS
			GalleryUtils.openFriendFakePicturesGallery(contactElem.getIdUser(), activity);

		}
	};

	View.OnClickListener videoOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// GALLERY UTILS
			GalleryUtils.openFriendFakeVideosGallery(contactElem.getIdUser(), activity);

		}
	};

	View.OnClickListener musicOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The directory data shared through Utils is cleared before the list screen starts,
			// here and in the document header.
			Utils.setDirectoryData(null);
			Intent intent = new Intent(activity, AlbumListActivity.class);
			intent.putExtra("userId", contactElem.getIdUser());
			// Passes 2, the same number openItem uses for the music category.
			intent.putExtra("type", 2);
			startActivity(intent);
		}

	};

	View.OnClickListener documentOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Utils.setDirectoryData(null);
			Intent intent = new Intent(activity, DocumentActivity.class);
			intent.putExtra("userId", contactElem.getIdUser());
			startActivity(intent);
		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.t_friend_mycloud, menu);

		// The menu holds the refresh item handled in onOptionsItemSelected.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch (item.getItemId()) {

		case android.R.id.home:

			onBackPressed();
			break;

		case R.id.menu_refresh: {
			// Manual refresh repeats the onResume request with the last flag false, and
			// recentHandler handles the result the same way.
			GetLastUploadTask notifyUploadTask = new GetLastUploadTask(
					recentHandler, getApplicationContext(),
					contactElem.getIdUser(),
					"3", false);
			notifyUploadTask.execute();
			break;
		}

		default:
			break;
		}

		// Returns false even after handling home or refresh.
		return false;
	}
}
