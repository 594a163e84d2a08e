/*
 * Collects list items and groups them by the string each returns from getLabel. getSortedData
 * orders labels by natural string order and sorts each group by the items' own comparison;
 * getSortedDataPerMe keeps labels in first-seen order and items in insertion order. Both build a
 * new map from the shared list on every call.
 */
package it.ixdevex.timcloud.listutilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Raccoglie gli elementi di una lista e li raggruppa per etichetta (getLabel), per le liste con
 * intestazioni (SeparatedListAdapter e derivati).
 */
public class ListItemContainer<T extends ListItemInterface> {

	/**
	 * Items in insertion order, never removed here, so each grouping call covers everything added
	 * so far.
	 */
	private final List<T> data = new ArrayList<T>();

	public void addData(T item) {
		data.add(item);
	}

	/**
	 * Label -> items, labels in alphabetical order and the items of each label sorted by
	 * compareTo.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, ArrayList<T>> getSortedData() {
		Map<String, ArrayList<T>> sorted = group(new TreeMap<String, ArrayList<T>>());
		for (ArrayList<T> section : sorted.values()) {
			// Sorts in place inside the new map's lists, so the order of data itself is untouched.
			Collections.sort(section);
		}
		return sorted;
	}

	/**
	 * Label (the day) -> items, in the order they were added; the Per Me screens sort days and
	 * items themselves.
	 */
	public Map<String, ArrayList<T>> getSortedDataPerMe() {
		return group(new LinkedHashMap<String, ArrayList<T>>());
	}

	private Map<String, ArrayList<T>> group(Map<String, ArrayList<T>> map) {
		for (T item : data) {
			String label = item.getLabel();
			// With the TreeMap of getSortedData a null label throws NullPointerException, while
			// the LinkedHashMap of getSortedDataPerMe accepts it as one more group.
			ArrayList<T> section = map.get(label);
			if (section == null) {
				section = new ArrayList<T>();
				map.put(label, section);
			}
			section.add(item);
		}
		return map;
	}
}
