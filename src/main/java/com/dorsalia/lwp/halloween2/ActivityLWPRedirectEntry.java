/*
 * Empty subclass that takes all its behaviour unchanged from ActivityLWPRedirect.
 */
package com.dorsalia.lwp.halloween2;

import com.dorsalia.lwp.ActivityLWPRedirect;

public class ActivityLWPRedirectEntry extends ActivityLWPRedirect {}
