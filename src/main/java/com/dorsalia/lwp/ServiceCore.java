/*
 * Bound service that owns the wallpaper's scene list and user settings for the wallpaper engine.
 * On bind it registers the install with Parse push. It then loads the scene catalogue from an
 * asset JSON, overlays the saved preferences, opens a run period keyed by its own hash code, and
 * schedules one-time rate and unlock notifications from the accumulated run time. Clients reach it
 * through LocalBinder to read and change the scene selection, the current scene, the auto-change
 * mode and the unlock state; each mutator persists the whole state through savePrefs. On unbind it
 * closes the run period, cancels pending notifications, saves and clears the scene list, which the
 * next onBind refills.
 */
package com.dorsalia.lwp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;
import com.dorsalia.lwp.halloween2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCore extends Service {

	/**
	 * JSON keys of each entry in the saved "scenes" preference, as written by savePrefs and read
	 * back by loadPrefs.
	 */
	public static final String STR_ID = "id";
	public static final String STR_CHECKED = "checked";
	/**
	 * Keys inside each run-period object; a period without an end key is skipped by
	 * getTotalRunTime.
	 */
	private static final String RUN_PERIOD_START = "start";
	private static final String RUN_PERIOD_END = "end";
	/**
	 * Separate notification ids, so the unlock and rate notifications do not replace each other.
	 */
	public static final int UNLOCK_NOTIFICATION_ID = 123;
	public static final int RATE_NOTIFICATION_ID = 321;

	
	/**
	 * Thresholds count days of recorded run time across binds, not calendar days since install.
	 */
	public static final int DAYS_TO_RATE_NOTIFICATION = 3;
	public static final int DAYS_TO_SETTINGS_NOTIFICATION = 1;
	
	/**
	 * Filled from the asset catalogue in catalogue order; every sceneIndex parameter is a position
	 * in this list.
	 */
	private ArrayList<Scene> mScenes = new ArrayList<Scene>();
	/**
	 * Stays -1 until loadPrefs restores it; fixCurrentSceneIndex raises a negative value to 0.
	 */
	private int mCurrentSceneIndex = -1;
	private int mAutoChangeMode = AUTO_EVERY_ON;
	private boolean mScenesUnlocked = false;
	/**
	 * Maps a service hash code string to a {start, end} object in epoch millis; stored in prefs as
	 * a JSON string.
	 */
	private JSONObject mRunPeriods = null;
	private boolean mRated = false;
	private boolean mSettingVisited = false;
	
	/**
	 * Auto-change modes are stored as plain ints; AUTO_EVERY_ON switches scene on each screen-on,
	 * and the others are timed intervals.
	 */
	public static final int AUTO_EVERY_ON = 0;
	public static final int AUTO_EVERY_10MIN = 1;
	public static final int AUTO_EVERY_30MIN = 2;
	public static final int AUTO_EVERY_1HOUR = 3;
	public static final int AUTO_EVERY_1DAY = 4;
	public static final int AUTO_EVERY_1WEEK = 5;
	
	
	/**
	 * Runs the delayed notification runnables; onUnbind removes everything queued on it.
	 */
	private Handler mHandler = new Handler();
	
	public ServiceCore() {
	}

	/**
	 * Order matters: loadPrefs matches saved checked flags by id against mScenes, so the catalogue
	 * must load first, and fixCurrentSceneIndex must run after both to validate the restored
	 * index.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
		PushService.setDefaultPushCallback(this, PushReceiver.class);
		ParseInstallation.getCurrentInstallation().put("language", getResources().getConfiguration().locale.getISO3Language());
	    ParseInstallation.getCurrentInstallation().saveInBackground();

		loadScenesList();
		loadPrefs();
		fixCurrentSceneIndex();
		
		// Keyed by this instance's hash code so onUnbind can find the same object and add its end
		// time.
		JSONObject period = new JSONObject();
		try {
			period.put(RUN_PERIOD_START, Calendar.getInstance().getTimeInMillis());
			mRunPeriods.put("" + hashCode(), period);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Saves right away so the start time persists even if the process dies before unbind.
		savePrefs();
		
		initNotifications();
		
		return new LocalBinder();
	}

	/**
	 * Each delay is the threshold minus completed run time, clamped at 0. Example: the rate
	 * threshold is 259,200,000 ms; with 172,800,000 ms already recorded the post waits 86,400,000
	 * ms of this session. The open period has no end yet, so it is not counted. Each runnable sets
	 * its flag and saves, so each notification appears at most once.
	 */
	protected void initNotifications() {
		if (!mRated) {
			long days = TimeUnit.DAYS.toMillis(DAYS_TO_RATE_NOTIFICATION);
			long totalRunTime = getTotalRunTime();
			long delay = days - totalRunTime;
			if (delay < 0) delay = 0;
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!mRated) showRateNotification();
					mRated = true;
					savePrefs();
				}
			}, delay);
		}
		if (!mSettingVisited) {
			long days = TimeUnit.DAYS.toMillis(DAYS_TO_SETTINGS_NOTIFICATION);
			long totalRunTime = getTotalRunTime();
			long delay = days - totalRunTime;
			if (delay < 0) delay = 0;
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Checked again at run time because setSettingsVisited may have set the flag
					// while the post was waiting.
					if (!mSettingVisited) showUnlockNotification();
					mSettingVisited = true;
					savePrefs();
				}
			}, delay);
		}
	}

	/**
	 * Sums end minus start over periods that have both keys. Example: {a:{start:1000,end:4000},
	 * b:{start:5000}} gives 3000. An entry that is not an object is logged and skipped.
	 */
	private long getTotalRunTime() {
		long res = 0;
		Iterator<String> itr = mRunPeriods.keys();
		while (itr.hasNext()) {
			try {
				JSONObject period = mRunPeriods.getJSONObject(itr.next());
				if (period.has(RUN_PERIOD_START) && period.has(RUN_PERIOD_END))
					res += period.getLong(RUN_PERIOD_END) - period.getLong(RUN_PERIOD_START);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Returning false means no onRebind; the next bind goes through onBind again, which reloads
	 * the catalogue into the cleared list.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		try {
			JSONObject period = mRunPeriods.getJSONObject("" + hashCode());
			if (period != null) {
				period.put(RUN_PERIOD_END, Calendar.getInstance().getTimeInMillis());
				mRunPeriods.put("" + hashCode(), period);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The notifications still due are dropped, so none saves the cleared list below; the next
		// bind posts them again.
		mHandler.removeCallbacksAndMessages(null);
		savePrefs();
		// Cleared so the next loadScenesList does not append duplicates.
		mScenes.clear();
		return false;
	}
	
	protected int getNumScenes() {
		return mScenes.size();
	}
	
	protected String getSceneDirectory(int sceneIndex) {
		return mScenes.get(sceneIndex).mDirectory;
	}
	
	protected String getSceneId(int sceneIndex) {
		return mScenes.get(sceneIndex).mId;
	}
	
	/**
	 * A locked scene keeps its stored mChecked but counts as unchecked, so rotation and selection
	 * skip it until unlocked.
	 */
	protected boolean isSceneChecked(int sceneIndex) {
		return mScenes.get(sceneIndex).mChecked && !isSceneLocked(sceneIndex);
	}
	
	/**
	 * Locked only while nothing is purchased and the catalogue entry's "unlocked" is false.
	 */
	protected boolean isSceneLocked(int sceneIndex) {
		return !mScenesUnlocked && !mScenes.get(sceneIndex).mFree;
	}
	
	protected int getCurrentSceneIndex() {
		return mCurrentSceneIndex;
	}
	
	/**
	 * Returns true only when the index changes; with no other eligible scene nothing is saved or
	 * broadcast. The broadcast makes each engine reload its renderer.
	 */
	protected boolean switchToNextScene() {
		boolean res = false;
		int nextSceneIndex = getNextSceneIndex();
		if (nextSceneIndex != mCurrentSceneIndex) {
			mCurrentSceneIndex = nextSceneIndex;
			savePrefs();
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.mCurrentSceneUpdatedBroadcastMessage));
			res = true;
		}
		return res;
	}
	
	/**
	 * Does not move the current scene; only listeners of the selection-changed message are told.
	 */
	protected void checkScene(int sceneIndex) {
		mScenes.get(sceneIndex).mChecked = true;
		savePrefs();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.mScenesSelectionChangedBroadcastMessage));
	}
	
	/**
	 * Unchecking the current scene moves it through fixCurrentSceneIndex, whose current-scene
	 * broadcast goes out before the selection broadcast.
	 */
	protected void uncheckScene(int sceneIndex) {
		mScenes.get(sceneIndex).mChecked = false;
		fixCurrentSceneIndex();
		savePrefs();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.mScenesSelectionChangedBroadcastMessage));
	}

	public int getAutoChangeMode() {
		return mAutoChangeMode;
	}

	/**
	 * No range check; an unknown value is stored as given, and ServiceLWP treats it as a
	 * ten-minute interval.
	 */
	public void setAutoChangeMode(int autoChangeMode) {
		mAutoChangeMode = autoChangeMode;
		savePrefs();
	}
	
	/**
	 * Counts scenes that are both unlocked and checked.
	 */
	protected int getNumCheckedUnlockedScenes() {
		int res = 0;
		for (int i = 0; i < mScenes.size(); i++) {
			res += !isSceneLocked(i) && isSceneChecked(i) ? 1 : 0;  
		}
		return res;
	}
	
	protected boolean areAllScenesUnlocked() {
		return mScenesUnlocked;
	}
	
	/**
	 * Scenes that were checked while locked count as checked again, because their mChecked was
	 * kept.
	 */
	protected void unlockAllScenes() {
		mScenesUnlocked = true;
		savePrefs();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.mPurchasesUpdatedBroadcastMessage));
	}
	
	protected void setSettingsVisited() {
		mSettingVisited = true;
		savePrefs();
	}
	
	/**
	 * Reads the asset's "scenes" array; each entry needs id, directory and unlocked. A missing key
	 * throws and ends the loop, keeping the scenes parsed so far. A null root leaves the list
	 * empty.
	 */
	private void loadScenesList() {
		try {
			JSONObject jscenesRoot = loadJSON(this, Constants.mScenelistFilename);
			if (jscenesRoot != null) {
				JSONArray jscenes = jscenesRoot.getJSONArray("scenes");
				for (int i = 0; i < jscenes.length(); i++) {
					Scene scene = new Scene();
					JSONObject jscene = jscenes.getJSONObject(i);
					scene.mId = jscene.getString("id");
					scene.mDirectory = jscene.getString("directory");
					scene.mFree = jscene.getBoolean("unlocked");
					mScenes.add(scene);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void loadPrefs() {
		SharedPreferences prefs = getSharedPreferences(Constants.Prefs.mFileName, MODE_PRIVATE);
		int v = 0;
		// -1 marks a first run: the mode defaults to AUTO_EVERY_10MIN and v stays 0. Existing prefs
		// read "version" with a default of 1, so a missing "all_scenes_unlocked" counts as
		// unlocked there.
		mAutoChangeMode = prefs.getInt(Constants.Prefs.mAutoChangeMode, -1);
		if (mAutoChangeMode == -1) {
			mAutoChangeMode = AUTO_EVERY_10MIN;
		} else {
			v = prefs.getInt(Constants.Prefs.mVersion, 1);
		}
		// The "{}" default yields an empty period map; an unparsable string is replaced by an
		// empty one.
		String run_periods = prefs.getString(Constants.Prefs.mRunPeriods, "{}");
		try {
			mRunPeriods = new JSONObject(run_periods);
		} catch (JSONException e1) {
			e1.printStackTrace();
			mRunPeriods = new JSONObject();
		}
		mRated = prefs.getBoolean(Constants.Prefs.mRated, false);
		// The unlock flag is read first: the settings_visited default depends on it.
		mScenesUnlocked = prefs.getBoolean(Constants.Prefs.mScenesUnlocked, v >= 1);
		mSettingVisited = prefs.getBoolean(Constants.Prefs.mSettingsVisited, areAllScenesUnlocked());
		mCurrentSceneIndex = prefs.getInt(Constants.Prefs.mSceneIndex, 0);
		try {
			// Saved flags are matched by id, so reordering the catalogue keeps choices; saved ids
			// not in the catalogue are skipped, and scenes with no saved entry keep the default
			// checked state.
			JSONArray jsonScenes = new JSONObject(prefs.getString("scenes", "{}")).getJSONArray("scenes");
			for (int i = 0; i < jsonScenes.length(); i++) {
				JSONObject jsonScene = jsonScenes.getJSONObject(i);
				String id = jsonScene.getString(STR_ID);
				int sceneIndex = getSceneIndexById(id);
				if (sceneIndex < 0) continue;
				Scene scene = mScenes.get(sceneIndex);
				scene.mChecked = jsonScene.getBoolean(STR_CHECKED);
			}
		} catch (JSONException e) {
			// no saved scene selection yet
		}
	}

	/**
	 * Writes the whole state every time; commit is synchronous. The scenes string has the shape
	 * {"scenes":[{"id":..,"checked":..}]}, the same shape loadPrefs parses.
	 */
	public void savePrefs() {
		SharedPreferences prefs = getSharedPreferences(Constants.Prefs.mFileName, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt(Constants.Prefs.mSceneIndex, mCurrentSceneIndex);
		editor.putInt(Constants.Prefs.mAutoChangeMode, mAutoChangeMode);
		editor.putBoolean(Constants.Prefs.mScenesUnlocked, mScenesUnlocked);
		editor.putString(Constants.Prefs.mRunPeriods, mRunPeriods.toString());
		editor.putBoolean(Constants.Prefs.mRated, mRated);
		editor.putBoolean(Constants.Prefs.mSettingsVisited, mSettingVisited);
		
		JSONObject json = new JSONObject();
		JSONArray jsonScenes = new JSONArray();
		for (Scene scene : mScenes) {
			try {
				JSONObject jsonScene = new JSONObject();
				jsonScene.put(STR_ID, scene.mId);
				jsonScene.put(STR_CHECKED, scene.mChecked);
				jsonScenes.put(jsonScene);
			} catch (JSONException e) {
			}
		}
		try {
			json.put("scenes", jsonScenes);
		} catch (JSONException e) {
		}

		editor.putString("scenes", json.toString());
		
		editor.commit();
	}

	/**
	 * Walks forward circularly from current+1 for size-1 steps, never testing the current index
	 * itself, and returns the current index when no other scene is eligible. Example: size 4,
	 * current 2, only scene 0 checked: tries 3, then 0, and returns 0. With one scene the loop
	 * does not run.
	 */
	private int getNextSceneIndex() {
		int res = -1;
		for (int index = 1; index < mScenes.size(); index++) {
			res = (mCurrentSceneIndex + index) % mScenes.size();
			if (isSceneChecked(res)) return res;
		}
		
		return mCurrentSceneIndex;
	}

	/**
	 * Makes the current scene eligible. If no other scene is eligible it falls back to index 0 and
	 * marks it checked. It broadcasts only when it had to move the index.
	 */
	private void fixCurrentSceneIndex() {
		if (mCurrentSceneIndex < 0) mCurrentSceneIndex = 0;
		if (!isSceneChecked(mCurrentSceneIndex)) {
			int newCurrentSceneIndex = getNextSceneIndex();
			if (newCurrentSceneIndex == mCurrentSceneIndex) {
				mCurrentSceneIndex = 0;
				mScenes.get(mCurrentSceneIndex).mChecked = true;
			} else {
				mCurrentSceneIndex = newCurrentSceneIndex;
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.mCurrentSceneUpdatedBroadcastMessage));
		}
	}

	/**
	 * Linear search by id; returns -1 when no scene matches.
	 */
	protected int getSceneIndexById(String id) {
		for (int i = 0; i < mScenes.size(); i++) {
			if (mScenes.get(i).mId.equals(id)) return i;
		}
		return -1;
	}
	
	/**
	 * mChecked starts true so catalogue scenes with no saved state are selected. mFree comes from
	 * the catalogue's "unlocked" key.
	 */
	private class Scene {
		public String mId;
		public String mDirectory;
		public boolean mChecked = true;
		public boolean mFree;
	}

	/**
	 * Hands in-process clients a direct reference to this service; ServiceLWP casts the IBinder to
	 * this class.
	 */
	class LocalBinder extends Binder {
        ServiceCore getService() {
            return ServiceCore.this;
        }
	}

	/**
	 * Reads the whole asset as UTF-8 and parses it; returns null on a read or parse failure.
	 */
	private JSONObject loadJSON(Context context, String assetsFilename) {
		try {
			InputStream is = context.getAssets().open(assetsFilename);
			try {
				String txt = IOUtils.toString(is, "UTF-8");
				is.close();
				return new JSONObject(txt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * setAutoCancel removes the notification when it is tapped.
	 */
	protected void showRateNotification() {
		NotificationCompat.Builder builder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.icon)
		        .setContentTitle(getResources().getString(R.string.rate_notification_title))
		        .setContentText(getResources().getString(R.string.rate_notification_text))
		        .setAutoCancel(true);
		
		// Opens the app's store page
		Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));

		// The market: URI opens the store listing for this app's own package name.
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    this,
		    0,
		    resultIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(RATE_NOTIFICATION_ID, builder.build());
	}

	/**
	 * Tapping opens the settings activity; the notification is removed on tap.
	 */
	protected void showUnlockNotification() {
		NotificationCompat.Builder builder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.icon)
		        .setContentTitle(getResources().getString(R.string.unlock_notification_title))
		        .setContentText(getResources().getString(R.string.unlock_notification_text))
		        .setAutoCancel(true);
		
		// Creates an Intent for the Activity
		Intent resultIntent = new Intent(this, ActivityLWPSettings.class);

		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    this,
		    0,
		    resultIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(UNLOCK_NOTIFICATION_ID, builder.build());
	}

}
