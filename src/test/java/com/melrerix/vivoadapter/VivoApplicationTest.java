/*
 * Checks VivoApplication against the vivo SDK classes on the test classpath. The manifest makes it
 * the Application, and its onCreate runs the common start step and registers the lifecycle logger.
 * sdkInit configures the union SDK and the push client, and each missed order handed to the
 * registered handler is reported complete. setUp resets the union SDK's statics, so one test's
 * sdkInit values do not reach the next.
 */
package com.melrerix.vivoadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.vivo.push.PushClient;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VivoApplicationTest {
    @Before
    public void setUp() {
        // These statics are where VivoUnionSDK keeps what sdkInit passed, and where the tests read
        // it back.
        VivoUnionSDK.sAppId = null;
        VivoUnionSDK.sMissOrderEventHandler = null;
        VivoUnionSDK.sCompletedOrders.clear();
    }

    /**
     * Matches by substring, so a logged line may carry more text, such as the package or a class
     * name, around the part checked.
     */
    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    // Android creates VivoApplication from the manifest; its onCreate ran the common start
    // step and registered the lifecycle listener
    @Test
    public void manifestApplicationIsVivoApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VivoApplication);
        assertTrue(logged("CommonApplication", "onCreate com.melrerix.dmmdzz"));
        // Running an activity through setup shows the listener is registered, because its onResume
        // line gets logged.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(logged("ActivityLifecycle", "android.app.Activity onResume"));
    }

    // the union SDK gets the app id, the privacy flag and the order handler; push is on
    @Test
    public void sdkInitStartsUnionSdkAndPush() {
        VivoApplication.sdkInit();
        // The app id is the value sdkInit passes, taken as it is.
        assertEquals("YOUR_VIVO_APP_ID", VivoUnionSDK.sAppId);
        assertTrue(VivoUnionSDK.sConfigInfo.mPassPrivacy);
        assertNotNull(VivoUnionSDK.sMissOrderEventHandler);
        assertTrue(logged("VivoApplication", "VPush: isSupport_true"));
        assertTrue(logged("VivoApplication", "VPush: onStateChanged_0"));
        // The same Application must be used here, because PushClient.getInstance makes a new
        // client, with no id, for any other context.
        String regId = PushClient.getInstance(RuntimeEnvironment.getApplication()).getRegId();
        assertNotNull(regId);
        assertTrue(logged("VivoApplication", "VPush: RegId_" + regId));
    }

    @Test
    public void pushInitFailureIsOnlyPrinted() {
        Context app = RuntimeEnvironment.getApplication();
        // With the network removed, push initialization fails. The union SDK is still set up, so
        // the failure is only logged.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VivoApplication.sdkInit();
        assertEquals("YOUR_VIVO_APP_ID", VivoUnionSDK.sAppId);
        assertNotNull(VivoUnionSDK.sMissOrderEventHandler);
        assertTrue(logged("VivoApplication", "VPush: isSupport_false"));
        assertTrue(logged("VivoApplication", "VPush: onStateChanged_1"));
        // No id is logged when turnOnPush reports state 1.
        assertFalse(logged("VivoApplication", "VPush: RegId_"));
    }

    // missed orders handed to the registered handler are each reported complete, in order
    @Test
    public void missedOrdersAreReportedCompleteInOrder() {
        VivoApplication.sdkInit();
        List<OrderResultInfo> orders = new ArrayList<>();
        orders.add(new OrderResultInfo("T1"));
        orders.add(new OrderResultInfo("T2"));
        orders.add(new OrderResultInfo("T3"));
        // Calls the handler that sdkInit registered, as the SDK would when it has missed orders.
        VivoUnionSDK.sMissOrderEventHandler.process(orders);
        assertEquals(List.of("T1", "T2", "T3"), VivoUnionSDK.sCompletedOrders);

        // null and an empty list report nothing, so the count stays at 3.
        VivoApplication.checkOrder(null);
        VivoApplication.checkOrder(new ArrayList<>());
        assertEquals(3, VivoUnionSDK.sCompletedOrders.size());
    }
}
