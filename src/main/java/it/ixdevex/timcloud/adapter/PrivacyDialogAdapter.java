/*
 * Lists either the user's contacts or the groups so the user can tick who may see something; the
 * constructor that is called fixes the mode in type, 0 for persons and 1 for groups. userMap holds
 * the ticked ids as keys, each mapped to itself. It is seeded from the list passed in and then
 * updated by the row check boxes. Afterwards getIdList and isItemChecked read that map to learn
 * the selection.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * Adapter used for select persons and groups when user change privacy setting
 */

public class PrivacyDialogAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<ContactElem> data;
	private List<CircleElem> circleData;
	private HashMap<String, String> userMap;
	/**
	 * With 0 the rows come from data, with 1 from circleData; the other list stays null, so count
	 * and items must follow this flag.
	 */
	private int type;

	/**
	 * Constructor for persons
	 * 
	 * @param c
	 * @param friendList
	 */
	public PrivacyDialogAdapter(Context c, List<FeedsElem> friendList) {
		mContext = c;
		userMap = new HashMap<String, String>();
		data = ContactSingleton.getInstance().getData();
		// Sorts, in place, the list that the contact singleton returns.
		Collections.sort(data);
		if (friendList != null) {
			for (int i = 0; i < friendList.size(); i++) {
				FeedsElem elem = friendList.get(i);
				// Each friend already allowed starts ticked; a duplicate id just overwrites the
				// same key.
				userMap.put(elem.getIdUtente(), elem.getIdUtente());
			}
		}
		type = 0;
	}

	/**
	 * Constructor for Groups
	 * 
	 * @param c
	 * @param circleList
	 * @param i
	 */
	public PrivacyDialogAdapter(Context c, List<CircleElem> circleList, int i) {
		mContext = c;
		userMap = new HashMap<String, String>();
		circleData = Utils.getCircleData();
		if (circleList != null) {
			for (int j = 0; j < circleList.size(); j++) {
				CircleElem elem = circleList.get(j);
				userMap.put(elem.getIdCerchia(), elem.getIdCerchia());
			}
		}
		type = 1;
	}

	@Override
	public int getCount() {
		return type == 0 ? data.size() : circleData.size();
	}

	@Override
	public Object getItem(int position) {
		return type == 0 ? data.get(position) : circleData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.privacy_dialog_line, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.imageView1);
		TextView tv = (TextView) convertView.findViewById(R.id.textView1);
		final CheckBox cb = (CheckBox) convertView
				.findViewById(R.id.checkBox1);
		// The listener is cleared first because a recycled row still carries the listener of its
		// former row, and the setChecked below would otherwise add or remove that other row's id
		// in userMap.
		cb.setOnCheckedChangeListener(null);
		if (type == 0) {
			ContactElem item = data.get(position);

			iv.setImageBitmap(item.loadImg(true));
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
			lp.width = 90;
			lp.height = 90;
			iv.setLayoutParams(lp);

			tv.setText(item.getNome());

			// check box
			final String idUser = item.getIdUser();
			if (userMap.containsKey(idUser))
				cb.setChecked(true);
			else
				cb.setChecked(false);
			// The listener captures this row's id, so ticking adds it to userMap and unticking
			// removes it.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						userMap.put(idUser, idUser);
					} else {
						userMap.remove(idUser);
					}
				}
			});

		} else {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
			lp.width = 90;
			lp.height = 90;
			iv.setLayoutParams(lp);
			final CircleElem item = circleData.get(position);
			tv.setText(item.getNomeCerchia());
			// The icon is chosen by matching the group name, ignoring case, against the localized
			// names of the built-in groups; any other name gets the generic icon.
			if (item.getNomeCerchia().equalsIgnoreCase(
					mContext.getString(R.string.group_amici)))
				iv.setImageResource(R.drawable.privacy_amici);
			else if (item.getNomeCerchia().equalsIgnoreCase(
					mContext.getString(R.string.group_lavoro)))
				iv.setImageResource(R.drawable.privacy_lavoro);
			else if (item.getNomeCerchia().equalsIgnoreCase(
					mContext.getString(R.string.group_famiglia)))
				iv.setImageResource(R.drawable.privacy_famiglia);
			else if (item.getNomeCerchia().equalsIgnoreCase(
					mContext.getString(R.string.group_conoscenti)))
				iv.setImageResource(R.drawable.privacy_conoscenti);
			else
				iv.setImageResource(R.drawable.privacy_generico);

			final String idCerchia = item.getIdCerchia();
			// As with persons, the box is set before the new listener is attached, so this change
			// does not touch the map.
			if (userMap.containsKey(idCerchia))
				cb.setChecked(true);
			else
				cb.setChecked(false);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						userMap.put(idCerchia, idCerchia);
					} else {
						userMap.remove(idCerchia);
					}
				}
			});

		}

		return convertView;
	}

	/**
	 * Returns the ids of the selected persons/groups
	 * 
	 * @return
	 */
	public ArrayList<String> getIdList() {
		// Copies the keys of userMap, so the order follows the hash map and not the order of the
		// rows; an empty selection gives an empty list.
		ArrayList<String> list = new ArrayList<String>();
		Set<String> set = userMap.keySet();
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			String val = iter.next();
			list.add(val);
		}
		return list;
	}

	public boolean isItemChecked(String id) {
		if (userMap.containsKey(id))
			return true;
		return false;
	}
}
