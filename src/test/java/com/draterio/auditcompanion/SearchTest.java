/*
 * Opens the search screen from the try-me list's menu in setUp, after checking that the menu item
 * has its title and is enabled. The tests then exercise keyword search and the search screen's own
 * menu. searchFor types into the keyword field and presses the search button, so each call
 * replaces the keywords of the one before.
 */
package com.draterio.auditcompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.apputils.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Search all audits in try-me mode, and the search screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * The search screen started in setUp, which every test works on.
	 */
	private SearchActivity search;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		AuditListActivity list = AppTestSupport.enterTryMe();
		Menu menu = shadowOf(list).getOptionsMenu();
		assertEquals(list.getString(R.string.menu_search_all_audits),
				menu.findItem(R.id.main_options_menu_search_all_audits).getTitle().toString());
		assertTrue(menu.findItem(R.id.main_options_menu_search_all_audits).isEnabled());
		shadowOf(list).clickMenuItem(R.id.main_options_menu_search_all_audits);
		search = AppTestSupport.next(list);
	}

	private void searchFor(String keywords) {
		((EditText) search.findViewById(R.id.search_keywords_edit)).setText(keywords);
		search.findViewById(R.id.search_btn_keywords).performClick();
	}

	@Test
	public void tryMeSearchListsTheSampleHitsAndOpensOne() throws Exception {
		// Keywords made only of spaces count as none: the enter-keywords toast shows instead of a
		// search.
		searchFor("   ");
		assertEquals(search.getString(R.string.search_enter_keywords), ShadowToast.getTextOfLatestToast());

		searchFor("fire drill");
		// In try-me mode a search shows an info toast and still lists sample hits.
		assertEquals(search.getString(R.string.search_activity_try_me_mode_info), ShadowToast.getTextOfLatestToast());
		ListView hits = (ListView) search.findViewById(android.R.id.list);
		// The two words find three sample audits; each adapter item is a Cursor on its row.
		assertEquals(3, hits.getAdapter().getCount());
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			Cursor hit = (Cursor) hits.getAdapter().getItem(i);
			ids.append(hit.getString(hit.getColumnIndex("audit_id"))).append(' ');
		}
		// Each id is followed by a space, hence the trailing one in the expected text.
		assertEquals("1003 1006 1007 ", ids.toString());

		// Clicking the first hit, 1003, opens its audit tabs, whose header text ends with that id.
		hits.performItemClick(null, 0, hits.getAdapter().getItemId(0));
		AuditTabActivity tabs = AppTestSupport.next(search);
		TextView header = (TextView) tabs.findViewById(R.id.audit_detail_header_text);
		assertTrue(header.getText().toString().endsWith("1003"));
	}

	@Test
	public void menuOpensSearchTipsSettingsAndAbout() throws Exception {
		Menu menu = shadowOf(search).getOptionsMenu();
		assertTrue(menu.findItem(R.id.main_options_menu_search_tips).isVisible());
		assertFalse(menu.findItem(R.id.main_options_menu_search_all_audits).isVisible());

		shadowOf(search).clickMenuItem(R.id.main_options_menu_search_tips);
		SearchTipsActivity tips = AppTestSupport.next(search);
		assertFalse(tips.isFinishing());

		shadowOf(search).clickMenuItem(R.id.main_options_menu_settings);
		// peek leaves the intent in place for next to pick up.
		assertEquals(Constants.TRYME_MODE_REQUEST, shadowOf(search).peekNextStartedActivityForResult().requestCode);
		SettingsActivity settings = AppTestSupport.next(search);
		// The try-me box is ticked because setUp entered try-me mode.
		assertTrue(((CheckBox) settings.findViewById(R.id.settings_tryme_checkbox)).isChecked());

		shadowOf(search).clickMenuItem(R.id.main_options_menu_about);
		Intent about = shadowOf(search).peekNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
	}
}
