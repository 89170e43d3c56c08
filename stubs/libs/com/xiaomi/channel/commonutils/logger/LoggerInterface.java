/*
 * Stand-in for the MiPush SDK: the logger interface an app hands to com.xiaomi.mipush.sdk.Logger.
 */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
