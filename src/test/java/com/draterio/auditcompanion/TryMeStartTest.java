/*
 * Checks app start: the first launch stays on login, and try-me opens the nine-audit sample list
 * with the try-me suffix in its title. A later launch after try-me was entered finishes login at
 * once and goes straight to that list.
 */
package com.draterio.auditcompanion;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TryMeStartTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
	}

	@Test
	public void firstStartShowsLoginAndTryMeOpensTheSampleList() throws Exception {
		LoginActivity login = AppTestSupport.launch();
		assertFalse(login.isFinishing());
		assertNotNull(login.findViewById(R.id.login_button));

		AuditListActivity list = AppTestSupport.enterTryMe();
		assertTrue(list.getTitle().toString().endsWith(list.getString(R.string.manifest_app_label_tryme_suffix)));
		ListView lv = list.getListView();
		assertEquals(9, lv.getAdapter().getCount());
	}

	@Test
	public void secondStartGoesStraightToTheList() throws Exception {
		AppTestSupport.enterTryMe();
		LoginActivity again = AppTestSupport.launch();
		// Login finishing at once shows the try-me choice was kept from the first entry.
		assertTrue(again.isFinishing());
		AuditListActivity list = AppTestSupport.next(again);
		assertEquals(9, list.getListView().getAdapter().getCount());
	}
}
