/*
 * Forwards permission requests unchanged to the support library's ActivityCompat.
 */
package com.melrerix.android;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
