/*
 * Binder that MyService returns from onBind, exposing that service to bound callers.
 */
package com.welmerel.mobile.audioclient;

import android.os.Binder;

class LocalBinder extends Binder {
    final MyService service;
    
    LocalBinder(MyService owner)
    {
        service = owner;
    }
}
