/*
 * Forwards the self-permission check to the support library's PermissionChecker and returns its
 * result code unchanged.
 */
package com.melrerix.android;

import android.content.Context;

public class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        return android.support.v4.content.PermissionChecker.checkSelfPermission(context, permission);
    }
}
