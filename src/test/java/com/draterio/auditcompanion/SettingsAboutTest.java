/*
 * Checks that after an account login, ticking try-me in settings leads back to login and from
 * there to the sample list, and that About shows the app title. The login test runs a StandInCloud
 * only around the logIn call and stops it in finally, so the server stops even if the login fails.
 */
package com.draterio.auditcompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draterio.apputils.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cloud.StandInCloud;

/**
 * List menu Settings (try-me switch back on after an account login) and About, from the try-me list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
	}

	@Test
	public void switchingTryMeOnAfterAnAccountLoginEndsInTheSampleList() throws Exception {
		// Port 0 lets the system pick a free port; address() reports the bound one.
		StandInCloud cloud = new StandInCloud(0);
		cloud.start();
		LoginActivity login;
		try {
			login = AppTestSupport.logIn(cloud.address(), "alice", "secret");
		} finally {
			cloud.stop();
		}
		ActivityController<AuditListActivity> controller = Robolectric
				.buildActivity(AuditListActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		AuditListActivity list = controller.get();
		// The account's list has 8 audits here and the sample list later has 9, which tells the
		// two apart.
		assertEquals(8, list.getListView().getAdapter().getCount());

		shadowOf(list).clickMenuItem(R.id.main_options_menu_settings);
		SettingsActivity settings = AppTestSupport.next(list);
		CheckBox tryMe = (CheckBox) settings.findViewById(R.id.settings_tryme_checkbox);
		assertFalse(tryMe.isChecked());
		tryMe.performClick();
		// Ticking try-me finishes settings at once and starts an intent flagged TRYME_SET. The
		// list receives it through newIntent and answers by finishing and starting login.
		assertTrue(settings.isFinishing());
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertTrue(back.getBooleanExtra("TRYME_SET", false));
		controller.newIntent(back);
		assertTrue(list.isFinishing());

		LoginActivity again = AppTestSupport.next(list);
		assertFalse(again.isFinishing());
		again.findViewById(R.id.login_tryme_button).performClick();
		AppTestSupport.idle();
		AuditListActivity samples = AppTestSupport.next(again);
		assertTrue(samples.getTitle().toString().endsWith(samples.getString(R.string.manifest_app_label_tryme_suffix)));
		assertEquals(9, samples.getListView().getAdapter().getCount());
	}

	@Test
	public void aboutShowsTheAppLabel() throws Exception {
		AuditListActivity list = AppTestSupport.enterTryMe();
		shadowOf(list).clickMenuItem(R.id.main_options_menu_about);
		AboutActivity about = AppTestSupport.next(list);
		String text = ((TextView) about.findViewById(R.id.aboutDialogMarketText)).getText().toString();
		// The text itself is the failure message, so a mismatch shows what About displayed.
		assertTrue(text, text.startsWith(list.getString(R.string.app_title) + " lets you"));
	}
}
