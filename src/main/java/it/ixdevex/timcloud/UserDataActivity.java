package it.ixdevex.timcloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import it.ixdevex.timcloud.fragment.FriendbookFragment;
import it.ixdevex.timcloud.fragment.ProfileFragment;
import it.ixdevex.timcloud.fragment.SettingsFragment;

/**
 * Dati personali (profilo, spazio e offerte), impostazioni dell'account e rubrica su tre tab.
 * Con l'extra rubrica a true si apre sulla rubrica.
 */
public class UserDataActivity extends ExtendedActivityWithBar implements ActionBar.TabListener {

	public static int DATI_PERSONALI_POSITION = 0;
	private static final int RUBRICA_POSITION = 2;

	private static final String[] TABS = {"PROFILO", "IMPOSTAZIONI", "RUBRICA"};
	private Fragment[] pages = {new ProfileFragment(), new SettingsFragment(), new FriendbookFragment()};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < pages.length; i++) {
			Fragment f = fm.findFragmentByTag(TABS[i]);
			if (f == null)
				ft.add(android.R.id.content, pages[i], TABS[i]);
			else
				pages[i] = f;
		}
		ft.commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonVisible(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String tab : TABS)
			bar.addTab(bar.newTab().setText(tab).setTabListener(this));
		if (getIntent().getBooleanExtra("rubrica", false))
			bar.setSelectedNavigationItem(RUBRICA_POSITION);
	}

	public int getCurrentTab() {
		return getActionBar().getSelectedNavigationIndex();
	}

	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
		int pos = tab.getPosition();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < pages.length; i++)
			if (i != pos)
				ft.hide(pages[i]);
		ft.show(pages[pos]).commit();
		// il salvataggio vale solo per i dati personali
		getActionBarHelper().setActionBarItemVisibility(R.id.menu_salva, pos == DATI_PERSONALI_POSITION ? View.VISIBLE : View.GONE);
		// l'aiuto vale solo per la rubrica
		getActionBarHelper().setActionBarItemVisibility(R.id.menu_login_help, pos == RUBRICA_POSITION ? View.VISIBLE : View.GONE);
		if (pos == DATI_PERSONALI_POSITION)
			((ProfileFragment) pages[0]).onTabChanged();
		else if (pos == RUBRICA_POSITION)
			((FriendbookFragment) pages[2]).onTabChanged(true);
		else
			((SettingsFragment) pages[1]).refresh();
	}

	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
		if (tab.getPosition() == DATI_PERSONALI_POSITION)
			((ProfileFragment) pages[0]).onTabUnchanged();
		else if (tab.getPosition() == RUBRICA_POSITION)
			((FriendbookFragment) pages[2]).onTabChanged(false);
	}

	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		else if (item.getItemId() == R.id.menu_salva)
			((ProfileFragment) pages[0]).salvaProfilo();
		else if (item.getItemId() == R.id.menu_login_help)
			((FriendbookFragment) pages[2]).showHelp();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
}
