/*
 * Holds a 2D wallpaper scene of renderables viewed through one camera. The constructor sizes the
 * textures from the display and loads the two shared materials. onScreenSizeChanged fits the
 * camera to the screen aspect inside the scene's fixed world size. setViewPosition pans the camera
 * horizontally across the part of the scene that does not fit. update and render walk the
 * renderables in the order they were added. GL resources are created and released as a group by
 * initRenderResources and shutdownRenderResources, which must run on the GL thread.
 */
package com.dorsalia.lwp;

import android.content.Context;
import android.opengl.GLES20;
import android.view.Display;
import android.view.WindowManager;

import com.normeto.sdk.NormetoContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

public class Scene {	
    private final List<SceneRenderable> mRenderables = new ArrayList<SceneRenderable>();	       
    private boolean mRenderResourcesInited = false;    
    
    final String mAssetsBaseDirectory;	
    private final float mSceneWidth;
    private final float mSceneHeight;
    private float mScreenWidth;
    private float mScreenHeight;
    private float mViewNormPosition;
    
    final Vector3f mCacheCameraDir = new Vector3f();
	private final SceneCamera mCamera;

	final Context mContext;
    private final TextureManager mTextureMan;	
    /**
     * Static, so one instance is shared by every Scene.
     */
    static final NormetoContext mNormetoContext = new NormetoContext();
    
    MaterialShader mParticlesMaterial;
    MaterialShader mUnprojectedQuadMaterial;
    
	public Scene(	Context context,
					String assetsBasePath,
					float sceneWidth,
					float sceneHeight, 
					float screenWidth, 
					float screenHeight,
					SceneCamera camera
		) {
    	        
		mContext = context;		
    	mTextureMan = new TextureManager(context);
    	mTextureMan.setAssetsBaseDirectory(assetsBasePath);
    	
    	Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	int screenW = display.getWidth();
        int screenH = display.getHeight();
        
    	// Texture scale is the larger display side over the scene height; for example, a 1920×1080
    	// display with a scene height of 480 gives 4.0.
    	float texturesScale = (float)Math.max(screenW, screenH) / sceneHeight;        
    	mTextureMan.setTexturesScale(texturesScale);

    	mParticlesMaterial = MaterialShader.createFromAssets(context, "particles.shad");
    	mUnprojectedQuadMaterial = MaterialShader.createFromAssets(context, "unprojected_quad.shad");
    	
    	mAssetsBaseDirectory = assetsBasePath;        
		mSceneWidth = sceneWidth;
		mSceneHeight = sceneHeight;
		mCamera = camera;
    	mViewNormPosition = 0.5f;    			
        
		// Called last, because it reads the scene size, the camera and the view position set
		// above.
		onScreenSizeChanged(screenWidth, screenHeight);
    }    
    
    Context getContext() { 
    	return mContext; 
    }
    TextureManager getTextureMan() { 
    	return mTextureMan; 
    }
    NormetoContext getNormetoContext() { 
    	return mNormetoContext; 
    }
    MaterialShader getParticlesMaterial() { 
    	return mParticlesMaterial; 
    }
    MaterialShader getUnprojectedQuadMaterial() { 
    	return mUnprojectedQuadMaterial; 
    }  
    
    InputStream openAssetsInputStream(String assetsPath) throws IOException {
    	// An empty base directory leaves the path unchanged; base "bg" with path "sky.png" opens
    	// "bg/sky.png".
    	String path = mAssetsBaseDirectory.isEmpty() ? 
    			assetsPath :
    			mAssetsBaseDirectory + "/" + assetsPath;
    	
    	return mContext.getAssets().open(path);
    }
	
    public SceneCamera getCamera() { 
    	return mCamera; 
    }
    
	public void addRenderable(SceneRenderable renderable) {
		mRenderables.add(renderable);
	}

	public void onScreenSizeChanged(float screenWidth, float screenHeight) {
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;

		float sceneAspectWH = mSceneWidth / mSceneHeight;
		float screenAspectWH = mScreenWidth / mScreenHeight;
		
		// The camera always keeps the screen aspect and is fitted to the limiting scene side. For
		// a 1600×480 scene on a 1080×1920 screen (aspect 0.5625), the scene is wider, so the
		// camera is 270×480. Otherwise the camera takes the full scene width and is as tall as the
		// screen aspect requires.
		if (sceneAspectWH > screenAspectWH)
			mCamera.setSize(mSceneHeight * screenAspectWH, mSceneHeight);
		else
			mCamera.setSize(mSceneWidth, mSceneWidth / screenAspectWH);
		
		updateCameraPosition();
	}
	public void setViewPosition(float normPosition) {
		mViewNormPosition = normPosition;
		updateCameraPosition();
	}
	
	public void update(float dt) {
		for(SceneRenderable r : mRenderables) {
			r.update(dt);
			r.updateView(mCamera);
		}
	}	
	
	public void render() {
	    GLES20.glClearColor(0f, 0f, 0f, 1.0f);
	    GLES20.glClearDepthf(1.0f);
	    GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	    // With depth testing off, later renderables draw over earlier ones, so the order they were
	    // added sets the layering.
	    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	    
	    for(SceneRenderable r : mRenderables)
	        r.render(mCamera);
	}
	
	public void initRenderResources() {
		// The materials are built before the renderables, which may use them during their own
		// setup.
		mParticlesMaterial.initRenderResources();	 
		mUnprojectedQuadMaterial.initRenderResources();
		
		for(SceneRenderable r : mRenderables)
			r.initRenderResources();

		mRenderResourcesInited = true;
	}
	
	public void shutdownRenderResources() {
		mRenderResourcesInited = false;
		
		for(SceneRenderable r : mRenderables)
			r.shutdownRenderResources();
		
		mTextureMan.shutdownRenderResources();
		mParticlesMaterial.shutdownRenderResources();
		mUnprojectedQuadMaterial.shutdownRenderResources();
	}
	public boolean areRenderResourcesInited() {
		return mRenderResourcesInited;
	}
	private void updateCameraPosition() {
		// The camera pans between the two positions where its edges touch the scene edges. For a
		// 1600-wide scene and a 270-wide camera, the bounds are -665 and 665; a normalized
		// position of 0.5 gives 0, and 0 gives -665.
		float mostLeftX 	= -0.5f * (mSceneWidth - mCamera.getWidth());
		float mostRightX 	= -mostLeftX;
    	float x = mViewNormPosition * (mostRightX - mostLeftX) + mostLeftX;
    	mCamera.setPosition(x, 0.0f);		
	}
}
