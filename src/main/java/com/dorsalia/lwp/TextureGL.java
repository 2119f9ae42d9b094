/*
 * Wraps an existing GLES20 texture name with its width and height; it allocates nothing, and
 * shutdown deletes that name, so it needs the GL context's thread.
 */
package com.dorsalia.lwp;

import android.opengl.GLES20;

/**
 * TextureGL class - texture backed by an OpenGL texture id
 */
class TextureGL implements Texture {
	private int mId;
	private int w;
	private int h;
    /**
     * Constructs the TextureGL
     */
    public TextureGL(int id, int w, int h) {
        super();
        this.mId = id;
        this.w = w;
        this.h = h;
    }

    @Override
    public int getGlId() {
        return mId;
    }

	@Override
	public int getWidth() {
		return w;
	}

	@Override
	public int getHeight() {
		return h;
	}

    @Override
    public void shutdown() {
        // glDeleteTextures takes an array, so the single name is wrapped in one.
        int[] res = new int[] {mId};
        GLES20.glDeleteTextures(1, res, 0);
    }
}
