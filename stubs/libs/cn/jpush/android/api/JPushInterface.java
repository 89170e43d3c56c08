/*
 * Stand-in for the JPush SDK: no delivery and no network; it keeps the alias, the tags and the last
 * reported opened message id in static fields a test can read.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
    public static String alias;
    public static Set<String> tags;
    public static String openedMsgId;

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        JPushInterface.tags = tags;
    }

    public static void reportNotificationOpened(Context context, String msgId) {
        openedMsgId = msgId;
    }
}
