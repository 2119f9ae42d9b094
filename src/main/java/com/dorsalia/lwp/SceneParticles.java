/*
 * Draws a NormetoSystem particle effect with OpenGL ES 2.0. The constructor only wraps the system
 * in an instance and sizes per-mesh arrays. initRenderResources must run with a current GL context
 * before render; it creates two vertex buffers and one index buffer per mesh and loads the
 * textures. After that, update advances the simulation, and updateView rebuilds camera-facing
 * vertices and uploads them into the alternate vertex buffer. render walks the instance's render
 * calls, binding textures, blending and vertex attributes; mPreparedMeshIndex skips rebinding when
 * consecutive calls share a mesh.
 */
package com.dorsalia.lwp;

import android.opengl.GLES20;

import com.normeto.sdk.NormetoMesh;
import com.normeto.sdk.NormetoSystem;
import com.normeto.sdk.NormetoSystemInst;
import com.normeto.sdk.RenderCall;
import com.normeto.sdk.RenderStyle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.vecmath.Vector3f;

import org.apache.commons.io.IOUtils;

public class SceneParticles implements SceneRenderable {
    // Members:
    private final Scene mScene;
    /**
     * Supplies textures, render styles and materials; mNormetoSystemInst holds this object's
     * simulated state, meshes and render calls.
     */
    private final NormetoSystem mNormetoSystem;
    private final NormetoSystemInst mNormetoSystemInst;
    private final int mNumMeshes;
    private final RenderBuffers[] mRenderBuffers;
    private final Texture[] mTextures;
    private final MaterialShader mMaterial;
    /**
     * Reused for every render call, which getRenderCall fills in place, so no RenderCall is
     * allocated per draw.
     */
    private final RenderCall mCacheRenderCall = new RenderCall();
    /**
     * Own copy of the spawn position, passed to the instance on every update.
     */
    private Vector3f mPosition;
    /**
     * Mesh whose buffers and vertex attributes are currently bound, or -1 when none.
     */
    private int mPreparedMeshIndex = -1;

    /**
     * GL buffer names for one mesh: two vertex buffers written alternately and one index buffer.
     * mCurrentVertexBuffer names the one written last, which is the one drawn.
     */
    class RenderBuffers {
        public int[] mVertexBufferId = new int[2];
        public int mCurrentVertexBuffer = 0;
        public int mIndexBufferId = 0;
    }

    public SceneParticles(Scene scene, NormetoSystem normetoSystem, Vector3f pos) {
        // Setup members:
        mScene = scene;
        mMaterial = mScene.getParticlesMaterial();
        mNormetoSystem = normetoSystem;
        mNormetoSystemInst = new NormetoSystemInst(normetoSystem, pos);
        mNumMeshes = mNormetoSystemInst.getNumMeshes();
        mRenderBuffers = new RenderBuffers[mNumMeshes];
        for (int bufIndex = 0; bufIndex < mNumMeshes; bufIndex++) {
            mRenderBuffers[bufIndex] = new RenderBuffers();
        }
        // Only the array is sized here; its entries stay null until initRenderResources loads
        // them.
        int numTextures = mNormetoSystem.getNumTextures();
        mTextures = new Texture[numTextures];
        mPosition = new Vector3f(pos);
    }

