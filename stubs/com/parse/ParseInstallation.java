package com.parse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the Parse stand-in (see Parse): this device's installation, stored as the one object
 * of the class "_Installation".
 */
public class ParseInstallation extends ParseObject {
	private static final String CLASS_NAME = "_Installation";
	private static ParseInstallation sCurrent;

	private ParseInstallation(JSONObject data) {
		super(CLASS_NAME, data);
	}

	public static synchronized ParseInstallation getCurrentInstallation() {
		if (sCurrent == null) {
			JSONObject data = new JSONObject();
			try {
				JSONArray saved = Parse.readStore().optJSONArray(CLASS_NAME);
				if (saved != null && saved.length() > 0) data = saved.getJSONObject(0);
			} catch (Exception e) {
				// nothing saved yet, or no store: a new installation
			}
			sCurrent = new ParseInstallation(data);
		}
		return sCurrent;
	}
}
