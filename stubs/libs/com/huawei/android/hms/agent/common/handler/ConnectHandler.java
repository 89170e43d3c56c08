/*
 * Stand-in for the HMS agent kit: the callback HMSAgent.connect answers with a result code.
 */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
