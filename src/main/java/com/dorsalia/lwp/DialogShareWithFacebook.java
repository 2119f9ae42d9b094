/*
 * Runs a progress dialog that shares the app on the current Facebook user's feed. The share
 * happens at most once per user, as far as the Parse records it keeps show. Starting the dialog
 * opens a session, and each later step is started from the previous step's async callback: read
 * the user id, look for an earlier share record in Parse, ask for publish permission if it is
 * missing, then post and save a new record. Success runs the caller's runnable and then dismisses.
 * Failure shows a toast for error cases and dismisses. Callbacks that arrive after onStop are
 * dropped through the mActive flag.
 */
package com.dorsalia.lwp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dorsalia.lwp.halloween2.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogShareWithFacebook extends ProgressDialog {
	private static final String STR_PARSE_OBJ_CLASS = "Users";
	private static final String STR_PARSE_OBJ_FIELD_ID = "fb_user_id";
	private static final String STR_PARSE_OBJ_FIELD_POST_ID = "fb_post_id";
	/**
	 * Publishing is allowed only when the session's granted permissions contain every entry here.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private Activity mActivity = null;
	private Runnable mRunnableSuccess = null;
	private Session mSession = null;
	/**
	 * True between onStart and onStop; each async callback returns early when it is false, so a
	 * closed dialog starts no further steps.
	 */
	private boolean mActive = false;
	private String mFacebookUserId = null;
	/**
	 * Set when publish permission is requested, so that the next opened-session callback goes
	 * straight to publishing instead of restarting from the user id lookup.
	 */
	private boolean mPermissionsRequest = false;
	
	public DialogShareWithFacebook(Activity activity, Runnable runnableSuccess) {
		super(activity);
		mActivity = activity;
		mRunnableSuccess = runnableSuccess;
	}
	
	@Override
	public void onStart() {
		// Set before step 0 starts, because callbacks from the session open may read it.
		mActive = true;
		step0_ConnectingToFacebook();
		super.onStart();
	}
	protected void onStop () {
		mActive = false;
		// Dropped so that a late success callback cannot run the caller's code after the dialog
		// has gone.
		mRunnableSuccess = null;
		super.onStop();
	}
	
	private void step0_ConnectingToFacebook() {
		setMessage(mActivity.getString(R.string.dialog_fb_connecting_to_facebook));
		// The status callback stays attached to the session and fires again on later state
		// changes, including the one after the permission request in step 3.
		Session.openActiveSession(mActivity, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// States other than error, missing session or opened fall through here and change
				// nothing; the dialog keeps waiting.
				if (!mActive) return;
				
				if (exception != null) {
					Toast.makeText(mActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
					dismissFailed();
				} else if (session == null) {
					dismissFailed();
				} else if (session.isOpened()) {
					if (!mPermissionsRequest) {
						mSession = session;
						step1_RetrievingUserId();
					} else {
						mPermissionsRequest = false;
						step4_PublishStory();
					}
				}
	        }
		});
	}
	private void step1_RetrievingUserId() {
		setMessage(mActivity.getString(R.string.dialog_fb_retrieving_user_id));
		final Request request = Request.newMeRequest(mSession, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (!mActive) return;
				
				FacebookRequestError error = response.getError();
				if (error != null) {
					Toast.makeText(mActivity, error.getErrorMessage(), Toast.LENGTH_LONG).show();
					dismissFailed();
				} else if (mSession != Session.getActiveSession()) {
					dismissFailed();
				} else {
					mFacebookUserId = user.getId();
					step2_CheckingIfAlreadyShared();
				}
			}
		});
		request.executeAsync();
	}
	private void step2_CheckingIfAlreadyShared() {
		setMessage(mActivity.getString(R.string.dialog_fb_checking_if_shared));
		ParseQuery<ParseObject> query = ParseQuery.getQuery(STR_PARSE_OBJ_CLASS);
		query.whereEqualTo(STR_PARSE_OBJ_FIELD_ID, String.valueOf(mFacebookUserId));
		query.findInBackground(new FindCallback<ParseObject>() {
		    @Override
			public void done(List<ParseObject> objects, ParseException e) {
		    	if (!mActive) return;
		    	
		    	if (e != null) {
					Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
					dismissFailed();
				} else if (!objects.isEmpty()) {
					dismissSucceeded();
				} else {
					step3_CheckPermissions();
				}
		    }
		});	    
	}
	private void step3_CheckPermissions() {
		if (!mActive) return;
		
		if (mSession != Session.getActiveSession()) {
			dismissFailed();
		} else if (!checkPermissions(mSession)) {
			// The flag must be set before the request, because the request makes the session
			// status callback in step 0 fire again.
			mPermissionsRequest = true;
			setMessage(mActivity.getString(R.string.dialog_fb_permissions_request));			
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, PERMISSIONS);
			mSession.requestNewPublishPermissions(newPermissionsRequest);
		} else {
			step4_PublishStory();
		}
	}
	private void step4_PublishStory() {
		setMessage(mActivity.getString(R.string.dialog_fb_publish_story));
		
		// Re-reads the active session and re-checks permissions, because this step is also reached
		// after a permission dialog the user may have declined.
		Session session = Session.getActiveSession();
		if (session == null) { dismissFailed(); return; }
		if (!checkPermissions(session)) { 
			Toast.makeText(mActivity, mActivity.getString(R.string.dialog_fb_not_enough_perm), Toast.LENGTH_LONG).show();
			dismissFailed();
			return; 
		}
		
		Bundle postParams = new Bundle();
		postParams.putString("name", mActivity.getString(R.string.app_name));
		postParams.putString("caption", mActivity.getString(R.string.app_short_description));
		postParams.putString("description", mActivity.getString(R.string.wallpaper_description));
		postParams.putString("link", mActivity.getString(R.string.url));
		postParams.putString("picture", mActivity.getString(R.string.image_url));

		Request.Callback callback= new Request.Callback() {
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				if (error != null) {
					Toast.makeText(mActivity, error.getErrorMessage(), Toast.LENGTH_LONG).show();
					dismissFailed();
				} else {
					GraphObject graphObject = response.getGraphObject();
					JSONObject jsonObject = graphObject.getInnerJSONObject();
					try {
						// The id of the new feed post is stored with the user id, so step 2 finds
						// this record next time and skips the share.
						String postId = jsonObject.getString("id");
						
						ParseObject shareRecord = new ParseObject(STR_PARSE_OBJ_CLASS);
						shareRecord.put(STR_PARSE_OBJ_FIELD_ID, mFacebookUserId);
						shareRecord.put(STR_PARSE_OBJ_FIELD_POST_ID, postId);
						// The save is queued with saveEventually and not awaited, so success is
						// reported before the record is stored.
						shareRecord.saveEventually();
						
						dismissSucceeded();
					} catch (JSONException e) {
						Toast.makeText(mActivity, "JSON error " + e.getMessage(), Toast.LENGTH_LONG).show();
						dismissFailed();
					}
				}
			}
		};

		Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}
	
	private boolean checkPermissions(Session session) {
		List<String> permissions = session.getPermissions();
		return permissions.containsAll(PERMISSIONS);
	}

	private void dismissSucceeded() {
		// the runnable is cleared in onStop, a late publish callback may still arrive
		if (mRunnableSuccess != null) {
			mRunnableSuccess.run();
		}
		dismiss();
	}
	private void dismissFailed() {
		dismiss();
	}
}
