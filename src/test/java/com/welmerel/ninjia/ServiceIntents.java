/*
 * Drains the start-service intents Robolectric has recorded for the application and runs each one
 * through the given service's onStartCommand, after a round trip through a Parcel. The returned
 * start types let tests check which steps GameActivity reported and in what order.
 */
package com.welmerel.ninjia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part between GameActivity and DYNotificationService: hands each started intent
 * to the running service.
 */
final class ServiceIntents
{
    /**
     * Counts across every call and service, so each start gets a new, larger id.
     */
    private static int startId = 0;
    
    /** Delivers the intents started since the last call; returns their start types. */
    static List<Integer> deliver( DYNotificationService service )
    {
        List<Integer> types = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for( Intent intent; ( intent = shadowOf( app ).getNextStartedService() ) != null; )
        {
            assertEquals( DYNotificationService.class.getName(), intent.getComponent().getClassName() );
            // -1 marks an intent with no start type.
            types.add( intent.getIntExtra( GameActivity.SERVICE_START_TYPE, -1 ) );
            // through a Parcel, as the intent crosses to the service
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel( parcel, 0 );
            parcel.setDataPosition( 0 );
            service.onStartCommand( Intent.CREATOR.createFromParcel( parcel ), 0, ++startId );
            parcel.recycle();
        }
        return types;
    }
}
