/*
 * Runs a live wallpaper engine's GL drawing on a thread of its own. GLEngine starts one GLThread
 * when its surface is created and a renderer is set, passes size, visibility and offset changes to
 * it, and stops it with requestExitAndWait when the surface or the engine is destroyed. Both
 * threads share the GLThread fields under the thread object's monitor, and each setter calls
 * notifyAll to wake its loop. The loop runs queued events first, makes an EGL context and draws
 * about every 16 ms while the engine is ready, and lets the context go when it is not. setRenderer
 * and setEGLContextClientVersion only take effect if called before onSurfaceCreated.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayList;

/**
 * A {@link WallpaperService} whose engine renders on a GL thread of its own through a
 * {@link GLEngineRenderer}. Offsets and visibility changes reach the GL thread as pooled events.
 */
public abstract class GLWallpaperService extends WallpaperService {

	public class GLEngine extends Engine {
		private static final int EVENT_POOL_SIZE = 10;

		/**
		 * Events are taken from pools sized EVENT_POOL_SIZE, one pool per event type, and each
		 * event carries a handle that the GL thread took from the matching factory.
		 */
		private final ObjectPool<InputEvent> mInputEvents = new ObjectPool<InputEvent>(new InputEventFactory(), EVENT_POOL_SIZE);
		private final ObjectPool<PauseEvent> mPauseEvents = new ObjectPool<PauseEvent>(new PauseEventFactory(), EVENT_POOL_SIZE);
		private final ObjectPool<ResumeEvent> mResumeEvents = new ObjectPool<ResumeEvent>(new ResumeEventFactory(), EVENT_POOL_SIZE);
		/**
		 * Passed as EGL_CONTEXT_CLIENT_VERSION in createContext, while the chosen config is always
		 * one that can render ES 2.
		 */
		private int mEGLContextClientVersion = 1;
		private GLEngineRenderer mRenderer;
		private GLThread mGLThread;

		public void setEGLContextClientVersion(int version) {
			mEGLContextClientVersion = version;
		}

