/*
 * Drives the app end to end in a Robolectric test. The constructor starts a local server, points
 * the app at it through a system property, and fakes a connected Wi-Fi network and an empty
 * contacts provider. It then calls newProcess to reset the app's singletons. Tests start an
 * activity and move through the app with next, which waits until the current activity launches
 * another and launches it through follow, and with click, await and signIn. callers and task
 * record who started whom and every activity launched, so that results and CLEAR_TOP intents reach
 * the right activity.
 */
package it.ixdevex.timcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import it.ixdevex.timcloud.authentication.service.AuthenticationService;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the app as its host would, under Robolectric: the local server on 127.0.0.1 with the app
 * pointed at it, a Wi-Fi connection, the app's services bound for real, and each activity that
 * the app starts launched in turn.
 */
public class AppRun {

	public final LocalServer server;
	public final Application app;
	public Activity current;
	/**
	 * Each entry is { launching activity, its intent if it asked for a result, else null }. An
	 * entry is pushed in follow when an activity starts and popped when the started one finishes.
	 */
	private final Deque<Object[]> callers = new ArrayDeque<Object[]>();
	/** The activities launched, the latest first: the app's task. */
	private final Deque<ActivityController<?>> task = new ArrayDeque<ActivityController<?>>();

	public AppRun() {
		// the graphics library is first used here, on the main thread: first used on one of the
		// app's image threads, its native part may not find the buffer classes and abort the JVM
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		server = LocalServer.start(0);
		// The server address is set before any activity starts, with whatever port the server
		// reports.
		System.setProperty("timcloud.server", "http://127.0.0.1:" + server.port());
		app = RuntimeEnvironment.getApplication();
		// Run with -Dlog to print the app's Android log to standard output.
		if (System.getProperty("log") != null)
			org.robolectric.shadows.ShadowLog.stream = System.out;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		// The app sees an active, connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Registers NoContacts under the contacts authority, so phone-contact queries get empty
		// cursors.
		Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
		// each test is a new process of the app
		newProcess();
	}

	/** Creates the service and hands its binder to whoever binds it by class. */
	public <T extends Service> T bind(Class<T> cls) {
		// The service is built outside Robolectric's binding. Its binder is then registered, so
		// bindService with an intent for this component receives it.
		T service = Robolectric.buildService(cls).create().get();
		ComponentName name = new ComponentName(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
				service.onBind(new Intent().setComponent(name)));
		return service;
	}

