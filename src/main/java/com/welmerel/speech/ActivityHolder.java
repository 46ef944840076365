/*
 * Holds one process-wide Activity for the speech classes, plus a shared string that UploadThread
 * passes into its upload parameters.
 */
package com.welmerel.speech;

import android.app.Activity;

public class ActivityHolder {

    static Activity activity = null;
    public static String defaultValue = "";

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        ActivityHolder.activity = activity;
    }

}
