/*
 * Robolectric tests of the privilege-assignment screen, run against the stub server's database.
 * Setup seeds a seventh-scenario employee and a head image, logs in, taps the fifth home tile to
 * reach the screen, and scrolls until the second page has been appended. The tests read the
 * adapter's backing data through rows and names, and choose dialog entries with pick. They then
 * check the row views, the toast, the database and a later login.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class ModifyPrivilegeActivityTest extends ServerTest {
    /**
     * Built from the intent MainActivity started, so it runs as it would when opened from the home
     * tile.
     */
    private ModifyPrivilegeActivity activity;
    private RecyclerView list;

    // A new registrant without privilege (id 6) and a head image for 李娜; the admin opens 权限分配 from his home tile.
    @Before
    public void openFromHomeTile() throws Exception {
        // The connection is closed before login, so the server sees the new employee and the image
        // before the activity's first query.
        try (Connection c = StubServer.db()) {
            StubServer.prep(c, "insert into employee (name, telphone, pwd, dept, privilege) values ('赵敏', '13800000006', 'new12345', 3, 1004)").executeUpdate();
            // The bytes are a PNG from the app's own drawables, so the head image decodes to a
            // real bitmap that the row can display.
            StubServer.prep(c, "insert into image_store (name, data) values ('h2.png', ?)",
                    Files.readAllBytes(Paths.get("src/main/res/drawable-xhdpi/privilege.png"))).executeUpdate();
            // Employee 2 is pointed at the stored image; the head-image assertion later checks row
            // 1, that employee's place in the expected name order.
            StubServer.prep(c, "update employee set imghead='h2.png' where id_emp=2").executeUpdate();
        }
        loginAs(ADMIN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.recyleView_sdBook);
        // A DOWN and then an UP sent through dispatchTouchEvent make up a tap, so handlers on
        // touch events see it as well as click handlers.
        grid.findViewHolderForAdapterPosition(4).itemView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        grid.findViewHolderForAdapterPosition(4).itemView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The intent MainActivity started is reused to build the screen, carrying whatever extras
        // the tile put on it.
        activity = Robolectric.buildActivity(ModifyPrivilegeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        list = activity.findViewById(R.id.modify_privilege_recycleView);
        // The first page holds five rows; scrolling to the last row makes the list fetch the next
        // page, which here holds only the sixth employee.
        waitFor(() -> names().size() == 5);
        list.scrollToPosition(4);
        waitFor(() -> names().size() == 6);
    }

    @SuppressWarnings("unchecked")
    private List<EmployeeInfo> rows() {
        // getData is the adapter's backing list, so it reflects appended pages without the rows
        // being laid out.
        return ((BaseQuickAdapter<EmployeeInfo, ?>) list.getAdapter()).getData();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (EmployeeInfo e : rows()) names.add(e.getName());
        return names;
    }

    /** Taps the entry that reads text in the pick list shown last. */
    private static void pick(String text) throws Exception {
        // The dialog's custom area holds the choice ListView as its first child; this assumes the
        // latest dialog is the pick list just opened.
        ListView choices = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        ListAdapter adapter = choices.getAdapter();
        // Entries arrive asynchronously; waiting for more than one keeps the loop from scanning a
        // list that holds only its first entry.
        waitFor(() -> adapter.getCount() > 1);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every matching entry gets a freshly built row view that is clicked; a text that
            // matches nothing clicks nothing and the method returns quietly.
            if (adapter.getItem(i).equals(text)) adapter.getView(i, null, choices).performClick();
        }
    }

    // 权限分配: the employees in pages of 5 with their head images; the new registrant gets 普通用户, is told so,
    // and logs in to the tiles of an ordinary user
    @Test
    public void assignedPrivilegeReachesTheRegistrantsLogin() throws Exception {
        // The sixth name is present only because setup scrolled down and appended the second page.
        assertEquals(Arrays.asList("王军", "李娜", "张伟", "刘洋", "陈静", "赵敏"), names());
        // The new employee, seeded with privilege 1004, is listed as 空白权限.
        assertEquals("空白权限", rows().get(5).getPrivilege());
        // Head images load after the rows, so the model's bitmap is waited for before it is
        // compared.
        waitFor(() -> rows().get(1).getHeadImg() != null);
        View lina = list.findViewHolderForAdapterPosition(1).itemView;
        // assertSame requires the very bitmap object held by the model, so the row must show the
        // loaded bitmap itself.
        assertSame(rows().get(1).getHeadImg(), ((BitmapDrawable) ((ImageView) lina.findViewById(R.id.modify_pri_imageHead)).getDrawable()).getBitmap());

        list.scrollToPosition(5);
        // Row 5 has no view holder until the scroll brings it into the laid-out window.
        waitFor(() -> list.findViewHolderForAdapterPosition(5) != null);
        View zhao = list.findViewHolderForAdapterPosition(5).itemView;
        zhao.findViewById(R.id.modify_privilege_Prilayout).performClick();
        pick("普通用户");
        // The toast marks the server's acceptance; the label and database checks below depend on
        // this wait.
        waitFor(() -> "同步权限成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("普通用户", ((TextView) zhao.findViewById(R.id.modify_pri_PriConten)).getText().toString());
        // Choosing 普通用户 must store 1003 in the privilege column.
        assertEquals(1003, StubServer.query("select privilege from employee where id_emp=6").get(0)[0]);
        // The message to employee 6, aimed at LoginActivity by class name, is written
        // asynchronously, so it is polled; SQLException is rethrown unchecked because the lambda
        // cannot throw it.
        waitFor(() -> {
            try {
                return !StubServer.query("select msg from msg where receiver=6 and activity=?", LoginActivity.class.getName()).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Clearing Appinfo drops the admin's saved session, so LoginActivity starts as it would
        // for a user who is not logged in.
        RuntimeEnvironment.getApplication().getSharedPreferences("Appinfo", Context.MODE_PRIVATE).edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_user)).setText("13800000006");
        ((EditText) login.findViewById(R.id.edit_loginpwd)).setText("new12345");
        login.findViewById(R.id.btn_login).performClick();
        // peek leaves the intent in place, so getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity home = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The ordinary user gets four tiles in the use grid and none in the record grid.
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.recyleView_use)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.recyleView_sdBook)).getAdapter().getItemCount());
    }

    // The search head: the two filters narrow the list together, and 全部 drops only its own
    @Test
    public void filtersByPrivilegeOrDepartmentWithAllAsNone() throws Exception {
        activity.findViewById(R.id.search_head_selectArea2).performClick();
        pick("车辆管理科");
        // Area2 filters by department and area1 by privilege; each choice narrows the list
        // together with the other one.
        waitFor(() -> names().equals(Arrays.asList("李娜", "张伟")));
        activity.findViewById(R.id.search_head_selectArea1).performClick();
        pick("车辆调派员");
        waitFor(() -> names().equals(Arrays.asList("李娜")));
        activity.findViewById(R.id.search_head_selectArea2).performClick();
        pick("全部");
        // Setting the department back to 全部 keeps the privilege filter, so one row remains.
        waitFor(() -> names().equals(Arrays.asList("李娜")));
        activity.findViewById(R.id.search_head_selectArea1).performClick();
        pick("全部");
        // With both filters set to 全部, a fresh first page of five comes back, not six.
        waitFor(() -> names().equals(Arrays.asList("王军", "李娜", "张伟", "刘洋", "陈静")));
    }
}
