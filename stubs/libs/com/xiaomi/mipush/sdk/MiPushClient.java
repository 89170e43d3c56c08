/*
 * Stand-in for the MiPush SDK: no delivery and no network. registerPush checks the permissions MiPush asks for;
 * where one is not granted it hands the missing ones to the app's PushMessageReceiver, else it answers at once with
 * a successful register result carrying a stand-in regId, broadcast to that receiver as the service would.
 */
package com.xiaomi.mipush.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName());
        context.sendBroadcast(missing.isEmpty() ? intent.putExtra(PushMessageReceiver.EXTRA_REG_ID, "mipush-stand-in-regid")
                : intent.putExtra(PushMessageReceiver.EXTRA_PERMISSIONS, missing.toArray(new String[0])));
    }
}
