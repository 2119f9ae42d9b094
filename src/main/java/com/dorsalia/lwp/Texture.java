/*
 * A loaded GPU texture: its GL name, its pixel size, and a way to release it.
 */
package com.dorsalia.lwp;

/**
 * Texture interface
 */
public interface Texture {
    int getGlId();
    int getWidth();
    int getHeight();
    void shutdown();
}
