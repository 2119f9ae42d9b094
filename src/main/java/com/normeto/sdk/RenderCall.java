package com.normeto.sdk;

/**
 * Filled in place by NormetoSystemInst.getRenderCall.
 */
public class RenderCall {
    
    public int mMeshIndex; // Which of the renderer meshes is this for
    public int mRenderStyleIndex; // Which of the render styles shall we use
    public int mStartPolygon;
    public int mNumPolygons;
    
};
