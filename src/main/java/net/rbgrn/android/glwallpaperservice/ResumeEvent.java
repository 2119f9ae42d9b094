package net.rbgrn.android.glwallpaperservice;

import java.util.Iterator;
import java.util.Vector;

/**
 * This is a command object which monitors the events of the GLEngine
 * when it's resumed. This class is designed to work as a
 * {@link Runnable}. When run() is executed, it will notify the
 * listeners of the event. It is intended to be managed in a pool to reduce
 * total number of temporary objects being created (which is notoriously
 * problematic in a Java runtime)
 *   Up to five unique threads can subscribe to this event
 */
public class ResumeEvent extends AbstractPoolObject implements Runnable {
	private final Vector<IResumeEventListener>[] mListeners;
	/**
	 * setHandle must be called before run, because -1 makes the array lookup throw.
	 */
	private int mHandle = ResumeEventFactory.INVALID_HANDLE;
	
	ResumeEvent(ObjectPool<?> pool, Vector<IResumeEventListener>[] listeners) {
		super(pool);
		mListeners = listeners;
	}
	
	@Override
	public void run() {
		// The Vector iterator fails fast, so adding a listener for this handle during dispatch
		// makes the loop throw.
		final Iterator<IResumeEventListener> itr = mListeners[mHandle].iterator();
		while (itr.hasNext()) {
			final IResumeEventListener l = itr.next();
			l.onResume(this);
		}
		// The event returns to its pool here, so listeners must copy any values they need.
		finish();
	}
		
	@Override
	protected void init() {
		mHandle = ResumeEventFactory.INVALID_HANDLE;
	}
	
	final ResumeEvent setHandle(int h){
		mHandle = h;
		return this;
	}
	
}
