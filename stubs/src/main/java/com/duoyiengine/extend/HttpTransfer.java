/*
 * Stand-in for the engine's HTTP transfers (com.duoyiengine.extend, not served by any registry):
 * plain HttpURLConnection GET into a file and POST of a file's bytes, reporting progress per chunk.
 */
package com.duoyiengine.extend;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Moves whole files over HttpURLConnection. The download method streams a 200 reply into a local
 * file, and the upload method POSTs a file as a fixed-length body and reads the reply as UTF-8
 * text. Both report progress from one shared loop after each chunk of up to 4096 bytes, and
 * neither reads the callback's return value.
 */
public class HttpTransfer
{
    static final String TAG = "HttpTransfer";
    
    /** GETs url into localPath; true only when the whole reply arrived. */
    public static boolean download( String url, String localPath, ProgressCallback cb, int identify )
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection)new URL( url ).openConnection();
            if( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
            {
                Log.d( TAG, "download " + identify + " " + url + ": HTTP " + conn.getResponseCode() );
                return false;
            }
            int length = conn.getContentLength();
            try( InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream( localPath ) )
            {
                copy( in, out, length, cb );
            }
            return true;
        }
        catch( IOException e )
        {
            Log.d( TAG, "download " + identify + " " + url + " failed", e );
            return false;
        }
    }
    
    /** POSTs the file's bytes to url; returns the reply's text, null on failure. */
    public static String upload( String url, boolean first, boolean second, UploadParams params, ProgressCallback cb, int identify )
    {
        File file = new File( params.filePath );
        try
        {
            HttpURLConnection conn = (HttpURLConnection)new URL( url ).openConnection();
            conn.setRequestMethod( "POST" );
            conn.setDoOutput( true );
            conn.setFixedLengthStreamingMode( file.length() );
            try( InputStream in = new FileInputStream( file ); OutputStream out = conn.getOutputStream() )
            {
                copy( in, out, (int)file.length(), cb );
            }
            if( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
            {
                Log.d( TAG, "upload " + identify + " " + url + ": HTTP " + conn.getResponseCode() );
                return null;
            }
            try( InputStream in = conn.getInputStream() )
            {
                return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
        }
        catch( IOException e )
        {
            Log.d( TAG, "upload " + identify + " " + url + " failed", e );
            return null;
        }
    }
    
    private static void copy( InputStream in, OutputStream out, int length, ProgressCallback cb ) throws IOException
    {
        byte[] buffer = new byte[ 4096 ];
        int done = 0;
        for( int n; ( n = in.read( buffer ) ) > 0; )
        {
            out.write( buffer, 0, n );
            done += n;
            cb.onProgress( done, length );
        }
    }
}
