/*
 * Background service that keeps pending local notifications across app restarts and posts them
 * when they fall due. Each message is stored in the SharedPreferences file DY_pref_name under
 * notify_title_, notify_msg_, notify_time_ and notify_repeat_ keys suffixed with its tag. A
 * separate key, notify_all_tags, holds the tags joined by underscores, and onCreate rebuilds the
 * in-memory list from these keys. GameActivity drives the service with start intents whose
 * startType extra selects an action in onStart. A Timer repeatedly runs NotifyTimerTask, which
 * calls showDueNotifications to post overdue messages and then reschedule repeating ones or drop
 * one-shot ones.
 */
package com.welmerel.ninjia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.duoyiengine.extend.NotificationMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.duoyiengine.lib.Cocos2dxActivity;

public class DYNotificationService extends Service
{
    /**
     * The list is static, so every instance of the service shares it. It is touched both from
     * onStart on the main thread and from the Timer thread, so both hold the service's lock.
     */
    private static List<NotificationMessage> notifications = new ArrayList<NotificationMessage>();
    
    /**
     * At most one Timer is live: scheduleTimer cancels the previous one before creating its
     * replacement.
     */
    private Timer timer = null;
    
    /**
     * Epoch second of the last due-check, written by NotifyTimerTask; its starting value of 0
     * makes the first tick check at once.
     */
    int lastNotifyTime = 0;
    
    /**
     * Epoch second that NotifyTimerTask advances at most once per 300 seconds.
     */
    int lastSyncTime = 0;
    
    /**
     * Set when the activity is destroyed or paused and cleared on resume; NotifyTimerTask also
     * clears it 300 seconds after backgroundStartTime.
     */
    boolean inBackground = false;
    
    /**
     * Epoch second when background mode began; set to 0 by a foreground start.
     */
    int backgroundStartTime = 0;
    
    /**
     * The context argument is ignored; the system creates services through the no-argument
     * constructor below.
     */
    public DYNotificationService( Context context )
    {
    }
    
