package com.welmerel.ninjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.util.Arrays;

import org.duoyiengine.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith( RobolectricTestRunner.class )
public class GameActivityTest
{
    @Test
    public void startsWithTheEngineViewAndTellsTheServiceEachLifecycleStep()
    {
        ActivityController<GameActivity> controller = Robolectric.buildActivity( GameActivity.class ).create().start().resume();
        ViewGroup content = controller.get().findViewById( android.R.id.content );
        assertTrue( content.getChildAt( 0 ) instanceof Cocos2dxGLSurfaceView );
        
        DYNotificationService service = Robolectric.buildService( DYNotificationService.class ).create().get();
        assertEquals( Arrays.asList( GameActivity.SERVICE_START_FROM_GAME, GameActivity.SERVICE_ACTIVITY_FOREGROUND ), ServiceIntents.deliver( service ) );
        assertFalse( service.inBackground );
        
        controller.pause();
        assertEquals( Arrays.asList( GameActivity.SERVICE_ACTIVITY_BACKGROUND ), ServiceIntents.deliver( service ) );
        assertTrue( service.inBackground );
        
        controller.resume();
        assertEquals( Arrays.asList( GameActivity.SERVICE_ACTIVITY_FOREGROUND ), ServiceIntents.deliver( service ) );
        assertFalse( service.inBackground );
        
        controller.pause().stop().destroy();
        assertEquals( Arrays.asList( GameActivity.SERVICE_ACTIVITY_BACKGROUND, GameActivity.SERVICE_DESTORY_ACTIVITY ), ServiceIntents.deliver( service ) );
        assertTrue( service.inBackground );
    }
}
