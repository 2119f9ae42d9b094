/*
 * Draws one textured, axis-aligned rectangle at a fixed world depth. The constructor converts a 2D
 * center and size into world units with the camera's unproject at that depth. initRenderResources
 * builds a static mesh of 4 vertices and 6 indices from them and loads the texture. render binds
 * that mesh and draws two triangles, and update and updateView do nothing, so the quad never
 * moves.
 */
package com.dorsalia.lwp;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.vecmath.Vector2f;

public class SceneUnprojectedQuad implements SceneRenderable {
    Scene mScene;
    MaterialShader mMaterial;
    String mTexturePath;
    Vector2f mCenter;
    Vector2f mSize;
    float mWorldZ;
    Texture mTexture;
    int mVertexBufferId;
    int mIndexBufferId;
    int mVertexStride;

    public SceneUnprojectedQuad(Scene scene, String texturePath, Vector2f center, Vector2f size, float worldZ) {
        // Init:
        mScene = scene;
        mMaterial = mScene.getUnprojectedQuadMaterial();
        mTexturePath = texturePath;
        mTexture = null;
        // Unproject the end points:
        mCenter = scene.getCamera().unproject(center, worldZ);
        // The size goes through the same unproject call as the center.
        mSize = scene.getCamera().unproject(size, worldZ);
        // Stash the z:
        mWorldZ = worldZ;
    }

    @Override
    public void initRenderResources() {
        // Create the vertex and index buffers for rendering:
        int[] bufferIds = new int[2];
        GLES20.glGenBuffers(2, bufferIds, 0);
        mVertexBufferId = bufferIds[0];
        mIndexBufferId = bufferIds[1];

        // Make the vertex buffer:
        float minX = mCenter.x - 0.5f * mSize.x;
        // Corners are center plus or minus half the size, e.g. center x 1 and width 4 give minX -1
        // and maxX 3.
        float maxX = mCenter.x + 0.5f * mSize.x;
        float minY = mCenter.y - 0.5f * mSize.y;
        float maxY = mCenter.y + 0.5f * mSize.y;
        float z = mWorldZ;
        // Interleaved layout: 3 position floats then 2 texture floats per vertex. The vertices are
        // (minX,minY), (minX,maxY), (maxX,maxY), (maxX,minY), with texture (0,0) at the first and
        // (1,1) at the third.
        float vertices[] = {
                // k7_Position:
                minX,
                minY,
                z,
                // k7_TexCoord0:
                0.00f,
                0.00f,
                // k7_Position:
                minX,
                maxY,
                z,
                // k7_TexCoord0:
                0.00f,
                1.00f,
                // k7_Position:
                maxX,
                maxY,
                z,
                // k7_TexCoord0:
                1.00f,
                1.00f,
                // k7_Position:
                maxX,
                minY,
                z,
                // k7_TexCoord0:
                1.00f,
                0.00f,
        };
        int numVerticesFloats = vertices.length;
        // 20 floats over 4 vertices is 5 floats per vertex, and 5 * 4 bytes gives a 20-byte
        // stride; the formula matches only because there are exactly four vertices of 4-byte
        // floats.
        mVertexStride = (numVerticesFloats / 4) * 4;

        // Upload the vertices:
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBufferId);
        // Native byte order matches what GL reads; the rewind below makes glBufferData start at
        // the first float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(numVerticesFloats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices);
        ((Buffer) buffer).rewind();
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, numVerticesFloats * 4, buffer, GLES20.GL_STATIC_DRAW);

        // Make index array:
        short[] indices = new short[6];
        // Two triangles, (0,2,1) and (0,3,2), share the diagonal from vertex 0 to 2; both wind
        // counter-clockwise when x grows right and y grows up.
        indices[0] = 0;
        indices[1] = 2;
        indices[2] = 1;
        indices[3] = 0;
        indices[4] = 3;
        indices[5] = 2;
        // Upload the indices:
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferId);
        ShortBuffer indexBuffer = ByteBuffer.allocateDirect(6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer().put(indices);
        ((Buffer) indexBuffer).rewind();
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, indexBuffer, GLES20.GL_STATIC_DRAW);

        // Load texture:
        mTexture = mScene.getTextureMan().load(mTexturePath, new TextureParams.Builder().build());
    }

    @Override
    public void shutdownRenderResources() {
        // Free vertex and index buffers:
        int[] buffers = new int[2];
        buffers[0] = mVertexBufferId;
        buffers[1] = mIndexBufferId;
        // Both names are deleted, but the fields keep their old values afterwards.
        GLES20.glDeleteBuffers(buffers.length, buffers, 0);
        // Free textures:
        mTexture = null;
    }

    @Override
    public void update(float dt) {
        // Unprojected quad does nadda:
    }

    @Override
    public void updateView(SceneCamera camera) {
        // Unprojected quad does nadda:
    }

    @Override
    public void render(SceneCamera camera) {
        // Use our material:
        mMaterial.setup(camera.getViewMatrix(), camera.getProjMatrix());

        // Enable blending:
        GLES20.glEnable(GLES20.GL_BLEND);
        // Result colour is src + dst * (1 - srcAlpha).
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Bind the texture:
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, (mTexture != null ? mTexture.getGlId() : 0));
        // Get the texture handle:
        int textureSamplerHandle = mMaterial.getTextureSamplerHandle(0);
        if (textureSamplerHandle >= 0) {
            // The sampler reads texture unit 0, where the texture was just bound.
            GLES20.glUniform1i(textureSamplerHandle, 0);
        }

        // Now set up the vertex buffer:
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBufferId);

        // Position offset is 0:
        {
            int maPositionHandle = mMaterial.getPositionAttribHandle();
            if (maPositionHandle >= 0) {
                GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, mVertexStride, 0);
                GLES20.glEnableVertexAttribArray(maPositionHandle);
            }
        }

        // Texture0 offset is 3 floats:
        {
            int texCoordAttribHandle = mMaterial.getTexCoordAttribHandle(0);
            if (texCoordAttribHandle >= 0) {
                // Texture coordinates start 12 bytes in, after the three position floats, with the
                // same 20-byte stride.
                GLES20.glVertexAttribPointer(texCoordAttribHandle, 2, GLES20.GL_FLOAT, false, mVertexStride, 12);
                GLES20.glEnableVertexAttribArray(texCoordAttribHandle);
            }
        }

        // Now set up the element array buffer:
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferId);

        // Render the sucker:
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);

        // Unbind:
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Unbinding leaves no quad buffer bound for the next renderable's setup.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
