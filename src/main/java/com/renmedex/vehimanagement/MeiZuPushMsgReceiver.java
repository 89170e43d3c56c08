/*
 * Receives callbacks from the Meizu push SDK. It keeps only the push id from registration, in the
 * static mRegID, and sets the status bar icon for the SDK's notifications. Every other callback,
 * including incoming messages, arrivals and clicks, does nothing.
 */
package com.renmedex.vehimanagement;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class MeiZuPushMsgReceiver extends MzPushMessageReceiver
{
    /**
     * Stays empty until onRegister runs, and is shared by all instances because it is static.
     */
    public static String mRegID = "";

    @Override
    @Deprecated
    public void onRegister(Context context, String pushid)
    {
        // Overwritten on each registration, so it holds the latest id given.
        mRegID = pushid;
    }

    @Override
    @Deprecated
    public void onUnRegister(Context context, boolean success)
    {
    }

    @Override
    public void onMessage(Context context, String message)
    {
    }

    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        // Every notification built by the SDK gets this drawable as its status bar icon.
        pushNotificationBuilder.setmStatusbarIcon(R.drawable.jpush_notification_icon);
    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage)
    {
    }

    @Override
    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage)
    {
    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage)
    {
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus)
    {
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus)
    {
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus)
    {
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }
}
