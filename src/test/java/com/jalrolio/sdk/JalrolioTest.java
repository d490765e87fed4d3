package com.jalrolio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The public calls, each through the SDK thread to the gateway stand-in.
 */
public class JalrolioTest extends GatewayTestCase {

	@Before
	public void startSession() throws Exception {
		startFirstSession(0);
	}

	@Test
	public void startSessionSendsDeviceDataAndFirstOnlyTheFirstTime() throws Exception {
		// Dataset 1002 has not been started in this test before, so its first start carries device
		// data and dv.first; awaitIdle keeps earlier traffic from being read here.
		Gateway.awaitIdle();
		assertTrue(Jalrolio.startSession(app, 1002, "game", 0));
		Map<String, String> first = gateway.next();
		assertEquals("1002", first.get("g.d"));
		assertEquals("game", first.get("g.u"));
		assertEquals("Android", first.get("dv.os"));
		assertEquals(Build.MODEL, first.get("dv.ml"));
		assertEquals("1.0", first.get("dv.gv"));
		// Two numbers joined by x, such as 480x800.
		assertTrue(first.get("s.sr").matches("\\d+x\\d+"));
		assertEquals("1", first.get("dv.first"));

		Gateway.awaitIdle();
		assertTrue(Jalrolio.startSession(app, 1002, "game", 0));
		Map<String, String> second = gateway.next();
		assertEquals("Start Session", second.get("p.t"));
		// A second start of the same dataset keeps v.i and drops dv.first.
		assertEquals(first.get("v.i"), second.get("v.i"));
		assertNull(second.get("dv.first"));
	}

	@Test
	public void customEventNumbersDimensionsAndMetricsFromOne() throws Exception {
		// Dimensions become d_1, d_2 and metrics m_1, m_2 in array order; metrics are sent as
		// doubles, so 3 arrives as "3.0".
		assertTrue(Jalrolio.customEvent(Jalrolio.CustomEvent.IN_APP_PURCHASE_TABLE,
				new String[] {"sword", "GBP"}, new double[] {2.5, 3}));
		Map<String, String> event = gateway.next();
		assertEquals("in_app_purchase", event.get("pv.cu.t"));
		assertEquals("sword", event.get("pv.cu.d_1"));
		assertEquals("GBP", event.get("pv.cu.d_2"));
		assertEquals("2.5", event.get("pv.cu.m_1"));
		assertEquals("3.0", event.get("pv.cu.m_2"));
	}

	@Test
	public void stoppedTimerSendsItsTagAndSeconds() throws Exception {
		assertTrue(Jalrolio.startTimer("boss fight"));
		assertTrue(Jalrolio.stopTimer("boss fight"));
		Map<String, String> event = gateway.next();
		assertEquals("boss fight", event.get("dv.tt"));
		assertEquals("0", event.get("dv.td"));
	}

	@Test
	public void stopTimerOfATagNeverStartedSendsNothing() throws Exception {
		// A tag never started still returns true but sends nothing, as the marker event, read
		// next, shows.
		assertTrue(Jalrolio.stopTimer("never started"));
		assertTrue(Jalrolio.customEvent(Jalrolio.CustomEvent.IN_APP_PURCHASE_TABLE, new String[] {"marker"}, new double[0]));
		assertEquals("marker", gateway.next().get("pv.cu.d_1"));
	}

	@Test
	public void emptyAndPredefinedTimerTagsAreRefused() {
		assertFalse(Jalrolio.startTimer(null));
		assertFalse(Jalrolio.startTimer(""));
		// INITIAL_SESSION_START_TIME is the tag endSession sends its played time under, so callers
		// may not stop it.
		assertFalse(Jalrolio.stopTimer(JalrolioConstants.INITIAL_SESSION_START_TIME));
	}

	@Test
	public void tenApTrakEventsAreSentAsOneBundle() throws Exception {
		for (int i = 0; i < 10; i++) {
			assertTrue(Jalrolio.trackEvent("jump", "cave", i, 0, null, null));
			Thread.sleep(3);
		}
		Map<String, String> event = gateway.next();
		String bundle = event.get("dv.atb");
		assertTrue(bundle, bundle.startsWith("E,jump,L,cave,X,0.00,Y,0.00,T,"));
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one counts
		// the ten "T," entries.
		assertEquals(10, bundle.split("T,", -1).length - 1);
		// The bundle comes without custom-event fields.
		assertNull(event.get("pv.cu.d_1"));
	}

	@Test
	public void endSessionSendsTheTimeSinceTheFirstSession() throws Exception {
		assertTrue(Jalrolio.endSession());
		// endSession sends two events: first the played time under the reserved tag, in whole
		// seconds, then End Session.
		Map<String, String> played = gateway.next();
		assertEquals(JalrolioConstants.INITIAL_SESSION_START_TIME, played.get("dv.tt"));
		assertTrue(played.get("dv.td").matches("\\d+"));
		Map<String, String> end = gateway.next();
		assertEquals("End Session", end.get("p.t"));
		assertEquals("1", end.get("dv.es"));
	}
}
