/*
 * Sets up push services at process start according to the device. It initializes the HMS agent on
 * EMUI, Xiaomi push with its logger on MIUI (registering only in the main process), Meizu push on
 * Meizu devices, and JPush on every device. It also registers lifecycle callbacks that make each
 * new activity's status bar translucent and dark-themed and that report resume and pause to JPush.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.huawei.android.hms.agent.HMSAgent;
import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.util.MzSystemUtils;
import com.renmedex.vehimanagement.jpush.TagAliasOperatorHelper;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MyApplication extends MultiDexApplication {

    /**
     * Log tag for output routed from the Xiaomi push logger.
     */
    private static String TAG="test";
    private Context mContext;
    private static final String XiaoMi_APP_ID="YOUR_XIAOMI_APP_ID";
    private static final String XiaoMi_APP_KEY="YOUR_XIAOMI_APP_KEY";


    @Override
    public void onCreate() {
        super.onCreate();
        mContext=getApplicationContext();
        if(Rom.isEmui()){
            HMSAgent.init(this);
        }
        if(Rom.isMiui()){
            // shouldInit limits registration to the process named after the package; the app's
            // other processes skip it.
            if (shouldInit()) {
                MiPushClient.registerPush(this, XiaoMi_APP_ID, XiaoMi_APP_KEY);
            }

            LoggerInterface newLogger = new LoggerInterface() {
                @Override
                public void setTag(String tag) {
                    // ignore
                }

                @Override
                public void log(String content, Throwable t) {
                    Log.d(TAG, content, t);
                }

                @Override
                public void log(String content) {
                    Log.d(TAG, content);
                }
            };
            // Sends Xiaomi push log output to Logcat at debug level under TAG; tags passed through
            // setTag are ignored.
            Logger.setLogger(this, newLogger);
        }
        if (MzSystemUtils.isBrandMeizu(this)) {
            PushManager.register(this, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");
        }
        JPushInterface.init(this);

        TagAliasOperatorHelper.getInstance().init(getApplicationContext());
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
                // Applied to each activity as it is created; if the dark status bar theme can't be
                // set, a fixed status bar color is used instead.
                StatusBarUtil.setRootViewFitsSystemWindows(activity,false);
                StatusBarUtil.setTranslucentStatus(activity);
                if(!StatusBarUtil.setStatusBarDarkTheme(activity,true)){
                    StatusBarUtil.setStatusBarColor(activity, Color.parseColor("#00008577"));
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // JPush is told about every resume and pause, through the application context
                // rather than the activity.
                JPushInterface.onResume(mContext);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                JPushInterface.onPause(mContext);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * 更新小米推送
     */
    public static void reInitPush(Context context){
        // Registers again with the same id and key; unlike onCreate, this does no ROM or process
        // check.
        MiPushClient.registerPush(context, XiaoMi_APP_ID, XiaoMi_APP_KEY);
    }


    /**
     * 小米推送判断进程
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        // Returns true only when an entry has this process's pid and a name equal to the package
        // name; no match, including an empty list, gives false.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
