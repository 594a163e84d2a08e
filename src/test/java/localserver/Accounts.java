/*
 * Test helpers that read or change a user's records in the local server's db, each holding the
 * LocalServer instance's monitor while it touches them.
 */
package localserver;

import java.util.List;
import java.util.stream.Collectors;

/** What the stand-in keeps of an account, for the tests' checks and set-ups. */
public final class Accounts {

	/** The push registration id that the user's device sent (sendiOsToken), null when turned off. */
	public static String pushId(LocalServer s, String number) {
		synchronized (s) {
			return s.db.byNumber(number).device;
		}
	}

	/** Makes the user's stored contents weigh this many bytes in all, as if large files had been uploaded. */
	public static void weigh(LocalServer s, String number, long bytes) {
		synchronized (s) {
			String id = s.db.byNumber(number).id;
			List<Store.Item> l = s.db.items.values().stream().filter(i -> i.owner.equals(id)).collect(Collectors.toList());
			// Integer division splits the total evenly: 1000 bytes over 3 items gives 333 each,
			// 999 in all; with no items the loop never runs and nothing changes.
			for (Store.Item i : l)
				i.size = bytes / l.size();
		}
	}
}
