/*
 * Stand-in for the MiPush SDK: no delivery and no network; registerPush answers at once with a successful
 * register result carrying a stand-in regId, broadcast to the app's PushMessageReceiver as the service would.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_REG_ID, "mipush-stand-in-regid"));
    }
}
