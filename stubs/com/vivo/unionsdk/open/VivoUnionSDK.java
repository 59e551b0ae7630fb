// Stand-in for the vivo union SDK (a billing service that can't be had here). Not part of the
// built jar. It keeps what it was given: the app id and config, the missed-order handler and the
// orders reported complete. It delivers no missed order by itself: only a caller that hands a
// list to sMissOrderEventHandler does.
package com.vivo.unionsdk.open;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VivoUnionSDK {
    public static String sAppId;
    public static VivoConfigInfo sConfigInfo;
    public static MissOrderEventHandler sMissOrderEventHandler;
    public static final List<String> sCompletedOrders = new ArrayList<>();

    /**
     * Only stores the app id and config; context and debug go unused, whereas the real SDK
     * initializes with them.
     */
    public static void initSdk(Context context, String appId, boolean debug, VivoConfigInfo configInfo) {
        sAppId = appId;
        sConfigInfo = configInfo;
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        sMissOrderEventHandler = handler;
    }

    public static void reportOrderComplete(String transNo, boolean complete) {
        if (complete) {
            sCompletedOrders.add(transNo);
        }
    }
}
