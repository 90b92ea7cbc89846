package com.draterio.auditcompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TryMeStartTest {

	@Test
	public void firstStartShowsLoginAndTryMeOpensTheSampleList() {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		assertFalse(login.get().isFinishing());
		View tryMe = login.get().findViewById(R.id.login_tryme_button);
		tryMe.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.get().isFinishing());
		Intent next = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(AuditListActivity.class.getName(), next.getComponent().getClassName());
		AuditListActivity list = Robolectric.buildActivity(AuditListActivity.class, next).setup().get();
		ListView lv = list.getListView();
		System.out.println("title=" + list.getTitle() + " count=" + lv.getAdapter().getCount());
		assertTrue(lv.getAdapter().getCount() > 5);
	}
}
