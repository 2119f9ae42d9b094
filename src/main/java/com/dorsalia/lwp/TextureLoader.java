package com.dorsalia.lwp;

import java.io.InputStream;

/**
 * TextureLoader interface can be used to support different formats of the textures.
 */
public interface TextureLoader {
    /**
     * Lets a caller pick a loader by asset name before calling load.
     */
    boolean canLoad(String assetName);
    Texture load(InputStream io, TextureParams txParams, float scale);
}
