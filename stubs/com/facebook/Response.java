package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Part of the Facebook stand-in (see Session): a request's answer, or its error.
 */
public class Response {
	private final GraphObject mGraphObject;
	private final FacebookRequestError mError;

	Response(GraphObject graphObject, FacebookRequestError error) {
		mGraphObject = graphObject;
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}
}
