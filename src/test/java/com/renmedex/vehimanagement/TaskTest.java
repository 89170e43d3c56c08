/*
 * Drives the vehicle-task screens under Robolectric against the StubServer database and checks the
 * results. Each test logs in as a role, seeds task rows with task and sql, builds an activity,
 * fills form rows or presses buttons, then asserts on toasts, visible views and the rows the
 * server now holds. Work that reaches the server finishes only while await runs the main looper,
 * so an await follows each such step. The form screens are ListViews of InputItem rows, and row
 * builds a row's view before a test types into it or clicks it. Task ids come from max(id_task),
 * and the expected ids assume the task table starts empty, so a test's tasks are numbered 1, 2, 3
 * in insertion order.
 */
package com.renmedex.vehimanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The vehicle task jobs through their screens and the stand-in server. */
public class TaskTest extends ServerTest {

    // 用车申请: the user names another to use the car (his phone comes with the suggestion) and a destination; the task is
    // 申请中 and the dispatchers get the message whose summary starts the task's timeline
    @Test
    public void applyCreatesTaskAndTellsDispatchers() throws Exception {
        // The login comes before setup because setup runs create, start and resume. The applicant
        // the server records, nuser 4 in the assertion below, follows from this login.
        loginAs(USER);
        TaskApplyActivity a = Robolectric.buildActivity(TaskApplyActivity.class).setup().get();
        ListView list = form(a, R.id.task_apply_list);
        AutoCompleteTextView user = (AutoCompleteTextView) row(list, 1);
        // The user suggestions load from the server, so this waits for them. Without the wait, the
        // choosing loop below would find no item to click.
        await(() -> user.getAdapter().getCount() > 0);
        user.setText("李娜");
        // Typing text does not fire the suggestion's click listener. A spare ListView over the
        // same adapter supplies getItemAtPosition and a parent view, and calling the listener by
        // hand acts like choosing from the dropdown. That choice is what fills in the chosen
        // user's phone checked below.
        ListView shown = new ListView(a);
        shown.setAdapter(user.getAdapter());
        for (int i = 0; i < shown.getCount(); i++) {
            if (shown.getItemAtPosition(i).equals("李娜")) user.getOnItemClickListener().onItemClick(shown, null, i, i);
        }
        ((EditText) row(list, 6)).setText("郑州东站");
        // a self-driver picked, then 自驾用车 turned off again: the application is not self-drive
        ((CompoundButton) row(list, 7)).setChecked(true);
        // Row 8 opens the self-driver chooser, and it is switched on first through row 7.
        row(list, 8).performClick();
        pick("陈静");
        ((CompoundButton) row(list, 7)).setChecked(false);
        // With 自驾用车 off, save is row 10. applyChecks presses row 11 with it on, so the switch
        // shifts the save row down by one.
        row(list, 10).performClick();
        await(a::isFinishing);
        // The toast is read only after the activity is finishing, because the save first has to
        // finish on the server.
        assertEquals("保存完成", ShadowToast.getTextOfLatestToast());

        // The chosen user and phone are stored, with state 0. Driver and vehicle are 1000, the
        // same value every undispatched task seeded here carries. self_driver 0 shows that
        // switching 自驾用车 off cleared the self-driver picked earlier.
        assertEquals(Arrays.asList(1, 4, "李娜", "13800000002", "示例公司", "郑州东站", 0, 1000, 1000, 3, 0), Arrays.asList(StubServer.query(
                "select id_task, nuser, suser, phone, rec_addr, target_add, states, dirver, vehicle, cost_dept, self_driver from task").get(0)));
        // The notice goes to receiver -1, which these tests use for the dispatchers. It is keyed
        // by the task id written as text in itmeID.
        await(() -> count("select count(*) from msg where receiver=-1 and itmeID='1'") == 1);
        loginAs(DISPATCHER);
        // The timeline is read as the dispatcher. Item 0 is the message the application produced,
        // so its summary holds the applicant line followed by the chosen user's line.
        TaskDetailActivity detail = detail("1");
        MsgInfo first = (MsgInfo) ((BaseQuickAdapter<?, ?>) ((RecyclerView) detail.findViewById(R.id.process_recyclerView)).getAdapter()).getItem(0);
        assertTrue(first.summary, first.summary.startsWith("刘洋  发出申请,13800000004\r\n用车人:李娜  电话:13800000002"));
    }

