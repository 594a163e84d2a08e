/*
 * Shows SettingsFragment in the content area with the up button visible; pressing it finishes the
 * activity, and other menu items go to the superclass.
 */
package it.ixdevex.timcloud.tablet;

import android.os.Bundle;
import android.view.MenuItem;

import it.ixdevex.timcloud.ExtendedActivityWithBar;
import it.ixdevex.timcloud.fragment.SettingsFragment;

/**
 * Impostazioni dell'account sul tablet (password, Facebook, Twitter, caricamento automatico,
 * importazione): la pagina SettingsFragment di UserDataActivity.
 */
public class Profile_Setting extends ExtendedActivityWithBar {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start: after recreation the fragment manager restores the existing
		// SettingsFragment, and adding again would stack a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonVisible(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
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
