/*
 * Stand-in for the MiPush SDK: the receiver base class; it turns the stand-in's register broadcast into a
 * successful register result, or into onRequirePermissions when it carries the permissions MiPush lacks.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_REG_ID = "regId";
    static final String EXTRA_PERMISSIONS = "permissions";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_PERMISSIONS)) {
            onRequirePermissions(context, intent.getStringArrayExtra(EXTRA_PERMISSIONS));
            return;
        }
        onReceiveRegisterResult(context, new MiPushCommandMessage(ErrorCode.SUCCESS,
                Collections.singletonList(intent.getStringExtra(EXTRA_REG_ID))));
    }

    public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);

    public void onRequirePermissions(Context context, String[] permissions) {
    }
}
