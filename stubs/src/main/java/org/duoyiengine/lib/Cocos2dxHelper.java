/*
 * Stand-in for the engine's helper (org.duoyiengine.lib, not served by any registry): preferences,
 * the app's work folder, copying bundled assets and a background download queue. The engine's
 * script callbacks are only logged.
 */
package org.duoyiengine.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.duoyiengine.extend.HttpTransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Keeps the activity given to init in a static field, so the preference, work-path and asset
 * methods need init to run first. Asset copying treats a path that lists children as a folder and
 * recurses into it; a failed path is logged and adds nothing. Downloads run on one new thread,
 * name each file after the URL's last '/', and skip existing files unless isForce is set.
 */
public class Cocos2dxHelper
{
    static final String TAG = "Cocos2dxHelper";
    
    private static Activity sActivity;
    
    private static String sGameActivityFullName;
    
    /** The app's work folder, ending in "/". */
    public static String sResourcePath = "";
    
    static void init( Activity activity )
    {
        sActivity = activity;
    }
    
    public static void setGameActivityFullName( String fullName )
    {
        sGameActivityFullName = fullName;
    }
    
    public static String getStringForKey( String key, String defaultValue )
    {
        return sActivity.getPreferences( Context.MODE_PRIVATE ).getString( key, defaultValue );
    }
    
    public static void setStringForKey( String key, String value )
    {
        sActivity.getPreferences( Context.MODE_PRIVATE ).edit().putString( key, value ).commit();
    }
    
    public static void retrieveAppWorkPath( String packageName )
    {
        try
        {
            sResourcePath = sActivity.createPackageContext( packageName, 0 ).getFilesDir().getAbsolutePath() + "/";
        }
        catch( PackageManager.NameNotFoundException e )
        {
            Log.e( TAG, "no package " + packageName );
        }
    }
    
    /** Copies each path, a file or a whole folder, from assetFolder to dstDir; returns the bytes copied. */
    public static long copyAssetsToDirInternal( String dstDir, String assetFolder, String[] paths )
    {
        AssetManager assets = sActivity.getAssets();
        long total = 0;
        for( String path : paths )
        {
            try
            {
                total += copyAsset( assets, assetFolder + "/" + path, new File( dstDir, path ) );
            }
            catch( IOException e )
            {
                Log.e( TAG, "copy " + path + " failed", e );
            }
        }
        return total;
    }
    
    private static long copyAsset( AssetManager assets, String assetPath, File dst ) throws IOException
    {
        String[] children = assets.list( assetPath );
        if( children != null && children.length > 0 )
        {
            long total = 0;
            for( String child : children )
            {
                total += copyAsset( assets, assetPath + "/" + child, new File( dst, child ) );
            }
            return total;
        }
        dst.getParentFile().mkdirs();
        long total = 0;
        try( InputStream in = assets.open( assetPath ); OutputStream out = new FileOutputStream( dst ) )
        {
            byte[] buffer = new byte[ 8192 ];
            for( int n; ( n = in.read( buffer ) ) > 0; total += n )
            {
                out.write( buffer, 0, n );
            }
        }
        return total;
    }
    
    /** Downloads each URL of list into dir, one after another on a background thread. */
    public static void downloadByQueueBackgroundInternal( final String[] list, final String dir, final boolean isForce, String errorCallback,
            String finishCallback, String progressCallback, String allFinishCallback, String pauseAll, int iconRes, String[] attr )
    {
        Log.d( TAG, "download queue " + Arrays.toString( list ) + " callbacks " + errorCallback + "," + finishCallback + "," + progressCallback + ","
                + allFinishCallback + "," + pauseAll + " attr " + Arrays.toString( attr ) );
        new Thread( () -> {
            new File( dir ).mkdirs();
            for( String url : list )
            {
                File file = new File( dir, url.substring( url.lastIndexOf( '/' ) + 1 ) );
                if( file.exists() && !isForce )
                {
                    continue;
                }
                boolean ok = HttpTransfer.download( url, file.getPath(), ( cur, max ) -> true, 0 );
                Log.d( TAG, "download " + url + " -> " + file + ": " + ok );
            }
        }, "DownloadQueue" ).start();
    }
    
    public static void LogToEngine( String msg )
    {
        Log.d( TAG, msg );
    }
}
