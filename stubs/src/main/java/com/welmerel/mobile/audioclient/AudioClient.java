/*
 * Stand-in for the real-time voice engine's client (its library and voice server are not
 * rebuilt). It keeps and logs what it is given and sends no audio.
 */
package com.welmerel.mobile.audioclient;

import android.content.Context;
import android.util.Log;

public class AudioClient
{
    static final String TAG = "AudioClient";
    
    boolean initialized;
    
    ClientCallback callback;
    
    /** The last connection asked for, and how many were asked for. */
    long ip;
    
    int port;
    
    String userName;
    
    int channelServerId;
    
    int gameServerId;
    
    int channelId;
    
    String passcode;
    
    int connectCount;
    
    boolean micEnabled;
    
    boolean speakerEnabled;
    
    boolean released;
    
    public AudioClient( Context context )
    {
    }
    
    public void init()
    {
        initialized = true;
        Log.d( TAG, "init" );
    }
    
    public void setCallback( ClientCallback callback )
    {
        this.callback = callback;
    }
    
    public void connect( long ip, int port, int third, String userName, int channelServerId, int gameServerId, int channelId, String passcode )
    {
        this.ip = ip;
        this.port = port;
        this.userName = userName;
        this.channelServerId = channelServerId;
        this.gameServerId = gameServerId;
        this.channelId = channelId;
        this.passcode = passcode;
        connectCount++;
        Log.d( TAG, "connect " + ip + ":" + port + " " + userName + " " + channelServerId + "/" + gameServerId + "/" + channelId );
    }
    
    public void setMicEnabled( boolean enabled )
    {
        micEnabled = enabled;
        Log.d( TAG, "mic " + enabled );
    }
    
    public void setSpeakerEnabled( boolean enabled )
    {
        speakerEnabled = enabled;
        Log.d( TAG, "speaker " + enabled );
    }
    
    public void release()
    {
        released = true;
        Log.d( TAG, "release" );
    }
}
