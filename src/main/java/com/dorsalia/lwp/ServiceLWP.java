/*
 * Live wallpaper whose GL engine binds to ServiceCore to learn which scene directory to render and
 * to drive automatic scene rotation. Each engine binds on create, resets its renderer on the local
 * current-scene broadcast, and listens for screen on and off to start or stop a check that repeats
 * once a minute. The check compares the time since the last recorded switch, kept in the shared
 * prefs file, with the interval for the chosen mode and asks ServiceCore to switch when it has
 * passed. In AUTO_EVERY_ON mode the switch happens on every screen-on instead.
 */
package com.dorsalia.lwp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.service.wallpaper.WallpaperService;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.dorsalia.lwp.halloween2.R;

import java.util.concurrent.TimeUnit;

import net.rbgrn.android.glwallpaperservice.GLEngineRenderer;
import net.rbgrn.android.glwallpaperservice.OpenGLES2WallpaperService;

public class ServiceLWP extends OpenGLES2WallpaperService {

	private static final boolean DEBUG = false;

	/**
	 * Prefs keys for the last switch time and for the scene index current at that time; they live
	 * in ServiceCore's prefs file.
	 */
	private static final String STR_TIME = "time";
	private static final String STR_TIME_SCENE = "time_scene";

	@Override
	public WallpaperService.Engine onCreateEngine() {

		return new GenericEngine();
	}

	/**
	 * Engine stuff.
	 */
	class GenericEngine extends OpenGLES2Engine {
		private ServiceCore mCoreService = null;
		private SceneRenderer mRenderer = null;

		/**
		 * Poll interval of one minute, so a timed switch can land up to a minute after its
		 * interval ends.
		 */
		private static final long TIMER_DELAY = 60000L;
		private Handler mTimerHandler = new Handler();

		/**
		 * Keeps itself going: makeSceneSwitchCheck ends by re-posting this runnable.
		 */
		private Runnable mTimerRunnable = new Runnable() {

			@Override
			public void run() {
				makeSceneSwitchCheck();
			}

		};

