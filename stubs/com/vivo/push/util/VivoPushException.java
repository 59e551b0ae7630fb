// Stand-in for the vivo push SDK's exception, which can't be had here. Not part of the built jar.
package com.vivo.push.util;

public class VivoPushException extends Exception {
    public VivoPushException(String message) {
        super(message);
    }
}
