/*
 * Game activity built on Cocos2dxActivity that also fronts DYNotificationService. onCreate stores
 * the activity in the static instance. The notification helpers, createShortCut, getProjectString
 * and the notify methods all use that instance, so they must not run before onCreate. Lifecycle
 * callbacks send start intents that carry the startType codes defined here, and the static helpers
 * add or remove local notifications the same way. Asset checks, asset copying and queued downloads
 * are delegated to Cocos2dxHelper.
 */
package com.welmerel.ninjia;

import android.content.Intent;
import android.os.Bundle;

import com.duoyiengine.extend.NotificationMessage;
import com.welmerel.plugin.PluginWrapper;
import com.welmerel.speech.ActivityHolder;

import java.io.File;

import org.duoyiengine.lib.Cocos2dxActivity;
import org.duoyiengine.lib.Cocos2dxGLSurfaceView;
import org.duoyiengine.lib.Cocos2dxHelper;

public class GameActivity extends Cocos2dxActivity
{
    /**
     * Set in onCreate and never cleared, so it keeps the most recently created activity.
     */
    static GameActivity instance = null;
    
    /**
     * Intent extra key that carries one of the action codes below to
     * DYNotificationService.onStart.
     */
    public static final String SERVICE_START_TYPE = "startType";
    
    /**
     * Also serves as the extra key for the serialized NotificationMessage and, with dots turned
     * into slashes, as the name passed to Cocos2dxHelper.
     */
    public static final String MAIN_ACTIVITY_NAME = "com.welmerel.ninjia.GameActivity";
    
    public static final String SERVICE_REMOVE_TAG = "removeTag";
    
    /**
     * Action codes 0 to 7 must match the cases in DYNotificationService.onStart.
     */
    public static final int SERVICE_START_FROM_INIT = 0;
    
    public static final int SERVICE_START_FROM_GAME = 1;
    
    public static final int SERVICE_ADD_MSG_FROM_GAME = 2;
    
    public static final int SERVICE_DESTORY_ACTIVITY = 3;
    
    public static final int SERVICE_REMOVE_NOTIF_MSG = 4;
    
    public static final int SERVICE_REMOVE_ALL_NOTIFS_MSG = 5;
    
    public static final int SERVICE_ACTIVITY_BACKGROUND = 6;
    
    public static final int SERVICE_ACTIVITY_FOREGROUND = 7;
    
    /**
     * The flag "short_cut_ninjia" is stored as "true" before the runnable is posted, so the
     * shortcut request runs only while the flag is unset; the work goes to the UI thread through
     * ShortcutRunnable.
     */
    public static void createShortCut()
    {
        if( !Cocos2dxHelper.getStringForKey( "short_cut_ninjia", "" ).equals( "true" ) )
        {
            Cocos2dxHelper.setStringForKey( "short_cut_ninjia", "true" );
            instance.runOnUiThread( new ShortcutRunnable() );
        }
    }
    
    /**
     * Builds and returns a GL surface view whose config chooser asks for 5-6-5 RGB bits, no alpha,
     * a 16-bit depth buffer and an 8-bit stencil buffer, after handing the activity and the view
     * to PluginWrapper.
     */
    @Override
    public Cocos2dxGLSurfaceView a()
    {
        final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView( this );
        glSurfaceView.setEGLConfigChooser( 5, 6, 5, 0, 16, 8 );
        
        PluginWrapper.a( this );
        PluginWrapper.a( glSurfaceView );
        
        return glSurfaceView;
    }
    
    /**
     * Each notify method sends one action code to the service through startService, and the
     * service's onStart handles it.
     */
    private void notifyGameStarted()
    {
        Intent intent = new Intent();
        intent.setClass( instance, DYNotificationService.class );
        intent.putExtra( SERVICE_START_TYPE, SERVICE_START_FROM_GAME );
        instance.startService( intent );
    }
    
    private void notifyGameDestroyed()
    {
        Intent intent = new Intent();
        intent.setClass( instance, DYNotificationService.class );
        intent.putExtra( SERVICE_START_TYPE, SERVICE_DESTORY_ACTIVITY );
        instance.startService( intent );
    }
    
    private void notifyGameBackground()
    {
        Intent intent = new Intent();
        intent.setClass( instance, DYNotificationService.class );
        intent.putExtra( SERVICE_START_TYPE, SERVICE_ACTIVITY_BACKGROUND );
        instance.startService( intent );
    }
    
    private void notifyGameForeground()
    {
        Intent intent = new Intent();
        intent.setClass( instance, DYNotificationService.class );
        intent.putExtra( SERVICE_START_TYPE, SERVICE_ACTIVITY_FOREGROUND );
        instance.startService( intent );
    }
    
