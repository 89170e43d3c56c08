/*
 * Stand-in for the Meizu push SDK: notification settings an app may adjust; the stand-in shows no notification.
 */
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {
    private int mStatusbarIcon;

    public void setmStatusbarIcon(int statusbarIcon) {
        mStatusbarIcon = statusbarIcon;
    }
}
