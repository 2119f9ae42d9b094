/*
 * Empty subclass that takes all its behaviour unchanged from ActivityLWPSettings.
 */
package com.dorsalia.lwp.halloween2;

import com.dorsalia.lwp.ActivityLWPSettings;

public class ActivityLWPSettingsEntry extends ActivityLWPSettings {}
