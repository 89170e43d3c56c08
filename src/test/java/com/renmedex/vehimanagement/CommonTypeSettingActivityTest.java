/*
 * Drives the system settings lists through the UI and checks the database after each change. open
 * clicks a settings item, builds the activity from the Intent that click started and waits for the
 * list's adapter. labels reads the list's rows, names reads the same table's undeleted rows in
 * n_order, and add fills the add dialog and confirms it.
 */
package com.renmedex.vehimanagement;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CommonTypeSettingActivityTest extends ServerTest {
    /**
     * ITEMS and TABLES pair by index: each settings item opens the list of the table at the same
     * position.
     */
    private static final int[] ITEMS = {R.id.sys_setting_dept, R.id.sys_setting_license, R.id.sys_setting_vehi,
            R.id.sys_setting_oil, R.id.sys_setting_cost};
    private static final String[] TABLES = {"department", "vehicle_license_type", "vehicle_type", "oiltype", "cost_type"};

    private SysSettingActivity settings;
    private CommonTypeSettingActivity activity;
    private RecyclerView list;

    /** Opens the list of the system settings item, and waits for its rows. */
    private void open(int item) throws Exception {
        settings.findViewById(item).performClick();
        // The activity is built from the Intent the click started, so it gets whatever extras the
        // settings page put in it.
        activity = Robolectric.buildActivity(CommonTypeSettingActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        list = activity.findViewById(R.id.common_type_recycleView);
        waitFor(() -> list.getAdapter() != null);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (CommonTypeSettingActivity.InternalItem item : ((CommonTypeSettingActivity.ItemDragAdapter) list.getAdapter()).getData()) {
            labels.add(item.getLabel());
        }
        return labels;
    }

    private static List<String> names(String table) throws Exception {
        List<String> names = new ArrayList<>();
        // Only rows with del=0 are read, so a deleted row drops out here as it does from the list.
        for (Object[] r : StubServer.query("select name from " + table + " where del=0 order by n_order")) names.add((String) r[0]);
        return names;
    }

    private void add(String name) {
        activity.onAddImageClick(null);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.contentEditText)).setText(name);
        dlg.findViewById(R.id.confirmTextView).performClick();
    }

    // 系统设置 from the dispatcher's home tile: each of the five lists in its n_order; an empty name adds nothing,
    // a name is added at the end
    @Test
    public void eachListShowsItsOrderAndAddsANameAtTheEnd() throws Exception {
        try (Connection c = StubServer.db()) {
            // Subtracting each n_order from 10 reverses the stored order, so a list that ignored
            // n_order would fail the first assertEquals.
            for (String table : TABLES) StubServer.prep(c, "update " + table + " set n_order=10-n_order").executeUpdate();
        }
        loginAs(DISPATCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.recyleView_sdBook);
        // An ACTION_DOWN followed by an ACTION_UP on tile 5 of the grid acts as a tap.
        grid.findViewHolderForAdapterPosition(5).itemView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        grid.findViewHolderForAdapterPosition(5).itemView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settings = Robolectric.buildActivity(SysSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (int i = 0; i < ITEMS.length; i++) {
            open(ITEMS[i]);
            List<String> expected = names(TABLES[i]);
            assertEquals(expected, labels());
            // Adding "" changes nothing, so expected gains only the named row.
            add("");
            add("新增" + i);
            expected.add("新增" + i);
            // The add is answered asynchronously, so the test waits for the list to match before
            // it reads the table.
            waitFor(() -> labels().equals(expected));
            assertEquals(expected, names(TABLES[i]));
        }
    }

    // A save before any list is there does nothing; drag 综合办公室 below 财务部 and swipe 技术部 away: one sync writes both;
    // swiping every row away deletes them all
    @Test
    public void reorderAndDeleteReachTheServerInOneSync() throws Exception {
        loginAs(ADMIN);
        // A save in an activity with no list must show no toast, or the toast counts below would
        // be off by one.
        Robolectric.buildActivity(CommonTypeSettingActivity.class).setup().get().findViewById(R.id.common_type_fab).performClick();
        settings = Robolectric.buildActivity(SysSettingActivity.class).setup().get();
        open(R.id.sys_setting_dept);
        ItemDragAndSwipeCallback gestures = new ItemDragAndSwipeCallback((CommonTypeSettingActivity.ItemDragAdapter) list.getAdapter());
        // Moving row 0 to position 2 and then swiping row 3 leaves three rows; the swiped row
        // stays in the table with del set to 1.
        gestures.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        gestures.onSwiped(list.findViewHolderForAdapterPosition(3), ItemTouchHelper.START);
        assertEquals(Arrays.asList("车辆管理科", "财务部", "综合办公室"), labels());
        activity.findViewById(R.id.common_type_fab).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("与服务器同步完毕", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("车辆管理科", "财务部", "综合办公室"), names("department"));
        assertEquals(1, StubServer.query("select del from department where name='技术部'").get(0)[0]);

        // Swiping from the highest index down keeps the lower positions valid while rows are
        // removed.
        for (int i = 2; i >= 0; i--) gestures.onSwiped(list.findViewHolderForAdapterPosition(i), ItemTouchHelper.START);
        activity.findViewById(R.id.common_type_fab).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(Arrays.asList(), names("department"));
        // Sleeping and then draining the main looper lets any late toast appear before the count,
        // so exactly two syncs must have shown one.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
