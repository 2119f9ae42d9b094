/*
 * Tests how ServiceCore keeps its state in the "prefs" SharedPreferences across binds, and the
 * notifications it schedules on the main looper. Days of run time are simulated by advancing
 * Robolectric's looper clock.
 */
package com.dorsalia.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceCoreTest {

	private static SharedPreferences prefs() {
		return Host.app().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	private static NotificationManager manager() {
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	private static void idleDays(long days) {
		// idleFor moves the looper clock forward and runs every message due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(days, TimeUnit.DAYS);
	}

	private static Intent contentIntent(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void selectionModeAndUnlockSurviveAnUnbindAndANewBind() {
		// A core is bound, its state changed, and then unbound; a second core bound afterwards
		// must read the same state back from prefs.
		ServiceCore core = Host.start();
		core.setAutoChangeMode(ServiceCore.AUTO_EVERY_1HOUR);
		core.uncheckScene(0);
		core.unlockAllScenes();
		core.onUnbind(new Intent());
		// The notifications that were still due do not run, nor save, after the unbind.
		idleDays(3);
		assertEquals(0, notifications().size());

		ServiceCore next = Host.bindCore();
		assertEquals(ServiceCore.AUTO_EVERY_1HOUR, next.getAutoChangeMode());
		assertTrue(next.areAllScenesUnlocked());
		assertFalse(next.isSceneChecked(0));
		// Scene 0 is unchecked, so the current scene is 1, and after unlockAllScenes 3 of the 4
		// scenes are checked and unlocked.
		assertEquals(1, next.getCurrentSceneIndex());
		assertEquals(3, next.getNumCheckedUnlockedScenes());
	}

	@Test
	public void savedIdsNoLongerInTheSceneListAreIgnored() {
		// The saved id "gone" matches no scene and is skipped; the "pumpkins" entry unchecks index
		// 0, and scenes that are not saved stay checked.
		prefs().edit().putInt("autoChangeMode", 0).putInt("version", 0).putString("scenes",
				"{\"scenes\":[{\"id\":\"gone\",\"checked\":false},{\"id\":\"pumpkins\",\"checked\":false}]}").commit();
		ServiceCore core = Host.start();
		assertEquals(4, core.getNumScenes());
		assertFalse(core.isSceneChecked(0));
		assertTrue(core.isSceneChecked(1));
		// The current scene moved off the unchecked one.
		assertEquals(1, core.getCurrentSceneIndex());
	}

	@Test
	public void notificationsAfterADayAndThreeDaysOfRunTimeEachOnce() {
		Host.start();
		idleDays(1);
		Notification unlock = notifications().getNotification(ServiceCore.UNLOCK_NOTIFICATION_ID);
		assertEquals(ActivityLWPSettings.class.getName(), contentIntent(unlock).getComponent().getClassName());
		assertNull(notifications().getNotification(ServiceCore.RATE_NOTIFICATION_ID));

		idleDays(2);
		Notification rate = notifications().getNotification(ServiceCore.RATE_NOTIFICATION_ID);
		assertEquals("market://details?id=" + Host.app().getPackageName(), contentIntent(rate).getDataString());

		// After cancelAll, a new bind plus 3 more days shows nothing, so each notification is
		// shown only once, even across binds.
		manager().cancelAll();
		Host.bindCore();
		idleDays(3);
		assertEquals(0, notifications().size());
	}

	@Test
	public void aSettingsVisitWhileTheCoreRunsStopsTheUnlockNotification() {
		Host.start();
		// Opening settings marks settings_visited in prefs, and that stops the unlock notification
		// the core has already scheduled.
		Activity settings = SettingsTest.openSettings();
		SettingsTest.checkBox(settings, 0).performClick();
		idleDays(2);
		assertNull(notifications().getNotification(ServiceCore.UNLOCK_NOTIFICATION_ID));
		assertTrue(prefs().getBoolean("settings_visited", false));
	}

	@Test
	public void upgradeFromAVersionWithoutUnlockKeysUnlocksAllAndSkipsTheUnlockNotification() {
		// Prefs hold only autoChangeMode, with none of the unlock keys; the core reads this as an
		// older install, unlocks every scene and keeps the mode.
		prefs().edit().putInt("autoChangeMode", ServiceCore.AUTO_EVERY_30MIN).commit();
		ServiceCore core = Host.start();
		assertTrue(core.areAllScenesUnlocked());
		assertEquals(ServiceCore.AUTO_EVERY_30MIN, core.getAutoChangeMode());
		idleDays(1);
		assertNull(notifications().getNotification(ServiceCore.UNLOCK_NOTIFICATION_ID));
	}
}
