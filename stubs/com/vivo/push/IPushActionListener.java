// Stand-in for the vivo push SDK's listener, which can't be had here. Not part of the built jar.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
