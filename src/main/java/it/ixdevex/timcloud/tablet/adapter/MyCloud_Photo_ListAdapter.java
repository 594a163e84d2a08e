/*
 * Supplies a fixed set of 19 photo rows, each filled from Dummy by its position: picture, comment,
 * and a private-or-public flag that picks one of two privacy icons.
 */
package it.ixdevex.timcloud.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.tablet.Dummy;

public class MyCloud_Photo_ListAdapter extends BaseAdapter {
    private Context mContext;

    public MyCloud_Photo_ListAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        // The row count is fixed rather than taken from a data source, so positions passed to
        // Dummy run from 0 to 18.
        return 19;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View view, ViewGroup parent) {

        LinearLayout v;
        if (view == null) {
            LayoutInflater li = LayoutInflater.from(mContext);
            v = (LinearLayout) li.inflate(R.layout.t_mycloud_photo_detail, parent, false);
            // Padding is set only when a row is first inflated; recycled rows keep the padding
            // they got then.
            v.setPadding(5, 5, 5, 5);
        } else {
            v = (LinearLayout) view;
        }

        //foto
        ImageView i_large = (ImageView) v.findViewById(R.id.picture);
        // Every field is set on each call, so a recycled row never keeps content from its previous
        // position.
        i_large.setImageResource(Dummy.getPhoto(position));

        //commento
        TextView t_commento = (TextView) v.findViewById(R.id.commento);
        t_commento.setText(Dummy.getCommentPhoto(position));

        //privato o pubblico
        boolean isPrivate = Dummy.getBoolean(position);

        ImageView i_private = (ImageView) v.findViewById(R.id.privacy_private);
        // The two icons are toggled opposite to each other so exactly one is visible. Both calls
        // must also run on recycled rows, which otherwise keep the previous row's visibility.
        i_private.setVisibility(isPrivate ? View.VISIBLE : View.INVISIBLE);

        ImageView i_public = (ImageView) v.findViewById(R.id.privacy_public);
        i_public.setVisibility(isPrivate ? View.INVISIBLE : View.VISIBLE);

        return v;
    }
}
