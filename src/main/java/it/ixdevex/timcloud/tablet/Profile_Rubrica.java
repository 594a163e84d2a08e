/*
 * Shows FriendbookFragment full screen with an up button that finishes the activity. onCreate adds
 * the fragment only on a fresh start, because after recreation the fragment manager restores it;
 * onPostCreate then finds it by container id and calls onTabChanged(true), so the cast and call
 * rely on that fragment being present.
 */
package it.ixdevex.timcloud.tablet;

import android.os.Bundle;
import android.view.MenuItem;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.fragment.FriendbookFragment;

/**
 * Rubrica sul tablet (sincronizzazione, backup e ripristino): la pagina FriendbookFragment di
 * UserDataActivity, mostrata subito come se la sua tab fosse stata scelta.
 */
public class Profile_Rubrica extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FriendbookFragment()).commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonVisible(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		((FriendbookFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).onTabChanged(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