    /**
     * Due time is the current epoch second plus delay: a delay of 3600 at second 1000 gives 4600,
     * and the message is shown at the first check after 4600. repeat uses the service's codes 1 to
     * 8.
     */
    public static void addLocalNotification( int delay, int repeat, String title, String msg, boolean playSound, String fileSound, int tag )
    {
        NotificationMessage notifMsg = new NotificationMessage();
        notifMsg.tag = tag;
        notifMsg.title = title;
        notifMsg.message = msg;
        notifMsg.time = System.currentTimeMillis() / 1000 + delay;
        notifMsg.repeat = repeat;
        notifMsg.playSound = playSound;
        notifMsg.soundPath = fileSound;
        Intent intent = new Intent();
        intent.setClass( instance, DYNotificationService.class );
        intent.putExtra( MAIN_ACTIVITY_NAME, notifMsg );
        intent.putExtra( SERVICE_START_TYPE, SERVICE_ADD_MSG_FROM_GAME );
        instance.startService( intent );
    }
    
    public static void removeAllLocalNotifications()
    {
        Intent intent = new Intent();
        intent.setClass( instance, DYNotificationService.class );
        intent.putExtra( SERVICE_START_TYPE, SERVICE_REMOVE_ALL_NOTIFS_MSG );
        instance.startService( intent );
    }
    
    /**
     * Asks the service to drop both the pending message and the shown notification for this tag.
     */
    public static void removeLocalNotification( int removeTag )
    {
        Intent intent = new Intent();
        intent.setClass( instance, DYNotificationService.class );
        intent.putExtra( SERVICE_START_TYPE, SERVICE_REMOVE_NOTIF_MSG );
        intent.putExtra( SERVICE_REMOVE_TAG, removeTag );
        instance.startService( intent );
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Runs before super.onCreate and passes com/welmerel/ninjia/GameActivity.
        Cocos2dxHelper.setGameActivityFullName( MAIN_ACTIVITY_NAME.replace( ".", "/" ) );
        super.onCreate( savedInstanceState );
        
        // Assigned right after super.onCreate; the notify call below and the static helpers read
        // it.
        instance = this;
        
        Cocos2dxHelper.retrieveAppWorkPath( "com.welmerel.ninjia" );
        
        ActivityHolder.setActivity( this );
        
        a_( 1 );
        
        // 通知后台推送消息服务线程，游戏已经开始
        notifyGameStarted();
    }
    
    /**
     * Index 0, 1 and 2 return the app name, copy message and recover message strings; any other
     * index returns an empty string.
     */
    public static String getProjectString( int index )
    {
        String projectString = "";
        switch( index )
        {
            case 0:
            {
                projectString = instance.getResources().getString( R.string.app_name );
                break;
            }
            case 1:
            {
                projectString = instance.getResources().getString( R.string.copy_msg );
                break;
            }
            case 2:
            {
                projectString = instance.getResources().getString( R.string.recover_msg );
                break;
            }
            default:
                break;
        }
        return projectString;
    }
    
    /**
     * Returns true as soon as one listed path is missing under Cocos2dxHelper.sResourcePath, which
     * is joined to each entry with no separator added.
     */
    public static boolean checkNeedCopyAssets()
    {
        boolean needCopy = false;
        final String[] RESOURCES = AssetPaths.resourcePaths;
        int size = RESOURCES.length;
        for( int i = 0; i < size; ++i )
        {
            String path = Cocos2dxHelper.sResourcePath + RESOURCES[ i ];
            File file = new File( path );
            if( !file.exists() )
            {
                needCopy = true;
                break;
            }
        }
        
        return needCopy;
    }
    
    public static long copyAssetsToDir( String dstDir )
    {
        return Cocos2dxHelper.copyAssetsToDirInternal( dstDir, "Resources", AssetPaths.resourcePaths );
    }
    
    public static void downloadByQueueBackground( String[] list, String dir, boolean isForce, String errorCallback, String finishCallback,
            String progressCallback, String allFinishCallback, String pauseAll, String[] attr )
    {
        Cocos2dxHelper.downloadByQueueBackgroundInternal( list, dir, isForce, errorCallback, finishCallback, progressCallback, allFinishCallback, pauseAll,
                R.drawable.icon, attr );
    }
    
    @Override
    protected void onDestroy()
    {
        // 通知后台推送消息服务线程，游戏已经销毁
        notifyGameDestroyed();
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // 通知后台推送消息服务线程，游戏已经切入后台
        notifyGameBackground();
    }
    
    @Override
    protected void onResume()
    {
        // 通知后台推送消息服务线程，游戏已经切换到前台
        notifyGameForeground();
        super.onResume();
    }
}
