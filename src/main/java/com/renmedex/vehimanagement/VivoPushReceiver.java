/*
 * Handles callbacks from the vivo push SDK: when a notification is tapped, it logs the message id
 * and skip content under the class-name tag, and the registration-id callback does nothing.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class VivoPushReceiver extends OpenClientPushMessageReceiver {
    public static final String TAG = VivoPushReceiver.class.getSimpleName();

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg){
        String customContentString = msg.getSkipContent();
        String notifyString = "通知点击 msgId " + msg.getMsgId() + " ;customContent=" + customContentString;
        Log.d(TAG, notifyString);
    }

    /**
     * The registration id that is received is neither stored nor logged.
     */
    @Override
    public void onReceiveRegId(Context context, String regId) {
    }
}