	/** Starts an activity as the launcher or another app would. */
	public <A extends Activity> A start(Class<A> cls, Intent intent) {
		// setup runs create, start and resume. With no intent given, the activity gets an explicit
		// one for its own class.
		ActivityController<A> c = Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent).setup();
		// The new controller goes on top of task, where follow looks for CLEAR_TOP targets.
		task.push(c);
		current = c.get();
		// Runs posted main-thread work so the new screen has settled before it is returned.
		idle();
		return c.get();
	}

	/**
	 * Launches the activity that the current one started, if any, and returns it. Else, when the
	 * current one has finished, hands its result to the activity that started it for one, which
	 * becomes current again; returns null. A CLEAR_TOP intent for an activity declared singleTop goes,
	 * as Android hands it, to the latest one open of that class, through onNewIntent.
	 */
	@SuppressWarnings("unchecked")
	public Activity follow() {
		// Started intents are looked for on the activity first, then on the application, where
		// starts made through the application context are recorded.
		Intent next = shadowOf(current).getNextStartedActivity();
		if (next == null)
			next = shadowOf(app).getNextStartedActivity();
		// Either nothing was started or the intent names no component. The only move left is back
		// from a finished activity.
		if (next == null || next.getComponent() == null) {
			if (current.isFinishing() && !callers.isEmpty()) {
				Object[] caller = callers.pop();
				// caller[1] is non-null only when the caller started this activity for a result.
				// In that case it receives the finished activity's result code and data.
				if (caller[1] != null)
					shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(current).getResultCode(),
							shadowOf(current).getResultIntent());
				// The caller becomes current again whether or not it asked for a result.
				current = (Activity) caller[0];
			}
			return null;
		}
		// Example: take an intent with CLEAR_TOP for a singleTop activity while one of that class
		// is open and not finishing. It goes to the most recent such activity, since task iterates
		// from the last push. No activity is created and callers is unchanged.
		if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				&& next.resolveActivityInfo(app.getPackageManager(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)
			for (ActivityController<?> c : task)
				if (c.get().getClass().getName().equals(next.getComponent().getClassName()) && !c.get().isFinishing()) {
					// Pausing and resuming around onNewIntent follows the lifecycle Android uses
					// to deliver a new intent.
					c.pause().newIntent(next).resume();
					idle();
					return current = c.get();
				}
		// The for-result record is consumed only when filterEquals matches it to this intent, so a
		// plain start is not taken for one.
		ShadowActivity.IntentForResult forResult = shadowOf(current).peekNextStartedActivityForResult();
		if (forResult != null && forResult.intent.filterEquals(next))
			shadowOf(current).getNextStartedActivityForResult();
		// The caller is recorded before start, so a later follow, once the new activity finishes,
		// can return to it.
		callers.push(new Object[] { current, forResult != null && forResult.intent.filterEquals(next) ? next : null });
		try {
			return start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
		} catch (ClassNotFoundException e) {
			// A component naming a class not on the test classpath fails the test.
			throw new AssertionError(e);
		}
	}

	/** Clicks the view with this id on the current screen and lets the app answer. */
	public void click(int id) {
		// An id not present on the current screen makes findViewById return null, and this call
		// throws.
		current.findViewById(id).performClick();
		idle();
	}

	/**
	 * Signs in as a user of the server would: the first-access screen, the login form with number
	 * and password, the terms accepted; returns the main screen.
	 */
	public Activity signIn(String number, String password) {
		// The user is registered on the server before the login form submits these credentials.
		server.addUser(number, password);
		start(AppStart.class, null);
		// Each next waits for the screen the previous step started: here the first-access screen,
		// then the login form after the Wi-Fi choice.
		next();
		click(R.id.btnWifi);
		next();
		((EditText) current.findViewById(R.id.username_login)).setText(number);
		((EditText) current.findViewById(R.id.password_login)).setText(password);
		click(R.id.but_login_avanti);
		next();
		// Bound before the terms are accepted, so the main screen that opens next can bind to it.
		bind(it.ixdevex.timcloud.contact.ContactService.class);
		click(R.id.but_login_disc_accetta);
		return next();
	}

	/** As await, for the start of the app, which does much at once: on a busy machine it is given longer. */
	public void awaitLong(BooleanSupplier done) {
		// Tries await up to three times, each within its own 30-second limit, and rethrows the
		// third timeout: about 90 seconds in all.
		for (int i = 0;; i++)
			try {
				await(done);
				return;
			} catch (AssertionError e) {
				if (i == 2)
					throw e;
			}
	}

	/**
	 * Waits until the main screen's start is over: the contact service bound, the friends' data in,
	 * the address book sent to the server (the import's last step ends the first access and asks for
	 * a reload) and that reload done.
	 */
	public void awaitStart(TabApp main) {
		it.ixdevex.timcloud.data.ContactSingleton cs = it.ixdevex.timcloud.data.ContactSingleton.getInstance();
		awaitLong(() -> main.getRemoteService() != null && cs.isValidatedData() && !cs.isUpdatingData()
				&& !cs.isFirstAccess() && !cs.isForceUpdateCache());
	}

	/** Runs the main looper and lets background work (tasks, server calls) go on until done holds. */
	public void await(BooleanSupplier done) {
		// Example: a condition that turns true after 100 ms is polled about five times, each poll
		// running the main looper and then sleeping 20 ms. After 30 s without it, the test fails
		// with the current screen's text.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out on " + (current == null ? "" : current.getClass().getSimpleName())
						+ ": " + screenText());
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more pass lets the main thread handle what was posted while the condition came true.
		idle();
	}

	/** Waits until the current activity starts another one, and launches it. */
	public Activity next() {
		Activity[] found = new Activity[1];
		// follow runs on each poll and launches the next activity as soon as one is started. The
		// array carries its result out of the lambda.
		await(() -> (found[0] = follow()) != null);
		return found[0];
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts on screen: the latest dialog's if one shows, else the current activity's. */
	public String screenText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog's text is read only when it is showing and belongs to the current activity;
		// otherwise the activity's window is read.
		View root = d != null && d.isShowing() && d.getOwnerActivity() == current ? d.getWindow().getDecorView()
				: current == null ? null : current.getWindow().getDecorView();
		StringBuilder sb = new StringBuilder();
		if (root != null)
			texts(root, sb);
		return sb.toString().trim();
	}

	private static void texts(View v, StringBuilder sb) {
		// Invisible and gone views are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Non-empty texts come out one per line in depth-first order, including buttons and edit
		// fields, which are TextViews.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Draws the current window into a PNG. */
	public File screenshot(String name) throws Exception {
		View root = current.getWindow().getDecorView();
		// A window not yet laid out has size 0, and a bitmap cannot be zero wide or high, so each
		// side is at least 1.
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// Written under target, relative to the working directory.
		File f = new File("target", name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality value 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The app's singletons made on first use, which a new process starts without. */
	private static final String[] SINGLETONS = { "it.ixdevex.timcloud.authentication.service.AuthenticationProxy",
			"it.ixdevex.timcloud.authentication.service.AuthenticationDelegate", "it.ixdevex.timcloud.operationid.OperationIdManager",
			"it.ixdevex.timcloud.data.MediaPlayerSingleton", "it.ixdevex.timcloud.data.ContactSingleton",
			"it.ixdevex.timcloud.data.GalleryImageSingleton", "it.ixdevex.timcloud.data.NewsSingleton",
			"it.ixdevex.timcloud.tablet.data.NewsSingleton", "it.ixdevex.timcloud.logoutmanager.ActivityListener",
			"it.ixdevex.timcloud.task.ImportRubricaWorker", "it.ixdevex.timcloud.gallery.util.GalleryManager",
			"it.ixdevex.timcloud.gallery.provider.GalleryDataProvider", "it.ixdevex.timcloud.gallery.actionmanagement.ActionManager",
			"it.ixdevex.timphonebook.PhonebookManager", "it.ixdevex.timphonebook.downloader.UploaderPhonebook",
			"it.ixdevex.timphonebook.utils.SynchUtils", "it.ixdevex.timphonebook.utils.TaskUtils",
			"it.ixdevex.timphonebook.utils.SharedPrefs" };

	/** The dropped singletons, kept so that none is finalized (as ContactSingleton's finalize resets the new one's data). */
	private static final List<Object> DEAD = new ArrayList<>();

	/**
	 * Starts the app's process anew, as after the system killed it: the singletons, which would
	 * outlive a test in the same JVM, are dropped, and the sign-in state is read again from what
	 * the app stored. A killed process's objects are never finalized, so the dropped ones are kept.
	 */
	public void newProcess() {
		try {
			// In each listed class, every static field of the class's own type is taken as its
			// instance. The instance is saved in DEAD and the field nulled, so the next access
			// builds a new one.
			for (String name : SINGLETONS) {
				Class<?> c = Class.forName(name);
				for (java.lang.reflect.Field f : c.getDeclaredFields())
					if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						DEAD.add(f.get(null));
						f.set(null, null);
					}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// The authentication service is bound anew before the fresh AuthenticationProxy is
		// initialised, then the looper runs the work that init posted.
		bind(AuthenticationService.class);
		it.ixdevex.timcloud.authentication.service.AuthenticationProxy.getInstance().init();
		idle();
	}

	/** The phone's contacts, empty. */
	public static class NoContacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns a cursor with the requested columns and no rows; a null projection gives no
			// columns.
			return new MatrixCursor(projection == null ? new String[0] : projection);
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Writes change nothing: inserts give no uri, and deletes and updates report zero
			// rows.
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Ends the test. The server stays up and the setting keeps pointing at it: the app's threads of
	 * this test, which a killed process would end, may still be calling it, and a call cut off shows
	 * its network error in the next test.
	 */
	public void close() {
	}
}
