/*
 * Provides a wallpaper engine base that installs an OpenGL ES 2.0 renderer when the device reports
 * ES 2.0 support. Subclasses only supply the renderer.
 */
package net.rbgrn.android.glwallpaperservice;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.view.SurfaceHolder;

/**
 * A {@link GLWallpaperService} whose engine sets up an OpenGL ES 2.0 renderer
 * on creation when the device supports it
 */
public abstract class OpenGLES2WallpaperService extends GLWallpaperService {
	
    public abstract class OpenGLES2Engine extends GLEngine {

    	protected abstract GLEngineRenderer getNewRenderer();
    			    	    	
        protected OpenGLES2Engine(){
        }

        @Override
        public void onCreate( SurfaceHolder surfaceHolder ) {
          super.onCreate( surfaceHolder );

          ActivityManager am = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
          ConfigurationInfo ci = am.getDeviceConfigurationInfo();
          
          // The major version sits in the upper 16 bits, so 0x20000 means ES 2.0 and 0x30000 also
          // passes; anything lower leaves the engine with no renderer.
          boolean supportsEs2 = ci.reqGlEsVersion >= 0x20000;
          
          if ( supportsEs2 ) {
            setEGLContextClientVersion( 2 );
            setRenderer (getNewRenderer());
          }
        }
    }
}
