package com.parse;

import android.app.Activity;
import android.content.Context;

/**
 * Part of the Parse stand-in (see Parse): records the activity that an opened push starts. There
 * is no push server here, so no push arrives.
 */
public class PushService {
	static Class<? extends Activity> sDefaultPushCallback;

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		sDefaultPushCallback = cls;
	}
}
