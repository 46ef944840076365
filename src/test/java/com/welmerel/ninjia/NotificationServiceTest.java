/*
 * Checks DYNotificationService's local notifications end to end. The game's static calls start the
 * service with intents, ServiceIntents hands those to a service instance, and the test then calls
 * showDueNotifications with chosen times in seconds instead of waiting for the service's timer.
 * Messages are kept per tag in the "DY_pref_name" preferences, and the status bar is read through
 * Robolectric's notification manager shadow. Due messages are posted only while the game is in the
 * background; repeating ones get a new due time and one-shot ones are dropped.
 */
package com.welmerel.ninjia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.duoyiengine.extend.NotificationMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith( RobolectricTestRunner.class )
public class NotificationServiceTest
{
    private ActivityController<GameActivity> game;
    
    private DYNotificationService service;
    
    private SharedPreferences prefs;
    
    private ShadowNotificationManager statusBar;
    
    /**
     * Seconds since the epoch, read after launch; the tests count due times from it.
     */
    private int now;
    
    @Before
    public void launchGame()
    {
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences( "DY_pref_name", Context.MODE_PRIVATE );
        statusBar = shadowOf( (NotificationManager)app.getSystemService( Context.NOTIFICATION_SERVICE ) );
        game = Robolectric.buildActivity( GameActivity.class ).create().start().resume();
        service = Robolectric.buildService( DYNotificationService.class ).create().get();
        // Drains the game's launch starts, so later deliveries hold only what each test causes.
        ServiceIntents.deliver( service );
        now = (int)( System.currentTimeMillis() / 1000 );
    }
    
    private void add( int delay, int repeat, String title, String msg, int tag )
    {
        // false and an empty string are passed for the two options these tests leave unused.
        GameActivity.addLocalNotification( delay, repeat, title, msg, false, "", tag );
        ServiceIntents.deliver( service );
    }
    
    private void toBackground()
    {
        game.pause();
        ServiceIntents.deliver( service );
    }
    
    /** The second of the game's call may tick over after now is read. */
    private void assertDueAround( long expected, int tag )
    {
        long time = Long.parseLong( prefs.getString( "notify_time_" + tag, "0" ) );
        assertTrue( time + " for " + expected, time == expected || time == expected + 1 );
    }
    
    private String shownText( int tag )
    {
        return statusBar.getNotification( tag ).extras.getCharSequence( Notification.EXTRA_TEXT ).toString();
    }
    
