/*
 * Builds a GLES20 shader program from one asset file that holds both the vertex and fragment
 * stages, each in its own marked block. createFromAssets or the constructor splits the text.
 * initRenderResources, on the GL thread, then compiles and links the program and looks up
 * attribute and uniform locations, including eight numbered texture channels. Before drawing,
 * setup binds the program and uploads the combined projection-view matrix. The getters hand the
 * cached locations to the drawing code.
 */
package com.dorsalia.lwp;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class MaterialShader {
	private final String mVertexSource;
	private final String mFragmentSource; 	
	
	private static final int NUM_TEX_CHANNELS = 8;	
	final private float[] mCacheMVPMatrix = new float[16]; // cache matrix to avoid creating it each frame	
	private int mProgramHandle;	
	private int muMVPMatrixHandle;	
	private int[] maTexCoordHandle;
	private int maPositionHandle;
	private int maNormalHandle;
	private int maColorHandle;
	private int[] msTextureHandle;
	
	/**
	 * Returns null instead of throwing when the asset cannot be read or split, so callers get no
	 * shader in that case.
	 */
	public static MaterialShader createFromAssets(Context context, String assetsShaderPath) {
		try {
			InputStream fileInput = context.getAssets().open(assetsShaderPath);
			String fileString = IOUtils.toString(fileInput, "UTF-8");
			fileInput.close();
			return new MaterialShader(fileString);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
        }
	
		return null;
	}
	
	public MaterialShader(String compositeSource) throws Exception {
		// Each source is the whole file with the other stage's block cut out: the vertex source
		// drops the fragment block and the fragment source drops the vertex block. Text outside
		// both blocks, such as shared declarations, goes into both. With DOTALL and a greedy .*,
		// one cut runs from the first BEGIN marker to the last END marker.
		Pattern vertPattern = Pattern.compile("// FRAGMENT SHADER BEGIN.*// FRAGMENT SHADER END", Pattern.DOTALL);
		Pattern fragPattern = Pattern.compile("// VERTEX SHADER BEGIN.*// VERTEX SHADER END", Pattern.DOTALL);	
		
		mVertexSource = vertPattern.matcher(compositeSource).replaceAll("");
		mFragmentSource = fragPattern.matcher(compositeSource).replaceAll("");
	}
	
	public void initRenderResources() {
		try {
			createProgram();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		// Locations are looked up even if linking failed; GL reports -1 for names the program does
		// not have, such as unused texture channels.
		maTexCoordHandle = new int[NUM_TEX_CHANNELS];
	    msTextureHandle = new int[NUM_TEX_CHANNELS];
	    
		maPositionHandle = GLES20.glGetAttribLocation(getProgramHandle(), "aPosition");	
		maNormalHandle = GLES20.glGetAttribLocation(getProgramHandle(), "aNormal");
		maColorHandle = GLES20.glGetAttribLocation(getProgramHandle(), "aColor");
		muMVPMatrixHandle = GLES20.glGetUniformLocation(getProgramHandle(), "uMVPMatrix");	    
	    
		for(int i=0; i < NUM_TEX_CHANNELS; ++i) {
			// Channel i is bound by name, so channel 3 uses attribute aTexCoord3 and sampler
			// sTexture3.
			maTexCoordHandle[i] = GLES20.glGetAttribLocation(getProgramHandle(), String.format("aTexCoord%d", i));
			msTextureHandle[i] = GLES20.glGetUniformLocation(getProgramHandle(), String.format("sTexture%d", i));
		}  
	}
	private void createProgram() throws Exception {
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, mFragmentSource);
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, mVertexSource);
	    
		int programHandle = GLES20.glCreateProgram();
		if (programHandle ==0) throw new Exception("Failed to create program.");
		        
		GLES20.glAttachShader(programHandle, vertexShader);            
		GLES20.glAttachShader(programHandle, fragmentShader);            
		GLES20.glLinkProgram(programHandle);             
		// The linked program keeps what it needs; the shaders are freed once it is deleted.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
		
		if (linkStatus[0] != GLES20.GL_TRUE) {                    
			String err = GLES20.glGetProgramInfoLog(programHandle); 
			GLES20.glDeleteProgram(programHandle);                    
			throw new Exception("Failed to link program. Error: " + err);
		}
		
		mProgramHandle = programHandle;
	}
	private int loadShader(int type, String shaderCode) throws Exception {
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) throw new Exception("Failed to create shader.");
        
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		int[] compileStatus = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);           
		if (compileStatus[0] == 0) {                
			String err = GLES20.glGetShaderInfoLog(shader);              
			GLES20.glDeleteShader(shader);                
			throw new Exception("Failed to compile shader. Error: " + err);   
		}
		
		return shader;
	}
	
	public void setup(float[] viewMatrix, float[] projMatrix) {
		GLES20.glUseProgram(mProgramHandle);		
	    
		// The projection comes first, giving proj × view; no model matrix is applied here, so
		// vertex positions must already be in world space.
		Matrix.multiplyMM(mCacheMVPMatrix, 0, projMatrix, 0, viewMatrix, 0);
		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mCacheMVPMatrix, 0);		
	}
	
	/**
	 * Only the program is deleted, because the shaders were released right after linking.
	 */
	public void shutdownRenderResources() {
		GLES20.glDeleteProgram(mProgramHandle);
	}	
	
	protected int getProgramHandle() {
		return mProgramHandle;
	}
	public int getPositionAttribHandle() {
		return maPositionHandle;
	}
	public int getNormalAttribHandle() {
		return maNormalHandle;
	}
	public int getColorAttribHandle() {
		return maColorHandle;
	}
	/**
	 * channelIndex must be in 0..7; other values throw ArrayIndexOutOfBoundsException.
	 */
	public int getTexCoordAttribHandle(int channelIndex) {
		return maTexCoordHandle[channelIndex];
	}
	/**
	 * Location of the sampler uniform sTextureN of channel N; channelIndex must be in 0..7.
	 */
	public int getTextureSamplerHandle(int channelIndex) {
		return msTextureHandle[channelIndex];
	}
}
