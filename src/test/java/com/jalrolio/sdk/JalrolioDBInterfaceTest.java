/*
 * Opens JalrolioDBInterface on "timers.db" around each test and drives one timer through start,
 * pause and resume; each call returns 0 on success.
 */
package com.jalrolio.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The timer rules that the thread's timer events rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class JalrolioDBInterfaceTest {
	private JalrolioDBInterface db;

	@Before
	public void open() {
		db = new JalrolioDBInterface(RuntimeEnvironment.getApplication(), "timers.db");
		assertEquals(0, db.open());
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void pausedTimerKeepsItsTimeAndResumedOneAddsTheTimeSince() {
		assertEquals(0, db.insertOrReplaceTimers("level", 1000));
		assertEquals(0, db.updateTimersForPause(4000));
		assertEquals(0, db.selectDurationFromTimers("level", 90000));
		// Started at 1000 and paused at 4000, the timer holds 3 seconds however late it is read.
		assertEquals(3, db.getEventDuration());

		assertEquals(0, db.updateTimersForResume(10000));
		assertEquals(0, db.selectDurationFromTimers("level", 11499));
		assertEquals(4, db.getEventDuration());
		// After the resume at 10000, 3000 + 1499 gives 4 seconds and 3000 + 1500 gives 5, so
		// halves round up.
		assertEquals(0, db.selectDurationFromTimers("level", 11500));
		assertEquals(5, db.getEventDuration());
	}
}
