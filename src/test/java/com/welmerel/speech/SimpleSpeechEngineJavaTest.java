/*
 * Drives SimpleSpeechEngineJava's static bridge the way the engine would, from one worker thread,
 * with its native methods replaced by a shadow that logs each call in order. Robolectric's
 * AudioRecord and MediaPlayer shadows stand in for the microphone and the player: a test supplies
 * the bytes each read returns, or the length that every played file has. Recording is checked
 * through the streamed chunks and the encoded copy, and playback through the end callback and the
 * decoded .wav. AudioRecorder's PCM helpers are checked on their own.
 */
package com.welmerel.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import com.welmerel.ninjia.GameActivity;
import com.welmerel.speech.audio.AudioRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = SimpleSpeechEngineJavaTest.NativeSpeechEngine.class )
public class SimpleSpeechEngineJavaTest
{
    /** The engine's C++ side: records the calls; the decoder copies the file to the .wav path. */
    @Implements( SimpleSpeechEngineJava.class )
    public static class NativeSpeechEngine
    {
        /**
         * Synchronized because the recording thread adds calls while the test thread reads them.
         */
        static final List<String> calls = Collections.synchronizedList( new ArrayList<>() );
        
        /**
         * Collects every streamed chunk; writes lock it because they come from the recording
         * thread.
         */
        static final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        
        /**
         * Volatile so the test thread sees the bytes written on another thread.
         */
        static volatile byte[] encoded;
        
        @Implementation
        protected void onRecordData( byte[] datas, int length, byte[] offsets )
        {
            synchronized( streamed )
            {
                streamed.write( datas, 0, length );
            }
            calls.add( "data " + length );
        }
        
        @Implementation
        protected void changePcmDataToEncAmrAndSave( byte[] pcmData, int length, String savedPath )
        {
            encoded = Arrays.copyOf( pcmData, length );
            calls.add( "encode " + savedPath );
        }
        
        @Implementation
        protected void onRecordSave( String savedPath )
        {
            calls.add( "saved " + savedPath );
        }
        
        @Implementation
        protected void changeEncAmrToPcmAndSave( String amrFilePath, String savedPath ) throws IOException
        {
            // The decode only copies, so the .wav beside an encoded file holds the same bytes.
            Files.copy( new File( amrFilePath ).toPath(), new File( savedPath ).toPath() );
            calls.add( "decode " + amrFilePath );
        }
        
        @Implementation
        protected void onPlayEnd()
        {
            calls.add( "play end" );
        }
    }
    
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    /** The engine's GL thread, which has no Looper until the bridge's first use. */
    private final ExecutorService engine = Executors.newSingleThreadExecutor();
    
    @Before
    public void launchGame()
    {
        Robolectric.buildActivity( GameActivity.class ).create().start().resume();
        // Reset so no instance is left over from an earlier test.
        SimpleSpeechEngineJava.instance = null;
        NativeSpeechEngine.calls.clear();
        NativeSpeechEngine.streamed.reset();
    }
    
    @After
    public void stopEngine()
    {
        // Interrupts the engine thread so it doesn't outlive the test.
        engine.shutdownNow();
    }
    
    private <T> T onEngine( Callable<T> call ) throws Exception
    {
        // Blocks until the call finishes and rethrows any failure wrapped in an
        // ExecutionException.
        return engine.submit( call ).get();
    }
    
    private static void waitFor( String call ) throws InterruptedException
    {
        // Polls every 20 ms for up to 500 tries, about 10 s.
        for( int i = 0; i < 500 && !NativeSpeechEngine.calls.contains( call ); i++ )
        {
            Thread.sleep( 20 );
        }
        assertTrue( call + " in " + NativeSpeechEngine.calls, NativeSpeechEngine.calls.contains( call ) );
    }
    
