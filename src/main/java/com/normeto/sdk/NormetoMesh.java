package com.normeto.sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Java view of one native mesh of a NormetoSystemInst; the vertex and index data stay in native
 * buffers.
 */
public class NormetoMesh {
    
    /**
     * Native mesh content, obtained from the owning NormetoSystemInst.
     */
    ByteBuffer mContent;
    ByteBuffer mVertices;
    ByteBuffer mIndices;
    
    private static native void nativeInit();
    private native ByteBuffer getNativeVerticesBuffer();
    private native ByteBuffer getNativeIndicesBuffer();
    
    static
    {
        nativeInit();
    }
    
    NormetoMesh(ByteBuffer content)
    {
        // Set before the native buffer getters are called on this object.
        mContent = content;
        mVertices = getNativeVerticesBuffer();
        // Read with the platform's byte order: a ByteBuffer starts big-endian, which would garble
        // multi-byte values on little-endian devices.
        mVertices.order(ByteOrder.nativeOrder());
        mIndices = getNativeIndicesBuffer();
        mIndices.order(ByteOrder.nativeOrder());
    }
    
    // Returns the native vertex buffer, in native byte order.
    public ByteBuffer getVerticesBuffer()
    {
        return mVertices;
    }
    
    // Returns the native index buffer, in native byte order.
    public ByteBuffer getIndicesBuffer()
    {
        return mIndices;
    }
    
    /**
     * The layout queries below describe how to read the vertex buffer, such as its stride and the
     * components per vertex.
     */
    public native boolean doesHaveNormals();
    public native boolean doesHaveColors();
    public native int getNumTexChannels();
    public native int getNumTexChannelComponents(int index);
    public native int getNumPositionComponents();
    public native int getVertexStride();
    public native int getMaxVertices();
    public native int getMaxIndices();
    public native int getNumVertices();
    public native int getNumIndices();
    
}
