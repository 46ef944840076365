/*
 * Tests the Java side of the speech HTTP engine under Robolectric, with its native callbacks
 * shadowed so that each call is recorded as a string in a shared list. Each test starts a transfer
 * through the engine's static entry points against a loopback server and checks the code returned
 * at once. It then polls the list until the expected final call arrives and compares what was
 * recorded.
 */
package com.welmerel.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import speechserver.SpeechFileServer;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = SimpleSpeechHttpEngineJavaTest.NativeHttpEngine.class )
public class SimpleSpeechHttpEngineJavaTest
{
    /** The engine's C++ side: records the calls. */
    @Implements( SimpleSpeechHttpEngineJava.class )
    public static class NativeHttpEngine
    {
        /**
         * Synchronized because transfers add to it while the test thread polls and copies it. It
         * is static so the shadow instances and the tests see one list.
         */
        static final List<String> calls = Collections.synchronizedList( new ArrayList<>() );
        
        @Implementation
        protected void onDownload( String localPath, int percent )
        {
            calls.add( "download " + percent );
        }
        
        @Implementation
        protected void onUpload( String filePath, int percent, String serverResult )
        {
            calls.add( "upload " + percent + " " + serverResult );
        }
    }
    
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    private final SpeechFileServer server = new SpeechFileServer();
    
    /**
     * JUnit builds a new instance per test, so clearing here resets the shared list before each
     * test. The throws clause is needed because the server field's constructor throws IOException.
     */
    public SimpleSpeechHttpEngineJavaTest() throws Exception
    {
        NativeHttpEngine.calls.clear();
    }
    
    @After
    public void stopServer()
    {
        server.close();
    }
    
    /** Waits for the transfer's final call; returns all calls. */
    private static List<String> waitFor( String last ) throws InterruptedException
    {
        // Polls up to 500 times at 20 ms, about 10 seconds, before the assertion below fails and
        // lists the calls seen so far.
        for( int i = 0; i < 500 && !NativeHttpEngine.calls.contains( last ); i++ )
        {
            Thread.sleep( 20 );
        }
        assertTrue( last + " in " + NativeHttpEngine.calls, NativeHttpEngine.calls.contains( last ) );
        // Returns a copy so that calls arriving later cannot change what the test compares.
        return new ArrayList<>( NativeHttpEngine.calls );
    }
    
    @Test
    public void aVoiceFileIsUploadedWithProgressThenTheServersName() throws Exception
    {
        File voice = folder.newFile( "take.amr" );
        byte[] data = new byte[ 10000 ];
        Arrays.fill( data, (byte)7 );
        Files.write( voice.toPath(), data );
        
        assertEquals( 0, SimpleSpeechHttpEngineJava.static_upload( voice.getPath(), server.url(), 1 ) );
        // The stub transfer copies 4096-byte chunks, so 10000 bytes report 4096, 8192 and 10000,
        // which is 40.96, 81.92 and 100 percent, expected truncated to 40, 81 and 100 with an
        // empty result. The server answers "0,voice1" for its first stored file, and only the name
        // arrives in the last call.
        assertEquals( Arrays.asList( "upload 40 ", "upload 81 ", "upload 100 ", "upload 100 voice1" ), waitFor( "upload 100 voice1" ) );
    }
    
    @Test
    public void uploadErrors() throws Exception
    {
        assertEquals( SimpleSpeechHttpEngineJava.Upload_SmallError, SimpleSpeechHttpEngineJava.static_upload( "", server.url(), 1 ) );
        File voice = folder.newFile( "take.amr" );
        assertEquals( SimpleSpeechHttpEngineJava.Upload_UrlSmallError, SimpleSpeechHttpEngineJava.static_upload( voice.getPath(), "", 1 ) );
        
        // a server that answers with the text of the request's path
        HttpServer replies = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        replies.createContext( "/", exchange -> {
            // The request's path minus its leading slash becomes the reply text, so each URL below
            // chooses the server's answer.
            byte[] reply = exchange.getRequestURI().getPath().substring( 1 ).getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( 200, reply.length );
            exchange.getResponseBody().write( reply );
            exchange.close();
        } );
        replies.start();
        String url = "http://" + replies.getAddress().getHostString() + ":" + replies.getAddress().getPort() + "/";
        try
        {
            // The reply "5,full" is expected to end as code -5 with no result. A reply without a
            // comma, or with a non-numeric code, is expected to end as Upload_Error.
            SimpleSpeechHttpEngineJava.static_upload( voice.getPath(), url + "5,full", 1 );
            waitFor( "upload -5 " );
            SimpleSpeechHttpEngineJava.static_upload( voice.getPath(), url + "refused", 1 );
            waitFor( "upload " + SimpleSpeechHttpEngineJava.Upload_Error + " " );
            // Cleared because the previous step already recorded the same final call, which would
            // end the next wait at once.
            NativeHttpEngine.calls.clear();
            SimpleSpeechHttpEngineJava.static_upload( voice.getPath(), url + "busy,later", 1 );
            waitFor( "upload " + SimpleSpeechHttpEngineJava.Upload_Error + " " );
        }
        finally
        {
            replies.stop( 0 );
        }
    }
    
    @Test
    public void aVoiceFileIsDownloadedWithProgressOrFails() throws Exception
    {
        byte[] data = new byte[ 20000 ];
        Arrays.fill( data, (byte)9 );
        String name = server.store( data );
        File local = new File( folder.getRoot(), "heard.amr" );
        
        assertEquals( 0, SimpleSpeechHttpEngineJava.static_download( local.getPath(), server.url() + name, 2 ) );
        List<String> calls = waitFor( "download 100" );
        assertArrayEquals( data, Files.readAllBytes( local.toPath() ) );
        // Network reads may return chunks of any size, so the test checks only that at least one
        // progress call comes before the final 100.
        assertTrue( calls.size() >= 2 );
        assertEquals( "download 100", calls.get( calls.size() - 1 ) );
        
        NativeHttpEngine.calls.clear();
        SimpleSpeechHttpEngineJava.static_download( local.getPath(), server.url() + "unknown", 2 );
        // The unknown name gets a 404, so the transfer fails with a single call. Because the wait
        // looks for the literal -1, the test requires Download_Error to be -1.
        assertEquals( Arrays.asList( "download " + SimpleSpeechHttpEngineJava.Download_Error ), waitFor( "download -1" ) );
    }
}
