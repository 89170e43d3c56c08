/*
 * Builds JSON push requests and sends each one to the server over a ClientNetty connection started
 * on its own thread. The public senders address either the admin privilege tag through "tags" or
 * one user through an "alias" of "user" plus the id. Each fills msg, time, sender and receiver,
 * and may attach an "extras" array that names an activity class or an intent type together with an
 * id. Every path ends in sendNotifyToServer, which reports the outcome to the single static
 * callback set through setReulstCallBack. JSON errors are printed and that message is dropped.
 */
package com.renmedex.vehimanagement;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    /**
     * Shared by every send. A later setReulstCallBack replaces it, and while it is null the send
     * outcomes are discarded.
     */
    private static OnResult mReulstCallBack;
    Notification()
    {

    }
    /**
     * Only getPrivilegeString reads these values, mapping each one to the label string that is
     * used as a push tag.
     */
    public enum PRIVILEGE
    {
        Admin,
        Driver,
        User,
        Temp;
    }

    public interface OnResult
    {
        public void onRetrunBack(boolean ok);
    }
    /**
     * Announces a new registration to the admin tag, with sender and receiver set to "-1". Its
     * time is 7*24*60 = 10080, seven times the 1440 the other senders use. No input is checked, so
     * a null name becomes the text "null" in the message.
     */
    public static void NotifyUserReg(String szUserName,String szUserId)
    {
        try {
            JSONObject json =new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(getPrivilegeString(PRIVILEGE.Admin));
            json.put("tags",jsonArray);
            json.put("msg","新用户 "+szUserName+" 注册完成，请及时为其分配权限");
            json.put("time",7*24*60);
            json.put("sender","-1");
            json.put("receiver","-1");

            // extras holds the id object at index 0 and the activity object at index 1; every
            // sender in this class builds it in this order.
            JSONArray extras = new JSONArray();
            JSONObject activity=new JSONObject();
            activity.put("activity",ModifyPrivilegeActivity.class.getName());

            JSONObject id=new JSONObject();
            id.put("id",szUserId);

            extras.put(id);
            extras.put(activity);
            json.put("extras",extras);

            sendNotifyToServer(json);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty user id or message returns without sending. The alias "user"+id matches the
     * alias PushUtility.updatePush registers for the logged-in user, so id 42 targets "user42".
     * The sender is loginFragment.id as it is at call time.
     */
    public static void NotifyToUser(String szUserId, String msg,String szId,Class<?> cls)
    {
        if(szUserId==null||szUserId.isEmpty())return;
        if(msg==null||msg.isEmpty())return;
        try {
            //alias
            JSONObject json =new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("user"+szUserId);
            json.put("alias",jsonArray);
            //msg
            json.put("msg",msg);
            json.put("time",1*24*60);
            //sender
            json.put("sender",loginFragment.id);
            //receiver
            json.put("receiver",szUserId);

            // Without a class the message carries no extras and szId is not sent.
            if(cls!=null) {
                JSONArray extras = new JSONArray();
                JSONObject activity = new JSONObject();
                activity.put("activity", cls.getName());

                JSONObject id = new JSONObject();
                id.put("id", szId);

                extras.put(id);
                extras.put(activity);
                json.put("extras", extras);
            }
            sendNotifyToServer(json);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Addresses the user the same way as the class overload, but its extras carry a "type" name
     * instead of an activity class, and it can add a summary.
     */
    public static void NotifyToUser(String szUserId, String msg,String szId,String intent_extra_name,String summary)
    {
        if(szUserId==null||szUserId.isEmpty())return;
        if(msg==null||msg.isEmpty())return;
        try {
            //alias
            JSONObject json =new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("user"+szUserId);
            json.put("alias",jsonArray);
            //msg
            json.put("msg",msg);
            json.put("time",1*24*60);
            //sender
            json.put("sender",loginFragment.id);
            //receiver
            json.put("receiver",szUserId);

            // The summary and the extras are each left out when their string is null or empty;
            // szId is only sent inside extras.
            if(summary!=null&&!summary.isEmpty())json.put("summary", summary);

            if(intent_extra_name!=null&&!intent_extra_name.isEmpty()) {
                JSONArray extras = new JSONArray();
                JSONObject activity = new JSONObject();
                activity.put("type", intent_extra_name);

                JSONObject id = new JSONObject();
                id.put("id", szId);

                extras.put(id);
                extras.put(activity);
                json.put("extras", extras);
            }
            sendNotifyToServer(json);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends to everyone on the admin privilege tag rather than to one alias; receiver is "-1"
     * because no single user is addressed.
     */
    public static void NotifyToAdmin(String msg,String szId,Class<?> cls)
    {
        if(msg==null||msg.isEmpty())return;
        try {
            JSONObject json =new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(getPrivilegeString(PRIVILEGE.Admin));
            json.put("tags",jsonArray);
            json.put("msg",msg);
            json.put("time",1*24*60);
            json.put("sender",loginFragment.id);
            json.put("receiver","-1");

            if(cls!=null)
            {
                JSONArray extras = new JSONArray();
                JSONObject activity=new JSONObject();
                activity.put("activity",cls.getName());

                JSONObject id=new JSONObject();
                id.put("id",szId);

                extras.put(id);
                extras.put(activity);
                json.put("extras",extras);
            }

            sendNotifyToServer(json);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Admin-tag counterpart of the type-and-summary overload of NotifyToUser, with the same null
     * and empty rules for summary and extras.
     */
    public static void NotifyToAdmin(String msg,String szId,String intent_extra_name,String summary)
    {
        if(msg==null||msg.isEmpty())return;
        try {
            JSONObject json =new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(getPrivilegeString(PRIVILEGE.Admin));
            json.put("tags",jsonArray);
            json.put("msg",msg);
            json.put("time",1*24*60);
            json.put("sender",loginFragment.id);
            json.put("receiver","-1");
            if(summary!=null&&!summary.isEmpty())json.put("summary",summary);
            if(intent_extra_name!=null&&!intent_extra_name.isEmpty())
            {
                JSONArray extras = new JSONArray();
                JSONObject activity=new JSONObject();
                activity.put("type",intent_extra_name);

                JSONObject id=new JSONObject();
                id.put("id",szId);

                extras.put(id);
                extras.put(activity);
                json.put("extras",extras);
            }

            sendNotifyToServer(json);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the label that serves as the tag string; all four constants have a case, so the
     * empty initial value is not returned for any of them.
     */
    private static String getPrivilegeString(PRIVILEGE privilege)
    {
        String szRet="";
        switch (privilege)
        {
            case Admin:szRet="车辆调派员";break;
            case Driver:szRet="驾驶员";break;
            case User:szRet="普通用户";break;
            case Temp:szRet="空白权限";break;
        }
        return  szRet;
    }

    public static void setReulstCallBack(OnResult reulstCallBack) {
        mReulstCallBack = reulstCallBack;
    }
    /**
     * new Handler() binds to the Looper of the calling thread, so this must be called from a
     * thread that has one, such as the main thread. The network work runs on the new Thread.
     */
    private static void sendNotifyToServer(JSONObject json) {
        if(json==null)return;
        ClientNetty clientNetty=new ClientNetty(json, Common.Role.VehicleNotify.ordinal(),
                new Handler(), new ClientNetty.ResultRunnable() {

            @Override
            public void run() {
                // isOk is the result flag inherited from ClientNetty.ResultRunnable; it is passed
                // unchanged to the callback.
                if(isOk)  {
                    if (mReulstCallBack != null)mReulstCallBack.onRetrunBack(true);
                } else  {
                    if (mReulstCallBack != null)mReulstCallBack.onRetrunBack(false);
                }
            }
        });
        new Thread(clientNetty).start();
    }

}
