/*
 * Converts upload progress counts into a whole percent sent to native code through onUpload for
 * the thread's file path, with an empty server result.
 */
package com.welmerel.speech;

import com.duoyiengine.extend.ProgressCallback;

class UploadProgressListener implements ProgressCallback {

    final UploadThread task;

    UploadProgressListener(UploadThread task) {
        this.task = task;
    }

    @Override
    public boolean onProgress(int curCnt, int maxCnt) {
        int percent = (int) (curCnt * 100.0 / maxCnt);
        SimpleSpeechHttpEngineJava.getInstance().onUpload(task.filePath, percent, "");
        return true;
    }
}
