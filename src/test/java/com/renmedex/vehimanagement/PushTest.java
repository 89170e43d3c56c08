/*
 * Robolectric tests of the app's push handling. They cover JPush broadcasts reaching MyReceiver,
 * handerExtras routing a JSON extras string to an activity, vendor-channel entry through
 * TransparencyActivity, per-manufacturer registration from MainActivity, the MiPush permission
 * request, and the vendor receivers. Helpers insert rows into the stub server database and return
 * generated keys, read single values, feed extras to handerExtras and collect the intent it
 * started, and load a details page until its record arrives. State shared between tests lives in
 * static fields on JPushInterface, loginFragment, PushUtility and the receivers; tests reset these
 * fields before asserting on them.
 */
package com.renmedex.vehimanagement;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.renmedex.vehimanagement.jpush.MyReceiver;
import com.vivo.push.model.UPSNotificationMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends ServerTest {
    /**
     * The Robolectric application; broadcasts are sent from it and the activities it starts are
     * read through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static int insert(String sql, Object... params) throws SQLException {
        try (Connection c = StubServer.db()) {
            PreparedStatement ps = StubServer.prep(c, sql, params);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            return keys.getInt(1);
        }
    }

    /**
     * Only the first column of the first row is returned, and an empty result throws from get(0);
     * SQLException is wrapped so the helper can run inside waitFor lambdas.
     */
    private static Object value(String sql, Object... params) {
        try {
            return StubServer.query(sql, params).get(0)[0];
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** The activity handerExtras starts for the extras text, or null. */
    private Intent opened(String extras) {
        Bundle bundle = new Bundle();
        // The extras go under the same key JPush uses, so handerExtras reads them as it would from
        // a real notification.
        bundle.putString("cn.jpush.android.EXTRA", extras);
        MyReceiver.handerExtras(bundle, app);
        // getNextStartedActivity removes the intent it returns, so each call sees only what its
        // own handerExtras started, or null if nothing started.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the details page of the intent and waits for its record. */
    private static JSONObject details(Intent intent) throws Exception {
        DetailsPageActivity page = Robolectric.buildActivity(DetailsPageActivity.class, intent).setup().get();
        DetailsInternalAdapter adapter = (DetailsInternalAdapter) ((RecyclerView) page.findViewById(R.id.recycleView_Details)).getAdapter();
        // The record loads asynchronously; a non-empty adapter marks its arrival, after which
        // getObjDatas holds it as a JSON object read by string keys such as "7".
        waitFor(() -> adapter.getItemCount() > 0);
        return adapter.getObjDatas();
    }

    // Job 1: the JPush SDK broadcasts the open of a "new refueling record" notification to MyReceiver
    @Test
    public void openedNotificationShowsTheRecordMarksTheMessageReadAndReportsTheOpen() throws Exception {
        loginAs(ADMIN);
        // The refueling row's key becomes the id in the extras and the message row's key the
        // msg_id, so the receiver can find both.
        int refu = insert("insert into refueling (vehicle, ntime, otp, station, cost, price_per, km, operator)"
                + " values (1, '2024-05-01 08:30:00', 1, '城东加油站', 300, 7.5, 52100, 3)");
        int msg = insert("insert into msg (sender, receiver, msg, type, itmeID) values (3, -1, '新的加油记录', 'refueling1', ?)", refu);
        // openedMsgId is static; clearing it means the later assertion proves that this broadcast
        // reported the open.
        JPushInterface.openedMsgId = null;
        // The category and setPackage address the broadcast to this app's receiver, the way the
        // SDK would address it.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("cn.jpush.android.MSG_ID", "20250101")
                .putExtra("cn.jpush.android.EXTRA", "{\"id\":\"" + refu + "\",\"type\":\"refueling1\",\"msg_id\":\"" + msg + "\"}"));
        // Broadcast delivery is queued on the main looper; without idle the receiver has not run
        // when the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailsPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("加油记录详情", intent.getStringExtra("title"));
        // What is reported as opened is the SDK's MSG_ID extra, not the msg table key.
        assertEquals("20250101", JPushInterface.openedMsgId);
        JSONObject record = details(intent);
        assertEquals("城东加油站", record.getString("7"));
        assertEquals("张伟", record.getString("9"));

        // The message is still unread right after the open; advancing the looper clock by two
        // seconds lets the delayed step run, and the wait polls until bread becomes 1.
        assertEquals(0, value("select bread from msg where id_msg=?", msg));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> value("select bread from msg where id_msg=?", msg).equals(1));
    }

    // Job 1: registration, custom message, received and connection intents are only logged
    @Test
    public void otherJPushIntentsAreLogged() {
        // The log is cleared so only lines from these broadcasts are checked.
        ShadowLog.clear();
        // Each triple is an action suffix, an extra key and a value; the loop joins the suffix to
        // the common JPush action prefix.
        String[][] sent = {{"REGISTRATION", "cn.jpush.android.REGISTRATION_ID", "reg-7"},
                {"MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", "hello"}};
        for (String[] s : sent) {
            app.sendBroadcast(new Intent("cn.jpush.android.intent." + s[0]).setPackage(app.getPackageName()).putExtra(s[1], s[2]));
        }
        // The notification id is an int and the connection change a boolean, so they are sent
        // apart from the string triples.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.NOTIFICATION_ID", 42));
        app.sendBroadcast(new Intent("cn.jpush.android.intent.CONNECTION").setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.CONNECTION_CHANGE", true));
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JIGUANG-Example")) log.append(item.msg).append('\n');
        // The first assertion carries the whole log as its message, so a failure shows what was
        // logged.
        assertTrue(log.toString(), log.toString().contains("接收Registration Id : reg-7"));
        assertTrue(log.toString().contains("自定义消息: hello"));
        assertTrue(log.toString().contains("通知的ID: 42"));
        assertTrue(log.toString().contains("connected state change to true"));
        // None of these intents may start an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // handerExtras: task, record lists, a named activity; nothing for bad ids, unknown classes or bad JSON
    @Test
    public void handerExtrasOpensTheScreenOfEachKind() {
        // A task extra starts TaskDetailActivity with the id as a string extra and
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting from an application
        // context.
        Intent task = opened("{\"id\":\"12\",\"type\":\"task\"}");
        assertEquals(TaskDetailActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("12", task.getStringExtra("id"));
        assertTrue((task.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Without the 1 suffix, each record kind routes to the review screen; the type is the
        // assertion message, so a failure names the kind.
        for (String type : new String[]{"refueling", "cost", "maintian", "insure", "audit", "fix", "accident"}) {
            assertEquals(type, CheckRecordActivity.class.getName(), opened("{\"id\":\"3\",\"type\":\"" + type + "\"}").getComponent().getClassName());
        }
        // An activity key names the class to start in full, and the id then travels as item_id
        // instead of id.
        Intent activity = opened("{\"id\":\"6\",\"activity\":\"com.renmedex.vehimanagement.ModifyPrivilegeActivity\"}");
        assertEquals(ModifyPrivilegeActivity.class.getName(), activity.getComponent().getClassName());
        assertEquals("6", activity.getStringExtra("item_id"));
        // A non-numeric id, a class that does not exist and text that is not JSON each start
        // nothing.
        assertNull(opened("{\"id\":\"x1\",\"type\":\"refueling1\"}"));
        assertNull(opened("{\"id\":\"6\",\"activity\":\"com.renmedex.vehimanagement.NoSuchActivity\"}"));
        assertNull(opened("not json"));
    }

    // handerExtras: each record kind's details SQL finds its record on the server
    @Test
    public void detailsOfEachRecordKindLoad() throws Exception {
        // Each row holds the suffixed type, its insert, the details key to check and the value
        // expected under it; suffixed types open the details page instead of the review list.
        String[][] kinds = {
                {"cost1", "insert into vehicle_cost (vehicle, ntime, ntype, cost, operator, remark) values (1, '2024-05-02 09:00:00', 2, 15, 3, '高速')", "7", "高速"},
                {"maintian1", "insert into maintain (vehicle, inDate, inkm, nextDate, nextkm, cost, mtype, operator) values (2, '2024-05-03', 31000, '2024-11-03', 5000, 480, '小保养', 3)", "8", "小保养"},
                {"insure1", "insert into insure (vehicle, ntime, nexttime, company, cost, operator) values (1, '2024-05-04', '2025-05-04', '人保', 3200, 3)", "7", "人保"},
                {"audit1", "insert into audit (vehicle, ntime, nexttime, company, cost, operator) values (1, '2024-05-05', '2025-05-05', '检测站', 300, 3)", "7", "检测站"},
                {"fix1", "insert into fix (vehicle, ntime, hander, company, cost, cost_part, operator) values (2, '2024-05-06', '张伟', '修理厂', 900, 600, 3)", "5", "修理厂"},
                {"accident1", "insert into accident (vehicle, ntime, driver, addr, cost, operator) values (1, '2024-05-07', 1, '人民路', 2000, 3)", "5", "人民路"}};
        for (String[] kind : kinds) {
            // The inserted row's generated key becomes the id, so each kind's details query has to
            // find that very record.
            Intent intent = opened("{\"id\":\"" + insert(kind[1]) + "\",\"type\":\"" + kind[0] + "\"}");
            assertEquals(kind[0], kind[3], details(intent).getString(kind[2]));
        }
    }

    // Job 2: a vendor channel's notification opens TransparencyActivity with the extras in "ext"
    @Test
    public void vendorNotificationRestoresTheUserAndOpensTheTask() throws Exception {
        // loginAs saves the driver's session; the assertions after the build show
        // TransparencyActivity refilling the three statics from it before routing.
        loginAs(DRIVER);
        loginFragment.id = loginFragment.privilege = loginFragment.pri_ch = "";    // a new process: only "Appinfo" is left
        // Vendor channels hand over the extras under "ext", and the same JSON that JPush uses
        // routes to the task detail.
        TransparencyActivity activity = Robolectric.buildActivity(TransparencyActivity.class,
                new Intent().putExtra("ext", "{\"id\":\"8\",\"type\":\"task\"}")).setup().get();
        assertEquals("3", loginFragment.id);
        assertEquals("driver", loginFragment.privilege);
        assertEquals("驾驶员", loginFragment.pri_ch);
        Intent task = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("8", task.getStringExtra("id"));
        // The activity finishes itself once it has forwarded, leaving nothing on screen.
        assertTrue(activity.isFinishing());
    }

    // Job 3: after login MainActivity registers the phone with its vendor's channel, or JPush, and sets alias and tag
    @Test
    public void mainActivityRegistersThePhoneForPushesByBrand() throws Exception {
        loginAs(DISPATCHER);
        // Alias and tags are statics, nulled so the final assertions reflect only this test's
        // registrations.
        JPushInterface.alias = null;
        JPushInterface.tags = null;
        // Both permissions are granted up front, so the Xiaomi round does not stop to request them
        // as it does in the next test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each row is a manufacturer, the channel expected in standby1 and the token expected in
        // standby2; the first row's manufacturer has no vendor channel and falls back to JPush.
        String[][] phones = {{"OnePlus", "JPush", "2"}, {"HUAWEI", "huawei", "hms-stand-in-token"},
                {"Xiaomi", "xiaomi", "mipush-stand-in-regid"}, {"Meizu", "meizu", "meizu-stand-in-pushid"},
                {"vivo", "vivo", "vivo-stand-in-regid"}};
        for (String[] phone : phones) {
            ShadowBuild.setManufacturer(phone[0]);
            // mOEM is emptied before each round, so the value found for the previous manufacturer
            // does not carry over.
            PushUtility.mOEM = "";
            // Calling onCreate again runs the application's startup for the manufacturer just set.
            app.onCreate();    // the app starts on that phone: its vendor SDK registers
            shadowOf(Looper.getMainLooper()).idle();
            Robolectric.buildActivity(MainActivity.class).setup();
            // MainActivity sends the channel and token to the server, so employee 2's row is
            // polled until standby1 and standby2, joined by a space, match.
            waitFor(() -> (phone[1] + " " + phone[2]).equals(value("select concat(standby1, ' ', standby2) from employee where id_emp=2")));
        }
        // Checked once after the loop: the alias is user followed by employee 2's id, and the
        // single tag is the dispatcher's role name.
        assertEquals("user2", JPushInterface.alias);
        assertEquals(Collections.singleton("车辆调派员"), JPushInterface.tags);
    }

    // Job 4: on a Xiaomi phone lacking MiPush's permissions, its registration starts PermissionActivity; a grant registers MiPush
    @Test
    public void miPushAsksForItsPermissionsAndRegistersOnAGrant() {
        // The same two permissions must appear, in this order, in the extra, in the request and in
        // the grant.
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ShadowBuild.setManufacturer("Xiaomi");
        // Cleared so each round's check of mRegId starts from null.
        XiaomiMessageReceiver.mRegId = null;
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the permissions, the application starts PermissionActivity instead of
        // registering.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertArrayEquals(permissions, asked.getStringArrayExtra("permissions"));
        // Denial runs first, then a grant, both on the same intent; only the grant leaves a
        // registration id.
        for (int granted : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
            assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            // Cleared before the result, so the assertNull at the end of each round sees only what
            // the result handling started.
            shadowOf(app).clearNextStartedActivities();
            // The app-level grant comes before the callback, so anything that runs from the
            // callback finds the permissions already held.
            if (granted == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permissions);
            // The request code comes from the recorded request, so the activity treats the result
            // as its own.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    permissions, new int[]{granted, granted});
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            assertEquals(granted == PackageManager.PERMISSION_GRANTED ? "mipush-stand-in-regid" : null, XiaomiMessageReceiver.mRegId);
            assertNull(shadowOf(app).getNextStartedActivity());    // nothing more starts
        }
        // With the permissions now held, a fresh PermissionActivity finishes at once.
        assertTrue(Robolectric.buildActivity(PermissionActivity.class, asked).setup().get().isFinishing());    // nothing left to ask
    }

    // Job 5: the vendor receivers keep or pass on their tokens, set the Meizu icon and take a vivo click
    @Test
    public void vendorReceiversTakeTheirSdkCalls() {
        // The Meizu and Xiaomi receivers keep their ids in static fields, which are read below.
        app.sendBroadcast(new Intent("com.meizu.flyme.push.intent.REGISTER.FEEDBACK").setPackage(app.getPackageName())
                .putExtra("pushId", "mz-1"));
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName()).putExtra("regId", "mi-1"));
        List<String> tokens = new ArrayList<>();
        // The Huawei receiver passes the token to a registered callback; the lambda records both
        // the action and the extra.
        HuaweiPushRevicer.registerPushCallback(intent -> tokens.add(intent.getAction() + "=" + intent.getStringExtra("action.updateToken")));
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").setPackage(app.getPackageName()).putExtra("token", "hw-1"));
        // One idle delivers all three queued broadcasts before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mz-1", MeiZuPushMsgReceiver.mRegID);
        assertEquals("mi-1", XiaomiMessageReceiver.mRegId);
        assertEquals(Collections.singletonList("action.updateToken=hw-1"), tokens);

        PushNotificationBuilder builder = new PushNotificationBuilder();
        new MeiZuPushMsgReceiver().onUpdateNotificationBuilder(builder);
        // The icon is read by reflection from the builder's mStatusbarIcon field.
        assertEquals(R.drawable.jpush_notification_icon, (int) ReflectionHelpers.getField(builder, "mStatusbarIcon"));

        ShadowLog.clear();
        UPSNotificationMessage click = new UPSNotificationMessage();
        // The fields are set by reflection; msgId and skipContent appear in the log line as msgId
        // and customContent.
        ReflectionHelpers.setField(click, "msgId", 77L);
        ReflectionHelpers.setField(click, "skipContent", "{\"type\":\"task\"}");
        new VivoPushReceiver().onNotificationMessageClicked(app, click);
        // Only the first entry under the tag is compared, and the log was cleared just before.
        assertEquals("通知点击 msgId 77 ;customContent={\"type\":\"task\"}", ShadowLog.getLogsForTag("VivoPushReceiver").get(0).msg);
    }
}
