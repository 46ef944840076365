/*
 * Wraps each share result in a ShareResultTask and hands it to PluginWrapper.runOnGLThread, which
 * queues it on the GL view when one is set.
 */
package com.welmerel.plugin;

/**
 * Passes a share plug-in's result to the engine on the GL thread.
 */
public class ShareWrapper
{
    /**
     * The engine's side; className is the plug-in's class name in slash form.
     */
    public static native void nativeOnShareResult( String className, int code, String msg );
    
    public static void onShareResult( InterfaceShare share, int code, String msg )
    {
        PluginWrapper.runOnGLThread( new ShareResultTask( share, code, msg ) );
    }
}
