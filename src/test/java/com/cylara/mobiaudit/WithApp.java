/*
 * Gives each test in a subclass its own AppDriver, built before the test and closed after it,
 * through the protected app field.
 */
package com.cylara.mobiaudit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests that drive the app against the survey server replacement: a fresh process each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithApp {

	protected AppDriver app;

	@Before
	public void start() throws Exception {
		app = new AppDriver();
	}

	@After
	public void stop() throws Exception {
		app.close();
	}
}
