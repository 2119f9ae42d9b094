/*
 * Holds string constants shared across the package: broadcast message names, asset file names and
 * preference keys.
 */
package com.dorsalia.lwp;

/**
 * Class holding constants to be used throughout the project.
 */
class Constants {
  static final String mCurrentSceneUpdatedBroadcastMessage = "CURRENT_SCENE_UPDATED"; 
  static final String mPurchasesUpdatedBroadcastMessage = "PURCHASES_UPDATED";
  static final String mScenesSelectionChangedBroadcastMessage = "SCENES_SELECTION_CHANGED";

  /**
   * Appended after a slash to a scene's directory to open that scene's icon from the app assets.
   */
  static final String mIconFilename = "icon.png";
  static final String mScenelistFilename = "scenelist.json";

  public static class Prefs {
    static final String mVersion = "version";
    static final String mAutoChangeMode = "autoChangeMode";
    /**
     * Also the key for the scene index in intent extras and in saved instance state of the preview
     * activities.
     */
    static final String mSceneIndex = "sceneIndex";
    static final String mSettingsVisited = "settings_visited";
    static final String mRunPeriods = "run_periods";
    static final String mRated = "rated";

    static final String mLockedScenes = "locked_scenes";
    static final String mScenesUnlocked = "all_scenes_unlocked";
    static final String mCheckedScenes = "checked_scenes";
    static final String mUncheckedScenes = "unchecked_scenes";

    static final String mFileName = "prefs";
  }

}
