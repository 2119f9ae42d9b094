/*
 * Loads textures from the app's assets on demand and caches them by resolved path, handing the
 * decoding to registered TextureLoader instances. load normalizes the name, adds the base
 * directory, and returns a cached texture when there is one. Otherwise it asks the loaders in
 * registration order, image loader before ETC1, and the first that accepts the name and opens the
 * asset decides the result. shutdownRenderResources shuts down every cached texture and empties
 * the cache.
 */
package com.dorsalia.lwp;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class TextureManager {
	
	private Context mContext;
	private String mAssetsBaseDirectory = "";
	private Vector<TextureLoader> mLoaders;
	/**
	 * Passed to every loader; the ETC1 loader ignores it.
	 */
	private float  mTexturesScale = 1.f;  
	
	private Hashtable<String, Texture> mTextureMap = new Hashtable<String, Texture>();

	public TextureManager(Context context){
		registerLoader(TextureLoaderJpgPngGif.getInstance());
		registerLoader(TextureLoaderETC.getInstance());
		
		mContext = context;		
	}
	
	public Context getContext(){
		return mContext;
	}
	
	public void registerLoader(TextureLoader loader){
		if(mLoaders == null){
			mLoaders = new Vector<TextureLoader>();
		}
		
		mLoaders.add(loader);
	}
	
	public void setTexturesScale(float scale){
		mTexturesScale = scale;
	}
	
	public void setAssetsBaseDirectory(String baseDir){
		mAssetsBaseDirectory = baseDir;
	}
	
	public Texture load(String fileName, TextureParams txParams){
		
		// Backslashes become slashes, so "tex\sky.png" with base "wp" is opened and cached as
		// "wp/tex/sky.png".
		fileName = fileName.replace('\\', '/');
		
		if (!mAssetsBaseDirectory.isEmpty()){
			fileName = mAssetsBaseDirectory + "/" + fileName;
		}
		
		Texture texture = mTextureMap.get(fileName);
		
		if (texture == null){		

			for (TextureLoader loader : mLoaders){
				if (loader.canLoad(fileName)) {
					try {
						InputStream stream = mContext.getAssets().open(fileName);
						texture = loader.load(stream, txParams, mTexturesScale);
						stream.close();
					} catch (IOException e) {
						// An asset that fails to open or read falls through to the next loader
						// whose pattern also matches.
						continue;						
					}
					
					// A loader that could not read the data gives null, which is returned and not
					// cached.
					if (texture != null) {
						mTextureMap.put(fileName, texture);
					}
					return texture;
				}
			}
			
			return null;
		}
		else {
			return texture;
		}
	}
	
	public void shutdownRenderResources(){
		for (Iterator<Map.Entry<String, Texture>> it = mTextureMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Texture> entry = it.next();
			entry.getValue().shutdown();
		}
		
		mTextureMap.clear();
	}
	
	/**
	 * Expects the full cache key, including any base directory prefix, not the name that was
	 * passed to load.
	 */
	public Texture get(String name){
		return name == null ? null : mTextureMap.get(name);
	}
}
