package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's sign-in session and Graph service, which are a sign-in service
 * that can't be had here. There is no Facebook: opening a session fails, unless a test has signed
 * a user in with signInTestUser. Callbacks run on the main thread.
 */
public class Session {
	static final String PUBLISH_ACTIONS = "publish_actions";
	private static String sTestUserId;
	private static boolean sTestUserGrantsPublish;
	private static Session sActiveSession;

	final String mUserId;
	private final boolean mGrantsPublish;
	private final StatusCallback mCallback;
	private final List<String> mPermissions = new ArrayList<String>();
	private SessionState mState;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = new ArrayList<String>(permissions);
		}
	}

	private Session(String userId, boolean grantsPublish, StatusCallback callback) {
		mUserId = userId;
		mGrantsPublish = grantsPublish;
		mCallback = callback;
		mState = userId != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
	}

	/**
	 * For tests only: the next session signs in as this user, who grants publish_actions when asked
	 * if grantsPublish is set. A null id signs nobody in again.
	 */
	public static void signInTestUser(String userId, boolean grantsPublish) {
		sTestUserId = userId;
		sTestUserGrantsPublish = grantsPublish;
		sActiveSession = null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(sTestUserId, sTestUserGrantsPublish, callback);
		sActiveSession = session;
		session.reportState(session.isOpened() ? null
				: new Exception("Facebook sign-in failed: there is no Facebook service here"));
		return session;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public boolean isOpened() {
		return mState != SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	/**
	 * Grants the permissions if the user allows publishing; either way the session's callback runs
	 * again.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (isOpened()) {
			if (mGrantsPublish && request.mPermissions.contains(PUBLISH_ACTIONS)) mPermissions.addAll(request.mPermissions);
			mState = SessionState.OPENED_TOKEN_UPDATED;
		}
		reportState(null);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void reportState(final Exception exception) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mCallback.call(Session.this, mState, exception);
			}
		});
	}

	static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
