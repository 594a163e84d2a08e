/*
 * Drives the tablet "my cloud" screen, which has four sections for photos, videos, music and
 * documents. Each section has a count of collections and up to two preview tiles for the latest
 * uploads. onCreateView inflates the layout, wires the section headers and tiles to click
 * listeners, and starts four collection tasks whose handlers fill in the counts. onResume (when
 * tab 1 is showing) and the refresh menu item start a last-upload task. recentHandler turns that
 * task's result into the shared map, which places items in the tiles and which the tile click
 * handlers later read to choose what to open. A tile click plays a cover animation and then opens
 * the right collection screen through the second openItem.
 */
package it.ixdevex.timcloud.tablet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;

import it.ixdevex.timcloud.AlbumListActivity;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.BonusActivity;
import it.ixdevex.timcloud.DocumentActivity;
import it.ixdevex.timcloud.PreferencesActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.UploadActivity;
import it.ixdevex.timcloud.adapter.CloudGridAdapter;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.ui.GallerySearchActivity;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.GetItemsByFriendTask;
import it.ixdevex.timcloud.task.GetLastUploadTask;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;
import it.ixdevex.timcloud.view.TabletMyCloudView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The NewApi lint suppression covers the framework Fragment and ActionBar calls used below.
 */
@SuppressLint("NewApi")
public class MyCloud extends Fragment {

    /**
     * Host activity, cast in onCreate; the listeners, menu handling and handlers use it for
     * context, preferences, logout and notification switching.
     */
    private TIMCloudActivity activity;
    private CloudGridAdapter gridAdapter;
    private View mView;
    
    /**
     * Progress dialog shown by manageRandomMusic while its task runs and dismissed first thing in
     * that task's handler.
     */
    private ProgressDialog pd;
    /**
     * Limits recentHandler to one error dialog per fragment instance; onCreate resets it to false.
     */
    private boolean popupShown;

    /**
     * Latest uploads grouped by kind, keyed 0 photo, 1 video, 2 music, 3 document, matching the
     * Italian labels in openItem. It stays null until recentHandler receives a successful result.
     * It is replaced whole on each refresh and read by openItem.
     */
    private Map<Integer, ArrayList<FileElem>> map = null;
    
    /**
     * User id read in onCreateView and passed to the collection tasks and to every screen openItem
     * starts; it stays null if the lookup there throws.
     */
    private String userId = null;

    /**
     * Receives the photo collection task's result and writes the count into the photo header; the
     * three handlers below do the same for video, music and documents.
     */
    private Handler c_foto_handler = new Handler() {
        public void handleMessage(android.os.Message message) {

            // Only arg1 == 1 is handled, with obj holding the collection list; any other arg1
            // leaves the count text as the layout set it.
            switch (message.arg1) {
                case 1:

                    ArrayList<DirectoryElem> list = (ArrayList<DirectoryElem>) message.obj;

                    TextView tv = (TextView) mView.findViewById(R.id.mycloud_foto_cnt);
                    // An empty list leaves the text untouched. Otherwise the Italian singular or
                    // plural is chosen, so 1 gives "1 raccolta" and 3 gives "3 raccolte".
                    if (list.size() != 0) {
                        tv.setText("" + list.size() + (list.size() == 1 ? " raccolta" : " raccolte"));
                    }

                    break;
            }
        };
    };

    /**
     * Same as the photo handler, but fills the video count view.
     */
    private Handler c_video_handler = new Handler() {
        public void handleMessage(android.os.Message message) {

            switch (message.arg1) {
                case 1:

                    ArrayList<DirectoryElem> list = (ArrayList<DirectoryElem>) message.obj;

                    TextView tv = (TextView) mView.findViewById(R.id.mycloud_video_cnt);
                    if (list.size() != 0) {
                        tv.setText("" + list.size() + (list.size() == 1 ? " raccolta" : " raccolte"));
                    }

                    break;
            }
        };
    };

    /**
     * Same as the photo handler, but fills the music count view.
     */
    private Handler c_musica_handler = new Handler() {
        public void handleMessage(android.os.Message message) {

            switch (message.arg1) {
                case 1:

                    ArrayList<DirectoryElem> list = (ArrayList<DirectoryElem>) message.obj;

                    TextView tv = (TextView) mView.findViewById(R.id.mycloud_musica_cnt);
                    if (list.size() != 0) {
                        tv.setText("" + list.size() + (list.size() == 1 ? " raccolta" : " raccolte"));
                    }

                    break;
            }
        };
    };

