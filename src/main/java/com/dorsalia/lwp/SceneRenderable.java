/*
 * Contract for scene objects: GL setup and teardown, time steps, camera updates, drawing.
 */
package com.dorsalia.lwp;

public interface SceneRenderable {

    void initRenderResources();

    void shutdownRenderResources();

    void update(float dt);

    void updateView(SceneCamera camera);

    void render(SceneCamera camera);
}
