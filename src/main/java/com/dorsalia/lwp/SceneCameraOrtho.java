/*
 * Orthographic camera that looks down the negative Z axis at the camera's X/Y position. The
 * visible area has exactly the camera's width and height at every depth, so unprojecting a point
 * just copies it.
 */
package com.dorsalia.lwp;

import android.opengl.Matrix;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class SceneCameraOrtho extends SceneCamera {	
	final float mZNear;
	final float mZFar;	
	
	public SceneCameraOrtho(
			float width, 
			float height, 
			float zNear, 
			float zFar
		) {			
		super(width, height);
		mZNear = zNear;
		mZFar = zFar;
		updateMatrices();
	}

	@Override
	public Vector2f unproject(Vector2f zeroCoord, float worldZ) {
		// A new vector is returned, so callers may change it without affecting zeroCoord.
		return new Vector2f(zeroCoord.x, zeroCoord.y);
	}

	@Override
	protected void updateViewMatrix(float[] viewMatrix) {
		float eyeX = getX();
		float eyeY = getY();
		// The eye sits halfway along the near-far span; for near 1 and far 21, it is at z = 10.
		float eyeZ = 0.5f * (mZFar - mZNear);
		
		Vector3f up = getUp();
		
		Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, eyeX, eyeY, 0.0f, up.x, up.y, up.z);
	}

	@Override
	protected void updateProjMatrix(float[] projMatrix) {
		float halfW = 0.5f * getWidth();
		float halfH = 0.5f * getHeight();
		
		Matrix.orthoM(projMatrix, 0, -halfW, halfW, -halfH, halfH, mZNear, mZFar);
	}
}
