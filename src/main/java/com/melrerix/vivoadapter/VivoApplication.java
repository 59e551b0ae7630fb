/*
 * Android application class that registers an activity lifecycle listener on creation, hands
 * itself to the shared application setup, and keeps itself in a static field. A separate static
 * sdkInit, which needs that field set by onCreate first, initializes the vivo union SDK and
 * registers a handler that reports recovered missed orders as complete. It then initializes and
 * turns on vivo push, logging the registration id when the reported state is 0.
 */
package com.melrerix.vivoadapter;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.melrerix.dmmdzz.ActivityLifecycleListener;
import com.melrerix.dmmdzz.CommonApplication;
import com.melrerix.vivoadapter.util.VivoUnionHelper;
import com.vivo.mobilead.util.VOpenLog;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.util.VivoPushException;
import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoConfigInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.List;

public class VivoApplication extends MultiDexApplication {
    static String TAG = "VivoApplication";
    /**
     * Assigned in onCreate and read by sdkInit and the order handler, so calling those before
     * onCreate runs would pass null into the SDK calls.
     */
    static VivoApplication myApplication;
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleListener(this));
        CommonApplication.onCreate(this);
        myApplication = this;
    }

    public static void sdkInit() {
        VOpenLog.setEnableLog(false);
        Boolean isPassPrivacy = true;
        VivoConfigInfo vivoConfigInfo = new VivoConfigInfo();
        // Privacy is always marked as passed before the union SDK is initialized.
        vivoConfigInfo.setPassPrivacy(isPassPrivacy);
        VivoUnionSDK.initSdk(myApplication, "YOUR_VIVO_APP_ID", false, vivoConfigInfo);
        //register event handler for missed purchase orders
        registerMissOrderEventHandler();
        // A push initialization failure is only printed; the code still goes on to query support
        // and turn push on.
        try {
            //init push client
            PushClient.getInstance(myApplication.getApplicationContext()).initialize();
        } catch (VivoPushException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "VPush: isSupport_" + PushClient.getInstance(myApplication.getApplicationContext()).isSupport());
        //turn on push
        PushClient.getInstance(myApplication.getApplicationContext()).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                Log.i(TAG, "VPush: onStateChanged_" + state);
                // Only state 0 logs the registration id; any other state is logged by its number
                // alone.
                if (state == 0) {
                    Log.i(TAG, "VPush: RegId_" + PushClient.getInstance(myApplication.getApplicationContext()).getRegId());
                }
            }
        });

        Log.v("vivoAdapter", "VivoApplication onCreate");
    }
    private static void registerMissOrderEventHandler() {
        VivoUnionHelper.registerMissOrderEventHandler(myApplication, new MissOrderEventHandler() {
            @Override
            public void process(List orderResultInfos) {
                Log.i(TAG, "registerOrderResultEventHandler: orderResultInfos = " + orderResultInfos);
                // The raw list from the handler is passed on as a list of OrderResultInfo without
                // a check.
                checkOrder(orderResultInfos);
            }
        });
    }
    public static void checkOrder(List<OrderResultInfo> orderResults) {
        // A null or empty list reports nothing.
        if (orderResults == null || orderResults.isEmpty()) {
            return;
        }
        // Each order is reported on its own, in list order; for example, two recovered orders give
        // two completion reports, one per transaction number.
        for (int i = 0; i < orderResults.size(); i++) {
            OrderResultInfo orderResultInfo = orderResults.get(i);
            sendProp(orderResultInfo);
        }
    }

    /**
     * Reports completion by transaction number alone, with the flag always true.
     */
    private static void sendProp(OrderResultInfo orderResultInfo) {
        //report the missed order as complete
        VivoUnionHelper.reportOrderComplete(orderResultInfo.getTransNo(), true);
    }
}
