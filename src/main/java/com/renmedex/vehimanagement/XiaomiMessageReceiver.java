/*
 * Keeps the push registration id from a successful registration, and opens PermissionActivity when
 * the push library asks for permissions.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class XiaomiMessageReceiver extends PushMessageReceiver {

    /**
     * Null until a registration succeeds, then set to the first command argument.
     */
    public static String mRegId;

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if (message.getResultCode() == ErrorCode.SUCCESS) {
            mRegId = message.getCommandArguments().get(0);
        }
    }

    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        // NEW_TASK is required to start an activity from a context that is not an Activity.
        context.startActivity(new Intent(context, PermissionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("permissions", permissions));
    }
}
