/*
 * Lets the user pick songs from the device's external media library for upload and returns them to
 * the calling activity as upload elements. onCreate shows a progress dialog and starts a worker
 * thread that runs initialize. initialize queries MediaStore and flattens the results into one
 * list of artist headers, album headers and songs. initListHandler then moves that list into the
 * adapter's backing list on the main thread. ListMusicAdapter draws each row by its kind, passes
 * checkbox state from headers down to the rows under them, and toggles song visibility under
 * albums; the selection button turns checked songs into UploadElem objects and finishes with
 * RESULT_OK.
 */
package it.ixdevex.timcloud;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixdevex.timcloud.uploader.UploadElem;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class UploadMusicListActivity extends ManagedActivity {
	/**
	 * Shared by reference with musicAdapter, which onCreate builds on this same list. Adding to it
	 * and calling notifyDataSetChanged is all the adapter needs to show new rows.
	 */
	public ArrayList<MusicItem> musicListItem = new ArrayList<MusicItem>();
	private TextView listEmpty;
	
	/**
	 * Created in onCreate before the worker thread starts, so both the handler and the exception
	 * path can dismiss it.
	 */
	private ProgressDialog pd;
	
	public ListMusicAdapter musicAdapter;
	public ListView musicList;
	
	/**
	 * Constructed with the activity on the main thread, so its messages run there and may touch
	 * views. arg1 equal to 1 means initialize finished and obj holds the built list. arg2 is that
	 * list's size, and 0 switches to the empty-list label.
	 */
	Handler initListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				if (msg.arg2 > 0) {
					// Appends rather than replaces, so the rows land in the same list the adapter
					// already reads.
					musicListItem.addAll((ArrayList<MusicItem>)msg.obj);
					musicAdapter.notifyDataSetChanged();
				} else {
					listEmpty.setVisibility(View.VISIBLE);
					musicList.setVisibility(View.GONE);
				}

				pd.dismiss();
			} else {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		this.setContentView(R.layout.upload_music_list);
		
		musicAdapter = new ListMusicAdapter(musicListItem);
		musicList = (ListView) findViewById(R.id.upload_musiclist);
		
		listEmpty = (TextView) findViewById(R.id.uploadMusicListEmpty);
		
		musicList.setAdapter(musicAdapter);
		
		pd = ProgressDialog.show(this, "", getString(R.string.upload_loading_txt));			

		// The media query and list building run off the main thread; results come back only
		// through initListHandler.
		new Thread(new Runnable() {				
			@Override
			public void run() {				
				try {
					initialize();					
				} catch (Exception e) {
					// If initialize throws, no result message is sent, so the dialog is closed
					// here on the handler's thread and the list stays empty.
					initListHandler.post(new Runnable() {
						@Override
						public void run() {
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
						}
					});
				}
			}
		}).start();
		
		Button selectBtn = (Button)findViewById(R.id.music_selection);		
		selectBtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {				
				// getSelectedMusicList returns every row, headers included, so the
				// checked-and-song test below is what narrows it to the songs to upload.
				ArrayList<MusicItem> musicListItem = musicAdapter.getSelectedMusicList();
				ArrayList<UploadElem> uploadElems = new ArrayList<UploadElem>();
				
				long totSelectedSize = 0;
			
				for (int i = 0; i < musicListItem.size(); ++i) {
					MusicItem musicItem = musicListItem.get(i);
					
					// Header rows can be checked too, which ticks their songs, but only song rows
					// carry a file, so headers are skipped here.
					if (musicItem.getIsChecked() && musicItem.getIsSong()) {
						UploadElem elem = new UploadElem();
						elem.setId(Integer.toString(musicItem.getId()));
						elem.setPercentUpload(0);
						elem.setTitle(musicItem.getSong());
						elem.setPath(musicItem.getFilename());
						elem.setFileSize(musicItem.getFileSize());
						elem.setIsInternalStorage(musicItem.getInternalStorage());
						elem.setIdCover(musicItem.getCoverId());
						elem.setType("2");
						String album = musicItem.getAlbum();
						// The destination folder is the album name cut to at most 49 characters. A
						// 60-character album name keeps its first 49 characters; a 10-character
						// one is kept whole.
						elem.setDestFolder(album.substring(0, (album.length() < 49) ? album.length() : 49));						
						
						uploadElems.add(elem);
						// Sizes are summed as a long, which UploadActivity reads back as a long.
						totSelectedSize += musicListItem.get(i).getFileSize();	
					}
				}
			
				// With nothing checked, the activity stays open and only a toast is shown.
				if (uploadElems.size() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploadmulti_no_select), Toast.LENGTH_SHORT).show();				
				} else {
					Intent intent = new Intent();
					// Results go back to the caller through these two extras, and finish() then
					// returns to it.
					intent.putExtra("returnSelectElem", uploadElems);
					intent.putExtra("totSize", totSelectedSize);
					setResult(RESULT_OK, intent);
			
					finish();
				}
				
			}
		});		
	}
	
	/**
	 * Runs on the worker thread. Builds the flat row list from the MediaStore cursor and reports
	 * to initListHandler only if it completes without throwing. Cursors are closed in finally
	 * either way.
	 */
	public void initialize() {
		ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
		ArrayList<Cursor> musicCursor = new ArrayList<Cursor>();

		Message msg = new Message();		
		Cursor cursorTmp;
		int count;
		// The order of this array fixes the column indexes read below: 1 artist, 2 album, 3 title,
		// 4 file path, 5 size, 6 album id.
		final String[] columns = { MediaStore.Audio.Media._ID, 
								   MediaStore.Audio.Media.ARTIST,
								   MediaStore.Audio.Media.ALBUM,
								   MediaStore.Audio.Media.TITLE,
								   MediaStore.Audio.Media.DATA,
								   MediaStore.Audio.Media.SIZE,
								   MediaStore.Audio.Media.ALBUM_ID,
								   MediaStore.Audio.Media.ALBUM_KEY
		         				 };
	
		try {					
			// Only external storage is queried, and only when it is mounted. Otherwise musicCursor
			// stays empty, the message carries size 0 and the empty label is shown.
			if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				// Matches files whose path ends in one of six audio extensions. Rows are sorted by
				// artist, album, album key and path so that the rows of one album are adjacent,
				// which the header grouping below relies on.
				cursorTmp = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								columns,
								MediaStore.Audio.Media.DATA.toLowerCase() + " like ?" + " OR " + 
								MediaStore.Audio.Media.DATA.toLowerCase() + " like ? " + " OR " + 
								MediaStore.Audio.Media.DATA.toLowerCase() + " like ? " + " OR " + 
								MediaStore.Audio.Media.DATA.toLowerCase() + " like ? " + " OR " + 
								MediaStore.Audio.Media.DATA.toLowerCase() + " like ? " + " OR " + 
								MediaStore.Audio.Media.DATA.toLowerCase() + " like ? ",
								new String[]{"%mp3","%aac","%m4a","%wma","%ac3","%wav"},
								MediaStore.Audio.Media.ARTIST + "," + MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.DATA);
				musicCursor.add(cursorTmp);
			}

			for (int j = 0; j < musicCursor.size(); ++j) {
				if (musicCursor.get(j) != null) {
					String artist = "";
					String album = "";
					count = musicCursor.get(j).getCount();					
					int image_column_index = musicCursor.get(j).getColumnIndex(MediaStore.Audio.Media._ID);

					// Rows are sorted by artist and album: emit a header item whenever either changes
					for (int i = 0; i < count; i++) {
						musicCursor.get(j).moveToPosition(i);
						boolean newArtist = false;
						// A header is added only when the value differs from the previous row's.
						// artist and album start as empty strings, so the first row always opens
						// an artist header.
						if (!artist.equals(musicCursor.get(j).getString(1))) {
							MusicItem musicItem = new MusicItem();
							musicItem.setIsArtist(true);
							musicItem.setArtist(musicCursor.get(j).getString(1));
							artist = musicCursor.get(j).getString(1);
							newArtist = true;
							
							musicList.add(musicItem);			
						}

						// A new artist forces a new album header even when the album name repeats.
						// Example: rows (A,X),(A,X),(A,Y),(B,Y) give artist A, album X, two songs,
						// album Y, one song, artist B, album Y, one song.
						if (newArtist || !album.equals(musicCursor.get(j).getString(2))) {
							MusicItem musicItem = new MusicItem();
							musicItem.setIsAlbum(true);
							musicItem.setAlbum(musicCursor.get(j).getString(2));
							musicItem.setCoverId(musicCursor.get(j).getString(6));
							musicItem.setFolderClose(true);
							album = musicCursor.get(j).getString(2);

							musicList.add(musicItem);	
						}

						// Songs start collapsed, so getView hides them until their album row is
						// tapped. Each song stores the current album name and is marked as not
						// internal, matching the external-only query.
						MusicItem musicItem = new MusicItem();
						musicItem.setId(musicCursor.get(j).getInt(image_column_index));
						musicItem.setIsSong(true);
						musicItem.setIsCollapsed(true);
						musicItem.setSong(musicCursor.get(j).getString(3));
						musicItem.setFilename(musicCursor.get(j).getString(4));
						musicItem.setAlbum(album);
						musicItem.setFileSize(musicCursor.get(j).getInt(5));
						musicItem.setCoverId(musicCursor.get(j).getString(6));
						musicItem.setInternalStorage(false);
												
						musicList.add(musicItem);	
					}

				}
			}
		} finally {
			// Each cursor is closed in its own try, so one failing close does not skip the rest.
			if (musicCursor != null) {
				for (Cursor cursor : musicCursor) {
					if (cursor != null)
						try {
							cursor.close();
						} catch (Exception ex) {}
				}
			}
		}
		
		// Reached only when no exception escaped. arg1 set to 1 marks a completed load for
		// initListHandler.
		msg.arg1 = 1;
		msg.arg2 = musicList.size();
		msg.obj = musicList;
		initListHandler.sendMessage(msg);
	}
	
	
	/**
	 * One row type covers three kinds of row. initialize sets exactly one of isArtist, isAlbum or
	 * isSong on each item, and getView and the click handlers branch on these flags.
	 */
	public class MusicItem {
		private int id;
		private boolean isAlbum;
		private boolean isArtist;
		private boolean isSong;
		/**
		 * collapsed hides the whole row content in getView; folderClose only picks the album arrow
		 * image.
		 */
		private boolean collapsed;
		private boolean folderClose;
		private boolean checked; 
		private String artist = null;
		private String album = null;
		private String song = null;
		private String filename = null;
		private int filesize;
		/**
		 * The album id from MediaStore, parsed as a long in getView to build the album art URI.
		 */
		private String coverId;
		private boolean internalStorage;

		/**
		 * The defaults describe a visible, unchecked row of no kind, with its album arrow shown as
		 * closed.
		 */
		public MusicItem() {
			checked = false;
			isAlbum = false;	
			isArtist = false;
			isSong = false;
			collapsed = false;
			folderClose = true;
		}

		public void setId(int id) {
			this.id = id;
		}		

		public int getId() {
			return id;
		}

		public void setIsChecked(boolean checked) {
			this.checked = checked;
		}

		public boolean getIsChecked() {
			return this.checked;
		}		
		
		public void setIsCollapsed(boolean collapsed) {
			this.collapsed = collapsed;
		}

		public boolean getIsCollapsed() {
			return this.collapsed;
		}

		public void setFolderClose(boolean collapsed) {
			this.folderClose = collapsed;
		}

		public boolean getFolderClose() {
			return this.folderClose;
		}		
		
		public void setIsAlbum(boolean isAlbum) {
			this.isAlbum = isAlbum;
		}

		public boolean getIsAlbum() {
			return this.isAlbum;
		}
		
		public void setIsSong(boolean isSong) {
			this.isSong = isSong;
		}

		public boolean getIsSong() {
			return isSong;
		}
		
		public void setIsArtist(boolean isArtist) {
			this.isArtist = isArtist;
		}

		public boolean getIsArtist() {
			return this.isArtist;
		}

		public void setArtist(String artist) {
			this.artist = artist;
		}

		public String getArtist() {
			return this.artist;
		}
		
		public void setAlbum(String album) {
			this.album = album;
		}

		public String getAlbum() {
			return this.album;
		}
		
		public void setSong(String song) {
			this.song = song;
		}

		public String getSong() {
			return this.song;
		}
		
		public void setFilename(String filename) {
			this.filename = filename;
		}

		public String getFilename() {
			return this.filename;
		}	
		
		public void setFileSize(int filesize) {
			this.filesize = filesize;
		}

		public int getFileSize() {
			return this.filesize;
		}
		
		public void setCoverId(String coverId) {
			this.coverId = coverId;
		}

		public String getCoverId() {
			return this.coverId;
		}
		
		public void setInternalStorage(boolean internal) {
			this.internalStorage = internal;
		}

		public boolean getInternalStorage() {
			return this.internalStorage;
		}
	}

	/**
	 * Adapter over the activity's row list. Row positions double as view ids so that click
	 * listeners can find their MusicItem.
	 */
	public class ListMusicAdapter extends BaseAdapter  {

		private LayoutInflater mInflater; 
		public ArrayList<MusicItem> musicListItem;
		
		public ListMusicAdapter(ArrayList<MusicItem> musicListItem) {
			this.musicListItem = musicListItem;
			mInflater = (LayoutInflater) UploadMusicListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		}

		/**
		 * Returns the whole backing list, not a filtered one; callers must test isSong and
		 * isChecked themselves.
		 */
		public ArrayList<MusicItem>getSelectedMusicList() {			  					 			
			return musicListItem;
		}
		
		/**
		 * Collects, in list order, the MediaStore ids of the checked songs as strings.
		 */
		public ArrayList<String>getSongSelected() {
			ArrayList<String> songSelected = new ArrayList<String>();

			for (int j = 0; j < musicListItem.size(); ++j) {
				MusicItem item = this.musicListItem.get(j);
				if (item.getIsSong() && item.getIsChecked()) {
					songSelected.add(Integer.toString(item.getId()));
				}
			}

			return songSelected;
		}
		
		@Override
		public int getCount() {
			return musicListItem.size();
		}

		/**
		 * Returns the position itself rather than the MusicItem.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled views keep their ViewHolder in the tag, so findViewById runs only when a
			// new row view is inflated.
			if (convertView == null) {
				holder = new ViewHolder();
	     		convertView = mInflater.inflate(R.layout.upload_music_item,null);               

	     		holder.ll_content = (LinearLayout)convertView.findViewById(R.id.ll_content);     		
	     		holder.tab = (TableLayout)convertView.findViewById(R.id.contentTab);		     		
	     		holder.artistName = (TextView)convertView.findViewById(R.id.artistname);     		
	     		holder.songTitle = (TextView)convertView.findViewById(R.id.songtitle);
	     		holder.albumTitle = (TextView)convertView.findViewById(R.id.albumtitle);
	     		holder.albumCover = (ImageView)convertView.findViewById(R.id.albumcover);
	     		holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
	     		holder.checkbox = (CheckBox)convertView.findViewById(R.id.itemMusicCheckBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
	     	}

			MusicItem item = musicListItem.get(position);       
			// Both views take the row position as their id, and listeners are rebound on each
			// call, because a recycled view may now show a different row.
			holder.tab.setId(position);
			holder.checkbox.setId(position);
				
			// Checking an artist or album propagates the state to the items listed under it
			holder.checkbox.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					MusicItem item = musicListItem.get(id); 
					item.setIsChecked(cb.isChecked());
					// For an artist, every following row up to the next artist or the end of the
					// list takes the new state, which covers its albums and songs. For an album,
					// only the run of songs right after it does.
					if (item.getIsArtist()) {						
						item = musicListItem.get(++id);
						while (item.getIsArtist() != true) {
							item.setIsChecked(cb.isChecked());
							if (id == musicListItem.size() - 1)
								break;	
							item = musicListItem.get(++id);						
						}
					} else if (item.getIsAlbum()) {
						item = musicListItem.get(++id);
						while (item.getIsSong()) {
							item.setIsChecked(cb.isChecked());
							if (id == musicListItem.size() - 1)
								break;	
							item = musicListItem.get(++id);						
						}
					}					
					
					// Both calls are needed so visible rows redraw with the changed checked state
					// of items other than the one clicked.
					musicAdapter.notifyDataSetChanged();
					musicList.invalidateViews();				
				}
			} );
			
			
			// Tapping an album row expands or collapses its songs
			holder.tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TableLayout tab = (TableLayout)v;
					int id = tab.getId();
					MusicItem item = musicListItem.get(id);  
					// Only album rows react. The arrow state flips, and each following song's
					// collapsed flag flips, stopping at the first non-song row or the end of the
					// list.
					if (item.getIsAlbum()) {
						item.setFolderClose(!item.getFolderClose());

						item = musicListItem.get(++id);
						while (item.getIsSong()) {
							item.setIsCollapsed(!item.getIsCollapsed());

							if (id == musicListItem.size() - 1)
								break;	
							item = musicListItem.get(++id);
						}
					}
					
					musicAdapter.notifyDataSetChanged();
					musicList.invalidateViews();				
				}
			} );
			
			
			// The checked state is taken from the model on every bind, since a recycled checkbox
			// may still show another row's state.
			holder.checkbox.setChecked(item.getIsChecked());
			
			if (item.isArtist) {
        		holder.albumCover.setVisibility(View.GONE);
        		holder.artistName.setVisibility(View.VISIBLE);
        		holder.albumTitle.setVisibility(View.GONE);
        		holder.songTitle.setVisibility(View.GONE);
        		holder.artistName.setText(item.getArtist());
        		holder.checkbox.setVisibility(View.VISIBLE);
        		holder.arrow.setVisibility(View.GONE);
        		holder.ll_content.setBackgroundDrawable(getResources().getDrawable(R.drawable.upload_artist_bg));
        		holder.albumCover.setImageBitmap(null);				
			} else if (item.isAlbum) {
				holder.albumCover.setVisibility(View.VISIBLE);
        		holder.artistName.setVisibility(View.GONE);
        		holder.albumTitle.setVisibility(View.VISIBLE);
        		holder.songTitle.setVisibility(View.GONE);
        		holder.albumTitle.setText(item.getAlbum());
        		holder.ll_content.setBackgroundDrawable(null);
        		holder.arrow.setVisibility(View.VISIBLE);
        		if (item.getFolderClose()) {
        			holder.arrow.setBackgroundDrawable(getResources().getDrawable(R.drawable.callout));
        		} else {
        			holder.arrow.setBackgroundDrawable(getResources().getDrawable(R.drawable.callout_down));
        		}
        		Uri sArtworkUri;
        		
        		// The album art URI is the store's albumart path plus the album id.
        		// Internal-storage items use the internal store, but initialize marks every song
        		// as external.
        		if (item.getInternalStorage())
    	    		sArtworkUri = Uri.parse("content://media/internal/audio/albumart");
        		else
        			sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        		Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(item.getCoverId()));

        		
                ContentResolver res = getApplicationContext().getContentResolver();
                InputStream in = null;
                Bitmap artwork;
                // Any failure opening or decoding the art falls back to defaultCover, and the
                // stream is closed in finally in every case.
                try {
                	in = res.openInputStream(uri);
                	artwork = TimCloudBitmapFactory.decodeStream(in);
                	holder.albumCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                	holder.albumCover.setImageBitmap(resizeCover(artwork));
                	
				} catch (FileNotFoundException e) {					
					holder.albumCover.setImageBitmap(defaultCover());
				} catch (Exception e) {
					holder.albumCover.setImageBitmap(defaultCover());
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception ex) {}
					}
				}				
        		
			} else {
				holder.albumCover.setVisibility(View.INVISIBLE);
        		holder.artistName.setVisibility(View.GONE);
        		holder.albumTitle.setVisibility(View.GONE);
        		holder.songTitle.setVisibility(View.VISIBLE);
        		holder.songTitle.setText(item.getSong());
        		holder.arrow.setVisibility(View.GONE);
        		holder.checkbox.setVisibility(View.VISIBLE);
        		holder.ll_content.setBackgroundDrawable(null);
        		holder.albumCover.setImageBitmap(null);
			}             
               
			// Collapsed songs keep their row but hide its content.
			visibilityView(convertView, !item.getIsCollapsed());
			return convertView;
		}

		class ViewHolder  {			 
			int id;
			TableLayout tab;
			LinearLayout ll_content;
			TextView artistName;
			TextView songTitle;
			TextView albumTitle;
			ImageView albumCover;
			ImageView arrow;
			RelativeLayout rl_album;
			CheckBox checkbox;
		}
		
		// Shows or hides the row content (first child of the item view)
		private void visibilityView(View view, boolean visibility) {
			int status = View.GONE;
			if(visibility) status = View.VISIBLE; 
			final ViewGroup viewGroup = (ViewGroup) view;
			(viewGroup.getChildAt(0)).setVisibility(status);
		}
	
		/**
		 * Returns the placeholder thumbnail scaled to a screen bucket. Small screens get 45x35,
		 * and normal or smaller screens at density up to 1.0 get 65x55. Anything else gets 85x75,
		 * so a normal screen at density 1.5 takes the last branch.
		 */
		public Bitmap defaultCover() {       	
			boolean hdpi = false;
			Bitmap res;
			float density = getApplicationContext().getResources().getDisplayMetrics().density;
			
			if (density > 1.0f) 
				hdpi = true;
			
			if ((getApplicationContext().getResources().getConfiguration().screenLayout & 
					Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {				
				res = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.album_thumb), 45, 35, true);				
			} else if ((getApplicationContext().getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL &&
					!hdpi) {	
				res = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.album_thumb), 65, 55, true);
			} else {
				res = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.album_thumb), 85, 75, true);
			}   	
			
			return res;
		}

        // Draws the cover over the album thumbnail frame and scales it to the screen size
        public Bitmap resizeCover(Bitmap bitmap) {        	
        	boolean hdpi = false;
			Bitmap res = null;
			float density = getApplicationContext().getResources().getDisplayMetrics().density;       
			
			if (density > 1.0f) 
				hdpi = true;
			
			// A null bitmap skips all drawing, and the method returns null.
			if (bitmap != null) {
    			Bitmap back = TimCloudBitmapFactory.decodeResource(getResources(), R.drawable.album_thumb);
    			Bitmap pick = Utils.resizeBitmap(bitmap, 82, 81);
    			// The cover, requested at 82x81, is drawn at offset (15,5) over the frame on a
    			// 106x93 canvas. The whole composite is then scaled with the same size buckets as
    			// defaultCover.
    			res = Bitmap.createBitmap(106, 93, Bitmap.Config.ARGB_8888);
    			Canvas kanvasi = new Canvas(res);
    			kanvasi.drawBitmap(back, 0, 0, null);
    			kanvasi.drawBitmap(pick, 15, 5, null);
    			// A failed rescale is only logged, and the unscaled 106x93 composite is returned.
    			try {
    				if ((getApplicationContext().getResources().getConfiguration().screenLayout & 
    						Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL){				
    					res = Bitmap.createScaledBitmap(res, 45, 35, true);				
    				} else if ((getApplicationContext().getResources().getConfiguration().screenLayout &
    						Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL &&
    						!hdpi) {	
    					res = Bitmap.createScaledBitmap(res, 65, 55, true);
    				} else {
    					res = Bitmap.createScaledBitmap(res, 85, 75, true);
    				}   				
    			} catch (Exception e) {
    				e.printStackTrace();
    			}

			}
			
			return res;
			
        }
	}
}
