/*
 * Builds one home-screen tile whose content kind depends on position: 0 is photos, 1 is videos, 2
 * is music, and any other value is documents. The full constructors store the thumbnail map, the
 * flags and half the display width, then call initData. initData sizes the thumbnail views, writes
 * a caption from the first FileElem of the map entry for that position, and asks
 * GalleryImageSingleton for cached covers. A cover that is not available yet has its URL parked in
 * urlList while this view stays registered as an Observer. update later matches incoming
 * GalleryImageBean URLs to those slots, draws the framed bitmap through the resize helpers, and
 * unregisters once both slots are empty.
 */
package it.ixdevex.timcloud.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class CloudHomeView extends RelativeLayout implements Observer {
	 Context context;
	 View homeView;
	 LayoutInflater inflater;
	 UpdatableImageView iv1;
	 UpdatableImageView iv2;
	 /**
	  * Thumbnail lists keyed by tile position; initData reads only the entry for this tile's
	  * position and uses at most its first two elements. A null map means no data at all, and
	  * isError then chooses between the 'nothing uploaded' text and a hidden subtitle.
	  */
	 Map<Integer, ArrayList<FileElem>> thumbData;
	 boolean isFriendGrid;
	 boolean isError;
	 /**
	  * Half the default display's width in pixels, set by the full constructors before initData
	  * runs; initData derives the square thumbnail side from it.
	  */
	 int width;

	 private int position;
	 /**
	  * Cover URLs still awaited from GalleryImageSingleton: index 0 belongs to iv1 and index 1 to
	  * iv2, and null means nothing is pending for that view. Writes in initData and update happen
	  * inside synchronized(this).
	  */
	 String[] urlList=new String[2];
	int forMeSize;
	/**
	 * Only the last constructor sets this; update draws an image whose URL equals it with
	 * setPerMePhoto instead of the tag-based helpers.
	 */
	private String userPhotoUrl;


	 /**
	  * Only inflates the layout and stores the context; the other constructors rely on both before
	  * initData looks up views by id.
	  */
	 public CloudHomeView(Context context) {
		super(context);
		
		inflater = (LayoutInflater)context.getSystemService
      		      (Context.LAYOUT_INFLATER_SERVICE); 

		// Attaching to this (third argument true) is what lets the findViewById calls in initData
		// find the inflated children.
		homeView = (View)inflater.inflate(R.layout.single_grid_view, this, true);
		
		this.context=context;
		
	}
	 
	 public CloudHomeView(Context context, Map<Integer, ArrayList<FileElem>> data, int position, boolean isFriendGrid, boolean isError) {
			this(context);
			this.thumbData = data;
			this.position = position;
			this.isFriendGrid = isFriendGrid;
			this.isError = isError;
			
			WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			Display display = manager.getDefaultDisplay();
			
			// Example: a 720-pixel-wide display gives width 360, which initData still treats as
			// the 720 tier because it tests width*2.
			width = display.getWidth() / 2;
			
			
			// Both slots start empty, so update ignores notifications until initData parks a URL.
			urlList[0] = null;
			urlList[1] = null;
			initData();
		}
	 
	 public CloudHomeView(Context applicationContext,
			 Map<Integer, ArrayList<FileElem>> thumbData,
			 int position, boolean isFriendGrid,
			 boolean isError, int size, String perMeText, String userPhotoUrl) {
		 
		 // Delegating first sets context and inflates the layout; the getSystemService call and
		 // initData below depend on both.
		 this(applicationContext);
		 forMeSize=size;
		 this.userPhotoUrl=userPhotoUrl;
		 this.thumbData = thumbData;
			this.position = position;
			this.isFriendGrid = isFriendGrid;
			this.isError = isError;
			
			WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			Display display = manager.getDefaultDisplay();
			
			width = display.getWidth() / 2;
			
			
			urlList[0] = null;
			urlList[1] = null;
			initData();
	}

	 /**
	  * Lays out and fills the tile; it needs the layout inflated and width set. For non-empty data
	  * it may register this view with GalleryImageSingleton, leaving update to finish the images.
	  */
	 public void initData() {

	        ImageView title = (ImageView) findViewById(R.id.tab1_title);
	        TextView info = (TextView) findViewById(R.id.textView1);

			iv1 = (UpdatableImageView) findViewById(R.id.imageViewFoto1);
			iv1.setPadding(0, 0, 0, 0);
			iv2 = (UpdatableImageView) findViewById(R.id.imageViewFoto2);
			ImageView emptyImage=(ImageView)findViewById(R.id.imageView3);

			RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams) iv1.getLayoutParams();
			RelativeLayout.LayoutParams ps2 = (RelativeLayout.LayoutParams) iv2.getLayoutParams();
			LayoutParams empyMsgPs=(LayoutParams) info.getLayoutParams(); 
			
			setPadding(2, 2, 2, 2);
			
			// The tiers test the full display width. Worked values: 720 gives width 360 and a side
			// of (int)(1.25*360/3)=150; 480 gives 240 and (int)(1.15*240/3)=92; 320 gives 160 and
			// (int)(160/3.5)=45; 240 gives 120 and 120/4=30.
			if (width * 2 >= 720) {
				ps.width = (int)(1.25 * (double)width / 3);
				ps.height = (int)(1.25 * (double)width / 3);
				ps2.width = (int)(1.25 * (double)width / 3);
				ps2.height = (int)(1.25 * (double)width / 3);
			} else if (width * 2 >= 480) {
				ps.width = (int)(1.15 * (double)width / 3);
				ps.height = (int)(1.15 * (double)width / 3);
				ps2.width = (int)(1.15 * (double)width / 3);
				ps2.height = (int)(1.15 * (double)width / 3);
			} else if (width * 2 >= 320) {
				ps.width = (int)(width / 3.5);
				ps.height = (int)(width / 3.5);
				ps2.width = (int)(width / 3.5);
				ps2.height = (int)(width / 3.5);			
			} else {
				ps.width = width / 4;
				ps.height =  width / 4;
				ps2.width = width / 4;
				ps2.height =  width / 4;
			}
			
			// Stored before the music widening below, so Utils.getHomeThumbW/H stay square; the
			// photo and video helpers size their framed inset from this width.
			Utils.setHomeThumbSize(ps.width, ps.height);

		
		SharedPreferences prefs=context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		// The stored default collection id, "0" when absent, lets an own-grid tile rename its
		// default album.
		String defId=prefs.getString("defaultCollectionID", "0");
			
		int emptyWidth;
		int emptyHeight;

			// Music tiles widen iv1 only, because ps2 is a separate object: a side of 150 becomes
			// 150*5/4-6=181 wide by 150 high.
			if(position==2){
				ps.width=ps.height*5/4-6;
			}
			iv1.setLayoutParams(ps);
			iv2.setLayoutParams(ps2);
			
			// The placeholder image copies iv1's final size, so on music tiles it is widened too.
			emptyWidth=ps.width;
			emptyHeight=ps.height;
			
			RelativeLayout.LayoutParams emptyLp=(RelativeLayout.LayoutParams)emptyImage.getLayoutParams();
			emptyLp.width=emptyWidth;
			emptyLp.height=emptyHeight;
			emptyImage.setLayoutParams(emptyLp);

			if (position == 0) {
	        	title.setBackgroundResource(R.drawable.title_foto);
	        	emptyImage.setImageResource(R.drawable.my_foto_empty);

	        	// No map at all. With isError, the 'no photo uploaded' text matches a friend or
	        	// own grid; without it, the subtitle is set but made INVISIBLE, so it still takes
	        	// its layout space. In both cases the thumbnails are removed and the placeholder
	        	// is shown.
	        	if(thumbData==null){
	        		if(isError){
	        			if(isFriendGrid){
	        				info.setText(context.getString(R.string.no_photo_uploaded_friend_txt));
	        			}else{
	        				info.setText(context.getString(R.string.no_photo_uploaded_txt));
	        			}

	        		}else {
	        			info.setText(context.getString(R.string.home_foto_subtitle));
	        			info.setVisibility(View.INVISIBLE);
	        		}
	        		
	    			info.setLayoutParams(empyMsgPs);
	        		
	        		iv1.setVisibility(View.GONE);
					iv2.setVisibility(View.GONE);
					emptyImage.setVisibility(View.VISIBLE);
	        	}else{
					ArrayList<FileElem> photoData=thumbData.get(new Integer(position));

						// Only the first element supplies the caption, and only the first two
						// supply thumbnails.
						if(photoData!=null && photoData.size()>0){
		        			emptyImage.setVisibility(View.GONE);
							String date=photoData.get(0).getDate();

								// The server date has a 'T' between date and time; replacing it
								// with a space makes it fit this pattern with a numeric zone. The
								// parsed instant is reformatted as day/month/year in the device's
								// default time zone. On ParseException the raw string is shown
								// unchanged.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
								 SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
							 	try {
									Date d=format.parse(date.replace("T", " "));
									date=format2.format(d);
								} catch (ParseException e) {
									e.printStackTrace();
								}

							String tit=photoData.get(0).getAlbumTitle();
							
							// Friend grids rename an album whose title matches the default folder
							// name (ignoring case); own grids rename the album whose getMaps()
							// equals the stored default collection id.
							if(isFriendGrid){
								String defaultName=context.getString(R.string.default_folder_name);
								if(defaultName.equalsIgnoreCase(tit)){
									tit=context.getString(R.string.default_foto_name);
								}
							}else {
								if(defId.equals(photoData.get(0).getMaps())){
									tit=context.getString(R.string.default_foto_name);
								}
							}

		        			// Capitalizes the first letter and puts the date on a second line; the
		        			// title must be non-empty, since substring(0, 1) is taken.
		        			info.setText(tit.substring(0, 1).toUpperCase()+tit.substring(1)+"\n" + date);
		        			
		        			String url1=photoData.get(0).getThumbnail();
		        			
		        			// Registering before getCover means a load that is notified later
		        			// still reaches update. The registration is undone below when every
		        			// needed cover was already cached.
		        			GalleryImageSingleton.getInstance().addObserver(this);
		    				
		        			Drawable d1 = GalleryImageSingleton.getInstance().getCover(url1);
		        			// Counts covers drawn at once; when it equals the number of thumbnails
		        			// needed, no URL is pending and the observer is removed.
		        			int tempCount=0;
		    		        if (d1 != null) {
		    		          
		    		        		Utils.log("CloudHomeView: FOTO - d1.w="+ d1.getIntrinsicWidth() + " d1.h="+ d1.getIntrinsicHeight());
		    		        		Utils.log("CloudHomeView: FOTO - iv1.w="+ Utils.getHomeThumbW() + " iv1.h="+ Utils.getHomeThumbW());
		    		        		iv1.setImageBitmap(resizeDrawablePhoto(d1, Utils.getHomeThumbW(), Utils.getHomeThumbH()));
		    		        		tempCount++;
		    		        		
		    		        } else {
		    		        	// Parked URL: update will draw it into iv1 with photo framing,
		    		        	// since initData sets no tag on iv1 for photos.
		    		        	synchronized (this) {
		    						urlList[0]= url1;
		    					}
		    		        }
		        			
		        			if(photoData.size()>1){
			        			String url2=photoData.get(1).getThumbnail();
			        			
			        			Drawable d2 = GalleryImageSingleton.getInstance().getCover(url2);
			    		        if (d2 != null) {
			    		        	Utils.log("CloudHomeView: FOTO - d2.w="+ d2.getIntrinsicWidth() + " d2.h="+ d2.getIntrinsicHeight());
			    		        	Utils.log("CloudHomeView: FOTO - iv2.w="+ Utils.getHomeThumbW() + " iv2.h="+ Utils.getHomeThumbW());
			    		        	iv2.setImageBitmap(resizeDrawablePhoto(d2, Utils.getHomeThumbW(), Utils.getHomeThumbH()));
			    		        	tempCount++;
			    		        } else {
			    		        	synchronized (this) {
			    						urlList[1]= url2;
			    		        	}
			    		        }
			    		        
			    		        // With only one of two covers cached the observer stays, because
			    		        // the other slot still holds a URL.
			    		        if(tempCount==2){
			    		        	GalleryImageSingleton.getInstance().deleteObserver(this);
			    		        }
		        			}else{
		        				// A single item hides iv2 but keeps its space; the observer is
		        				// dropped only if that one cover was already drawn.
		        				iv2.setVisibility(View.INVISIBLE);
		        				
		        				if(tempCount==1)
		        					GalleryImageSingleton.getInstance().deleteObserver(this);
		        			}
		
		        		}else{
		        			// An empty or missing list for this position shows the placeholder and
		        			// the 'nothing uploaded' text whatever isError says.
		        			info.setLayoutParams(empyMsgPs);
		        			iv1.setVisibility(View.GONE);
							iv2.setVisibility(View.GONE);
							emptyImage.setVisibility(View.VISIBLE);
							if(isFriendGrid){
								info.setText(context.getString(R.string.no_photo_uploaded_friend_txt));
	        				}else{
	        					info.setText(context.getString(R.string.no_photo_uploaded_txt));
	        				}
		        		}

				}

	        	this.setBackgroundResource(R.drawable.tile_bg);
	        } else if (position == 1) {
	        	title.setBackgroundResource(R.drawable.title_video);
	        	emptyImage.setImageResource(R.drawable.my_video_empty);
	        	// Videos use only iv1; iv2 is hidden after this branch in every case.
	        	if(thumbData==null){
	        		info.setLayoutParams(empyMsgPs);
	        		iv1.setVisibility(View.GONE);
					emptyImage.setVisibility(View.VISIBLE);
	        		if(isError){
	        			if(isFriendGrid){
	        				info.setText(context.getString(R.string.no_video_uploaded_friend_txt));
	        			}else{
	        				info.setText(context.getString(R.string.no_video_uploaded_txt));
	        			}
	        		}else{
	        			info.setText(context.getString(R.string.home_video_subtitle));
	        			info.setVisibility(View.INVISIBLE);
	        		}
	        	}else{
					ArrayList<FileElem> videoData=thumbData.get(new Integer(position));

					if(videoData!=null && videoData.size()>0){
						emptyImage.setVisibility(View.GONE);
		        		String date=videoData.get(0).getDate();
		        		String tit=videoData.get(0).getAlbumTitle();

						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
						SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
						try {
							Date d=format.parse(date.replace("T", " "));
							date=format2.format(d);
						} catch (ParseException e) {
							e.printStackTrace();
						}


						if(isFriendGrid){
							String defaultName=context.getString(R.string.default_folder_name);
							if(defaultName.equalsIgnoreCase(tit)){
								tit=context.getString(R.string.default_video_name);
							}
						}else {
							if(defId.equals(videoData.get(0).getMaps())){
								tit=context.getString(R.string.default_video_name);
							}
						}

						info.setText(tit.substring(0, 1).toUpperCase()+tit.substring(1)+"\n" + date);
	        			
	        			String url1=videoData.get(0).getThumbnail();
	        			
	        			// As for photos, this view listens only while its single cover is pending.
	        			GalleryImageSingleton.getInstance().addObserver(this);	
	        			Drawable d1 = GalleryImageSingleton.getInstance().getCover(url1);
	    		        if (d1 != null) {
	    		          
	    		        	iv1.setImageBitmap(resizeDrawableVideo(d1, Utils.getHomeThumbW(), Utils.getHomeThumbH()));

    		        		GalleryImageSingleton.getInstance().deleteObserver(this);
	    		        } else {
    						// Tag 1 makes update frame the late cover with the play overlay
    						// through resizeDrawableVideo.
    						iv1.setTag(new Integer(1));
	    		        	synchronized (this) {
	    		        		urlList[0]= url1;
	    		        	}
	    		        }
					
						}else {
							info.setLayoutParams(empyMsgPs);
							iv1.setVisibility(View.GONE);
							emptyImage.setVisibility(View.VISIBLE);
							if(isFriendGrid){
								info.setText(context.getString(R.string.no_video_uploaded_friend_txt));
							}else{
								info.setText(context.getString(R.string.no_video_uploaded_txt));
							}
						}
					}

				this.iv2.setVisibility(View.GONE);
	        	this.setBackgroundResource(R.drawable.tile_bg);
	        } else if (position == 2) {
	        	title.setBackgroundResource(R.drawable.title_musica);
	        	emptyImage.setImageResource(R.drawable.my_music_empty);
	        	// The album frame is set as iv1's background. It is cleared whenever a composed
	        	// bitmap is set, because resizeDrawableMusic already paints that frame.
	        	iv1.setBackgroundResource(R.drawable.album_thumb_big);
	        	iv1.setPadding(0, 3, 3, 2);
	        	if(thumbData==null){
	        		if(isError){
	        			if(isFriendGrid)
	        				info.setText(context.getString(R.string.no_music_uploaded_friend_txt));
	        			else
	        				info.setText(context.getString(R.string.no_music_uploaded_txt));
	        		}else {
	        			info.setText(context.getString(R.string.home_music_subtitle));
	        			info.setVisibility(View.INVISIBLE);
	        		}
	        		
	    			info.setLayoutParams(empyMsgPs);
					iv1.setVisibility(View.GONE);
					emptyImage.setVisibility(View.VISIBLE);
	        	}else{
	        		
	        		ArrayList<FileElem> audioData=thumbData.get(new Integer(position));
	        		
	        		if(audioData!=null && audioData.size()>0){
	        			
	        			emptyImage.setVisibility(View.GONE);
		        		
						String date=audioData.get(0).getDate();
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
						SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
					 	try {
							Date d=format.parse(date.replace("T", " "));
							date=format2.format(d);
						} catch (ParseException e) {
							e.printStackTrace();
						}
				        			
					 	String tit=audioData.get(0).getAlbumTitle();
						
						if(isFriendGrid){
							String defaultName=context.getString(R.string.default_folder_name);
							if(defaultName.equalsIgnoreCase(tit)){
								tit=context.getString(R.string.default_music_name);
							}
						}else {
							if(defId.equals(audioData.get(0).getMaps())){
								tit=context.getString(R.string.default_music_name);
							}
						}
								        			
		        			info.setText(tit.substring(0, 1).toUpperCase()+tit.substring(1)+"\n"+date);
		        		
			        			
		        			// Music reads getAlbumThumb rather than getThumbnail.
		        			String url1=audioData.get(0).getAlbumThumb();

		        			// A title equal to the default music name uses the bundled thumb and
		        			// never registers. A null url1 leaves iv1 showing only its frame
		        			// background.
		        			if(tit.equalsIgnoreCase(context.getString(R.string.default_music_name))){
		        				Drawable d = context.getResources().getDrawable(R.drawable.thumb_default_music);
		        				iv1.setBackgroundResource(0);
		        				iv1.setImageBitmap(resizeDrawableMusic(d));
		        			}else if(url1!=null){
		        				GalleryImageSingleton.getInstance().addObserver(this);	
		        				Drawable d1 = GalleryImageSingleton.getInstance().getCover(url1);
		    		        if (d1 != null) {

    		        			iv1.setBackgroundResource(0);
    		        			iv1.setImageBitmap(resizeDrawableMusic(d1));
    		        			
		    					GalleryImageSingleton.getInstance().deleteObserver(this);
		    		        } else {
	    						// Tag 2 routes the late cover to resizeDrawableMusic in update.
	    						iv1.setTag(new Integer(2));
		    		        	synchronized (this) {
		    		        		urlList[0]= url1;
		    		        	}
		    		        }
		        			}
		    		        
	        		}else{
	        			info.setLayoutParams(empyMsgPs);
						iv1.setVisibility(View.GONE);
						emptyImage.setVisibility(View.VISIBLE);
						if(isFriendGrid){
							info.setText(context.getString(R.string.no_music_uploaded_friend_txt));
						}else{
							info.setText(context.getString(R.string.no_music_uploaded_txt));
						}
	        		}

	        	}

				this.iv2.setVisibility(View.GONE);
	        	
	        	this.setBackgroundResource(R.drawable.tile_bg);
	        } else {

	        	title.setBackgroundResource(R.drawable.home_doc_title);
	        	emptyImage.setImageResource(R.drawable.my_doc_empty);

	        	iv1.setVisibility(View.VISIBLE);
	        	
	        	if(thumbData==null){
	        		if(isError){
	        				info.setText(context.getString(R.string.no_docs_uploaded_txt));
	        		}else {
	        			info.setText(context.getString(R.string.home_music_subtitle));
	        			info.setVisibility(View.INVISIBLE);
	        		}
	        		
	    			info.setLayoutParams(empyMsgPs);
					iv1.setVisibility(View.GONE);
					emptyImage.setVisibility(View.VISIBLE);
	        	}else{
					ArrayList<FileElem> docData=thumbData.get(new Integer(position));

					if(docData!=null && docData.size()>0){
	        			emptyImage.setVisibility(View.GONE);
		        		String date=docData.get(0).getDate();

						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
						SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
						try {
							Date d=format.parse(date.replace("T", " "));
							date=format2.format(d);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					
							String tit=docData.get(0).getAlbumTitle();

							if(isFriendGrid){
								String defaultName=context.getString(R.string.default_folder_name);
								if(defaultName.equalsIgnoreCase(tit)){
									tit=context.getString(R.string.default_doc_name);
								}
							}else {
								if(defId.equals(docData.get(0).getMaps())){
									tit=context.getString(R.string.default_doc_name);
								}
							}

							info.setText(tit.substring(0, 1).toUpperCase()+tit.substring(1)+"\n" + date);
	        			
	        			// Documents never load remote covers; a non-empty list always shows this
	        			// fixed icon.
	        			int resource_id = R.drawable.file_h;
	        			iv1.setImageResource(resource_id);
					}else {
						info.setLayoutParams(empyMsgPs);
						iv1.setVisibility(View.GONE);
						emptyImage.setVisibility(View.VISIBLE);
						info.setText(context.getString(R.string.no_docs_uploaded_txt));
					}
				}

				this.iv2.setVisibility(View.GONE);
	        	
	        	this.setBackgroundResource(R.drawable.tile_bg);
	        }
		  
	 }


	/**
	 * Receives a GalleryImageBean for a loaded image from GalleryImageSingleton. Beans with a null
	 * drawable, or with a URL not parked in urlList, are ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		
		Utils.log("CloudHomeView: update");
		
		GalleryImageBean bean=(GalleryImageBean)data;
		String key=bean.getUrl();
		Drawable d=bean.getDrawable();
		if(d!=null){
			UpdatableImageView iv=null;
			synchronized (this) {
				// The slot is cleared inside the lock, so a second notification for the same URL
				// finds no match and does not redraw.
				if(key.equals(urlList[0])){
					iv=iv1;
					urlList[0]=null;
				}else if(key.equals(urlList[1])){
					iv=iv2;
					urlList[1]=null;
				}
			}
			
			if(iv!=null){
				// A URL equal to userPhotoUrl gets the avatar framing whatever the view's tag is.
				if(key.equals(userPhotoUrl)){
					iv.setImageBitmap(setPerMePhoto(d));

				}else{
					Bitmap finBm=null;
					// tag marks the tile type: 1 = video, 2 = music, none = photo
					Integer i=(Integer) iv.getTag();
					// Tag 0 is framed as a photo, like an untagged view. Any exception while
					// composing a photo or video bitmap is swallowed and leaves finBm null, so
					// setImageBitmap then clears the view.
					if(i!=null){
						if(i.intValue()==2){
							finBm=resizeDrawableMusic(d);
							iv.setBackgroundResource(0);
						}else if(i.intValue()<2){
							try{
								if(i.intValue()==0){
									Utils.log("CloudHomeView: FOTO (update)- d1.w="+ d.getIntrinsicWidth() + " d1.h="+ d.getIntrinsicHeight());
				    		        Utils.log("CloudHomeView: FOTO (update)- iv1.w="+ Utils.getHomeThumbW() + " iv1.h="+ Utils.getHomeThumbW());
				    		        finBm=resizeDrawablePhoto(d, Utils.getHomeThumbW(), Utils.getHomeThumbH());
								}
								if(i.intValue()==1){
									finBm=resizeDrawableVideo(d, Utils.getHomeThumbW(),Utils.getHomeThumbH());
								}
							}catch (Exception o) {
							}
						}
					}else{
						Utils.log("CloudHomeView: FOTO (update)- d1.w="+ d.getIntrinsicWidth() + " d1.h="+ d.getIntrinsicHeight());
		        		Utils.log("CloudHomeView: FOTO (update)- iv1.w="+ Utils.getHomeThumbW() + " iv1.h="+ Utils.getHomeThumbW());
						finBm=resizeDrawablePhoto(d, Utils.getHomeThumbW(), Utils.getHomeThumbH());
					}
					iv.setImageBitmap(finBm);
				}
			}
			

			
			// Once both slots are empty no more images are expected, and the view stops listening.
			if(urlList[0]==null && urlList[1]==null){
				Utils.log("homeView Updated all files");
				GalleryImageSingleton.getInstance().deleteObserver(this);
			}
	       
		}
		
	}
	/**
	 * Composes a video cover in three layers: thumbnail_bg scaled to newWidth by newHeight, the
	 * cover resized to a square inset, and the play overlay. Returns null if anything throws, for
	 * example when the Drawable is not a BitmapDrawable.
	 */
	private Bitmap resizeDrawableVideo(Drawable d, int newWidth, int newHeight) {
		
		Utils.log("resizeDrawableVideo");
		
		Bitmap finalBitmap=null;
		
		try{
			int frame=Utils.getHomeThumbF();
			Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
			Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
			Bitmap front = Bitmap.createScaledBitmap(front9, newWidth, newHeight, false);
			finalBitmap = Bitmap.createBitmap(newWidth, newHeight,Bitmap.Config.ARGB_8888);
			Canvas kanvasi = new Canvas(finalBitmap);

			// Example: newWidth 150 and frame 5 give a 140x140 inset drawn at (5, 5). The inset
			// uses the width for both sides, so the target is expected to be square.
			int resize2WH=newWidth-(frame*2);

			Bitmap pick=Utils.resizeBitmap(bitmapOrg, resize2WH, resize2WH);

			kanvasi.drawBitmap(front, 0, 0, null);
			kanvasi.drawBitmap(pick, (float)frame, (float)frame, null);
			
			Bitmap bm1=TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.playvideo_overlay_home);
			Bitmap bm;
			// An overlay no wider than the tile keeps its own size; a wider one is stretched to
			// the full tile, which makes its offset 0.
			if(bm1.getWidth() <= newWidth){
				bm=bm1;
			}else{
				bm=Bitmap.createScaledBitmap(bm1, newWidth, newHeight, false);
			}

			// The same offset is used for x and y, which centres the overlay when both it and the
			// tile are square: a 60-pixel overlay on a 150 tile lands at (45, 45).
			int ovXY=(newWidth-bm.getWidth())/2;
			
			kanvasi.drawBitmap(bm, ovXY, ovXY, null);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return finalBitmap;

}
	
	/**
	 * Same framing as resizeDrawableVideo without the overlay; on failure it logs and returns
	 * null.
	 */
	private Bitmap resizeDrawablePhoto(Drawable d, int newWidth, int newHeight) {
		 
		Utils.log("resizeDrawablePhoto");
		
		Bitmap finalBitmap=null;

		try{
			Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
			int frame=Utils.getHomeThumbF();

			Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
			Bitmap front = Bitmap.createScaledBitmap(front9, newWidth, newHeight, false);
						
			finalBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			Canvas kanvasi = new Canvas(finalBitmap);

			int resize2WH=newWidth-(frame*2);

			Bitmap pick=Utils.resizeBitmap(bitmapOrg, resize2WH, resize2WH);

			kanvasi.drawBitmap(front, 0, 0, null);
			kanvasi.drawBitmap(pick, (float)frame, (float)frame, null);
		}catch(Exception e){
			
			Utils.log("resizeDrawablePhoto exception");
			e.printStackTrace();
		}

		return finalBitmap;
	}

	/**
	 * Builds a fixed 130x114 album image: album_thumb_big at the origin, with the cover resized to
	 * 102x101 and drawn at (18, 6). It does not use the iv1 size computed in initData.
	 */
	private Bitmap resizeDrawableMusic(Drawable d) {
		Utils.log("resizeDrawableMusic");

		Bitmap finalBitmap;
		float density=context.getResources().getDisplayMetrics().density;
		
		try{
			
			Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
			Bitmap back = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.album_thumb_big);
		  
			Bitmap pick=Utils.resizeBitmap(bitmapOrg, 102, 101);
			 
			finalBitmap = Bitmap.createBitmap(130, 114,Bitmap.Config.ARGB_8888);
			Canvas kanvasi = new Canvas(finalBitmap);
						
			kanvasi.drawBitmap(back, 0, 0, null);
			kanvasi.drawBitmap(pick, 18, 6, null);
			
			
			// Small screens halve the result to 65x57; both remaining branches keep 130x114.
			if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL){  //small
				finalBitmap=Bitmap.createScaledBitmap(finalBitmap, 65, 57, true);
			}else if( (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && density<=1){ //medium
				finalBitmap=Bitmap.createScaledBitmap(finalBitmap, 130, 114, true);
			}else{
				finalBitmap=Bitmap.createScaledBitmap(finalBitmap, 130, 114, true);
			}
		}catch(Exception e){
			// On any failure, such as a Drawable that is not a BitmapDrawable, a bundled album
			// thumb for the same screen-size tier is decoded instead.
			if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL){  //small
				finalBitmap=TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.album_thumb_small);
			}else if( (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL && density<=1){ //medium
				finalBitmap=TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.album_thumb_medium);
			}else{
				finalBitmap=TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.album_thumb);
			}
		}
		
		return finalBitmap;

}
	
	/**
	 * Framed default avatar used when setPerMePhoto fails. The side is 2*frame plus 256 when
	 * Utils.density exceeds 1.5, otherwise plus 128; with frame 5 that gives 266 or 138. If
	 * composing throws, the unframed perme_thumb is returned.
	 */
	private Bitmap loadDefaultContactPhoto(){
		 
		 Utils.log("loadDefaultContactPhoto()");
		Bitmap bitmap;
		
		try{
			Bitmap front9 = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_bg);
			int frame=Utils.getHomeThumbF();
			
			if(Utils.density>1.5){
				int finalWH=frame*2+256;
				Bitmap front = Bitmap.createScaledBitmap(front9, finalWH, finalWH, false);
				bitmap = Bitmap.createBitmap(finalWH, finalWH, Bitmap.Config.ARGB_8888);
				Canvas kanvasi = new Canvas(bitmap);

				Bitmap pick=TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.perme_thumb);
				pick=Bitmap.createScaledBitmap(pick, 256, 256, false);

				kanvasi.drawBitmap(front, 0, 0, null);
				kanvasi.drawBitmap(pick, (float)frame, (float)frame, null);
				
			}else{
				int finalWH=frame*2+128;
				Bitmap front = Bitmap.createScaledBitmap(front9, finalWH, finalWH, false);
				bitmap = Bitmap.createBitmap(finalWH, finalWH, Bitmap.Config.ARGB_8888);
				Canvas kanvasi = new Canvas(bitmap);

				Bitmap pick=TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.perme_thumb);
				pick=Bitmap.createScaledBitmap(pick, 128, 128, false);

				kanvasi.drawBitmap(front, 0, 0, null);
				kanvasi.drawBitmap(pick, (float)frame, (float)frame, null);
				
			}
			
		
		}catch(Exception e){
			e.printStackTrace();
			bitmap=TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.perme_thumb);
		}
		
		return bitmap;
	}
	 /**
	  * Frames the user's photo the way resizeDrawablePhoto does, using getHomeThumbW for both
	  * sides so the result is square. Any exception falls back to loadDefaultContactPhoto.
	  */
	 private Bitmap setPerMePhoto(Drawable drawable) {

		 Bitmap finalBitmap;
	       		
		        try {
		        	Bitmap avatar_cover = ((BitmapDrawable) drawable).getBitmap();
		        	
		        	int width=Utils.getHomeThumbW();
		        	int height=Utils.getHomeThumbW();
		        	int frame=Utils.getHomeThumbF();

					Bitmap front = Bitmap.createScaledBitmap(TimCloudBitmapFactory.decodeResource(context.getResources(),
							R.drawable.thumbnail_bg), width, height, false);
							
					finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas kanvasi = new Canvas(finalBitmap);

					int resize2WH=width-(frame*2);

					Bitmap pick=Utils.resizeBitmap(avatar_cover, resize2WH, resize2WH);

					kanvasi.drawBitmap(front, 0, 0, null);
					kanvasi.drawBitmap(pick, (float)frame, (float)frame, null);
					
				} catch (Exception e) {
					e.printStackTrace();
					Utils.log("Error: Avatar_friend_cover set to null");
					finalBitmap=loadDefaultContactPhoto();
				}

	        return finalBitmap;
}
}
