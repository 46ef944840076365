/*
 * Thread started from MyService.onDestroy that releases the service's audio client, when one
 * exists, away from the calling thread.
 */
package com.welmerel.mobile.audioclient;

class ClientStopThread extends Thread {
    final MyService service;

    ClientStopThread(MyService owner)
    {
        service = owner;
    }

    @Override
    public void run()
    {
        if (service.audioClient != null)
        {
        	service.audioClient.release();
        }
    }
}
