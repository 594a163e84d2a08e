/*
 * Lets the user pick Facebook friends from a screen built in code, with no layout file. onCreate
 * parses the friends answer into two parallel lists, ids in mIds and names for the adapter, so
 * list position i stands for mIds.get(i). onClick turns the checked positions back into ids and
 * returns them, with the checkbox state, through setResult before finishing.
 */
package it.ixdevex.timcloud.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scelta degli amici Facebook a cui inviare l'invito. Riceve la risposta di "me/friends"
 * (extra API_RESPONSE) e restituisce gli id scelti (extra "friendid") e se pubblicare anche
 * sulla propria bacheca (extra "mywall").
 */
public class FriendsListFB extends Activity implements View.OnClickListener {

	private final ArrayList<String> mIds = new ArrayList<String>();
	private ListView mList;
	private CheckBox mMyWall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> names = new ArrayList<String>();
		try {
			JSONArray friends = new JSONObject(getIntent().getStringExtra("API_RESPONSE")).getJSONArray("data");
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = friends.getJSONObject(i);
				// The id is read before anything is added, and optString never throws, so a bad
				// entry stops the loop with both lists still the same length and earlier friends
				// kept.
				mIds.add(friend.getString("id"));
				names.add(friend.optString("name"));
			}
		} catch (JSONException e) {
			Utils.logError("Risposta amici Facebook non valida", e);
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mMyWall = new CheckBox(this);
		mMyWall.setText("Pubblica anche sulla mia bacheca");
		layout.addView(mMyWall);
		mList = new ListView(this);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		// Height 0 with weight 1 gives the list the space between the checkbox and the button,
		// keeping the button on screen when the list is long.
		layout.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		Button send = new Button(this);
		send.setText("Invia");
		send.setOnClickListener(this);
		layout.addView(send);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> chosen = new ArrayList<String>();
		SparseBooleanArray checked = mList.getCheckedItemPositions();
		for (int i = 0; i < mIds.size(); i++) {
			// Positions that were never checked are absent from the array and read as false.
			if (checked.get(i))
				chosen.add(mIds.get(i));
		}
		Intent result = new Intent();
		result.putStringArrayListExtra("friendid", chosen);
		result.putExtra("mywall", mMyWall.isChecked());
		setResult(RESULT_OK, result);
		finish();
	}
}
