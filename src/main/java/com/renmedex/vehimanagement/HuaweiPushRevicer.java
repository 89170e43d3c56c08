/*
 * Receives push tokens from the HMS push service and hands each token to every registered callback
 * as an Intent that carries it.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.Intent;

import com.huawei.hms.support.api.push.PushReceiver;

import java.util.ArrayList;
import java.util.List;

public class HuaweiPushRevicer extends PushReceiver {

    private static final String ACTION_UPDATETOKEN = "action.updateToken";
    private static final List<IPushCallback> pushCallbacks = new ArrayList<>();

    public interface IPushCallback {
        void onReceive(Intent intent);
    }

    public static void registerPushCallback(IPushCallback callback) {
        pushCallbacks.add(callback);
    }

    @Override
    public void onToken(Context context, String token) {
        Intent intent = new Intent(ACTION_UPDATETOKEN);
        // The action and the extra key are the same string, so callbacks read the token with that
        // key.
        intent.putExtra(ACTION_UPDATETOKEN, token);
        for (IPushCallback callback : pushCallbacks) {
            callback.onReceive(intent);
        }
    }
}
