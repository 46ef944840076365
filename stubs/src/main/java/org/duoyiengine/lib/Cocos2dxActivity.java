/*
 * Stand-in for the engine's base activity (org.duoyiengine.lib, not served by any registry). It
 * makes the GL view the content view, tracks whether the game is in front, and asks the launcher
 * for a home-screen shortcut. The engine itself is not started.
 */
package org.duoyiengine.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Cocos2dxActivity extends Activity
{
    /** True between onResume and onPause. */
    public static boolean sIsForeground = false;
    
    /** Kept for the engine, which gives it its meaning. */
    int mA_;
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Cocos2dxHelper.init( this );
        setContentView( a() );
    }
    
    public Cocos2dxGLSurfaceView a()
    {
        return new Cocos2dxGLSurfaceView( this );
    }
    
    public void a_( int value )
    {
        mA_ = value;
    }
    
    /** Asks the launcher for a home-screen shortcut that starts this activity. */
    public void a( String name, int iconRes )
    {
        Intent launch = new Intent( Intent.ACTION_MAIN );
        launch.setClass( this, getClass() );
        launch.addCategory( Intent.CATEGORY_LAUNCHER );
        
        Intent shortcut = new Intent( "com.android.launcher.action.INSTALL_SHORTCUT" );
        shortcut.putExtra( Intent.EXTRA_SHORTCUT_NAME, name );
        shortcut.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext( this, iconRes ) );
        shortcut.putExtra( Intent.EXTRA_SHORTCUT_INTENT, launch );
        Log.d( "Cocos2dxActivity", "install shortcut " + name );
        sendBroadcast( shortcut );
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        sIsForeground = true;
    }
    
    @Override
    protected void onPause()
    {
        sIsForeground = false;
        super.onPause();
    }
}
