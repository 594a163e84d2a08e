/*
 * JUnit tests of the friends features between two users, Anna and Bruno, both signed in on a fresh
 * LocalServer before each test. befriend has each ask the other, which turns a request into a
 * friendship. The tests then check contact states, counters, circles, gifts, suggestions, requests
 * and what search shows to each side. The last test checks that a profile upgrade is refused until
 * the server marks the user paid.
 */
package localserver;

import static localserver.Calls.all;
import static localserver.Calls.code;
import static localserver.Calls.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/** Part 2 of the local server: two users befriend, group, give, suggest, request, search; offers. */
public class FriendsServerTest {

	private LocalServer server;
	private Calls c;
	/**
	 * The two users' tokens and their server ids, as the login answers give them.
	 */
	private String anna, bruno, idAnna, idBruno;

	@Before
	public void start() throws Exception {
		server = LocalServer.start(0);
		server.addUser("3331111111", "11111111");
		server.addUser("3332222222", "22222222");
		c = new Calls(server);
		Document a = c.login("3331111111", "11111111"), b = c.login("3332222222", "22222222");
		anna = text(a, "token");
		bruno = text(b, "token");
		idAnna = text(a, "idUtente");
		idBruno = text(b, "idUtente");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * One request leaves the pair pending; the answering request from the other side makes them
	 * friends, state A.
	 */
	private void befriend() throws Exception {
		c.call(anna, "friend/requestFriendship", "idContatto", idBruno);
		c.call(bruno, "friend/requestFriendship", "idContatto", idAnna);
	}

	@Test
	public void befriendAndGroup() throws Exception {
		// Bruno's uploaded address book holds Anna's number with the 39 prefix, and she is listed
		// to him with state R under the name he gave.
		c.xml(bruno, "UserSrv/updateContactsExtended", "<updateContactsRequest><token>" + bruno
				+ "</token><contatto><nome>Anna</nome><cognome>Rossi</cognome><numero>393331111111</numero></contatto></updateContactsRequest>");
		Document seen = c.call(bruno, "UserSrv/getContactsExtended");
		assertEquals(List.of("R", "Anna"), List.of(text(seen, "stato"), text(seen, "nomeContatto")));
		assertEquals("1", text(c.call(bruno, "UserSrv/getCounters"), "registeredCounter"));

		c.call(anna, "friend/requestFriendship", "idContatto", idBruno);
		// After one request the asker sees P, while the one asked sees Q and counts it in
		// friendsCounter.
		assertEquals("P", text(c.call(anna, "UserSrv/getContactsExtended"), "stato"));
		assertEquals("Q", text(c.call(bruno, "UserSrv/getContactsExtended"), "stato"));
		assertEquals("1", text(c.call(bruno, "UserSrv/getCounters"), "friendsCounter"));
		c.call(bruno, "friend/requestFriendship", "idContatto", idAnna);
		assertEquals("A", text(c.call(anna, "UserSrv/getContactsExtended"), "stato"));

		assertEquals(0, code(c.call(anna, "CircleSrv/createCircle", "nomeCerchia", "Famiglia")));
		String circle = text(c.call(anna, "CircleSrv/getCircles"), "idCerchia");
		c.call(anna, "CircleSrv/addUserToCircle", "idCerchia", circle, "contatto", idBruno);
		// The circle now lists Bruno, and Anna's contact list shows the circle's name on his
		// entry.
		assertEquals(List.of(idBruno), all(c.call(anna, "CircleSrv/getCircles"), "listaContatti"));
		assertEquals("Famiglia", text(c.call(anna, "UserSrv/getContactsExtended"), "nomeCerchia"));

		assertEquals(0, code(c.call(anna, "friend/revokeFriendship", "idContatto", idBruno)));
		// Revoking the friendship also drops Bruno from the circle; a second revoke gives -100.
		assertEquals(0, all(c.call(anna, "CircleSrv/getCircles"), "listaContatti").size());
		assertEquals(-100, code(c.call(anna, "friend/revokeFriendship", "idContatto", idBruno)));
	}

	@Test
	public void giveSuggestAndRequest() throws Exception {
		befriend();
		String photo = text(c.upload(anna, "gatto.png", Calls.png(50, 50), "visibilita", "A", "idRaccolta", "0", "isCopertina", "N"), "idContenuto");
		// Publishing with visibility A notifies the friend at once, with event type P.
		assertEquals("P", text(c.call(bruno, "ContentSrv/getNotifyContentPublication", "limitFrom", "0", "limitTo", "20"), "tipoEvento"));

		assertEquals(0, code(c.call(anna, "ForMeSrv/giveItem", "idContenuto", photo, "idUtente", idBruno)));
		Document gifts = c.call(bruno, "ForMeSrv/getContentsForMe", "limitFrom", "0", "limitTo", "20", "filtro", "M");
		// A gift shows under filter M as event M, content type I, from Anna.
		assertEquals(List.of("M", "I", idAnna), List.of(text(gifts, "tipoEvento"), text(gifts, "tipoContenuto"), text(gifts, "idContatto")));
		assertEquals("1", text(c.call(bruno, "UserSrv/getCounters"), "givenItemsCounter"));
		// kept into one of Bruno's own collections, the gift leaves his for-me list
		assertEquals(0, code(c.call(bruno, "ContentSrv/moveContent", "idContenuto", text(gifts, "idContenuto"), "idRaccolta", "0")));
		assertEquals(0, all(c.call(bruno, "ForMeSrv/getContentsForMe", "filtro", "M"), "perMe").size());
		// Bruno's own search now finds the kept photo by its name.
		assertEquals(List.of("gatto.png"), all(c.call(bruno, "SearchSrv/searchByString", "tipoRicerca", "C", "nomeMetadato", "N",
				"valoreMetadato", "gatto", "public", "N"), "titolo"));

		c.call(anna, "ForMeSrv/suggestItem", "idContenuto", photo, "idUtente", idBruno);
		// A suggestion shows under filter L as event C.
		assertEquals("C", text(c.call(bruno, "ForMeSrv/getContentsForMe", "filtro", "L"), "tipoEvento"));
		c.call(bruno, "ForMeSrv/requestItem", "idContenuto", photo);
		Document asked = c.call(anna, "ForMeSrv/getContentsForMe", "filtro", "V");
		// Bruno's request reaches Anna under filter V and counts in her wantedCounter.
		assertEquals(List.of("V", idBruno), List.of(text(asked, "tipoEvento"), text(asked, "idContatto")));
		assertEquals("1", text(c.call(anna, "UserSrv/getCounters"), "wantedCounter"));
		assertEquals(0, code(c.call(anna, "ForMeSrv/deleteNotification", "idNotifica", text(asked, "idNotifica"))));
		// Giving to an unknown user id gives -1.
		assertEquals(-1, code(c.call(anna, "ForMeSrv/giveItem", "idContenuto", photo, "idUtente", "999")));
	}

	@Test
	public void searchShowsOnlyWhatFriendsShare() throws Exception {
		befriend();
		c.upload(anna, "tramonto.png", Calls.png(20, 20), "visibilita", "A", "idRaccolta", "0", "isCopertina", "N");
		c.upload(anna, "segreto.png", Calls.png(20, 20), "visibilita", "P", "idRaccolta", "0", "isCopertina", "N");
		// The value O matches both names, as Anna's own search with public N returns 2; Bruno,
		// with public X, gets only the one shared with visibility A.
		String[] q = { "tipoContenuto", "i", "tipoRicerca", "C", "nomeMetadato", "N", "valoreMetadato", "O", "limitFrom", "0", "limitTo", "100" };
		assertEquals(List.of("tramonto.png"), all(c.call(bruno, "SearchSrv/searchByString", concat(q, "public", "X")), "titolo"));
		assertEquals(2, all(c.call(anna, "SearchSrv/searchByString", concat(q, "public", "N")), "titolo").size());
		// getItemsByFriends likewise shows Bruno only the shared file.
		assertEquals(List.of("tramonto.png"), all(c.call(bruno, "SearchSrv/getItemsByFriends", "idUtente", idAnna, "numContenuti", "20"), "titolo"));
	}

	@Test
	public void upgradeIsUnpaidUntilMarkedPaid() throws Exception {
		assertTrue(all(c.call(anna, "OffertaSrv/listOfferteAttivabili"), "idOfferta").contains("Premium"));
		// Premium is offered, but switching to it before payment gives -30.
		assertEquals(-30, code(c.call(anna, "UserSrv/modifyProfile", "clientVersion", "1", "idProfile", "Premium")));
		server.markPaid("3331111111");
		assertEquals(0, code(c.call(anna, "UserSrv/modifyProfile", "clientVersion", "1", "idProfile", "Premium")));
		// After markPaid the switch works and quotaMax becomes 10L << 30, that is 10737418240
		// bytes.
		assertEquals(String.valueOf(10L << 30), text(c.call(anna, "UserSrv/getStorageQuota"), "quotaMax"));
	}

	private static String[] concat(String[] a, String... b) {
		// Copies a and then b into one array, so concat(q, "public", "X") adds one more name-value
		// pair.
		String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
