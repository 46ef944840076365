/*
 * Drives MyService under Robolectric by sending it start intents whose CommandType extra picks an
 * action, then checks the AudioClient it builds through that client's fields. Connect, type 0,
 * builds the client from the intent's extras; later commands switch its microphone and speaker,
 * and a second connect reuses the same client. The last test checks IpUtil.ipToLong on its own.
 */
package com.welmerel.mobile.audioclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith( RobolectricTestRunner.class )
public class MyServiceTest
{
    private static final long LOOPBACK = 127L << 24 | 1;
    
    /**
     * JUnit builds a new test instance for each test, so each test gets its own created service.
     */
    private final ServiceController<MyService> controller = Robolectric.buildService( MyService.class ).create();
    
    private int startId = 0;
    
    private void command( Intent intent )
    {
        // Each start gets a new, larger start id, as a running service would receive.
        controller.withIntent( intent ).startCommand( 0, ++startId );
    }
    
    private static Intent command( int type )
    {
        return new Intent( RuntimeEnvironment.getApplication(), MyService.class ).putExtra( "CommandType", type );
    }
    
    private static Intent connect( String hostIp, int channelId )
    {
        return command( 0 ).putExtra( "hostIp", hostIp ).putExtra( "hostPort", 7000 ).putExtra( "userName", "player" ).putExtra( "channelServerId", 11 )
                .putExtra( "gameServerId", 22 ).putExtra( "channelId", channelId ).putExtra( "passcord", "secret" );
    }
    
    @Test
    public void commandsDriveTheVoiceClientUntilTheServiceIsDestroyed() throws InterruptedException
    {
        MyService service = controller.get();
        // An intent with no CommandType, then mic-on before any connect, must both leave
        // audioClient null.
        command( new Intent( RuntimeEnvironment.getApplication(), MyService.class ) );
        command( command( 2 ) );
        assertNull( service.audioClient );
        
        command( connect( "127.0.0.1", 33 ) );
        AudioClient client = service.audioClient;
        assertTrue( client.initialized );
        assertSame( service, ( (ServiceClientCallback)client.callback ).service );
        assertEquals( LOOPBACK, client.ip );
        assertEquals( 7000, client.port );
        assertEquals( "player", client.userName );
        assertEquals( 11, client.channelServerId );
        assertEquals( 22, client.gameServerId );
        assertEquals( 33, client.channelId );
        assertEquals( "secret", client.passcode );
        
        command( command( 2 ) );
        assertTrue( client.micEnabled );
        command( command( 6 ) );
        assertTrue( client.speakerEnabled );
        command( command( 3 ) );
        assertFalse( client.micEnabled );
        command( command( 7 ) );
        assertFalse( client.speakerEnabled );
        assertTrue( MyService.createCount > 0 && MyService.commandCount >= 6 );
        
        assertSame( service, ( (LocalBinder)service.onBind( command( 0 ) ) ).service );
        
        controller.destroy();
        // Destroy sets MyService's static counters back to 0.
        assertEquals( 0, MyService.createCount );
        assertEquals( 0, MyService.commandCount );
        // The client is released off the test thread, so this polls every 20 ms for up to 500
        // tries, about 10 s.
        for( int i = 0; i < 500 && !client.released; i++ )
        {
            Thread.sleep( 20 );
        }
        assertTrue( client.released );
    }
    
    @Test
    public void aSecondConnectReconnectsTheSameClient()
    {
        command( connect( "127.0.0.1", 33 ) );
        AudioClient client = controller.get().audioClient;
        command( connect( "127.0.0.2", 44 ) );
        assertSame( client, controller.get().audioClient );
        assertEquals( 2, client.connectCount );
        assertEquals( LOOPBACK + 1, client.ip );
        assertEquals( 44, client.channelId );
    }
    
    @Test
    public void ipToLong()
    {
        // Whitespace around the address is ignored; three octets, an empty octet or null all give
        // 0.
        assertEquals( LOOPBACK, IpUtil.ipToLong( " 127.0.0.1\n" ) );
        assertEquals( 0L, IpUtil.ipToLong( "127.0.1" ) );
        assertEquals( 0L, IpUtil.ipToLong( "127..0.1" ) );
        assertEquals( 0L, IpUtil.ipToLong( null ) );
    }
}
