package com.jalrolio.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Once the gateway refuses the game, the public calls queue nothing.
 */
public class JalrolioRefusedGameTest extends GatewayTestCase {

	@Before
	public void validGame() throws Exception {
		// The validity flags are static and stay false after a refusal, so each test resets them
		// once the earlier test's traffic is done.
		Gateway.awaitIdle();
		JalrolioThread.validGameDataset = true;
		JalrolioThread.validGameUnifier = true;
	}

	@Test
	public void callsReturnFalseAfterTheGatewayRefusesTheDataset() throws Exception {
		assertTrue(Jalrolio.startSession(app, 9999, "game", 0));
		awaitRefusal();
		assertFalse(Jalrolio.startTimer("level"));
		assertFalse(Jalrolio.trackEvent("jump", "cave", 1, 2, null, null));
		assertFalse(Jalrolio.endSession());
		assertFalse(Jalrolio.startSession(app, 9999, "game", 0));
		// No further event reaches the gateway within the wait.
		assertNull(gateway.nextLine(1));
	}

	@Test
	public void callsReturnFalseAfterTheGatewayRefusesTheUnifier() throws Exception {
		assertTrue(Jalrolio.startSession(app, 1001, "another game", 0));
		awaitRefusal();
		assertNull(gateway.nextLine(1));
	}

	/**
	 * Sends custom events until the SDK refuses them, as it does once the gateway's answer has come.
	 */
	private static void awaitRefusal() throws InterruptedException {
		// At most 200 tries 50 ms apart, about ten seconds, before the final check fails.
		for (int i = 0; (i < 200) && Jalrolio.customEvent(Jalrolio.CustomEvent.IN_APP_PURCHASE_TABLE, new String[0], new double[0]); i++) {
			Thread.sleep(50);
		}
		assertFalse(Jalrolio.customEvent(Jalrolio.CustomEvent.IN_APP_PURCHASE_TABLE, new String[0], new double[0]));
	}
}
