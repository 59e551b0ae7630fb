/*
 * Static pass-throughs to VivoUnionSDK for missed orders. One registers the handler that receives
 * missed orders; the other reports an order, by its transaction number, as complete or not.
 */
package com.melrerix.vivoadapter.util;

import android.content.Context;

import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.VivoUnionSDK;

public class VivoUnionHelper {
    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        VivoUnionSDK.registerMissOrderEventHandler(context, handler);
    }

    public static void reportOrderComplete(String transNo, boolean complete) {
        VivoUnionSDK.reportOrderComplete(transNo, complete);
    }
}