    @Test
    public void aRecordingStreamsItsChunksThenIsEncodedAndSaved() throws Exception
    {
        ByteArrayOutputStream spoken = new ByteArrayOutputStream();
        ShadowAudioRecord.setSource( new ShadowAudioRecord.AudioRecordSource()
        {
            int reads = 0;
            
            @Override
            public int readInByteArray( byte[] data, int offset, int size, boolean isBlocking )
            {
                try
                {
                    // a device's pace: 512 bytes of 8 kHz 16-bit mono every 32 ms
                    Thread.sleep( 32 );
                }
                catch( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                }
                // three silent reads first
                Arrays.fill( data, offset, offset + size, (byte)( ++reads <= 3 ? 0 : reads ) );
                // Only the non-silent reads are kept as spoken, since the silent ones must not be
                // streamed.
                if( reads > 3 )
                {
                    spoken.write( data, offset, size );
                }
                return size;
            }
        } );
        String path = new File( folder.getRoot(), "take.amr" ).getPath();
        
        assertEquals( 0, (int)onEngine( () -> SimpleSpeechEngineJava.static_startRecord( path ) ) );
        // Waits for the first streamed chunk; the 100 ms after it lets about three more reads
        // through before the take ends.
        waitFor( "data 512" );
        Thread.sleep( 100 );
        assertEquals( 0, (int)onEngine( () -> SimpleSpeechEngineJava.static_endRecord( 1 ) ) );
        waitFor( "saved " + path );
        
        List<String> calls = new ArrayList<>( NativeSpeechEngine.calls );
        // Every read returns 512 bytes, so the spoken bytes divide into whole chunks.
        int chunks = spoken.size() / 512;
        assertTrue( chunks >= 2 );
        assertEquals( Collections.nCopies( chunks, "data 512" ), calls.subList( 0, chunks ) );
        // All data chunks come first, then the encode and the save of the same path.
        assertEquals( Arrays.asList( "encode " + path, "saved " + path ), calls.subList( chunks, calls.size() ) );
        assertArrayEquals( spoken.toByteArray(), NativeSpeechEngine.streamed.toByteArray() );
        // The encoder gets the same bytes that were streamed, with nothing from the silent reads.
        assertArrayEquals( spoken.toByteArray(), NativeSpeechEngine.encoded );
    }
    
    @Test
    public void aTakeStoppedAtOnceOrWhoseMicFailsEnds() throws Exception
    {
        AtomicInteger reads = new AtomicInteger();
        // Each read returns 512 bytes at first; later this is set to an error code.
        AtomicInteger result = new AtomicInteger( 512 );
        ShadowAudioRecord.setSource( new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray( byte[] data, int offset, int size, boolean isBlocking )
            {
                // silent, so nothing is streamed or kept
                reads.incrementAndGet();
                return result.get();
            }
        } );
        String path = new File( folder.getRoot(), "take.amr" ).getPath();
        
        // Start and end run in one engine call, so the end follows the start at once; the two
        // return values are added and not checked.
        onEngine( () -> SimpleSpeechEngineJava.static_startRecord( path ) + SimpleSpeechEngineJava.static_endRecord( 1 ) );
        assertTrue( stopsReading( reads ) );
        
