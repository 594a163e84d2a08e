/*
 * Shows document albums as lettered sections, each one a hidden header row followed by the rows of
 * that section's adapter, walked in insertion order. getItem, getItemViewType and getView map a
 * flat position by subtracting each section's count plus one until it falls inside a section.
 * getView then restyles the album row the section adapter built: the first row of a section shows
 * the section letter and sits 30 dp lower than later rows. The album found by title in
 * Utils.getDirectoryData() receives the row's image view, and the row gets a public or private
 * icon. hasPhoto and hasLock change that layout and the icon choice.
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

public class DocumentSeparatedListAdapter extends BaseAdapter {

	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final ArrayAdapter<String> headers;
	/**
	 * Measured size of a letter label, written by the pre-draw listener in getView; being static,
	 * it is shared by every instance and holds the last label measured.
	 */
	protected static int letterlWidth;
	protected static int letterHeight;
	public final static int TYPE_SECTION_HEADER = 0;
	private Context appContext;
	/**
	 * When false, letters on non-first rows are GONE instead of INVISIBLE and titles use the
	 * no-photo padding; hasLock must be true for the private icon to appear. Both start true.
	 */
	public boolean hasPhoto;
	public boolean hasLock;


	public DocumentSeparatedListAdapter(Context context) {
		appContext = context;
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
		hasPhoto = true;
		hasLock = true;
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	/**
	 * With sections A (2 items) and B (1 item), position 0 gives label A, 1 and 2 the items of A,
	 * 3 label B, 4 the item of B, and 5 or more gives null.
	 */
	public Object getItem(int position) {

		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			// check if position inside this section
			if (position == 0)
				return (section);
			if (position < size)
				return (adapter.getItem(position - 1));
			// otherwise jump into next section
			position -= size;
		}
		return null;
	}

	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	/**
	 * For two sections whose adapters each have one view type the total is 3: headers, rows of A
	 * and rows of B.
	 */
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	/**
	 * In that example header rows get 0, rows of A 1 + 0 and rows of B 2 + 0; positions past the
	 * end get -1.
	 */
	public int getItemViewType(int position) {
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = this.sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0)
				return (TYPE_SECTION_HEADER);
			if (position < size)
				return (type + adapter.getItemViewType(position - 1));

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	/**
	 * Header rows are disabled, so only album rows can be selected.
	 */
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		int sectionnum = 0;
		View view = null;
		for (Object section : this.sections.keySet()) {

			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// chek if position inside this section
			if (position == 0) {
				view = headers.getView(sectionnum, convertView, parent);
				view.setVisibility(View.GONE);
				return view;
			}

			if (position < size) {
				// convertView is passed through, so a recycled row can still carry padding and
				// visibility from an earlier position; both branches below reset the letter
				// visibility and the image, lock and title padding.
				view = adapter.getView(position - 1, convertView, parent);
				UpdatableImageView imageView = (UpdatableImageView) view
						.findViewById(R.id.imageView1);
				ImageView imageViewLock = (ImageView) view
						.findViewById(R.id.imageView2);
				TextView itemTitle = (TextView) view
						.findViewById(R.id.list_item_title);
				TextView itemLetter = (TextView) view
						.findViewById(R.id.list_header_title_letter);

				// A listener is added on each call and stores the letter's measured size into the
				// static fields before the next draw, then removes itself. Returning true lets the
				// draw go ahead.
				ViewTreeObserver vto = itemLetter.getViewTreeObserver();
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						letterlWidth = itemLetter.getMeasuredWidth();
						letterHeight = itemLetter.getMeasuredHeight();
						itemLetter.getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
				});

				// Every row carries its section letter, but only the first row of the section
				// shows it.
				itemLetter.setText(headers.getItem(sectionnum));

				// Position 1 is the first row after the hidden header; its image and lock paddings
				// are 30 dp larger than on later rows (60 vs 30, and 121, 94 or 113 vs 91, 64 or
				// 83), leaving room for the visible letter.
				if (position == 1) {
					itemLetter.setVisibility(View.VISIBLE);
					int value = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 60, appContext
									.getResources().getDisplayMetrics());
					imageView.setPadding(0, value, 0, 0);

					int width = appContext.getResources().getDisplayMetrics().widthPixels;
					int height = appContext.getResources().getDisplayMetrics().heightPixels;

					// Screen size in pixels picks the lock padding: exactly 320 x 480 takes the
					// first value, wider than 480 and taller than 800 the second, and anything
					// else, including exactly 480 x 800, the third.
					if (width == 320 && height == 480) {
						value = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 121,
								appContext.getResources().getDisplayMetrics());
					} else if (width > 480 && height > 800) {
						value = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 94, appContext
										.getResources().getDisplayMetrics());
					} else {
						value = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 113, appContext
										.getResources().getDisplayMetrics());
					}

					imageViewLock.setPadding(0, value, 0, 0);
					// Without a photo the title sits almost at the left edge and lower down; with
					// a photo it keeps a 15 dp left inset.
					if(!hasPhoto)
					{
						value = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 2, appContext
										.getResources().getDisplayMetrics());
						int value1 = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 80, appContext
										.getResources().getDisplayMetrics());
						itemTitle.setPadding(value, value1, 0, 0);
					}
					else
					{
						value = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 15,
							appContext.getResources().getDisplayMetrics());
						int value1 = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 65,
							appContext.getResources().getDisplayMetrics());
						itemTitle.setPadding(value, value1, 0, 0);
					}
				}

				else {
					// INVISIBLE keeps the letter's space so photo rows stay aligned, while GONE
					// drops it on rows without photos.
					if(hasPhoto)
						itemLetter.setVisibility(View.INVISIBLE);
					else
						itemLetter.setVisibility(View.GONE);
					int value = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 30, appContext
									.getResources().getDisplayMetrics());
					imageView.setPadding(0, value, 0, 0);

					int width = appContext.getResources().getDisplayMetrics().widthPixels;
					int height = appContext.getResources().getDisplayMetrics().heightPixels;

					if (width == 320 && height == 480) {
						value = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 91,
								appContext.getResources().getDisplayMetrics());
					} else if (width > 480 && height > 800) {
						value = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 64, appContext
										.getResources().getDisplayMetrics());
					} else {
						value = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 83, appContext
										.getResources().getDisplayMetrics());
					}

					imageViewLock.setPadding(0, value, 0, 0);
					if(!hasPhoto)
					{
						value = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 72, appContext
										.getResources().getDisplayMetrics());
						int value1 = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 15, appContext
										.getResources().getDisplayMetrics());
						itemTitle.setPadding(value, value1, 0, 0);
					}
					else
					{	
						value = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 15,
							appContext.getResources().getDisplayMetrics());
						
						int value1 = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 35,
							appContext.getResources().getDisplayMetrics());
						itemTitle.setPadding(value, value1, 0, 0);
					}
				}

				String nameAlbum = itemTitle.getText().toString();
				Utils.log("DocumentSeparatedListAdapter: name=" + nameAlbum
						+ " position=" + position);

				// The row is matched to its album by comparing the drawn title with each album's
				// toString; the first match receives the row's image view.
				ArrayList<DirectoryElem> vec = Utils.getDirectoryData();

				DirectoryElem found = null;

				for (int i = 0; i < vec.size(); i++) {
					DirectoryElem curr = vec.get(i);

					if (nameAlbum.compareTo(curr.toString()) == 0) {
						found = curr;
						found.setView(imageView);

						break;
					}
				}
				
				// The separate lock view is always hidden; the lock state is shown through the
				// main image instead.
				imageViewLock.setVisibility(View.GONE);

				// The private icon is used only when an album matched, hasLock is true and its
				// visibility equals "P"; every other case, including no match, gets the public
				// icon.
				if (found != null && 
					(found.getVisibilita() != null && hasLock && found.getVisibilita().equals("P")))
					imageView.setImageResource(R.drawable.privacy_raccolta_priv_icn);
				else
					imageView.setImageResource(R.drawable.privacy_raccolta_pub_icn);

				return view;
			}

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		// Reached only for positions past the last section.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

}
