/*
 * Stand-in for the engine's GL view (org.duoyiengine.lib, not served by any registry). No renderer
 * runs here, so an event queued for the GL thread runs at once on the caller's thread.
 */
package org.duoyiengine.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView
{
    public Cocos2dxGLSurfaceView( Context context )
    {
        super( context );
    }
    
    @Override
    public void queueEvent( Runnable r )
    {
        r.run();
    }
}
