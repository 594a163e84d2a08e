package it.ixdevex.timcloud.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import it.ixdevex.timcloud.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extends the friend list adapter to provide a header row before each
 * alphabetical section of the list.
 */
public class Friend_ListAdapterAlphabetized extends Friend_ListAdapter implements SectionIndexer {
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_COUNT = 2;
	/**
	 * Section number → list position of that section's header row, once the constructor has
	 * finished.
	 */
	private Map<Integer, Integer> sectionToPosition;
	/**
	 * Section number → number of headers placed before it, which is also its index in
	 * usedSectionNumbers.
	 */
	private Map<Integer, Integer> sectionToOffset;
	/**
	 * Section numbers that have at least one item, in ascending order.
	 */
	private int[] usedSectionNumbers;
	private Context mContext;

	public Friend_ListAdapterAlphabetized(Context c, String[] lista) {
		super(c, lista);
		// populate section -> position mapping
		mContext = c;
		sectionToPosition = new TreeMap<Integer, Integer>();
		sectionToOffset = new HashMap<Integer, Integer>();

		// number of items in the underlying list
		int count = super.getCount();
		// traverse the items in reverse order so the positions
		// correspond to the start positions of each section
		for (int i = count - 1; i >= 0; --i) {
			int sectionNumber = super.getSectionForPosition(i);
			sectionToPosition.put(sectionNumber, i);
		}

		// populate sectionToOffset map and usedSectionNumbers array
		usedSectionNumbers = new int[sectionToPosition.keySet().size()];
		int currentOffset = 0;
		for (Integer sectionNumber : sectionToPosition.keySet()) {
			sectionToOffset.put(sectionNumber, currentOffset);
			usedSectionNumbers[currentOffset] = sectionNumber;
			++currentOffset;
		}

		// Shifts each section start down by the headers inserted above it. Example: starts 0 and 3
		// become headers at 0 and 4, with items at rows 1–3.
		for (Integer sectionNumber : sectionToPosition.keySet()) {
			int correctIndex = sectionToPosition.get(sectionNumber);
			sectionToPosition.put(sectionNumber, correctIndex + sectionToOffset.get(sectionNumber));
		}
	}

	public int getCount() {
		// Adds one header row per used section. An empty list shows no headers.
		return super.getCount() != 0 ? (super.getCount() + usedSectionNumbers.length) : 0;
	}

	public Object getItem(int position) {
		if (getItemViewType(position) == TYPE_NORMAL) {
			// Removes the section's own header and all earlier ones from the position. Example:
			// row 5 in the second section (offset 1) maps to item 3.
			int childPosition = position - (sectionToOffset.get(getSectionForPosition(position)) + 1);
			return super.getItem(childPosition);
		} else {
			return null;
		}
	}

	public int getPositionForSection(int sectionIndex) {
		if (!sectionToOffset.containsKey(sectionIndex)) {
			// Find the closest section that's >= the requested index.
			int i = 0, maxLength = usedSectionNumbers.length;
			while (i < maxLength && sectionIndex > usedSectionNumbers[i]) {
				++i;
			}

			// No used section is at or after sectionIndex.
			if (i == maxLength) {
				// Cannot find an appropriate section, so just return the last
				// position in the list.
				return getCount();
			}

			// Mapping not preserved, so return the value of the closest section
			// that did map correctly.
			int position = super.getPositionForSection(usedSectionNumbers[i]);
			return position + sectionToOffset.get(usedSectionNumbers[i]);
		} else {
			int position = super.getPositionForSection(sectionIndex);
			return position + sectionToOffset.get(sectionIndex);
		}
	}

	public int getSectionForPosition(int position) {
		int i = 0, maxLength = usedSectionNumbers.length;
		// Header positions rise with section number, so the last header at or before position
		// gives the section.
		while (i < maxLength && position >= sectionToPosition.get(usedSectionNumbers[i])) {
			++i;
		}

		return usedSectionNumbers[i - 1];
	}

	public Object[] getSections() {
		return super.getSections();
	}

	public int getItemViewType(int position) {
		// A row is a header exactly when it sits at its own section's header position.
		return position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER : TYPE_NORMAL;
	}

	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View returnedView;
		if (getItemViewType(position) == TYPE_HEADER) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.t_friend_details_header, parent, false);
			}
			((TextView) convertView.findViewById(R.id.header)).setText((String) getSections()[getSectionForPosition(position)]);
			returnedView = convertView;
		} else {
			// Maps the row to the underlying item index, as in getItem.
			int childPosition = position - (sectionToOffset.get(getSectionForPosition(position)) + 1);
			returnedView = super.getView(childPosition, convertView, parent);
		}

		return returnedView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected or clicked.
		return getItemViewType(position) != TYPE_HEADER;
	}
}
