/*
 * Stand-in for the HMS agent kit: the callback HMSAgent.Push.getToken answers with a result code
 * (the token itself comes to the app's PushReceiver).
 */
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}
