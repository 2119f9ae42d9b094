package com.dorsalia.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneJSONTest {

	/**
	 * Loads a scene the way the wallpaper does: through SceneRenderer, on its first frame.
	 */
	private static Scene render(String sceneDirectory, int width, int height) throws Exception {
		SceneRenderer renderer = new SceneRenderer(Host.app(), sceneDirectory);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
		renderer.onDrawFrame(null);
		return Host.get(renderer, "mScene");
	}

	@Test
	public void perspectiveSceneFitsItsCameraToThePortraitScreen() throws Exception {
		Scene scene = render("scenes/pumpkins", 1080, 1920);
		assertTrue(scene.getCamera() instanceof SceneCameraPerspective);
		// 16 x 10 is wider than the screen: the camera keeps the full height, at the screen's aspect.
		assertEquals(10f * 1080 / 1920, scene.getCamera().getWidth(), 1e-4);
		assertEquals(10f, scene.getCamera().getHeight(), 1e-4);
		List<SceneRenderable> renderables = Host.get(scene, "mRenderables");
		assertEquals(2, renderables.size());
		assertTrue(renderables.get(0) instanceof SceneUnprojectedQuad);
		assertTrue(renderables.get(1) instanceof SceneParticles);
		// Behind the z = 0 plane the quad grows so that it still fills the view.
		SceneUnprojectedQuad quad = (SceneUnprojectedQuad) renderables.get(0);
		float cameraZ = 5f / (float) Math.tan(Math.toRadians(30));
		assertEquals(16f * (2f + cameraZ) / cameraZ, quad.mSize.x, 1e-3);
	}

	@Test
	public void orthoSceneFitsItsCameraToTheLandscapeScreen() throws Exception {
		Scene scene = render("scenes/graveyard", 1920, 1080);
		assertTrue(scene.getCamera() instanceof SceneCameraOrtho);
		// The screen is wider than 16 x 10: the camera keeps the full width.
		assertEquals(16f, scene.getCamera().getWidth(), 1e-4);
		assertEquals(16f * 1080 / 1920, scene.getCamera().getHeight(), 1e-4);
		List<SceneRenderable> renderables = Host.get(scene, "mRenderables");
		assertEquals(16f, ((SceneUnprojectedQuad) renderables.get(0)).mSize.x, 1e-4);
	}

	@Test
	public void missingOrMalformedSceneFileGivesNoScene() throws Exception {
		assertNull(render("scenes/none", 1080, 1920));
		assertNotNull(render("scenes/bats", 1080, 1920));
		assertNull(SceneJSON.load(Host.app(), "scenes/bats", "particles.txt", 1080, 1920));
	}
}
