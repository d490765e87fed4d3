package com.jalrolio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The SDK thread's sending: buffering while offline, the converted cost, location and child
 * flags, ApTrak bundles and the clean-up of sent sessions. The thread runs with permission bits
 * 8 (location) and 2 (no IP tracking). Numbers are sent with a decimal point whatever the
 * device's language, German here.
 */
public class JalrolioThreadTest extends GatewayTestCase {

	@Before
	public void startSession() throws Exception {
		startFirstSession(8 | 2);
	}

	@Test
	public void eventsMadeOfflineAreKeptAndSentInOrderOnceOnline() throws Exception {
		Host.online(app, false);
		for (String item : new String[] {"a", "b", "c"}) {
			assertTrue(purchase(item, "EUR"));
		}
		JalrolioDBInterface db = new JalrolioDBInterface(app, "jalrolio_1001.db");
		// The thread stores offline events on its own, so this polls up to 100 times, 50 ms apart,
		// until all three are stored.
		for (int i = 0; (i < 100) && (countUrls(db) < 3); i++) {
			Thread.sleep(50);
		}
		assertEquals(3, countUrls(db));

		Host.online(app, true);
		assertTrue(purchase("d", "EUR"));
		for (String item : new String[] {"a", "b", "c", "d"}) {
			assertEquals(item, gateway.next().get("pv.cu.d_1"));
		}
		Gateway.awaitIdle();
		// Once sent, the stored URLs are removed.
		assertEquals(0, countUrls(db));
	}

	@Test
	public void inAppPurchaseGetsTheCostInDollarsWhenTheRateIsKnown() throws Exception {
		assertTrue(purchase("gold", "EUR"));
		// 4.99 EUR is sent as 5.3892 dollars in m_4, which is 4.99 times a rate of 1.08.
		assertEquals("5.3892", gateway.next().get("pv.cu.m_4"));
		assertTrue(purchase("gold", "XYZ"));
		Map<String, String> unknown = gateway.next();
		assertEquals("XYZ", unknown.get("pv.cu.d_2"));
		// An unknown currency keeps the code in d_2 and leaves out the dollar metric.
		assertFalse(unknown.containsKey("pv.cu.m_4"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void locationAndChildFlagFollowThePermissionsOverHttps() throws Exception {
		Host.locatedAt(app, 48.8584, 2.2945);
		assertTrue(purchase("gold", "EUR"));
		Map<String, String> event = gateway.next();
		// Events go over HTTPS, and under these bits the location is sent with six decimals and
		// dv.child as 1.
		assertEquals("https://gw.metrics-gateway.example", event.get("origin"));
		assertEquals("48.858400", event.get("dv.la"));
		assertEquals("2.294500", event.get("dv.ln"));
		assertEquals("1", event.get("dv.child"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void apTrakBundleSendsChangesAndTimeSteps() throws Exception {
		Jalrolio.trackEvent("run", "cave", 1, 2, null, null);
		Thread.sleep(3);
		Jalrolio.trackEvent("run", "cave", 1.5, 2, 3.0, null);
		Thread.sleep(3);
		Jalrolio.trackEvent("jump", "hill", 1.5, 2, 3.0, 4.25);
		assertTrue(Jalrolio.endSession());
		// The first event is skipped; the bundle comes on the second, the End Session event.
		gateway.next();
		String bundle = gateway.next().get("dv.atb");
		// The first entry gives every field and a 13-digit absolute time; later entries give only
		// what changed (X and the new Z, then the new E, L and W) and a positive time step.
		assertTrue(bundle, bundle.matches(
				"E,run,L,cave,X,1\\.00,Y,2\\.00,T,\\d{13},X,1\\.50,Z,3\\.00,T,[1-9]\\d*,E,jump,L,hill,W,4\\.25,T,[1-9]\\d*"));
	}

	@Test
	public void apTrakEventsWaitingRideOnTheNextStartSession() throws Exception {
		// A single ApTrak event is not sent on its own; it waits and comes with the next Start
		// Session.
		Jalrolio.trackEvent("run", "cave", 1, 2, null, null);
		Gateway.awaitIdle();
		assertTrue(Jalrolio.startSession(app, 1001, "game", 8 | 2));
		Map<String, String> start = gateway.next();
		assertEquals("Start Session", start.get("p.t"));
		assertTrue(start.get("dv.atb"), start.get("dv.atb").startsWith("E,run,L,cave,X,1.00,Y,2.00,T,"));
	}

	@Test
	public void sentSessionsAreDeletedAndTheCurrentOneKept() throws Exception {
		JalrolioDBInterface db = new JalrolioDBInterface(app, "jalrolio_1001.db");
		Host.online(app, false);
		assertTrue(purchase("old session", "EUR"));
		Gateway.awaitIdle();
		assertTrue(Jalrolio.startSession(app, 1001, "game", 8 | 2));
		Gateway.awaitIdle();
		db.open();
		// The id of the session just started, or -1 if the read fails.
		int current = db.selectNextSessionData() == 0 ? db.getLastSessionID() : -1;
		db.close();

		Host.online(app, true);
		assertTrue(purchase("new session", "EUR"));
		// Online again, the old session's purchase goes first, then the Start Session, then the
		// new purchase.
		assertEquals("old session", gateway.next().get("pv.cu.d_1"));
		assertEquals("Start Session", gateway.next().get("p.t"));
		assertEquals("new session", gateway.next().get("pv.cu.d_1"));
		Gateway.awaitIdle();
		db.open();
		// Only the current session's row is left.
		assertEquals(1, db.selectCountFromSessions());
		assertEquals(0, db.selectLastSessionIdFromSessions());
		assertEquals(current, db.getLowestSession());
		db.close();
	}

	private static boolean purchase(String item, String currency) {
		return Jalrolio.customEvent(Jalrolio.CustomEvent.IN_APP_PURCHASE_TABLE, new String[] {item, currency}, new double[] {4.99});
	}

	private static int countUrls(JalrolioDBInterface db) {
		// Opened and closed for each count, so no connection is held between polls.
		db.open();
		int count = db.selectCountFromUrls();
		db.close();
		return count;
	}
}
