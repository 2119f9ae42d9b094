/*
 * Tests the settings screen and the auto-change screen against the ServiceCore bound by
 * Host.start. Settings lists the two unlocked scenes with checkboxes in one list and the two
 * locked scenes in another. It refuses to uncheck the last checked scene and disables the
 * frequency button while only one scene is checked. Its items and buttons start other screens or
 * outside apps, and it must unregister its local broadcast receiver when destroyed.
 */
package com.dorsalia.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorsalia.lwp.halloween2.ActivityLWPSettingsEntry;
import com.dorsalia.lwp.halloween2.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ServiceCore mCore;

	@Before
	public void setUp() {
		mCore = Host.start();
	}

	/**
	 * Also used by ServiceCoreTest; the idle lets the bind complete, so the lists are filled
	 * before the caller reads them.
	 */
	static Activity openSettings() {
		Activity activity = Robolectric.buildActivity(ActivityLWPSettingsEntry.class).setup().get();
		Host.idle();
		return activity;
	}

	/**
	 * item indexes the unlocked list only, so item 1 is scene index 1.
	 */
	static CheckBox checkBox(Activity activity, int item) {
		ViewGroup list = activity.findViewById(R.id.scenesListLayout);
		return list.getChildAt(item).findViewById(R.id.checkBox1);
	}

	@Test
	public void listsScenesAndKeepsOneChecked() {
		Activity activity = openSettings();
		// Opening the screen stores settings_visited in prefs at once.
		assertTrue(Host.app().getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("settings_visited", false));
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.scenesListLayout)).getChildCount());
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.scenesListLayout2)).getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLockedScenes).getVisibility());
		assertEquals(activity.getString(R.string.auto_change_10min), ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
		Button frequency = activity.findViewById(R.id.button1);
		assertTrue(checkBox(activity, 0).isChecked() && checkBox(activity, 1).isChecked());
		assertTrue(frequency.isEnabled());

		// With scene 0 unchecked, only one scene stays checked, and the frequency button is
		// disabled.
		checkBox(activity, 0).performClick();
		assertFalse(mCore.isSceneChecked(0));
		assertFalse(frequency.isEnabled());

		// Unchecking the last checked scene is refused: the core and the box both stay checked and
		// the cant_uncheck_last toast shows.
		checkBox(activity, 1).performClick();
		assertTrue(mCore.isSceneChecked(1));
		assertTrue(checkBox(activity, 1).isChecked());
		assertEquals(activity.getString(R.string.cant_uncheck_last), ShadowToast.getTextOfLatestToast());

		// Checking scene 0 again brings two checked scenes, and the button is enabled again.
		checkBox(activity, 0).performClick();
		assertTrue(mCore.isSceneChecked(0) && checkBox(activity, 0).isChecked());
		assertTrue(frequency.isEnabled());
	}

	@Test
	public void aClosedSettingsScreenLeavesNoReceiverBehind() throws Exception {
		// Reads LocalBroadcastManager's private mReceivers map and compares its size before and
		// after a full create-to-destroy run; any receiver not unregistered would leave the size
		// one higher.
		Map<?, ?> receivers = Host.get(LocalBroadcastManager.getInstance(Host.app()), "mReceivers");
		int before = receivers.size();
		Robolectric.buildActivity(ActivityLWPSettingsEntry.class).setup().pause().stop().destroy();
		assertEquals(before, receivers.size());
	}

	@Test
	public void itemsAndFrequencyButtonOpenTheirScreens() {
		Activity activity = openSettings();
		((ViewGroup) activity.findViewById(R.id.scenesListLayout)).getChildAt(1).performClick();
		// Item 1 of the unlocked list opens the unlocked preview at scene index 1.
		Intent unlocked = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityPreviewUnlockedScenes.class.getName(), unlocked.getComponent().getClassName());
		assertEquals(1, unlocked.getIntExtra("sceneIndex", -1));

		((ViewGroup) activity.findViewById(R.id.scenesListLayout2)).getChildAt(1).performClick();
		// The locked list starts at scene index 2, so its item 1 opens the locked preview at index
		// 3.
		Intent locked = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityPreviewLockedScenes.class.getName(), locked.getComponent().getClassName());
		assertEquals(3, locked.getIntExtra("sceneIndex", -1));

		activity.findViewById(R.id.button1).performClick();
		assertEquals(ActivityAutoChange.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void autoChangeShowsAndStoresTheMode() {
		// The mode is set before the screen opens, so the screen must read it from the core:
		// radioButton4 stands for one hour.
		mCore.setAutoChangeMode(ServiceCore.AUTO_EVERY_1HOUR);
		Activity activity = Robolectric.buildActivity(ActivityAutoChange.class).setup().get();
		Host.idle();
		assertTrue(((RadioButton) activity.findViewById(R.id.radioButton4)).isChecked());
		activity.findViewById(R.id.radioButton6).performClick();
		// One click on radioButton6 stores one week both in the core and under "autoChangeMode" in
		// prefs.
		assertEquals(ServiceCore.AUTO_EVERY_1WEEK, mCore.getAutoChangeMode());
		assertEquals(ServiceCore.AUTO_EVERY_1WEEK,
				Host.app().getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("autoChangeMode", -1));
	}

	@Test
	public void opensTheGroupAndShares() {
		Activity activity = openSettings();
		activity.findViewById(R.id.layoutOpenGroup).performClick();
		// An "fb" intent is started first; with activity checks off it counts as started even with
		// no handler.
		assertEquals("fb", shadowOf(activity).getNextStartedActivity().getData().getScheme());

		activity.findViewById(R.id.layoutShare).performClick();
		// Sharing goes through a chooser that wraps an ACTION_SEND plain-text intent with the
		// subject and text from resources.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void opensTheGroupsWebAddressWhenNoAppHandlesFb() {
		Activity activity = openSettings();
		// Checks are turned on after opening, so only the group click is affected: the "fb" intent
		// has no handler and fails, and the https address registered here is opened instead.
		shadowOf(Host.app()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/examplegroup/"));
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		activity.findViewById(R.id.layoutOpenGroup).performClick();
		assertEquals("https", shadowOf(activity).getNextStartedActivity().getData().getScheme());
	}
}
