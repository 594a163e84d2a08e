/*
 * Feeds a list view with contact rows, built either from an array of names (shown with placeholder
 * status and picture from Dummy) or from a sorted copy of a contact list. Both constructors build
 * a sorted map from each uppercase first letter to the first position where it appears, then copy
 * its keys in order into the sections array. The section-indexer methods and each row's letter
 * label read these two structures. Which source is used depends on whether data is non-null, which
 * getCount and getView both check.
 */
package it.ixdevex.timcloud.tablet.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.tablet.Dummy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class Friend_ListAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Names from the array constructor; left null by the list constructor.
     */
    private String[] mList;
    /**
     * Sorted copy of the contact list; null for the array constructor, which makes getCount and
     * getView fall back to mList.
     */
    private ArrayList<ContactElem> data;
    private Context mContext;
    
    /**
     * Distinct uppercase first letters in ascending order; a section number is an index into this
     * array.
     */
    private String[] sections;
    /**
     * Letter to first position where it appears; TreeMap keeps keys ascending, so section numbers
     * follow letter order.
     */
    private TreeMap<String, Integer> positionForSection;

    /**
     * costruttore da array di stringhe
     */
    public Friend_ListAdapter(Context c, String[] arr) {
        mContext = c;
        mList = arr;
        
    	positionForSection = new TreeMap<String, Integer>();
    	
        // The array is taken in its given order, so a letter keeps the position where it first
        // appears. E.g. {"bob","anna","bea"} maps B to 0 and A to 1, while sections becomes [A,
        // B].
        for(int x = 0, size = mList.length; x < size; x++) {
			String ch = mList[x].substring(0,1).toUpperCase();
			if(!positionForSection.containsKey(ch)) {
				positionForSection.put(ch, x);
			}
		}
        
        Set<String> sectionLetters = positionForSection.keySet();       
        sections = new String[sectionLetters.size()]; 
        sectionLetters.toArray(sections); 
    }
    
    /**
     * Positions refer to the sorted copy, so they match the rows getView draws.
     */
    public ContactElem getContactElem(int position) {
        return data.get(position);
    }

    /**
     * costruttore da lista
     */
    public Friend_ListAdapter(Context c, ArrayList<ContactElem> list) {
        mContext = c;
        data = new ArrayList<ContactElem>(list);
        // Sorts the copy in ContactElem's natural ordering, leaving the caller's list untouched,
        // before positions are recorded so they match the rows shown.
        Collections.sort(data);

        positionForSection = new TreeMap<String, Integer>();
        
    	for(int x = 0, size = data.size(); x < size; x++) {
			String ch = data.get(x).getNome().substring(0,1).toUpperCase();
			if(!positionForSection.containsKey(ch)) {
				positionForSection.put(ch, x);
			}
		}
        Set<String> sectionLetters = positionForSection.keySet();       
        sections = new String[sectionLetters.size()]; 
        sectionLetters.toArray(sections); 
        
    }

    public int getCount() {
         // Uses the contact list when present, otherwise the name array.
         return data != null ? data.size() : mList.length;
    }

    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int position) {
         return 0;
     }

    public View getView(int position, View view, ViewGroup parent) {

         RelativeLayout v;
         // Reuses a recycled row when given; the cast relies on the layout's root being a
         // RelativeLayout.
         if (view == null) {
              LayoutInflater li = LayoutInflater.from(mContext);
              v = (RelativeLayout) li.inflate(R.layout.t_friend_detail, parent, false);
         }  else {
              v = (RelativeLayout) view;
         }

         if(data != null ){
              ContactElem elem = data.get(position);

              TextView t_status = (TextView) v.findViewById(R.id.status);
              t_status.setText(elem.getStatus());

              ImageView i_picture = (ImageView) v.findViewById(R.id.picture);
              i_picture.setImageBitmap(elem.loadImg(false));

              TextView t_name = (TextView) v.findViewById(R.id.name);
              t_name.setText(elem.getNome());
        } else {
             //dummy
             TextView t_status = (TextView) v.findViewById(R.id.status);
             t_status.setText(Dummy.getStatus());

             ImageView i_picture = (ImageView) v.findViewById(R.id.picture);
             i_picture.setImageResource(Dummy.getPicture());

             TextView t_name = (TextView) v.findViewById(R.id.name);
             t_name.setText(mList[position]);
        }

       //testo solo se sta in posizione utile
        TextView t_index = (TextView) v.findViewById(R.id.index);

       // The letter is shown only on the row that starts its section; INVISIBLE rather than GONE
       // keeps the label's space, so row height stays the same.
       String section = getSectionIfIsFirstInSection(position);
       if(section != null) {
           	t_index.setText(section);
           	t_index.setVisibility(View.VISIBLE);
       }else {
           	t_index.setVisibility(View.INVISIBLE);
       }

    return v;
   }

    /**
     * Walks sections in order and stops once a section starts past position. E.g. with starts A=0
     * and B=3, position 3 returns "B" and position 2 returns null.
     */
    private String getSectionIfIsFirstInSection(final int position) {
		for(int section = 0; section < sections.length; section++) {
			int index = positionForSection.get(sections[section]);
			if(index == position) {
				return sections[section];
			} else if(index > position) {
				break;
			}
		}
		return null;
	}

    /**
     * The section number indexes sections directly; a value outside its range throws.
     */
    public int getPositionForSection(int section) {
		return positionForSection.get(sections[section]);
	}

	/**
	 * Scans from the last section down and returns the first whose start is at or before position.
	 * E.g. with starts A=0, B=3, C=7, position 5 gives 1 (B); if no start qualifies the loop ends
	 * at -1.
	 */
	public int getSectionForPosition(int position) {
		int section = sections.length - 1;
		for(; section >= 0; section--) {
			int index = positionForSection.get(sections[section]);
			if(index <= position) {
				break;
			}
		}
		return section;
	}

	public Object[] getSections() {
		return sections;
	}
}
