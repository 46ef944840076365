/*
 * Keeps a context and a GL view in statics, set by the two a() overloads, so runOnGLThread can
 * queue a task on that view's thread; until the view is set, a task runs at once on the caller's
 * thread.
 */
package com.welmerel.plugin;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Holds the context and the engine's GL view, which GameActivity.a() hands in, and runs plug-in
 * results on the GL thread.
 */
public class PluginWrapper
{
    static Context sContext = null;
    
    static GLSurfaceView sGLSurfaceView = null;
    
    public static void a( Context context )
    {
        sContext = context;
    }
    
    public static void a( GLSurfaceView glSurfaceView )
    {
        sGLSurfaceView = glSurfaceView;
    }
    
    /**
     * Queues the task on the GL thread, or runs it at once when no GL view is kept.
     */
    public static void runOnGLThread( Runnable task )
    {
        if( null != sGLSurfaceView )
        {
            sGLSurfaceView.queueEvent( task );
        }
        else
        {
            task.run();
        }
    }
}
