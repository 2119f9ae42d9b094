/*
 * Creates pooled InputEvent objects and keeps a static registry that gives each of up to five
 * threads its own listener slot. getHandle gives the calling thread a slot the first time it asks,
 * addInputListener appends to that slot, and freeHandle empties the slot and returns its index.
 * Every event holds the same listener array, so slot changes reach events already in the pool.
 */
package net.rbgrn.android.glwallpaperservice;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class InputEventFactory implements IPooledObjectFactory<InputEvent> {
	public static final int INVALID_HANDLE = -1;
	private static final int MAX_HANDLES = 5;
	
	private static final Vector<IInputEventListener>[] mListeners;
	private static Stack<Integer> mFreeHandleIndices;
	private static final Hashtable<Thread, Integer> mThreadHandleMap;
	
	static {
		mFreeHandleIndices = new Stack<Integer>();
		mListeners = new Vector[MAX_HANDLES];
		mThreadHandleMap = new Hashtable<Thread, Integer>();
		
		for(int i = 0; i < MAX_HANDLES; i++){
			// Indices are pushed 0 to 4, so the first thread to ask receives slot 4.
			mFreeHandleIndices.push(i);
			mListeners[i] = new Vector<IInputEventListener>();
		}
	}
	
	InputEventFactory() {
	}
	
	static int getHandle(){
		
		final Thread currentThread = Thread.currentThread();
		Integer handle = mThreadHandleMap.get(currentThread);
		if(handle == null){
			
			// With assertions off, a sixth thread reaches pop on an empty stack, which throws
			// EmptyStackException.
			assert(!mFreeHandleIndices.isEmpty());
			
			handle = mFreeHandleIndices.pop();
			mThreadHandleMap.put(currentThread, handle);
		}
		
		return handle;
	}
	
	@Override
	public final InputEvent create(final ObjectPool<?> pool) {
		return new InputEvent(pool, mListeners);
	}

	public static void addInputListener(IInputEventListener listener) {
		assert(listener != null);
		
		final Thread currentThread = Thread.currentThread();
		Integer handle = mThreadHandleMap.get(currentThread);
		// Ignored until the calling thread has called getHandle; a listener that is already
		// present is not added again.
		if(handle != null && !mListeners[handle].contains(listener)){
			mListeners[handle].add(listener);
		}
		
	}

	static void freeHandle() {
		final Thread currentThread = Thread.currentThread();
		Integer handle = mThreadHandleMap.get(currentThread);
		
		if(handle != null){
			mListeners[handle] = new Vector<IInputEventListener>();
			mThreadHandleMap.remove(currentThread);
			mFreeHandleIndices.push(handle);
		}
	}

}
