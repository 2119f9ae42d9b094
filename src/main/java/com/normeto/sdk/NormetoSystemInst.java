package com.normeto.sdk;

import java.nio.ByteBuffer;

import javax.vecmath.Vector3f;

/**
 * One running instance of a NormetoSystem, with one Java mesh wrapper per native mesh.
 */
public class NormetoSystemInst {
    
    private final ByteBuffer mContent;
    private final NormetoSystem mSystem; // The system that spawned this system instance.

    private NormetoMesh[] mMeshes;
    
    private static native void nativeInit();
    private native ByteBuffer createNativeContent(NormetoSystem parentSystem, Vector3f startPosition);
    private native ByteBuffer getNativeMeshContent(int index);
    
    static
    {
        nativeInit();
    }
    
    public NormetoSystemInst(NormetoSystem parentSystem, Vector3f startPosition)
    {
        // Must come first: getNumMeshes below is a native call on this instance.
        mContent = createNativeContent(parentSystem, startPosition);
        mSystem = parentSystem;
        // create one Java mesh for each native mesh of the instance
        final int nmesh = getNumMeshes();
        // The mesh count is fixed here; getMesh never sees meshes added later on the native side.
        mMeshes = new NormetoMesh[nmesh];
        // then fill in the Java meshes with the native data
        for(int i = 0; i < nmesh; ++i)
        {
            mMeshes[i] = new NormetoMesh(getNativeMeshContent(i));
        }
    }
    
    public native void construct(Vector3f groundPosition, Vector3f groundNormal);
    public native void update(Vector3f groundPosition, float fractionalTime);
    public native int getNumMeshes();
    public native int getNumRenderCalls();
    public native int getMaxNumRenderCalls();
    /**
     * Fills the given object in place, so one RenderCall can be reused across render indices.
     */
    public native void getRenderCall(int renderIndex, RenderCall fillThis);
    
    public NormetoSystem getSystem()
    {
        return mSystem;
    }
    
    public NormetoMesh getMesh(int meshIndex)
    {
        // Returns the wrapper created in the constructor; meshIndex must be below the mesh count
        // read there.
        return mMeshes[meshIndex];
    }
    
}
