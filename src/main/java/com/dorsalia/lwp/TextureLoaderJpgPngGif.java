/*
 * Decodes GIF, PNG and JPEG asset streams into Android bitmaps, shrinks them when the scale asks
 * for it, and uploads them as OpenGL ES 2.0 textures. Like the ETC1 loader, it is reached through
 * one shared instance. load binds a new texture name, applies the TextureParams filter and wrap
 * settings, uploads the bitmap as level 0, builds mipmaps when the min filter samples them, and
 * then recycles the bitmap.
 */
package com.dorsalia.lwp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.InputStream;
import java.util.regex.Pattern;

public class TextureLoaderJpgPngGif implements TextureLoader {

	/**
	 * Case-sensitive match on the whole name: "a.jpg", "a.jpeg", "a.png" and "a.gif" match, but
	 * "a.JPG" does not.
	 */
	private Pattern mExtPattern = Pattern.compile(".*\\.(?:gif|png|jpe?g)$");

	private static TextureLoaderJpgPngGif self = new TextureLoaderJpgPngGif();

	public static TextureLoaderJpgPngGif getInstance() {
		return self;
	}

	private TextureLoaderJpgPngGif() {
	}

	private int nextPow2(int x) {
		--x;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		return x + 1;
	}

	@Override
	public boolean canLoad(String fileName) {
		return mExtPattern.matcher(fileName).matches();
	}

	@Override
	public Texture load(InputStream io, TextureParams txParams, float scale) {
		Bitmap noscale = BitmapFactory.decodeStream(io);
		Bitmap bmap = noscale;

		int imageWidth = noscale.getWidth();
		int imageHeight = noscale.getHeight();
		// The cast truncates, so a 1000x600 image at scale 0.75 gives a 750x450 target.
		int canvasWidth = (int) (imageWidth * scale);
		int canvasHeight = (int) (imageHeight * scale);

		// Rescale the image only if the scale is noticeably below 1 and the size changes
		if (scale < 0.9f && (imageWidth != canvasWidth || imageHeight != canvasHeight)) {
			// The factors are recomputed from the truncated sizes, so each can sit slightly below
			// scale. A scale of 0.95 never reaches this block and keeps the full size.
			float scaleWidth = ((float) canvasWidth) / imageWidth;
			float scaleHeight = ((float) canvasHeight) / imageHeight;

			Matrix matrix = new Matrix();
			matrix.preScale(scaleWidth, scaleHeight);

			// Filtered resampling into a new bitmap. The source is recycled straight after because
			// only the scaled copy is uploaded.
			bmap = Bitmap.createBitmap(noscale, 0, 0, imageWidth, imageHeight, matrix, true);
			noscale.recycle();
		}

		int textureNumber[] = new int[1];
		GLES20.glGenTextures(1, textureNumber, 0);
		int textureID = textureNumber[0];

		TextureGL texture = new TextureGL(textureID, imageWidth, imageHeight);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, txParams.getMinFilter());
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, txParams.getMagFilter());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				txParams.getWrapS());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				txParams.getWrapT());

		// Use Android GLUtils to specify a two-dimensional texture image from
		// our bitmap
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmap, 0);

		// Generate mip maps for this texture if requested
		if (txParams.hasMipMaps()) {
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		}

		// Recycle the bitmap, since its data has been loaded into OpenGL.
		bmap.recycle();

		return texture;
	}

}
