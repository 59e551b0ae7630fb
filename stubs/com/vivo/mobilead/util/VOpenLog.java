// Stand-in for the vivo ad SDK's log switch, which can't be had here. Not part of the built jar.
package com.vivo.mobilead.util;

public class VOpenLog {
    private static boolean sEnableLog = true;

    public static void setEnableLog(boolean enable) {
        sEnableLog = enable;
    }
}
