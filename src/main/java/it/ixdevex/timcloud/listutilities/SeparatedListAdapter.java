/*
 * Flattens several child adapters into one list that puts a header row before each section's rows,
 * in the order the sections were added. getItem, getItemViewType and getView find a row the same
 * way: they subtract each section's size (its item count plus one header) from the position until
 * the position falls inside a section. Within a section, offset 0 is the header and offset n is
 * child item n-1. Header rows are hidden and disabled. Item rows reuse the child's view, and this
 * adapter then sets the section letter, the paddings, the cover image and the lock icon.
 */
package it.ixdevex.timcloud.listutilities;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.UpdatableImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {
	/**
	 * Keyed by section title. LinkedHashMap keeps insertion order, and every position walk relies
	 * on that order so section indices line up with the headers adapter.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<String,Adapter>();
    /**
     * Header titles in the same order as sections; getView reads the title for the i-th section it
     * walks past.
     */
    public final ArrayAdapter<String> headers;
    /**
     * Header rows are always type 0, so child view types are shifted to start at 1.
     */
    public final static int TYPE_SECTION_HEADER = 0;
    private Context appContext = null;
    /**
     * Static, so the letter size measured by any instance's pre-draw listener is shared by all
     * instances; only that listener in getView writes it.
     */
    protected static int letterlWidth = 0;
    protected static int letterHeight = 0;
    
    /**
     * The constructor sets both flags to true. hasPhoto controls cover download and visibility and
     * the title padding; hasLock controls the lock icon.
     */
    public boolean hasPhoto = false;
    public boolean hasLock = false;
 
    public SeparatedListAdapter(Context c) {
        this.appContext = c;
        headers = new ArrayAdapter<String>(c,R.layout.list_header);
        hasPhoto = true;
        hasLock = true;
    }
 
    /**
     * Appends to headers and sections together, so the order of calls defines the section order.
     */
    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }
 
    /**
     * Example: section A has 2 items and B has 3, so rows are 0 header A, 1-2 A, 3 header B, 4-6
     * B. For position 4, A's size 3 is subtracted, leaving 1, which returns B.getItem(0). A header
     * returns its title string; past the end returns null.
     */
    public Object getItem(int position) {
        for(String section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
 
            if(position == 0) return section;
            if(position < size) return adapter.getItem(position - 1);
 
            position -= size;
        }
        return null;
    }
 
    /**
     * Each section adds its items plus one header row; with no sections the count is 0.
     */
    public int getCount() {
        int total = 0;
        for(Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }
 
    @Override
    public int getViewTypeCount() {
        // One type for all headers plus the sum of every child's type count.
        int total = 1;
        for(Adapter adapter : this.sections.values()){
            total += adapter.getViewTypeCount();
        }
        return total;
    }
 
    @Override
    public int getItemViewType(int position) {
        // The offset grows by each earlier section's type count, so each child's types fall in
        // their own range. Example: if A has 2 types it gets 1-2, and B's type 0 becomes 3. Past
        // the end this returns -1.
        int type = 1;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
 
            if(position == 0) return TYPE_SECTION_HEADER;
            if(position < size) return type + adapter.getItemViewType(position - 1);
 
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }
 
    public boolean areAllItemsSelectable() { return false; }
 
    @Override
    public boolean isEnabled(int position) {
        // Only type 0 is disabled, so a position past the end (type -1) counts as enabled.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }
    
	@Override
	public long getItemId(int position) {
		// The id is the flat position, so ids shift whenever a section is added before a row.
		return position;
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Counts the sections passed so the header title index matches the section being drawn.
		int sectionnum = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) {
				// The header view is built and then set to GONE, so headers take no visible space;
				// the title is shown as the letter on the section's first item instead.
				View t = headers.getView(sectionnum, convertView, parent);
				t.setVisibility(View.GONE);
				return t;
			}
			if (position < size) {
				// The code below dereferences imageView1, imageView2, list_item_title and
				// list_header_title_letter without null checks, so every child layout must contain
				// them.
				View newView = adapter.getView(position - 1, convertView,
						parent);
				
				UpdatableImageView cover = (UpdatableImageView) newView.findViewById(R.id.imageView1);
				ImageView lock = (ImageView) newView.findViewById(R.id.imageView2);
				TextView nomeAlbum = (TextView) newView.findViewById(R.id.list_item_title);
				TextView letter = (TextView) newView.findViewById(R.id.list_header_title_letter);
				
				final TextView letterView = letter;
				ViewTreeObserver vto = letterView.getViewTreeObserver(); 
				// Runs once on the next draw: it stores the measured letter size in the statics,
				// then removes itself. Returning true lets the draw go on. A new listener is
				// registered every time a row is bound.
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
				    @Override 
				    public boolean onPreDraw() { 
				    	letterlWidth = letterView.getMeasuredWidth();
				    	letterHeight = letterView.getMeasuredHeight();
				    	letterView.getViewTreeObserver().removeOnPreDrawListener(this);
				        return true; 
				    } 
				});
				
				// Every item row gets its section title, but only the first row of the section
				// shows it.
				letter.setText(headers.getItem(sectionnum));
				
				// After earlier sections are subtracted, position 1 is the section's first item;
				// it shows the letter and uses larger top paddings to leave room above.
				if(position == 1) {
					letter.setVisibility(View.VISIBLE);
					int topImage = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, appContext.getResources().getDisplayMetrics());
					cover.setPadding(0, topImage, 0, 0);
					int topPadding=0;
					// Lock padding depends on exact pixel size: 121dp for 320x480, 94dp when wider
					// than 480 and taller than 800, otherwise 113dp. applyDimension converts dp by
					// density, e.g. 94dp at density 1.5 gives 141px.
					if ((appContext.getResources().getDisplayMetrics().widthPixels == 320) && (appContext.getResources().getDisplayMetrics().heightPixels == 480))
					{ topPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 121, appContext.getResources().getDisplayMetrics());
					}else if ((appContext.getResources().getDisplayMetrics().widthPixels > 480) && (appContext.getResources().getDisplayMetrics().heightPixels > 800))
						{ topPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 94, appContext.getResources().getDisplayMetrics());
					}
					else { topPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 113, appContext.getResources().getDisplayMetrics()); }
					lock.setPadding(0, topPadding, 0, 0);

					
					int leftPaddingName = 0;
					int topPaddingName = 0;
					// Without a photo the title sits 80dp down and 2dp in; with a photo it sits
					// 15dp in and 65dp down.
					if(!hasPhoto) {
						leftPaddingName = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, appContext.getResources().getDisplayMetrics());
						topPaddingName = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, appContext.getResources().getDisplayMetrics());
					} else {
						leftPaddingName = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, appContext.getResources().getDisplayMetrics());
						topPaddingName = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, appContext.getResources().getDisplayMetrics());					
					}
					nomeAlbum.setPadding(leftPaddingName, topPaddingName, 0, 0);
					
				} else {

					// INVISIBLE keeps the letter's space so photo rows stay aligned with the first
					// row; GONE collapses it when there is no photo.
					if(hasPhoto) {
						letter.setVisibility(View.INVISIBLE);
					} else {
						letter.setVisibility(View.GONE);						
					}
					// Same screen branches as the first row, but every value is 30dp smaller: 30dp
					// cover padding and 91, 64 or 83dp lock padding.
					int topImage = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, appContext.getResources().getDisplayMetrics());
					cover.setPadding(0, topImage, 0, 0);
					int topPadding=0;
					if ((appContext.getResources().getDisplayMetrics().widthPixels == 320) && (appContext.getResources().getDisplayMetrics().heightPixels == 480))
					{ topPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 91, appContext.getResources().getDisplayMetrics());
					}else if ((appContext.getResources().getDisplayMetrics().widthPixels > 480) && (appContext.getResources().getDisplayMetrics().heightPixels > 800))
					 { topPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, appContext.getResources().getDisplayMetrics());
					 }
					else { topPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 83, appContext.getResources().getDisplayMetrics()); }
					lock.setPadding(0, topPadding, 0, 0);	
					
					int topPaddingName = 0;
					int leftPaddingName = 0;
					if(!hasPhoto) {
						leftPaddingName = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, appContext.getResources().getDisplayMetrics());
						topPaddingName = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, appContext.getResources().getDisplayMetrics());
					} else {
						leftPaddingName = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, appContext.getResources().getDisplayMetrics());
						topPaddingName = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, appContext.getResources().getDisplayMetrics());					
					}
					
					nomeAlbum.setPadding(leftPaddingName, topPaddingName, 0, 0);
				}

				// The directory element is found by comparing the title text bound by the child
				// adapter with each element's toString; the first exact match wins.
				String name = nomeAlbum.getText().toString();
				Utils.log("SeparatedListAdapter: name=" + name + " position=" + position);
				DirectoryElem dir = null;

				ArrayList<DirectoryElem> directoryElem = Utils.getDirectoryData();
				for (int i = 0; i < directoryElem.size(); i++) {
					if (name.compareTo(directoryElem.get(i).toString()) == 0) {
						dir = directoryElem.get(i);
						// Attaches the cover view to the element; a download is started only when
						// photos are on.
						dir.setView(cover);
						if(hasPhoto) {
							dir.asyncDownloadCover();
						}
						break;
					}
				}
				
				// Shows whatever bitmap the element holds now. The cover is hidden when there is
				// no match or photos are off.
				if (dir != null && hasPhoto) {
					cover.setVisibility(View.VISIBLE);
					cover.setImageBitmap(dir.getCover());
				} else {					
					cover.setVisibility(View.GONE);
				}
				
				// The lock shows only when the visibility string is exactly "P". It stays hidden
				// when there is no match, the value is null, or hasLock is false.
				if(dir != null && dir.getVisibilita() != null && hasLock) {
					if(dir.getVisibilita().equals("P"))  {
						lock.setVisibility(View.VISIBLE);
					}
					else {
						lock.setVisibility(View.GONE);
					}
				} else {
					lock.setVisibility(View.GONE);
				}

				return newView;
			}
			position -= size;
			sectionnum++;

		}
		// Reached only when the position is past the last row.
		return null;

	}


    
}
