package com.dorsalia.lwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLEngineRenderer;
import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part as Android would, for the start and the tests: binds ServiceCore, reports
 * GL ES 2.0, signs the package and attaches wallpaper engines to a surface.
 */
final class Host {
	static final int SCREEN_WIDTH = 1080;
	static final int SCREEN_HEIGHT = 1920;

	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Prepares the device and returns the ServiceCore that every bindService reaches.
	 */
	static ServiceCore start() {
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new Signature[] { new Signature("30820122300d06092a864886f70d01010105000382010f00") };
		return bindCore();
	}

	static ServiceCore bindCore() {
		Intent intent = new Intent(app(), ServiceCore.class);
		ServiceCore core = Robolectric.buildService(ServiceCore.class, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), ServiceCore.class), core.onBind(intent));
		return core;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Attaches an engine of the wallpaper to a surface and shows it, as the system does.
	 */
	static WallpaperService.Engine showWallpaper(WallpaperService service, boolean preview) throws Exception {
		WallpaperService.Engine engine = service.onCreateEngine();
		Class<?> wrapperClass = Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper");
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
		Object wrapper = unsafe.allocateInstance(wrapperClass);
		set(wrapper, "mIsPreview", preview);
		set(engine, "mIWallpaperEngine", wrapper);
		engine.onCreate(engine.getSurfaceHolder());
		Field renderer = field(GLWallpaperService.GLEngine.class, "mRenderer");
		renderer.set(engine, new FrameCounter((GLEngineRenderer) renderer.get(engine)));
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, SCREEN_WIDTH, SCREEN_HEIGHT);
		engine.onVisibilityChanged(true);
		idle();
		return engine;
	}

	/**
	 * The frames that the engine's GL thread has drawn.
	 */
	static int frames(WallpaperService.Engine engine) throws Exception {
		return ((FrameCounter) field(GLWallpaperService.GLEngine.class, "mRenderer").get(engine)).mFrames.get();
	}

	/**
	 * Counts the frames that pass through to the engine's renderer.
	 */
	private static class FrameCounter implements GLEngineRenderer {
		final GLEngineRenderer mRenderer;
		final AtomicInteger mFrames = new AtomicInteger();

		FrameCounter(GLEngineRenderer renderer) {
			mRenderer = renderer;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			mRenderer.onDrawFrame(gl);
			mFrames.incrementAndGet();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			mRenderer.onSurfaceChanged(gl, width, height);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			mRenderer.onSurfaceCreated(gl, config);
		}

		@Override
		public void onPause() {
			mRenderer.onPause();
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object object, String name) throws Exception {
		return (T) field(object.getClass(), name).get(object);
	}

	static void set(Object object, String name, Object value) throws Exception {
		field(object.getClass(), name).set(object, value);
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Waits up to ten seconds for what another thread does (the clock is Robolectric's, so it
	 * counts tries).
	 */
	static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++, Thread.sleep(20)) {
			if (condition.call()) return true;
		}
		return condition.call();
	}
}
