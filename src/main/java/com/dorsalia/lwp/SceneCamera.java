/*
 * Base for the scene cameras. It holds a 2D position, the size of the visible area, fixed
 * direction and up vectors, and the view and projection matrices that subclasses fill in. Changing
 * the position recomputes only the view matrix, while resizing recomputes both. The getters return
 * the live arrays and vectors, not copies.
 */
package com.dorsalia.lwp;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public abstract class SceneCamera {	
	private float mX = 0.0f;
	private float mY = 0.0f;
	
	private float mWidth;
	private float mHeight;
	
	private final float[] mViewMatrix = new float[16];
	private final float[] mProjMatrix = new float[16];
	
	private final Vector3f mCacheDirection = new Vector3f(0f, 0f, -1f);
	private final Vector3f mCacheUp = new Vector3f(0f, 1f, 0f);

	/**
	 * The matrices are not computed here, because subclass fields are still unset; subclasses call
	 * updateMatrices at the end of their own constructors.
	 */
	public SceneCamera(float width, float height) {
		mWidth = width;
		mHeight = height;
	}
	
	public float getX() {
		return mX;
	}
	public float getY() {
		return mY;
	}	
	public Vector3f getDirection() {
		return mCacheDirection;
	}	
	public Vector3f getUp() {
		return mCacheUp;
	}

	public void setPosition(float posX, float posY) {
		mX = posX;
		mY = posY;
		
		updateViewMatrix(mViewMatrix);
	}
	
	public void setSize(float width, float height) {
		mWidth = width;
		mHeight = height;
		
		updateViewMatrix(mViewMatrix);
		updateProjMatrix(mProjMatrix);
	}
	
	public float getWidth() {
		return mWidth;
	}
	public float getHeight() {
		return mHeight;
	}
	
	public float[] getViewMatrix() {
		return mViewMatrix;
	}
	
	public float[] getProjMatrix() {
		return mProjMatrix;
	}
	protected void updateMatrices() {
		updateViewMatrix(mViewMatrix);
		updateProjMatrix(mProjMatrix);
	}
	
	protected abstract void updateViewMatrix(float[] viewMatrix);
	
	protected abstract void updateProjMatrix(float[] projMatrix);
	
	public abstract Vector2f unproject(Vector2f zeroCoord, float worldZ);
}
