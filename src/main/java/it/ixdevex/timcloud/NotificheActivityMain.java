package it.ixdevex.timcloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.fragment.NotifConoscenzeFragment;
import it.ixdevex.timcloud.fragment.NotifInSospesoFragment;
import it.ixdevex.timcloud.fragment.NotifRichiesteFragment;

/**
 * Notifiche amici su tre tab: 0 richieste ricevute, 1 persone che potresti conoscere, 2 inviti in
 * sospeso. Ogni tab ricarica i dati solo quando il suo flag di modifica (NR, NC, NS) e' alzato.
 * Gli extra richieste_amicizia e notifiche (nuove richieste e nuovi conoscenti) vanno sulle etichette.
 */
public class NotificheActivityMain extends ActionBarActivity implements ActionBar.TabListener {

	private static final String[] TABS = {"RICHIESTE", "CONOSCENTI", "IN SOSPESO"};
	private Fragment[] pages = {new NotifRichiesteFragment(), new NotifConoscenzeFragment(), new NotifInSospesoFragment()};

	private boolean modificheNR, modificheNC, modificheNS;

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
		int[] nuove = {getIntent().getIntExtra("richieste_amicizia", 0), getIntent().getIntExtra("notifiche", 0), 0};
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < pages.length; i++)
			bar.addTab(bar.newTab().setText(nuove[i] > 0 ? TABS[i] + " (" + nuove[i] + ")" : TABS[i]).setTabListener(this));
		// senza nuove richieste ma con nuovi conoscenti si apre la loro tab
		if (nuove[0] == 0 && nuove[1] > 0)
			bar.setSelectedNavigationItem(1);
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
		// la tab mostrata ricarica se il suo flag e' alzato
		if (pages[pos].getView() != null) {
			if (pos == 0)
				((NotifRichiesteFragment) pages[0]).setupLayout();
			else if (pos == 1)
				((NotifConoscenzeFragment) pages[1]).setupLayout();
			else
				((NotifInSospesoFragment) pages[2]).setupLayout();
		}
	}

	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
	}

	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean isModificheNR() {
		return modificheNR;
	}

	public void setModificheNR(boolean modificheNR) {
		this.modificheNR = modificheNR;
	}

	public boolean isModificheNC() {
		return modificheNC;
	}

	public void setModificheNC(boolean modificheNC) {
		this.modificheNC = modificheNC;
	}

	public boolean isModificheNS() {
		return modificheNS;
	}

	public void setModificheNS(boolean modificheNS) {
		this.modificheNS = modificheNS;
	}
}
