package it.ixdevex.timphonebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.R;
import localserver.AddressBooks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PhonebookJobsTest {

	static final String USER = "3331234567", IMEI = "356938035643809";
	AppRun run;
	/** The main screen. */
	Activity main;

	@Before
	public void setUp() throws Exception {
		for (Class<?> c : new Class<?>[] { PhonebookManager.class, it.ixdevex.timphonebook.utils.SynchUtils.class, it.ixdevex.timphonebook.utils.TaskUtils.class,
				it.ixdevex.timphonebook.utils.SharedPrefs.class })
			for (java.lang.reflect.Field f : c.getDeclaredFields())
				if (f.getName().equals("sInstance")) {
					f.setAccessible(true);
					f.set(null, null);
				}
		ShadowBuild.setModel("Galaxy Nexus");
		run = new AppRun();
		run.newProcess();
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		shadowOf((TelephonyManager) run.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		battery(80);
	}

	/** The process ends: the observer's pending timer with it. */
	@After
	public void tearDown() throws Exception {
		if (it.ixdevex.timcloud.contact.ContactService.contentObserver != null) {
			java.lang.reflect.Field t = it.ixdevex.timcloud.contact.ContactContentObserver.class.getDeclaredField("timer");
			t.setAccessible(true);
			((java.util.Timer) t.get(it.ixdevex.timcloud.contact.ContactService.contentObserver)).cancel();
			it.ixdevex.timcloud.contact.ContactService.contentObserver = null;
		}
		it.ixdevex.timcloud.contact.ContactContentObserver.setSyncRunning(false);
		it.ixdevex.timcloud.contact.ContactContentObserver.setLockSecondPass(false);
		run.close();
	}

	void battery(int level) {
		run.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	/** Adds a contact as the phone's address book does. */
	void contact(String given, String family, String... phones) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, run.app.getString(R.string.sync_adapter_account_name))
				.withValue(RawContacts.ACCOUNT_TYPE, "it.timcloud.account").build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
		for (String p : phones)
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, p).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		run.app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	boolean idle() {
		PhonebookManager m = PhonebookManager.getInstance();
		return !m.isLoadingProfile() && !m.isCopyingDatabase() && m.getCurrentOperationType() == PhonebookOperation.OperationType.NOOP
				&& m.getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS);
	}

	/** Nothing runs and no dialog shows (the page loads the profile behind one). */
	boolean settled() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return idle() && (d == null || !d.isShowing());
	}

	/**
	 * Signs in as a user who went through the first-start wizard before (the app adds its account
	 * on the way) and opens the address-book page from the menu.
	 */
	Activity open() {
		run.app.getSharedPreferences("timcloud_prefs", 0).edit().putBoolean("first_start", false).putBoolean("wizard_complete", true).commit();
		Activity a = run.signIn(USER, "12345678");
		if (a instanceof TimCloudAccountActivity)
			a = run.next();
		run.await(this::idle);
		main = a;
		shadowOf(a).clickMenuItem(R.id.menu_sync);
		Activity page;
		// (the app may open its account screen again on the way: it closes by itself)
		while (!((page = run.next()) instanceof it.ixdevex.timcloud.UserDataActivity))
			;
		run.await(this::settled);
		return page;
	}

	/** The names of the phone's contacts. */
	java.util.List<String> phone() {
		java.util.List<String> names = new ArrayList<>();
		try (android.database.Cursor c = run.app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name")) {
			while (c.moveToNext())
				names.add(c.getString(c.getColumnIndex("display_name")));
		}
		return names;
	}

	/** The contacts in the app's own copy of the address book. */
	int appCopy() {
		it.ixdevex.timphonebook.contact.ContactDbAdapter db = new it.ixdevex.timphonebook.contact.ContactDbAdapter(run.app);
		db.open();
		try {
			return db.getTotalContacts();
		} finally {
			db.close();
		}
	}

	/** P1 and P12: the first start adds the app's account and copies the phone's contacts into the app. */
	@Test
	public void firstStartAddsTheAccountAndCopiesTheContacts() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		contact("Anna", "Bianchi", "3479876543");
		Activity account = run.signIn(USER, "12345678");
		assertTrue(account instanceof TimCloudAccountActivity);
		run.next();
		run.await(() -> idle() && account.isFinishing());
		android.accounts.Account[] mine = android.accounts.AccountManager.get(run.app).getAccountsByType("it.timcloud.account");
		assertEquals(1, mine.length);
		assertEquals(run.app.getString(R.string.sync_adapter_account_name), mine[0].name);
		assertEquals(1, android.content.ContentResolver.getIsSyncable(mine[0], ContactsContract.AUTHORITY));
		assertTrue(shadowOf(run.app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().equals(ContactsSyncAdapterService.class.getName())));
		assertEquals(2, appCopy());
		assertFalse(PhonebookManager.getInstance().isUserInitialized());
		// adding the account from the system's settings opens the same screen, which adds nothing
		shadowOf(run.app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		android.os.IBinder authenticator = Robolectric.buildService(AccountAuthenticatorService.class).create().get().onBind(new Intent("android.accounts.AccountAuthenticator"));
		android.os.Bundle[] answer = new android.os.Bundle[1];
		android.accounts.IAccountAuthenticator.Stub.asInterface(authenticator).addAccount(new android.accounts.IAccountAuthenticatorResponse.Stub() {
			public void onResult(android.os.Bundle r) {
				answer[0] = r;
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String text) {
			}
		}, "it.timcloud.account", null, null, new android.os.Bundle());
		Intent settings = answer[0].getParcelable(android.accounts.AccountManager.KEY_INTENT);
		assertEquals(TimCloudAccountActivity.class.getName(), settings.getComponent().getClassName());
		run.start(TimCloudAccountActivity.class, settings);
		assertEquals(run.app.getString(R.string.sync_adapter_no_adding_manually), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(run.current.isFinishing());
		assertEquals(1, android.accounts.AccountManager.get(run.app).getAccountsByType("it.timcloud.account").length);
	}

	/** P4: a named backup of the phone's contacts, one per device; with a low battery nothing is sent. */
	@Test
	public void backup() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		contact("Anna", "Bianchi", "3479876543");
		open();
		backupNamed("Il mio telefono");
		assertEquals(Arrays.asList("Il mio telefono", "Mario Rossi", "Anna Bianchi"), AddressBooks.backups(run.server, USER).get(IMEI));
		assertTrue(run.screenText().contains(run.app.getString(R.string.last_backup)));
		backupNamed("Di nuovo");
		assertEquals(Arrays.asList("Di nuovo", "Mario Rossi", "Anna Bianchi"), AddressBooks.backups(run.server, USER).get(IMEI));
		assertEquals(1, AddressBooks.backups(run.server, USER).size());
		battery(15);
		backupNamed("Scarico");
		assertEquals(run.app.getString(R.string.sync_rubrica_failed_low_battery), message());
		assertEquals("Di nuovo", AddressBooks.backups(run.server, USER).get(IMEI).get(0));
	}

	/** P5 (and K5, P2): the page lists the backups; restoring the sync copy replaces the phone's contacts. */
	@Test
	public void restoreFromTheSyncCopy() throws Exception {
		run.server.addUser(USER, "12345678");
		AddressBooks.backup(run.server, USER, "tablet", "Luca Verdi 3405556667", "Sara Neri 3381112223");
		contact("Mario", "Rossi", "3471234567");
		open();
		assertEquals(2, PhonebookManager.getInstance().getContactsCountFromServer());
		// offline the page says so and does nothing
		offline(true);
		run.click(R.id.imgBgRestore);
		assertEquals(run.app.getString(R.string.mycloudactivity_not_connected_error), message());
		offline(false);
		run.click(R.id.imgBgRestore);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, choice.getListView().getCount());
		assertEquals(run.app.getString(R.string.restore_type_from_backup) + " Backup tablet", choice.getListView().getItemAtPosition(1));
		shadowOf(choice).clickOnItem(0);
		run.idle();
		run.await(() -> idle() && phone().size() == 2);
		assertEquals(Arrays.asList("Luca Verdi", "Sara Neri"), phone());
		assertEquals(run.app.getString(R.string.restore_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(2, appCopy());
	}

	/** P6 and P3: turning automatic sync on the first time asks what to keep; a merge joins both address books. */
	@Test
	public void firstSyncMergesThePhoneAndTheServer() throws Exception {
		run.server.addUser(USER, "12345678");
		AddressBooks.backup(run.server, USER, "tablet", "Luca Verdi 3405556667");
		contact("Mario", "Rossi", "3471234567");
		open();
		// the choice dismissed: automatic sync stays off
		run.click(R.id.enableSyncToggle);
		android.app.Dialog choice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		run.await(() -> "au".equals(it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("syncType")));
		choice.cancel();
		run.idle();
		run.await(() -> idle() && "ma".equals(it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("syncType")));
		assertEquals("ma 1", AddressBooks.profile(run.server, USER));
		run.click(R.id.enableSyncToggle);
		android.widget.ListView items = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		items.performItemClick(null, it.ixdevex.timcloud.fragment.FriendbookFragment.FIRST_SYNC_MERGE_IDX, 0);
		run.idle();
		run.await(() -> idle() && phone().size() == 2);
		assertEquals(Arrays.asList("Luca Verdi", "Mario Rossi"), phone());
		assertEquals(Arrays.asList("Luca Verdi", "Mario Rossi"), AddressBooks.copy(run.server, USER));
		assertTrue(AddressBooks.profile(run.server, USER).startsWith("au "));
		assertEquals(Arrays.asList("Mario Rossi"), AddressBooks.backups(run.server, USER).get(IMEI).subList(1, 2));
	}

	/** P6: keeping the phone's address book replaces the server's copy with it. */
	@Test
	public void firstSyncKeepsThePhone() throws Exception {
		run.server.addUser(USER, "12345678");
		AddressBooks.backup(run.server, USER, "tablet", "Luca Verdi 3405556667");
		contact("Mario", "Rossi", "3471234567");
		open();
		ShadowAlertDialog.reset();
		run.click(R.id.imgBgSync);
		android.widget.ListView items = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		items.performItemClick(null, it.ixdevex.timcloud.fragment.FriendbookFragment.FIRST_SYNC_KEEP_CLIENT_IDX, 0);
		run.idle();
		run.await(() -> idle() && "true".equals(it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("FirstSyncDone")));
		assertEquals(Arrays.asList("Mario Rossi"), AddressBooks.copy(run.server, USER));
		assertEquals(Arrays.asList("Mario Rossi"), phone());
		assertEquals("0", it.ixdevex.timphonebook.utils.SynchUtils.getInstance().getSyncStatus());
	}

	/** P6: a merge keeps both versions of a contact that the phone holds with one number more than the server: that number reaches the server. */
	@Test
	public void firstSyncMergeKeepsTheOtherNumbers() throws Exception {
		run.server.addUser(USER, "12345678");
		AddressBooks.backup(run.server, USER, "tablet", "Mario Rossi 3471234567");
		contact("Mario", "Rossi", "3471234567", "3381112223");
		open();
		run.click(R.id.enableSyncToggle);
		android.widget.ListView items = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		items.performItemClick(null, it.ixdevex.timcloud.fragment.FriendbookFragment.FIRST_SYNC_MERGE_IDX, 0);
		run.idle();
		run.await(() -> idle() && "true".equals(it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("FirstSyncDone")));
		assertEquals(Arrays.asList("Mario Rossi", "Mario Rossi"), AddressBooks.copy(run.server, USER));
		assertEquals(Arrays.asList("Mario Rossi", "Mario Rossi"), phone());
	}

	/** P7: the first sync of a new user backs up the phone; later syncs bring changes both ways; a locked address book fails. */
	@Test
	public void syncBringsChangesBothWays() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		open();
		sync();
		assertEquals(Arrays.asList("Mario Rossi"), AddressBooks.copy(run.server, USER));
		assertEquals("0", it.ixdevex.timphonebook.utils.SynchUtils.getInstance().getSyncStatus());
		contact("Sara", "Neri", "3381112223");
		// another device is syncing: the address book is busy
		AddressBooks.lock(run.server, USER, "tablet");
		sync();
		assertEquals("2", it.ixdevex.timphonebook.utils.SynchUtils.getInstance().getSyncStatus());
		assertNotNull(message());
		AddressBooks.sync(run.server, USER, "tablet", "Luca Verdi 3405556667");
		sync();
		assertEquals("0", it.ixdevex.timphonebook.utils.SynchUtils.getInstance().getSyncStatus());
		assertEquals(Arrays.asList("Luca Verdi", "Mario Rossi", "Sara Neri"), phone());
		assertEquals(Arrays.asList("Mario Rossi", "Luca Verdi", "Sara Neri"), AddressBooks.copy(run.server, USER));
		assertEquals(3, appCopy());
		// deletions, here and there
		run.app.getContentResolver().delete(RawContacts.CONTENT_URI, "display_name = ?", new String[] { "Sara Neri" });
		AddressBooks.sync(run.server, USER, "tablet", "-Luca Verdi");
		sync();
		assertEquals(Arrays.asList("Mario Rossi"), phone());
		assertEquals(Arrays.asList("Mario Rossi"), AddressBooks.copy(run.server, USER));
	}

	/** A queued operation after a sync waits for the profile refresh that the sync starts. */
	@Test
	public void queuedOperationWaitsForTheSyncsProfileRefresh() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		open();
		sync();
		PhonebookManager m = PhonebookManager.getInstance();
		java.util.List<String> done = new ArrayList<>();
		// (a queued profile fetch counts as loading until its own end has been told)
		m.addObserver((type, success) -> done.add(type + " " + success + " " + m.isLoadingProfile()));
		m.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.SYNC, "false", "false"));
		m.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.GET_PROFILE));
		m.execNextOperation();
		run.await(() -> done.size() == 3 && idle());
		assertEquals(Arrays.asList("SYNC true false", "GET_PROFILE true false", "GET_PROFILE true true"), done);
	}

	/** P3: the sync mode, automatic, weekly or monthly with its alarm, or off. */
	@Test
	public void syncModeAndItsAlarm() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		open();
		sync();
		// offline the switch stays off
		offline(true);
		run.click(R.id.enableSyncToggle);
		assertFalse(((it.ixdevex.timcloud.custom.Switcher) run.current.findViewById(R.id.enableSyncToggle)).isChecked());
		offline(false);
		automatic();
		assertTrue(run.current.findViewById(R.id.syncChoiceButton).isShown());
		assertNull(alarm());
		chooseSyncType(1);
		assertEquals("rw 1", AddressBooks.profile(run.server, USER));
		assertEquals(7 * 24 * 3600 * 1000L, alarm().interval);
		assertEquals(run.app.getString(R.string.sync_type_repeat_weekly), ((android.widget.TextView) run.current.findViewById(R.id.txtLabelSyncChoice)).getText().toString());
		chooseSyncType(2);
		assertEquals(30 * 24 * 3600 * 1000L, alarm().interval);
		run.click(R.id.enableSyncToggle);
		run.await(() -> "ma".equals(it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("syncType")) && settled() && alarm() == null);
		assertEquals("ma 1", AddressBooks.profile(run.server, USER));
		assertFalse(run.current.findViewById(R.id.syncChoiceButton).isShown());
	}

	/** P9: the weekly alarm syncs, bringing another device's changes. */
	@Test
	public void scheduledSync() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		open();
		sync();
		automatic();
		chooseSyncType(1);
		AddressBooks.sync(run.server, USER, "tablet", "Luca Verdi 3405556667");
		alarm().operation.send();
		run.idle();
		run.await(() -> idle() && phone().size() == 2);
		assertEquals(Arrays.asList("Luca Verdi", "Mario Rossi"), phone());
		assertEquals("0", it.ixdevex.timphonebook.utils.SynchUtils.getInstance().getSyncStatus());
		assertTrue(it.ixdevex.timphonebook.utils.Utilities.hasValue(it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("next_sync_schedule")));
	}

	/** P8 (and P16): with automatic sync, a change on the phone is synced once the changes stop (15 s). */
	@Test
	public void automaticSyncAfterAChange() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		open();
		sync();
		automatic();
		contact("Sara", "Neri", "3381112223");
		long end = System.currentTimeMillis() + 40000;
		while (AddressBooks.copy(run.server, USER).size() < 2 || !idle()) {
			assertTrue("no automatic sync", System.currentTimeMillis() < end);
			run.idle();
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("Mario Rossi", "Sara Neri"), AddressBooks.copy(run.server, USER));
		assertEquals("0", it.ixdevex.timphonebook.utils.SynchUtils.getInstance().getSyncStatus());
	}

	/** P10 and L5: a push of a new revision syncs; a push of a new sync type saves it and sets its alarm. */
	@Test
	public void pushesFromTheServer() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		open();
		sync();
		automatic();
		// the revision this phone already has: nothing to do
		push("syncTag", "1");
		assertEquals("au 1", AddressBooks.profile(run.server, USER));
		AddressBooks.sync(run.server, USER, "tablet", "Luca Verdi 3405556667");
		push("syncTag", "2");
		run.await(() -> idle() && phone().size() == 2);
		assertEquals(Arrays.asList("Luca Verdi", "Mario Rossi"), phone());
		assertEquals("0", it.ixdevex.timphonebook.utils.SynchUtils.getInstance().getSyncStatus());
		push("syncType", "rw");
		run.await(() -> idle() && alarm() != null);
		assertEquals("rw", it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("syncType"));
		assertEquals(7 * 24 * 3600 * 1000L, alarm().interval);
	}

	/** A push through the push service's stand-in: its receiver starts the app's push service, run as the system runs it. */
	void push(String key, String value) {
		run.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("it.ixdevex.timcloud").setPackage("it.ixdevex.timcloud").putExtra(key, value));
		run.idle();
		Intent started;
		while (!value.equals((started = shadowOf(run.app).getNextStartedService()).getStringExtra(key)))
			;
		org.robolectric.android.controller.ServiceController<it.ixdevex.timcloud.GCMIntentService> c = Robolectric.buildService(it.ixdevex.timcloud.GCMIntentService.class, started).create()
				.startCommand(0, 1);
		run.await(() -> shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		run.await(this::idle);
	}

	/** P11: "sync now" in the system's account settings; before signing in it only asks to sign in. */
	@Test
	public void syncNowFromTheAccountSettings() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		syncNow();
		run.await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Fai il log in su Tim Cloud prima di effettuare questa sincronizzazione", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		open();
		sync();
		AddressBooks.sync(run.server, USER, "tablet", "Luca Verdi 3405556667");
		syncNow();
		long end = System.currentTimeMillis() + 40000;
		while (phone().size() < 2 || !idle()) {
			assertTrue("no sync", System.currentTimeMillis() < end);
			run.idle();
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("Luca Verdi", "Mario Rossi"), phone());
	}

	/** The system starts a sync of the app's account through the sync adapter's binder. */
	void syncNow() throws Exception {
		android.os.IBinder b = Robolectric.buildService(ContactsSyncAdapterService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
		org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
		android.content.ISyncAdapter.Stub.asInterface(b).startSync(new android.content.ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(android.content.SyncResult r) {
			}
		}, ContactsContract.AUTHORITY, new android.accounts.Account(run.app.getString(R.string.sync_adapter_account_name), "it.timcloud.account"), new android.os.Bundle());
		org.robolectric.shadows.ShadowBinder.reset();
	}

	/** P13: the sync summary counts the phone's contacts and what the last sync changed. */
	@Test
	public void syncSummary() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		open();
		sync();
		AddressBooks.sync(run.server, USER, "tablet", "Luca Verdi 3405556667", "Sara Neri 3381112223");
		sync();
		run.click(R.id.imgBgSyncSummary);
		Activity summary = run.next();
		assertTrue(summary instanceof SyncSummary);
		run.await(this::idle);
		assertTrue(run.screenText().contains("Contatti totali: 3"));
		assertTrue(run.screenText().contains("Aggiunti: 2"));
	}

	/**
	 * P14 and L3: a sync's result shows as a notification, which the user dismisses or taps; a
	 * scheduled sync before the first one asks for it, and its notification opens the address book.
	 */
	@Test
	public void syncStatusNotifications() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		open();
		// the weekly alarm rings before the first sync
		run.app.sendBroadcast(new Intent(run.app, it.ixdevex.timphonebook.task.alarmmanager.SyncTaskAlarmReceiver.class));
		run.idle();
		assertEquals("4", it.ixdevex.timphonebook.utils.SynchUtils.getInstance().getSyncStatus());
		android.app.Notification n = notification();
		assertEquals(run.app.getString(R.string.sync_rubrica_notif_failed_first_needed), shadowOf(n).getContentText());
		n.contentIntent.send();
		assertTrue(run.next() instanceof it.ixdevex.timcloud.notifications.SyncRubricaNotificationActivity);
		assertTrue(run.next() instanceof it.ixdevex.timcloud.TabApp);
		Activity page = run.next();
		assertEquals(2, ((it.ixdevex.timcloud.UserDataActivity) page).getCurrentTab());
		assertEquals("4", page.getIntent().getStringExtra("sync_rubrica_status"));
		run.await(this::settled);
		sync();
		AddressBooks.sync(run.server, USER, "tablet", "Luca Verdi 3405556667");
		sync();
		n = notification();
		assertEquals(run.app.getString(R.string.sync_rubrica_notif_success) + "1 Nuovi contatti", shadowOf(n).getContentText());
		assertTrue(it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getBoolean("PendingNotificaRubrica"));
		n.deleteIntent.send();
		run.idle();
		assertFalse(it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getBoolean("PendingNotificaRubrica"));
		AddressBooks.lock(run.server, USER, "tablet");
		sync();
		assertEquals(run.app.getString(R.string.sync_rubrica_notif_failed), shadowOf(notification()).getContentText());
	}

	android.app.Notification notification() {
		return shadowOf((android.app.NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10004);
	}

	/** P15: at the first start the phone's Italian mobile numbers, not the user's own, go to the cloud for friend matching. */
	@Test
	public void numbersForFriendMatching() throws Exception {
		contact("Mario", "Rossi", "347 123 4567");
		contact("Anna", "Bianchi", "+39 3479876543");
		contact("Ufficio", "Roma", "06 1234567");
		contact("Io", "Stesso", USER);
		open();
		run.await(() -> !it.ixdevex.timcloud.task.ImportRubricaTask2.isRunning() && !AddressBooks.numbers(run.server, USER).isEmpty());
		assertEquals(new java.util.TreeSet<>(Arrays.asList("3471234567", "3479876543")), AddressBooks.numbers(run.server, USER));
	}

	/**
	 * P16: after a restart of the phone the contact service starts again for a signed-in user and
	 * re-arms the weekly sync; stopped, it has itself restarted a second later; it keeps the app's
	 * preferences.
	 */
	@Test
	public void contactServiceAcrossRestarts() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		open();
		sync();
		automatic();
		chooseSyncType(1);
		android.app.AlarmManager am = (android.app.AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarm().operation); // the phone restarts: no alarm survives
		run.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		run.idle();
		Intent start = started(it.ixdevex.timcloud.contact.ContactService.class);
		assertEquals(43200000L, start.getLongExtra("notificationPollingPeriod", 0));
		org.robolectric.android.controller.ServiceController<it.ixdevex.timcloud.contact.ContactService> service = Robolectric
				.buildService(it.ixdevex.timcloud.contact.ContactService.class, start).create().startCommand(0, 1);
		assertEquals(7 * 24 * 3600 * 1000L, alarm().interval);
		it.ixdevex.timcloud.contact.IContactService binder = it.ixdevex.timcloud.contact.IContactService.Stub.asInterface(service.get().onBind(start));
		binder.putPreference("prova", "42");
		assertEquals("42", binder.getPreference("prova"));
		service.destroy();
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("contact.AlarmReceiver"))
				a.operation.send();
		run.idle();
		assertNotNull(started(it.ixdevex.timcloud.contact.ContactService.class));
	}

	/** P17: uploads take single-use operation ids from a pool that the server fills and the app refills below 10; an unused id verifies as free. */
	@Test
	public void operationIdPool() throws Exception {
		open();
		java.util.Set<String> ids = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
		Thread uploads = new Thread(() -> {
			try {
				for (int k = 0; k < 25; k++)
					ids.add(it.ixdevex.timcloud.operationid.OperationIdManager.getInstance().getOpId());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		uploads.start();
		run.await(() -> !uploads.isAlive());
		assertEquals(25, ids.size());
		it.ixdevex.timcloud.task.VerifyOpidTask verify = new it.ixdevex.timcloud.task.VerifyOpidTask(null, run.app, ids.iterator().next());
		verify.execute();
		android.os.Message[] answer = new android.os.Message[1];
		Thread wait = new Thread(() -> {
			try {
				answer[0] = verify.get();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		wait.start();
		run.await(() -> !wait.isAlive());
		assertEquals(1, answer[0].arg1);
	}

	/** P18: the address book's log goes to the persistent log file. */
	@Test
	public void persistentLog() throws Exception {
		open();
		java.io.File log = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "timcloud_log/timcloud_log.txt");
		String text = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.contains("---timphonebook--- - PhonebookManager - INITIALIZED: false"));
	}

	/** P19: an operation that never ends (the app was killed during it) is dropped by its 90-minute alarm, or after an hour. */
	@Test
	public void staleOperationsAreDropped() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		Activity page = open();
		PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
		run.idle();
		assertFalse(page.findViewById(R.id.imgBgBackup).isEnabled());
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm ring = alarm();
		assertEquals(it.ixdevex.timphonebook.task.alarmmanager.OperationsAlarmReceiver.class.getName(), shadowOf(ring.operation).getSavedIntent().getComponent().getClassName());
		ring.operation.send();
		run.idle();
		assertEquals(PhonebookManager.NO_TASK_IN_PROGRESS, PhonebookManager.getInstance().getCurrentTaskOperation());
		assertEquals("2", it.ixdevex.timphonebook.utils.SynchUtils.getInstance().getSyncStatus());
		assertTrue(page.findViewById(R.id.imgBgBackup).isEnabled());
		assertNull(alarm());
		// without its alarm (the phone was restarted), the page drops it once an hour has passed
		PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.BACKUP_IN_PROGRESS);
		((android.app.AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm().operation);
		run.idle();
		page.getActionBar().setSelectedNavigationItem(0);
		page.getActionBar().setSelectedNavigationItem(2);
		run.idle();
		assertFalse(page.findViewById(R.id.imgBgBackup).isEnabled());
		// an hour and a minute later
		it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().setString("startTimeTaskInProgress", String.valueOf(System.currentTimeMillis() - 61 * 60 * 1000));
		page.getActionBar().setSelectedNavigationItem(0);
		page.getActionBar().setSelectedNavigationItem(2);
		run.await(this::idle);
		assertTrue(page.findViewById(R.id.imgBgBackup).isEnabled());
	}

	/** P20: logging out wipes the address book's state: its tables, its preferences, its alarm; not while an operation runs. */
	@Test
	public void logoutWipesTheAddressBook() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		open();
		sync();
		automatic();
		chooseSyncType(1);
		PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.BACKUP_IN_PROGRESS);
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		assertEquals(run.app.getString(R.string.logout_warning_phonebook_operations_in_progress), message());
		assertEquals(1, appCopy());
		PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		run.idle();
		assertEquals(0, appCopy());
		assertEquals("", it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("deviceSyncTag"));
		assertEquals("", it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("syncType"));
		assertNull(alarm());
		assertTrue(main.isFinishing());
	}

	/** Signs in and passes the first-start wizard's profile and automatic-upload pages as they come; the wizard's pages. */
	android.support.v4.app.FragmentManager wizardToAddressBook() throws Exception {
		run.signIn(USER, "12345678");
		Activity w;
		while (!((w = run.next()) instanceof it.ixdevex.timcloud.WizardPrefActivity))
			;
		android.support.v4.app.FragmentManager pages = ((android.support.v4.app.FragmentActivity) w).getSupportFragmentManager();
		run.await(this::idle);
		pages.findFragmentByTag("wizard1").getView().findViewById(R.id.button).performClick();
		run.idle();
		pages.findFragmentByTag("wizard2").getView().findViewById(R.id.button).performClick();
		run.idle();
		return pages;
	}

	/** K5: the first-start wizard's address-book page: for a new user weekly sync, set up once the wizard ends. */
	@Test
	public void wizardSetsUpTheAddressBook() throws Exception {
		contact("Mario", "Rossi", "3471234567");
		contact("Anna", "Bianchi", "3479876543");
		android.support.v4.app.FragmentManager pages = wizardToAddressBook();
		android.view.View book = pages.findFragmentByTag("wizard3").getView();
		assertTrue(((it.ixdevex.timcloud.custom.Switcher) book.findViewById(R.id.toggleAddressbookSync)).isChecked());
		assertEquals(1, ((android.widget.Spinner) book.findViewById(R.id.syncChoiceButton)).getSelectedItemPosition());
		book.findViewById(R.id.button).performClick();
		run.idle();
		// nothing is sent while the wizard is open
		assertNull(AddressBooks.profile(run.server, USER));
		pages.findFragmentByTag("wizard4").getView().findViewById(R.id.button).performClick();
		run.await(() -> "rw 1".equals(AddressBooks.profile(run.server, USER)) && idle() && alarm() != null);
		assertEquals(Arrays.asList("Mario Rossi", "Anna Bianchi"), AddressBooks.copy(run.server, USER));
		assertEquals("true", it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("FirstSyncDone"));
		assertEquals(7 * 24 * 3600 * 1000L, alarm().interval);
	}

	/** K5: on the wizard's address-book page, a choice of what to keep dismissed and made on a second press still sends the new sync type. */
	@Test
	public void wizardChoiceMadeOnTheSecondPress() throws Exception {
		run.server.addUser(USER, "12345678");
		AddressBooks.backup(run.server, USER, "tablet", "Luca Verdi 3405556667");
		contact("Mario", "Rossi", "3471234567");
		android.support.v4.app.FragmentManager pages = wizardToAddressBook();
		android.view.View book = pages.findFragmentByTag("wizard3").getView();
		book.findViewById(R.id.toggleAddressbookSync).performClick();
		((android.widget.Spinner) book.findViewById(R.id.syncChoiceButton)).setSelection(0);
		book.findViewById(R.id.button).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
		book.findViewById(R.id.button).performClick();
		android.widget.ListView items = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		items.performItemClick(null, it.ixdevex.timcloud.fragment.FriendbookFragment.FIRST_SYNC_MERGE_IDX, 0);
		run.idle();
		pages.findFragmentByTag("wizard4").getView().findViewById(R.id.button).performClick();
		run.await(() -> idle() && phone().size() == 2);
		assertEquals(Arrays.asList("Luca Verdi", "Mario Rossi"), AddressBooks.copy(run.server, USER));
		assertTrue(AddressBooks.profile(run.server, USER).startsWith("au "));
	}

	/** The last start of this service that the app asked for. */
	Intent started(Class<?> service) {
		Intent found = null;
		for (Intent i; (i = shadowOf(run.app).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName()))
				found = i;
		return found;
	}

	org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf((android.app.AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** Turns automatic sync on, once the first sync is done. */
	void automatic() {
		run.click(R.id.enableSyncToggle);
		run.await(() -> "au".equals(it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("syncType")) && settled());
		assertEquals("au 1", AddressBooks.profile(run.server, USER));
	}

	void chooseSyncType(int which) {
		run.click(R.id.imgBgSyncChoice);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		String type = new String[] { "au", "rw", "rm" }[which];
		run.await(() -> type.equals(it.ixdevex.timphonebook.utils.SharedPrefs.getInstance().getString("syncType")) && settled() && alarm() != null);
		assertTrue(AddressBooks.profile(run.server, USER).startsWith(type));
	}

	/** Taps Sync and waits for the end. */
	void sync() {
		ShadowAlertDialog.reset();
		run.click(R.id.imgBgSync);
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		run.await(() -> idle() && !progress.isShowing());
		// the page then reloads the profile
		long end = System.currentTimeMillis() + 500;
		run.await(() -> System.currentTimeMillis() > end);
	}

	void offline(boolean off) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(off ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
	}

	/** The message of the dialog on screen. */
	static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
	}

	void backupNamed(String name) {
		run.click(R.id.imgBgBackup);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
		run.await(() -> idle() && run.screenText().contains(name.isEmpty() ? "" : run.app.getString(R.string.last_backup)));
	}
}
