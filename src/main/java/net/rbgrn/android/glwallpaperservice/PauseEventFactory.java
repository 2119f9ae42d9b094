/*
 * Creates pooled PauseEvent objects and keeps a static table that maps up to five threads to
 * listener slots shared by all events. getHandle gives the calling thread a slot the first time it
 * asks, addPauseListener appends to that slot, and freeHandle empties the slot and returns its
 * index for reuse.
 */
package net.rbgrn.android.glwallpaperservice;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class PauseEventFactory implements IPooledObjectFactory<PauseEvent> {
	public static final int INVALID_HANDLE = -1;
	private static final int MAX_HANDLES = 5;

	private static final Vector<IPauseEventListener>[] mListeners;
	private static Stack<Integer> mFreeHandleIndices;
	private static final Hashtable<Thread, Integer> mThreadHandleMap;

	static {
		mFreeHandleIndices = new Stack<Integer>();
		mListeners = new Vector[MAX_HANDLES];
		mThreadHandleMap = new Hashtable<Thread, Integer>();

		for (int i = 0; i < MAX_HANDLES; i++) {
			mFreeHandleIndices.push(i);
			mListeners[i] = new Vector<IPauseEventListener>();
		}
	}

	PauseEventFactory() {
	}

	@Override
	public final PauseEvent create(ObjectPool<?> pool) {
		return new PauseEvent(pool, mListeners);
	}

	public static void addPauseListener(IPauseEventListener listener) {
		assert (listener != null);

		final Thread currentThread = Thread.currentThread();
		Integer handle = mThreadHandleMap.get(currentThread);
		// Has no effect before the thread has a handle. Unlike the input factory, it adds a
		// listener twice if asked, and that listener is then notified twice.
		if (handle != null) {
			mListeners[handle].add(listener);
		}

	}

	static void freeHandle() {
		final Thread currentThread = Thread.currentThread();
		Integer handle = mThreadHandleMap.get(currentThread);

		if (handle != null) {
			// A fresh Vector replaces the old one in the shared array, so events see an empty list
			// at once.
			mListeners[handle] = new Vector<IPauseEventListener>();
			mThreadHandleMap.remove(currentThread);
			mFreeHandleIndices.push(handle);
		}
	}

	static int getHandle() {

		final Thread currentThread = Thread.currentThread();
		Integer handle = mThreadHandleMap.get(currentThread);
		if (handle == null) {

			assert (!mFreeHandleIndices.isEmpty()); 

			handle = mFreeHandleIndices.pop();

			mThreadHandleMap.put(currentThread, handle);
		}

		return handle;
	}
}
