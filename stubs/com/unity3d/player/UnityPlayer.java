// Stand-in for Unity's player (the host game engine, which can't run here): it logs each
// message that the plug-in sends to the game, so that it can be read. Not part of the built jar.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
