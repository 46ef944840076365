package com.welmerel.ninjia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part between GameActivity and DYNotificationService: hands each started intent
 * to the running service.
 */
final class ServiceIntents
{
    private static int startId = 0;
    
    /** Delivers the intents started since the last call; returns their start types. */
    static List<Integer> deliver( DYNotificationService service )
    {
        List<Integer> types = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for( Intent intent; ( intent = shadowOf( app ).getNextStartedService() ) != null; )
        {
            assertEquals( DYNotificationService.class.getName(), intent.getComponent().getClassName() );
            types.add( intent.getIntExtra( GameActivity.SERVICE_START_TYPE, -1 ) );
            service.onStartCommand( intent, 0, ++startId );
        }
        return types;
    }
}
