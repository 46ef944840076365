/*
 * Android service that controls one audio client through start commands read from the intent's
 * CommandType extra. Command 0 creates and initializes the client if none exists, reads host, user
 * and channel settings from the extras, and connects. Commands 2 and 3 switch the microphone on
 * and off, and 6 and 7 do the same for the speaker. Binding returns a LocalBinder that holds this
 * service, and onDestroy releases the client on a ClientStopThread.
 */
package com.welmerel.mobile.audioclient;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service
{
    private Binder binder = new LocalBinder(this);
    
    static String logTag = "MyService";
    
    /**
     * Created by the first command 0 and read by ClientStopThread; it stays null until then.
     */
    AudioClient audioClient = null;
    
    /**
     * Counts onCreate calls and is only logged; onDestroy resets it, as it does commandCount.
     */
    static int createCount = 0;
    
    static int commandCount = 0;
    
    private String hostIp;
    
    private int    hostPort;
    
    private String userName;
    
    private int channelServerId;
    
    private int gameServerId;
    
    private int channelId;
    
    private String passcord;
    
    @Override
    public void onCreate()
    {
        
        MyService.createCount++;
        
        Log.e(MyService.logTag, "MyService onCreate " + MyService.createCount);
        
        super.onCreate();
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        
        return binder;
    }
    
    private void startRealTimeVoice()
    {
        Log.e(MyService.logTag, "initData startRealTimeVoice hostIp :" + hostIp + " hostPort:" + hostPort + " userName:" + userName + " channelServerId:"
                + channelServerId + " gameServerId:" + gameServerId + " channelId:" + channelId);
        // Relies on readIntentExtras having filled the fields first; an address IpUtil cannot
        // parse is passed as 0.
        audioClient.connect(IpUtil.ipToLong(hostIp), hostPort, 0, userName, channelServerId, gameServerId, channelId, passcord);
    }
    
    private void readIntentExtras(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        // Missing keys leave the strings null and the ints 0, the Bundle getters' defaults.
        hostIp = bundle.getString("hostIp");
        hostPort = bundle.getInt("hostPort");
        userName = bundle.getString("userName");
        channelServerId = bundle.getInt("channelServerId");
        gameServerId = bundle.getInt("gameServerId");
        channelId = bundle.getInt("channelId");
        passcord = bundle.getString("passcord");
        
        Log.e(MyService.logTag, "hostIp :" + hostIp + " hostPort:" + hostPort + " userName:" + userName + " channelServerId:" + channelServerId + " gameServerId:"
                + gameServerId + " channelId:" + channelId);
        
    }
    
    @Override
    public void onDestroy()
    {
        Log.e(MyService.logTag, "MyService onDestroy");
        MyService.createCount = 0;
        MyService.commandCount = 0;
        
        super.onDestroy();
        
        // Release runs on a new thread started after super.onDestroy, so this method returns
        // without waiting for it.
        new ClientStopThread(this).start();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        MyService.commandCount++;
        Log.e(MyService.logTag, "MyService onStartCommand " + MyService.commandCount);
        
        // A missing CommandType yields -1, which the guard below drops when no client exists and
        // the switch otherwise ignores.
        int command = intent.getIntExtra("CommandType", -1);
        
        Log.e(MyService.logTag, "MyService onStartCommand 2 " + command);
        
        // Before the first command 0 there is no client, so any other command is ignored.
        if (audioClient == null && command != 0)
        {
            return START_NOT_STICKY;
        }
        
        switch (command)
        {
            case 0:
                ///开启消息    
                initClient();
                // A repeated command 0 keeps the existing client but rereads the extras and calls
                // connect again.
                readIntentExtras(intent);
                startRealTimeVoice();
                break;
            case 2:
                audioClient.setMicEnabled(true);
                break;
            case 3:
                audioClient.setMicEnabled(false);
                break;
            case 6:
                audioClient.setSpeakerEnabled(true);
                break;
            case 7:
                audioClient.setSpeakerEnabled(false);
                break;
            default:
                break;
        }
        
        // START_NOT_STICKY asks the system not to recreate the service after killing it unless
        // start intents are pending.
        return START_NOT_STICKY;
    }
    
    private void initClient()
    {
        if (audioClient != null)
        {
            Log.e(MyService.logTag, "initClient 0");
            return;
        }
        Log.e(MyService.logTag, "initClient 1");
        
        // Construct, init, then attach the callback; the early return above keeps this service to
        // a single client.
        audioClient = new AudioClient(this);
        audioClient.init();
        audioClient.setCallback(new ServiceClientCallback(this));
    }
    
}