    /**
     * Same as the photo handler, but fills the documents count view.
     */
    private Handler c_documenti_handler = new Handler() {
        public void handleMessage(android.os.Message message) {

            switch (message.arg1) {
                case 1:

                    ArrayList<DirectoryElem> list = (ArrayList<DirectoryElem>) message.obj;

                    TextView tv = (TextView) mView.findViewById(R.id.mycloud_documenti_cnt);
                    if (list.size() != 0) {
                        tv.setText("" + list.size() + (list.size() == 1 ? " raccolta" : " raccolte"));
                    }

                    break;
            }
        };
    };
    
    /**
     * The eight tile listeners differ only in the (kind, index) pair passed to openItem. The kind
     * is a map key, and the index is 0 for the first tile of a section and 1 for the second.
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
     * The photo header opens the photo gallery for the current user through GalleryUtils, not
     * through a direct Intent.
     */
    View.OnClickListener fotoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String userId;
                
            // Clears any directory data stored in Utils before leaving, as each of the four header
            // listeners does.
            Utils.setDirectoryData(null);
            
            activity.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
            userId = AuthenticationProxy.getSimpleUserId("");
        
            GalleryUtils.openFakePicturesGallery(userId, activity);
            
        }
    };
    
    View.OnClickListener videoOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String userId;

            Utils.setDirectoryData(null);
            
            activity.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
            userId = AuthenticationProxy.getSimpleUserId("");
            
            GalleryUtils.openFakeVideosGallery(userId, activity);
            
        }
    };
    
    /**
     * The document header starts DocumentActivity with the user id as its only extra.
     */
    View.OnClickListener documentOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(getActivity(), DocumentActivity.class);

            Utils.setDirectoryData(null);
            
            activity.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
            intent.putExtra("userId", AuthenticationProxy.getSimpleUserId(null)); 
            startActivity(intent);
        }
    };
    
    /**
     * The music header starts AlbumListActivity with the user id, and type 2 marks the music kind,
     * the same code used as the music map key.
     */
    View.OnClickListener musicOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
             
            Utils.setDirectoryData(null);
            final Intent intent = new Intent(getActivity(), AlbumListActivity.class);
            activity.getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
            intent.putExtra("userId", AuthenticationProxy.getSimpleUserId(null));
            intent.putExtra("type", 2);
            startActivity(intent);
        }
    };

    /**
     * The view is built here, but the tile contents arrive later through recentHandler. The
     * collection counts arrive through the four count handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.t_mycloud, container, false);

        View h_foto = v.findViewById(R.id.mycloud_foto_head);
        h_foto.setOnClickListener(fotoOnClickListener);

        View h_video = v.findViewById(R.id.mycloud_video_head);
        h_video.setOnClickListener(videoOnClickListener);

        View h_document = v.findViewById(R.id.mycloud_document_head);
        h_document.setOnClickListener(documentOnClickListener);

        View h_musica = v.findViewById(R.id.mycloud_music_head);
        h_musica.setOnClickListener(musicOnClickListener);
        
        // Photos use two tile variants per slot: M1 is set up with type 1 and M2 with type 2. Both
        // variants of a slot share one listener, and recentHandler keeps only one of each pair
        // visible.
        View v_details_photo_1_m1 = v.findViewById(R.id.details_photo_1_M1);
        ((TabletMyCloudView)v_details_photo_1_m1).setType(1);
        ((TabletMyCloudView)v_details_photo_1_m1).setOnClickListener(v_details_photo_1_onClickListener);
        
        View v_details_photo_1_m2 = v.findViewById(R.id.details_photo_1_M2);
        ((TabletMyCloudView)v_details_photo_1_m2).setType(2);
        ((TabletMyCloudView)v_details_photo_1_m2).setOnClickListener(v_details_photo_1_onClickListener);
        
        View v_details_photo_2_m1 = v.findViewById(R.id.details_photo_2_M1);
        ((TabletMyCloudView)v_details_photo_2_m1).setType(1);
        ((TabletMyCloudView)v_details_photo_2_m1).setOnClickListener(v_details_photo_2_onClickListener);
        
        View v_details_photo_2_m2 = v.findViewById(R.id.details_photo_2_M2);
        ((TabletMyCloudView)v_details_photo_2_m2).setType(2);
        ((TabletMyCloudView)v_details_photo_2_m2).setOnClickListener(v_details_photo_2_onClickListener);
        
        // Video tiles use type 3, music tiles type 4 and document tiles type 0. These values go
        // only to TabletMyCloudView and are a separate scheme from the kind keys used by the map
        // and openItem.
        View v_details_video_1 = v.findViewById(R.id.details_video_1);
        ((TabletMyCloudView)v_details_video_1).setType(3);
        ((TabletMyCloudView)v_details_video_1).setOnClickListener(v_details_video_1_onClickListener);
        
        View v_details_video_2 = v.findViewById(R.id.details_video_2);
        ((TabletMyCloudView)v_details_video_2).setType(3);
        ((TabletMyCloudView)v_details_video_2).setOnClickListener(v_details_video_2_onClickListener);
        
        View v_details_music_1 = v.findViewById(R.id.details_music_1);
        ((TabletMyCloudView)v_details_music_1).setType(4);
        ((TabletMyCloudView)v_details_music_1).setOnClickListener(v_details_music_1_onClickListener);
        
        View v_details_music_2 = v.findViewById(R.id.details_music_2);
        ((TabletMyCloudView)v_details_music_2).setType(4);
        ((TabletMyCloudView)v_details_music_2).setOnClickListener(v_details_music_2_onClickListener);
        
        View v_details_document_1 = v.findViewById(R.id.details_document_1);
        ((TabletMyCloudView)v_details_document_1).setType(0);
        ((TabletMyCloudView)v_details_document_1).setOnClickListener(v_details_document_1_onClickListener);
        
        View v_details_document_2 = v.findViewById(R.id.details_document_2);
        ((TabletMyCloudView)v_details_document_2).setType(0);
        ((TabletMyCloudView)v_details_document_2).setOnClickListener(v_details_document_2_onClickListener);
        
        // The contact database is opened around the user id lookup and closed in finally whether
        // or not the lookup threw.
        ContactDbAdapter ca = null;
        try {
            Context c = getActivity();

            ca = new ContactDbAdapter(c);
            ca.open();
            
            // A null default is passed here, while the photo and video header listeners pass an
            // empty string.
            userId = AuthenticationProxy.getSimpleUserId(null);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // The close is guarded by isDbOpen, so a failed open does not lead to a close, and
                // any error from close itself is ignored.
                if (ca != null && ca.isDbOpen()) {
                    ca.close();
                }
            } catch (Exception ignore) {
            }
        }

        // One collection task per media kind. The first code ("i" photos, "v" videos, "a" music,
        // "d" documents) pairs with the handler that shows that kind's count, and the remaining
        // arguments are the same for all four.
        GetCollectionByUserTask c_foto_task = new GetCollectionByUserTask(c_foto_handler,
                getActivity(), userId, "i", "d", true);
        c_foto_task.execute();

        GetCollectionByUserTask c_video_task = new GetCollectionByUserTask(
                c_video_handler, getActivity(), userId,
                "v", "d", true);
        c_video_task.execute();

        GetCollectionByUserTask c_musica_task = new GetCollectionByUserTask(
                c_musica_handler, getActivity(), userId,
                "a", "d", true);
        c_musica_task.execute();

        GetCollectionByUserTask c_documenti_task = new GetCollectionByUserTask(
                c_documenti_handler, getActivity(), userId,
                "d", "d", true);
        c_documenti_task.execute();

        // The handlers run on the main looper, so they read mView only after this method has
        // returned and the field has been set.
        mView = v;

        return v;
    }

    /**
     * Resolves a tile tap to an upload. The kind and index select an entry in map, the tile's
     * cover animation plays, and the real navigation runs only when the animation ends.
     */
    public void openItem(View v, int tipoRaccolta, int numero)
    {
        try {
            // Taps before recentHandler has filled map find it null. The exception lands in the
            // catch below, so the tap does nothing.
            ArrayList<FileElem> list = map.get(new Integer(tipoRaccolta));
    
            // Guards an empty slot: if the kind has no entries, or only one entry and the second
            // tile was tapped, nothing happens, with no animation.
            if (list != null && numero < list.size()) {
                final FileElem fe = list.get(numero);
                
                final String albumTitle = fe.getAlbumTitle();
                final String idRaccolta = fe.getMaps();
                
                final int type = tipoRaccolta;
                
                // The animation targets the parent of the tile's picture_1 image, so the tile
                // layout must contain that id.
                ImageView thumbCover = (ImageView)v.findViewById(R.id.picture_1);
                AnimatorSet animatorSet = Utils.getCointainerCoverAnimation(thumbCover.getParent());
                // Kind, title and collection id are copied into final locals because the listener
                // runs later, when the animation ends.
                animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            openItem(type, albumTitle, idRaccolta);
                        }
                    });
                animatorSet.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a DirectoryElem from the title and collection id and opens the screen for its kind.
     * Kinds 0 and 1 go to the gallery with "i" or "v", 2 to the audio playlist and 3 to the
     * document collection. Any other value does nothing.
     */
    public void openItem(int tipoOggetto, String albumTitle, String idRaccolta)
    {
        try {
            DirectoryElem directoryElem = new DirectoryElem(getActivity());
            directoryElem.setNomeAlbum(albumTitle);
            directoryElem.setIdDir(idRaccolta);
            
            if (tipoOggetto == 0) { // foto
                Utils.log("---//--- MyCloud click foto...");
                GalleryUtils.openGalleryCollection(activity, directoryElem, userId, "i");
            } else if (tipoOggetto == 1) { // video
                Utils.log("---//--- MyCloud click video...");
                GalleryUtils.openGalleryCollection(activity, directoryElem, userId, "v");
            } else if (tipoOggetto == 2) { // musica
                Utils.log("---//--- MyCloud click canzone...");
                // The audio screen reads its album from the MediaPlayerSingleton. The playlist is
                // cleared so this album is used rather than a list left over from random play,
                // which sets the opposite pair.
                MediaPlayerSingleton.getInstance().setTmpAudioAlbum(directoryElem);
                MediaPlayerSingleton.getInstance().setAudioIsMine(true); // oggetto nelle mie raccolte
                MediaPlayerSingleton.getInstance().setTmpAudioPlaylist(null);
                
                final Intent i = new Intent(getActivity(), AudioPlaylistActivity.class);
                i.putExtra("userId", userId);
                i.putExtra("idAlbum", idRaccolta);
                i.putExtra("fromWhatsNew", true);
                
                startActivity(i);
            } else if (tipoOggetto == 3) { // documento
                Utils.log("---//--- MyCloud click document...");
                // The document collection screen gets its album through the singleton; only the
                // name and user id travel as extras.
                MediaPlayerSingleton.getInstance().setDocAlbum(directoryElem);
                final Intent i = new Intent(getActivity(), SingleDocCollectionActivity.class);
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
     * Runs before onCreateView, so activity is set before any listener or handler can use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // The fragment is not retained, so a configuration change creates a new instance with
        // fresh map and popupShown values.
        setRetainInstance(false);
        // The cast requires the fragment to be hosted by TIMCloudActivity; any other host throws
        // ClassCastException here.
        activity = (TIMCloudActivity) getActivity();
    
        setHasOptionsMenu(true);
        
        // A new instance can show the connection error dialog once again.
        popupShown = false;
    }

    /**
     * Builds the menu from the t_mycloud resource and adds a search item when the
     * multipleUserSearchEnabled preference is true; a missing preference counts as false.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // get allow multiple user search setting and update our menu
        boolean enableSearch = activity.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE)
                .getBoolean("multipleUserSearchEnabled", false);

        // Search is added with id 5 and handled by case 5 in onOptionsItemSelected; the other
        // items come from the resource.
        inflater.inflate(R.menu.t_mycloud, menu);
        if (enableSearch) {
            menu
                    .add(0, 5, 0, getString(R.string.tabapp_menu_search))
                    .setIcon(R.drawable.icn_search);
        }

    }

    /**
     * Returns true for every item handled here and defers to the superclass for anything else.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        boolean ret = true;
    
        switch (item.getItemId()) {
            // The search item opens the gallery search with request code 10; onActivityResult acts
            // only on the settings request code, so results for 10 are only passed to the
            // superclass.
            case 5: {
                final Intent intent = new Intent(activity, GallerySearchActivity.class);
                intent.putExtra("extra_start_gallery", true);
                startActivityForResult(intent, 10);
                break;
            }
            // A manual refresh runs the same last-upload task as onResume, with the same handler,
            // but with false as the last argument instead of true.
            case R.id.menu_refresh:
                // user requested to manually refresh the last uploads
                Toast.makeText(activity.getApplicationContext(),
                        getString(R.string.friendsactivity_updating_friends), Toast.LENGTH_SHORT)
                        .show();
    
                GetLastUploadTask notifyUploadTask = new GetLastUploadTask(recentHandler,
                        activity.getApplicationContext(), null, "3", false);
                notifyUploadTask.execute();
                break;
    
            case R.id.menu_upload:
                final Intent i = new Intent(getActivity(), UploadActivity.class);
                startActivity(i);
                break;
            // Shows a dialog with three random-play choices; the clicked row position selects
            // which manage method runs.
            case R.id.menu_random:
                final LayoutInflater inflaterDialog = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
                // Inflate the layout for the dialog
                View layout = inflaterDialog.inflate(R.layout.dialog_friends, null);
                // The dialog is at least four fifths of the first display measure wide, so 1280
                // gives a minimum width of 1024.
                layout.setMinimumWidth(Utils.getDisplayMeasure(activity.getApplicationContext())[0]
                        * 4 / 5);
                layout.setBackgroundColor(Color.rgb(47, 47, 47));
                
                // The order of these labels fixes the row positions that the click listener tests:
                // 0 music, 1 photo, 2 video.
                List<String> list1 = new ArrayList<String>();
                list1.add(getString(R.string.home_music_title));
                list1.add(getString(R.string.home_foto_title));
                list1.add(getString(R.string.home_video_title));
        
                // Icons are listed in the same order as the labels so each row pairs its title
                // with its icon.
                List<Integer> list2 = new ArrayList<Integer>();
                list2.add(new Integer(R.drawable.rn_music_icn));
                list2.add(new Integer(R.drawable.rn_foto_icn));
                list2.add(new Integer(R.drawable.rn_video_icn));
        
                // setting a custom dialog adapter defined by us
                CustomDialogAdapter adapter = new CustomDialogAdapter(activity.getApplicationContext(),
                        2);
                adapter.setDataAndResources(list1, list2);
        
                ListView list = (ListView)layout.findViewById(R.id.listView1);
                list.setAdapter(adapter);
        
                LinearLayout ll = (LinearLayout)layout.findViewById(R.id.lineLayout);
                ll.setVisibility(View.VISIBLE);
        
                TextView tv = (TextView)layout.findViewById(R.id.textView1);
                tv.setVisibility(View.VISIBLE);
                tv.setText("Randomize");
        
                final AlertDialog dialog = new CustomAlertDialog.Builder(activity, android.R.style.Theme_Panel).create();
                dialog.setView(layout);
                dialog.show();
        
                // The listener is attached after show(); the dialog is dismissed before the random
                // action starts so it does not stay behind the next screen.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Position 0 loads songs in the background before navigating, while
                        // positions 1 and 2 open the gallery directly.
                        if (which == 0) { // random music
                            manageRandomMusic();
                        } else if (which == 1) { // random photo
                            manageRandomPhoto();
                        } else if (which == 2) { // random video
                            manageRandomVideo();
                        }
                    }
                });
                break;
            // The settings screen is started for a result so onActivityResult can apply the
            // notification setting when it returns.
            case R.id.menu_settings:
                final Intent settingsIntent = new Intent(activity, PreferencesActivity.class);
                startActivityForResult(settingsIntent, TIMCloudActivity.SETTINGS_FOR_RESULT);
                break;
            case R.id.menu_logout:
                activity.logout();
                break;
            case R.id.menu_profile:
                // Profile switches the host's action bar navigation to item 0 instead of starting
                // an activity.
                activity.getActionBar().setSelectedNavigationItem(0);
                break;
            case R.id.menu_bonus:
                final Intent iin = new Intent(activity, BonusActivity.class);
                startActivity(iin);
                break;
            // Unknown ids go to the superclass, whose answer becomes the return value.
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Handles the last-upload task's result. arg1 0 is an error with a message in obj, 1 is a list
     * of uploads, and anything else only logs. It is shared by onResume and the refresh menu item.
     */
    private Handler recentHandler = new Handler() {
        public void handleMessage(android.os.Message message) {

            switch (message.arg1) {
                // Errors are reported only outside offline mode and only if the offline error has
                // not already been shown; Utils keeps that flag.
                case 0:
                    try {
                        // show the warning only when not in offline mode and not already shown
                        if (!Utils.isOfflineMode() && !Utils.isOfflineErrorShown()) {
                            // A connected network means the server's own text is shown and the
                            // offline flag is reset. No connection means the not-connected text is
                            // shown and the flag is set, so later failures stay silent.
                            String errorText = (String) message.obj;

                            String msgTxt;
                            NetworkTypeConnection ntc = new NetworkTypeConnection();
                            ntc.setContext(activity.getApplicationContext());
                            if (ntc.isConnected()) {
                                Utils.setOfflineErrorShown(false);
                                msgTxt = errorText;
                            } else {
                                Utils.setOfflineErrorShown(true);
                                msgTxt = getString(R.string.mycloudactivity_not_connected_error);
                            }

                            // Even when the message differs, only the first error in this fragment
                            // instance opens a dialog.
                            if (!popupShown) {
                                // viene mostrato un messaggio di errore
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Attenzione").setMessage(msgTxt).setPositiveButton("Ok", null);
                                builder.show();
                                popupShown = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                // A successful result rebuilds the grid adapter and uses its grouping to fill all
                // four sections.
                case 1:
                    ArrayList<FileElem> list = (ArrayList<FileElem>) message.obj;

                    Utils.log("dir caricate:" + list.size());
                    // A new adapter is built on each refresh; it is used here only to group the
                    // list through getThumbData.
                    gridAdapter = new CloudGridAdapter();

                    gridAdapter.setData(list);

                    // Replaces the map that openItem reads, so tile taps after this point open the
                    // newly loaded items.
                    map = gridAdapter.getThumbData();

                    // Keys 0 to 3 are visited in order. A kind with entries gets its first one or
                    // two items and a date. A kind with no entries, or missing from the map, has
                    // both tiles cleared.
                    for (int i=0; i < 4; i++) {
                        ArrayList<FileElem> ll = map.get(new Integer(i));
                        if (ll != null && ll.size() > 0) {
                            // Photos pick between the M1 and M2 variants per slot; the other kinds
                            // have a single view per slot.
                            if (i == 0) {
                                TabletMyCloudView tmcv_m1 = (TabletMyCloudView)mView.findViewById(R.id.details_photo_1_M1);
                                TabletMyCloudView tmcv_m2 = (TabletMyCloudView)mView.findViewById(R.id.details_photo_1_M2);
                                TabletMyCloudView tmcv = null;
                                // M2 is shown when the item has an album cover that differs from
                                // its own thumbnail. Otherwise, including a null album cover, M1
                                // is shown and M2 hidden.
                                if (ll.get(0).getAlbumThumb() != null && !ll.get(0).getAlbumThumb().equals(ll.get(0).getThumbnail())) {
                                    tmcv_m1.setVisibility(View.GONE);
                                    tmcv_m2.setVisibility(View.VISIBLE);
                                    tmcv = tmcv_m2;
                                } else {
                                    tmcv_m1.setVisibility(View.VISIBLE);
                                    tmcv_m2.setVisibility(View.GONE);
                                    tmcv = tmcv_m1;
                                }
                                tmcv.setData(ll.get(0));
                                
                                TextView time = (TextView)mView.findViewById(R.id.mycloud_foto_time);
                                String data = ll.get(0).getDate();
                                // The server date is reformatted for display: replacing T with a
                                // space fits the "yyyy-MM-dd HH:mm:ssZ" pattern, which needs a
                                // numeric zone offset such as +0100, and the result is written as
                                // dd/MM/yyyy.
                                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    // Only the first item's date is shown, as the section's latest
                                    // upload time.
                                    Date date1 = df1.parse(data.replace("T", " "));
                                    data = df2.format(date1);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                time.setText(data);

                                // With only one photo the second slot is cleared and reset to the
                                // M1 variant, so a tile from an earlier refresh does not stay.
                                if (ll.size() > 1) {
                                    TabletMyCloudView tmcv_2_m1 = (TabletMyCloudView)mView.findViewById(R.id.details_photo_2_M1);
                                    TabletMyCloudView tmcv_2_m2 = (TabletMyCloudView)mView.findViewById(R.id.details_photo_2_M2);
                                    TabletMyCloudView tmcv_2 = null;
                                    if (ll.get(1).getAlbumThumb() != null && !ll.get(1).getAlbumThumb().equals(ll.get(1).getThumbnail())) {
                                        tmcv_2_m1.setVisibility(View.GONE);
                                        tmcv_2_m2.setVisibility(View.VISIBLE);
                                        tmcv_2 = tmcv_2_m2;
                                    } else {
                                        tmcv_2_m1.setVisibility(View.VISIBLE);
                                        tmcv_2_m2.setVisibility(View.GONE);
                                        tmcv_2 = tmcv_2_m1;
                                    }
                                    tmcv_2.setData(ll.get(1));
                                } else {
                                    TabletMyCloudView tmcv_2_m1 = (TabletMyCloudView)mView.findViewById(R.id.details_photo_2_M1);
                                    TabletMyCloudView tmcv_2_m2 = (TabletMyCloudView)mView.findViewById(R.id.details_photo_2_M2);
                                    tmcv_2_m1.setData(null);
                                    tmcv_2_m2.setData(null);
                                    tmcv_2_m1.setVisibility(View.VISIBLE);
                                    tmcv_2_m2.setVisibility(View.GONE);
                                }
                            } else if (i == 1) {
                                ((TabletMyCloudView)mView.findViewById(R.id.details_video_1)).setData(ll.get(0));
                                
                                // Same date handling as the photo section, written to the video
                                // time view.
                                TextView time = (TextView)mView.findViewById(R.id.mycloud_video_time);
                                String data = ll.get(0).getDate();
                                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    Date date1 = df1.parse(data.replace("T", " "));
                                    data = df2.format(date1);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                time.setText(data);

                                // The second video tile gets the second item, or null when only
                                // one exists, clearing any earlier content.
                                View v_details_video_2 = mView.findViewById(R.id.details_video_2);
                                if (ll.size() > 1) {
                                    ((TabletMyCloudView)v_details_video_2).setData(ll.get(1));
                                } else {
                                    ((TabletMyCloudView)v_details_video_2).setData(null);
                                }
                            } else if (i == 2) {
                                ((TabletMyCloudView)mView.findViewById(R.id.details_music_1)).setData(ll.get(0));
                                
                                TextView time = (TextView)mView.findViewById(R.id.mycloud_music_time);
                                String data = ll.get(0).getDate();
                                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    Date date1 = df1.parse(data.replace("T", " "));
                                    data = df2.format(date1);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                time.setText(data);

                                // As with video, the second music tile is cleared when there is
                                // only one item.
                                View v_details_music_2 = mView.findViewById(R.id.details_music_2);
                                if (ll.size() > 1) {
                                    ((TabletMyCloudView)v_details_music_2).setData(ll.get(1));
                                } else {
                                    ((TabletMyCloudView)v_details_music_2).setData(null);
                                }
                            } else {
                                ((TabletMyCloudView)mView.findViewById(R.id.details_document_1)).setData(ll.get(0));
                                
                                TextView time = (TextView)mView.findViewById(R.id.mycloud_document_time);
                                String data = ll.get(0).getDate();
                                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    Date date1 = df1.parse(data.replace("T", " "));
                                    data = df2.format(date1);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                time.setText(data);

                                View v_details_music_2 = mView.findViewById(R.id.details_document_2);
                                if (ll.size() > 1) {
                                    ((TabletMyCloudView)v_details_music_2).setData(ll.get(1));
                                } else {
                                    ((TabletMyCloudView)v_details_music_2).setData(null);
                                }
                            }
                        } else {
                            // An empty photo section clears all four variant tiles and leaves M1
                            // visible in both slots.
                            if (i == 0) {
                                TabletMyCloudView tmcv_m1 = (TabletMyCloudView)mView.findViewById(R.id.details_photo_1_M1);
                                TabletMyCloudView tmcv_m2 = (TabletMyCloudView)mView.findViewById(R.id.details_photo_1_M2);
                                tmcv_m1.setData(null);
                                tmcv_m2.setData(null);
                                tmcv_m1.setVisibility(View.VISIBLE);
                                tmcv_m2.setVisibility(View.GONE);

                                TabletMyCloudView tmcv_2_m1 = (TabletMyCloudView)mView.findViewById(R.id.details_photo_2_M1);
                                TabletMyCloudView tmcv_2_m2 = (TabletMyCloudView)mView.findViewById(R.id.details_photo_2_M2);
                                tmcv_2_m1.setData(null);
                                tmcv_2_m2.setData(null);
                                tmcv_2_m1.setVisibility(View.VISIBLE);
                                tmcv_2_m2.setVisibility(View.GONE);
                            } else if (i == 1) {
                                View v_details_video_1 = mView.findViewById(R.id.details_video_1);
                                ((TabletMyCloudView)v_details_video_1).setData(null);

                                View v_details_video_2 = mView.findViewById(R.id.details_video_2);
                                ((TabletMyCloudView)v_details_video_2).setData(null);
                            } else if (i == 2) {
                                View v_details_music_1 = mView.findViewById(R.id.details_music_1);
                                ((TabletMyCloudView)v_details_music_1).setData(null);

                                View v_details_music_2 = mView.findViewById(R.id.details_music_2);
                                ((TabletMyCloudView)v_details_music_2).setData(null);
                            } else {
                                View v_details_document_1 = mView.findViewById(R.id.details_document_1);
                                ((TabletMyCloudView)v_details_document_1).setData(null);

                                View v_details_document_2 = mView.findViewById(R.id.details_document_2);
                                ((TabletMyCloudView)v_details_document_2).setData(null);
                            }
                        }
                    }
                    
                    break;
                // Any arg1 other than 0 or 1 is treated as "no recent uploads" and only logged.
                default:
                    Utils.log("Non ci sono ultimi upload");
                    break;
            }
        }
    };

    /**
     * Reloads the latest uploads each time the fragment resumes, but only while the host reports
     * tab 1 as current.
     */
    @Override
    public void onResume() {
        Utils.log("MyCloudFragment onResume");
        super.onResume();
    
        // Reload ultimi upload
        if (activity != null && activity.getCurrentTab() == 1) // my cloud
        {
            // The result arrives in recentHandler, which refills the tiles and the map.
            GetLastUploadTask notifyUploadTask = new GetLastUploadTask(recentHandler, activity.getApplicationContext(), null, "3", true);
            notifyUploadTask.execute();
        }
    }
    
    /**
     * Fetches songs in the background and starts the audio playlist in random mode. The progress
     * dialog is shown before the task starts and dismissed by the handler whatever the result.
     */
    public void manageRandomMusic() {
        final Handler audioHandler = new Handler() {
            @Override
            public void handleMessage(final Message message) {
                // Dismissing first means every branch below, success or error, removes the
                // spinner.
                pd.dismiss();
                switch (message.arg1) {
                    // arg1 1 means songs were returned, 2 means the call succeeded with none, and
                    // any other value is an error whose text, if any, is in obj.
                    case 1:
                        Utils.log(">>>> get corretamente");
                        ArrayList<FileElem> list = (ArrayList<FileElem>) message.obj;
                        Utils.log("dir caricate:" + list.size());
                        MediaPlayerSingleton medias = MediaPlayerSingleton.getInstance();
                        medias.setTmpAudioPlaylist(list);
                        medias.setTmpAudioAlbum(null);
                        final Intent i = new Intent(getActivity(), AudioPlaylistActivity.class);
                        // Random play passes "0" as the user id and the random flag. The album is
                        // cleared and the playlist set, the opposite of the pair openItem sets for
                        // a chosen album.
                        i.putExtra("userId", "0");
                        i.putExtra("random", true);
                        startActivity(i);
                        break;
                    // An empty result shows a long toast and leaves the screen in place.
                    case 2:
                        Utils.log(">>>> get corretamente zero elems");
                        Toast.makeText(activity.getApplicationContext(), getString(R.string.mycloudactivity_no_file),
                                Toast.LENGTH_LONG).show();
                        break;
                    default: {
                        Utils.log(">>>> Errore get albums");
                        String msgTxt = (String) message.obj;
    
                        // viene mostrato un messaggio di errore
                        if (msgTxt == null) {
                            // Falls back to a generic text when the error carries no message.
                            msgTxt = getString(R.string.mycloudactivity_no_file_dir);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.mycloudactivity_errore1_tit).setMessage(msgTxt).setCancelable(true)
                                .setNegativeButton(R.string.mycloudactivity_errore1_but, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
    
            }
        };
        // Assigned here so the handler above, which runs later, dismisses this dialog; the last
        // argument makes it indeterminate.
        pd = ProgressDialog.show(getActivity(), "", getString(R.string.mycloudactivity_loading_files), true);
    
        // The task gets no user id, the code "A" and the count "20"; its result goes to
        // audioHandler.
        GetItemsByFriendTask task = new GetItemsByFriendTask(audioHandler, activity.getApplicationContext(), null,
                "A", "20");
        task.execute();
    }
    
    /**
     * Random photos open in the gallery directly, with no loading step here.
     */
    public void manageRandomPhoto()
    {
        GalleryUtils.openGalleryRandomImages(activity);
    }
    
    /**
     * Random videos are likewise delegated to the gallery.
     */
    public void manageRandomVideo()
    {
        GalleryUtils.openGalleryRandomVideos(activity);
    }
    
    /**
     * Applies the notification preference after the settings screen returns with result code 1;
     * any other request or result only reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check for the correct request code we're expecting to be called back for
        if (requestCode == TIMCloudActivity.SETTINGS_FOR_RESULT
                && resultCode == 1) {
            // let's get the notification setting
            SharedPreferences prefs = activity.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
            // A missing preference defaults to the "on" string, so notifications are treated as
            // enabled.
            String newSettingNotif = prefs.getString("prefs_notifiche", getString(R.string.pref_notifiche_ok));
    
            // The comparison ignores case. A match registers for push messages through the host,
            // and any other value unregisters.
            if (newSettingNotif.equalsIgnoreCase(getString(R.string.pref_notifiche_ok))) {
                // notifications have been enabled
                activity.checkForGCM();
            } else {
                // notifications have been disabled
                activity.disableGCM();
            }
    
        }
    
        // The superclass is called for every result, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
