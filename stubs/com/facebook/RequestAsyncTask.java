package com.facebook;

/**
 * Part of the Facebook stand-in (see Session): runs a request and calls back on the main thread.
 */
public class RequestAsyncTask {
	private final Request mRequest;

	public RequestAsyncTask(Request request) {
		mRequest = request;
	}

	public void execute() {
		Session.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mRequest.complete();
			}
		});
	}
}
