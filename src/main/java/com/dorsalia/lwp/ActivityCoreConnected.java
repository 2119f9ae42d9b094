/*
 * Base for screens that need the in-process ServiceCore. It binds while the activity is started
 * and tells subclasses through two hooks when the service arrives or goes away. core() is non-null
 * only between those hooks. onStop calls the disconnect hook itself, because unbinding does not
 * deliver onServiceDisconnected.
 */
package com.dorsalia.lwp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

abstract class ActivityCoreConnected extends Activity {

	private ServiceCore mCoreService = null;
	
	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(this, ServiceCore.class), mCoreServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		// Unbound even before the connection arrives, so that it is not delivered later.
		unbindService(mCoreServiceConnection);
		// The null check keeps the disconnect hook from running when the connection never arrived.
		if (mCoreService != null) {
			mCoreService = null;
			onCoreServiceDisconnected();
		}
		super.onStop();
	}
	
	protected boolean hasCoreConnection() {
		return mCoreService != null;
	}
	
	protected ServiceCore core() {
		return mCoreService;
	}

	protected abstract void onCoreServiceConnected();

	protected abstract void onCoreServiceDisconnected();

	private ServiceConnection mCoreServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ((ServiceCore.LocalBinder) service).getService();
			onCoreServiceConnected();
		}

		public void onServiceDisconnected(ComponentName name) {
			// The hook runs before the field is cleared, so the subclass can still reach core()
			// while it tears down.
			onCoreServiceDisconnected();
			mCoreService = null;
		}
	};

}
