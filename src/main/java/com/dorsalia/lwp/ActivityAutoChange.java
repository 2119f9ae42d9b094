/*
 * Lets the user pick how often the scene changes automatically, using six radio buttons built once
 * the core service connects. The button for the service's current mode starts checked. Each click
 * writes its mode straight back to the service, with no separate save step. On disconnect the
 * screen becomes an empty ScrollView.
 */
package com.dorsalia.lwp;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.dorsalia.lwp.halloween2.R;

public class ActivityAutoChange extends ActivityCoreConnected {

	@Override
	protected void onCoreServiceConnected() {
		buildLayout();
	}

	@Override
	protected void onCoreServiceDisconnected() {
		destroyLayout();
	}
	
	private void buildLayout() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout_list = inflater.inflate(R.layout.prefs_auto_change, null, false);
		
		int cachedMode = core().getAutoChangeMode();
		int modeId = modeToId(cachedMode);
		
		RadioButton modeButton = (RadioButton) layout_list.findViewById(modeId);
		modeButton.setChecked(true);
		
		// Each index i from 0 to 5 is treated as a mode: modeToId(i) finds its button and the
		// listener sends i back, so a click stores the mode whose constant equals that index.
		for(int i=0; i<NUM_MODES_AND_BUTTONS; i++)
		{
			RadioButton button = (RadioButton) layout_list.findViewById(modeToId(i));
			final int mode = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onModeSelected(mode);
				}
			});
		}
		
		setContentView(layout_list);
	}
	
	private void destroyLayout() {
		setContentView(new ScrollView(this));
	}
	
	private int modeToId(int mode)
	{
		int id = R.id.radioButton1;
		switch(mode)
		{
		// An unknown mode falls through to the AUTO_EVERY_ON case and maps to the first button.
		default:
		case ServiceCore.AUTO_EVERY_ON:
			id = R.id.radioButton1;
			break;
		case ServiceCore.AUTO_EVERY_10MIN:
			id = R.id.radioButton2;
			break;
		case ServiceCore.AUTO_EVERY_30MIN:
			id = R.id.radioButton3;
			break;
		case ServiceCore.AUTO_EVERY_1HOUR:
			id = R.id.radioButton4;
			break;
		case ServiceCore.AUTO_EVERY_1DAY:
			id = R.id.radioButton5;
			break;
		case ServiceCore.AUTO_EVERY_1WEEK:
			id = R.id.radioButton6;
			break;
		}
		return id;
	}
	
	private void onModeSelected(int mode) {
		core().setAutoChangeMode(mode);
	}
	
	private static final int NUM_MODES_AND_BUTTONS = 6;

}
