/*
 * Runnable that hands one share result, with its code and message, to
 * ShareWrapper.nativeOnShareResult when it runs.
 */
package com.welmerel.plugin;

final class ShareResultTask implements Runnable {

    final InterfaceShare share;
    final int resultCode;
    final String resultMessage;

    ShareResultTask(InterfaceShare share, int resultCode, String resultMessage) {
        this.share = share;
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
    }

    public void run() {
        // Dots become slashes, so a share object of class a.b.C is passed as a/b/C.
        ShareWrapper.nativeOnShareResult(
                share.getClass().getName().replace('.', '/'),
                resultCode,
                resultMessage);
    }
}
