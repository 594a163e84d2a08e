package it.ixdevex.timcloud.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.TabApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PerMeJobsTest.RealTabHost.class)
public class PerMeJobsTest {

	/** Lets the framework's own TabHost run, whose tab views sit in its TabWidget as on a device. */
	@Implements(android.widget.TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}


	static final String A = "3331111111", B = "3332222222";
	AppRun run;
	Peer a, b;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
		run.server.addUser(A, "11111111");
		run.server.addUser(B, "22222222");
		a = new Peer(run, A, "11111111");
		b = new Peer(run, B, "22222222");
		a.befriend(b);
	}

	@After
	public void tearDown() {
		run.close();
	}

	@Test
	public void explore() throws Exception {
		String photo = b.upload("gatto.png", Peer.png(), "visibilita", "A");
		b.call("ForMeSrv/giveItem", "idContenuto", photo, "idUtente", a.id);
		TabApp tab = (TabApp) run.signIn(A, "11111111");
		System.out.println("FRAG0 " + tab.getmTabHost().getTabWidget().getChildCount() + " fin " + tab.isFinishing() + " " + tab.isDestroyed() + " cur " + run.current);
		System.out.println("FRAGP " + tab.getmTabHost().getCurrentTabView() + " parent " + tab.getmTabHost().getCurrentTabView().getParent() + " tw " + tab.getmTabHost().getTabWidget() + " tw2 " + tab.findViewById(android.R.id.tabs));
		tab.getmTabHost().setCurrentTab(1);
		run.idle();
		PerMeFragment pm = (PerMeFragment) tab.getSupportFragmentManager().findFragmentByTag("android:switcher:" + it.ixdevex.timcloud.R.id.pager + ":1");
		System.out.println("FRAG " + pm);
		for (String n : new String[] {"firstStart", "firstAccess", "currentIndex", "pd"}) { java.lang.reflect.Field f = PerMeFragment.class.getDeclaredField(n); f.setAccessible(true); System.out.println("FRAG " + n + "=" + f.get(pm)); }
		System.out.println("FRAG tw " + tab.getmTabHost().getTabWidget().getChildCount() + " " + tab.getmTabHost().getTabWidget().getTabCount() + " " + tab.getmTabHost().getTabWidget() + " act " + pm.getActivity() + " " + tab + " " + ((TabApp) pm.getActivity()).getmTabHost().getTabWidget().getChildCount());
		pm.setFirstStart(true);
		pm.refreshData();

		Thread.sleep(3000);
		run.idle();
		System.out.println("SCREEN:\n" + run.screenText());
		run.screenshot("perme");
	}

	static void dump(android.view.View v, String ind) {
		System.out.println("V " + ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? Integer.toHexString(v.getId()) : "") + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		if (v instanceof android.view.ViewGroup && !(v instanceof android.widget.ListView))
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
	}

	/** The other user, acting through the server's calls shaped as the app's tasks send them. */
	static class Peer {
		final String cloud, token, id;

		Peer(AppRun run, String number, String password) throws Exception {
			cloud = "http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/";
			Document d = post(cloud + "resources/UserSrv/login", "username", number, "password", password, "clientVersion", "1",
					"clientAuthentication", "x");
			token = text(d, "token");
			id = text(d, "idUtente");
		}

		void befriend(Peer other) throws Exception {
			call("friend/requestFriendship", "idContatto", other.id);
			other.call("friend/requestFriendship", "idContatto", id);
		}

		Document call(String service, String... kv) throws Exception {
			String[] all = new String[kv.length + 2];
			all[0] = "token";
			all[1] = token;
			System.arraycopy(kv, 0, all, 2, kv.length);
			return post(cloud + token + "/resources/" + service, all);
		}

		/** Uploads a file as the app's uploader does (multipart, the file part last); returns the content's id. */
		String upload(String name, byte[] data, String... kv) throws Exception {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			String[] all = new String[kv.length + 2];
			all[0] = "token";
			all[1] = token;
			System.arraycopy(kv, 0, all, 2, kv.length);
			for (int i = 0; i < all.length; i += 2)
				o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n").getBytes("UTF-8"));
			o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"contenuto\"; filename=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
			o.write(data);
			o.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
			return text(send(cloud + token + "/resources/uploadContent", "multipart/form-data; boundary=XyZ", o.toByteArray()), "idContenuto");
		}

		static Document post(String url, String... kv) throws Exception {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2)
				b.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			return send(url, "application/x-www-form-urlencoded", b.toString().getBytes("UTF-8"));
		}

		static Document send(String url, String type, byte[] body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			c.getOutputStream().write(body);
			try (InputStream in = c.getInputStream()) {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
		}

		static String text(Document d, String tag) {
			return d.getElementsByTagName(tag).getLength() == 0 ? null : d.getElementsByTagName(tag).item(0).getTextContent();
		}

		static byte[] png() throws Exception {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", o);
			return o.toByteArray();
		}
	}
}
