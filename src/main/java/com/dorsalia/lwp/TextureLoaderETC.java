/*
 * Turns an ETC1-compressed asset stream into an OpenGL ES 2.0 texture and says which file names it
 * handles. Callers use the single shared instance from getInstance, since the constructor is
 * private. load reads the ETC1 data, creates one texture name, binds it, applies the TextureParams
 * filter and wrap modes, uploads level 0 and builds mipmaps when the min filter needs them.
 */
package com.dorsalia.lwp;

import android.opengl.ETC1Util;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class TextureLoaderETC implements TextureLoader {

	/**
	 * Matches the whole name ending in lowercase ".etc": "sky.etc" matches, while "sky.ETC" and
	 * "sky.etc.bak" do not.
	 */
	private Pattern mExtPattern = Pattern.compile(".*\\.(?:etc)$");

	private static TextureLoaderETC self = new TextureLoaderETC();

	public static TextureLoaderETC getInstance() {
		return self;
	}

	private TextureLoaderETC() {
	}

	@Override
	public boolean canLoad(String fileName) {
		return mExtPattern.matcher(fileName).matches();
	}

	@Override
	public Texture load(InputStream io, TextureParams txParams, float scale) {

		// The scale is not applied to ETC1 textures
		ETC1Util.ETC1Texture etc1 = null;
		try {
			etc1 = ETC1Util.createTexture(io);
		} catch (IOException e) {
			// A read failure yields null, which TextureManager returns to its caller without
			// caching.
			return null;
		}

		int textureNumber[] = new int[1];
		GLES20.glGenTextures(1, textureNumber, 0);
		int textureID = textureNumber[0];

		TextureGL texture = new TextureGL(textureID, etc1.getWidth(), etc1.getHeight());
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, txParams.getMinFilter());
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, txParams.getMagFilter());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				txParams.getWrapS());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				txParams.getWrapT());

		// If the device lacks ETC1 support, ETC1Util decodes the data into the GL_RGB /
		// GL_UNSIGNED_BYTE format given here instead.
		ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB,
				GLES20.GL_UNSIGNED_BYTE, etc1);

		// Generate mip maps for this texture if requested
		if (txParams.hasMipMaps()) {
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		}

		return texture;
	}
}
