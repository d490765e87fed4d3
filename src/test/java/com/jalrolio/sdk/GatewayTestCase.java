package com.jalrolio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A test of the SDK thread against the gateway stand-in, which knows datasets 1001 and 1002 of
 * the game "game". The thread keeps the first test's app for the whole run, as it keeps an app's
 * first context, so every test of the class uses that app, online.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestCase {
	protected static Gateway gateway;
	protected static Application app;
	private static boolean started = false;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = new Gateway("1001:game", "1002:game");
	}

	@Before
	public void firstApp() {
		if (app == null) {
			app = RuntimeEnvironment.getApplication();
			Host.online(app, true);
		}
	}

	/**
	 * Starts a session on dataset 1001 the first time, and takes its Start Session.
	 */
	protected static void startFirstSession(int permissions) throws InterruptedException {
		if (!started) {
			started = true;
			assertTrue(Jalrolio.startSession(app, 1001, "game", permissions));
			assertEquals("Start Session", gateway.next().get("p.t"));
		}
	}
}
