/*
 * Runs on the UI thread and passes the app name and icon to GameActivity.instance.a.
 */
package com.welmerel.ninjia;

final class ShortcutRunnable implements Runnable
{
    @Override
    public void run()
    {
        GameActivity.instance.a( GameActivity.instance.getString( R.string.app_name ), R.drawable.icon );
    }
}
