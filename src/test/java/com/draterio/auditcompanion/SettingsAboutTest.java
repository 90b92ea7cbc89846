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

/**
 * List menu Settings (try-me switch) and About, from the try-me list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
	}

	@Test
	public void switchingTryMeOffSendsTheListThroughTheLoginScreenIntoAccountMode() throws Exception {
		LoginActivity login = AppTestSupport.launch();
		login.findViewById(R.id.login_tryme_button).performClick();
		AppTestSupport.idle();
		ActivityController<AuditListActivity> controller = Robolectric
				.buildActivity(AuditListActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		AuditListActivity list = controller.get();

		shadowOf(list).clickMenuItem(R.id.main_options_menu_settings);
		SettingsActivity settings = AppTestSupport.next(list);
		CheckBox tryMe = (CheckBox) settings.findViewById(R.id.settings_tryme_checkbox);
		assertTrue(tryMe.isChecked());
		tryMe.performClick();
		assertTrue(settings.isFinishing());
		IFSAuditCompanionApplication app = (IFSAuditCompanionApplication) list.getApplication();
		assertFalse(app.isTrying());

		Intent back = shadowOf(settings).getNextStartedActivity();
		assertTrue(back.getBooleanExtra("TRYME_SET", false));
		controller.newIntent(back);
		assertTrue(list.isFinishing());
		LoginActivity again = AppTestSupport.next(list);
		assertFalse(again.isFinishing());
		assertNotNull(again.findViewById(R.id.login_button));
	}

	@Test
	public void aboutShowsTheAppLabel() throws Exception {
		AuditListActivity list = AppTestSupport.enterTryMe();
		shadowOf(list).clickMenuItem(R.id.main_options_menu_about);
		AboutActivity about = AppTestSupport.next(list);
		String text = ((TextView) about.findViewById(R.id.aboutDialogMarketText)).getText().toString();
		assertTrue(text, text.startsWith(list.getString(R.string.app_title) + " lets you"));
	}
}
