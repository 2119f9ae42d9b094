/*
 * Pooled command that, when run, calls onPause on every listener in the slot picked by its handle,
 * then returns itself to its pool.
 */
package net.rbgrn.android.glwallpaperservice;

import java.util.Iterator;
import java.util.Vector;

public class PauseEvent extends AbstractPoolObject implements Runnable {
	private final Vector<IPauseEventListener>[] mListeners;
	private int mHandle = PauseEventFactory.INVALID_HANDLE;
	
	PauseEvent(ObjectPool<?> pool, Vector<IPauseEventListener>[] listeners) {
		super(pool);
		mListeners = listeners;
	}
	
	@Override
	public final void run() {
		final Iterator<IPauseEventListener> itr = mListeners[mHandle].iterator();
		while (itr.hasNext()) {
			final IPauseEventListener l = itr.next();
			l.onPause(this);
		}
		finish();
	}
	
	@Override
	protected void init() {
		// Reset to -1 on every reuse, so setHandle must come before run or the slot lookup throws.
		mHandle = PauseEventFactory.INVALID_HANDLE;
	}
	
	final PauseEvent setHandle(int h){
		mHandle = h;
		return this;
	}
	
}
