/*
 * Timer body that DYNotificationService schedules. Each run reads the epoch second, ends
 * background mode 300 seconds after it began, and calls showDueNotifications at most once per 180
 * seconds.
 */
package com.welmerel.ninjia;

import android.util.Log;

import java.util.TimerTask;

class NotifyTimerTask extends TimerTask
{
    final DYNotificationService service;
    
    NotifyTimerTask( DYNotificationService svc )
    {
        service = svc;
    }
    
    @Override
    public void run()
    {
        int currSecond = (int)( System.currentTimeMillis() / 1000 );
        // 游戏在后台300秒超时处理
        if( service.inBackground && ( service.backgroundStartTime + 5 * 60 ) <= currSecond )
        {
            service.inBackground = false;
            
            Log.d( "System.out", "Background Run stop!" );
            
            service.backgroundStartTime = currSecond;
        }
        
        // 180秒检查一次推送消息
        if( service.lastNotifyTime + 60 * 3 <= currSecond )
        {
            // With a 60-second timer this runs about every third tick; lastNotifyTime starts at 0,
            // so the first run always checks.
            service.showDueNotifications( currSecond );
            service.lastNotifyTime = currSecond;
        }
        
        if( service.lastSyncTime + 5 * 60 <= currSecond )
        {
            service.lastSyncTime = currSecond;
        }
    }
}
