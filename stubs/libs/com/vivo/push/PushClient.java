/*
 * Stand-in for the vivo push SDK: no delivery and no network; turnOnPush answers at once with state 0 (on),
 * and getRegId gives a stand-in regId.
 */
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static final PushClient instance = new PushClient();

    public static PushClient getInstance(Context context) {
        return instance;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(0);
    }

    public String getRegId() {
        return "vivo-stand-in-regid";
    }
}
