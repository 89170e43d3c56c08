/*
 * Tests the home screen's three pages against the stub server. Covered are the tile grids each
 * privilege sees, the unread-message line, the paged and refreshable message list with its
 * tap-to-read behaviour, the "me" page with its head image, entries and logout, and the update
 * check with its download and failure paths. Data is seeded through update and message, a role's
 * home screen is opened with home, and tap turns every tile press into a label-and-target string.
 * The tests drive the static MainActivity.m_pager and the static MainProcs.version, and the update
 * test restores the version in a finally block.
 */
package com.renmedex.vehimanagement;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.MainProcs;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ServerTest {

    // 4. the dispatcher's home page: each tile opens its screen with its extras; the unread line leads to the messages
    @Test
    public void homeTilesOpenTheirScreensAndTheUnreadLineLeadsToTheMessages() throws Exception {
        // Three dispatcher messages, two of them unread, plus one unread message for the ordinary
        // user. The line must count only the unread ones addressed to -1, which gives 2.
        message(-1, 0, "task", "1");
        message(-1, 0, "task", "2");
        message(-1, 1, "task", "3");
        message(USER, 0, "task", "4");
        MainActivity a = home(DISPATCHER);
        // The three report tiles start no activity, so their entries end at ">".
        assertEquals(Arrays.asList("待派车>TaskListInfpActivity mode=1", "待出车>TaskListInfpActivity mode=2",
                "待收车>TaskListInfpActivity mode=3", "用车记录>TaskListInfpActivity mode=4", "车辆清册>VehicleInfoActivity",
                "用车申请>TaskApplyActivity", "顺风车>TaskListInfpActivity mode=7",
                "台账记录>StandingBookActivity Mode=0", "记录审核>CheckRecordActivity", "台账明细>StandingBookActivity Mode=1",
                "驾驶员>DriverManageActivity", "权限分配>ModifyPrivilegeActivity", "系统设置>SysSettingActivity",
                "概要总览>", "费用统计>", "用车统计>"), tap(a));

        final TextView line = a.findViewById(R.id.main_page_msg);
        // The count loads asynchronously, so the test polls for the final text.
        waitFor(() -> line.getText().toString().equals("您有2条未读消息"));
        line.performClick();
        // Tapping the line switches the pager to page 1, the message page.
        assertEquals(1, MainActivity.m_pager.getCurrentItem());
    }

    // the tiles each privilege gets (a new registrant has none), and the unread count of a user's own messages
    @Test
    public void eachPrivilegeGetsItsTiles() throws Exception {
        // The user's own unread message counts and the dispatcher broadcast does not, which gives
        // 1.
        message(USER, 0, "task", "4");
        message(-1, 0, "task", "1");
        MainActivity a = home(USER);
        assertEquals(Arrays.asList("用车申请>TaskApplyActivity", "用车记录>TaskListInfpActivity mode=0",
                "车辆信息>VehicleInfoActivity Mode=1", "顺风车>TaskListInfpActivity mode=7"), tap(a));
        final TextView line = a.findViewById(R.id.main_page_msg);
        waitFor(() -> line.getText().toString().equals("您有1条未读消息"));
        // The self-drive privilege adds exactly one tile, the fourth, to the ordinary user's four.
        assertEquals(Arrays.asList("用车申请>TaskApplyActivity", "用车记录>TaskListInfpActivity mode=0",
                "车辆信息>VehicleInfoActivity Mode=1", "自驾操作>SefDriveActivity", "顺风车>TaskListInfpActivity mode=7"), tap(home(USERSELF)));
        assertEquals(Arrays.asList("待出车>TaskListInfpActivity mode=2", "待收车>TaskListInfpActivity mode=3",
                "出车记录>TaskListInfpActivity mode=5", "车辆信息>VehicleInfoActivity Mode=1",
                "台账记录>StandingBookActivity Mode=0", "台账明细>StandingBookActivity Mode=1"), tap(home(DRIVER)));
        assertEquals(tap(home(DISPATCHER)), tap(home(ADMIN)));
        // Moving employee 4, the user account, to privilege 1004 empties all three grids.
        update("update employee set privilege=1004 where id_emp=4");
        assertEquals(new ArrayList<String>(), tap(home(USER)));
    }

    // 5. the message centre: pages of ten, newest first, loaded to the end; pull to refresh; a tap marks read and opens the task
    @Test
    public void messagesPageInRefreshAndATapMarksReadAndOpensTheTask() throws Exception {
        // Twelve broadcasts whose seconds are 10 + i, from 11 to 22, so newest-first order puts
        // message 12 at the top and message 1 at the bottom.
        for (int i = 1; i <= 12; i++) {
            update("insert into msg (sender, receiver, msg, type, itmeID, cttime) values (4, -1, ?, 'task', ?, ?)",
                    "消息" + i, String.valueOf(i), "2024-05-06 08:00:" + (10 + i));
        }
        MainActivity a = home(DISPATCHER);
        RecyclerView list = a.findViewById(R.id.message_page_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Once the list is laid out tall enough to show every row, the count grows to 12, so
        // reaching the end loads the next page.
        laidOut(list, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        SwipeRefreshLayout swipe = a.findViewById(R.id.message_page_swipe);
        // Laying out again while the list is refreshing asks for one more page.
        swipe.setRefreshing(true);
        laidOut(list, 100000);
        waitFor(() -> !swipe.isRefreshing()); // the third page came back empty
        assertEquals(12, list.getAdapter().getItemCount());
        laidOut(list, 100000);
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("消息12", text(first, R.id.msg_info_content));
        assertEquals("刘洋", text(first, R.id.msg_info_name));
        assertEquals("普通用户", text(first, R.id.msg_info_pri));
        assertEquals("13800000004", text(first, R.id.msg_info_phone));
        // The time shown is the one written for i = 12, whose seconds are 10 + 12 = 22.
        assertEquals("2024-05-06 08:00:22", text(first, R.id.msg_info_time));
        assertEquals("未读", text(first, R.id.msg_info_bread));
        assertEquals("消息1", text(list.getLayoutManager().findViewByPosition(11), R.id.msg_info_content));

        // The row is inserted without a time, yet after the refresh it must sort first.
        update("insert into msg (sender, receiver, msg, type, itmeID) values (4, -1, '新消息', 'task', '13')");
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(0, laidOut(list, 100000).getChildCount());    // the old rows go at once
        // The refresh reloads only the first page of ten.
        waitFor(() -> list.getAdapter().getItemCount() == 10 && !swipe.isRefreshing());
        laidOut(list, 100000);
        assertEquals("新消息", text(list.getLayoutManager().findViewByPosition(0), R.id.msg_info_content));

        // The new message took position 0, so position 1 is now message 12.
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.msg_info_content).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), started.getComponent().getClassName());
        // The id extra is the message's item id, 12.
        assertEquals("12", started.getStringExtra("id"));
        waitFor(() -> count("select * from msg where bread=1 and msg='消息12'") == 1);
        laidOut(list, 100000);
        assertEquals("已读", text(list.getLayoutManager().findViewByPosition(1), R.id.msg_info_bread));
        // Of the 13 messages only one is read now, which leaves 12 unread.
        assertEquals(12, count("select * from msg where bread=0"));
    }

    // a tap opens the target of its type and marks read: on the server the tapped one, here all of that type and item;
    // a user's own message is not in the dispatchers' list
    @Test
    public void aTapOpensTheTargetOfItsTypeAndMarksRead() throws Exception {
        // The seconds run 5 - i, falling from 5 to 1, so the newest-first list keeps insertion
        // order. Positions 3 and 4 share type task and item 9.
        String[][] rows = {{"", ""}, {"refueling", "5"}, {"refueling1", "5"}, {"task", "9"}, {"task", "9"}};
        for (int i = 0; i < rows.length; i++) {
            update("insert into msg (sender, receiver, msg, type, itmeID, cttime) values (1, -1, ?, ?, ?, ?)",
                    "消息" + i, rows[i][0], rows[i][1], "2024-05-06 08:00:0" + (5 - i));
        }
        // The user's own message must stay out of the dispatchers' list, so the list holds 5.
        message(USER, 0, "task", "3");
        MainActivity a = home(DISPATCHER);
        RecyclerView list = a.findViewById(R.id.message_page_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        laidOut(list, 100000);

        tapMessage(list, 0);
        // A message with an empty type opens nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        tapMessage(list, 1);
        assertEquals(CheckRecordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tapMessage(list, 2);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailsPageActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("加油记录详情", details.getStringExtra("title"));
        // The SQL passed on selects the refueling record by the message's item id, 5.
        assertTrue(details.getStringExtra("sql").endsWith("id_refu=5"));
        assertTrue(details.getParcelableExtra("behavior") instanceof BehaviorRefueling);
        tapMessage(list, 3);
        // Four taps mark exactly the four tapped rows read on the server. The untapped task-9
        // message at position 4 stays unread there.
        waitFor(() -> count("select * from msg where bread=1") == 4);
        // Locally that position-4 message shows as read, because the tap on position 3 marks every
        // message of the same type and item.
        assertEquals("已读", text(laidOut(list, 100000).getLayoutManager().findViewByPosition(4), R.id.msg_info_bread));
    }

    // 6. the "me" page: name, head image from the server (cached), its entries, invitation through the chooser, logout
    @Test
    public void mePageShowsTheUserSharesAndLogsOut() throws Exception {
        // A 6x6 PNG is stored in the image table and set as the head image of employee 2, the
        // dispatcher logged in next.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        update("insert into image_store (name, data) values ('li.png', ?)", png.toByteArray());
        update("update employee set imghead='li.png' where id_emp=2");
        MainActivity a = home(DISPATCHER);
        // Page 2 of the pager is the "me" page.
        MainActivity.m_pager.setCurrentItem(2);
        assertEquals("李娜", text(a.getWindow().getDecorView(), R.id.meinfor_text_name));
        final File cached = new File(a.getExternalCacheDir(), "head.jpg");
        // The image arrives asynchronously and is cached as head.jpg. Once that file exists, the
        // view must show the 6-pixel-wide bitmap.
        waitFor(cached::exists);
        assertEquals(6, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.meinfo_page_headimage)).getDrawable()).getBitmap().getWidth());

        a.findViewById(R.id.meInfo_item_info).performClick();
        assertEquals(ShowMeInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.meInfo_item_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.meInfo_item_invitation).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享给好友", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("下载地址"));

        // Logout opens the login screen, finishes this one and empties the Appinfo preferences.
        a.findViewById(R.id.meinfo_page_BtnCancel).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(a.getSharedPreferences("Appinfo", 0).getAll().isEmpty());
    }

    // 7. update: a newer version on the update server is offered at start and downloaded; otherwise "update" says so
    @Test
    public void aNewerVersionIsOfferedAndDownloadedOtherwiseTheUpdateEntrySaysSo() throws Exception {
        // Version 32 is above the app's own version, so the check at start offers an update. At
        // 31, the value restored in finally, the update entry reports that the app is up to date.
        MainProcs.version = 32;
        try {
            MainActivity a = home(USER);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
            android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("更新提示！", shadowOf(ask).getTitle().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs the confirm handler so that the progress dialog appears.
            shadowOf(Looper.getMainLooper()).idle();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals("下载更新进度", shadowOf(progress).getTitle().toString());
            // downloaded; the stand-in's apk is not signed like the app: it is deleted, not installed
            waitFor(() -> !progress.isShowing() && !UpdateApp.m_apkFile.exists());
            // No installer activity is started.
            assertNull(shadowOf(a).getNextStartedActivity());

            // a download that fails, the server gone or no room for the file, closes the progress and says so
            MainActivity.m_pager.setCurrentItem(2);
            // The working URL is saved so that each fault can be undone right after the download
            // starts.
            String url = System.getProperty("vehi.update.url");
            File dir = new File(Environment.getExternalStorageDirectory(), "baiding");
            for (int fault = 0; fault < 2; fault++) {
                // The last dialog is kept so the wait can tell when the update entry has shown a
                // new one.
                Dialog last = ShadowDialog.getLatestDialog();
                a.findViewById(R.id.meInfo_item_update).performClick();
                waitFor(() -> ShadowDialog.getLatestDialog() != last);
                // Each fault is applied only after the check has found the update, so the check
                // itself succeeds. Fault 0 points downloads at a port where the connection fails,
                // and fault 1 swaps the download directory for a plain file so that the apk cannot
                // be written.
                if (fault == 0) {
                    System.setProperty("vehi.update.url", "http://localhost:1");
                } else {
                    assertTrue(dir.delete() && dir.createNewFile());
                }
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Restoring the URL here lets the next pass's check reach the working server.
                System.setProperty("vehi.update.url", url);
                Dialog failing = ShadowDialog.getLatestDialog();
                waitFor(() -> !failing.isShowing() && "下载更新失败".equals(ShadowToast.getTextOfLatestToast()));
                // Clearing the toasts makes the next pass wait for a fresh failure toast instead
                // of matching this one.
                ShadowToast.reset();
            }

            MainProcs.version = 31;
            a.findViewById(R.id.meInfo_item_update).performClick();
            waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            MainProcs.version = 31;
        }
    }

    private static MainActivity home(int who) throws Exception {
        // The login comes first because the home screen reads the logged-in role when it is built.
        loginAs(who);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // presses every tile of the three grids, first cancelled (nothing starts), then lifted: "label>Activity extra=value", or "label>" when nothing starts
    private static List<String> tap(MainActivity a) {
        List<String> tiles = new ArrayList<>();
        for (int id : new int[]{R.id.recyleView_use, R.id.recyleView_sdBook, R.id.recyleView_report}) {
            RecyclerView grid = a.findViewById(id);
            // The grid is measured 1080 wide and laid out to its own height so that every tile
            // gets a child view.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            grid.layout(0, 0, 1080, grid.getMeasuredHeight());
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                // A press followed by a cancel must start nothing, which shows that a tile acts
                // only when it is lifted.
                tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
                assertNull(shadowOf(a).getNextStartedActivity());
                tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                Intent started = shadowOf(a).getNextStartedActivity();
                String label = ((TextView) tile.findViewById(R.id.main_grid_item_text)).getText() + ">";
                if (started != null) {
                    // For a class in the app's package the short name starts with a dot, so
                    // removing the dots gives a name such as TaskApplyActivity.
                    label += started.getComponent().getShortClassName().replace(".", "");
                    // Screens use either spelling of the key. getIntExtra gives -1 when the value
                    // is not an int.
                    for (String key : new String[]{"mode", "Mode"}) {
                        if (started.hasExtra(key)) label += " " + key + "=" + started.getIntExtra(key, -1);
                    }
                }
                tiles.add(label);
            }
        }
        return tiles;
    }

    private static void tapMessage(RecyclerView list, int position) {
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.msg_info_content).performClick();
        // The layout runs again so that the next lookup by position sees rows changed by the tap.
        laidOut(list, 100000);
    }

    private static int count(String sql) {
        try {
            return StubServer.query(sql).size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void message(int receiver, int bread, String type, String item) throws Exception {
        // Every seeded message comes from employee 4, and its text is the word prefix followed by
        // the item id.
        update("insert into msg (sender, receiver, msg, type, itmeID, bread) values (4, ?, ?, ?, ?, ?)", receiver, "消息" + item, type, item, bread);
    }

    private static void update(String sql, Object... params) throws Exception {
        // try-with-resources closes the connection once the statement has run.
        try (Connection c = StubServer.db()) {
            StubServer.prep(c, sql, params).executeUpdate();
        }
    }
}
