package net.rbgrn.android.glwallpaperservice;

/**
 * Base class for objects managed by an {@link ObjectPool}
 */
public abstract class AbstractPoolObject {

	private final ObjectPool<?> mPool;

	public AbstractPoolObject(ObjectPool<?> pool) {
		mPool = pool;
	}

	public final void finish() {
		mPool.destroy(this);
	}

	/**
	 * ObjectPool.create calls this on both new and reused objects; it must reset all state.
	 */
	protected abstract void init();

	protected void onFinish() {};
	
}
