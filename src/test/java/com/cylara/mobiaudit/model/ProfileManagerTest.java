/*
 * Writes a profile with non-ASCII and ampersand characters, toggles its active flag, then resets
 * the process and reloads through init, so the values checked are the ones read back from storage.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cylara.mobiaudit.AppDriver;
import com.cylara.mobiaudit.dao.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

	@Test
	public void profilesAreSavedAndReadBackInANewProcess() throws Exception {
		AppDriver.resetProcess();
		ProfileManager pm = ProfileManager.getInstance();
		pm.init();
		Profile p = new Profile("zoë", "pä&ss", "https://example.com/");
		p.setId("id-1");
		pm.add(p);
		pm.toggleActive("id-1");

		AppDriver.resetProcess();
		pm.init();
		Profile read = pm.getProfile("id-1");
		assertEquals("zoë", read.getUsername());
		assertEquals("pä&ss", read.getPassword());
		assertEquals("https://example.com", read.getUrl());
		assertFalse(read.getActive());
		// After toggleActive the reloaded profile is inactive, is still marked for a first sync,
		// and no profile counts as active.
		assertTrue(read.isFirstSync);
		assertEquals(0, pm.getActiveProfiles().size());
	}
}
