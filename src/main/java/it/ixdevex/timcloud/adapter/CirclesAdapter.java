/*
 * Shows a list of circles. Each row uses the friend_dialog_line layout with its image hidden and
 * its text set to the circle name followed by the contact count in brackets.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.CircleElem;

import java.util.List;

public class CirclesAdapter extends BaseAdapter {

	private Context context;
	private List<CircleElem> circleData;
		
	public CirclesAdapter(Context context, List<CircleElem> circleData ) {
		super();
		this.context = context;
		this.circleData = circleData;
	}

	@Override
	public int getCount() {
		// A null list is reported as zero rows instead of failing.
		return circleData!=null?circleData.size():0;
	}

	@Override
	public Object getItem(int position) {
		return circleData!=null?circleData.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row is used as it is, and a new row is inflated only when convertView is
		// null. Both paths then reset the image visibility and the text below, so no stale content
		// from an earlier position remains.
		View theView = convertView;
		if (theView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			theView = inflater.inflate(R.layout.friend_dialog_line,null);
		}
		ImageView imageView = (ImageView)theView.findViewById(R.id.imageView1);
		imageView.setVisibility(View.GONE);
		
		TextView tv= (TextView)theView.findViewById(R.id.textView1);
		// For a circle named Family with 12 contacts this shows "Family (12)".
		tv.setText(circleData.get(position).getNomeCerchia()+" ("+circleData.get(position).getNumContatti()+")");		        
		
		return theView;
	}

	public List<CircleElem> getData() {
		
		return circleData;
	}
}
