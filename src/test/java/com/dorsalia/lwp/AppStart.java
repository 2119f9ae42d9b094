/*
 * Runs the app once under Robolectric and prints what each part did. Host.start binds ServiceCore
 * first, so the screens opened later reach that same core. The launcher's started intent is read
 * back, the wallpaper service gets an engine attached to a 1080x1920 surface and shown, and the
 * settings screen's two lists are read against the core's scene states.
 */
package com.dorsalia.lwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.service.wallpaper.WallpaperService;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorsalia.lwp.halloween2.ActivityLWPRedirectEntry;
import com.dorsalia.lwp.halloween2.ActivityLWPSettingsEntry;
import com.dorsalia.lwp.halloween2.R;
import com.dorsalia.lwp.halloween2.ServiceLWPEntry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (the README's start command; the test command leaves it out):
 * Host does the system's part, then the launcher, the wallpaper and the settings screen run, and
 * what each started or showed is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ServiceCore core = Host.start();

		Activity launcher = Robolectric.buildActivity(ActivityLWPRedirectEntry.class).setup().get();
		// The intent the launcher's onCreate started; if the launcher started nothing it is null
		// and the print line throws.
		Intent preview = shadowOf(launcher).getNextStartedActivity();
		System.out.println("Launcher started " + preview + " for "
				+ preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

		// false attaches the engine as the installed wallpaper rather than as a preview.
		WallpaperService.Engine engine = Host.showWallpaper(Robolectric.buildService(ServiceLWPEntry.class).create().get(), false);
		// The result of await is ignored, so after the timeout the printing still goes ahead with
		// fewer frames.
		Host.await(() -> Host.frames(engine) >= 60);
		Scene scene = Host.get(Host.get(engine, "mRenderer"), "mScene");
		List<SceneRenderable> renderables = Host.get(scene, "mRenderables");
		StringBuilder loaded = new StringBuilder();
		for (SceneRenderable renderable : renderables) {
			loaded.append(' ').append(renderable == null ? "null" : renderable.getClass().getSimpleName());
		}
		System.out.println("Wallpaper renders " + scene.mAssetsBaseDirectory + " (" + scene.getCamera().getClass().getSimpleName()
				+ "," + loaded + "): " + Host.frames(engine) + " frames drawn");
		// Stops the engine's GL thread before the settings screen opens.
		engine.onDestroy();

		Activity settings = Robolectric.buildActivity(ActivityLWPSettingsEntry.class).setup().get();
		Host.idle();
		ViewGroup unlocked = settings.findViewById(R.id.scenesListLayout);
		StringBuilder free = new StringBuilder();
		StringBuilder locked = new StringBuilder();
		// item advances only on unlocked scenes, so the k-th unlocked scene is read from the k-th
		// child of the unlocked list.
		for (int i = 0, item = 0; i < core.getNumScenes(); i++) {
			if (core.isSceneLocked(i)) {
				locked.append(' ').append(core.getSceneId(i));
			} else {
				CheckBox checkBox = unlocked.getChildAt(item++).findViewById(R.id.checkBox1);
				free.append(checkBox.isChecked() ? " [x] " : " [ ] ").append(core.getSceneId(i));
			}
		}
		System.out.println("Settings shows scenes" + free + "; locked:" + locked);
		System.out.println("Frequency button " + (settings.findViewById(R.id.button1).isEnabled() ? "enabled" : "disabled")
				+ ", mode: " + ((TextView) settings.findViewById(R.id.textView4)).getText());
	}
}
