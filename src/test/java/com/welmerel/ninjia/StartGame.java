/*
 * Brings GameActivity up through create, start and resume, and prints its title and the class of
 * its content view, then pauses, stops and destroys it. After each step it prints the
 * DYNotificationService starts that step sent, naming each start type through START_TYPES.
 */
package com.welmerel.ninjia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The example start, not a test: Robolectric plays Android and launches the game as the launcher
 * would. Run it with: mvn -q test -Dtest=StartGame
 */
@RunWith( RobolectricTestRunner.class )
public class StartGame
{
    /** DYNotificationService's start types, by value. */
    private static final String[] START_TYPES = { "init", "start from game", "add message", "destroy", "remove message", "remove all",
            "background", "foreground" };
    
    @Test
    public void start()
    {
        ActivityController<GameActivity> controller = Robolectric.buildActivity( GameActivity.class ).create().start().resume();
        GameActivity activity = controller.get();
        ShadowApplication app = shadowOf( (Application)RuntimeEnvironment.getApplication() );
        
        System.out.println( "GameActivity up: " + activity.getTitle() );
        ViewGroup content = activity.findViewById( android.R.id.content );
        System.out.println( "content view: " + content.getChildAt( 0 ).getClass().getName() );
        printServiceIntents( "create, start, resume", app );
        
        // Pause alone sends the background start.
        controller.pause();
        printServiceIntents( "pause", app );
        controller.stop().destroy();
        printServiceIntents( "stop, destroy", app );
    }
    
    private static void printServiceIntents( String step, ShadowApplication app )
    {
        // getNextStartedService removes each intent it returns, so each step prints only the
        // starts sent since the previous step.
        for( Intent intent; ( intent = app.getNextStartedService() ) != null; )
        {
            // The start type indexes START_TYPES; an intent without one defaults to 0 and prints
            // as "init".
            System.out.println( step + " -> " + intent.getComponent().getShortClassName() + " "
                    + START_TYPES[ intent.getIntExtra( GameActivity.SERVICE_START_TYPE, 0 ) ] );
        }
    }
}
