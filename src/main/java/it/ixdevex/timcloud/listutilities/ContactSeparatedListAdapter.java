/*
 * Backs a contact list that starts with a fixed block of circle rows and continues with lettered
 * sections of contacts. Positions below limit form that block: a titled row, one row per entry of
 * circleData, and an untitled separator row. Every later position is shifted by limit and walked
 * through the sections in insertion order, each section taking one hidden header row plus its
 * adapter's rows. getItem, getItemViewType, getView and the SectionIndexer methods all repeat this
 * walk, so updateData has to be called whenever the circle data changes to keep limit in step with
 * circleData.
 */
package it.ixdevex.timcloud.listutilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactSeparatedListAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Maps each section label to the adapter of its rows; the LinkedHashMap keeps insertion order,
	 * which every position walk relies on so that section indexes line up with the indexes in
	 * headers.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final ArrayAdapter<String> headers;
	LayoutInflater inflater;

	public final static int TYPE_SECTION_HEADER = 0;
	/**
	 * Running suffix number for duplicate names; it is never reset, so suffixes keep rising across
	 * calls to manageRepeatName.
	 */
	private int counter=0;
	private Context context;
	private ArrayList<ContactElem> data; 
	private List<CircleElem> circleData;
	/**
	 * Number of positions taken by the circle block; with three circles it is 5 (title at 0,
	 * circles at 1 to 3, separator at 4).
	 */
	private int limit;


	public ContactSeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
		
		// A copy of the singleton's contacts taken once here; getView matches drawn rows against
		// this copy, and updateData does not refresh it.
		data = new ArrayList<ContactElem>(ContactSingleton.getInstance().getData());
		
		circleData = Utils.getCircleData(); 
		
		// one title row before the circles and one separator row after them
		limit = circleData.size() + 2;
		
		this.context = context;
		
		inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Reloads the circles and recomputes limit; the contact copy and the sections stay as they
	 * are.
	 */
	public void updateData()
	{
		circleData = Utils.getCircleData();
		
		limit = circleData.size() + 2;
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	/**
	 * With limit 5 and sections A (2 items) then B (3 items), position 5 gives label A, 6 and 7
	 * the items of A, 8 label B, and 9 to 11 the items of B; positions 0 and 4 give an empty
	 * string and 1 to 3 the circle at position - 1.
	 */
	public Object getItem(int position) {

		if(position >= limit)
		{
			int pos = position - limit;
			
			for (Object section : this.sections.keySet()) {
				
				Adapter adapter = sections.get(section);
				
				int size = adapter.getCount() + 1;

				if (pos == 0)
					return (section);
				
				if (pos < size)
					return (adapter.getItem(pos - 1));

				pos -= size;
			}
			
			return null;
		}
		else
		{
			if(position == 0 || position == limit-1)
				return "";
			else
				return circleData.get(position-1);
		}
	}

	/**
	 * Section rows plus their headers plus the circle block; for the example above, 3 + 4 + 5 =
	 * 12.
	 */
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return total + limit;
	}

	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total + 2;
	}

	/**
	 * A section row gets 1, plus the summed view-type counts of earlier sections, plus the type
	 * from its own adapter, so types from different sections don't collide. In the circle block
	 * the title and separator rows report TYPE_SECTION_HEADER, which makes isEnabled reject them,
	 * while circle rows report -1 and stay enabled.
	 */
	public int getItemViewType(int position) {
		int type = 1;
		
		if(position >= limit)
		{
			int pos = position - limit;
			
			for (Object section : this.sections.keySet()) {
				Adapter adapter = this.sections.get(section);
				int size = adapter.getCount() + 1;
	
				if (pos == 0)
					return (TYPE_SECTION_HEADER);
				if (pos < size)
					return (type + adapter.getItemViewType(pos - 1));
	
				// otherwise jump into next section
				pos -= size;
				type += adapter.getViewTypeCount();
			}
			return -1;
		}
		else
		{
			if(position == 0 || position == limit-1)
				return 0;
			else
				return -1;
		}
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		Utils.log("ContactSeparatedListAdapter getView");

        View view = null;
                
		// Circle-block rows are inflated fresh on every call and ignore convertView.
		if(position < limit)
		{
			if (position == 0 || position == limit-1)
			{
				view = inflater.inflate(R.layout.friend_header_titles, null);
				
				TextView text = (TextView) view.findViewById (R.id.textView1);
				
				if(position == 0)
					text.setText("Gruppi");
				else
					text.setVisibility(View.GONE);					
			}
			else {
				view = inflater.inflate(R.layout.friend_dialog_line, null);
				ImageView imageView = (ImageView) view.findViewById (R.id.imageView1);
				imageView.setPadding((int)(15.0f*Utils.density), (int)(8.0f*Utils.density), (int)(5.0f*Utils.density), (int)(5.0f*Utils.density));
				TextView text = (TextView) view.findViewById (R.id.textView1);
				String nome = circleData.get(position-1).getNomeCerchia();
				
				text.setText(nome + " ("+circleData.get(position-1).getNumContatti()+ ")");
				// The icon is chosen by comparing the circle name, ignoring case, with the
				// localized names of the known groups; any other name gets the generic icon.
				if(nome.equalsIgnoreCase(context.getString(R.string.group_amici)))
					imageView.setImageResource(R.drawable.gr_amici_icn);
				else if(nome.equalsIgnoreCase(context.getString(R.string.group_famiglia)))
					imageView.setImageResource(R.drawable.gr_famiglia_icn);
				else if(nome.equalsIgnoreCase(context.getString(R.string.group_lavoro)))
					imageView.setImageResource(R.drawable.gr_lavoro_icn);
				else if(nome.equalsIgnoreCase(context.getString(R.string.group_conoscenti)))
					imageView.setImageResource(R.drawable.gr_conoscenti_icn);
				else
					imageView.setImageResource(R.drawable.gr_generico_icn);
			}
			
			
			return view;
		}
		
		else
		{
			// From here position counts from the first section header.
			position = position - limit;
			
			try {
				if (convertView != null)
				{
					// header views are not recycled as contact rows
					Class c = convertView.getClass();
					if (c == LinearLayout.class)
						convertView = null;
				}

				int sectionnum = 0;
				for (Object section : this.sections.keySet()) {

					Adapter adapter = sections.get(section);
					int size = adapter.getCount() + 1;

					// chek if position inside this section
					if (position == 0) {
						view = headers.getView(sectionnum, convertView, parent);
						// Section header rows are returned hidden, so a section's letter appears
						// only through its first contact.
						view.setVisibility(View.GONE);
						return view;
					}

					if (position < size) {
						// A null convertView makes the section adapter build a new row each time,
						// so the text read below is what it just drew.
						view = adapter.getView(position - 1, null, parent);

						TextView txtview = (TextView) view.findViewById(R.id.nome_contact);
						
						String nameFriend = txtview.getText().toString();
						
						ContactElem found = null;
						
						// The lookup stops at the first contact whose toString equals the drawn
						// text; duplicate names are suffixed first so later duplicates no longer
						// share that text.
						ArrayList<ContactElem> finalVec = manageRepeatName(data);
						
						for(int i=0;i<finalVec.size();i++)
						{
							ContactElem curr = finalVec.get(i);
							
							if(nameFriend.compareTo(curr.toString()) == 0)
							{
								found = curr;
								found.setOrderLetter(headers.getItem(sectionnum));
								
								// Only the first contact of a section (position 1, right after the
								// hidden header) is flagged to show its section letter.
								if(position == 1)
									found.setOrderVisible(true);
								else
									found.setOrderVisible(false);
								
								break;
							}
						}
						
						// A friend missing from the copy (the list was reloaded since) shows as drawn.
						return (View)(found != null ? found : adapter.getItem(position - 1));
					}

					// otherwise jump into next section
					position -= size;
					sectionnum++;
				}
			}
			catch(Exception ex)
			{
				return null;
			}
			
			return null;
		}
	}

	/**
	 * Compares every pair of contacts and, when a later one has the same toString as an earlier
	 * one, appends the next counter value in parentheses to the later one's name. The list is
	 * changed in place and returned itself, and the whole scan runs again for each contact row
	 * drawn.
	 */
	private ArrayList<ContactElem> manageRepeatName(ArrayList<ContactElem> data) {
		ArrayList<ContactElem> vec = data;
		
		for(int i=0;i<data.size();i++)
		{
			ContactElem curr = data.get(i);
			
			for(int a=i+1; a<data.size();a++)
			{
				ContactElem dat = data.get(a);
				if(curr.toString().equals(dat.toString()))
				{
					counter++;
					dat.setNome(dat.getNome() + "(" + counter +")");
					vec.set(a, dat);
				}
			}
		}
		
		return vec;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Starts after the circle block and adds each earlier section's size plus its header; in the
	 * example, section 1 maps to 5 + 3 = 8. An index past the last section gives the position just
	 * after all sections.
	 */
	public int getPositionForSection(int section) {
		// Iterate over the sections to find the list position of this
		// section
		int position = limit;
		int i = 0;
		
		for(Object obj : sections.keySet())
		{
			if(section == i)
				break;
			
			Adapter listAdapter = sections.get(obj);
			
			int itemCount = listAdapter.getCount() + 1;
			
			position += itemCount;
			
			i++;
		}
 
		return position;
	}

	/**
	 * For position 9 in the example pos is 4; section A spans 0 to 2 (0 + 3 <= 4, so the total
	 * becomes 3), then 3 + 4 > 4 stops in section 1. Positions in the circle block map to section
	 * 0, and a position past the end gives the section count.
	 */
	@Override
	public int getSectionForPosition(int position) {

		if(position >= limit)
		{
			int pos = position - limit;

			int totalItemCount = 0;
			int section = 0;
			for(Object obj : sections.keySet())
			{
				Adapter listAdapter = sections.get(obj);
				
				int itemCount = listAdapter.getCount() + 1;
				if (totalItemCount + itemCount <= pos) {
					totalItemCount += itemCount;
				} else {
					return section;
				}
				
				section++;
			}
			return section;
		}
		else
			return 0;
	}

	/**
	 * Section labels in the order they were added, matching the indexes used by
	 * getPositionForSection.
	 */
	@Override
	public Object[] getSections() {
		int sections = headers.getCount();

		String[] list = new String[sections];

		for (int i = 0; i < sections; i++) {
			String item = headers.getItem(i);
			list[i] = item;
		}

		return list;
	}

}
