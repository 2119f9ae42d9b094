package com.parse;

import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Parse stand-in (see Parse): an object of a class, saved into the local store. A
 * saved object gets an objectId; saving it again replaces its stored copy.
 */
public class ParseObject {
	private static final String OBJECT_ID = "objectId";
	private final String mClassName;
	final JSONObject mData;

	public ParseObject(String className) {
		this(className, new JSONObject());
	}

	ParseObject(String className, JSONObject data) {
		mClassName = className;
		mData = data;
	}

	public void put(String key, Object value) {
		try {
			mData.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void saveInBackground() {
		save();
	}

	public void saveEventually() {
		save();
	}

	private void save() {
		try {
			synchronized (Parse.class) {
				JSONObject store = Parse.readStore();
				JSONArray objects = store.optJSONArray(mClassName);
				if (objects == null) {
					objects = new JSONArray();
					store.put(mClassName, objects);
				}
				if (!mData.has(OBJECT_ID)) mData.put(OBJECT_ID, UUID.randomUUID().toString());
				int index = objects.length();
				for (int i = 0; i < objects.length(); i++) {
					if (mData.getString(OBJECT_ID).equals(objects.getJSONObject(i).optString(OBJECT_ID))) index = i;
				}
				objects.put(index, mData);
				Parse.writeStore(store);
			}
		} catch (IOException | JSONException e) {
			Log.w("ParseObject", "Saving a " + mClassName + " failed", e);
		}
	}
}
