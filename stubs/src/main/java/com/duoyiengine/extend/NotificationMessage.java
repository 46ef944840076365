/*
 * Stand-in for the engine's local-notification record (com.duoyiengine.extend, not served by any
 * registry). It travels in an intent, so it is Serializable.
 */
package com.duoyiengine.extend;

import java.io.Serializable;

public class NotificationMessage implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public String title;
    
    public String message;
    
    public String soundPath;
    
    /** Epoch seconds at which the message is due. */
    public long time;
    
    public int repeat;
    
    public int tag;
    
    public boolean playSound;
    
    public NotificationMessage()
    {
    }
    
    public NotificationMessage( String title, String message, long time, int repeat, boolean playSound, String soundPath, int tag )
    {
        this.title = title;
        this.message = message;
        this.time = time;
        this.repeat = repeat;
        this.playSound = playSound;
        this.soundPath = soundPath;
        this.tag = tag;
    }
}
