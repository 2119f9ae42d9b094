package com.dorsalia.lwp;

import android.content.Context;
import android.opengl.GLES20;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLEngineRenderer;
import net.rbgrn.android.glwallpaperservice.IInputEventListener;
import net.rbgrn.android.glwallpaperservice.InputEvent;
import net.rbgrn.android.glwallpaperservice.InputEventFactory;

public class SceneRenderer
        implements IInputEventListener, GLEngineRenderer {
    // Upper bound on a single frame's time step, in milliseconds
    private static int MAX_FRAME_TIME_MILLIS = 200;
    private final Context mContext;
    /**
     * Starts true so the first frame loads the scene on the GL thread, where resetScene's GL calls
     * are valid.
     */
    private boolean mNeedsReset = true;
    private String mSceneDirectory = null;
    private Scene mScene = null;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * -1 means "no previous frame", so the next frame measures a dt of 0.
     */
    private long mPrevFrameTime = -1;
    private float mViewNormPosition = 0.5f;

    public SceneRenderer(Context context, String sceneDirectory) {
        // Store the context:
        mContext = context;
        // Set the scene to load:
        resetSceneDirectory(sceneDirectory);
    }

    /**
     * Only records the request. The actual reload happens in the next onDrawFrame.
     */
    public void resetSceneDirectory(String sceneDirectory) {
        mSceneDirectory = sceneDirectory;
        mNeedsReset = true;
    }

    public String getSceneDirectory() {
        return mSceneDirectory;
    }

    public Context getContext() {
        return mContext;
    }

    //////////////////////////////////////////////////////////////////////////////
    // GLEngineRenderer:
    //////////////////////////////////////////////////////////////////////////////

    //
    // Render a frame:
    //
    @Override
    public void onDrawFrame(GL10 gl) {
        // Are we requesting an asset reset?
        if (mNeedsReset) {
            // Mark it as done:
            mNeedsReset = false;
            // Reset the scene:
            resetScene();
        }

        // Anything to render?
        if (mScene == null) {
            // Nope:
            return;
        }

        // Does the scene need to set up its rendering resources?
        if (!mScene.areRenderResourcesInited()) {
            // Re-creates GL resources after onPause released them.
            mScene.initRenderResources();
        }

        // Init our timers if necessary:
        if (mPrevFrameTime < 0) {
            mPrevFrameTime = System.nanoTime();
        }

        // Now calculate dt:
        long currentFrameTime = System.nanoTime();
        // 1000000 ns per ms, so the cap is 200 ms = 200000000 ns.
        long frameTime = Math.min(currentFrameTime - mPrevFrameTime, 1000000 * (long) MAX_FRAME_TIME_MILLIS); // in case we hit a clamp
        // Nanoseconds to seconds. For example, 16666667 ns gives about 0.0167 s.
        float dt = (float) (0.000000001 * frameTime);
        // Stash current frame time:
        mPrevFrameTime = currentFrameTime;

        // Render the scene:
        mScene.render();

        // Update the scene:
        mScene.update(dt);
    }

    //
    // Resize the scene to the new screen size:
    //
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Update the screen dimensions:
        mScreenWidth = width;
        // Stored so a scene loaded later by resetScene gets the current size.
        mScreenHeight = height;

        // Setup the viewport:
        GLES20.glViewport(0, 0, mScreenWidth, mScreenHeight);

        // Tell the scene the bad news:
        if (mScene != null) {
            mScene.onScreenSizeChanged(mScreenWidth, mScreenHeight);
        }
    }

    //
    // Surface created:
    //
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Init input:
        InputEventFactory.addInputListener(this);
        // Init time:
        mPrevFrameTime = -1;
    }

    //////////////////////////////////////////////////////////////////////////////
    // IInputEventListener:
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onInput(InputEvent evt) {
        // Calc the x coord (0.5 if we can't see it):
        mViewNormPosition = 0.5f;
        // A zero offset step or an out-of-range offset falls back to the centre, 0.5.
        if (evt.getxOffsetStep() != 0.0f &&
                evt.getxOffset() >= 0.0f &&
                evt.getxOffset() <= 1.0f) {
            // Stored even with no scene, so resetScene can apply it to the next scene loaded.
            mViewNormPosition = evt.getxOffset();
        }
        // Update the scene:
        if (mScene != null) {
            mScene.setViewPosition(mViewNormPosition);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Interface:
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause() {
        // Pause the scene:
        if (mScene != null) {
            mScene.shutdownRenderResources();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Private interface:
    //////////////////////////////////////////////////////////////////////////////

    private void resetScene() {
        // Throw away the current scene:
        if (mScene != null) {
            // Free the render resources if they're still inited:
            if (mScene.areRenderResourcesInited()) {
                mScene.shutdownRenderResources();
            }
            // Release it:
            mScene = null;
        }

        // Create the new stuff:
        if (mSceneDirectory != null) {
            // Init GL resources:
            mScene = SceneJSON.load(mContext, mSceneDirectory, "scene.json", mScreenWidth, mScreenHeight);
            // Loading fails with null on a missing or malformed scene file:
            if (mScene != null) {
                // Initialised immediately, so the first render after loading finds buffers and
                // textures in place.
                mScene.initRenderResources();

                // Init rendering w/zero DT:
                mScene.update(0);

                // Now set the view:
                mScene.setViewPosition(mViewNormPosition);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Native Methods
    //////////////////////////////////////////////////////////////////////////////

    static {
        // Runs once when the class is first initialised, before this renderer can build any
        // particle scene.
        System.loadLibrary("normeto");
    }
}
