/*
 * Runs the live wallpaper service and its engine under Robolectric, waiting on the GL thread
 * through Host.await and reading the renderer's scene to see what is drawn. Tests cover following
 * a scene switch, stopping and rebuilding on visibility changes, the preview toast, home-screen
 * offsets moving the camera, and the screen-on and timed auto-change modes on the ServiceCore.
 */
package com.dorsalia.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.dorsalia.lwp.halloween2.R;
import com.dorsalia.lwp.halloween2.ServiceLWPEntry;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	private ServiceCore mCore;
	private ServiceLWP mService;
	private WallpaperService.Engine mEngine;

	@Before
	public void setUp() throws Exception {
		mCore = Host.start();
		mService = Robolectric.buildService(ServiceLWPEntry.class).create().get();
		// The false engine is the normal one; the preview test asks for a second one with true.
		mEngine = Host.showWallpaper(mService, false);
	}

	@After
	public void tearDown() {
		// Ends the engine made in setUp; the preview test destroys its own engine the same way.
		mEngine.onDestroy();
	}

	private Scene scene() throws Exception {
		// Reads the engine's mRenderer, then that renderer's mScene, through Host.get; the scene
		// can still be null before the GL thread has built it.
		return Host.get(Host.get(mEngine, "mRenderer"), "mScene");
	}

	private boolean rendersScene(int sceneIndex) throws Exception {
		Scene scene = scene();
		return scene != null && scene.mAssetsBaseDirectory.equals(mCore.getSceneDirectory(sceneIndex));
	}

	@Test
	public void glThreadDrawsTheCurrentSceneAndFollowsASwitch() throws Exception {
		// More than 2 frames shows the scene is being redrawn, not just drawn once.
		assertTrue(Host.await(() -> rendersScene(0) && Host.frames(mEngine) > 2));

		mCore.switchToNextScene();
		Host.idle();
		assertTrue(Host.await(() -> rendersScene(1)));
		// The count is taken after the switch, so further frames prove drawing went on with scene
		// 1.
		int frames = Host.frames(mEngine);
		assertTrue(Host.await(() -> Host.frames(mEngine) > frames + 2));
	}

	@Test
	public void invisibleEngineStopsDrawingAndRebuildsWhenShownAgain() throws Exception {
		assertTrue(Host.await(() -> scene() != null && scene().areRenderResourcesInited()));
		mEngine.onVisibilityChanged(false);
		assertTrue(Host.await(() -> !scene().areRenderResourcesInited()));
		int frames = Host.frames(mEngine);
		// Counting unchanged after a 100 ms wait shows the hidden engine draws nothing.
		Thread.sleep(100);
		assertEquals(frames, Host.frames(mEngine));

		mEngine.onVisibilityChanged(true);
		assertTrue(Host.await(() -> scene().areRenderResourcesInited() && Host.frames(mEngine) > frames));
	}

	@Test
	public void previewPointsToTheSettingsWhileScenesAreLocked() throws Exception {
		WallpaperService.Engine preview = Host.showWallpaper(mService, true);
		assertEquals(mService.getString(R.string.service_preview_settings_message), ShadowToast.getTextOfLatestToast());
		preview.onDestroy();
	}

	@Test
	public void homeScreenOffsetsSlideTheCamera() throws Exception {
		assertTrue(Host.await(() -> rendersScene(0)));
		// A 16 x 10 scene on a 1080 x 1920 screen: the camera is 5.625 wide and slides 10.375.
		mEngine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		// Width 10 × 1080 / 1920 = 5.625, slide 16 − 5.625 = 10.375, so the camera runs from
		// −5.1875 at offset 0 to +5.1875 at offset 1.
		assertTrue(Host.await(() -> Math.abs(scene().getCamera().getX() + 5.1875f) < 1e-4));
		mEngine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -810, 0);
		assertTrue(Host.await(() -> Math.abs(scene().getCamera().getX() - 5.1875f) < 1e-4));
		// Without an offset step (one home screen), the view goes back to the centre.
		mEngine.onOffsetsChanged(1f, 0f, 0f, 0f, 0, 0);
		assertTrue(Host.await(() -> Math.abs(scene().getCamera().getX()) < 1e-4));
	}

	@Test
	public void everyScreenOnSwitchesToTheNextCheckedSceneInModeZero() {
		mCore.setAutoChangeMode(ServiceCore.AUTO_EVERY_ON);
		// Starting at scene 0, one screen-on moves to the next checked scene, 1.
		mService.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		assertEquals(1, mCore.getCurrentSceneIndex());
		// The locked scenes 2 and 3 are skipped.
		mService.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		assertEquals(0, mCore.getCurrentSceneIndex());
	}

	@Test
	public void timedModeSwitchesOnceItsIntervalHasPassed() {
		mCore.setAutoChangeMode(ServiceCore.AUTO_EVERY_30MIN);
		mService.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		// idleFor moves the main looper's clock and runs what falls due: at 29 minutes the scene
		// is still 0, at 31 it is 1, so the switch comes between.
		shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.MINUTES);
		assertEquals(0, mCore.getCurrentSceneIndex());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
		assertEquals(1, mCore.getCurrentSceneIndex());
	}
}