		private BroadcastReceiver mSceneUpdatedBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloads the renderer with whatever directory ServiceCore now reports as current.
				mRenderer.resetSceneDirectory(getCurrentSceneDirectory());
			}
		};

		private BroadcastReceiver mScreenOffBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Stops the polling chain while the screen is off; screen-on restarts it.
				if (hasCoreConnection()) {
					removeCheckTimer();
				}
			}

		};

		private BroadcastReceiver mScreenOnBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (hasCoreConnection()) {
					// In AUTO_EVERY_ON mode each screen-on advances the scene, then the polling
					// chain is restarted.
					if (core().getAutoChangeMode() == ServiceCore.AUTO_EVERY_ON) {
						core().switchToNextScene();
						queueCheckTimer();
					} else {
						// An interval that ran out while the screen was off triggers a switch
						// here.
						makeSceneSwitchCheck();
					}
				}
			}

		};

		private ServiceConnection mCoreServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast works only because ServiceCore runs in this process and returns its
				// LocalBinder.
				mCoreService = ((ServiceCore.LocalBinder) service).getService();
				
				onCoreServiceConnected();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared so the guarded screen receivers ignore events until the service
				// reconnects.
				mCoreService = null;
			}

		};

		GenericEngine() {
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			// BIND_AUTO_CREATE starts ServiceCore if it is not already running.
			bindService(new Intent(ServiceLWP.this, ServiceCore.class), mCoreServiceConnection, BIND_AUTO_CREATE);
			LocalBroadcastManager.getInstance(ServiceLWP.this).registerReceiver(mSceneUpdatedBroadcastReceiver, new IntentFilter(Constants.mCurrentSceneUpdatedBroadcastMessage));
			registerReceiver(mScreenOffBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			registerReceiver(mScreenOnBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
			// The timer is removed first so no check runs after the service is unbound.
			mTimerHandler.removeCallbacks(mTimerRunnable);
			LocalBroadcastManager.getInstance(ServiceLWP.this).unregisterReceiver(mSceneUpdatedBroadcastReceiver);
			unregisterReceiver(mScreenOffBroadcastReceiver);
			unregisterReceiver(mScreenOnBroadcastReceiver);
			unbindService(mCoreServiceConnection);
		}

		@Override
		public GLEngineRenderer getNewRenderer() {
			// The core may not be connected yet, so the directory can be null;
			// onCoreServiceConnected resets it once the service connects.
			mRenderer = new SceneRenderer(ServiceLWP.this, getCurrentSceneDirectory());
			return mRenderer;
		}

		boolean hasCoreConnection() {
			return mCoreService != null;
		}

		ServiceCore core() {
			return mCoreService;
		}
		
		private String getCurrentSceneDirectory() {
			String res = null;
			if (hasCoreConnection()) {
				int sceneIndex = core().getCurrentSceneIndex();
				res = core().getSceneDirectory(sceneIndex);
			}
			return res;
		}

		private void onCoreServiceConnected() {
			String currentDir = getCurrentSceneDirectory();
			// Resets only when the directory differs, to avoid reloading the same scene.
			if (mRenderer.getSceneDirectory() == null || !mRenderer.getSceneDirectory().equals(currentDir)) {
				mRenderer.resetSceneDirectory(currentDir);
			}
			
			// In preview mode, shows a toast at the top of the screen while scenes remain locked.
			if (isPreview() && !mCoreService.areAllScenesUnlocked()) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.service_preview_settings_message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
			// Starts the periodic check, which a screen-on starts otherwise.
			makeSceneSwitchCheck();
		}
		
		/**
		 * Returns true when it recorded a new baseline or switched. With no stored time both
		 * defaults equal now, so timeDiff is 0 and only the baseline is written. If the current
		 * scene changed by other means, the timestamp restarts without a switch. Example:
		 * 30-minute mode, stored time T, same scene, now T+31 min: 1,860,000 > 1,800,000, so it
		 * switches and records now. Exactly the interval does not switch.
		 */
		private boolean makeSceneSwitchCheck() {
			boolean res = false;
			
			if (core().getAutoChangeMode() != ServiceCore.AUTO_EVERY_ON) {
				SharedPreferences prefs = getSharedPreferences(Constants.Prefs.mFileName, ServiceLWP.MODE_PRIVATE);
				int curTimeSceneIndex = core().getCurrentSceneIndex();
				long curTime = System.currentTimeMillis();
				int timeSceneIndex = prefs.getInt(STR_TIME_SCENE, curTimeSceneIndex);
				long timeStart = prefs.getLong(STR_TIME, curTime);

				long delay = 0;
				switch (core().getAutoChangeMode()) {
				case ServiceCore.AUTO_EVERY_1WEEK:
					delay = TimeUnit.DAYS.toMillis(7);
					break;
				case ServiceCore.AUTO_EVERY_1DAY:
					delay = TimeUnit.DAYS.toMillis(1);
					break;
				case ServiceCore.AUTO_EVERY_10MIN:
					delay = TimeUnit.MINUTES.toMillis(10);
					break;
				case ServiceCore.AUTO_EVERY_30MIN:
					delay = TimeUnit.MINUTES.toMillis(30);
					break;
				case ServiceCore.AUTO_EVERY_1HOUR:
					delay = TimeUnit.HOURS.toMillis(1);
					break;
				default:
					delay = TimeUnit.MINUTES.toMillis(10);
				}

				long timeDiff = curTime - timeStart;
				if (timeDiff == 0 || timeSceneIndex != curTimeSceneIndex) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(STR_TIME_SCENE, curTimeSceneIndex);
					editor.putLong(STR_TIME, curTime);
					editor.commit();
					res = true;
				} else if (timeDiff > delay) {
					core().switchToNextScene();
	
					// Reads the index after the switch, which is unchanged when no other scene is
					// eligible; the timestamp is renewed either way.
					int newSceneIndex = core().getCurrentSceneIndex();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(STR_TIME_SCENE, newSceneIndex);
					editor.putLong(STR_TIME, curTime);
					editor.commit();
					res = true;
				}
				
			}
			// Re-queued in every mode, including AUTO_EVERY_ON where the check does nothing else.
			queueCheckTimer();
			
			return res;
		}

		private void queueCheckTimer() {
			// Each call adds another pending run; removeCheckTimer clears every pending copy of
			// the runnable.
			mTimerHandler.postDelayed(mTimerRunnable, TIMER_DELAY);
		}

		private void removeCheckTimer() {
			mTimerHandler.removeCallbacks(mTimerRunnable);
		}
	}

}
