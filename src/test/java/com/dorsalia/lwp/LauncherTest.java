/*
 * Checks that the launcher asks the system for the preview of this app's wallpaper service, or
 * falls back to the live wallpaper chooser when nothing handles the preview, and that it finishes
 * in both cases.
 */
package com.dorsalia.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import com.dorsalia.lwp.halloween2.ActivityLWPRedirectEntry;
import com.dorsalia.lwp.halloween2.ServiceLWPEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void opensThePreviewOfThisWallpaperAndFinishes() {
		Activity activity = Robolectric.buildActivity(ActivityLWPRedirectEntry.class).setup().get();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		// The component built from the ServiceLWPEntry class must equal the one the launcher
		// builds from the package name, so that class must sit in the app's package.
		assertEquals(new ComponentName(activity, ServiceLWPEntry.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void opensTheChooserWhereNothingShowsThePreview() {
		// With checkActivities on, startActivity throws ActivityNotFoundException for any intent
		// with no registered handler; only the chooser is registered, so the preview start fails
		// and the fallback runs.
		shadowOf(Host.app()).checkActivities(true);
		Intent chooser = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(chooser, new android.content.pm.ResolveInfo());
		Activity activity = Robolectric.buildActivity(ActivityLWPRedirectEntry.class).setup().get();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}
}
