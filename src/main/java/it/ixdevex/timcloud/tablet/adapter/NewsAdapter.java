/*
 * Renders a list of news-feed entries (NewsElem) as NewsView rows, each one inflated from a layout
 * and bound to text, icons, thumbnails and click handlers chosen by the entry's event code and
 * object type. getView either builds a new row or reuses a recycled one by swapping in the entry
 * and running initData again. Clicks and long clicks go back to the WhatsNew fragment, often only
 * once a cover animation has ended. Each row registers itself on its entry with setView, so
 * bitmaps can later be pushed through updateImage and updateContact. Those two methods post to the
 * main looper and apply a bitmap only if its URL still matches the row's current entry.
 */
package it.ixdevex.timcloud.tablet.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import it.ixdevex.timcloud.tablet.WhatsNew;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.ImageMultiUpdatableViewInterface;

import java.util.ArrayList;

/**
 * Keeps its own reference to the list it hands to ArrayAdapter, and both getView and getCount
 * index that list directly.
 */
public class NewsAdapter extends ArrayAdapter<NewsElem>{
	
	/**
	 * The same list instance that was passed to the superclass constructor.
	 */
	private ArrayList<NewsElem> items;
	private Context context;
	/**
	 * Receives every navigation action triggered from a row; the constructor parameter named
	 * activity is stored here.
	 */
	private WhatsNew fragment;
		
	/**
	 * textViewResourceId only reaches the superclass, because getView builds NewsView rows itself
	 * and never asks ArrayAdapter for a view.
	 */
	public NewsAdapter(Context context, WhatsNew activity, int textViewResourceId, ArrayList<NewsElem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
            this.fragment = activity;
    }
	
	/**
	 * A null convertView gets a new NewsView, whose constructor inflates and binds it. Otherwise
	 * the recycled view is cast, given the new entry and rebound by initData, which resets
	 * listeners and visibilities left over from the previous entry. Any exception is caught, and
	 * the method returns whatever v holds at that moment.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewsElem o = items.get(position);
		NewsView v=null;			
		try{
			if (convertView == null) {
				v = new NewsView(o);					
			} else {
				v = (NewsView) convertView;
				v.setNewsElem(o);
				v.initData();
			}
		}catch(Exception e){;}
		return v;
	}
	
	/**
	 * Reports the size of the field list rather than asking the superclass.
	 */
	@Override
	public int getCount() {        
        return items.size();
	}
	
	/**
	 * The MIME-like type is checked first, by substring, in this order: image, video, audio, html,
	 * pdf. Only when it matches none of these is ext consulted: by prefix for doc, xls and ppt, so
	 * "docx" matches, and case-insensitively exact for zip, rar and apk. A null type returns the
	 * generic file icon without looking at ext. Example: type "application/zip" with ext "zip"
	 * gives the zip icon, while type "text/html" gives the html icon even if ext is "doc". An
	 * uppercase "DOC" fails startsWith and stays the generic icon.
	 */
	public int getDocumentIcon(String ext,String type){
		int resource_id=R.drawable.file;

		if(type!=null){
			if(type.contains("image")){		
				resource_id = R.drawable.immagine;
			}else if(type.contains("video")){		
				resource_id = R.drawable.video;
			}else if(type.contains("audio")){		
				resource_id = R.drawable.audio;
			}else if(type.contains("html")){	
				resource_id = R.drawable.html;
			}else if(type.contains("pdf")){	
				resource_id = R.drawable.pdf;
			}else{
				if(ext != null){
					if(ext.startsWith("doc")){
						resource_id = R.drawable.doc;
					}else if(ext.startsWith("xls")){
						resource_id = R.drawable.xls;
					}else if(ext.startsWith("ppt")){	
						resource_id = R.drawable.ppt;
					}else if(ext.equalsIgnoreCase("zip")){	
						resource_id = R.drawable.zip;
					}else if(ext.equalsIgnoreCase("rar")){	
						resource_id = R.drawable.rar;
					}else if(ext.equalsIgnoreCase("apk")){	
						resource_id = R.drawable.apk;
					}
				}
			}
		}
		return resource_id;
	}
	
