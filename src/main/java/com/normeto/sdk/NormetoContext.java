package com.normeto.sdk;

import java.nio.ByteBuffer;

/**
 * Java handle for a native context; NormetoSystem needs one passed to its constructor.
 */
public class NormetoContext {
    
    /**
     * Buffer returned by the native side; the Java object only keeps a reference to it.
     */
    private ByteBuffer mContent;
    
    private static native void nativeInit();
    private native ByteBuffer createNativeContent();
    
    static
    {
        // Runs once when the class is loaded, before any native method of an instance is called.
        nativeInit();
    }
    
    public NormetoContext()
    {
        mContent = createNativeContent();
    }
    
}
