/*
 * Answers requests locally instead of calling the Graph API, as the real SDK does: only GET "me"
 * and POST "me/feed" succeed, post ids come from a static counter, and any other path fails.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the Facebook stand-in (see Session): answers "me" with the signed-in user's id, and a
 * POST to "me/feed" with a new post id once publish_actions is granted.
 */
public class Request {
	private static int sPostCount;
	private final Session mSession;
	private final String mGraphPath;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mHttpMethod = httpMethod;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public void executeAsync() {
		new RequestAsyncTask(this).execute();
	}

	void complete() {
		Response response;
		try {
			response = new Response(answer(), null);
		} catch (Exception e) {
			response = new Response(null, new FacebookRequestError(e.getMessage()));
		}
		mCallback.onCompleted(response);
	}

	private GraphUser answer() throws Exception {
		if (mSession == null || !mSession.isOpened()) throw new Exception("No open session");
		if (mHttpMethod == HttpMethod.GET && mGraphPath.equals("me")) return graphObject(mSession.mUserId);
		if (mHttpMethod == HttpMethod.POST && mGraphPath.equals("me/feed")) {
			if (!mSession.getPermissions().contains(Session.PUBLISH_ACTIONS)) {
				throw new Exception("Posting needs the publish_actions permission");
			}
			return graphObject(mSession.mUserId + "_" + (++sPostCount));
		}
		throw new Exception("Unknown request: " + mHttpMethod + " " + mGraphPath);
	}

	private static GraphUser graphObject(String id) throws JSONException {
		final JSONObject json = new JSONObject().put("id", id);
		return new GraphUser() {
			@Override
			public JSONObject getInnerJSONObject() {
				return json;
			}

			@Override
			public String getId() {
				return json.optString("id");
			}
		};
	}
}