    /**
     * Returns null if reading the asset or building the NormetoSystem throws. The entire file is
     * held in memory while the system is created.
     */
    public static SceneParticles createFromAssets(Scene scene, String filename, Vector3f pos) {
        try {
            // Load the particle system data and create the normeto system:
            InputStream particleFile = scene.openAssetsInputStream(filename);
            byte[] particleData = IOUtils.toByteArray(particleFile); // WARNING - High memory usage
            particleFile.close();
            NormetoSystem normetoSystem = new NormetoSystem(scene.getNormetoContext(), particleData);
            // Now create the scene particle object:
            return new SceneParticles(scene, normetoSystem, pos);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void initRenderResources() {
        // Setup our arrays which we're gonna have to create buffers for:
        assert (mTextures.length == mNormetoSystem.getNumTextures());
        // Now create all the buffers:
        for (int meshIndex = 0; meshIndex < mNumMeshes; meshIndex++) {
            // Get the mesh:
            NormetoMesh mesh = mNormetoSystemInst.getMesh(meshIndex);
            // Fetch the render buffers object:
            RenderBuffers renderBuffers = mRenderBuffers[meshIndex];
            // Generate the ID's for the vertex and index buffers:
            int[] bufferIds = new int[3];
            // Three names per mesh: two for the double-buffered vertex data and one for indices.
            GLES20.glGenBuffers(3, bufferIds, 0);
            int vertexBuffer0Id = bufferIds[0];
            int vertexBuffer1Id = bufferIds[1];
            int indexBufferId = bufferIds[2];
            // Create the vertex buffers:
            int maxNumVertices = mesh.getMaxVertices();
            int vertexStride = mesh.getVertexStride();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer0Id);
            // Allocates maxNumVertices * vertexStride bytes with no data (e.g. 500 vertices of 24
            // bytes give 12000 bytes). updateVertexBuffers later fills only the used prefix with
            // glBufferSubData, so each frame's vertex count must stay within this maximum.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, maxNumVertices * vertexStride, null, GLES20.GL_DYNAMIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer1Id);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, maxNumVertices * vertexStride, null, GLES20.GL_DYNAMIC_DRAW);
            // Create the index buffers:
            int maxNumIndices = mesh.getMaxIndices();
            // Indices are narrowed from the mesh's 32-bit ints to 16-bit shorts because draws use
            // GL_UNSIGNED_SHORT. The cast keeps the low 16 bits, so index 40000 becomes the short
            // -25536 and GL reads it back as 40000; values above 65535 would wrap.
            ShortBuffer indices = ByteBuffer.allocateDirect(2 * maxNumIndices).order(ByteOrder.nativeOrder()).asShortBuffer();
            ByteBuffer intIndices = mesh.getIndicesBuffer();
            for (int index = 0; index < maxNumIndices; index++) {
                // getInt with the absolute byte offset index * 4 reads without moving the source
                // buffer's position.
                short value = (short)intIndices.getInt(index * 4);
                indices.put(value);
            }
            ((Buffer) indices).rewind();
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            // Index data is uploaded once as static; only vertices change per frame.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * maxNumIndices, indices, GLES20.GL_STATIC_DRAW);
            // Stash the ID buffers in the render object:
            renderBuffers.mIndexBufferId = indexBufferId;
            renderBuffers.mVertexBufferId[0] = vertexBuffer0Id;
            renderBuffers.mVertexBufferId[1] = vertexBuffer1Id;
        }

        // Load textures:
        for (int texIndex = 0; texIndex < mTextures.length; texIndex++) {
            String texturePath = mNormetoSystem.getTexture(texIndex);
            // Each texture uses default TextureParams; render looks entries up by index through
            // the render styles.
            mTextures[texIndex] = mScene.getTextureMan().load(texturePath, new TextureParams.Builder().build());
        }

        // Gives one vertex buffer valid data before the first updateView; this first upload lands
        // in buffer 1.
        updateVertexBuffers();
    }

    @Override
    public void shutdownRenderResources() {
        // Free buffers:
        for (RenderBuffers buffer : mRenderBuffers) {
            // Pack em:
            int[] buffers = new int[3];
            // All three names of a mesh are deleted in one call; GL ignores the name 0 that an
            // uninitialised RenderBuffers still holds.
            buffers[0] = buffer.mIndexBufferId;
            buffers[1] = buffer.mVertexBufferId[0];
            buffers[2] = buffer.mVertexBufferId[1];
            // Free em:
            GLES20.glDeleteBuffers(buffers.length, buffers, 0);
        }

        // Free textures:
        for (int texIndex = 0; texIndex < mTextures.length; texIndex++) {
            // Only the references are dropped; the array keeps its length, so a later
            // initRenderResources refills it.
            mTextures[texIndex] = null;
        }
    }

    @Override
    public void update(float dt) {
        // Advances the simulation by dt seconds at mPosition; vertices reach GL only in
        // updateView.
        mNormetoSystemInst.update(mPosition, dt);
    }

    @Override
    public void updateView(SceneCamera camera) {
        // Update the view-dependent vertex data:
        mNormetoSystemInst.construct(camera.getDirection(), camera.getUp());
        updateVertexBuffers();
    }

    @Override
    public void render(SceneCamera camera) {
        // Setup the rendering material for the particles:
        assert(mMaterial != null);
        assert(camera != null);
        assert(camera.getViewMatrix() != null && camera.getProjMatrix() != null);
        // The matrices are set once for all render calls of this system.
        mMaterial.setup(camera.getViewMatrix(), camera.getProjMatrix());

        // Loop through render calls:
        mPreparedMeshIndex = -1;
        int numRenderCalls = mNormetoSystemInst.getNumRenderCalls();
        for (int renderIndex = 0; renderIndex < numRenderCalls; renderIndex++) {
            // Grab render call:
            mNormetoSystemInst.getRenderCall(renderIndex, mCacheRenderCall);

            // Grab the render style:
            RenderStyle renderStyle = mNormetoSystem.getRenderStyle(mCacheRenderCall.mRenderStyleIndex);

            // Setup texture channels:
            for (int texIndex = 0; texIndex < renderStyle.mNumTexChannels; texIndex++) {
                // Grab the texture handle:
                Texture texture = mTextures[renderStyle.mChannelTexIndex[texIndex]];
                // Style channel i maps to a system texture index and is bound to texture unit i; a
                // texture that is not loaded binds 0.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texIndex);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, (texture != null ? texture.getGlId() : 0));

                // Get and assign the texture shader handle:
                int textureSamplerHandle = mMaterial.getTextureSamplerHandle(texIndex);
                if (textureSamplerHandle >= 0) {
                    // Points the sampler at unit texIndex; a negative handle means the shader
                    // lacks that sampler, and the call is skipped.
                    GLES20.glUniform1i(textureSamplerHandle, texIndex);
                }
            }

            // Setup blending:
            int materialIndex = renderStyle.mMaterialIndex;
            // setupBlending receives the value stored for this material index, not the index
            // itself.
            setupBlending(mNormetoSystem.getMaterial(materialIndex));

            // Render the mesh:
            renderMesh(mCacheRenderCall.mMeshIndex, mCacheRenderCall.mStartPolygon, mCacheRenderCall.mNumPolygons);
        }
        // Disables the last mesh's attributes, because beforeMeshRender cleans up only when it
        // switches meshes.
        if (mPreparedMeshIndex >= 0) {
            afterMeshRender(mPreparedMeshIndex);
        }
    }

    private void updateVertexBuffers() {
        // Update vertex buffers:
        for (int meshIndex = 0; meshIndex < mNumMeshes; meshIndex++) {
            // Get mesh:
            NormetoMesh mesh = mNormetoSystemInst.getMesh(meshIndex);
            // Get the mesh data:
            int numVertices = mesh.getNumVertices();
            int vertexStride = mesh.getVertexStride();
            // Get the render buffers object:
            RenderBuffers renderBuffers = mRenderBuffers[meshIndex];
            // Advance the VBO index:
            renderBuffers.mCurrentVertexBuffer = (renderBuffers.mCurrentVertexBuffer + 1) % 2;
            // Update the VBO:
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, renderBuffers.mVertexBufferId[renderBuffers.mCurrentVertexBuffer]);
            // Only numVertices * vertexStride bytes are written, starting at offset 0.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, numVertices * vertexStride, mesh.getVerticesBuffer());
        }
    }

