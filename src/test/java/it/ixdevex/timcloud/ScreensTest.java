/*
 * Starts each activity directly with the extras its callers pass and checks the tabs, titles,
 * pages and results it sets up. The open helper builds the intent from one optional extra.
 * Run.start brings the screen up, and run.idle lets tab fragments create their views.
 */
package it.ixdevex.timcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import it.ixdevex.timcloud.contact.ContactService;
import it.ixdevex.timcloud.tablet.Profile_Rubrica;
import it.ixdevex.timcloud.tablet.Profile_Setting;
import it.ixdevex.timcloud.tablet.TIMCloudActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each screen that the code starts opens, with its pages and resources, as its callers start it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets its own run, closed in close.
	 */
	private final AppRun run = new AppRun();

	@After
	public void close() {
		run.close();
	}

	/**
	 * A Boolean goes in as a boolean extra and anything else as its toString. A null value adds no
	 * extra at all, so open(cls, null, null) starts the screen with a bare intent.
	 */
	private <A extends Activity> A open(Class<A> cls, String key, Object value) {
		Intent intent = new Intent(run.app, cls);
		if (value instanceof Boolean)
			intent.putExtra(key, (Boolean) value);
		else if (value != null)
			intent.putExtra(key, value.toString());
		return run.start(cls, intent);
	}

	@Test
	public void userDataOpensOnTheAddressBookWhenAsked() {
		// rubrica=false opens on DATI_PERSONALI_POSITION, and rubrica=true opens on tab 2 of the
		// three.
		assertEquals(UserDataActivity.DATI_PERSONALI_POSITION, open(UserDataActivity.class, "rubrica", false).getCurrentTab());
		UserDataActivity rubrica = open(UserDataActivity.class, "rubrica", true);
		assertEquals(2, rubrica.getCurrentTab());
		assertEquals(3, rubrica.getActionBar().getTabCount());
		// the address book's help, from the action bar
		assertTrue(shadowOf(rubrica).clickMenuItem(R.id.menu_login_help));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains(rubrica.getString(R.string.sync_rubrica_help2_2)));
	}

	@Test
	public void notificationsOpenOnTheFriendRequests() {
		NotificheActivityMain notifiche = open(NotificheActivityMain.class, null, null);
		assertEquals(0, notifiche.getCurrentTab());
		assertEquals(3, notifiche.getActionBar().getTabCount());
	}

	@Test
	public void musicOfAFriendHasNoLovedTabAndSearchNoTabs() {
		// With another user's id, there are three tabs starting at index 0. A search (next intent)
		// shows no tabs at all.
		AlbumListActivity friend = open(AlbumListActivity.class, "userId", "77");
		assertEquals(3, friend.getActionBar().getTabCount());
		assertEquals(0, friend.getCurrentIndex());
		Intent search = new Intent(run.app, AlbumListActivity.class).putExtra("userId", "0")
				.putExtra("isFromSearch", true).putExtra("searchString", "Artista");
		assertEquals(0, run.start(AlbumListActivity.class, search).getActionBar().getTabCount());
	}

	@Test
	public void upgradeShowsTheChosenOffer() {
		// id_offerta "Premium_200GB" selects the 200 GB title and description strings.
		UpgradeAccountActivity upgrade = open(UpgradeAccountActivity.class, "id_offerta", "Premium_200GB");
		assertEquals(upgrade.getString(R.string.offerta_200gb_titolo), upgrade.getActionBarHelper().getTitle());
		assertEquals(upgrade.getString(R.string.offerta_200gb_descrizione),
				((TextView) upgrade.findViewById(R.id.upgrade_descr)).getText().toString());
	}

	@Test
	public void webLoginReturnsTheFinalPage() {
		TimPersonalWebViewActivity web = open(TimPersonalWebViewActivity.class, null, null);
		// The WebView is the first child of the content view.
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		String url = "http://127.0.0.1/TimMobileCloudWs/resources/UserSrv/loginTimPersonal?ticket=1";
		// The loginTimPersonal URL is intercepted, and the screen records result code 2 with that
		// URL under "url".
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
		assertEquals(2, shadowOf(web).getResultCode());
		assertEquals(url, shadowOf(web).getResultIntent().getStringExtra("url"));
	}

	@Test
	public void tabletMainHasItsFiveTabsAndTheProfilePages() {
		// Binding ContactService first lets getRemoteService return a connection.
		run.bind(ContactService.class);
		TIMCloudActivity main = open(TIMCloudActivity.class, null, null);
		assertEquals(5, main.getActionBar().getTabCount());
		assertEquals(1, main.getCurrentTab());
		assertNotNull(main.getRemoteService());
		assertNotNull(main.getActionBar().getTabAt(0).getCustomView().findViewById(R.id.imgProfileTab));
		// Each tab's fragment is tagged with its index as a string, and its view exists only after
		// idle.
		for (int i = 0; i < 5; i++) {
			main.getActionBar().setSelectedNavigationItem(i);
			run.idle();
			assertNotNull(main.getFragmentManager().findFragmentByTag("" + i).getView());
		}
		assertNotNull(open(Profile_Setting.class, null, null).findViewById(R.id.listView1));
		assertNotNull(open(Profile_Rubrica.class, null, null).findViewById(R.id.statoSyncAll));
	}
}
