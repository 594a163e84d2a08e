/*
 * Shows the members of one group from the list passed to the constructor, each row with photo,
 * name, status and the names of every group the contact belongs to. Rows are recycled, so every
 * field is set on each call, and a null status becomes empty text so no old status remains.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Adapter used to display people in single group
 */
public class SingleGroupAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ContactElem> data;

	public SingleGroupAdapter(Context c, ArrayList<ContactElem> data) {
		mContext = c;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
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
			convertView = inflater.inflate(R.layout.single_group_line, null);
		}
		ImageView iv = (ImageView) convertView
				.findViewById(R.id.contactImageView2);
		TextView tv = (TextView) convertView.findViewById(R.id.nome_contact_2);
		TextView status = (TextView) convertView
				.findViewById(R.id.status_contact_2);
		TextView gruppi = (TextView) convertView
				.findViewById(R.id.group_contact_2);
		ImageView gr_icn = (ImageView) convertView.findViewById(R.id.gr_icn);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
		lp.width = 90;
		lp.height = 90;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		iv.setLayoutParams(lp);

		ContactElem item = data.get(position);

		iv.setImageBitmap(item.loadImg(true));

		// user name
		tv.setText(item.getNome());
		// user status
		if (item.getStatus() == null)
			status.setText("");
		else
			status.setText(item.getStatus());

		// groups belonged to user
		String text = "";
		List<CircleElem> circleList = item.getCircleList();
		if (circleList != null) {
			for (int i = 0; i < circleList.size(); i++) {
				// Names are joined with a comma and a space between them but not after the last
				// one, so groups Amici and Lavoro give "Amici, Lavoro"; a null or empty list
				// leaves the text empty.
				text += circleList.get(i).getNomeCerchia();
				if (i != circleList.size() - 1)
					text += ", ";
			}
		}
		gruppi.setText(text);
		// The group icon is hidden, while keeping its space in the layout, when the contact has no
		// groups.
		if (text.equalsIgnoreCase(""))
			gr_icn.setVisibility(View.INVISIBLE);
		else
			gr_icn.setVisibility(View.VISIBLE);

		return convertView;
	}

}
