package com.facebook;

/**
 * Part of the Facebook stand-in (see Session).
 */
public enum HttpMethod {
	GET, POST, DELETE
}