	/**
	 * Inner class, so it reads the adapter's context and fragment; the interface lets bitmaps be
	 * delivered to it after binding.
	 */
	public class NewsView extends LinearLayout implements ImageMultiUpdatableViewInterface{
        
		private NewsElem newsElem;
		/**
		 * Description text longer than this many characters is cut to this length and "..." is
		 * appended.
		 */
		private final static int MAX_LEN_COMMENT = 150;
		
		/**
		 * The layout is inflated into this LinearLayout before initData runs, so every
		 * findViewById inside initData resolves.
		 */
		public NewsView(NewsElem newsElem) {
			super(NewsAdapter.this.context);
			this.newsElem = newsElem;
		    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    inflater.inflate(R.layout.t_view_news, this);
			initData();
		}
		
		/**
		 * Because rows are recycled, this method starts by clearing part of the previous entry's
		 * state. It hides the dislike box and the status text, and removes the row click listener
		 * and the main cover's long-click listener; the branches below then install the handlers
		 * that the new entry needs.
		 */
		public void initData(){
			
			ImageView fotoContatto = (ImageView) findViewById(R.id.foto_contatto);
			ImageView whatsNewType = (ImageView) findViewById(R.id.whatsNewType);
			TextView nomeContatto = (TextView) findViewById(R.id.nome_contatto);
			final TextView nomeContatto2 = (TextView) findViewById(R.id.nome_contatto2);
			TextView to_contact = (TextView) findViewById(R.id.to_contact);
			TextView nomeContattoFullSize = (TextView) findViewById(R.id.nome_contatto_fullsize);
			TextView descrizione = (TextView) findViewById(R.id.descrizione);
			TextView descrizione2 = (TextView) findViewById(R.id.descrizione2);
			final ImageView thumbCover = (ImageView) findViewById(R.id.thumbCover);
			TextView tempo_fa = (TextView) findViewById(R.id.tempo_fa);
			ImageView videoOverlay = (ImageView) findViewById(R.id.video_overlay);	
			LinearLayout whatsNewDontLike = (LinearLayout) findViewById(R.id.whatsNewDontLike);	
			
			whatsNewDontLike.setVisibility(View.GONE);
			
			final ImageView thumbCover1 = (ImageView) findViewById(R.id.thumbCover1);
			final ImageView thumbCover2 = (ImageView) findViewById(R.id.thumbCover2);
			ImageView videoOverlay1 = (ImageView) findViewById(R.id.video_overlay1);
			ImageView videoOverlay2 = (ImageView) findViewById(R.id.video_overlay2);
			TextView status = (TextView) findViewById(R.id.status);
			status.setVisibility(View.GONE);
			
			// Event codes compared below are "F", "S", "L", "N" and "L/N". Object types are "i",
			// "a", "v", "d", "s", plus the "r"-prefixed collection forms "ri", "ra", "rv" and
			// "rd".
			final String event = newsElem.getTipoEvento();
			this.setOnClickListener(null);
			this.setClickable(false);
			thumbCover.setOnLongClickListener(null);
			
			// For an "F" event the main cover opens the sender's contact through openItemFriend,
			// which animates it because it is an ImageView.
			if(event!=null && event.equals("F")){
				
				thumbCover.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						openItemFriend(v);
					}
				});
				
			}else if(event!=null && (event.equals("S") || (event.equals("L/N") && "s".equalsIgnoreCase(newsElem.getTipoOggetto())))){
				
				// The whole row becomes clickable for a status event ("S", passing true) or for a
				// like/dislike on a status ("L/N" on type "s", passing false).
				this.setOnClickListener(new OnClickListener(){
					@Override
			        public void onClick(View arg0) {
						if(event.equals("S"))
							fragment.openFriendModStatus(newsElem,true);
						else 
							fragment.openFriendModStatus(newsElem,false);
			        }
				});
				
			}else{
				
				// The name is a TextView, so openItemFriend opens the contact immediately, without
				// animation.
				nomeContatto.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						openItemFriend(v);
					}
				});
				
				// The second name label holds the owner's name and opens the owner's contact,
				// found by owner id, rather than the sender's contact.
				nomeContatto2.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						String userId=newsElem.getIdProprietario();
						ContactElem contactElem = DetailMode.getContactFromId(userId);
						fragment.openFriend(contactElem);
					}
				});
				
				// The fragment is called only in onAnimationEnd, so the cover animation plays out
				// first. The main cover passes false as openOnlyFolder, while both secondary
				// covers pass true.
				thumbCover.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						AnimatorSet anim = Utils.getCoverAnimation(thumbCover);
						anim.addListener(new AnimatorListenerAdapter() {
				            @Override
				            public void onAnimationEnd(Animator animation) {
								openItem(false);
				            }				        
				        });
						anim.start();
					}
				});
				
				thumbCover1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						AnimatorSet anim = Utils.getCoverAnimation(thumbCover1);
						anim.addListener(new AnimatorListenerAdapter() {
				            @Override
				            public void onAnimationEnd(Animator animation) {
								openItem(true);
				            }				        
				        });
						anim.start();
					}
				});
				
				thumbCover2.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						
						AnimatorSet anim = Utils.getCoverAnimation(thumbCover2);
						anim.addListener(new AnimatorListenerAdapter() {
				            @Override
				            public void onAnimationEnd(Animator animation) {
								openItem(true);
				            }				        
				        });
						anim.start();
					}
				});
				
				// Documents and document collections get no long-click handler. All other objects
				// forward a long click to the fragment and return true, which consumes the event
				// so no click follows it.
				if("rd".equalsIgnoreCase(newsElem.getTipoOggetto()) || "d".equalsIgnoreCase(newsElem.getTipoOggetto())){
					thumbCover.setOnLongClickListener(null);
				}else{
					thumbCover.setOnLongClickListener(new OnLongClickListener() {
					    @Override
					    public boolean onLongClick(View arg0) {
					    	longClickItem();	
					        return true;
					    }
					});
				}
			}
			
			// The contact photo and the full-size name open the sender's contact on every event
			// type, whatever branch ran above.
			fotoContatto.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					openItemFriend(v);
				}
			});
			
			nomeContattoFullSize.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					openItemFriend(v);
				}
			});
			
			// All binding runs inside one try block, so an exception stops binding at that step
			// and leaves the remaining widgets as they were.
			try{					
				
				// Registers this row on the entry so the update callbacks below can reach it;
				// finalize clears the registration.
				newsElem.setView(this);
				
				String userId=newsElem.getIdProprietario();
				String nomeProprietario = DetailMode.getContactNameFromId(context, userId);
				fotoContatto.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				if(event!=null && event.equals("F"))
					newsElem.setFotoContattoChangeEvent(true);
				fotoContatto.setImageBitmap(newsElem.getPhotoContatto());
				
				// Both texts stay empty unless the event is "L/N" or "N", and they are rendered
				// through Html.fromHtml further down.
				String likeTxt = "";
				String notLikeTxt = "";
				
				// Example: likeCount 3 on type "i" builds "A <b>name</b> e altre 2 persone è
				// piaciuta questa foto di <b>owner</b>". With a count of 1 nothing is added after
				// the name, except that the dislike text gets " non ".
				if(event!=null && (event.equals("L/N") || event.equals("N"))){
					nomeContatto.setText(newsElem.getNomeCognome());
					nomeContatto2.setText(nomeProprietario);
					nomeContatto.setVisibility(View.GONE);
					nomeContatto2.setVisibility(View.GONE);
					to_contact.setVisibility(View.GONE);
					nomeContattoFullSize.setVisibility(View.GONE);
					
					int cc;
					
					if(newsElem.getLikeCount()>0){
						likeTxt = "A <b>"+newsElem.getNomeCognome()+"</b> ";
						cc = newsElem.getLikeCount() - 1;
						if(cc>0){
					       if(cc == 1)
					    	   likeTxt += "e a un'altra persona ";
					       else
					    	   likeTxt += "e altre "+cc+" persone ";
					   }
					}
					
					if(newsElem.getNotLikeCount()>0){
						notLikeTxt = "A <b>"+newsElem.getNomeCognomeNotLike()+"</b> ";
						cc = newsElem.getNotLikeCount() - 1;
						if(cc>0){
						   if(cc == 1)
							   notLikeTxt += "e a un'altra persona non ";
						   else
							   notLikeTxt += "e altre "+cc+" persone non ";
						}else{
							notLikeTxt += " non ";
						}
					}
			    	
			    	// Any type starting with "r" takes the collection wording before the
			    	// single-type checks run; an unrecognized type adds no object phrase, only the
			    	// " di owner" suffix.
			    	if(newsElem.getTipoOggetto() != null && newsElem.getTipoOggetto().toLowerCase().startsWith("r")){
			    		likeTxt+="è piaciuta questa raccolta";
			    		notLikeTxt+="è piaciuta questa raccolta";
			    	}else if("i".equalsIgnoreCase(newsElem.getTipoOggetto())){
			    		likeTxt+="è piaciuta questa foto";
			    		notLikeTxt+="è piaciuta questa foto";
			    	}else if("a".equalsIgnoreCase(newsElem.getTipoOggetto())){
			    		likeTxt+="è piaciuta questa canzone";
			    		notLikeTxt+="è piaciuta questa canzone";
			    	}else if("v".equalsIgnoreCase(newsElem.getTipoOggetto())){
			    		likeTxt+="è piaciuto questo video";
			    		notLikeTxt+="è piaciuto questo video";
			    	}else if("d".equalsIgnoreCase(newsElem.getTipoOggetto())){
			    		likeTxt+="è piaciuto questo documento";
			    		notLikeTxt+="è piaciuto questo documento";
			    	}else if("s".equalsIgnoreCase(newsElem.getTipoOggetto())){
			    		likeTxt+="è piaciuto il nuovo status";
			    		notLikeTxt+="è piaciuto il nuovo status";
			    	}
			    	
			    	likeTxt+=" di <b>"+nomeProprietario+"</b>";
			    	notLikeTxt+=" di <b>"+nomeProprietario+"</b>";
				}else{
					nomeContattoFullSize.setText(newsElem.getNomeCognome());
					nomeContattoFullSize.setVisibility(View.VISIBLE);
					nomeContatto.setVisibility(View.GONE);
					nomeContatto2.setVisibility(View.GONE);
					to_contact.setVisibility(View.GONE);
				}
			
				// "S" shows the quoted status and hides the main cover only when a status exists.
				// "F" shows the user's new photo in the main cover. Both hide the secondary covers
				// and every video overlay.
				if(event!=null && (event.equals("S") || event.equals("F"))){
										
					whatsNewType.setBackgroundResource(R.drawable.whatsnew_update_icon);			

					if(event.equals("S")){
						descrizione.setText(R.string.t_whatsnewactivity_status);
						if(newsElem.getStatus()!=null){
							status.setVisibility(View.VISIBLE);
							status.setText("\""+newsElem.getStatus()+"\"");	
							thumbCover.setVisibility(View.GONE);
						}

					}else{
						descrizione.setText(R.string.t_whatsnewactivity_user_photo);
						
						// The entry's contact photo URL is replaced by its user photo URL, and the
						// cover then shows the bitmap returned by loadPhotoUser.
						newsElem.setPhotoContattoUrl(newsElem.getFotoUtente());
						thumbCover.setImageBitmap(newsElem.loadPhotoUser());
						thumbCover.setVisibility(View.VISIBLE);
						thumbCover1.setVisibility(View.GONE);
						thumbCover2.setVisibility(View.GONE);
					}
					tempo_fa.setText(Utils.getTimeStringFromUpload(newsElem.getTimestamp()));
					videoOverlay.setVisibility(View.GONE);
					thumbCover1.setVisibility(View.GONE);
					thumbCover2.setVisibility(View.GONE);
					videoOverlay1.setVisibility(View.GONE);
					videoOverlay2.setVisibility(View.GONE);
					
				}else{
									
					descrizione.setVisibility(View.VISIBLE);
			  		thumbCover.setVisibility(View.VISIBLE);
			  		
			  		// The type value selects the default album name further down: 0 photo, 1
			  		// video, 2 music, 3 document, which also covers status and unknown objects.
			  		int type=0;
			  		String tipoContent,plurTipoContent;
			  		// For each media kind, like/dislike events get a fixed Italian phrase and
			  		// leave the type icon unchanged, while upload events set the matching upload
			  		// icon and a string resource. The plural label always comes from resources.
			  		if(newsElem.getTipoOggetto()!=null && (newsElem.getTipoOggetto().equalsIgnoreCase("i") || newsElem.getTipoOggetto().equalsIgnoreCase("ri"))){
			  				
			  			if(event!=null && (event.equals("L") || event.equals("N") || event.equals("L/N"))){
			  				tipoContent = "questa foto";
			  			}else{
			  				whatsNewType.setBackgroundResource(R.drawable.whatsnew_photoup_icon);
			  				tipoContent = context.getString(R.string.whatsnewactivity_nuovaFoto);
			  			}
						plurTipoContent = context.getString(R.string.whatsnewactivity_nuoveFoto);
			  			type=0;
			  		}else if(newsElem.getTipoOggetto() != null && (newsElem.getTipoOggetto().equalsIgnoreCase("a") || newsElem.getTipoOggetto().equalsIgnoreCase("ra"))){
			  			
			  			if(event!=null && (event.equals("L") || event.equals("N") || event.equals("L/N"))){
			  				tipoContent = "questa canzone";
			  			}else{
			  				whatsNewType.setBackgroundResource(R.drawable.whatsnew_musicup_icon);
			  				tipoContent = context.getString(R.string.whatsnewactivity_nuovaCanzone);
			  			}
			  			plurTipoContent = context.getString(R.string.whatsnewactivity_nuoveCanzoni);
			  			type=2;
			  		}else if(newsElem.getTipoOggetto() != null && (newsElem.getTipoOggetto().equalsIgnoreCase("v") || newsElem.getTipoOggetto().equalsIgnoreCase("rv"))){
			  			
			  			if(event!=null && (event.equals("L") || event.equals("N") || event.equals("L/N"))){
			  				tipoContent = "questo video";  			
			  			}else{
			  				whatsNewType.setBackgroundResource(R.drawable.whatsnew_videoup_icon);
			  				tipoContent = context.getString(R.string.whatsnewactivity_nuovoVideo);
			  			}
			  			plurTipoContent = context.getString(R.string.whatsnewactivity_nuoviVideo);
			  			type=1;
			  		}else if(newsElem.getTipoOggetto() != null && (newsElem.getTipoOggetto().equalsIgnoreCase("d") || newsElem.getTipoOggetto().equalsIgnoreCase("rd"))){
			  			
			  			if(event!=null && (event.equals("L") || event.equals("N") || event.equals("L/N"))){
			  				tipoContent = "questo documento";
			  			}else{
			  				whatsNewType.setBackgroundResource(R.drawable.whatsnew_docup_icon);
			  				tipoContent = context.getString(R.string.whatsnewactivity_nuovoDocumento);
			  			}
			  			plurTipoContent = context.getString(R.string.whatsnewactivity_nuoviDocumenti);
			  			type=3;
			  		}else{
			  			// Status and unknown objects hide the main cover and its overlay, leave
			  			// the plural label empty, and show the quoted status when one exists.
			  			if(event!=null && (event.equals("L") || event.equals("N") || event.equals("L/N")))
			  				tipoContent = "lo status";
			  			else
			  				tipoContent = context.getString(R.string.whatsnewactivity_nuovoDocumento);
			  			plurTipoContent = "";
			  			type=3;
			  			thumbCover.setVisibility(View.GONE);
			  			videoOverlay.setVisibility(View.GONE);
			  			
						if(newsElem.getStatus()!=null){
							status.setVisibility(View.VISIBLE);
				  			status.setText("\""+newsElem.getStatus()+"\"");
						}
			  		}
			  		
			  		// Collections replace the singular label with a collection-specific string,
			  		// and like events replace it again with the "this collection" string.
			  		if(newsElem.getTipoOggetto()!=null && newsElem.getTipoOggetto().toLowerCase().startsWith("r")){
			    		if(newsElem.getTipoOggetto().equalsIgnoreCase("ra")){
			    			tipoContent = context.getString(R.string.whatsnewactivity_nuovaRaccoltaAudio);
				    	}else if(newsElem.getTipoOggetto().equalsIgnoreCase("ri")){
				    		tipoContent = context.getString(R.string.whatsnewactivity_nuovaRaccoltaFoto);
				    	}else if(newsElem.getTipoOggetto().equalsIgnoreCase("rv")){
				    		tipoContent = context.getString(R.string.whatsnewactivity_nuovaRaccoltaVideo);
				    	}else if(newsElem.getTipoOggetto().equalsIgnoreCase("rd")){
				    		tipoContent = context.getString(R.string.whatsnewactivity_nuovaRaccoltaDocumenti);
				    	}
			    			
			    		if(event!=null && (event.equals("L") || event.equals("N") || event.equals("L/N"))) 
			    			tipoContent = context.getString(R.string.whatsnewactivity_questaRaccolta);
			    	}

			  		// An album carrying the default folder name is renamed by type, and the new
			  		// name is written back into the entry itself, not only onto the screen.
			  		if(newsElem.getNomealbum() != null && newsElem.getNomealbum().equalsIgnoreCase(context.getString(R.string.default_folder_name))){
			  			if(type==0){
			  				newsElem.setNomealbum(context.getString(R.string.default_foto_name));
			  			}else if(type==1){
			  				newsElem.setNomealbum(context.getString(R.string.default_video_name));
			  			}else if(type==2){
			  				newsElem.setNomealbum(context.getString(R.string.default_music_name));
			  			}else if(type==3){
			  				newsElem.setNomealbum(context.getString(R.string.default_doc_name));
			  			}
			  		}
			  		
			  		// "N" shows the dislike icon and text. "L/N" shows the like icon and text, and
			  		// adds the dislike line in the second box only when notLikeCount is above
			  		// zero.
			  		if(event!=null && (event.equals("L/N") || event.equals("N"))){
			  			
			  			descrizione.setMaxLines(4);
			  			
			  			if(event.equals("L")){
			  				whatsNewType.setBackgroundResource(R.drawable.whatsnew_likeit_icon);
			  				descrizione.setText(Html.fromHtml(likeTxt));
			  			}else if(event.equals("N")){
			  				whatsNewType.setBackgroundResource(R.drawable.whatsnew_dontlikeit_icon);
				    		descrizione.setText(Html.fromHtml(notLikeTxt));
			  			}else{//like and not
			  				whatsNewType.setBackgroundResource(R.drawable.whatsnew_likeit_icon);
			  				descrizione.setText(Html.fromHtml(likeTxt));
			  				if(newsElem.getNotLikeCount()>0){
			  					descrizione2.setText(Html.fromHtml(notLikeTxt));
			  					whatsNewDontLike.setVisibility(View.VISIBLE);
			  				}else{
			  					whatsNewDontLike.setVisibility(View.GONE);
			  				}
			  			}
			  		}else{
			  			
			  			// The count arrives as a string and only "1" picks the singular label.
			  			// Example: count "3", type "v", album "A" gives "Ha caricato <b>3 </b>"
			  			// followed by the plural video string and ' in "<b>A</b>"'. Collections
			  			// omit the album part. Clicking the description opens the item with
			  			// openOnlyFolder true.
			  			if("1".equals(newsElem.getNumeroContenuti())){
			  				if(newsElem.getTipoOggetto()!=null && newsElem.getTipoOggetto().toLowerCase().startsWith("r")){
			  					descrizione.setText(Html.fromHtml("Ha caricato <b>1 "+tipoContent+"</b>"));
			  				}else{
			  					descrizione.setText(Html.fromHtml("Ha caricato <b>1 "+tipoContent+"</b> in \"<b>"+newsElem.getNomealbum()+"</b>\""));
			  				}
			  			}else{
			  				
			  				if(newsElem.getTipoOggetto()!=null && newsElem.getTipoOggetto().toLowerCase().startsWith("r")){
			  					descrizione.setText(Html.fromHtml("Ha caricato <b>"+newsElem.getNumeroContenuti()+" "+plurTipoContent+"</b>"));
			  				}else{
			  					descrizione.setText(Html.fromHtml("Ha caricato <b>"+newsElem.getNumeroContenuti()+" "+plurTipoContent+"</b> in \"<b>"+newsElem.getNomealbum()+"</b>\""));
			  				}
			  			}
			  			
			  			descrizione.setClickable(true);
			  					descrizione.setOnClickListener(new View.OnClickListener(){
			  						@Override	
			  					public void onClick(View v){							
			  						openItem(true);						
			  							}
			  				});
			  		}
			  		
			  		
			  		tempo_fa.setText(Utils.getTimeStringFromUpload(newsElem.getTimestamp()));
			  		// The video overlay appears only when the content type contains an uppercase
			  		// "V".
			  		if(newsElem.getTipoContenuto() != null && newsElem.getTipoContenuto().contains("V")){
			  			videoOverlay.setImageBitmap(newsElem.getOverlay());
			  			videoOverlay.setVisibility(View.VISIBLE);
			  		}else{
			  			videoOverlay.setVisibility(View.GONE);
			  		}
			  		
			  		// Collections use the collection description, and everything else uses the
			  		// content description. The text is trimmed, cut to 150 characters plus "..."
			  		// if longer, given an uppercase first letter and wrapped in quotes, so "nice
			  		// day" becomes "\"Nice day\"".
			  		if(newsElem.getDescrizioneRaccolta()!=null || newsElem.getDescrizioneContenuto()!=null){
					
			  			String textComment="";

			  			if("ra".equalsIgnoreCase(newsElem.getTipoOggetto()) || "rv".equalsIgnoreCase(newsElem.getTipoOggetto()) || "rd".equalsIgnoreCase(newsElem.getTipoOggetto()) || "ri".equalsIgnoreCase(newsElem.getTipoOggetto())){
			  				if(newsElem.getDescrizioneRaccolta()!=null){
			  					textComment = newsElem.getDescrizioneRaccolta().trim();
			  				}
			  			}else{
			  				if(newsElem.getDescrizioneContenuto()!=null){
			  					textComment = newsElem.getDescrizioneContenuto().trim();
			  				}
			  			}
			  			
			  			if(textComment.length() > 0){
			  				if(textComment.length() > MAX_LEN_COMMENT){
			  					textComment = textComment.substring(0,MAX_LEN_COMMENT) + "...";
			  				}
			  				textComment = textComment.substring(0,1).toUpperCase()+textComment.substring(1);
			  				textComment = "\"" + textComment + "\"";
			  			}
			  		}	
					
			  		// Each secondary cover is shown only when its thumbnail URL is set, and its
			  		// video overlay appears only for video collections ("rv").
			  		if(newsElem.getContentThumbnailUrl1()!=null){
			  			thumbCover1.setImageBitmap(newsElem.getCoverAlbum1());
			  			thumbCover1.setVisibility(View.VISIBLE);
			  			videoOverlay1.setVisibility("rv".equalsIgnoreCase(newsElem.getTipoOggetto()) ? View.VISIBLE:View.GONE);
			  		
			  		}else{
			  			thumbCover1.setVisibility(View.GONE);
			  		}
			  		
			  		if(newsElem.getContentThumbnailUrl2()!=null){
			  			thumbCover2.setImageBitmap(newsElem.getCoverAlbum2());
			  			thumbCover2.setVisibility(View.VISIBLE);
			  			videoOverlay2.setVisibility("rv".equalsIgnoreCase(newsElem.getTipoOggetto()) ? View.VISIBLE:View.GONE);
			  		}else{
			  			thumbCover2.setVisibility(View.GONE);
			  		}
			  	// The main cover's bitmap is set last, and only on this non-"S", non-"F" path.
			  	thumbCover.setImageBitmap(newsElem.getCoverAlbum());
				}
			}catch(Exception e){;}
			
		}

		/**
		 * Passes this row so the fragment can read the entry through getNewsElem.
		 */
		private void openItem(boolean openOnlyFolder){
			fragment.openItem(this, openOnlyFolder);
		}
		
		/**
		 * When no stored contact matches the sender id, one is built from the entry's name,
		 * contact value (passed twice), sender id and photo URL. An ImageView animates before the
		 * contact opens; a TextView opens it immediately; any other view does nothing.
		 */
		private void openItemFriend(View mView){
			
			ContactElem contactElem = DetailMode.getContactFromId(newsElem.getIdUtenteMitt());

	    	if(contactElem == null){
	    		contactElem = new ContactElem(context);
	    		contactElem.setData(newsElem.getNomeCognome(), newsElem.getContatto(), newsElem.getContatto(), newsElem.getIdUtenteMitt(), null, newsElem.getPhotoContattoUrl());
	        }
	    	
			final ContactElem fContactElem = contactElem;
		
			if(mView instanceof ImageView){
				ImageView fotoContatto = (ImageView) mView;
				AnimatorSet anim = Utils.getCoverAnimation(fotoContatto);
				anim.addListener(new AnimatorListenerAdapter() {
			            @Override
			            public void onAnimationEnd(Animator animation) {
			            	fragment.openFriend(fContactElem);
			            }				        
			    });
				anim.start();
				
			}else if(mView instanceof TextView){
				fragment.openFriend(fContactElem);
			}
			
		}
		
		private void longClickItem(){
			fragment.longClickItem(this);
		}
		
		/**
		 * Unregisters the row from its entry when the collector finalizes the view, which happens
		 * at no fixed time.
		 */
		@Override
		protected void finalize() throws Throwable {
			newsElem.setView(null);
			super.finalize();
		}

		/**
		 * The views are looked up on the calling thread, but bitmaps are applied only in a
		 * Runnable posted to the main looper, because Android views may only be changed there.
		 * Index 0 is the main cover, accepted if the URL equals the thumbnail, content thumbnail
		 * or user photo URL; 1 and 2 are the secondary covers. A URL mismatch drops bitmaps meant
		 * for an entry this recycled row no longer shows. A null bitmap or any other index is
		 * ignored.
		 */
		@Override
		public void updateImage(final Bitmap bitmap, int imageUpdate, final String url) {
			final ImageView imgW = (ImageView) findViewById(R.id.thumbCover);
			final ImageView imgW1 = (ImageView) findViewById(R.id.thumbCover1);
			final ImageView imgW2 = (ImageView) findViewById(R.id.thumbCover2);
			final int imageToUpdate=imageUpdate;
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable(){
				@Override
				public void run() {	
					if(bitmap!=null){
						if(imageToUpdate==0){
							if((newsElem.getThumbnailUrl()!=null && newsElem.getThumbnailUrl().equals(url)) || (newsElem.getContentThumbnailUrl()!=null && newsElem.getContentThumbnailUrl().equals(url)) || (newsElem.getFotoUtente()!=null && newsElem.getFotoUtente().equals(url)) )
								imgW.setImageBitmap(bitmap);
						}else if(imageToUpdate==1){
							if(newsElem.getContentThumbnailUrl1()!=null && newsElem.getContentThumbnailUrl1().equals(url))
								imgW1.setImageBitmap(bitmap);
						}else if(imageToUpdate==2){
							if(newsElem.getContentThumbnailUrl2()!=null && newsElem.getContentThumbnailUrl2().equals(url) && imgW2!=null)
								imgW2.setImageBitmap(bitmap);
						}
					}
				}					
			}
			);		
		}

		public NewsElem getNewsElem() {
			return newsElem;
		}

		/**
		 * Only swaps the entry; getView calls initData right after it to rebind the widgets.
		 */
		public void setNewsElem(NewsElem news) {
			newsElem = news;
		}

		/**
		 * Uses the same main-thread posting as updateImage, applying the contact photo only when
		 * the bitmap and the url are non-null and url equals the entry's current contact photo
		 * URL.
		 */
		@Override
		public void updateContact(final Bitmap photoContatto, final String url) {
			final ImageView imgW = (ImageView) findViewById(R.id.foto_contatto);
		
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable(){
				@Override
				public void run() {	
					if(photoContatto!=null && newsElem.getPhotoContattoUrl()!=null && (url != null) && newsElem.getPhotoContattoUrl().equals(url))
						imgW.setImageBitmap(photoContatto);
				}					
			});
			
		}
		
	}	
}
