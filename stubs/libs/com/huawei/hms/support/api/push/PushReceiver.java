/*
 * Stand-in for the HMS push SDK: the receiver base class; it hands the token of the stand-in's token
 * broadcast to onToken.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public void onReceive(Context context, Intent intent) {
        onToken(context, intent.getStringExtra(EXTRA_TOKEN));
    }

    public abstract void onToken(Context context, String token);
}
