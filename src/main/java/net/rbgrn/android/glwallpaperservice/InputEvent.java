package net.rbgrn.android.glwallpaperservice;

import java.util.Iterator;
import java.util.Vector;

/**
 * This is a command object which carries the wallpaper offsets. This class is
 * designed to work as a {@link Runnable}. When run() is executed, it will
 * notify the listeners of the event. It is intended to be managed in a pool to
 * reduce total number of temporary objects being created (which is notoriously
 * problematic in a Java runtime)
 */
public class InputEvent extends AbstractPoolObject implements Runnable {
	private float xOffset;
	private float yOffset;
	private float xOffsetStep;
	private float yOffsetStep;
	private int xPixelOffset;
	private int yPixelOffset;
	/**
	 * This array is shared with the factory and indexed by handle, with one listener list per
	 * subscribed thread.
	 */
	private final Vector<IInputEventListener>[] mListeners;
	/**
	 * setHandle must be called before run; with -1 the array lookup in run throws.
	 */
	private int mHandle = InputEventFactory.INVALID_HANDLE;

	InputEvent(ObjectPool<?> pool, Vector<IInputEventListener>[] listeners) {
		super(pool);
		mListeners = listeners;
	}

	@Override
	public void run() {
		// The Vector iterator fails fast, so a listener that adds listeners to this handle during
		// dispatch makes the loop throw.
		final Iterator<IInputEventListener> itr = mListeners[mHandle].iterator();
		while (itr.hasNext()) {
			final IInputEventListener l = itr.next();
			l.onInput(this);
		}
		// After finish the event may be reused immediately, so listeners must copy any values they
		// need.
		finish();
	}

	/**
	 * Return the horizontal offset of the screen, relative to the
	 * other virtual screens.
	 */
	public float getxOffset() {
		return xOffset;
	}

	/**
	 * Sets the horizontal offset of the screen.
	 */
	InputEvent setxOffset(float xOffset) {
		this.xOffset = xOffset;
		return this;
	}

	/**
	 * Return the vertical offset of the screen, relative to the other
	 * virtual screens.
	 */
	public float getyOffset() {
		return yOffset;
	}

	/**
	 * Set the vertical offset of the screen
	 */
	InputEvent setyOffset(float yOffset) {
		this.yOffset = yOffset;
		return this;
	}

	/**
	 * Return the horizontal offset step of the screen in proportion to the
	 * total size.
	 */
	public float getxOffsetStep() {
		return xOffsetStep;
	}

	/**
	 * Sets the horizontal offset step.
	 */
	InputEvent setxOffsetStep(float xOffsetStep) {
		this.xOffsetStep = xOffsetStep;
		return this;
	}

	/**
	 * Return the vertical offset step of the screen in proportion to the total
	 * size.
	 */
	public float getyOffsetStep() {
		return yOffsetStep;
	}

	/**
	 * Sets the vertical offset step.
	 */
	InputEvent setyOffsetStep(float yOffsetStep) {
		this.yOffsetStep = yOffsetStep;
		return this;
	}

	/**
	 * Return the horizontal position in pixels of the viewport's leftmost edge.
	 */
	public int getxPixelOffset() {
		return xPixelOffset;
	}

	/**
	 * Sets the horizontal pixel offset.
	 */
	InputEvent setxPixelOffset(int xPixelOffset) {
		this.xPixelOffset = xPixelOffset;
		return this;
	}

	/**
	 * Return the vertical position in pixels of the viewport's topmost edge.
	 */
	public int getyPixelOffset() {
		return yPixelOffset;
	}

	/**
	 * Sets the vertical pixel offset.
	 */
	InputEvent setyPixelOffset(int yPixelOffset) {
		this.yPixelOffset = yPixelOffset;
		return this;
	}

	@Override
	protected void init() {
		xOffset = 0.f;
		yOffset = 0.f;
		xOffsetStep = 0.f;
		yOffsetStep = 0.f;
		xPixelOffset = 0;
		yPixelOffset = 0;
		// Reused events must not carry offsets or a handle from a previous use.
		mHandle = InputEventFactory.INVALID_HANDLE;
	}
	
	/**
	 * Returns this so the call chains with the offset setters.
	 */
	InputEvent setHandle(int h){
		mHandle = h;
		return this;
	}
}
