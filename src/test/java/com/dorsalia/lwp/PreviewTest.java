/*
 * Drives the unlocked-scene and locked-scene preview screens. Each opens on the scene given by the
 * "sceneIndex" extra and renders it. Its navigation arrows show only where a neighbouring scene
 * exists, and its list items switch scenes or toggle checks on the ServiceCore that Host.start
 * binds. Going by the assertions, indexes 0 and 1 are pumpkins and graveyard (unlocked), and 2 and
 * 3 are haunted_house and bats (locked).
 */
package com.dorsalia.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dorsalia.lwp.halloween2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	private ServiceCore mCore;

	@Before
	public void setUp() {
		// A new core per test, so checks and toasts from one test don't reach the next.
		mCore = Host.start();
	}

	private static ActivityController<? extends Activity> open(Class<? extends Activity> cls, int sceneIndex) {
		Intent intent = new Intent(Host.app(), cls).putExtra("sceneIndex", sceneIndex);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		// Running the main looper lets the bind to the core complete and the screen fill its list.
		Host.idle();
		return controller;
	}

	/**
	 * Recreates the screen, as a rotation does, and returns the new one once the core is bound.
	 */
	private static Activity recreate(ActivityController<? extends Activity> controller) {
		controller.recreate();
		Host.idle();
		return controller.get();
	}

	private static String rendered(Activity activity) throws Exception {
		SceneRenderer renderer = Host.get(activity, "mRenderer");
		return renderer.getSceneDirectory();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static View item(Activity activity, int position) {
		return ((ViewGroup) activity.findViewById(R.id.layoutList)).getChildAt(position);
	}

	@Test
	public void unlockedPreviewMovesBetweenScenesAndTogglesTheCurrentOne() throws Exception {
		ActivityController<? extends Activity> controller = open(ActivityPreviewUnlockedScenes.class, 1);
		Activity activity = controller.get();
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.layoutList)).getChildCount());
		assertEquals("scenes/graveyard", rendered(activity));
		assertTrue(shown(activity, R.id.layoutNavLeft));
		assertFalse(shown(activity, R.id.layoutNavRight));

		activity.findViewById(R.id.layoutNavLeft).performClick();
		assertEquals("scenes/pumpkins", rendered(activity));
		assertFalse(shown(activity, R.id.layoutNavLeft));
		assertTrue(shown(activity, R.id.layoutNavRight));

		// Clicking an item other than the current one shows its scene and, the first time only, a
		// hint toast.
		item(activity, 1).performClick();
		assertEquals("scenes/graveyard", rendered(activity));
		assertEquals(activity.getString(R.string.preview_click_to_check), ShadowToast.getTextOfLatestToast());
		item(activity, 0).performClick();
		// The second switch adds no toast, so the count stays at 1.
		assertEquals(1, ShadowToast.shownToastCount());

		// Clicking the item of the scene already shown toggles its check, here unchecking scene 0.
		item(activity, 0).performClick();
		assertFalse(mCore.isSceneChecked(0));
		assertFalse(((CheckBox) item(activity, 0).findViewById(R.id.checkBox1)).isChecked());
		activity.findViewById(R.id.layoutNavRight).performClick();
		// Graveyard is now the only checked scene, so unchecking it is refused with the
		// cant_uncheck_last toast.
		item(activity, 1).performClick();
		assertTrue(mCore.isSceneChecked(1));
		assertEquals(activity.getString(R.string.cant_uncheck_last), ShadowToast.getTextOfLatestToast());

		// The first click switches to pumpkins and the second checks it again.
		item(activity, 0).performClick();
		item(activity, 0).performClick();
		assertTrue(mCore.isSceneChecked(0));
		// The scene shown is kept over a rotation.
		assertEquals("scenes/pumpkins", rendered(recreate(controller)));
	}

	@Test
	public void lockedPreviewListsTheLockedScenes() throws Exception {
		// Index 3 is the last of the two locked scenes, so only the left arrow shows.
		ActivityController<? extends Activity> controller = open(ActivityPreviewLockedScenes.class, 3);
		Activity activity = controller.get();
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.layoutList)).getChildCount());
		assertEquals("scenes/bats", rendered(activity));
		assertFalse(shown(activity, R.id.layoutNavRight));

		activity.findViewById(R.id.layoutNavLeft).performClick();
		assertEquals("scenes/haunted_house", rendered(activity));
		assertFalse(shown(activity, R.id.layoutNavLeft));
		// Item 1 of the locked list is index 3, bats.
		item(activity, 1).performClick();
		assertEquals("scenes/bats", rendered(activity));
		activity.findViewById(R.id.layoutNavLeft).performClick();
		assertEquals("scenes/haunted_house", rendered(recreate(controller)));
	}
}
