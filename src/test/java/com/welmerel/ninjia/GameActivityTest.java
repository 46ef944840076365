/*
 * Launches GameActivity under Robolectric and checks what the engine relies on: the GL view as
 * content, the starts sent to DYNotificationService on each lifecycle step, the one-time
 * home-screen shortcut, the project strings, copying bundled assets to the resource path, and the
 * download queue. Engine calls run on a separate thread that is joined before anything is checked,
 * and work posted to the main looper is flushed with idle().
 */
package com.welmerel.ninjia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.duoyiengine.lib.Cocos2dxGLSurfaceView;
import org.duoyiengine.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import speechserver.SpeechFileServer;

@RunWith( RobolectricTestRunner.class )
public class GameActivityTest
{
    /**
     * Create, start and resume, as the launcher would bring the game up.
     */
    private static ActivityController<GameActivity> launch()
    {
        return Robolectric.buildActivity( GameActivity.class ).create().start().resume();
    }
    
    /** The engine calls GameActivity's statics from its GL thread. */
    private static void onEngineThread( Runnable call ) throws InterruptedException
    {
        // Joining makes the call finish before the test checks its effects, while still running it
        // off the main thread.
        Thread engine = new Thread( call );
        engine.start();
        engine.join();
    }
    
    @Test
    public void startsWithTheEngineViewAndTellsTheServiceEachLifecycleStep()
    {
        ActivityController<GameActivity> controller = launch();
        ViewGroup content = controller.get().findViewById( android.R.id.content );
        assertTrue( content.getChildAt( 0 ) instanceof Cocos2dxGLSurfaceView );
        
        DYNotificationService service = Robolectric.buildService( DYNotificationService.class ).create().get();
        // Launch sends two starts, from-game then foreground; deliver runs them through the
        // service and returns their types in order.
        assertEquals( Arrays.asList( GameActivity.SERVICE_START_FROM_GAME, GameActivity.SERVICE_ACTIVITY_FOREGROUND ), ServiceIntents.deliver( service ) );
        assertFalse( service.inBackground );
        
        controller.pause();
        assertEquals( Arrays.asList( GameActivity.SERVICE_ACTIVITY_BACKGROUND ), ServiceIntents.deliver( service ) );
        assertTrue( service.inBackground );
        
        controller.resume();
        assertEquals( Arrays.asList( GameActivity.SERVICE_ACTIVITY_FOREGROUND ), ServiceIntents.deliver( service ) );
        assertFalse( service.inBackground );
        
        controller.pause().stop().destroy();
        // Pause reports background each time, so a full shutdown sends background before the
        // destroy start.
        assertEquals( Arrays.asList( GameActivity.SERVICE_ACTIVITY_BACKGROUND, GameActivity.SERVICE_DESTORY_ACTIVITY ), ServiceIntents.deliver( service ) );
        assertTrue( service.inBackground );
    }
    
