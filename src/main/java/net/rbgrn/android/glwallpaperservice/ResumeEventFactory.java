/*
 * Creates pooled ResumeEvent objects and keeps a static table that maps up to five threads to
 * listener slots shared by every event it creates. getHandle gives the calling thread a slot the
 * first time it asks, addResumeListener appends to it, and freeHandle empties the slot and puts
 * its index back.
 */
package net.rbgrn.android.glwallpaperservice;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ResumeEventFactory implements IPooledObjectFactory<ResumeEvent> {
	public static final int INVALID_HANDLE = -1;
	private static final int MAX_HANDLES = 5;

	private static final Vector<IResumeEventListener>[] mListeners;
	private static Stack<Integer> mFreeHandleIndices;
	private static final Hashtable<Thread, Integer> mThreadHandleMap;

	static {
		mFreeHandleIndices = new Stack<Integer>();
		mListeners = new Vector[MAX_HANDLES];
		mThreadHandleMap = new Hashtable<Thread, Integer>();

		for (int i = 0; i < MAX_HANDLES; i++) {
			mFreeHandleIndices.push(i);
			mListeners[i] = new Vector<IResumeEventListener>();
		}
	}

	ResumeEventFactory() {
	}

	@Override
	public ResumeEvent create(final ObjectPool<?> pool) {
		return new ResumeEvent(pool, mListeners);
	}

	public static void addResumeListener(IResumeEventListener listener) {
		assert (listener != null);

		final Thread currentThread = Thread.currentThread();
		Integer handle = mThreadHandleMap.get(currentThread);
		// Dropped without notice if the calling thread never called getHandle; duplicate listeners
		// are kept and notified once for each time they were added.
		if (handle != null) {
			mListeners[handle].add(listener);
		}

	}

	static void freeHandle() {
		final Thread currentThread = Thread.currentThread();
		Integer handle = mThreadHandleMap.get(currentThread);

		if (handle != null) {
			// A thread without a handle changes nothing here. Otherwise the slot is emptied and
			// its index pushed back on top of the stack, so the next new thread reuses it first.
			mListeners[handle] = new Vector<IResumeEventListener>();
			mThreadHandleMap.remove(currentThread);
			mFreeHandleIndices.push(handle);
		}
	}

	static int getHandle() {

		final Thread currentThread = Thread.currentThread();
		Integer handle = mThreadHandleMap.get(currentThread);
		if (handle == null) {

			assert (!mFreeHandleIndices.isEmpty()); // Error thrown if you try
													// more than MAX_HANDLES
													// number of threads to
													// subscribe to events

			handle = mFreeHandleIndices.pop();

			mThreadHandleMap.put(currentThread, handle);
		}

		return handle;
	}

}
