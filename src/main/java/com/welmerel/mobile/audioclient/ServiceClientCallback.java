/*
 * Callback passed to the audio client; it only keeps a reference to the owning MyService.
 */
package com.welmerel.mobile.audioclient;

class ServiceClientCallback implements ClientCallback 
{
    final MyService service;
    
    ServiceClientCallback(MyService owner)
    {
        service = owner;
    }
}
