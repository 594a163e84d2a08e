/*
 * Activity that fills a list view with nine sample albums grouped into headed sections. onCreate
 * adds the albums to a ListItemContainer, takes the label-to-albums map returned by getSortedData,
 * and hands it to makeAdapter. makeAdapter turns each label into one section of a
 * SeparatedListAdapter, and the result is set on the list.
 */
package it.ixdevex.timcloud.listutilities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.ixdevex.timcloud.ManagedActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.DirectoryElem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListWithHeaders extends ManagedActivity {
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Create a custom Adapter, set the items and add sections
		setContentView(R.layout.main);

		ListItemContainer<DirectoryElem> data = new ListItemContainer<DirectoryElem>();

		DirectoryElem el1 = new DirectoryElem(this);
		el1.setNomeAlbum("Pippo");
		data.addData(el1);
		el1 = new DirectoryElem(this);
		el1.setNomeAlbum("Paperino");
		data.addData(el1);
		el1 = new DirectoryElem(this);
		el1.setNomeAlbum("Pluto");
		data.addData(el1);
		el1 = new DirectoryElem(this);
		el1.setNomeAlbum("Topolino");
		data.addData(el1);
		el1 = new DirectoryElem(this);
		el1.setNomeAlbum("Minnie");
		data.addData(el1);
		el1 = new DirectoryElem(this);
		el1.setNomeAlbum("Basettoni");
		data.addData(el1);
		el1 = new DirectoryElem(this);
		el1.setNomeAlbum("Macchianera");
		data.addData(el1);
		el1 = new DirectoryElem(this);
		el1.setNomeAlbum("Paperoga");
		data.addData(el1);
		el1 = new DirectoryElem(this);
		el1.setNomeAlbum("Battista");
		data.addData(el1);

		Map<String, ArrayList<DirectoryElem>> sortedContacts = data
				.getSortedData();

		SeparatedListAdapter adapter = makeAdapter(sortedContacts);
		
		ListView list1 = (ListView) findViewById(R.id.listView1);
		// A cache color hint of 0, which is transparent, lets the list's background show through
		// while scrolling.
		list1.setCacheColorHint(0);
		list1.setAdapter(adapter);

	}

	/**
	 * Fills a new SeparatedListAdapter with data from a label --> objects map
	 * 
	 * @param sortedObjects
	 *            The map to use
	 * @return The filled adapter
	 */
	public <T extends ListItemInterface> SeparatedListAdapter makeAdapter(
			Map<String, ArrayList<T>> sortedObjects) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		ArrayList<ListItemInterface> test = new ArrayList<ListItemInterface>();
		Set<String> keys = sortedObjects.keySet();
		Iterator<String> iter = keys.iterator();
		List<String> list = new ArrayList<String>();

		while (iter.hasNext())
			list.add(iter.next());

		// The keys are copied and sorted in natural String order, so sections appear
		// alphabetically whatever order the map iterates in.
		Collections.sort(list);

		for (int i = 0; i < list.size(); i++) {
			String key = list.get(i);
			ArrayList<T> sectionSottocartelle = sortedObjects
					.get(key);

			// Each section shows its objects with the list_item layout, one row per element, and
			// uses the key as its header label.
			adapter.addSection(key, new ArrayAdapter<T>(this, R.layout.list_item,
					sectionSottocartelle));
		}

		return adapter;
	}
}