    @Test
    public void aMessageAddedByTheGameIsShownWhenDueInTheBackground()
    {
        add( 600, 0, "Energy", "Your energy is full", 7 );
        toBackground();
        
        // The message is due at now + 600 or 601: 599 is before either time and 602 is after both.
        service.showDueNotifications( now + 599 );
        assertEquals( 0, statusBar.size() );
        service.showDueNotifications( now + 602 );
        Notification shown = statusBar.getNotification( 7 );
        assertEquals( "Energy", shown.extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
        assertEquals( "Your energy is full", shownText( 7 ) );
        assertEquals( "Your energy is full", shown.tickerText.toString() );
        assertEquals( R.drawable.icon, shown.getSmallIcon().getResId() );
        assertEquals( GameActivity.class.getName(), shadowOf( shown.contentIntent ).getSavedIntent().getComponent().getClassName() );
    }
    
    @Test
    public void addKeepsOneEntryPerTagInThePreferences()
    {
        add( 600, 3, "A", "first", 7 );
        add( 900, 0, "B", "other", 12 );
        assertEquals( "A", prefs.getString( "notify_title_7", null ) );
        assertEquals( "first", prefs.getString( "notify_msg_7", null ) );
        assertDueAround( now + 600, 7 );
        assertEquals( "3", prefs.getString( "notify_repeat_7", null ) );
        // The tag list joins tags with "_" in the order they were added.
        assertEquals( "7_12", prefs.getString( "notify_all_tags", null ) );
        
        add( 60, 0, "C", "second", 7 );
        assertEquals( "second", prefs.getString( "notify_msg_7", null ) );
        // Adding tag 7 again replaces its entry and moves it to the end of the list.
        assertEquals( "12_7", prefs.getString( "notify_all_tags", null ) );
        toBackground();
        service.showDueNotifications( now + 62 );
        assertEquals( "second", shownText( 7 ) );
        // Only tag 7, due at now + 60, is shown; tag 12 is not due until now + 900.
        assertEquals( 1, statusBar.size() );
    }
    
    @Test
    public void dueMessagesRepeatOrAreDroppedWhetherOrNotTheGameIsInFront()
    {
        add( 60, 3, "Daily", "daily", 1 );
        add( 60, 0, "Once", "once", 2 );
        
        // in front: nothing is posted, but the schedule still advances
        int check = now + 62;
        service.showDueNotifications( check );
        assertEquals( 0, statusBar.size() );
        // Repeat 3 gives a daily step: the next due time is the check time plus 86400, not the old
        // due time plus 86400.
        assertEquals( String.valueOf( check + 86400L ), prefs.getString( "notify_time_1", null ) );
        // A one-shot message is removed once it is due, even though nothing was shown.
        assertNull( prefs.getString( "notify_msg_2", null ) );
        
        toBackground();
        service.showDueNotifications( check + 86400 );
        // A time equal to the due time doesn't show the message; it shows only once the time is
        // past it.
        assertEquals( 0, statusBar.size() );
        service.showDueNotifications( check + 86401 );
        assertEquals( 1, statusBar.size() );
        assertEquals( "daily", shownText( 1 ) );
        // After showing, the next due time again counts from the check: check + 86401 + 86400.
        assertEquals( String.valueOf( check + 2 * 86400L + 1 ), prefs.getString( "notify_time_1", null ) );
    }
    
    @Test
    public void removeOneTagOrAll()
    {
        add( 60, 4, "Hourly", "hourly", 1 );
        add( 600, 0, "Later", "later", 2 );
        toBackground();
        service.showDueNotifications( now + 62 );
        assertNotNull( statusBar.getNotification( 1 ) );
        
        GameActivity.removeLocalNotification( 1 );
        ServiceIntents.deliver( service );
        // Removing a tag also takes its notification off the status bar and its entry out of the
        // preferences.
        assertNull( statusBar.getNotification( 1 ) );
        assertNull( prefs.getString( "notify_msg_1", null ) );
        // Tag 1 would have come due again an hour after now + 62; one second past that, only tag 2
        // shows.
        service.showDueNotifications( now + 62 + 3601 );
        assertEquals( 1, statusBar.size() );
        assertEquals( "later", shownText( 2 ) );
        
        add( 60, 0, "Again", "again", 3 );
        GameActivity.removeAllLocalNotifications();
        ServiceIntents.deliver( service );
        // Removing all leaves the tag list empty rather than deleting the key.
        assertEquals( "", prefs.getString( "notify_all_tags", null ) );
        assertNull( prefs.getString( "notify_msg_3", null ) );
        service.showDueNotifications( now + 100000 );
        assertNull( statusBar.getNotification( 3 ) );
    }
    
    /** Holds each message it shows for a moment, as a slow status bar would. */
    public static class SlowStatusBar extends DYNotificationService
    {
        final CountDownLatch showing = new CountDownLatch( 1 );
        
        @Override
        public void showNotification( NotificationMessage notifMsg )
        {
            // Counts down before pausing, so the test thread acts while showNotification is still
            // in progress.
            showing.countDown();
            LockSupport.parkNanos( 200_000_000L );
            super.showNotification( notifMsg );
        }
    }
    
    @Test
    public void theGameClearsTheListWhileTheTimerShowsIt() throws InterruptedException
    {
        SlowStatusBar slow = Robolectric.buildService( SlowStatusBar.class ).create().get();
        add( 60, 0, "A", "a", 1 );
        add( 60, 0, "B", "b", 2 );
        toBackground();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Showing runs on its own thread, as the service's timer would run it.
        Thread timer = new Thread( () -> slow.showDueNotifications( now + 62 ) );
        timer.setUncaughtExceptionHandler( ( thread, e ) -> failure.set( e ) );
        timer.start();
        // The adds were delivered to service, not slow, so slow reaches showNotification only
        // through state the two instances share.
        slow.showing.await();
        GameActivity.removeAllLocalNotifications();
        ServiceIntents.deliver( slow );
        timer.join();
        // Clearing the list must not make the showing thread throw.
        assertNull( failure.get() );
    }
    
    @Test
    public void destroyingTheServiceStopsItsTimer() throws InterruptedException
    {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<DYNotificationService> other = Robolectric.buildService( DYNotificationService.class ).create();
        // The threads present after the service is created, minus those present before, leave only
        // its timer; java.util.Timer names its threads "Timer-" plus a number.
        Set<Thread> timers = new HashSet<>( Thread.getAllStackTraces().keySet() );
        timers.removeAll( before );
        timers.removeIf( thread -> !thread.getName().startsWith( "Timer-" ) );
        assertEquals( 1, timers.size() );
        other.destroy();
        Thread timer = timers.iterator().next();
        // Destroy must end the timer thread; the thread gets two seconds to exit.
        timer.join( 2000 );
        assertFalse( timer.isAlive() );
    }
    
    @Test
    public void aNewServiceRestoresTheMessagesFromThePreferences()
    {
        add( 600, 3, "Kept", "kept", 5 );
        // left by an earlier process: tag 9 in full, a tag that is not an int, tag 11 with no message
        prefs.edit().putString( "notify_all_tags", "5_x_9_11" ).putString( "notify_title_9", "Stored" ).putString( "notify_msg_9", "stored" )
                .putString( "notify_time_9", String.valueOf( now + 300 ) ).putString( "notify_title_11", "no message" ).commit();
        
        // the process restarts: the next service instance rebuilds the list
        DYNotificationService restarted = Robolectric.buildService( DYNotificationService.class ).create().get();
        toBackground();
        // Tag 5 is due at now + 600 or 601 and tag 9 at now + 300, so both are past at now + 602.
        restarted.showDueNotifications( now + 602 );
        // Only tags 5 and 9 show: "x" is not a number and tag 11 has no message, so both are
        // skipped.
        assertEquals( 2, statusBar.size() );
        assertEquals( "kept", shownText( 5 ) );
        assertEquals( "stored", shownText( 9 ) );
    }
}
