/*
 * Receives JPush broadcasts, logs each one, and turns a tapped notification into app navigation.
 * onReceive first tries to start PushService, then dispatches on the intent action. Only the
 * opened-notification action does real work: it passes the extras to handerExtras and then reports
 * the open to JPush. handerExtras parses the EXTRA JSON and acts on three optional keys in turn:
 * activity opens a class by name, msg_id schedules a delayed server update that marks the message
 * read, and type opens a task, a record list or a record detail page. Detail pages get an SQL
 * query with the pushed id spliced in, plus a matching Behavior object.
 */
package com.renmedex.vehimanagement.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.renmedex.vehimanagement.BehaviorAccident;
import com.renmedex.vehimanagement.BehaviorAudit;
import com.renmedex.vehimanagement.BehaviorCosts;
import com.renmedex.vehimanagement.BehaviorFix;
import com.renmedex.vehimanagement.BehaviorInsure;
import com.renmedex.vehimanagement.BehaviorMaintain;
import com.renmedex.vehimanagement.BehaviorRefueling;
import com.renmedex.vehimanagement.CheckRecordActivity;
import com.renmedex.vehimanagement.ClientNetty;
import com.renmedex.vehimanagement.DetailsPageActivity;
import com.renmedex.vehimanagement.TaskDetailActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    /**
     * Log tag shared by every message in this receiver, including those from printBundle.
     */
    private static final String TAG = "JIGUANG-Example";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Everything below runs inside one catch-all, so an exception from a malformed broadcast,
        // such as bad extras, is logged instead of escaping onReceive.
        try {
            // Started on every broadcast whatever the action; a refusal here is logged and does
            // not stop the action handling below.
            Intent service = new Intent(context, PushService.class);
            try {
                context.startService(service);
            } catch (IllegalStateException e) {    // 后台时系统不允许启动服务，通知照常处理
                Logger.e(TAG, "[MyReceiver] startService - " + e);
            }
            Bundle bundle = intent.getExtras();
            // printBundle renders every extra and expands the EXTRA JSON into one line per key.
            Logger.e(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                // The registration id is logged and not kept anywhere.
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Logger.e(TAG, "[MyReceiver] 接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Logger.e(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Logger.e(TAG, "[MyReceiver] 接收到推送下来的通知");
                // A received notification is only logged; navigation happens later, on the opened
                // action.
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Logger.e(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Logger.e(TAG, "[MyReceiver] 用户点击打开了通知");
                // Navigation runs before the open is reported, so if handerExtras throws anything
                // other than the JSON and class-lookup errors it catches itself, the outer catch
                // skips reportNotificationOpened.
                handerExtras(intent.getExtras(), context);
                JPushInterface.reportNotificationOpened(context, bundle.getString("cn.jpush.android.MSG_ID"));
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Logger.e(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Defaults to false when the connection extra is absent.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Logger.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Logger.e(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            Logger.e(TAG, "[MyReceiver] onReceive - " + intent.getAction() + " failed: " + e);
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Adds one newline-prefixed entry per key. It uses typed getters for the two keys read as
        // an int and a boolean and the generic get for the rest, so the result starts with a
        // newline unless it is empty.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // An empty or absent EXTRA adds no line at all, only an info log.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Logger.i(TAG, "This message has no Extra data");
                    continue;
                }
                try {
                    // Each JSON key becomes its own line; for EXTRA {"type":"fix1","id":"42"} the
                    // output gains [type - fix1] and [id - 42] entries under the EXTRA key.
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // On a parse error the EXTRA key adds no line and the loop goes on with the
                    // other keys.
                    Logger.e(TAG, "Get message extra JSON error!");
                }
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }

    private void processCustomMessage(Context context, Bundle bundle) {

    }

    /**
     * True only for a non-empty, all-digit string: "42" passes, while "", null and "4a" fail. It
     * gates every pushed id that is concatenated into SQL below.
     */
    private static boolean isNumericId(String value) {
        return !TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value);
    }

    /**
     * Expects the EXTRA string to be a JSON object. The activity, msg_id and type steps below are
     * independent, so one payload can trigger several of them.
     */
    public static void handerExtras(Bundle bundle,Context context){
        String extras=bundle.getString("cn.jpush.android.EXTRA");
        try {
              final JSONObject jObj = new JSONObject(extras);
            if(jObj.has("activity")) {
                try {
                  // The activity value must be a fully qualified class name; an unknown name
                  // prints the stack trace and processing continues with msg_id and type.
                  Class c=  Class.forName(jObj.getString("activity"));
                    Intent intent = new Intent(context, c);
                    if(jObj.has("id")){
                        // Passed under the key item_id here, unlike the task branch below, which
                        // uses id.
                        intent.putExtra("item_id", jObj.getString("id"));
                    }

                    // NEW_TASK is required because the context is not an Activity; CLEAR_TOP
                    // reuses an existing instance in the task by closing the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // The read-flag update is sent only when msg_id is all digits, because the value is
            // concatenated straight into the UPDATE statement.
            if(jObj.has("msg_id") && isNumericId(jObj.optString("msg_id"))){
                // mark the message as read after a short delay
                final Handler myHandler=new Handler();
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Only success is logged; a failed update is dropped without a retry.
                            ClientNetty.VehicleCommonQuery("update msg set bread=1 where id_msg="+jObj.getString("msg_id"), new ClientNetty.CommonQueryResult() {
                                @Override
                                public void onResult(boolean bSuccess, JSONObject result) {
                                    if(bSuccess){
                                        Log.e("push ","update msg ok");
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);

            }
            if(jObj.has("type")){
                String type= jObj.getString("type");
                // optString gives "" when id is missing, so the task branch can receive an empty
                // id while the detail branches below reject it through isNumericId.
                String id= jObj.optString("id");
                // Each comparison ignores case and tests for an exact match, so at most one of
                // these unchained if statements fires for a given type.
                if(type.compareToIgnoreCase("task")==0){
                    Intent it=new Intent();
                    it.setClass(context, TaskDetailActivity.class);
                    it.putExtra("id", id);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
                // Bare record type names open the record list screen without an id; the names with
                // a trailing 1 below open a single record's detail page instead.
                if(type.compareToIgnoreCase("refueling")==0||
                        type.compareToIgnoreCase("cost")==0||
                        type.compareToIgnoreCase("maintian")==0||
                        type.compareToIgnoreCase("insure")==0||
                        type.compareToIgnoreCase("audit")==0||
                        type.compareToIgnoreCase("fix")==0||
                        type.compareToIgnoreCase("accident")==0){
                    Intent it=new Intent();
                    it.setClass(context, CheckRecordActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
                // Every detail branch follows one pattern: a fixed query per record type, with id
                // put into the final key condition by replace. The query is sent both inside a
                // Behavior object, together with the key column name, and as the sql extra. A
                // non-numeric id means nothing opens; for type fix1 and id 42 the query ends in
                // id_fix=42.
                if(type.compareToIgnoreCase("refueling1")==0&&isNumericId(id)){
                    Intent it=new Intent();
                    it.setClass(context, DetailsPageActivity.class);
                    it.putExtra("title", "加油记录详情");
                    // Column aliases are Chinese field labels; the query joins the refueling row
                    // with the vehicle, employee and fuel-type tables.
                    String sql="  select  id_refu as '记录编号',TB1.states as '状态',TB2.license_tag as '车辆',TB1.ntime as '时间',TB1.cost as '金额',TB4.name as '油料类型',price_per as '油料单价',\n" +
                            "  station as '加油站',TB1.km as '加油时公里数',TB3.name as '报销人',TB1.img as '票据照片'\n" +
                            "  from  refueling as TB1,vehicle_info as TB2,employee as TB3,oiltype as TB4\n" +
                            "  where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.otp = TB4.id_ot and id_refu=1234567890123".replace("1234567890123",id);
                    // The second argument names the key column used in the query's id condition.
                    it.putExtra("behavior",new BehaviorRefueling(sql, "id_refu"));
                    it.putExtra("sql",sql);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
                if(type.compareToIgnoreCase("cost1")==0&&isNumericId(id)){//费用支出
                    Intent it=new Intent();
                    it.setClass(context, DetailsPageActivity.class);
                    it.putExtra("title", "费用记录详情");
                    // Joins the cost row with vehicle, cost type and the recording employee.
                    String sql="  select id_cost as '记录编号',TB1.states as '状态',TB2.license_tag as '关联车辆',TB1.ntime '产生时间',TB3.name as '费用类型',TB1.cost as '金额',TB4.name as '记录人',TB1.remark as '备注',TB1.img as '票据照片'\n" +
                            "  from vehicle_cost as TB1,vehicle_info as TB2,cost_type as TB3,employee as TB4\n" +
                            "  where TB1.vehicle=TB2.id_vehicle and TB1.ntype=TB3.id and TB1.operator=TB4.id_emp  and id_cost=1234567890123".replace("1234567890123",id);
                    it.putExtra("behavior",new BehaviorCosts(sql, "id_cost"));
                    it.putExtra("sql",sql);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
                if(type.compareToIgnoreCase("maintian1")==0&&isNumericId(id)){
                    Intent it=new Intent();
                    it.setClass(context, DetailsPageActivity.class);
                    it.putExtra("title", "保养记录详情");
                    // This query names its tables directly instead of through TB aliases, so the
                    // id condition uses the bare id_mt column.
                    String sql="select id_mt as '记录编号',states as '状态',vehicle_info.license_tag as '车辆',inDate as '进保日期',inkm as '进保公里数',nextDate '下次保养日期',\n" +
                            "nextkm as '保养周期',cost as '保养费用',mtype as '保养类型',maddr as '保养单位',checker as '验收人',employee.name as '记录人',maintain.img as '票据照片'\n" +
                            "from maintain,vehicle_info,employee where maintain.vehicle=vehicle_info.id_vehicle and employee.id_emp=maintain.operator  and id_mt=1234567890123".replace("1234567890123",id);
                    it.putExtra("behavior", new BehaviorMaintain(sql, "id_mt"));
                    it.putExtra("sql",sql);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
                if(type.compareToIgnoreCase("insure1")==0&&isNumericId(id)){
                    Intent it=new Intent();
                    it.setClass(context, DetailsPageActivity.class);
                    it.putExtra("title", "保险记录详情");
                    // Joins the insurance row with vehicle and the recording employee.
                    String sql="select  id_insure as '记录编号',TB1.states as '状态',TB2.license_tag as '车辆',TB1.ntime as '创建时间',TB1.nexttime as '下一保险日期',TB1.hander as '经手人',TB3.name as '记录人',\n" +
                            "TB1.company as '保险公司',TB1.content as '保险项目内容',TB1.cost as '费用',TB1.img as '票据照片'\n" +
                            "from  insure as TB1,vehicle_info as TB2,employee as TB3\n" +
                            "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp  and id_insure=1234567890123".replace("1234567890123",id);
                    it.putExtra("behavior",new BehaviorInsure(sql, "id_insure"));
                    it.putExtra("sql",sql);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
                if(type.compareToIgnoreCase("audit1")==0&&isNumericId(id)){
                    Intent it=new Intent();
                    it.setClass(context, DetailsPageActivity.class);
                    it.putExtra("title", "年审记录详情");
                    // Same join shape as the insurance query, over the audit table.
                    String sql="select  id_audit as '记录编号',TB1.states as '状态',TB2.license_tag as '车辆',TB1.ntime as '创建时间',TB1.nexttime as '下一年检日期',TB1.hander as '送检人',TB3.name as '记录人',\n" +
                            "TB1.company as '送检单位',cost as '费用',TB1.img as '票据照片'\n" +
                            "from  audit as TB1,vehicle_info as TB2,employee as TB3\n" +
                            "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp  and id_audit=1234567890123".replace("1234567890123",id);
                    it.putExtra("behavior",new BehaviorAudit(sql, "id_audit"));
                    it.putExtra("sql",sql);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
                if(type.compareToIgnoreCase("fix1")==0&&isNumericId(id)){
                    Intent it=new Intent();
                    it.setClass(context, DetailsPageActivity.class);
                    it.putExtra("title", "维修记录详情");
                    // Joins the repair row with vehicle and the recording employee; total cost and
                    // parts cost are separate columns.
                    String sql=  "select id_fix as '记录编号',TB1.states as '状态',TB2.license_tag as  '车辆',TB1.ntime '报修日期',hander as '报修人',company as '承修单位',cost as '费用总额',cost_part as '配件费用',TB3.name as '记录人',TB1.img as '票据照片'\n" +
                            "from fix as TB1,vehicle_info as TB2,employee as TB3\n" +
                            "where TB1.vehicle=TB2.id_vehicle  and TB1.operator=TB3.id_emp  and id_fix=1234567890123".replace("1234567890123",id);
                    it.putExtra("behavior", new BehaviorFix(sql, "id_fix"));
                    it.putExtra("sql",sql);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
                if(type.compareToIgnoreCase("accident1")==0&&isNumericId(id)){
                    Intent it=new Intent();
                    it.setClass(context, DetailsPageActivity.class);
                    it.putExtra("title", "事故记录详情");
                    // The driver name comes through two joins: accident.driver to drivers_info,
                    // then its employee_id to employee.
                    String sql="select id_acc as '记录编号',TB1.states as '状态',TB2.license_tag as '出事车辆',TB1.ntime as '发生时间',TB4.name as '驾驶员',TB1.addr as '发生地点',TB1.property as '事故性质',\n" +
                            "TB1.respon as '事故责任',TB1.cost as '支出费用',TB1.img as '票据照片'\n" +
                            "from accident as TB1,vehicle_info as TB2,drivers_info as TB3,employee as TB4\n" +
                            "where TB1.vehicle=TB2.id_vehicle and TB1.driver=TB3.id_driver and TB3.employee_id=TB4.id_emp and id_acc=1234567890123".replace("1234567890123",id);
                    it.putExtra("behavior",new BehaviorAccident(sql, "id_acc"));
                    it.putExtra("sql",sql);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(it);
                }
            }
        } catch (JSONException e) {
            // Any JSON error stops all remaining steps, but launches already requested above stay
            // in effect.
            e.printStackTrace();
        }
    }
}
