/*
 * Loads a system from a file's bytes into native content tied to a NormetoContext. Once, at
 * construction, it copies every native render style into a Java RenderStyle. The count of render
 * styles is fixed from then on. Material, texture and mesh queries go to native code on each call.
 */
package com.normeto.sdk;

import java.nio.ByteBuffer;

public class NormetoSystem {
    
    private ByteBuffer mContent;
    private RenderStyle[] mRenderStyles;
    
    private static native void nativeInit();
    private native ByteBuffer createNativeContent(NormetoContext context, byte[] fileContent, int fileLength);
    private native int getNativeNumRenderStyles();
    private native void getNativeRenderStyle(int matIndex, RenderStyle realRenderStyle);
    
    static
    {
        nativeInit();
    }
    
    public NormetoSystem(NormetoContext context, byte[] fileContent)
    {
        // fileContent must be non-null, since its length is read here and passed with it.
        mContent = createNativeContent(context, fileContent, fileContent.length);
        final int num = getNativeNumRenderStyles();
        mRenderStyles = new RenderStyle[num];
        // then fill in the Java render styles with the native data
        for(int i = 0; i < num; ++i)
        {
            mRenderStyles[i] = new RenderStyle();
            // The native call fills an existing RenderStyle in place, so the object is created
            // first.
            getNativeRenderStyle(i, mRenderStyles[i]);
        }
    }
    
    public int getNumRenderStyles()
    {
        return mRenderStyles.length;
    }
    
    public RenderStyle getRenderStyle(int index)
    {
        // No extra range check: an index outside 0 to getNumRenderStyles() - 1 throws
        // ArrayIndexOutOfBoundsException.
        return mRenderStyles[index];
    }
    
    public native int getNumMaterials();
    public native int getMaterial(int index);
    public native int getNumTextures();
    public native String getTexture(int index);
    public native int getNumMeshes();
    
}
