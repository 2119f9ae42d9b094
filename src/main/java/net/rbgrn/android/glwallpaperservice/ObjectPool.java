package net.rbgrn.android.glwallpaperservice;

/**
 * This class creates an object pool which is used to maintain a set of created
 * objects as a stack. This allow commonly created objects to remain in memory
 * rather than being removed and reformed by the garbage collector. Primarily
 * intended for effects and other temporary events which'd otherwise clutter up
 * the garbage collector with excessive references
 * 
 */
public class ObjectPool<T extends AbstractPoolObject> {
	private IPooledObjectFactory<T> mFactory;
	/**
	 * A stack of free objects: mFreeIndex is the top, and -1 means empty.
	 */
	private AbstractPoolObject[] mFreeObjects;
	private int mFreeIndex = -1;
	/**
	 * Capacity minus one; maxElements 10 gives slots 0 to 9.
	 */
	private final int MAX_INDEX;

	/**
	 * @param factory
	 *            A factory delegate for creating the pooled object instances
	 * @param maxElements
	 *            The maximum number of elements allowed in the pool stack. If
	 *            more than MAX_ELEMENTS are attempted to be created, then the
	 *            object will be allocated, as usual and the pool will not grow.
	 */
	public ObjectPool(IPooledObjectFactory<T> factory, final int maxElements) {
		MAX_INDEX = maxElements - 1;
		mFactory = factory;
		mFreeObjects = new AbstractPoolObject[maxElements];
	}

	/**
	 * Creates an instance of type T and returns it to the caller. Caller should
	 * not store references to this object after it has been destroyed. All
	 * instances should be treated as an atomic value type and no assumptions
	 * should be drawn about any previous state of the returned object.
	 * 
	 * @return an instance of a pooled object T
	 */
	@SuppressWarnings("unchecked")
	public synchronized T create() {
		T obj = null;
		// When the pool is empty, the factory allocates a new object that is bound to this pool.
		if (mFreeIndex == -1) {
			obj = mFactory.create(this);
		} else {
			obj = (T) mFreeObjects[mFreeIndex--];
		}
		// init runs for new and reused objects alike, so callers always get reset state.
		obj.init();
		return obj;
	}

	/**
	 * Destroys a previously created instance of a AbstractPoolObject. If the MAX_SIZE
	 * pool size has been exceeded, the object will be deleted as usual. If the
	 * pool size has not been exceeded, the object will be returned to the pool
	 * makes a call to AbstractPoolObject.onFinish()
	 * 
	 * @param obj
	 *            the object to destroy
	 */
	public synchronized void destroy(AbstractPoolObject obj) {
		// null is ignored. onFinish runs even when the pool is full, and the object is then left
		// for the garbage collector.
		if (obj != null) {
			obj.onFinish();
			// Nothing checks whether obj is already pooled, so each object must be finished only
			// once or create can hand it out twice.
			if (mFreeIndex < MAX_INDEX) {
				mFreeObjects[++mFreeIndex] = obj;
			}			
		}
	}
}
