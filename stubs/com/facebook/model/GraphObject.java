package com.facebook.model;

import org.json.JSONObject;

/**
 * Part of the Facebook stand-in (see com.facebook.Session).
 */
public interface GraphObject {
	JSONObject getInnerJSONObject();
}
