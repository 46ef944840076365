/*
 * Converts download progress counts into a whole percent and sends it to native code through
 * onDownload, keyed by the thread's local path.
 */
package com.welmerel.speech;

import com.duoyiengine.extend.ProgressCallback;

class DownloadProgressListener implements ProgressCallback {
    
    final DownloadThread task;

    DownloadProgressListener(DownloadThread task) {
        this.task = task;
    }

    @Override
    public boolean onProgress(int curCnt, int maxCnt) {
        // The division is done in double and then truncated, so 3 of 8 gives 37.5 and is reported
        // as 37.
        int percent = (int) (curCnt * 100.0 / maxCnt);
        SimpleSpeechHttpEngineJava.getInstance().onDownload(task.localPath, percent);
        return true;
    }
}
