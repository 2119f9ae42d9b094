package com.dorsalia.lwp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

public class PushReceiver extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Intent intent = getIntent();	    
	    
	    try {
            // A missing extra, bad JSON, a missing key or no store app to open all throw and land
            // in the catch below.
            JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
            String app_name = json.getString("app_name");
            Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_name));
			startActivity(resultIntent);	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    // Runs on both success and failure, so the activity never stays open.
	    finish();
	}
}
