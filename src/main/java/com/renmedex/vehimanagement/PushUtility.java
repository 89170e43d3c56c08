/*
 * Chooses a push channel for the device and stores its registration token on the logged-in
 * employee's row through a server query. initiPush runs each ROM or brand check in turn, and every
 * match overwrites mOEM, so the last match decides. When none match, the user id is stored as a
 * "JPush" token. The Huawei path is asynchronous: it connects, then requests a token that arrives
 * later through onReceive. updatePush registers the user's alias and privilege tag with the JPush
 * helper.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.meizu.cloud.pushsdk.util.MzSystemUtils;
import com.renmedex.vehimanagement.jpush.TagAliasOperatorHelper;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class PushUtility implements HuaweiPushRevicer.IPushCallback {

    /**
     * Static and shared by all instances; it stays empty until initiPush finds a match and is
     * never cleared here.
     */
    public static String mOEM="";
    private Activity mContext;
    PushUtility(Activity context)
    {
        mContext = context;
    }
    public void initiPush()
    {
        if(Rom.isEmui())
        {
            mOEM="huawei";
            // Only a successful connect leads to getToken; the token itself reaches onReceive,
            // which is registered just below.
            HMSAgent.connect(mContext, new ConnectHandler() {
                @Override
                public void onConnect(int rst) {
                    showLog("HMS connect end:" + rst);
                    if (rst == HMSAgent.AgentResultCode.HMSAGENT_SUCCESS) {
                        getToken();
                    }
                }
            });
            HuaweiPushRevicer.registerPushCallback(this);
        }
        if(Rom.isMiui())
        {
            mOEM="xiaomi";
            // The reg id is read from the receiver's static field at this moment; if it is still
            // null, quoteSqlText turns it into the text null.
            UpdateUserToken("xiaomi",XiaomiMessageReceiver.mRegId);
        }
        if (MzSystemUtils.isBrandMeizu(mContext)) {
            mOEM="meizu";
            UpdateUserToken("meizu",MeiZuPushMsgReceiver.mRegID);
        }
        if(Rom.isVivo())
        {
            mOEM="vivo";
            PushClient.getInstance(mContext).initialize();
            PushClient.getInstance(mContext).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // A state of 0 counts as success; only then is the reg id read, and a null or
                    // empty id is not stored.
                    if (state != 0) {
                        Log.e("test", "Vivo Push 打开失败");
                    } else {
                        Log.e("test", "Vivo Push 打开成功");
                        String regId = PushClient.getInstance(mContext).getRegId();
                        if(regId!=null&&!regId.isEmpty()){
                            Log.e("test", regId);
                            UpdateUserToken("vivo",regId);
                        }
                    }
                }
            });
        }
        // mOEM is empty only when no check matched; the Vivo branch sets it before its
        // asynchronous callback, so Vivo devices never reach this branch.
        if(mOEM.isEmpty())
        {
            UpdateUserToken("JPush",loginFragment.id);
        }
    }
    private void showLog(String msg) {
        Log.e("test",msg);
    }

    private void getToken() {
        showLog("get token: begin");
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode) {
                showLog("Get token result:" + rtnCode);
            }
        });
    }

    @Override
    public void onReceive(Intent intent) {
        String action = intent.getAction();
        // Only the "action.updateToken" action is handled; its extra of the same name holds the
        // token.
        if(action.equalsIgnoreCase("action.updateToken")) {
            showLog(intent.getStringExtra("action.updateToken"));
            UpdateUserToken("huawei",intent.getStringExtra("action.updateToken"));
        }
    }
    /**
     * Writes the OEM key to standby1 and the token to standby2 of the employee row for
     * loginFragment.id; the query result is ignored.
     */
    public static void UpdateUserToken(String szOEM,String szToken)
    {
        String reqSql  = "update employee set standby1='%1',standby2='%2' where id_emp=%3";
        reqSql = reqSql.replace("%1",quoteSqlText(szOEM)).replace("%2", quoteSqlText(szToken)).replace("%3", loginFragment.id);

        ClientNetty.VehicleCommonQuery(reqSql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean ok, JSONObject json) {
            }
        });
    }

    /**
     * Doubles single quotes so the value stays inside its quoted SQL literal, turning O'Neil into
     * O''Neil. A null value gives the text null, which then sits inside the quotes.
     */
    private static String quoteSqlText(String value)
    {
        if(value==null)return "null";
        return value.replace("'", "''");
    }

    //权限发生变化时，将推送信息更新为最新的。
    public static void updatePush(Context context)
    {
        //更新唯一标识别名
        TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
        tagAliasBean.setAction(TagAliasOperatorHelper.ACTION_SET);
        tagAliasBean.setAliasAction(true);

        // This alias, "user" plus the id, is the one Notification.NotifyToUser targets.
        tagAliasBean.setAlias("user"+loginFragment.id);

        // Each handleAction call gets its own sequence number, so the alias request and the tag
        // request carry different numbers.
        TagAliasOperatorHelper.sequence++;

        TagAliasOperatorHelper.getInstance().handleAction(context.getApplicationContext(), TagAliasOperatorHelper.sequence, tagAliasBean);

        //按权限分组
        TagAliasOperatorHelper.TagAliasBean tagBean = new TagAliasOperatorHelper.TagAliasBean();
        tagBean.setAction(TagAliasOperatorHelper.ACTION_SET);
        tagBean.setAliasAction(false);

        Set<String> tags =new LinkedHashSet<>();
        // The tag set holds only the user's privilege label; Notification's admin messages are
        // addressed by tag.
        tags.add(loginFragment.pri_ch);

        tagBean.setTags(tags);

        TagAliasOperatorHelper.sequence++;

        TagAliasOperatorHelper.getInstance().handleAction(context.getApplicationContext(), TagAliasOperatorHelper.sequence, tagBean);

    }

}
