package com.facebook;

/**
 * Part of the Facebook stand-in (see Session): why a request failed.
 */
public class FacebookRequestError {
	private final String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
