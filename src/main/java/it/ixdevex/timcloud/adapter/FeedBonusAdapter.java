/*
 * Shows a bonus feed as two fixed header rows followed by one row per BonusElem invitation. Row 0
 * shows the total bonus won beside a bonus icon, and row 1 shows the invite button with the
 * per-invite quota. Quota texts and numbers come from the first BonusQuota when that list is
 * given, and otherwise from the "timcloud_prefs" preferences or their defaults. On each invitation
 * row, the status letter picks the texts and the border colour of a rounded avatar. The row at
 * lastElIndex draws into a separate last image view.
 */
package it.ixdevex.timcloud.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.BonusElem;
import it.ixdevex.timcloud.beans.BonusQuota;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public class FeedBonusAdapter extends BaseAdapter {

	/**
	 * Status codes are compared with the invitation status ignoring case. A code matching none of
	 * them sets no text or image on the row.
	 */
	public static final String STATUS_OK = "A";
	private final String STATUS_PENDING = "P";
	private final String STATUS_INVALIDATO = "I";
	private final String STATUS_SCADUTO = "S";

	// number of header rows before the bonus items
	private final int offset = 2;

	private Context mContext;

	private ArrayList<BonusElem> data;

	/**
	 * totBonusVintoN decides whether row 0 shows the won total or the nothing-won text. The string
	 * fields supply the values placed into the formatted resources.
	 */
	private float totBonusVintoN = 0f;
	private float minBonusQuotaN = 0f;
	private float maxBonusQuotaN = 0f;

	private String minBonusQuotaS;
	private String maxBonusQuotaS;
	private String totBonusVintoS;

	/**
	 * Holds the position of the final row, 1 plus the item count. With three items the rows are 0
	 * to 4 and this is 4. With null data it is 1, so header row 1 counts as the last row.
	 */
	private int lastElIndex;

	private ProgressDialog loading;

	public FeedBonusAdapter(Context c, ArrayList<BonusElem> data,
			int totalBonus, ArrayList<BonusQuota> arrayBonus) {

		this.mContext = c;

		this.data = data;

		if (arrayBonus != null) {
			// Only the first BonusQuota is read, so a non-null list must hold at least one
			// element.
			this.minBonusQuotaS = arrayBonus.get(0).getBonusSingoloS();
			this.maxBonusQuotaS = arrayBonus.get(0).getBonusMaxS();
			this.totBonusVintoS = arrayBonus.get(0).getBonusTotaleS();

			this.minBonusQuotaN = arrayBonus.get(0).getBonusSingoloN();
			this.maxBonusQuotaN = arrayBonus.get(0).getBonusMaxN();
			this.totBonusVintoN = arrayBonus.get(0).getBonusTotaleN();
		}
		else {
			// Each key falls back to the default shown beside it when it is absent from the
			// preferences.
			SharedPreferences prefs = c.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
			
			this.minBonusQuotaS = prefs.getString("single_bonus_s", "512 MB");
			this.maxBonusQuotaS = prefs.getString("max_bonus_s", "9 GB");
			this.totBonusVintoS = prefs.getString("total_bonus_s","0 MB");
			
			this.minBonusQuotaN = prefs.getFloat("single_bonus_n", 512f);
			this.maxBonusQuotaN = prefs.getFloat("max_bonus_n", 9f);
			this.totBonusVintoN = prefs.getFloat("total_bonus_n", 512f);
			
		}
		
		this.lastElIndex = 1;
		
		if(data != null)
			this.lastElIndex += data.size();
	}

	public int getCount() {
		return data != null ? data.size() + offset : offset;
	}

	public Object getItem(int position) {
		// Header positions have no backing item and return null. Item positions subtract the two
		// header rows.
		return position < offset ? null : data.get(position - offset);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		if (v == null) {

			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = li.inflate(R.layout.bonus_dialog_line, null);

		}

		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		ImageView ivFirst = (ImageView) v.findViewById(R.id.imageViewFirst);
		ImageView ivLast = (ImageView) v.findViewById(R.id.imageViewLast);

		// Rows are recycled, so visibilities and the shadow are reset here before each branch
		// changes what it needs.
		iv.setVisibility(View.VISIBLE);
		ivFirst.setVisibility(View.GONE);
		ivLast.setVisibility(View.GONE);

		TextView tvStatus = (TextView) v.findViewById(R.id.statoInvito);
		TextView tvBonus = (TextView) v.findViewById(R.id.bonusInvito);

		TextView buttonInvito = (TextView) v.findViewById(R.id.buttonInvito);
		LinearLayout llInvito = (LinearLayout) v.findViewById(R.id.txtInvito);
		llInvito.setVisibility(View.VISIBLE);

		RelativeLayout mainRl = (RelativeLayout) v.findViewById(R.id.mainRl);
		mainRl.setVisibility(View.GONE);

		tvBonus.setShadowLayer(0, 0, 0, Color.BLACK);

		// Positions 2 and above are invitations. Positions 0 and 1 are the headers.
		if (position > 1) {

			if (position == lastElIndex) {
				iv.setVisibility(View.GONE);
				ivFirst.setVisibility(View.GONE);
				ivLast.setVisibility(View.VISIBLE);
			}
			
			tvBonus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

			BonusElem item = data.get(position - offset);
			
			// The item is given this row's image view and the adapter before its photo is read.
			item.setPhotoViewAndAdapter(iv, this);

			Bitmap localBm = Utils.resizeBitmap(item.getFoto(),
					100,
					100);

			// Integer division halves the height before it becomes a float. A 100-pixel bitmap
			// gives 50, and a 101-pixel one also gives 50.
			float radius = localBm.getHeight() / 2;

			tvStatus.setVisibility(View.VISIBLE);
			tvBonus.setVisibility(View.VISIBLE);

			String statusInvito = item.getStatoInvito();

			String displayName = item.getDisplayName();

			// When the display name is null or empty, the user id is shown in its place.
			if (displayName == null || displayName.length() <= 0)
				displayName = item.getIdUtente();

			// Accepted invitations get a white border and the single-bonus text, pending ones red,
			// and invalidated ones gray. Expired ones are also gray and reuse the invalidated
			// bonus text.
			if (statusInvito.equalsIgnoreCase(STATUS_OK)) {

				tvStatus.setText(mContext.getString(
						R.string.notifiche_bonus_status_ok, displayName));
				tvBonus.setText(mContext.getString(
						R.string.notifiche_bonus_vinto_singolo, minBonusQuotaS));

				if (position == lastElIndex) {

					ivLast.setImageBitmap(BonusElem.getRoundedCornerBitmap(
							localBm, radius, Color.WHITE));
				} else {

					iv.setImageBitmap(BonusElem.getRoundedCornerBitmap(localBm,
							radius, Color.WHITE));
				}

			} else if (statusInvito.equalsIgnoreCase(STATUS_PENDING)) {

				tvStatus.setText(mContext.getString(
						R.string.notifiche_bonus_status_pending, displayName));
				tvBonus.setText(mContext
						.getString(R.string.notifiche_bonus_pending_singolo));

				if (position == lastElIndex) {

					ivLast.setImageBitmap(BonusElem.getRoundedCornerBitmap(
							localBm, radius, Color.RED));
				} else {

					iv.setImageBitmap(BonusElem.getRoundedCornerBitmap(localBm,
							radius, Color.RED));
				}

			} else if (statusInvito.equalsIgnoreCase(STATUS_INVALIDATO)) {

				tvStatus.setText(mContext.getString(
						R.string.notifiche_bonus_status_invalidato,
						displayName));
				tvBonus.setText(mContext
						.getString(R.string.notifiche_bonus_invalidato_singolo));

				if (position == lastElIndex) {

					ivLast.setImageBitmap(BonusElem.getRoundedCornerBitmap(
							localBm, radius, Color.GRAY));
				} else {

					iv.setImageBitmap(BonusElem.getRoundedCornerBitmap(localBm,
							radius, Color.GRAY));
				}

			} else if (statusInvito.equalsIgnoreCase(STATUS_SCADUTO)) {

				tvStatus.setText(mContext.getString(
						R.string.notifiche_bonus_status_scaduto, displayName));
				tvBonus.setText(mContext
						.getString(R.string.notifiche_bonus_invalidato_singolo));

				if (position == lastElIndex) {

					ivLast.setImageBitmap(BonusElem.getRoundedCornerBitmap(
							localBm, radius, Color.GRAY));
				} else {

					iv.setImageBitmap(BonusElem.getRoundedCornerBitmap(localBm,
							radius, Color.GRAY));
				}

			}

		} else {

			// Header row 0 shows the first-row icon at a larger 18sp, with a shadow.
			if (position == 0) {

				// leggo al prima ell elenco
				iv.setVisibility(View.GONE);
				ivFirst.setVisibility(View.VISIBLE);
				ivLast.setVisibility(View.GONE);

				tvBonus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tvBonus.setShadowLayer(1f, 1f, 1f, 0xff000000);

				Bitmap localBm = Bitmap.createScaledBitmap(
						TimCloudBitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.bonus_first_icn),
						100,
						100, false);

				float radius = localBm.getHeight() / 2;

				localBm = BonusElem.getRoundedCornerBitmap(localBm, radius,
						Color.WHITE);

				// Screens at density 2 or more get the larger padding, and 1.5 up to 2 the
				// smaller. Below 1.5 the padding is left unchanged.
				if (Utils.density >= 2) {

					ivFirst.setPadding(40, 10, 40, 15);

				}

				else if (Utils.density >= 1.5) {

					ivFirst.setPadding(20, 0, 20, 10);

				}

				ivFirst.setImageBitmap(localBm);

				tvStatus.setVisibility(View.GONE);
				tvBonus.setVisibility(View.VISIBLE);

				// qui ci va il TOTALE BONUS VINTO
				if (totBonusVintoN > 0) {

					tvBonus.setText(mContext.getString(
							R.string.notifiche_bonus_vinto_totale,
							totBonusVintoS));

				} else {

					tvBonus.setText(mContext
							.getString(R.string.notifiche_bonus_totale_nullo));
				}
			}

			// Header row 1 hides the invite text block and shows the main layout with the invite
			// button.
			if (position == 1) {

				llInvito.setVisibility(View.GONE);
				mainRl.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams pars = (LinearLayout.LayoutParams) mainRl
						.getLayoutParams();

				// At density 1.5 or less the margins become 10 and 15. Above that, the params keep
				// whatever margins they already had.
				if (Utils.density <= 1.5) {

					pars.setMargins(10, 15, 0, 0);

				} else if (Utils.density <= 1) {

					pars.setMargins(10, 40, 0, 0);

				}

				mainRl.setLayoutParams(pars);

				// Row 1 is the last row only when there are no items, and then its avatar goes to
				// the last image view.
				if (position == lastElIndex) {
					iv.setVisibility(View.GONE);
					ivFirst.setVisibility(View.GONE);
					ivLast.setVisibility(View.VISIBLE);
				}

				Bitmap localBm = Bitmap.createScaledBitmap(TimCloudBitmapFactory
						.decodeResource(mContext.getResources(),
								R.drawable.perme_thumb),
						100,
						100, false);

				float radius = localBm.getHeight() / 2;

				if (position == lastElIndex) {

					ivLast.setImageBitmap(BonusElem.getRoundedCornerBitmap(
							localBm, radius, Color.BLACK));

				} else {

					iv.setImageBitmap(BonusElem.getRoundedCornerBitmap(localBm,
							radius, Color.BLACK));
				}

				buttonInvito.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				// The button text carries the per-invite quota string.
				buttonInvito.setText(mContext.getString(
						R.string.notifiche_bonus_singolo, minBonusQuotaS));

			}
		}

		return v;
	}
	
}
