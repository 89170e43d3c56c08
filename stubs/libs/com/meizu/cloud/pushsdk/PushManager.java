/*
 * Stand-in for the Meizu push SDK: no delivery and no network; register answers at once with a stand-in
 * push id, broadcast as register feedback to the app's MzPushMessageReceiver, as the service would.
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {
    public static void register(Context context, String appId, String appKey) {
        context.sendBroadcast(new Intent(MzPushMessageReceiver.ACTION_REGISTER).setPackage(context.getPackageName())
                .putExtra(MzPushMessageReceiver.EXTRA_PUSH_ID, "meizu-stand-in-pushid"));
    }
}
