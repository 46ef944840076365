/*
 * Downloads one URL to a local path on its own thread, with intermediate percents coming from the
 * DownloadProgressListener passed to HttpTransfer.download. When the call returns, the outcome
 * goes to native code through onDownload as 100 on success or Download_Error on failure, and the
 * result is written to both the Android log and the engine log.
 */
package com.welmerel.speech;

import android.util.Log;

import com.duoyiengine.extend.HttpTransfer;

import org.duoyiengine.lib.Cocos2dxHelper;

class DownloadThread extends Thread {

    final SimpleSpeechHttpEngineJava owner;

    DownloadThread(SimpleSpeechHttpEngineJava owner,String url,String localPath,int identify) {
       this.owner = owner;
       this.url = url;
       this.localPath = localPath;
       this.identify = identify;
    }
    
    final String url;
    final String localPath;
    final int identify;

    public void run() {

        boolean downloaded = HttpTransfer.download(url, localPath, new DownloadProgressListener(this),identify);
        if (downloaded) {
            SimpleSpeechHttpEngineJava.getInstance().onDownload(localPath, 100);
        } else {
            // Download_Error is -1, so the native side can tell a failure from a 0 to 100 percent
            // by its sign.
            SimpleSpeechHttpEngineJava.getInstance().onDownload(localPath,
                    SimpleSpeechHttpEngineJava.Download_Error);
        }

        Log.d(SimpleSpeechHttpEngineJava.logTag, "download result=" + localPath + "," + url + "," + downloaded);
        String logInfo = SimpleSpeechHttpEngineJava.logTag + " download result=" + localPath + "," + url + "," + downloaded;
        Cocos2dxHelper.LogToEngine(logInfo);
    }
}
