package com.dorsalia.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dorsalia.lwp.halloween2.R;
import com.facebook.Session;
import com.parse.ParseObject;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareWithFacebookTest {
	private ServiceCore mCore;

	@Before
	public void setUp() {
		mCore = Host.start();
	}

	@After
	public void tearDown() {
		// The stub's test user is static, so it is cleared here; otherwise the next test would
		// start signed in.
		Session.signInTestUser(null, false);
	}

	/**
	 * The stub Session and Request post their callbacks to the main looper, so the share flow runs
	 * only once queued work is processed; Host.idle is called for that before the activity is
	 * returned.
	 */
	private static Activity share() {
		Activity activity = SettingsTest.openSettings();
		activity.findViewById(R.id.layoutFacebook).performClick();
		Host.idle();
		return activity;
	}

	private static JSONArray users() throws Exception {
		File store = new File(Host.app().getFilesDir(), "parse_store.json");
		// optJSONArray gives null when no Users record was ever saved, so callers expect at least
		// one.
		return new JSONObject(FileUtils.readFileToString(store, "UTF-8")).optJSONArray("Users");
	}

	@Test
	public void withoutFacebookTheShareFailsAndNothingUnlocks() {
		share();
		// With no test user, the stub's openActiveSession fails with a message containing "sign-in
		// failed".
		assertTrue(ShadowToast.getTextOfLatestToast().contains("sign-in failed"));
		assertFalse(mCore.areAllScenesUnlocked());
	}

	@Test
	public void aPostUnlocksAllScenesAndIsRecorded() throws Exception {
		Session.signInTestUser("1001", true);
		Activity activity = share();
		assertTrue(mCore.areAllScenesUnlocked());
		JSONObject user = users().getJSONObject(0);
		assertEquals("1001", user.getString("fb_user_id"));
		// The stub builds post ids as user id, "_" and a static counter shared by all tests, such
		// as "1001_1", so only the prefix is fixed.
		assertTrue(user.getString("fb_post_id").startsWith("1001_"));
		assertEquals(View.GONE, activity.findViewById(R.id.layoutLockedScenes).getVisibility());
		assertEquals(4, ((android.view.ViewGroup) activity.findViewById(R.id.scenesListLayout)).getChildCount());
	}

	@Test
	public void anEarlierShareUnlocksWithoutPosting() throws Exception {
		ParseObject record = new ParseObject("Users");
		record.put("fb_user_id", "1002");
		record.saveEventually();
		Session.signInTestUser("1002", false);
		share();
		assertTrue(mCore.areAllScenesUnlocked());
		// The user does not grant publishing, yet scenes unlock from the stored record, and the
		// count staying at 1 shows no new record was saved.
		assertEquals(1, users().length());
	}

	@Test
	public void withoutPublishPermissionNothingIsPostedOrUnlocked() throws Exception {
		Session.signInTestUser("1003", false);
		Activity activity = share();
		assertEquals(activity.getString(R.string.dialog_fb_not_enough_perm), ShadowToast.getTextOfLatestToast());
		assertFalse(mCore.areAllScenesUnlocked());
	}
}
