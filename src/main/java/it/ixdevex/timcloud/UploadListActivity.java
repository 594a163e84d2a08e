/*
 * Lets the user pick photos or videos from external storage and hands the picks back to the
 * calling activity as upload entries. onCreate builds the grid and starts a background thread that
 * runs initialize. initialize queries the media store by file extension, keeps files with a
 * non-zero length and posts them to initListHandler on the main thread. The handler appends them
 * to the shared imageList and refreshes ImageAdapter, which shows thumbnails and toggles a checked
 * flag on each tap. The selection button turns ticked items into UploadElem objects with their
 * total size and finishes with RESULT_OK.
 */
package it.ixdevex.timcloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.ixdevex.timcloud.beans.UploadListElem;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.gallery.util.ItemType;
import it.ixdevex.timcloud.gallery.util.UploadListElemFetcher;
import it.ixdevex.timcloud.uploader.UploadElem;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class UploadListActivity extends ManagedActivity {
	
	/**
	 * The photo code is "0" so that it matches Integer.toString of the default intent extra 0; any
	 * other extra value is treated as video.
	 */
	public static String TYPE_PHOTO = "0";
	public static String TYPE_VIDEO = "1";

	private GridView imagegrid;
	private ImageAdapter imageAdapter;
	private int mImageWidth;
	/**
	 * Shared between the background load and the UI only through initListHandler, which appends to
	 * it on the main thread; the adapter holds the same list object, so notifyDataSetChanged shows
	 * the appended items.
	 */
	private ArrayList<ImageItem> imageList = new ArrayList<ImageItem>();
	private TextView listEmpty;
	private ProgressDialog pd;
	private String type;
	
	ProgressBar pb;
	
	boolean firstLoadEnded;
	boolean inRefresh;
	boolean listContentComplete;
	
	/**
	 * Resume points for initialize's outer cursor loop and inner row loop; both stay at 0 here, so
	 * every cursor and every row is read.
	 */
	int firstCycle = 0;
	int secondCycle = 0;
	
	int max_page = 24;
	
	private UploadListElemFetcher fetcher;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_gallery_grid);
		
		Intent intent = getIntent();
		int selectedType = intent.getIntExtra("type", 0);
		// Kept as a string because it is compared against TYPE_PHOTO and copied into each
		// UploadElem.
		type = Integer.toString(selectedType);
		
		TextView choose_type = ((TextView)findViewById(R.id.choose_type));
		choose_type.setText(type.equals("0")?getResources().getString(R.string.upload_list_photo):getResources().getString(R.string.upload_list_video));
		
		pb = (ProgressBar)findViewById(R.id.progressBar1);
		pb.setVisibility(ProgressBar.INVISIBLE);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		// Requested thumbnail size for the fetcher, a quarter of the screen width (1080 px gives
		// 270 px). It must be set before the adapter is built, because the adapter constructor
		// creates the fetcher with it.
		mImageWidth = width / 4;

		// Building the adapter also creates fetcher, which the scroll listener, onResume and
		// onPause all rely on.
		imageAdapter = new ImageAdapter(imageList);
		imagegrid = (GridView) findViewById(R.id.galleryimagegrid);
		imagegrid.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// pause thumbnail loading while the grid is flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					fetcher.setPauseWork(true);
				} else {
					fetcher.setPauseWork(false);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		listEmpty = (TextView)findViewById(R.id.uploadGalleryListEmpty);
		
		imagegrid.setAdapter(imageAdapter);
		
		listContentComplete = false;
		inRefresh = false;
		firstLoadEnded = false;
		
		// Dismissed by initListHandler once the list arrives, or by the runnable posted from the
		// thread's catch block if loading throws.
		pd = ProgressDialog.show(this, "", getString(R.string.upload_loading_txt));
		
		// The media store query and the per-file length checks run off the main thread; the
		// results reach the UI only through initListHandler.
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					initialize();
				} catch (Exception e) {

					// On failure initialize sends no message, so the dialog is closed by posting
					// to the main thread instead of touching the view from this thread.
					initListHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(pd != null && pd.isShowing())
								pd.dismiss();
						}
					});
					
					return;
				} finally {
					// Set whether loading succeeded or threw.
					firstLoadEnded = true;
				}
			}
		});

		th.start();
		
		
		Button selectBtn = (Button)findViewById(R.id.selection);
		selectBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// This returns every loaded item, not only the selected ones, so the loop below
				// filters by the checked flag.
				ArrayList<ImageItem> listItems = imageAdapter.getSelectedItems();
				ArrayList<UploadElem> uploadElems = new ArrayList<UploadElem>();
				long totSelectedSize = 0;
				for (int i = 0; i < listItems.size(); i++) {
					// Only items the user ticked are sent. The total in totSelectedSize adds up
					// their sizes.
					if(listItems.get(i).getChecked())
					{
						Utils.log("GalleryUploader", "Sending to uploader: "+listItems.get(i));
						UploadElem tmpElem = new UploadElem();
						// UploadElem takes the media store id as a string.
						tmpElem.setId(Integer.toString(listItems.get(i).getId())); 
						tmpElem.setTitle(listItems.get(i).getTitle());
						tmpElem.setPath(listItems.get(i).getFilename());
						tmpElem.setFileSize(listItems.get(i).getFileSize());
						tmpElem.setPercentUpload(0);
						tmpElem.setType(type);
						tmpElem.setIsInternalStorage(listItems.get(i).getInternalStorage());
						uploadElems.add(tmpElem);
						// For example, two ticked items of 1,000 and 2,500 bytes give a totSize of
						// 3,500.
						totSelectedSize += listItems.get(i).getFileSize();
					}
				}
				
				// With nothing ticked the activity stays open and only shows a toast.
				if(uploadElems.size() == 0)
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.uploadmulti_no_select), Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent result = new Intent();
					// Read by the caller from onActivityResult under these two keys.
					result.putExtra("returnSelectElem", uploadElems);
					result.putExtra("totSize", totSelectedSize);
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
	}


	/**
	 * Created while the activity object is constructed, so it is bound to the main thread's looper
	 * and can update views. arg1 equal to 1 marks a finished load, arg2 carries the item count and
	 * obj carries the list.
	 */
	Handler initListHandler = new Handler() {
		public void handleMessage(Message msg) {
			pb.setVisibility(ProgressBar.INVISIBLE);
			if(msg.arg1 == 1)
			{
				// With zero items the grid is swapped for the empty message only if nothing was
				// loaded before; otherwise the list is marked complete.
				if(msg.arg2>0)
				{
					imageList.addAll((ArrayList<ImageItem>) msg.obj);
					imageAdapter.notifyDataSetChanged();
				}
				else if (imageList.size() == 0) {
					listEmpty.setVisibility(View.VISIBLE);
					imagegrid.setVisibility(View.GONE);
				}
				else
					listContentComplete = true;
				pd.dismiss();
			}
			else
			{
				if(pd != null && pd.isShowing())
					pd.dismiss();
			}
			inRefresh = false;
		}
	};


	/**
	 * Runs on the background thread. It fills a local list that shadows the field, so the field is
	 * touched only by the handler on the main thread.
	 */
	public void initialize() {

		ArrayList<ImageItem> imageList = new ArrayList<ImageItem>();

		ArrayList<Cursor> imgcursor = new ArrayList<Cursor>();
		ImageItem imageItem;
		Cursor tmpcursor;
		String thumbId;

		Message msg = new Message();
		int mImageWidth = this.mImageWidth;
		int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		try {

			if(type.equals(TYPE_PHOTO)) {
				String[] projection = { MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.TITLE,
						MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.SIZE};

				// If external storage is not mounted no cursor is added, the loops do nothing, and
				// the handler gets a count of 0 and shows the empty message.
				if (android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {

					// Each pattern matches a path ending in that extension. SQLite LIKE ignores
					// ASCII case by default, so ".JPG" matches too. Rows come newest first by
					// DATE_ADDED.
					tmpcursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection,
							MediaStore.Images.ImageColumns.DATA.toLowerCase()+ " like ? OR " 
									+ MediaStore.Images.ImageColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Images.ImageColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Images.ImageColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Images.ImageColumns.DATA.toLowerCase()+ " like ? ",
									new String[] {"%jpg","%jpeg","%bmp","%png","%gif"},
							MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

					imgcursor.add(tmpcursor);
				}
			} else {
			
				String[] video_projection = { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE,
						MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.SIZE };
			
				if (android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {

					// Same approach as the photo query, with one LIKE clause for each of the 15
					// video extensions in the argument array.
					tmpcursor = getContentResolver().query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							video_projection,
							MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR " 
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR " 
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? OR "
									+ MediaStore.Video.VideoColumns.DATA.toLowerCase()+ " like ? ",
									new String[] {"%avi","%asf","%wmv","%divx","%mp4","%3gpp","%3gp","%m4v","%mov","%3gp2","%f4v","%mts","%m2ts","%ts","%trp"},
							MediaStore.Video.VideoColumns.DATE_ADDED +" DESC");
					
					imgcursor.add(tmpcursor);
				}
			}
			
			for (int cycle = firstCycle; cycle < imgcursor.size(); cycle++) {

				// A content resolver query can return null, so such a cursor is skipped.
				if(imgcursor.get(cycle) != null)
				{
					int IMAGE_COLUMN_INDEX;
					
					if(type.equals(TYPE_PHOTO)) {
						IMAGE_COLUMN_INDEX = imgcursor.get(cycle).getColumnIndex(
								MediaStore.Images.ImageColumns._ID);
					} else {
						IMAGE_COLUMN_INDEX = imgcursor.get(cycle).getColumnIndex(
								MediaStore.Video.VideoColumns._ID);
					}
					
					int currPos = secondCycle;

					for (int pos = secondCycle; pos < imgcursor.get(cycle).getCount(); pos++) 
					{
						
						// Column positions follow the projection order: 0 is _ID, 1 is TITLE and 2
						// is DATA, the file path.
						imgcursor.get(cycle).moveToPosition(pos);

						int id = imgcursor.get(cycle).getInt(IMAGE_COLUMN_INDEX);
						
						Utils.log("UploadListElemFetcher","Trovata thumb con id = "+id);
						
						Utils.log("GalleryUploader",
								"Trying upload from external memory image with id = "
										+ id);

						String idThumb = null;
						
						if(type.equals(TYPE_PHOTO)) {
							// The one-letter marker is stored on the item and passed to
							// UploadListElemFetcher.generateUploadListElem in getView along with
							// the id.
							idThumb = "i";
						} else {
							idThumb = "v";
						}
						thumbId = idThumb;
						if(thumbId != null) {
							Utils.log("GalleryUploader",
									"Retrieved thumbnail for image from external memory image with id = "
											+ id);
							
							// The length is read from the file system rather than from the SIZE
							// column.
							File file = new File(imgcursor.get(cycle).getString(2));
							
							// File.length() returns 0 for a missing file, so the check below drops
							// missing and empty files.
							long fileSize = file.length();
							
							// Only files with a positive length become items.
							if(fileSize > 0)
							{
								imageItem = new ImageItem();
								imageItem.setId(imgcursor.get(cycle)
										.getInt(IMAGE_COLUMN_INDEX));
								imageItem.setTitle(imgcursor.get(cycle).getString(1));
								imageItem.setFilename(imgcursor.get(cycle)
										.getString(2));
								imageItem.setFileSize(fileSize);
								imageItem.setInternalStorage(false);
								imageItem.setType(thumbId);
								imageList.add(imageItem);
								
								Utils.log("GalleryUploader", "ImageItem = "+imageItem);
							}

						} else {

							Utils.log("GalleryUploader",
									"NOT Retrieved thumbnail for image from external memory image with id = "
											+ id + "; path: "
											+ imgcursor.get(cycle).getString(2));
						}
					}
				}
			}
		} finally {

			// Runs even when a query or the loop throws, so cursors are closed before the
			// exception reaches the thread's catch block. Close errors are ignored so that one
			// failure does not leave later cursors open.
			if (imgcursor != null) {
				Iterator<Cursor> itCurs = imgcursor.iterator();
				
				while(itCurs.hasNext())
				{
					Cursor cursor = itCurs.next();
					if(cursor != null)
					{
						try {
							cursor.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}

		Utils.log("#Upload: end initialize");
		// Reached only when no exception was thrown. The handler treats arg1 equal to 1 as
		// success.
		msg.arg1 = 1;
		msg.arg2 = imageList.size();
		msg.obj = imageList;
		initListHandler.sendMessage(msg);
	}

	/**
	 * Holds one media store row plus the user's selection state. The adapter toggles checked, and
	 * the selection button reads it.
	 */
	class ImageItem {
		private int id;
		private Bitmap img;
		private String title;
		private String filename;
		/**
		 * Starts unchecked, so nothing is selected after loading.
		 */
		private boolean checked = false;
		private boolean internalStorage;
		private String type;
		private long filesize;

		public ImageItem() {
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getId() {
			return this.id;
		}

		public void setBitmap(Bitmap img) {
			this.img = img;
		}

		public Bitmap getBitmap() {
			return this.img;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public boolean getChecked() {
			return this.checked;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return this.title;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}

		public String getFilename() {
			return this.filename;
		}

		public void setFileSize(long filesize) {
			this.filesize = filesize;
		}

		public long getFileSize() {
			return this.filesize;
		}
		
		public void setInternalStorage(boolean internal) {
			this.internalStorage = internal;
		}
		
		public boolean getInternalStorage() {
			return this.internalStorage;
		}

		@Override
		public String toString() {
			return "ImageItem [id=" + id + ", img=" + img + ", title=" + title
					+ ", filename=" + filename + ", checked=" + checked
					+ ", internalStorage=" + internalStorage + ", filesize="
					+ filesize + "]";
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

	}

	// IMAGE ADAPTER
	public class ImageAdapter extends BaseAdapter {
		
		/**
		 * The same list instance as the activity's imageList, so the handler's additions show up
		 * after notifyDataSetChanged.
		 */
		public ArrayList<ImageItem> images;
		private LayoutInflater mInflater;

		public ImageAdapter(ArrayList<ImageItem> newLstUltimeFoto) {

			images = newLstUltimeFoto;

			mInflater = (LayoutInflater) UploadListActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			fetcher = new UploadListElemFetcher(UploadListActivity.this,
					mImageWidth, mImageWidth);
			fetcher.useImageCache(UploadListActivity.this);
		}

		public ArrayList<ImageItem> getSelectedItems() {
			return images;
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the item; callers index into images directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// Views are recycled through a ViewHolder kept in the tag, so each binding must reset
			// the click target, the thumbnail and the tick state.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.upload_gallery_item, null);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				holder.imgCheck = (ImageView) convertView
						.findViewById(R.id.imageCheckBox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ImageItem mItem = images.get(position);
			// the view id carries the item position for the click handler
			holder.imageview.setId(position);

			// The listener toggles the tick on the holder of the view that was clicked, and keeps
			// the item's checked flag in step with what is shown.
			final ViewHolder itemHolder = holder;
			holder.imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ImageView itemView = (ImageView) v;
					// The position comes from the view id set above, which stays correct after
					// recycling because getView rewrites it on every bind.
					int id = itemView.getId();
					
					if (images.get(id).getChecked()) {
						images.get(id).setChecked(false);
						itemHolder.imgCheck.setVisibility(View.GONE);
					} else {
						images.get(id).setChecked(true);
						itemHolder.imgCheck.setVisibility(View.VISIBLE);
					}
				}

			});

			String type = mItem.getType();

			UploadListElem elem = UploadListElemFetcher.generateUploadListElem(mItem.id, type);
			// The fetcher loads the thumbnail asynchronously into the view, using the size it was
			// built with.
			fetcher.loadImage(holder.imageview, elem,ItemType.THUMBNAIL);
			
			// Cells are sized to a quarter of the grid's current width, for example 1080 px gives
			// 270 px squares, and CENTER_CROP fills the square.
			int photoSize = imagegrid.getWidth() / 4;
			holder.imageview.getLayoutParams().height = photoSize;
			holder.imageview.getLayoutParams().width = photoSize;
			holder.imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// Reset on every bind so a recycled view does not show the previous item's tick.
			holder.imgCheck
					.setVisibility(mItem.getChecked() ? View.VISIBLE : View.GONE);

			return convertView;
		}

	}

	class ViewHolder {
		ImageView imageview, imgCheck;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets fetcher tasks run again after onPause told them to exit early.
		fetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		fetcher.setExitTasksEarly(true);
		// Clears the gallery image cache whenever the activity leaves the foreground, after
		// telling pending fetcher tasks to stop early.
		GalleryUtils.clearCache(this, false);
	}

	
}
