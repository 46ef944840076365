/*
 * Uploads one file on its own thread and turns the server's reply string into a single final
 * onUpload report: 100 with the text after "0," on success, or a negative error code with an empty
 * result. Progress in between comes from the UploadProgressListener passed to HttpTransfer.upload.
 * The raw reply is then written to both the Android log and the engine log.
 */
package com.welmerel.speech;

import android.util.Log;

import com.duoyiengine.extend.HttpTransfer;
import com.duoyiengine.extend.UploadParams;

import org.duoyiengine.lib.Cocos2dxHelper;

class UploadThread extends Thread {

    final SimpleSpeechHttpEngineJava owner;

    UploadThread(SimpleSpeechHttpEngineJava owner, final String filePath, final String urlString, final int identify) {
        this.owner = owner;

        this.filePath = filePath;
        this.urlString = urlString;
        this.identify = identify;
    }

    final String filePath;
    final String urlString;
    final int identify;

    public void run() {

        UploadParams sendData = new UploadParams(0, 0, 0, filePath, ActivityHolder.defaultValue);

        String serverResult = HttpTransfer.upload(urlString, true, false, sendData,
                new UploadProgressListener(this), identify);

        // "0,<result>" means success; otherwise the leading number is the error code
        if (serverResult != null && serverResult.length() > 2 && serverResult.substring(0, 2).equals("0,")) {
            // A reply "0,ok" reaches native code as 100 with "ok". The bare "0," has length 2, so
            // it goes to the error branch, where split keeps only "0" and it is reported as
            // Upload_Error (-1001).
            SimpleSpeechHttpEngineJava.getInstance().onUpload(filePath, 100,
                    serverResult.substring(2));
        } else if (serverResult != null && serverResult.length() != 0) {

            // Replies with no comma or a non-numeric first field keep Upload_Error (-1001). "5,x"
            // becomes -5, "-7,x" stays -7, and "00,x" becomes Upload_BaseError.
            int errorCode = SimpleSpeechHttpEngineJava.Upload_Error;
            // split drops trailing empty fields, so "5," yields a single field and keeps
            // Upload_Error instead of becoming -5.
            String[] fields = serverResult.split(",");
            if (fields != null && fields.length > 1) {

                try {
                    errorCode = Integer.parseInt(fields[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Positive server codes are negated, so every error sent to onUpload is negative
                // and cannot be mistaken for a 0 to 100 percent.
                if (errorCode > 0) {
                    errorCode = -errorCode;
                } else {
                    if (errorCode == 0) {
                        errorCode = SimpleSpeechHttpEngineJava.Upload_BaseError;
                    }
                }
            }

            SimpleSpeechHttpEngineJava.getInstance().onUpload(filePath, errorCode, "");
        } else {
            // A null or empty reply is reported as Upload_BaseError (-1000).
            SimpleSpeechHttpEngineJava.getInstance()
                    .onUpload(filePath, SimpleSpeechHttpEngineJava.Upload_BaseError, "");
        }

        Log.d(SimpleSpeechHttpEngineJava.logTag, "result string :"
                + (serverResult == null ? "" : serverResult));
        String logInfo = SimpleSpeechHttpEngineJava.logTag + " result string :"
                + (serverResult == null ? "" : serverResult);
        Cocos2dxHelper.LogToEngine(logInfo);
    }
}
