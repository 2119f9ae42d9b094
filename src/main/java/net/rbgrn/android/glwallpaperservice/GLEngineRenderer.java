package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;

/**
* A {@link android.opengl.GLSurfaceView.Renderer} used by the GLEngine that is
* additionally notified when rendering is paused.
*/
public interface GLEngineRenderer extends GLSurfaceView.Renderer {
	public void onPause();
}
