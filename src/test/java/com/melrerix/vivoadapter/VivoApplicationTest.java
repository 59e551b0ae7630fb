package com.melrerix.vivoadapter;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VivoApplicationTest {
    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    // job 5: Android creates VivoApplication from the manifest; its onCreate ran the common start
    // step and registered the lifecycle listener
    @Test
    public void manifestApplicationIsVivoApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VivoApplication);
        assertTrue(logged("CommonApplication", "onCreate com.melrerix.dmmdzz"));
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(logged("ActivityLifecycle", "android.app.Activity onResume"));
    }
}