    @Test
    public void theShortcutIsRequestedOnce() throws InterruptedException
    {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        onEngineThread( GameActivity::createShortCut );
        // The request is posted to the main looper; idling runs it before the broadcasts are read.
        shadowOf( Looper.getMainLooper() ).idle();
        
        List<Intent> broadcasts = shadowOf( app ).getBroadcastIntents();
        assertEquals( 1, broadcasts.size() );
        Intent shortcut = broadcasts.get( 0 );
        assertEquals( "com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction() );
        assertEquals( "Ninjia", shortcut.getStringExtra( Intent.EXTRA_SHORTCUT_NAME ) );
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE );
        assertEquals( app.getResources().getResourceName( R.drawable.icon ), icon.resourceName );
        Intent launcher = shortcut.getParcelableExtra( Intent.EXTRA_SHORTCUT_INTENT );
        assertEquals( GameActivity.class.getName(), launcher.getComponent().getClassName() );
        // The request stores "true" under this key, and that makes the second call below send
        // nothing, so the broadcast count stays at 1.
        assertEquals( "true", Cocos2dxHelper.getStringForKey( "short_cut_ninjia", "" ) );
        
        onEngineThread( GameActivity::createShortCut );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 1, shadowOf( app ).getBroadcastIntents().size() );
    }
    
    @Test
    public void projectStrings()
    {
        launch();
        assertEquals( "Ninjia", GameActivity.getProjectString( 0 ) );
        assertEquals( "Copying game resources…", GameActivity.getProjectString( 1 ) );
        assertEquals( "Restoring game resources…", GameActivity.getProjectString( 2 ) );
        // An index with no string gives an empty string.
        assertEquals( "", GameActivity.getProjectString( 3 ) );
    }
    
    @Test
    public void bundledResourcesAreCopiedToTheWorkPathUntilNoneIsMissing() throws IOException
    {
        launch();
        assertTrue( GameActivity.checkNeedCopyAssets() );
        
        Path bundled = Paths.get( "src/main/assets/Resources" );
        List<Path> files;
        try( Stream<Path> walk = Files.walk( bundled ) )
        {
            files = walk.filter( Files::isRegularFile ).collect( Collectors.toList() );
        }
        // copyAssetsToDir returns the number of bytes it copied, so the sum of the bundled files'
        // sizes must match it exactly.
        long size = 0;
        for( Path file : files )
        {
            size += Files.size( file );
        }
        assertEquals( size, GameActivity.copyAssetsToDir( Cocos2dxHelper.sResourcePath ) );
        for( Path file : files )
        {
            // Each copy keeps its path relative to the bundled root, under the resource path.
            assertArrayEquals( Files.readAllBytes( file ), Files.readAllBytes( Paths.get( Cocos2dxHelper.sResourcePath, bundled.relativize( file ).toString() ) ) );
        }
        assertFalse( GameActivity.checkNeedCopyAssets() );
        
        // Deleting one copied file, Res/Res.pak, is enough to make a copy needed again.
        assertTrue( new File( Cocos2dxHelper.sResourcePath, "Res/Res.pak" ).delete() );
        assertTrue( GameActivity.checkNeedCopyAssets() );
    }
    
    @Test
    public void theDownloadQueueFetchesEachFileAndKeepsAnExistingOneUnlessForced() throws Exception
    {
        launch();
        File dir = new File( RuntimeEnvironment.getApplication().getCacheDir(), "downloads" );
        try( SpeechFileServer server = new SpeechFileServer() )
        {
            byte[] first = "first file".getBytes( StandardCharsets.UTF_8 );
            byte[] second = "second file".getBytes( StandardCharsets.UTF_8 );
            // Two URLs served by the local test server, one for each payload.
            String[] list = { server.url() + server.store( first ), server.url() + server.store( second ) };
            // The queue names its files voice1 and voice2 in list order.
            File firstFile = new File( dir, "voice1" );
            File secondFile = new File( dir, "voice2" );
            
            download( list, dir, false, secondFile, second );
            // The first file is checked right after the last one arrives, so the test relies on
            // the queue having written it first.
            assertArrayEquals( first, Files.readAllBytes( firstFile.toPath() ) );
            assertArrayEquals( second, Files.readAllBytes( secondFile.toPath() ) );
            
            Files.write( firstFile.toPath(), "local".getBytes( StandardCharsets.UTF_8 ) );
            // Without force an existing file is kept, but the deleted last file is fetched again.
            download( list, dir, false, secondFile, second );
            assertEquals( "local", new String( Files.readAllBytes( firstFile.toPath() ), StandardCharsets.UTF_8 ) );
            // With force the first file is fetched again and replaces the local bytes.
            download( list, dir, true, secondFile, second );
            assertArrayEquals( first, Files.readAllBytes( firstFile.toPath() ) );
        }
    }
    
    /** Starts the queue and waits for its last file to arrive whole. */
    private static void download( String[] list, File dir, boolean isForce, File last, byte[] lastBytes ) throws Exception
    {
        // Deleting the last file first makes the wait below see a fresh download, not the previous
        // one.
        last.delete();
        // The queue works in the background, so the call returns before the files are written, and
        // the loop below waits for them.
        onEngineThread( () -> GameActivity.downloadByQueueBackground( list, dir.getPath(), isForce, "onError", "onFinish", "onProgress", "onAllFinish", "",
                new String[ 0 ] ) );
        // Polls every 50 ms for up to 200 tries, about 10 s, until the last file exists with all
        // of the expected bytes, since a partly written file would also exist.
        for( int i = 0; i < 200 && !( last.exists() && Arrays.equals( lastBytes, Files.readAllBytes( last.toPath() ) ) ); i++ )
        {
            Thread.sleep( 50 );
        }
        assertArrayEquals( lastBytes, Files.readAllBytes( last.toPath() ) );
    }
}