		public void setRenderer(GLEngineRenderer renderer) {
			mRenderer = renderer;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// At most one thread per engine: a repeated onSurfaceCreated while one runs does
			// nothing, and with no renderer no thread starts, so every later callback skips its
			// forwarding.
			if (mRenderer != null && mGLThread == null) {
				mGLThread = new GLThread(holder, mRenderer, mEGLContextClientVersion, isVisible());
				mGLThread.start();
				// Blocks until run() has fetched the three handles, so mResumeHandle, mPauseHandle
				// and mInputHandle are set before the callbacks below read them.
				mGLThread.awaitHandles();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			if (mGLThread != null) {
				mGLThread.onWindowResize(width, height);
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (mGLThread != null) {
				// The flag is set before the event is queued, so the loop's next isReady check
				// already sees the new visibility, whether or not the event has run.
				mGLThread.setVisible(visible);
				if (visible) {
					mGLThread.queueEvent(mResumeEvents.create().setHandle(mGLThread.mResumeHandle));
				} else {
					mGLThread.queueEvent(mPauseEvents.create().setHandle(mGLThread.mPauseHandle));
				}
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			if (mGLThread != null) {
				// Each offset change becomes one pooled event, and the loop runs events one per
				// pass ahead of drawing.
				mGLThread.queueEvent(mInputEvents.create().setxOffset(xOffset).setyOffset(yOffset)
						.setxOffsetStep(xOffsetStep).setyOffsetStep(yOffsetStep)
						.setxPixelOffset(xPixelOffset).setyPixelOffset(yPixelOffset)
						.setHandle(mGLThread.mInputHandle));
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// The thread is stopped before super runs, so its finally block has destroyed the EGL
			// surface before the system tears the window surface down.
			endGLThread();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			endGLThread();
			super.onDestroy();
		}

		/**
		 * Called from both surface and engine destruction; nulling the field makes the second call
		 * do nothing.
		 */
		private void endGLThread() {
			if (mGLThread != null) {
				mGLThread.requestExitAndWait();
				mGLThread = null;
			}
		}
	}

	/**
	 * Holds an EGL context on the engine's surface while the engine is visible and has a size, and
	 * draws frames over and over; queued events run on it in between.
	 */
	private static class GLThread extends Thread {
		/**
		 * Time between frames, about 60 a second.
		 */
		private static final long FRAME_INTERVAL_MS = 16;

		private final SurfaceHolder mHolder;
		private final GLEngineRenderer mRenderer;
		private final int mClientVersion;
		/**
		 * FIFO of events, read and written only while holding this thread's monitor.
		 */
		private final ArrayList<Runnable> mEvents = new ArrayList<Runnable>();
		private boolean mVisible;
		private int mWidth;
		private int mHeight;
		private boolean mExit;
		private boolean mHandlesTaken;
		private int mInputHandle = InputEventFactory.INVALID_HANDLE;
		private int mPauseHandle = PauseEventFactory.INVALID_HANDLE;
		private int mResumeHandle = ResumeEventFactory.INVALID_HANDLE;
		/**
		 * The EGL handles are touched only on the GL thread, in createContext, pauseRendering and
		 * guardedRun.
		 */
		private EGLDisplay mEglDisplay;
		private EGLContext mEglContext;
		private EGLSurface mEglSurface;

		GLThread(SurfaceHolder holder, GLEngineRenderer renderer, int clientVersion, boolean visible) {
			super("GLThread");
			mHolder = holder;
			mRenderer = renderer;
			mClientVersion = clientVersion;
			mVisible = visible;
		}

		@Override
		public void run() {
			synchronized (this) {
				// Handles are taken on the GL thread itself, and notifyAll then wakes the engine
				// thread that waits in awaitHandles.
				mInputHandle = InputEventFactory.getHandle();
				mPauseHandle = PauseEventFactory.getHandle();
				mResumeHandle = ResumeEventFactory.getHandle();
				mHandlesTaken = true;
				notifyAll();
			}
			try {
				guardedRun();
			} catch (InterruptedException e) {
				// ends the thread
			} finally {
				// The finally runs whether the loop returned on exit, was interrupted, or threw
				// (for example from createContext), so the context and the three handles are
				// released in every case.
				pauseRendering();
				InputEventFactory.freeHandle();
				PauseEventFactory.freeHandle();
				ResumeEventFactory.freeHandle();
			}
		}

		private void guardedRun() throws InterruptedException {
			// The size last given to the renderer; 0 means none has been given yet.
			int width = 0;
			int height = 0;
			while (true) {
				Runnable event = null;
				boolean ready;
				int newWidth;
				int newHeight;
				synchronized (this) {
					// Waits with no context; a context still held is let go first, outside the lock.
					while (!mExit && mEvents.isEmpty() && !isReady() && mEglContext == null) {
						wait();
					}
					if (mExit) {
						return;
					}
					// Only one event is taken per pass, so a long queue delays the next frame, and
					// events run even while nothing is drawn.
					if (!mEvents.isEmpty()) {
						event = mEvents.remove(0);
					}
					ready = isReady();
					newWidth = mWidth;
					newHeight = mHeight;
				}

				if (event != null) {
					// The event runs outside the lock, so the engine thread's setters don't block
					// on it.
					event.run();
				} else if (!ready) {
					// Reached when a context is held but the engine is hidden or has no size; the
					// next pass then waits, since the context is gone.
					pauseRendering();
				} else {
					if (mEglContext == null) {
						createContext();
						mRenderer.onSurfaceCreated(null, null);
						// Resetting width forces onSurfaceChanged after every new context: hidden
						// and shown again at 1080x1920, the renderer still receives
						// onSurfaceChanged(1080, 1920).
						width = 0;
					}
					if (newWidth != width || newHeight != height) {
						width = newWidth;
						height = newHeight;
						mRenderer.onSurfaceChanged(null, width, height);
					}
					mRenderer.onDrawFrame(null);
					EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
					synchronized (this) {
						if (!mExit && mEvents.isEmpty()) {
							// The timed wait paces frames at FRAME_INTERVAL_MS; a setter's or
							// queueEvent's notifyAll ends it early, and it is skipped when events
							// are already queued.
							wait(FRAME_INTERVAL_MS);
						}
					}
				}
			}
		}

		private boolean isReady() {
			// Width and height stay 0 until onSurfaceChanged arrives, so no context is made before
			// the first size.
			return mVisible && mWidth > 0 && mHeight > 0;
		}

		private void createContext() {
			mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			// The major version is written into version[0] and the minor into version[1].
			if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
				throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
			}
			int[] configAttribs = {
					EGL14.EGL_RED_SIZE, 8,
					EGL14.EGL_GREEN_SIZE, 8,
					EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_DEPTH_SIZE, 16,
					EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL14.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			// At most one config is requested, and the first match is used for both the context
			// and the window surface.
			if (!EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)
					|| numConfigs[0] == 0) {
				throw new RuntimeException("No RGB888 ES 2 config with a 16-bit depth buffer");
			}
			int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, mClientVersion, EGL14.EGL_NONE };
			mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
			mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mHolder, new int[] { EGL14.EGL_NONE }, 0);
			EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		}

		/**
		 * Tells the renderer that rendering pauses and lets the context go, if one is held.
		 */
		private void pauseRendering() {
			if (mEglContext != null) {
				// The renderer's onPause runs while the context is still current; the context is
				// then unbound before the surface and the context are destroyed.
				mRenderer.onPause();
				EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
				EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
				EGL14.eglDestroyContext(mEglDisplay, mEglContext);
				mEglContext = null;
				mEglSurface = null;
			}
		}

		synchronized void awaitHandles() {
			while (!mHandlesTaken) {
				try {
					wait();
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the method returns early, so the handle
					// fields may still be invalid.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		synchronized void onWindowResize(int width, int height) {
			mWidth = width;
			mHeight = height;
			notifyAll();
		}

		synchronized void setVisible(boolean visible) {
			mVisible = visible;
			notifyAll();
		}

		synchronized void queueEvent(Runnable event) {
			// An event queued after exit was requested never runs, since the loop checks mExit
			// before it takes any event.
			mEvents.add(event);
			notifyAll();
		}

		void requestExitAndWait() {
			synchronized (this) {
				mExit = true;
				notifyAll();
			}
			try {
				// The loop checks mExit only between passes, so an event or frame in progress
				// finishes first; join returns after run's finally block has released everything.
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
