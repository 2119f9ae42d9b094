/*
 * Builds a Scene from a JSON asset. It reads sceneDir/sceneFile from the app's assets as UTF-8 and
 * takes the scene size and camera from the "Scene" object. It then creates one renderable per
 * entry of the "Objects" array and adds them to the scene in array order. Any I/O or JSON error is
 * printed and the method returns null, so callers must check the result.
 */
package com.dorsalia.lwp;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneJSON
{
    public static Scene load(Context app, String sceneDir, String sceneFile, float screenWidth, float screenHeight)
    {
        try
        {
            // The path is relative to the assets root and joins directory and file with "/", e.g.
            // directory "forest" and file "scene.json" open "forest/scene.json".
            InputStream sceneFileStream = app.getAssets().open(sceneDir + "/" + sceneFile);
            String sceneJSONString = IOUtils.toString(sceneFileStream, "UTF-8");
            sceneFileStream.close();

            try
            {
                JSONObject sceneJSON = new JSONObject(sceneJSONString);

                JSONObject sceneSceneJSON = sceneJSON.getJSONObject("Scene");
                float sceneWidth = (float)sceneSceneJSON.getDouble("Width");
                float sceneHeight = (float)sceneSceneJSON.getDouble("Height");

                JSONObject sceneCameraJSON = sceneSceneJSON.getJSONObject("Camera");
                SceneCamera sceneCamera;
                String cameraType = sceneCameraJSON.getString("Type");
                // Only the exact string "Perspective" selects a perspective camera; every other
                // Type value takes the ortho branch, and the assert there is checked only when
                // assertions are enabled.
                if (cameraType.equals("Perspective"))
                {
                    float cameraFov = (float)sceneCameraJSON.getDouble("FOV");
                    // Only FOV comes from the file; the near plane is fixed at 0.01 and no far
                    // value is read.
                    sceneCamera = new SceneCameraPerspective(screenWidth, screenHeight, cameraFov, 0.01f);
                }
                else
                {
                    assert(cameraType.equals("Ortho"));
                    float cameraNear = (float)sceneCameraJSON.getDouble("Near");
                    float cameraFar = (float)sceneCameraJSON.getDouble("Far");
                    sceneCamera = new SceneCameraOrtho(screenWidth, screenHeight, cameraNear, cameraFar);
                }

                // The Scene gets both the authored scene size and the screen size, while the
                // camera above is sized from the screen only.
                Scene scene = new Scene(app, sceneDir, sceneWidth, sceneHeight, screenWidth, screenHeight, sceneCamera);

                JSONArray sceneObjectsJSON = sceneSceneJSON.getJSONArray("Objects");
                for (int objectIndex = 0; objectIndex < sceneObjectsJSON.length(); objectIndex++)
                {
                    JSONObject objectJSON = sceneObjectsJSON.getJSONObject(objectIndex);
                    String objectType = objectJSON.getString("Type");
                    // Objects are dispatched on Type: "UnprojQuad" builds a textured quad, and any
                    // other Type is loaded as a particle system from its "File" entry.
                    if (objectType.equals("UnprojQuad"))
                    {
                        String textureFile = objectJSON.getString("Texture");
                        float centerX = (float)objectJSON.getDouble("CenterX");
                        float centerY = (float)objectJSON.getDouble("CenterY");
                        // Depth becomes the quad's world z; the quad unprojects the 2D center and
                        // size at that depth.
                        float worldZ = (float)objectJSON.getDouble("Depth");
                        float width = (float)objectJSON.getDouble("Width");
                        float height = (float)objectJSON.getDouble("Height");

                        SceneUnprojectedQuad renderable = new SceneUnprojectedQuad(scene, textureFile, new Vector2f(centerX, centerY), new Vector2f(width, height), worldZ);
                        scene.addRenderable(renderable);
                    }
                    else
                    {
                        assert(objectType.equals("Particles"));
                        String file = objectJSON.getString("File");

                        // Particle systems are always placed at the origin, because the JSON
                        // supplies no position for them.
                        SceneParticles renderable = SceneParticles.createFromAssets(scene, file, new Vector3f(0, 0, 0));
                        scene.addRenderable(renderable);
                    }
                }

                return scene;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reached only after an exception was caught and printed above.
        return null;
    }
}
