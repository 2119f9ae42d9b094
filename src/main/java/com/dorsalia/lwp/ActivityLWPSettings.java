/*
 * Settings screen that lists the service's scenes in two flow layouts. Unlocked scenes get a
 * checkbox and open an unlocked preview, and locked scenes open a locked preview. It also has rows
 * for the auto-change frequency, unlocking by Facebook share, a group link and a share chooser.
 * The whole layout is built when the core service connects and rebuilt when purchases change,
 * while a selection-change broadcast only re-syncs the checkboxes. mCheckBoxes holds one entry per
 * scene index, null for locked scenes, so the refresh code can address a box by scene number.
 * Checking obeys one rule: the last checked unlocked scene cannot be unchecked.
 */
package com.dorsalia.lwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.layout.FlowLayout;
import com.facebook.Session;
import com.dorsalia.lwp.halloween2.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ActivityLWPSettings extends ActivityCoreConnected {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Writes a Base64 SHA digest of each signing certificate to the debug log under the tag
		// "KeyHash:". Lookup or algorithm failures are only printed.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Built once and reused, so repeated refusals re-show the same toast.
		mToastOneRemain = Toast.makeText(this, R.string.cant_uncheck_last,
				Toast.LENGTH_LONG);
		
		// Both receivers live from onCreate to onDestroy, across unbinding in onStop, so each one
		// checks hasCoreConnection before it touches core().
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mSelectionReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (hasCoreConnection()) {
							updateCheckboxes();
						}
					}
				}, new IntentFilter(Constants.mScenesSelectionChangedBroadcastMessage));

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mPurchasesReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (hasCoreConnection()) {
							buildLayout();
						}
					}
				}, new IntentFilter(Constants.mPurchasesUpdatedBroadcastMessage));

		// Marks the screen as visited in shared preferences on every create, separately from the
		// service call made on connect.
		updatePrefs();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSelectionReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPurchasesReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results to the active Facebook session, if any, so a session flow started from
		// this activity can finish.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCoreServiceConnected() {
		core().setSettingsVisited();
		buildLayout();
	}

	@Override
	protected void onCoreServiceDisconnected() {
		destroyLayout();
	}

	private void updatePrefs() {
		SharedPreferences prefs = getSharedPreferences(Constants.Prefs.mFileName,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Constants.Prefs.mSettingsVisited, true);
		editor.commit();
	}

	private void buildLayout() {
		// buildLayout can run more than once, on connect and on a purchases broadcast, so the list
		// is emptied first. Otherwise a second pass with 4 scenes would leave 8 entries, and scene
		// indices would no longer match.
		mCheckBoxes.clear();

		ScrollView scrollView = new ScrollView(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The scroll view is passed only so layout params are resolved. attachToRoot is false, and
		// the view is added on the next line.
		View layout_list = inflater.inflate(R.layout.scenes_list, scrollView,
				false);
		scrollView.addView(layout_list);

		
		mButtonSetFreq = (Button) layout_list.findViewById(R.id.button1);
		mButtonSetFreq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						ActivityLWPSettings.this,
						ActivityAutoChange.class);
				startActivityForResult(intent, 0);
			}
		});
		// Enabled only when at least two unlocked scenes are checked. With one, 1 > 1 is false.
		updateButtonSetFreq();
		
		
		TextView textView = (TextView) layout_list.findViewById(R.id.textView4);
		
		int cachedMode = core().getAutoChangeMode();
		// AUTO_EVERY_ON and any unknown value show the screen-on text.
		switch(cachedMode)
		{
		default:
			textView.setText(R.string.auto_change_screen_on_short);
			break;
			
		case ServiceCore.AUTO_EVERY_10MIN:
			textView.setText(R.string.auto_change_10min);
			break;
			
		case ServiceCore.AUTO_EVERY_30MIN:
			textView.setText(R.string.auto_change_30min);
			break;
			
		case ServiceCore.AUTO_EVERY_1HOUR:
			textView.setText(R.string.auto_change_1hour);
			break;
			
		case ServiceCore.AUTO_EVERY_1DAY:
			textView.setText(R.string.auto_change_1day);
			break;
			
		case ServiceCore.AUTO_EVERY_1WEEK:
			textView.setText(R.string.auto_change_1week);
			break;
	
		}
		
		FlowLayout unlockedListLayout = (FlowLayout) layout_list
				.findViewById(R.id.scenesListLayout);
		FlowLayout lockedListLayout = (FlowLayout) layout_list
				.findViewById(R.id.scenesListLayout2);
		boolean isAnyLocked = false;
		// Each add call appends exactly one entry to mCheckBoxes, so walking scenes in order keeps
		// list position equal to scene index.
		for (int i = 0; i < core().getNumScenes(); i++) {
			if (core().isSceneLocked(i)) {
				addLockedSceneUIItem(lockedListLayout, i);
				isAnyLocked = true;
			} else {
				addUnlockedSceneUIItem(unlockedListLayout, i);
			}
		}

		// With no locked scenes, the whole locked section is hidden.
		if (!isAnyLocked) {
			layout_list.findViewById(R.id.layoutLockedScenes).setVisibility(
					View.GONE);
		}

		// The Facebook row gets a click listener only while some scene is still locked. Completing
		// the share dialog unlocks every scene through the service.
		if (!core().areAllScenesUnlocked()) {
			View layoutFacebook = layout_list.findViewById(R.id.layoutFacebook);
			layoutFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogShareWithFacebook dialog = new DialogShareWithFacebook(
							ActivityLWPSettings.this, new Runnable() {
								@Override
								public void run() {
									core().unlockAllScenes();
								}
							});
					dialog.show();

				}
			});
		}

		View layoutOpenGroup = layout_list.findViewById(R.id.layoutOpenGroup);
		layoutOpenGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tries the group link through an app URI first. If starting that throws, for
				// example because nothing handles the URI, it opens the web address instead.
				try {
					Intent intent = new Intent(
							"android.intent.action.VIEW",
							Uri.parse("fb://group/100000000000000"));
					startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(
							"android.intent.action.VIEW",
							Uri.parse("https://www.facebook.com/groups/examplegroup/"));
					startActivity(intent);
				}
			}
		});

		View layoutShare = layout_list.findViewById(R.id.layoutShare);
		layoutShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offers plain-text subject and body through the system chooser.
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.share_subject));
				share.putExtra(android.content.Intent.EXTRA_TEXT,
						getString(R.string.share_text));
				startActivity(Intent.createChooser(share,
						getString(R.string.share_title)));
			}
		});

		setContentView(scrollView);
	}

	private void destroyLayout() {
		setContentView(new ScrollView(this));
	}

	/**
	 * Tapping the checkbox toggles the scene's selection, and tapping elsewhere on the item opens
	 * the unlocked preview for scene i.
	 */
	private void addUnlockedSceneUIItem(FlowLayout layout, final int i) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.unlocked_scene_item, layout,
				false);

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
		checkBox.setChecked(core().isSceneChecked(i));
		mCheckBoxes.add(checkBox);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckBoxClicked(i);
			}
		});

		ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
		// A missing or unreadable icon leaves the layout's own image in place.
		Drawable d = loadSceneIcon(i);
		if (d != null) {
			imageView.setImageDrawable(d);
		}

		view.setClickable(true);
		view.setFocusable(true);
        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.listitem_selector));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						ActivityLWPSettings.this,
						ActivityPreviewUnlockedScenes.class);
				intent.putExtra(Constants.Prefs.mSceneIndex, i);
				startActivityForResult(intent, 0);
			}
		});

		FlowLayout.LayoutParams flowLayoutParams = new FlowLayout.LayoutParams(
				5, 5);
		layout.addView(view, flowLayoutParams);
	}

	private void addLockedSceneUIItem(FlowLayout layout, final int i) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.locked_scene_item, layout, false);

		// keep checkbox indices aligned with scene indices
		mCheckBoxes.add(null);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
		Drawable d = loadSceneIcon(i);
		if (d != null) {
			imageView.setImageDrawable(d);
		}

		view.setClickable(true);
		view.setFocusable(true);
        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.listitem_selector));
		// Locked items have no checkbox and only open the locked preview for scene i.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						ActivityLWPSettings.this,
						ActivityPreviewLockedScenes.class);
				intent.putExtra(Constants.Prefs.mSceneIndex, i);
				startActivityForResult(intent, 0);
			}
		});

		FlowLayout.LayoutParams flowLayoutParams = new FlowLayout.LayoutParams(
				5, 5);
		layout.addView(view, flowLayoutParams);
	}

	/**
	 * Reads the icon file from the scene's asset directory. On IOException it returns null and the
	 * caller keeps the default image.
	 */
	private Drawable loadSceneIcon(int i) {
		Drawable d = null;
		try {
			InputStream iconStream = getAssets().open(
					core().getSceneDirectory(i) + "/" + Constants.mIconFilename);
			d = Drawable.createFromStream(iconStream, null);
			iconStream.close();
		} catch (IOException e) {
		}
		return d;
	}

	/**
	 * The checkbox has already flipped itself visually when this runs, so updateCheckboxes resets
	 * every box to the service state. Example: with one checked unlocked scene, unchecking it
	 * shows the toast, and the box is set checked again.
	 */
	private void onCheckBoxClicked(int i) {
		if (core().isSceneChecked(i)) {
			if (core().getNumCheckedUnlockedScenes() > 1) {
				core().uncheckScene(i);
			} else {
				mToastOneRemain.show();
			}
		} else {
			core().checkScene(i);
		}
		updateCheckboxes();
		updateButtonSetFreq();
	}

	/**
	 * Slot i corresponds to scene i, and null slots, which are locked scenes, are skipped.
	 */
	private void updateCheckboxes() {
		if (hasCoreConnection()) {

			for (int i = 0; i < mCheckBoxes.size(); i++) {
				CheckBox checkBox = mCheckBoxes.get(i);
				if (checkBox != null) {
					checkBox.setChecked(core().isSceneChecked(i));
				}
			}

		}
	}
	
	private void updateButtonSetFreq()
	{
		mButtonSetFreq.setEnabled(core().getNumCheckedUnlockedScenes() > 1);
	}
	
	private Button mButtonSetFreq;
	private Toast mToastOneRemain;
	private BroadcastReceiver mSelectionReceiver;
	private BroadcastReceiver mPurchasesReceiver;
	/**
	 * Indexed by scene number; refilled by buildLayout.
	 */
	private ArrayList<CheckBox> mCheckBoxes = new ArrayList<CheckBox>();
}