    // the apply form's checks: a destination, and with 自驾用车 a self-driver
    @Test
    public void applyChecks() throws Exception {
        loginAs(USER);
        TaskApplyActivity a = Robolectric.buildActivity(TaskApplyActivity.class).setup().get();
        ListView list = form(a, R.id.task_apply_list);
        // Saving an empty form stops at the destination check before anything else is tested.
        row(list, 10).performClick();
        assertEquals("目的地不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) row(list, 6)).setText("郑州东站");
        ((CompoundButton) row(list, 7)).setChecked(true);
        // Now that the switch is on, save is row 11. The self-driver check fires because none was
        // picked.
        row(list, 11).performClick();
        assertEquals("请选择自驾人！", ShadowToast.getTextOfLatestToast());
        // Neither failed save wrote a row.
        assertEquals(0, count("select count(*) from task"));
    }

    // 修改申请: a rejected self-drive application opens filled in, with its self-driver and the places named before;
    // saved, it is 申请中 again
    @Test
    public void editRefillsAndSavesApplication() throws Exception {
        loginAs(USERSELF);
        // State 1 is the state this test treats as rejected. The applicant doubles as self-driver,
        // so the form should reopen in self-drive mode.
        String id = task(USERSELF, 1, 1000, 1000, USERSELF, "2024-05-01");
        // The "Origin" extra opens the form on the existing task, so its fields arrive already
        // filled in.
        TaskApplyActivity a = Robolectric.buildActivity(TaskApplyActivity.class, new Intent().putExtra("Origin", id)).setup().get();
        ListView list = form(a, R.id.task_apply_list);
        AutoCompleteTextView target = (AutoCompleteTextView) row(list, 6);
        assertEquals("郑州东站", target.getText().toString());
        // The destination suggestions are the two places named in earlier tasks, the start and
        // target of the seeded row.
        await(() -> target.getAdapter().getCount() == 2); // 示例公司 and 郑州东站, named before
        // In self-drive mode row 8's label reads 自驾人, and its value is the self-driver's name
        // taken from the task.
        assertEquals("自驾人", item(list, 8).getLable());
        assertEquals("陈静", ((TextView) row(list, 8)).getText().toString());
        ((EditText) row(list, 10)).setText("外出培训");
        // The switch is on, so the reason sits at row 10 and save at row 11.
        row(list, 11).performClick();
        await(a::isFinishing);

        // Saving resets the state to 0, stores the new reason and keeps self_driver 5, the
        // self-driving user.
        assertEquals(Arrays.asList(0, "外出培训", 5), Arrays.asList(StubServer.query("select states, reason, self_driver from task").get(0)));
        await(() -> count("select count(*) from msg where receiver=-1 and msg like '%修改了派车申请内容%'") == 1);
    }

    // 用车记录 as the dispatcher: pages of ten, each row in its state's colour and icon, filters by state, vehicle and
    // date range, pull to refresh
    @Test
    public void listPagesFiltersAndRefreshes() throws Exception {
        loginAs(DISPATCHER);
        // Tasks 1 to 10 are undispatched and filed in May. Task 11 (state 3, driver 1, vehicle 1)
        // and task 12 (state 5, self-drive, vehicle 2) are filed in June, making 12 rows over two
        // pages of ten.
        for (int i = 0; i < 10; i++) task(USER, 0, 1000, 1000, 0, "2024-05-01");
        task(ADMIN, 3, 1, 1, 0, "2024-06-01");
        task(USERSELF, 5, 1000, 2, USERSELF, "2024-06-02");
        TaskListInfpActivity a = Robolectric.buildActivity(TaskListInfpActivity.class,
                new Intent().putExtra("mode", TaskListInfpActivity.MODE.AdminAll.ordinal())).setup().get();
        RecyclerView list = a.findViewById(R.id.task_list_recycleView);
        // The first page holds ten rows.
        await(() -> ids(a).size() >= 10);
        // Laying the list out 4000 px tall brings its end into view, which asks the adapter for
        // the next page. The layout repeats until both remaining rows have arrived.
        await(() -> {
            laidOut(list, 4000);
            return ids(a).size() == 12;
        });
        // A fresh layout creates view holders for the top rows inspected below.
        laidOut(list, 4000);
        // The list is newest first, so position 0 is task 12 (ended) and position 1 is task 11
        // (dispatched).
        View ended = list.findViewHolderForAdapterPosition(0).itemView, dispatched = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("已结束", text(ended, R.id.task_list_item_state));
        assertEquals(0xC8000000, ((TextView) ended.findViewById(R.id.task_list_item_state)).getCurrentTextColor());
        assertEquals(R.drawable.task_over, icon(ended));
        // Task 12's driver is 1000, yet the row names the self-driver. For a self-drive task, the
        // driver column shows the self-driver.
        assertEquals("陈静", text(ended, R.id.task_list_item_driver));
        assertEquals(R.drawable.drive_car, icon(dispatched));
        assertEquals("张伟", text(dispatched, R.id.task_list_item_driver));
        View applied = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(R.drawable.go_back, icon(applied));
        // An undispatched row hides its vehicle and driver area.
        assertEquals(View.GONE, applied.findViewById(R.id.task_list_item_vdArea).getVisibility());

        // The state filter 已调配 leaves only task 11, the one in state 3.
        a.findViewById(R.id.search_head_selectArea2).performClick();
        pick("已调配");
        await(() -> ids(a).equals(Arrays.asList("11")));
        a.findViewById(R.id.search_head_selectArea2).performClick();
        // Choosing 全部 again brings back a first page of ten.
        pick("全部");
        await(() -> ids(a).size() == 10);
        a.findViewById(R.id.search_head_selectArea1).performClick();
        // This vehicle is on task 12 only.
        pick("豫F67890");
        await(() -> ids(a).equals(Arrays.asList("12")));
        a.findViewById(R.id.search_head_selectArea1).performClick();
        pick("全部");
        await(() -> ids(a).size() == 10);
        // DatePickerDialog months count from zero, so month 5 sets both ends to the first of June.
        // The looper is idled so the date listener writes the chosen day into its field before the
        // next click.
        for (int id : new int[]{R.id.edit_time_begin, R.id.edit_time_end}) {
            a.findViewById(id).performClick();
            DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
            day.updateDate(2024, 5, 1);
            day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only task 11 was filed on that day; task 12 is the next day.
        a.findViewById(R.id.edit_time_btn).performClick();
        await(() -> ids(a).equals(Arrays.asList("11")));

        // Task 1 is moved into the range at 10:00.
        sql("update task set filingDate='2024-06-01 10:00' where id_task=1");
        // Robolectric performs no swipe gesture, so the layout's private refresh listener is
        // called directly. The date filter holds through the refresh, and the list is newest
        // first: task 1 at 10:00 comes before task 11 at 09:00.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.findViewById(R.id.task_list_swipe), "mListener").onRefresh();
        await(() -> ids(a).equals(Arrays.asList("1", "11")));
    }

    // each list the home tiles and the detail page open shows its own tasks, newest first
    @Test
    public void listModesSelectTheirTasks() throws Exception {
        // Task 1 is USER's application (state 0), task 2 is USER's dispatched task (state 3,
        // driver 1), task 3 is ADMIN's outing (state 4, driver 1), and task 4 is the ended
        // self-drive. Each case's expected ids follow from these, e.g. WaitBack as the driver
        // gives only task 3.
        task(USER, 0, 1000, 1000, 0, "2024-05-01");
        task(USER, 3, 1, 1, 0, "2024-05-02");
        task(ADMIN, 4, 1, 2, 0, "2024-06-01");
        task(USERSELF, 5, 1000, 2, USERSELF, "2024-06-02");
        Object[][] cases = {
                {TaskListInfpActivity.MODE.USerRecord, USER, "2,1"}, {TaskListInfpActivity.MODE.WaitDispatch, DISPATCHER, "1"},
                {TaskListInfpActivity.MODE.WaitOut, DRIVER, "2"}, {TaskListInfpActivity.MODE.WaitBack, DRIVER, "3"},
                {TaskListInfpActivity.MODE.AdminAll, DISPATCHER, "4,3,2,1"}, {TaskListInfpActivity.MODE.DriverAll, DRIVER, "3,2"},
                {TaskListInfpActivity.MODE.Shared, USER, "3,1"}, {TaskListInfpActivity.MODE.Rre_Share, USER, "3,2,1"}};
        // Every case passes the same "shared" fragment. Shared returns exactly 3 and 1, while the
        // other modes' expected lists ignore it.
        for (Object[] c : cases) {
            loginAs((Integer) c[1]);
            TaskListInfpActivity a = Robolectric.buildActivity(TaskListInfpActivity.class, new Intent()
                    .putExtra("mode", ((TaskListInfpActivity.MODE) c[0]).ordinal()).putExtra("shared", " and tb1.id_task in(1,3)")).setup().get();
            // Every case expects at least one id, so the first non-empty load is the complete one
            // compared.
            await(() -> !ids(a).isEmpty());
            assertEquals(c[0].toString(), Arrays.asList(((String) c[2]).split(",")), ids(a));
        }
        // 拼车同伴 without its list of partners: a pull to refresh ends its spinner
        SwipeRefreshLayout swipe = Robolectric.buildActivity(TaskListInfpActivity.class, new Intent()
                .putExtra("mode", TaskListInfpActivity.MODE.Shared.ordinal())).setup().get().findViewById(R.id.task_list_swipe);
        // Shared is opened without a "shared" extra. The assertion runs right after onRefresh with
        // no await, so the spinner must already be off when the call returns.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    // 任务详情 of one's own application: the timeline, the chat ("@调派员" and send), the record page with its share
    // button, and 取消申请
    @Test
    public void detailShowsTimelineChatsSharesAndCancels() throws Exception {
        loginAs(USER);
        String id = task(USER, 0, 1000, 1000, 0, "2024-05-01");
        // The inserted message gives the chat exactly one item to wait for.
        sql("insert into msg (sender, receiver, msg, summary, type, itmeID) values (4, -1, '用户 刘洋 申请派车', '刘洋  发出申请', 'task', ?)", id);
        TaskDetailActivity a = detail(id);
        RecyclerView chat = a.findViewById(R.id.task_detail_msg_view);
        await(() -> chat.getAdapter().getItemCount() == 1);

        // Item 0 of the contacts list is the dispatchers' tag. Choosing it sets the name shown
        // over the input box.
        a.onClickLinkMan(null);
        ListView contacts = a.findViewById(R.id.lkman_list);
        contacts.performItemClick(null, 0, 0);
        assertEquals("@调派员", ((TextView) a.findViewById(R.id.text_sender_name)).getText().toString());
        ((EditText) a.findViewById(R.id.edit_send)).setText("请尽快安排");
        // The sent message is added to the chat as a second item. Its text is the tag, two spaces,
        // then the typed words.
        a.onSendMsg(null);
        await(() -> chat.getAdapter().getItemCount() == 2);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("@调派员  请尽快安排", ((MsgType) ((BaseQuickAdapter<?, ?>) chat.getAdapter()).getItem(1)).msg);

        a.onDetailImageClicked(null);
        // The record page is built from the intent the detail screen started, so it shows this
        // task.
        DetailsPageActivity page = Robolectric.buildActivity(DetailsPageActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        RecyclerView fields = page.findViewById(R.id.recycleView_Details);
        // The record page has 20 field rows, one per field.
        await(() -> fields.getAdapter().getItemCount() == 20);
        // Share starts a chooser. Its EXTRA_INTENT carries the text built from the record's
        // fields, state line first.
        page.onShareClicked(null);
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("任务状态：申请中\r\n用车人：刘洋"));

        a.findViewById(R.id.task_detail_btn2).performClick();
        // The cancel asks for confirmation, and confirm presses the dialog's positive button.
        confirm();
        await(a::isFinishing);
        // count reads the first column of the first row, so here it returns the task's state: 2
        // after a cancel.
        assertEquals(2, count("select states from task"));
        await(() -> count("select count(*) from msg where receiver=-1 and summary='刘洋 取消了申请'") == 1);
    }

    // the buttons of the task page by who looks and the task's state
    @Test
    public void detailButtonsFollowPrivilegeAndState() throws Exception {
        // Task 1 is ADMIN's application. It serves as the carpool partner of the state-6 case.
        String other = task(ADMIN, 0, 1000, 1000, 0, "2024-05-01");
        // The array initializer creates tasks 2 to 8 in case order, each paired with the viewer
        // and the visible button texts in btn1 to btn4 order.
        Object[][] cases = {
                {USER, task(USER, 0, 1000, 1000, 0, "2024-05-01"), "修改申请,取消申请"},
                {USER, task(ADMIN, 0, 1000, 1000, 0, "2024-05-01"), ""},
                {DISPATCHER, task(USER, 0, 1000, 1000, 0, "2024-05-01"), "调派车辆,选择拼车,驳回申请"},
                {DISPATCHER, task(USER, 3, 1, 1, 0, "2024-05-01"), "修改任务,取消任务"},
                {DISPATCHER, task(USER, 6, 1000, 1000, 0, "2024-05-01"), "取消拼车,查看拼伴"},
                {DRIVER, task(USER, 3, 1, 1, 0, "2024-05-01"), "出车"},
                {DRIVER, task(USER, 4, 1, 1, 0, "2024-05-01"), "收车"}};
        // The only row in state 6 with applicant 4 is the 取消拼车 case, so just that task is pointed
        // at task 1.
        sql("update task set pin_target=? where states=6 and nuser=4", other);
        for (Object[] c : cases) {
            loginAs((Integer) c[0]);
            TaskDetailActivity a = detail((String) c[1]);
            // Splitting an empty string yields one empty element, so the no-buttons case is built
            // as an empty list.
            List<String> expected = ((String) c[2]).isEmpty() ? new ArrayList<>() : Arrays.asList(((String) c[2]).split(","));
            // The buttons appear once the detail load finishes. The test waits for the count
            // before comparing texts and order.
            await(() -> buttons(a).size() == expected.size());
            assertEquals(expected, buttons(a));
        }
        // the driver's @ list holds 调派员 and the applicant, not himself
        assertEquals(2, ((ListView) detail((String) cases[6][1]).findViewById(R.id.lkman_list)).getAdapter().getCount());
    }

    // the dispatcher rejects an application and cancels a dispatched task; each applicant is told
    @Test
    public void detailDispatcherRejectsAndCancels() throws Exception {
        loginAs(DISPATCHER);
        // Task 1 is rejected with btn3 and task 2 is cancelled with btn2. The test first checks
        // each button's text, so a shifted button fails before it is pressed.
        Object[][] cases = {{task(USER, 0, 1000, 1000, 0, "2024-05-01"), R.id.task_detail_btn3, "驳回申请"},
                {task(USER, 3, 1, 1, 0, "2024-05-01"), R.id.task_detail_btn2, "取消任务"}};
        for (Object[] c : cases) {
            TaskDetailActivity a = detail((String) c[0]);
            Button b = a.findViewById((Integer) c[1]);
            assertEquals(c[2], b.getText().toString());
            b.performClick();
            confirm();
            await(a::isFinishing);
        }
        // Rejecting sets state 1 and cancelling sets state 2. count returns each task's state.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(count("select states from task where id_task=1"), count("select states from task where id_task=2")));
        // The applicant, employee 4, gets one notice for each task.
        await(() -> count("select count(*) from msg where receiver=4") == 2);
        await(() -> count("select count(*) from msg where receiver=3") == 1);    // the driver of the cancelled task
    }

    // 调派车辆: vehicle and driver; the task is 已调配 and the applicant, the carpool partner and the driver are told in turn
    @Test
    public void dispatchAssignsAndTellsEveryone() throws Exception {
        loginAs(DISPATCHER);
        String id = task(USER, 0, 1000, 1000, 0, "2024-05-01");
        // Task 2 is the carpool partner. The pin fields are set both ways, so the dispatch of task
        // 1 also reaches the partner's applicant.
        String partner = task(ADMIN, 6, 1000, 1000, 0, "2024-05-01");
        sql("update task set pin_source=? where id_task=?", partner, id);
        sql("update task set pin_target=? where id_task=?", id, partner);
        TaskDispatchActivity a = dispatch(id, false);
        ListView list = form(a, R.id.task_dispatch_list);
        // a self-driver picked, then 自驾用车 turned off again: the task goes to the driver
        ((CompoundButton) row(list, 9)).setChecked(true);
        // The self-driver row opens only while row 9 is on. Turning it off afterwards must drop
        // the pick, which self_driver 0 below confirms.
        row(list, 10).performClick();
        pick("陈静");
        ((CompoundButton) row(list, 9)).setChecked(false);
        // Vehicle is row 0, driver is row 1, and save is row 11 while the switch is off.
        row(list, 0).performClick();
        pick("豫F12345");
        row(list, 1).performClick();
        pick("张伟");
        row(list, 11).performClick();
        await(a::isFinishing);

        // Task 1 becomes state 3 with driver 1 and vehicle 1, and no self-driver.
        assertEquals(Arrays.asList(3, 1, 1, 0), Arrays.asList(StubServer.query("select states, dirver, vehicle, self_driver from task where id_task=1").get(0)));
        // The notices go in order to the applicant (4), the partner task's applicant (1) and the
        // assigned driver (3).
        assertEquals(Arrays.asList("4", "1", "3"), receivers());
    }

    // a self-drive application is dispatched to its self-driver, who is told after the applicant
    @Test
    public void dispatchSelfDrive() throws Exception {
        loginAs(DISPATCHER);
        TaskDispatchActivity a = dispatch(task(USERSELF, 0, 1000, 1000, USERSELF, "2024-05-01"), false);
        ListView list = form(a, R.id.task_dispatch_list);
        // The form starts with the application's self-driver in row 9.
        assertEquals("陈静", ((TextView) row(list, 9)).getText().toString());
        row(list, 0).performClick();
        pick("豫F67890");
        row(list, 11).performClick();
        await(a::isFinishing);

        // The driver stays 1000, and the chosen vehicle 2 and self-driver 5 are stored.
        assertEquals(Arrays.asList(3, 1000, 2, 5), Arrays.asList(StubServer.query("select states, dirver, vehicle, self_driver from task").get(0)));
        // The applicant and the self-driver are the same employee, so employee 5 receives both
        // notices.
        assertEquals(Arrays.asList("5", "5"), receivers());
    }

    // the dispatch checks: no placeholder vehicle, no placeholder driver, with 自驾用车 a self-driver
    @Test
    public void dispatchChecks() throws Exception {
        loginAs(DISPATCHER);
        TaskDispatchActivity a = dispatch(task(USER, 0, 1000, 1000, 0, "2024-05-01"), false);
        ListView list = form(a, R.id.task_dispatch_list);
        // The first check is the vehicle, because both rows still hold their unselected values.
        row(list, 11).performClick();
        assertEquals("请选择要派任务的车辆", ShadowToast.getTextOfLatestToast());
        row(list, 0).performClick();
        pick("豫F12345");
        row(list, 11).performClick();
        assertEquals("请选择此次派车的司机", ShadowToast.getTextOfLatestToast());
        ((CompoundButton) row(list, 9)).setChecked(true);
        // With the switch on, save moves to row 12, and the missing self-driver is reported.
        row(list, 12).performClick();
        assertEquals("请选择自驾人！", ShadowToast.getTextOfLatestToast());
        // No save went through, so the state is still 0.
        assertEquals(0, count("select states from task"));
    }

    // 修改任务: another vehicle; the driver is told first, then the applicant
    @Test
    public void modifyVehicleTellsDriverThenApplicant() throws Exception {
        loginAs(DISPATCHER);
        // Modify true opens the dispatch form on a dispatched task, so saving changes the vehicle
        // and does not dispatch again.
        TaskDispatchActivity a = dispatch(task(USER, 3, 1, 1, 0, "2024-05-01"), true);
        ListView list = form(a, R.id.task_dispatch_list);
        row(list, 0).performClick();
        pick("豫F67890");
        row(list, 11).performClick();
        await(a::isFinishing);

        assertEquals(2, count("select vehicle from task"));
        // The driver (3) is told before the applicant (4).
        assertEquals(Arrays.asList("3", "4"), receivers());
        assertEquals("李娜 改派车辆 豫F67890", StubServer.query("select summary from msg where receiver=3").get(0)[0]);
    }

    // 选择拼车: the application rides with a dispatched task; everyone is told; the partners are listed; 取消拼车 undoes it
    @Test
    public void carpoolJoinsListsAndSeparates() throws Exception {
        loginAs(DISPATCHER);
        String id = task(USER, 0, 1000, 1000, 0, "2024-05-01");
        // Task 2 is the dispatched ride. Task 3 is cancelled (state 2), and tasks 4 to 9 are
        // further applications.
        String ride = task(ADMIN, 3, 1, 1, 0, "2024-05-01");
        task(USERSELF, 2, 1000, 1000, 0, "2024-05-01");
        for (int i = 0; i < 6; i++) task(USERSELF, 0, 1000, 1000, 0, "2024-05-02");
        CarSharingActivity a = Robolectric.buildActivity(CarSharingActivity.class, new Intent().putExtra("id", id)).setup().get();
        RecyclerView list = a.findViewById(R.id.carSharing_recyclerView);
        // Seven candidates are listed: the ride and the six applications. Task 1 itself and the
        // cancelled task 3 are left out.
        await(() -> list.getAdapter().getItemCount() == 7);
        // A 300 px layout binds only a few rows, so the scrolling below has to reuse their views.
        laidOut(list, 300);
        // another is checked first, then the ride; rows scrolled on, their boxes reused, are unchecked
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sharing_item_checked).performClick();
        // Position 1 is checked first and position 0 after it. The pin_target stored below is the
        // ride, so only the last check counts.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sharing_item_checked).performClick();
        assertEquals(View.VISIBLE, a.mSaveButton.getVisibility());
        // Ten 100 px scrolls move past the bound rows. Every view now on screen must be unchecked,
        // so a check does not follow a recycled view.
        for (int i = 0; i < 10; i++) list.scrollBy(0, 100);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(((CompoundButton) list.getChildAt(i).findViewById(R.id.sharing_item_checked)).isChecked());
        }
        a.onSaveClicked(a.mSaveButton);
        await(a::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Task 1 becomes state 6 with pin_target set to the ride and an empty pin_source.
        assertEquals(Arrays.asList(6, ride, ""), Arrays.asList(StubServer.query("select states, pin_target, pin_source from task where id_task=1").get(0)));
        // The link is written on the ride too, as its pin_source.
        assertEquals(id, StubServer.query("select pin_source from task where id_task=2").get(0)[0]);
        await(() -> receivers().size() == 3);
        // Three notices go out, in order: the ride's applicant (1), this applicant (4) and the
        // ride's driver (3).
        assertEquals(Arrays.asList("1", "4", "3"), receivers());

        TaskDetailActivity detail = detail(id);
        // A carpooled task shows two buttons: 取消拼车 and 查看拼伴.
        await(() -> buttons(detail).size() == 2);
        detail.findViewById(R.id.task_detail_btn4).performClick();
        await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        // 查看拼伴 opens the list with a "shared" SQL fragment naming the partner ids, here only task
        // 2.
        assertEquals(" and tb1.id_task in(2)", shadowOf(detail).getNextStartedActivity().getStringExtra("shared"));
        detail.findViewById(R.id.task_detail_btn1).performClick();
        confirm();
        await(detail::isFinishing);
        // 取消拼车 sets task 1 back to state 0 and clears both pin fields. It also clears the ride's
        // pin_source.
        assertEquals(Arrays.asList(0, "", ""), Arrays.asList(StubServer.query("select states, pin_target, pin_source from task where id_task=1").get(0)));
        assertEquals("", StubServer.query("select pin_source from task where id_task=2").get(0)[0]);
    }

    // 出车 then 收车 by the driver: km, time and the odometer photo from the album reach the task
    @Test
    public void driverGoesOutAndComesBack() throws Exception {
        loginAs(DRIVER);
        String id = task(ADMIN, 3, 1, 1, 0, "2024-05-01");
        // Granting camera and storage up front means the screen's permission checks pass without a
        // dialog getting in the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An 8 by 8 PNG in the cache folder serves as the album result for the odometer photo.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "km.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same screen handles both trips by the task's state. The first pass goes out at 52100
        // and the second comes back at 52180.
        for (String km : new String[]{"52100", "52180"}) {
            TaskOutBackActivity a = Robolectric.buildActivity(TaskOutBackActivity.class, new Intent().putExtra("id", id)).setup().get();
            ListView list = form(a, R.id.task_outback_list);
            ((EditText) row(list, 2)).setText(km);
            // Row 3 opens the photo source dialog. Item 1 there leads to the album request
            // answered below.
            row(list, 3).performClick();
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            // The started album request is answered with RESULT_OK and the photo's file URI, just
            // as a picker would answer it.
            ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
            shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // The row gets its text once the picked image has been handled, and only then is save
            // pressed.
            await(() -> item(list, 3).getText() != null);
            row(list, 4).performClick();
            await(a::isFinishing);
            // the 驾驶员 list shows the route of the task he is out on, and none once he is back
            RecyclerView drivers = Robolectric.buildActivity(DriverManageActivity.class).setup().get().findViewById(R.id.driver_manager_recycleView);
            await(() -> drivers.getAdapter().getItemCount() > 0);
            String route = "52100".equals(km) ? "示例公司  -->   郑州东站" : "暂无";
            await(() -> route.equals(text(laidOut(drivers, 1920).getChildAt(0), R.id.driver_info_task)));
        }

        // Each trip sends one message.
        await(() -> count("select count(*) from msg") == 2);
        Object[] task = StubServer.query("select states, outKM, backKM, imageOut, imageBack, outtime, backtime from task").get(0);
        // After both trips the task is in state 5 with both readings stored.
        assertEquals(Arrays.asList(5, 52100, 52180), Arrays.asList(task).subList(0, 3));
        // Each stored image name has a matching row in image_store.
        assertEquals(2, count("select count(*) from image_store where name in (?, ?)", task[3], task[4]));
        assertTrue(task[5] != null && task[6] != null);
        // The summaries, in message order, carry each trip's odometer reading.
        assertEquals(Arrays.asList("启程出发,当前里程表数：52100", "收车完成,当前里程表数：52180"),
                Arrays.asList(StubServer.query("select summary from msg order by id_msg").stream().map(r -> r[0]).toArray()));
    }

    // a driver with a task not yet back may not go out with another
    @Test
    public void driverWithUnfinishedTripMayNotGoOut() throws Exception {
        loginAs(DRIVER);
        // Task 1, with the same driver, is still out (state 4). That is the unfinished trip that
        // blocks task 2.
        task(ADMIN, 4, 1, 2, 0, "2024-05-01");
        String id = task(ADMIN, 3, 1, 1, 0, "2024-05-02");
        TaskOutBackActivity a = Robolectric.buildActivity(TaskOutBackActivity.class, new Intent().putExtra("id", id)).setup().get();
        ListView list = form(a, R.id.task_outback_list);
        // The screen sets mHaveUnBack after its own server check. Saving before that point would
        // race that check.
        await(() -> ReflectionHelpers.<Boolean>getField(a, "mHaveUnBack"));
        ((EditText) row(list, 2)).setText("52100");
        row(list, 4).performClick();
        assertEquals("存在未收车的任务记录，请先做收车操作", ShadowToast.getTextOfLatestToast());
        // Task 2 remains in state 3.
        assertEquals(3, count("select states from task where id_task=?", id));
    }

    // 自驾操作: the self-driver picks his dispatched task, goes out (km, the time shown), then comes back
    @Test
    public void selfDriverGoesOutAndComesBack() throws Exception {
        loginAs(USERSELF);
        task(USERSELF, 3, 1000, 2, USERSELF, "2024-05-01");
        for (String km : new String[]{"31250", "31300"}) {
            // The self-drive screen is opened fresh for each trip, and the task's state decides
            // whether it goes out or comes back.
            SefDriveActivity a = Robolectric.buildActivity(SefDriveActivity.class).setup().get();
            ListView list = a.findViewById(R.id.sefDrive_list);
            // Choosing the vehicle finds the dispatched task and grows the form to five rows.
            row(list, 0).performClick();
            pick("豫F67890");
            await(() -> list.getCount() == 5);
            // Builds the new rows' views, so row 1 can be typed into and row 4 clicked.
            for (int i = 1; i < 5; i++) row(list, i);
            ((EditText) row(list, 1)).setText(km + ".5");    // the km in whole numbers
            // A reading with a fraction is rejected. The toast names the start reading on the way
            // out and the return reading on the way back.
            row(list, 4).performClick();
            assertEquals("31250".equals(km) ? "请输入起点里程数" : "请输入收车里程数", ShadowToast.getTextOfLatestToast());
            ((EditText) row(list, 1)).setText(km);
            // The same reading as a whole number saves.
            row(list, 4).performClick();
            await(a::isFinishing);
            assertEquals("保存完成", ShadowToast.getTextOfLatestToast());
        }

        Object[] task = StubServer.query("select states, outKM, backKM, outtime, backtime from task").get(0);
        // Both readings are stored, and the task ends in state 5.
        assertEquals(Arrays.asList(5, 31250, 31300), Arrays.asList(task).subList(0, 3));
        assertTrue(task[3] != null && task[4] != null);
        // Both trips notify the dispatchers, each keyed by task 1.
        await(() -> count("select count(*) from msg where receiver=-1 and itmeID='1'") == 2);
    }

    // the form's list once the screen has filled it, every row made as when scrolled through
    private static ListView form(Activity a, int id) throws Exception {
        // The list is filled from the server, so the helper waits until it holds rows. It then
        // builds every row's view, so each content view exists before a test uses it.
        ListView list = a.findViewById(id);
        await(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) row(list, i);
        return list;
    }

    // makes a form row as the list does when it comes into sight, and gives its value view
    private static View row(ListView list, int position) {
        // getView with a null convertView makes a fresh view for the row. The InputItem at that
        // position then holds it as its content view.
        list.getAdapter().getView(position, null, list);
        return item(list, position).getContentView();
    }

    private static InputItem item(ListView list, int position) {
        return (InputItem) list.getAdapter().getItem(position);
    }

    // in the choice list just popped up, taps the choice with this text once the server's rows are in
    private static void pick(String choice) throws Exception {
        // findViewsWithText matches views whose text contains the choice, ignoring case. The first
        // match in the popup's hierarchy is clicked once the choices loaded from the server
        // appear.
        View choices = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        await(() -> {
            choices.findViewsWithText(found, choice, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        found.get(0).performClick();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The contacts list gets its adapter once the detail has loaded. Callers therefore get a
     * screen ready for its buttons and chat.
     */
    private static TaskDetailActivity detail(String id) throws Exception {
        TaskDetailActivity a = Robolectric.buildActivity(TaskDetailActivity.class, new Intent().putExtra("id", id)).setup().get();
        await(() -> ((ListView) a.findViewById(R.id.lkman_list)).getAdapter() != null);
        return a;
    }

    /**
     * Always mode 0. "Origin" names the task, and "Modify" picks between a new dispatch and a
     * change to a dispatched task.
     */
    private static TaskDispatchActivity dispatch(String id, boolean modify) {
        return Robolectric.buildActivity(TaskDispatchActivity.class, new Intent().putExtra("mode", 0).putExtra("Origin", id)
                .putExtra("Modify", modify)).setup().get();
    }

    /**
     * Collects the visible texts of btn1 to btn4 in that order, skipping any hidden button, which
     * lets tests compare a whole row of buttons at once.
     */
    private static List<String> buttons(TaskDetailActivity a) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.task_detail_btn1, R.id.task_detail_btn2, R.id.task_detail_btn3, R.id.task_detail_btn4}) {
            Button b = a.findViewById(id);
            if (b.getVisibility() == View.VISIBLE) texts.add(b.getText().toString());
        }
        return texts;
    }

    /**
     * Reads the adapter's data, not its views, so it counts rows that are not laid out.
     */
    private static List<String> ids(TaskListInfpActivity a) {
        List<String> ids = new ArrayList<>();
        RecyclerView list = a.findViewById(R.id.task_list_recycleView);
        for (Object row : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) ids.add(((TaskListAdapter.InfoItem) row).taskID);
        return ids;
    }

    /**
     * Returns the resource id the row's icon was created from, which is what the list tests
     * compare with the state icons.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.img_drive_car)).getDrawable()).getCreatedFromResId();
    }

    // who the notifications went to, in order
    private static List<String> receivers() throws Exception {
        // Ordered by id_msg, so the list follows the order the notices were sent.
        List<String> to = new ArrayList<>();
        for (Object[] r : StubServer.query("select receiver from msg order by id_msg")) to.add(String.valueOf(r[0]));
        return to;
    }

    // a task as an application leaves it (applicant's name, phone and department), then in the state given
    private static String task(int nuser, int state, int driver, int vehicle, int selfDriver, String day) throws Exception {
        // The insert copies the applicant's department, name and phone from the employee row, and
        // the filing time is that day at 09:00. If no employee row matches, nothing is inserted
        // and the previous max id comes back.
        sql("insert into task (filingDate, nuser, rec_addr, target_add, reason, states, dirver, vehicle, cost_dept, suser, phone, self_driver)"
                + " select ?, id_emp, '示例公司', '郑州东站', '开会', ?, ?, ?, dept, name, telphone, ? from employee where id_emp=?",
                day + " 09:00", state, driver, vehicle, selfDriver, nuser);
        // The largest id is the row just inserted, returned as text because intents and SQL here
        // pass ids as strings.
        return String.valueOf(count("select max(id_task) from task"));
    }

    private static void sql(String sql, Object... params) throws Exception {
        // Opens a connection per statement and closes it afterwards.
        try (Connection c = StubServer.db()) {
            StubServer.prep(c, sql, params).executeUpdate();
        }
    }

    private static long count(String sql, Object... params) throws Exception {
        // Returns the first column of the first row as a long. It works for any numeric select as
        // well as counts, and throws if no row comes back.
        return ((Number) StubServer.query(sql, params).get(0)[0]).longValue();
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Ten seconds of wall-clock time is the limit.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper clock 100 ms, so delayed posts run. The 10 ms sleep
            // gives other threads time to finish their work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