    public DYNotificationService()
    {
    }
    
    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // 加载退出后遗留的推送消息
        loadNotifications();
        Log.d( "System.out", "DYServive onCreate()" + notifications.size() );
        // The first check runs immediately, since scheduleTimer uses a zero delay, and then every
        // 60 seconds.
        scheduleTimer( 60.0f );
    }
    
    @Override
    public void onDestroy()
    {
        if( null != timer )
        {
            // Stops the daemon Timer thread so that no NotifyTimerTask runs against a destroyed
            // service.
            timer.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public synchronized void onStart( Intent intent, int startId )
    {
        Log.d( "System.out", "DYServive onStart()" + notifications.size() );
        
        // 根据不同的启动情境参与消息栈的管理调整
        if( null != intent )
        {
            // A missing startType counts as SERVICE_START_FROM_INIT.
            int type = intent.getIntExtra( GameActivity.SERVICE_START_TYPE, GameActivity.SERVICE_START_FROM_INIT );
            NotificationMessage newNotif = null;
            // needSave gates the backup at the end: only newNotif's keys and the tag list are
            // written, and only when newNotif is non-null.
            boolean needSave = true;
            
            switch( type )
            {
                // With an empty list these cases reload from preferences and save nothing, because
                // the data has just come from there.
                case GameActivity.SERVICE_START_FROM_INIT:
                case GameActivity.SERVICE_START_FROM_GAME:
                {
                    if( notifications.size() > 0 )
                    {
                        // 将栈顶的消息拿做保存备份
                        newNotif = notifications.get( notifications.size() - 1 );
                    }
                    else
                    {
                        // 加载后遗留的推送消息
                        loadNotifications();
                        needSave = false;
                    }
                    break;
                }
                case GameActivity.SERVICE_ADD_MSG_FROM_GAME: // 游戏中直接添加的Notification,需要添加并备份
                {
                    // The message arrives as a Serializable extra under the MAIN_ACTIVITY_NAME
                    // key, set by addLocalNotification; a null extra leaves newNotif null and
                    // skips the save.
                    newNotif = (NotificationMessage)intent.getSerializableExtra( GameActivity.MAIN_ACTIVITY_NAME );
                    if( null != newNotif )
                    {
                        addNotification( newNotif );
                    }
                    break;
                }
                case GameActivity.SERVICE_DESTORY_ACTIVITY: // 游戏Destory通知时，需要将消息取出备份
                {
                    if( notifications.size() > 0 )
                    {
                        newNotif = notifications.get( notifications.size() - 1 );
                    }
                    else
                    {
                        // 加载后遗留的推送消息
                        loadNotifications();
                        needSave = false;
                    }
                    // Besides the backup, this enters background mode and switches to a 10-second
                    // timer, as the background case does.
                    inBackground = true;
                    backgroundStartTime = (int)( System.currentTimeMillis() / 1000 );
                    scheduleTimer( 10.0f );
                    break;
                }
                case GameActivity.SERVICE_REMOVE_NOTIF_MSG: // 游戏显示新完成消息后，移除遗留的旧消息
                {
                    // Tag 0 is used when the extra is missing.
                    int removeTag = intent.getIntExtra( GameActivity.SERVICE_REMOVE_TAG, 0 );
                    removeNotificationByTag( removeTag );
                    
                    String strTag = "";
                    try
                    {
                        strTag = String.valueOf( removeTag );
                    }
                    catch( Exception e )
                    {
                        Log.d( "System.out", "notifMsg toString err" );
                        needSave = false;
                    }
                    
                    if( needSave && !strTag.isEmpty() )
                    {
                        // Only the per-tag keys are removed; notify_all_tags keeps the tag, and
                        // loadNotifications later skips it because its message key is now empty.
                        clearNotificationPrefs( strTag );
                    }
                    
                    // 清除旧的消息栏推送
                    NotificationManager mNotificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
                    // showNotification passes the tag to notify as the notification id, so this
                    // removes the status-bar entry for that tag.
                    mNotificationManager.cancel( removeTag );
                    needSave = false;
                    break;
                }
                case GameActivity.SERVICE_REMOVE_ALL_NOTIFS_MSG: // 游戏手动清空所有该游戏向Android系统提交的通知消息
                {
                    needSave = false;
                    // This clears the memory list, the per-tag keys and the notifications already
                    // shown in the status bar.
                    notifications.clear();
                    ( (NotificationManager)getSystemService( NOTIFICATION_SERVICE ) ).cancelAll();
                    // Each tag in the joined list, for example "3_7" giving 3 and 7, has its four
                    // keys removed before the list itself is emptied.
                    String strTags = getPreference( "notify_all_tags", "" );
                    if( null != strTags && !strTags.equals( "" ) )
                    {
                        String[] tagsArray = strTags.split( "_" );
                        for( String strTag : tagsArray )
                        {
                            if( null != strTag && !strTag.equals( "" ) )
                            {
                                clearNotificationPrefs( strTag );
                            }
                        }
                        putPreference( "notify_all_tags", "" );
                    }
                    break;
                }
                case GameActivity.SERVICE_ACTIVITY_BACKGROUND: // 游戏在后台
                {
                    inBackground = true;
                    backgroundStartTime = (int)( System.currentTimeMillis() / 1000 );
                    // Ten-second ticks while in background; the due-check itself still runs at
                    // most every 180 seconds, as NotifyTimerTask enforces.
                    scheduleTimer( 10.0f );
                    break;
                }
                case GameActivity.SERVICE_ACTIVITY_FOREGROUND: // 游戏切换到前台
                {
                    inBackground = false;
                    backgroundStartTime = 0;
                    // Back to 60-second ticks; a backgroundStartTime of 0 marks that no background
                    // period is running.
                    scheduleTimer( 60.0f );
                    break;
                }
                default:
                {
                    // Unknown types change nothing and save nothing.
                    needSave = false;
                    break;
                }
            }
            
            // 备份新的消息栈
            if( needSave && null != newNotif )
            {
                // saveNotification writes only this message's keys; saveNotificationTags then
                // rewrites notify_all_tags from the whole list.
                saveNotification( newNotif );
                saveNotificationTags();
            }
        }
    }
    
    /**
     * Replaces the in-memory list with what preferences hold. Tags that are empty or not integers
     * are skipped, and so are entries with an empty message. A missing or bad time becomes the
     * current second, so the message is due at a check in a later second. A missing or bad repeat
     * becomes 0, a one-shot message. Going through addNotification keeps at most one entry per
     * tag.
     */
    private synchronized void loadNotifications()
    {
        notifications.clear();
        
        // 加载你一标识序列
        String strTags = getPreference( "notify_all_tags", "" );
        if( null == strTags || strTags.equals( "" ) )
        {
            return;
        }
        
        // Example: "3_7" yields tags 3 and 7, read from notify_msg_3 and notify_msg_7 and the
        // matching title, time and repeat keys.
        String[] tagsArray = strTags.split( "_" );
        for( String strTag : tagsArray )
        {
            if( null == strTag || strTag.equals( "" ) )
            {
                continue;
            }
            
            int tag = 0;
            try
            {
                tag = Integer.parseInt( strTag );
            }
            catch( NumberFormatException e )
            {
                Log.d( "System.out", "strTag:" + strTag + "parse to int error" );
                continue;
            }
            
            // 读取对应标识的消息内容
            String title = getPreference( "notify_title_" + strTag, "" );
            String msg = getPreference( "notify_msg_" + strTag, "" );
            if( null == msg || msg.equals( "" ) )
            {
                continue;
            }
            
            // 读取消息提交请求的时间
            long timestamp = 0;
            String strTimestamp = getPreference( "notify_time_" + strTag, "" );
            if( null == strTimestamp || strTimestamp.equals( "" ) )
            {
                timestamp = System.currentTimeMillis() / 1000;
            }
            else
            {
                try
                {
                    timestamp = Long.parseLong( strTimestamp );
                }
                catch( NumberFormatException e )
                {
                    timestamp = System.currentTimeMillis() / 1000;
                }
            }
            
            // 读取消息是否为重复提交
            int repeat = 0;
            String repeatstr = getPreference( "notify_repeat_" + strTag, "" );
            if( null != repeatstr && !repeatstr.equals( "" ) )
            {
                try
                {
                    repeat = Integer.parseInt( repeatstr );
                }
                catch( NumberFormatException e )
                {
                }
            }
            
            NotificationMessage newNotif = new NotificationMessage( title, msg, timestamp, repeat, true, "", tag );
            addNotification( newNotif );
        }
    }
    
    /**
     * Cancels and purges any current timer, then starts a new daemon Timer whose fresh
     * NotifyTimerTask runs at once and then every interval seconds; 10.0f gives a 10000 ms period.
     * A new task is needed because a TimerTask cannot be scheduled twice.
     */
    private void scheduleTimer( float interval )
    {
        if( null != timer )
        {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer( true );
        timer.schedule( new NotifyTimerTask( this ), 0, (long)( 1000.0f * interval ) );
    }
    
    /**
     * Removes the first entry with the given tag and stops there, which also avoids indexing past
     * the shrunk list. Additions go through addNotification, so there is at most one entry per
     * tag. Null entries are skipped.
     */
    private void removeNotificationByTag( int tag )
    {
        // 先移除栈中待提交的通知消息
        if( notifications.size() > 0 )
        {
            int size = notifications.size();
            for( int i = 0; i < size; i++ )
            {
                if( null == notifications.get( i ) )
                {
                    continue;
                }
                
                if( tag == notifications.get( i ).tag )
                {
                    notifications.remove( i );
                    return;
                }
            }
            return;
        }
    }
    
    /**
     * Rebuilds notify_all_tags from the list in order, joined by underscores: tags 3 and 7 give
     * "3_7", and an empty list writes an empty string. Null entries are left out.
     */
    private void saveNotificationTags()
    {
        int count = notifications.size();
        if( 0 == count )
        {
            // 移除标识栈
            putPreference( "notify_all_tags", "" );
        }
        else
        {
            // 保存新的标识栈
            String strNewTags = "";
            for( int i = 0; i < count; i++ )
            {
                NotificationMessage tmp = notifications.get( i );
                if( null == tmp )
                {
                    continue;
                }
                
                String strTag = "";
                try
                {
                    strTag = String.valueOf( tmp.tag );
                }
                catch( Exception e )
                {
                    Log.d( "System.out", "notifMsg toString err" );
                    continue;
                }
                
                if( !strNewTags.isEmpty() )
                {
                    strNewTags += "_";
                }
                strNewTags += strTag;
            }
            putPreference( "notify_all_tags", strNewTags );
        }
    }
    
    /**
     * Runs on the timer thread through NotifyTimerTask. An entry is due when its time is strictly
     * before currSecond. It is posted only while Cocos2dxActivity.sIsForeground is false, yet it
     * is rescheduled or removed either way. Removals are collected first and applied after the
     * loop, so the indexed walk over the original size stays valid.
     */
    synchronized void showDueNotifications( int currSecond )
    {
        if( notifications.size() > 0 )
        {
            // 遍历所有遗留的消息，判断使是否达到提交的时间
            int size = notifications.size();
            List<NotificationMessage> notifsToErase = new ArrayList<NotificationMessage>();
            for( int i = 0; i < size; i++ )
            {
                NotificationMessage tmp = notifications.get( i );
                if( null != tmp && tmp.time < currSecond )
                {
                    if( !Cocos2dxActivity.sIsForeground )
                    {
                        // 发送本地提醒消息
                        showNotification( tmp );
                    }
                    Log.d( "System.out", "showNotification!" );
                    
                    // 重复推动消息处理
                    switch( tmp.repeat )
                    {
                        case 1: // 每年循环推送消息
                        {
                            tmp.time = currSecond + 86400L * 365;
                            saveNotification( tmp );
                            break;
                        }
                        case 2: // 每月循环推送消息
                        {
                            tmp.time = currSecond + 86400L * 30;
                            saveNotification( tmp );
                            break;
                        }
                        case 3: // 每天循环推送消息
                        {
                            tmp.time = currSecond + 86400L;
                            saveNotification( tmp );
                            break;
                        }
                        case 4: // 每时循环推送消息
                        {
                            tmp.time = currSecond + 60L * 60;
                            saveNotification( tmp );
                            break;
                        }
                        case 5: // 每分循环推送消息
                        {
                            tmp.time = currSecond + 60L;
                            saveNotification( tmp );
                            break;
                        }
                        case 6: // 每秒循环推送消息(变相为定时器)
                        {
                            tmp.time = currSecond + 1;
                            saveNotification( tmp );
                            break;
                        }
                        case 7: // 每星期(7天)循环推送消息
                        {
                            tmp.time = currSecond + 86400L * 7;
                            saveNotification( tmp );
                            break;
                        }
                        case 8: // 每季度(90天)循环推送消息
                        {
                            tmp.time = currSecond + 86400L * 90;
                            saveNotification( tmp );
                            break;
                        }
                        default: // 单次推送消息直接移除
                        {
                            String strNeedRemoveTag = "";
                            String strTags = getPreference( "notify_all_tags", "" );
                            boolean needRemove = true;
                            // The per-tag keys are cleared only when the stored tag list is
                            // non-empty and its text contains this tag.
                            if( !strTags.equals( "" ) )
                            {
                                try
                                {
                                    strNeedRemoveTag = String.valueOf( tmp.tag );
                                }
                                catch( Exception e )
                                {
                                    Log.d( "System.out", "notifMsg toString err" );
                                    needRemove = false;
                                }
                                
                                if( needRemove && strTags.contains( strNeedRemoveTag ) )
                                {
                                    clearNotificationPrefs( strNeedRemoveTag );
                                }
                            }
                            notifsToErase.add( tmp );
                            break;
                        }
                    }
                }
                else
                {
                    Log.d( "System.out", "notif not reach time!" );
                }
            }
            
            // 将无需重复推送的消息
            size = notifsToErase.size();
            for( int i = 0; i < size; i++ )
            {
                notifications.remove( notifsToErase.get( i ) );
            }
            // The tag list is rewritten only when something was removed; rescheduled repeats keep
            // their tags and change only their own keys.
            if( size > 0 )
            {
                // 保存新的标识栈
                saveNotificationTags();
            }
        }
        else
        {
            Log.d( "System.out", "no push message!" );
        }
    }
    
    /**
     * Writes the four per-tag keys, each in its own commit. notify_all_tags is untouched, so
     * callers that add or remove tags must also call saveNotificationTags.
     */
    private void saveNotification( NotificationMessage notifMsg )
    {
        String strTag = "";
        try
        {
            strTag = String.valueOf( notifMsg.tag );
        }
        catch( Exception e )
        {
            Log.d( "System.out", "notifMsg" );
            return;
        }
        
        try
        {
            // 临时保存消息备份，防止因系统结束中断消息
            putPreference( "notify_title_" + strTag, notifMsg.title );
            putPreference( "notify_msg_" + strTag, notifMsg.message );
            putPreference( "notify_time_" + strTag, String.valueOf( notifMsg.time ) );
            putPreference( "notify_repeat_" + strTag, String.valueOf( notifMsg.repeat ) );
        }
        catch( Exception e )
        {
        }
    }
    
    /**
     * Removes the four per-tag keys of one message; updating the tag list is left to the caller.
     */
    private void clearNotificationPrefs( String strTag )
    {
        removePreference( "notify_title_" + strTag );
        removePreference( "notify_msg_" + strTag );
        removePreference( "notify_time_" + strTag );
        removePreference( "notify_repeat_" + strTag );
    }
    
    /**
     * Removing first keeps tags unique. The new message goes to the end, which the init,
     * game-start and destroy cases treat as the top of the stack.
     */
    private void addNotification( NotificationMessage newNotif )
    {
        // 先移除栈中待提交的通知消息
        removeNotificationByTag( newNotif.tag );
        
        // 将新消息加入通知栈
        notifications.add( newNotif );
    }
    
    /**
     * Builds a legacy Notification, then uses Notification.Builder.recoverBuilder to set the
     * title, the text and the tap action. Tapping starts GameActivity as a launcher in a new or
     * reset task. The tag doubles as the notification id, so a later message with the same tag
     * replaces the one shown.
     */
    public void showNotification( NotificationMessage notifMsg )
    {
        // 定义Notification的各种属性，定义通知里面实际显示内容
        Notification notification = new Notification( R.drawable.icon, notifMsg.message, System.currentTimeMillis() );
        
        Intent intent = new Intent();
        intent.setClassName( this, "com.welmerel.ninjia.GameActivity" );
        intent.addCategory( "android.intent.category.LAUNCHER" );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
        PendingIntent contentIntent = PendingIntent.getActivity( this, 0, intent, 0 );
        notification = Notification.Builder.recoverBuilder( this, notification ).setContentTitle( notifMsg.title ).setContentText( notifMsg.message ).setContentIntent( contentIntent ).build();
        
        if( notifMsg.playSound )
        {
            if( !TextUtils.isEmpty( notifMsg.soundPath ) )
            {
                // 设置自定义声音文件
                notification.sound = Uri.parse( notifMsg.soundPath );
            }
            else
            {
                // Assigning DEFAULT_SOUND replaces any other default flags instead of adding to
                // them.
                notification.defaults = Notification.DEFAULT_SOUND;
            }
        }
        else
        {
            // Clears only the sound bit and leaves the other defaults as they are.
            notification.defaults &= ~Notification.DEFAULT_SOUND;
        }
        
        NotificationManager mNotificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
        mNotificationManager.notify( notifMsg.tag, notification );
    }
    
    public void removePreference( String strKey )
    {
        // Every preference helper opens the private DY_pref_name file, and commit writes
        // synchronously before returning.
        SharedPreferences sp = getSharedPreferences( "DY_pref_name", MODE_PRIVATE );
        SharedPreferences.Editor editor = sp.edit();
        
        editor.remove( strKey );
        editor.commit();
    }
    
    public void putPreference( String strKey, String strData )
    {
        SharedPreferences sp = getSharedPreferences( "DY_pref_name", MODE_PRIVATE );
        SharedPreferences.Editor editor = sp.edit();
        
        editor.putString( strKey, strData );
        editor.commit();
    }
    
    public String getPreference( String strKey, String strDefault )
    {
        SharedPreferences sp = getSharedPreferences( "DY_pref_name", MODE_PRIVATE );
        // Returns strDefault when the key is absent.
        return sp.getString( strKey, strDefault );
    }
}
