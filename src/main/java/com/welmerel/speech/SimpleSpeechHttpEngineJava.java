/*
 * Singleton that starts HTTP uploads and downloads of speech files on background threads and
 * relays their progress and results to native code through onUpload and onDownload. The static_
 * entry points forward to uploadFile and downloadFile, which only check arguments, log, and start
 * an UploadThread or DownloadThread. Their return value covers only those checks; each transfer's
 * outcome arrives later through the native callbacks.
 */
package com.welmerel.speech;

import android.util.Log;

import org.duoyiengine.lib.Cocos2dxHelper;

public class SimpleSpeechHttpEngineJava {

    static SimpleSpeechHttpEngineJava instance = null;

    static String logTag = "SimpleSpeechEngineHttpJava";

    public static synchronized SimpleSpeechHttpEngineJava getInstance() {
        if (instance == null) {
            instance = new SimpleSpeechHttpEngineJava();
        }

        return instance;
    }
    /**
     * Upload error codes are negative offsets from -1000: Upload_Error is -1001, down to
     * Upload_FileExistError at -1007.
     */
    public static int Upload_NoError = 0;
    public static int Upload_BaseError = -1000;
    public static int Upload_Error = (Upload_BaseError - 1);
    public static int Upload_AccessError = (Upload_BaseError - 2);
    public static int Upload_IsDirError = (Upload_BaseError - 3);
    public static int Upload_OpenError = (Upload_BaseError - 4);
    public static int Upload_SmallError = (Upload_BaseError - 5);
    public static int Upload_UrlSmallError = (Upload_BaseError - 6);
    public static int Upload_FileExistError = (Upload_BaseError - 7);
    
    /**
     * Download_Error (-1) is sent in onDownload's percent argument, hence a negative value.
     */
    public static int Download_NoError =  0;
    public static int Download_Error =  -1;
    
    public static int static_upload(String filePath,String urlString,int identify)
    {
        
        return getInstance().uploadFile(filePath, urlString,identify);
    }
    
    public static int static_download(String localPath,String urlString,int identify)
    {
        return getInstance().downloadFile(localPath,urlString,identify);
        
    }
    
    /**
     * Returns Upload_SmallError (-1005) for an empty path or Upload_UrlSmallError (-1006) for an
     * empty URL, otherwise 0 once the thread is started. A null path or URL throws
     * NullPointerException at the length checks.
     */
    public int uploadFile(String filePath, String urlString,int identify) {

        int ret = 0;

        String logInfo = logTag + " upload " + filePath + "," +urlString;
        Log.d(logTag, "upload " + filePath + "," +urlString);
        Cocos2dxHelper.LogToEngine(logInfo);

        if (filePath.length() <= 0) {
            ret = Upload_SmallError;
        } else if (urlString.length() <= 0) {
            ret = Upload_UrlSmallError;
        } else {
            UploadThread uploadThread = new UploadThread(this,filePath, urlString,identify);
            Cocos2dxHelper.LogToEngine(logTag + " upload start!");
            uploadThread.start();
            Cocos2dxHelper.LogToEngine(logTag + " upload start end!");
        }

        return ret;
    }

    /**
     * Does no argument checks and always returns 0; failures show up only as Download_Error
     * through onDownload.
     */
    public int downloadFile(String localPath, String urlString,int identify) {

        Log.d(logTag, "download " + localPath + "," + urlString);

        String logInfo = logTag + " download " + localPath + "," + urlString;
        Cocos2dxHelper.LogToEngine(logInfo);

        DownloadThread downloadThread = new DownloadThread(this,urlString,localPath,identify);
        Cocos2dxHelper.LogToEngine(logTag + " download start!");
        downloadThread.start();
        Cocos2dxHelper.LogToEngine(logTag + " download start end!");

        return 0;
    }

    /**
     * percent carries either progress from 0 to 100 or a negative failure code.
     */
    public native void onDownload(String localPath, int percent);
    
    /**
     * percent is 0 to 100 or a negative upload code such as -1001; serverResult carries the text
     * after "0," on success and is empty otherwise.
     */
    public native void onUpload(String filePath, int percent, String serverResult);

}
