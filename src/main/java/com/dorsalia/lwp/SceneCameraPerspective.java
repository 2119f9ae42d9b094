/*
 * Perspective camera whose eye distance is chosen so that the plane z = 0 shows exactly the
 * camera's width and height. A point given on that plane is then scaled by its relative distance
 * from the eye to map it to another depth.
 */
package com.dorsalia.lwp;

import android.opengl.Matrix;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class SceneCameraPerspective extends SceneCamera {
	private float mAngle;
	private float mNearZFactor;
	
	public SceneCameraPerspective(float width, float height, float angle, float nearZFactor) {
		super(width, height);
		
		mAngle = angle;
		mNearZFactor = nearZFactor;
		
		updateMatrices();
	}
	
	@Override
	public Vector2f unproject(Vector2f zeroCoord, float worldZ) {
		float cameraZ = computeCameraZ();
		// The scale grows linearly with distance from the eye. With cameraZ 240, worldZ 0 gives 1
		// and worldZ -240 gives 2. The result is relative to the camera axis, because the camera's
		// X/Y are not added.
		float inCameraWorldScale = Math.abs( (worldZ - cameraZ) / cameraZ );
		
		float worldX = inCameraWorldScale * zeroCoord.x;
		float worldY = inCameraWorldScale * zeroCoord.y;
		
		return new Vector2f(worldX, worldY);
	}

	@Override
	protected void updateViewMatrix(float[] viewMatrix) {
		float eyeX = getX();
		float eyeY = getY();
		float eyeZ = computeCameraZ();
		
		Vector3f up = getUp();		
		
		Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, eyeX, eyeY, 0.0f, up.x, up.y, up.z);
	}

	@Override
	protected void updateProjMatrix(float[] projMatrix) {
		float eyeZ = computeCameraZ();
				
		// Near is a fraction of the eye distance, and far reaches as deep again behind z = 0.
		float near = mNearZFactor * Math.abs(eyeZ);
		float far = 2.0f * Math.abs(eyeZ);
		
		// Scaling the half extents by the same factor as near keeps the frustum at the eye
		// distance exactly width×height, whatever the factor.
		float halfW = getWidth() * 0.5f * mNearZFactor;
		float halfH = getHeight() * 0.5f * mNearZFactor;
		
		Matrix.frustumM(projMatrix, 0, -halfW, halfW, -halfH, halfH, near, far);
	}
	
	private float computeCameraZ() {
		float bigScreenSide = Math.max(getWidth(), getHeight());
		
		// The larger side fills the view angle. For a 270×480 camera at 90 degrees, tan(45°) is 1,
		// so the eye sits at z = 240.
		float cameraZ = 0.5f * bigScreenSide / (float)Math.tan((Math.PI / 180.0) * mAngle * 0.5);
		return cameraZ;
	}
}