    private void setupBlending(int materialIndex) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Case 0 and any unknown value give src + dst * (1 - srcAlpha), 1 adds src to dst, and 2
        // multiplies dst by the source colour.
        switch (materialIndex) {
            case 0:
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
            case 1:
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                break;
            case 2:
                GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
                break;
            default:
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
        }
    }

    private void renderMesh(int meshIndex, int polygonOffset, int numPolygons) {
        // Setup for rendering the mesh:
        beforeMeshRender(meshIndex);
        // We're set up, now render the polygons:
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3 * numPolygons, GLES20.GL_UNSIGNED_SHORT, polygonOffset * 3 * 2);
    }

    private void beforeMeshRender(int meshIndex) {
        // Binding and attribute setup run only when the mesh changes, and the previous mesh's
        // attributes are disabled first.
        if (meshIndex != mPreparedMeshIndex) {
            if (mPreparedMeshIndex >= 0) {
                afterMeshRender(mPreparedMeshIndex);
            }
            mPreparedMeshIndex = meshIndex;

            // Grab the mesh and render buffers:
            NormetoMesh mesh = mNormetoSystemInst.getMesh(meshIndex);
            RenderBuffers renderBuffers = mRenderBuffers[meshIndex];

            // Bind the vertex buffer:
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, renderBuffers.mVertexBufferId[renderBuffers.mCurrentVertexBuffer]);

            int maPositionHandle, maNormalsHandle, maColorsHandle;
            int vertexStride = mesh.getVertexStride();
            // disp is the running byte offset inside one interleaved vertex: position floats, an
            // optional 3-float normal, an optional 4-byte colour, then each texture channel. It
            // advances even when the shader lacks an attribute, so later offsets stay right; e.g.
            // 3 position components, colours and one 2D channel put colour at 12 and texcoords at
            // 16.
            int disp = 0;

            // position
            int numPositionComponents = mesh.getNumPositionComponents();
            maPositionHandle = mMaterial.getPositionAttribHandle();
            if (maPositionHandle >= 0) {
                GLES20.glVertexAttribPointer(maPositionHandle, numPositionComponents, GLES20.GL_FLOAT, false, vertexStride, disp);
                GLES20.glEnableVertexAttribArray(maPositionHandle);
            }
            disp += 4 * numPositionComponents;

            // normals
            if (mesh.doesHaveNormals()) {
                maNormalsHandle = mMaterial.getNormalAttribHandle();
                if (maNormalsHandle >= 0) {
                    GLES20.glVertexAttribPointer(maNormalsHandle, 3, GLES20.GL_FLOAT, false, vertexStride, disp);
                    GLES20.glEnableVertexAttribArray(maNormalsHandle);
                }
                disp += 12;
            }

            // colors
            if (mesh.doesHaveColors()) {
                maColorsHandle = mMaterial.getColorAttribHandle();
                if (maColorsHandle >= 0) {
                    // Colours are four unsigned bytes normalised to the range 0 to 1.
                    GLES20.glVertexAttribPointer(maColorsHandle, 4, GLES20.GL_UNSIGNED_BYTE, true, vertexStride, disp);
                    GLES20.glEnableVertexAttribArray(maColorsHandle);
                }
                disp += 4;
            }

            // texture coords
            int numTextureChannels = mesh.getNumTexChannels();
            for (int texChannel = 0; texChannel < numTextureChannels; texChannel++) {
                int numDimensions = mesh.getNumTexChannelComponents(texChannel);
                int textureAttribHandle = mMaterial.getTexCoordAttribHandle(texChannel);
                if (textureAttribHandle >= 0) {
                    GLES20.glVertexAttribPointer(textureAttribHandle, numDimensions, GLES20.GL_FLOAT, false, vertexStride, disp);
                    GLES20.glEnableVertexAttribArray(textureAttribHandle);
                }
                disp += 4 * numDimensions;
            }
            // Now set up the element array buffer:
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, renderBuffers.mIndexBufferId);
        }
    }

    private void afterMeshRender(int meshIndex) {
        // Clean up after rendering the mesh:
        NormetoMesh mesh = mNormetoSystemInst.getMesh(meshIndex);
        int maPositionHandle, maNormalsHandle, maColorsHandle;

        // Disable vertex format:
        maPositionHandle = mMaterial.getPositionAttribHandle();
        if (maPositionHandle >= 0) {
            GLES20.glDisableVertexAttribArray(maPositionHandle);
        }

        // Tests the same mesh flags and channel count as beforeMeshRender, so exactly the
        // attributes it enabled get disabled.
        if (mesh.doesHaveNormals()) {
            maNormalsHandle = mMaterial.getNormalAttribHandle();
            if (maNormalsHandle >= 0) {
                GLES20.glDisableVertexAttribArray(maNormalsHandle);
            }
        }

        if (mesh.doesHaveColors()) {
            maColorsHandle = mMaterial.getColorAttribHandle();
            if (maColorsHandle >= 0) {
                GLES20.glDisableVertexAttribArray(maColorsHandle);
            }
        }

        int numTextureChannels = mesh.getNumTexChannels();
        for (int texChannel = 0; texChannel < numTextureChannels; texChannel++) {
            int textureAttribHandle = mMaterial.getTexCoordAttribHandle(texChannel);
            if (textureAttribHandle >= 0) {
                GLES20.glDisableVertexAttribArray(textureAttribHandle);
            }
        }
    }
}
