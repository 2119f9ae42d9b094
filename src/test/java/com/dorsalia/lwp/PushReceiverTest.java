/*
 * Checks that PushReceiver reads the JSON in the "com.parse.Data" extra and opens the store page
 * of the app named in its "app_name". When the extra is missing, lacks that key or isn't JSON, it
 * starts nothing, and it finishes in every case.
 */
package com.dorsalia.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	private static Activity open(String data) {
		Intent intent = new Intent(Host.app(), PushReceiver.class);
		// A null data leaves the extra out entirely, which is the first of the bad cases.
		if (data != null) intent.putExtra("com.parse.Data", data);
		// Only create() is run, so the receiver must do its work and call finish inside onCreate.
		return Robolectric.buildActivity(PushReceiver.class, intent).create().get();
	}

	@Test
	public void opensTheStorePageOfTheAppNamedInThePush() {
		Activity activity = open("{\"alert\":\"New scenes\",\"app_name\":\"com.example.other\"}");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.example.other", intent.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void badOrMissingDataOpensNothing() {
		for (String data : new String[] { null, "{\"alert\":\"no app\"}", "not json" }) {
			Activity activity = open(data);
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertTrue(activity.isFinishing());
		}
	}
}
