package com.facebook.model;

/**
 * Part of the Facebook stand-in (see com.facebook.Session).
 */
public interface GraphUser extends GraphObject {
	String getId();
}
