/*
 * Checks PermissionManager's three paths under Robolectric. A permission already held answers at
 * once; a described one shows its explanation before the system request; an undescribed one is
 * requested directly. The answer goes to m_callback when one is set, and otherwise to Unity, where
 * it is read from the logged message. Every path must end with the activity finishing and both
 * statics cleared, which assertClosed checks.
 */
package com.CALRIDOR.BDemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * Collects each answer the callback receives, so a test can check that exactly one came and
     * that it had the right value.
     */
    final List<Boolean> answers = new ArrayList<>();

    // started the way the game starts it: the statics first, then the activity
    PermissionManager start(boolean withCallback) {
        PermissionManager.m_permission = AUDIO;
        // answers::add becomes the callback; with null, the result goes to Unity instead.
        PermissionManager.m_callback = withCallback ? answers::add : null;
        return Robolectric.buildActivity(PermissionManager.class).setup().get();
    }

    static void assertClosed(PermissionManager activity) {
        // The statics must be cleared because the third test sets only m_permission. A callback
        // left over from an earlier start would otherwise receive its answer.
        assertTrue(activity.isFinishing());
        assertNull(PermissionManager.m_permission);
        assertNull(PermissionManager.m_callback);
    }

    // a permission already granted answers at once, to the callback or else to Unity
    @Test
    public void grantedAnswersAtOnceAndFinishes() {
        // Because the permission is granted first, there is no dialog and no request, and the
        // answer true arrives during setup().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
        PermissionManager activity = start(true);
        assertEquals(List.of(true), answers);
        assertClosed(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The second start, without a callback, closes the same way and sends Unity the result 0,
        // which is PackageManager.PERMISSION_GRANTED passed on as is.
        assertClosed(start(false));
        assertEquals("PermissionListener.OnRequestPermissionResult(0)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void notGrantedExplainsAsksAndPassesTheAnswer() {
        // Runs the flow twice, granting and then denying, to show that the raw result becomes the
        // callback's boolean both ways.
        for (boolean granted : new boolean[] {true, false}) {
            answers.clear();
            PermissionManager activity = start(true);
            AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(UnityPermissionChecker.sPermissionDecriptions.get(AUDIO),
                    String.valueOf(shadowOf(explanation).getMessage()));
            // Nothing may be answered while the explanation is still showing.
            assertTrue(answers.isEmpty());
            explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The system request follows the click only after the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // 1322 is the request code that PermissionManager uses, and results must be delivered
            // with it.
            assertEquals(1322, request.requestCode);
            assertArrayEquals(new String[] {AUDIO}, request.requestedPermissions);
            activity.onRequestPermissionsResult(1322, new String[] {AUDIO},
                    new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            assertEquals(List.of(granted), answers);
            assertClosed(activity);
        }
    }

    // one with no description is asked for at once; with no callback Unity hears the answer
    @Test
    public void undescribedAsksAtOnceAndUnityHearsTheAnswer() {
        // CAMERA has no description, and m_callback is not set here, so this test relies on it
        // having been cleared.
        PermissionManager.m_permission = Manifest.permission.CAMERA;
        PermissionManager activity = Robolectric.buildActivity(PermissionManager.class).setup().get();
        // There is no explanation dialog; the request goes straight to the system.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked);
        activity.onRequestPermissionsResult(1322, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // -1 is PackageManager.PERMISSION_DENIED as Unity receives it.
        assertEquals("PermissionListener.OnRequestPermissionResult(-1)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertClosed(activity);
    }
}
