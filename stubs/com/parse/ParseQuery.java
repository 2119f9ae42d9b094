package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the Parse stand-in (see Parse): finds the stored objects of a class whose fields equal
 * the given values.
 */
public class ParseQuery<T extends ParseObject> {
	private final String mClassName;
	private final Map<String, Object> mEqualTo = new HashMap<String, Object>();

	private ParseQuery(String className) {
		mClassName = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>(className);
	}

	public ParseQuery<T> whereEqualTo(String key, Object value) {
		mEqualTo.put(key, value);
		return this;
	}

	/**
	 * Calls back on the main thread with the matching objects, or with the error when the store
	 * can't be read.
	 */
	public void findInBackground(final FindCallback<T> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<T> results = new ArrayList<T>();
				try {
					JSONArray objects = Parse.readStore().optJSONArray(mClassName);
					for (int i = 0; objects != null && i < objects.length(); i++) {
						JSONObject data = objects.getJSONObject(i);
						boolean matches = true;
						for (Map.Entry<String, Object> entry : mEqualTo.entrySet()) {
							matches &= entry.getValue().equals(data.opt(entry.getKey()));
						}
						if (matches) results.add(newObject(data));
					}
				} catch (Exception e) {
					callback.done(null, new ParseException(e));
					return;
				}
				callback.done(results, null);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private T newObject(JSONObject data) {
		return (T) new ParseObject(mClassName, data);
	}
}
