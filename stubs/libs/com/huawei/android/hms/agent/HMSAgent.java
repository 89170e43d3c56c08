/*
 * Stand-in for the HMS agent kit: no delivery and no network; connect succeeds at once, and Push.getToken
 * succeeds and then broadcasts a stand-in token to the app's PushReceiver, as the HMS service would.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;

public final class HMSAgent {
    private static Context context;

    public static void init(Application application) {
        // nothing to set up: connect keeps the context that getToken broadcasts with
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        context = activity.getApplicationContext();
        handler.onConnect(AgentResultCode.HMSAGENT_SUCCESS);
    }

    public static final class AgentResultCode {
        public static final int HMSAGENT_SUCCESS = 0;
    }

    public static final class Push {
        public static void getToken(GetTokenHandler handler) {
            handler.onResult(AgentResultCode.HMSAGENT_SUCCESS);
            context.sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN).setPackage(context.getPackageName())
                    .putExtra(PushReceiver.EXTRA_TOKEN, "hms-stand-in-token"));
        }
    }
}
