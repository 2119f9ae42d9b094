package com.facebook;

/**
 * Part of the Facebook stand-in (see Session).
 */
public enum SessionState {
	OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED
}
