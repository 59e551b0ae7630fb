/*
 * Writes one info line with the package and the concrete Application class, e.g. "onCreate
 * com.melrerix.dmmdzz com.melrerix.vivoadapter.VivoApplication".
 */
package com.melrerix.dmmdzz;

import android.app.Application;
import android.util.Log;

/**
 * The start step that every channel's Application runs in its onCreate. Channel SDKs are not
 * started here: the game calls the channel's sdkInit itself, after the Application is up.
 */
public class CommonApplication {
    static String TAG = "CommonApplication";

    public static void onCreate(Application application) {
        Log.i(TAG, "onCreate " + application.getPackageName() + " " + application.getClass().getName());
    }
}
