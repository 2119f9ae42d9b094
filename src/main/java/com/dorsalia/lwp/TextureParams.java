/*
 * Immutable set of OpenGL texture filter and wrap modes, built with the nested Builder and read by
 * the texture loaders when they configure a new texture. Any value left unset defaults to
 * GL_LINEAR filtering and GL_CLAMP_TO_EDGE wrapping.
 */
package com.dorsalia.lwp;

import android.opengl.GLES20;

public class TextureParams {

	private int mMinFilter;
	private int mMagFilter;
	private int mWrapT;
	private int mWrapS;
	
	private TextureParams(Builder builder){
		mMinFilter = builder.mMinFilter;
		mMagFilter = builder.mMagFilter;
		mWrapT = builder.mWrapT;
		mWrapS = builder.mWrapS;
	}
	
	public int getMinFilter(){
		return mMinFilter;	
	}
	
	public int getMagFilter(){
		return mMagFilter;
	}
	
	public int getWrapT(){		
		return mWrapT;		
	}
	
	public int getWrapS(){
		return mWrapS;
	}
	
	/**
	 * The four *_MIPMAP_* min filters sample mipmaps, so they trigger mipmap generation.
	 */
	public boolean hasMipMaps(){
		return mMinFilter == GLES20.GL_LINEAR_MIPMAP_NEAREST
			|| mMinFilter == GLES20.GL_LINEAR_MIPMAP_LINEAR
			|| mMinFilter == GLES20.GL_NEAREST_MIPMAP_NEAREST
			|| mMinFilter == GLES20.GL_NEAREST_MIPMAP_LINEAR;
	}
	
	/**
	 * Each setter returns the builder so calls chain: new
	 * Builder().minFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR).build() gives params whose hasMipMaps is
	 * true.
	 */
	public static class Builder {
		private int mMinFilter = GLES20.GL_LINEAR;
		private int mMagFilter = GLES20.GL_LINEAR;
		private int mWrapT = GLES20.GL_CLAMP_TO_EDGE;
		private int mWrapS = GLES20.GL_CLAMP_TO_EDGE;
		
		public Builder minFilter(int minFilter){
			mMinFilter = minFilter;
			return this;
		}
		
		public Builder magFilter(int magFilter){
			mMagFilter = magFilter;
			return this;
		}
		
		public Builder wrapT(int wrapT){
			mWrapT = wrapT;
			return this;
		}
		
		public Builder wrapS(int wrapS){
			mWrapS = wrapS;
			return this;
		}
		
		/**
		 * Copies the current values, so later builder calls do not change params that were already
		 * built.
		 */
		public TextureParams build(){
			return new TextureParams(this);
		}
		
	}
	
}
