// Stand-in for the vivo push service's client (a service that can't be had here). Not part of the
// built jar. Its state follows what happened: initialize() fails without a connected network, and
// turnOnPush reports 0 with a new registration id only once initialized, else 1.
package com.vivo.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vivo.push.util.VivoPushException;

import java.util.UUID;

public class PushClient {
    private static PushClient sInstance;
    private final Context mContext;
    private boolean mInitialized;
    private String mRegId;

    private PushClient(Context context) {
        mContext = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new PushClient(context);
        }
        return sInstance;
    }

    public void initialize() throws VivoPushException {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        mInitialized = info != null && info.isConnected();
        if (!mInitialized) {
            throw new VivoPushException("no network: push service unreachable");
        }
    }

    public boolean isSupport() {
        return mInitialized;
    }

    public void turnOnPush(IPushActionListener listener) {
        if (mInitialized && mRegId == null) {
            mRegId = UUID.randomUUID().toString().replace("-", "");
        }
        listener.onStateChanged(mInitialized ? 0 : 1);
    }

    public String getRegId() {
        return mRegId;
    }
}