        // A read that returns an error code must end the take with no call to end it.
        result.set( AudioRecord.ERROR_INVALID_OPERATION );
        onEngine( () -> SimpleSpeechEngineJava.static_startRecord( path ) );
        assertTrue( stopsReading( reads ) );
    }
    
    private static boolean stopsReading( AtomicInteger reads ) throws InterruptedException
    {
        // Gives the reading loop 300 ms to wind down, then checks that no read happens in the next
        // 200 ms.
        Thread.sleep( 300 );
        int before = reads.get();
        Thread.sleep( 200 );
        return reads.get() == before;
    }
    
    @Test
    public void playbackOfWavAndEncodedFilesEndsOrStops() throws Exception
    {
        // Every data source reports 500 ms, so idling for 600 ms lets each play run to its end.
        ShadowMediaPlayer.setMediaInfoProvider( dataSource -> new ShadowMediaPlayer.MediaInfo( 500, 0 ) );
        File wav = folder.newFile( "hello.wav" );
        File amr = folder.newFile( "hello.amr" );
        Files.write( amr.toPath(), new byte[] { 1, 2, 3 } );
        
        assertEquals( 0, (int)onEngine( () -> SimpleSpeechEngineJava.static_startPlay( wav.getPath() ) ) );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
        // A .wav plays as it is and reports its end through onPlayEnd.
        assertEquals( Arrays.asList( "play end" ), NativeSpeechEngine.calls );
        
        // another format is decoded to a .wav beside it once; the same path again stops it
        assertEquals( 0, (int)onEngine( () -> SimpleSpeechEngineJava.static_startPlay( amr.getPath() ) ) );
        // The first play of the .amr decodes it to its path plus ".wav".
        assertArrayEquals( new byte[] { 1, 2, 3 }, Files.readAllBytes( new File( amr.getPath() + ".wav" ).toPath() ) );
        assertEquals( 0, (int)onEngine( () -> SimpleSpeechEngineJava.static_startPlay( amr.getPath() ) ) );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
        // The stopped play adds no "play end"; only the decode is new.
        assertEquals( Arrays.asList( "play end", "decode " + amr.getPath() ), NativeSpeechEngine.calls );
        
        assertEquals( 0, (int)onEngine( () -> SimpleSpeechEngineJava.static_startPlay( amr.getPath() ) ) );
        assertEquals( 0, (int)onEngine( SimpleSpeechEngineJava::static_endPlay ) );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 600 ) );
        // Playing again with the .wav present decodes nothing, and endPlay, like the repeated
        // path, stops the play without onPlayEnd.
        assertEquals( 2, NativeSpeechEngine.calls.size() );
        
        onEngine( () -> {
            SimpleSpeechEngineJava.static_setPlayVolume( 0.5f );
            SimpleSpeechEngineJava.static_setRecordTimeLimit( 30 );
            return null;
        } );
        assertEquals( 0.5f, onEngine( SimpleSpeechEngineJava::static_getPlayVolume ), 0f );
        assertEquals( 30, (int)onEngine( SimpleSpeechEngineJava::static_getRecordTimeLimit ) );
        // Pause and restart of play and of record return -1; the permission request returns 0.
        assertEquals( Arrays.asList( -1, -1, -1, -1, 0 ),
                Arrays.asList( onEngine( SimpleSpeechEngineJava::static_pausePlay ), onEngine( SimpleSpeechEngineJava::static_restartPlay ),
                        onEngine( SimpleSpeechEngineJava::static_pauseRecord ), onEngine( SimpleSpeechEngineJava::static_restartRecord ),
                        onEngine( SimpleSpeechEngineJava::static_requestRecordPermission ) ) );
    }
    
    @Test
    public void pcmConversionRules()
    {
        // Each unsigned 8-bit byte b becomes the signed 16-bit little-endian sample (b - 128) <<
        // 8: 0x80 gives 0, 0xFF gives 0x7F00 and 0 gives 0x8000.
        assertArrayEquals( new byte[] { 0, 0, 0, 0x7F, 0, (byte)0x80 }, AudioRecorder.convert8To16( new byte[] { (byte)0x80, (byte)0xFF, 0 } ) );
        assertNull( AudioRecorder.convert8To16( new byte[ 0 ] ) );
        
        byte[] pcm = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // At 8000 Hz the same array comes back, not a copy.
        assertSame( pcm, AudioRecorder.resample( pcm, 8000 ) );
        // Output is at 8000 Hz: from 16000, every second 16-bit sample is kept, (1, 2) and (5, 6);
        // from 4000, each sample is written twice.
        assertArrayEquals( new byte[] { 1, 2, 5, 6 }, AudioRecorder.resample( pcm, 16000 ) );
        assertArrayEquals( new byte[] { 1, 2, 1, 2, 3, 4, 3, 4 }, AudioRecorder.resample( new byte[] { 1, 2, 3, 4 }, 4000 ) );
        assertNull( AudioRecorder.resample( pcm, 11025 ) );
        
        assertTrue( AudioRecorder.isSilent( new byte[] { 0, 0, 1 }, 2 ) );
        assertFalse( AudioRecorder.isSilent( new byte[] { 0, 0, 1 }, 9 ) );
    }
}
