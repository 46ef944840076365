/*
 * Checks that a share result given to ShareWrapper reaches nativeOnShareResult. The native method
 * is replaced by a Robolectric shadow that records each call as one line of class name, code and
 * message.
 */
package com.welmerel.plugin;

import static org.junit.Assert.assertEquals;

import com.welmerel.ninjia.GameActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = ShareWrapperTest.NativeShareWrapper.class )
public class ShareWrapperTest
{
    /** The engine's C++ side: records the calls. */
    @Implements( ShareWrapper.class )
    public static class NativeShareWrapper
    {
        /**
         * Never cleared; the single test expects exactly one entry.
         */
        static final List<String> calls = new ArrayList<>();
        
        @Implementation
        protected static void nativeOnShareResult( String className, int code, String msg )
        {
            calls.add( className + " " + code + " " + msg );
        }
    }
    
    /** A share plug-in, as the engine's loader hands it in. */
    static class TestShare implements InterfaceShare
    {
    }
    
    @Test
    public void aShareResultReachesTheEngineWithThePluginsSlashName()
    {
        // The game is launched first, as on a device, where GameActivity hands PluginWrapper its
        // context and view.
        Robolectric.buildActivity( GameActivity.class ).create().start().resume();
        ShareWrapper.onShareResult( new TestShare(), 2, "shared" );
        // The class name is written with slashes for dots, and the nested class keeps its $.
        assertEquals( Arrays.asList( "com/welmerel/plugin/ShareWrapperTest$TestShare 2 shared" ), NativeShareWrapper.calls );
    }
}
