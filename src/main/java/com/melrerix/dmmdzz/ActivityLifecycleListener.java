/*
 * Logs every activity lifecycle step at debug level under the ActivityLifecycle tag. Each line
 * gives the package, the activity class and the step, e.g. "com.melrerix.dmmdzz:
 * android.app.Activity onResume". It keeps no state beyond the Application it was built with,
 * which supplies the package name. It hears nothing until it is registered on the Application,
 * which the vivo test shows VivoApplication's onCreate doing.
 */
package com.melrerix.dmmdzz;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    static String TAG = "ActivityLifecycle";
    /**
     * Used only for the package name on each line. It must not be null, because log reads it on
     * every callback.
     */
    private Application mApplication;

    public ActivityLifecycleListener(Application application) {
        mApplication = application;
    }

    private void log(Activity activity, String step) {
        Log.d(TAG, mApplication.getPackageName() + ": " + activity.getClass().getName() + " " + step);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log(activity, "onCreate");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log(activity, "onStart");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log(activity, "onResume");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "onPause");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log(activity, "onStop");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        log(activity, "onSaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "onDestroy");
    }
}
