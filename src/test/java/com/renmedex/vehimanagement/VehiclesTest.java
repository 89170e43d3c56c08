/*
 * Tests the vehicle, driver, violation and photo screens with Robolectric against the StubServer
 * database. Each test seeds or alters rows through StubServer, builds activities (often from the
 * intent the previous screen started), then drives views and menu items. It checks the rendered
 * text, the toasts and the rows read back. Loads run in the background, so results are polled with
 * waitFor, and each RecyclerView is measured with laidOut before its children are read. Where a
 * test renames vehicle_info to make the server fail, it renames the table back before continuing,
 * so later reads find it.
 */
package com.renmedex.vehimanagement;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bm.library.PhotoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.renmedex.vehimanagement.jpush.MyReceiver;

import stubserver.StubServer;

import static com.renmedex.vehimanagement.ListItemAdapterTest.item;
import static com.renmedex.vehimanagement.ListItemAdapterTest.pick;
import static com.renmedex.vehimanagement.ListItemAdapterTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * loginAs, waitFor, laidOut, text and the DISPATCHER, DRIVER and ADMIN roles are not declared here
 * or statically imported, so they come from ServerTest.
 */
public class VehiclesTest extends ServerTest {

    // 车辆清册: every vehicle with its state, dates ("未填写" for none), km and the task it is out on; search; card layout
    @Test
    public void vehicleListShowsVehiclesAndSearchesByPlate() throws Exception {
        try (Connection c = StubServer.db()) {
            // With no insurance date on vehicle 2, its row must fall back to "未填写".
            StubServer.prep(c, "update vehicle_info set insure=null where id_vehicle=2").executeUpdate();
            // A task with states 3 on vehicle 1 gives the first row its task line, with the
            // destination taken from target_add.
            StubServer.prep(c, "insert into task (nuser, target_add, states, dirver, vehicle) values (4, '郑州', 3, 1, 1)").executeUpdate();
        }
        loginAs(DISPATCHER);
        // Opening through the home tile uses the intent the dispatcher's grid really starts, so
        // the list runs in the mode that tile sets.
        VehicleInfoActivity a = Robolectric.buildActivity(VehicleInfoActivity.class, tile("车辆清册")).setup().get();
        RecyclerView list = a.findViewById(R.id.Recycle_vehicleInfo);
        // The list fills in the background, so the count is polled until both seeded vehicles are
        // in.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // A RecyclerView has no child views until it is measured and laid out, so getChildAt would
        // return null without this.
        laidOut(list, 1920);
        View first = list.getChildAt(0);
        assertEquals("豫F12345", text(first, R.id.vehicle_info_line_license));
        assertEquals("正常", text(first, R.id.vehicle_info_line_state));
        assertEquals("(已调派--驾驶员:张伟   目的地:郑州)", text(first, R.id.vehicle_info_line_task));
        assertEquals("保险到期:2025-03-01", text(first, R.id.vehicle_info_line_insure));
        assertEquals("当前里程:52000", text(first, R.id.vehicle_info_line_km));
        View second = list.getChildAt(1);
        assertEquals("保险到期:未填写", text(second, R.id.vehicle_info_line_insure));
        assertEquals("", text(second, R.id.vehicle_info_line_task));

        // "678" matches only the second plate, so the filtered list below must shrink to one card.
        search(a, "678");
        a.onMenuItemClick(new RoboMenuItem(R.id.menu_card_layout));
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        laidOut(list, 1920);
        assertEquals("豫F67890", text(list.getChildAt(0), R.id.vehicle_info_card_license));
        // the 20 s refresh, as its timer calls it, refreshes the cards on screen
        try (Connection c = StubServer.db()) {
            StubServer.prep(c, "update vehicle_info set state=2 where id_vehicle=2").executeUpdate();
        }
        // mAdapter is read by reflection, and flushAdapter is called with the same "678" filter
        // the timer would pass, rather than waiting the full 20 s.
        ReflectionHelpers.<VehicleInfoInternalAdapter>getField(a, "mAdapter").flushAdapter("678");
        // The view is laid out again on each poll, because a rebind can replace the card view that
        // was read before.
        waitFor(() -> "维修中".equals(text(laidOut(list, 1920).getChildAt(0), R.id.vehicle_info_card_state)));
    }

    // refreshes that overlap (the 20 s timer during a search, a list still open behind) each get every vehicle
    @Test
    public void overlappingRefreshesEachGetEveryVehicle() throws Exception {
        // Two lists are built one after the other, so their initial loads run at the same time.
        RecyclerView one = Robolectric.buildActivity(VehicleInfoActivity.class).setup().get().findViewById(R.id.Recycle_vehicleInfo);
        RecyclerView two = Robolectric.buildActivity(VehicleInfoActivity.class).setup().get().findViewById(R.id.Recycle_vehicleInfo);
        // This sleep gives both loads a second to overlap before their counts are polled.
        Thread.sleep(1000);
        waitFor(() -> one.getAdapter().getItemCount() > 0 && two.getAdapter().getItemCount() > 0);
        for (RecyclerView list : new RecyclerView[]{one, two}) {
            laidOut(list, 1920);
            StringBuilder plates = new StringBuilder();
            // The plates of all children are joined with a trailing space each, so any missing or
            // doubled vehicle changes the string.
            for (int i = 0; i < list.getChildCount(); i++) plates.append(text(list.getChildAt(i), R.id.vehicle_info_line_license)).append(' ');
            assertEquals("豫F12345 豫F67890 ", plates.toString());
        }
    }

    // 车辆信息 (Mode 1) is read-only: a row opens nothing and the menu adds nothing
    @Test
    public void vehicleInfoForADriverIsReadOnly() throws Exception {
        loginAs(DRIVER);
        Intent tile = tile("车辆信息");
        // The thread set is taken before the screen is built, so the refresh timer's thread can be
        // picked out afterwards as a new one.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<VehicleInfoActivity> screen = Robolectric.buildActivity(VehicleInfoActivity.class, tile).setup();
        VehicleInfoActivity a = screen.get();
        RecyclerView list = a.findViewById(R.id.Recycle_vehicleInfo);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        laidOut(list, 1920);
        list.getChildAt(0).findViewById(R.id.vehicle_info_line_root).performClick();
        a.onMenuItemClick(new RoboMenuItem(R.id.menu_add));
        // Neither the row click nor the add item may start an activity, so nothing is queued.
        assertNull(shadowOf(a).getNextStartedActivity());
        // leaving the screen ends its 20 s refresh
        Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().get();
        screen.pause().stop().destroy();
        // The join is bounded at 5 s so that a timer that was never cancelled fails the assertion
        // instead of hanging the test.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    // 添加: the three pages filled in, VehicleReg with names, "登记成功！", and the list finds the new vehicle
    @Test
    public void addVehicle() throws Exception {
        VehicleInfoActivity list = Robolectric.buildActivity(VehicleInfoActivity.class).setup().get();
        list.onMenuItemClick(new RoboMenuItem(R.id.menu_add));
        // The register screen is built from the exact intent the add item started, so it gets the
        // same extras as in use.
        VehicleRegisterActivity reg = Robolectric.buildActivity(VehicleRegisterActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Page 0 holds the basic fields and page 2 the other fields; page 1 is left empty here.
        ListView basic = page(reg, 0), other = page(reg, 2);
        ((EditText) value(basic, 0)).setText("豫A8888学");
        // Picks at positions 1, 0 and 1 are stored as type 2, state 1 and dept 2, as the row
        // assertion below expects.
        pick(value(basic, 1), 1);
        pick(value(basic, 2), 0);
        pick(value(basic, 3), 1);
        value(basic, 4).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month index 5 is the sixth month and is read
        // back as "06".
        date.updateDate(2024, 5, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper delivers the date set by the button click before the next fields
        // are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) value(basic, 5)).setText("180000");
        ((EditText) value(basic, 6)).setText("6");
        ((EditText) value(basic, 7)).setText("5");
        ((EditText) value(other, 0)).append("LSVAB2BG5KN123456");    // typed: codes take letters
        ((EditText) value(other, 1)).append("EA8877665");
        ((EditText) value(other, 3)).setText("120");

        // The click handler ignores its View argument here, so null is passed instead of a button.
        reg.onVehicleRegSaveClicked(null);
        waitFor(() -> "登记成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Advancing 500 ms runs any work the save posted after its toast, so isFinishing is
        // checked only once that work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(reg.isFinishing());
        Object[] row = StubServer.query("select type, state, dept, buytime, buyprice, km, frame_code, insure, engine_code from vehicle_info"
                + " where license_tag='豫A8888学' and del=0").get(0);
        // insure is null because no insurance date was entered, and buyprice comes back with the
        // two decimals of its column.
        assertEquals("2 1 2 2024-06-01 00:00:00.0 180000.00 120 LSVAB2BG5KN123456 null EA8877665",
                row[0] + " " + row[1] + " " + row[2] + " " + row[3] + " " + row[4] + " " + row[5] + " " + row[6] + " " + row[7] + " " + row[8]);

        // The list built at the start is still open behind the register screen, so this checks
        // that it finds the vehicle added after it loaded.
        search(list, "豫A");
        RecyclerView rows = list.findViewById(R.id.Recycle_vehicleInfo);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        laidOut(rows, 1920);
        assertEquals("保险到期:未填写", text(rows.getChildAt(0), R.id.vehicle_info_line_insure));
    }

    // the plate must be a province (or letter), a letter, four letters or digits and a letter, digit or 挂学警港澳
    @Test
    public void plateRulesAndRequiredFields() throws Exception {
        VehicleRegisterActivity reg = Robolectric.buildActivity(VehicleRegisterActivity.class,
                new Intent().putExtra("type", VehicleRegisterActivity.ViewType.Add.ordinal())).setup().get();
        // An empty plate is the first check, so its message shows before any other required-field
        // message.
        reg.onVehicleRegSaveClicked(null);
        assertEquals("车牌号不能为空！", ShadowToast.getTextOfLatestToast());
        EditText plate = (EditText) value(page(reg, 0), 0);
        // The bad plates are one character short, one too long, a lowercase letter, a digit in
        // place of the province, and a last character outside the allowed set.
        for (String bad : new String[]{"豫F1234", "豫F123456", "豫f12345", "1F12345", "豫F1234挪"}) {
            plate.setText(bad);
            reg.onVehicleRegSaveClicked(null);
            // The plate is passed as the assertion message so that a failure names the input.
            assertEquals(bad, "车牌号不合法，请仔细检查是否输入有误", ShadowToast.getTextOfLatestToast());
        }
        for (String good : new String[]{"豫F12345", "AB1234警", "京AZZ99港"}) {
            plate.setText(good);
            reg.onVehicleRegSaveClicked(null);
            // A plate that passes moves validation on to the next rule, so the vehicle-type
            // message is evidence that the plate was accepted.
            assertEquals(good, "请选择车辆类型！", ShadowToast.getTextOfLatestToast());
        }
    }

    // a row opens 车辆详情; 修改 saves through VehicleReg with the old plate and the details show the new values
    @Test
    public void vehicleDetailsAndEdit() throws Exception {
        try (Connection c = StubServer.db()) {
            // A description on vehicle 1 gives the details page a non-empty field to check.
            StubServer.prep(c, "update vehicle_info set descr='新购商务车' where id_vehicle=1").executeUpdate();
        }
        VehicleInfoActivity list = Robolectric.buildActivity(VehicleInfoActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.Recycle_vehicleInfo);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        laidOut(rows, 1920);
        rows.getChildAt(0).findViewById(R.id.vehicle_info_line_root).performClick();
        VehicleRegisterActivity show = Robolectric.buildActivity(VehicleRegisterActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("车辆详情", text(show.getWindow().getDecorView(), R.id.vehicle_register_title));
        // getExtend holds the display value of an item; here the type shown on page 0 and a date
        // on page 1.
        assertEquals("轿车", item(page(show, 0), 1).getExtend());
        assertEquals("2025-06-01", item(page(show, 1), 7).getExtend());
        assertEquals("新购商务车", ((EditText) value(page(show, 2), 5)).getText().toString());

        // The edit icon starts an edit screen, and its intent is kept so the result can be
        // delivered back to the details below.
        show.onEditImageClicked(null);
        Intent editIntent = shadowOf(show).getNextStartedActivity();
        VehicleRegisterActivity edit = Robolectric.buildActivity(VehicleRegisterActivity.class, editIntent).setup().get();
        ((EditText) value(page(edit, 0), 0)).setText("豫F12346");
        pick(value(page(edit, 0), 2), 1);
        ((EditText) value(page(edit, 2), 3)).setText("60000");
        ((EditText) value(page(edit, 2), 5)).setText("已换轮胎");
        edit.onVehicleRegSaveClicked(null);
        waitFor(() -> "登记成功！".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 1002 is the result code the details screen is handed back after a successful save.
        assertEquals(1002, shadowOf(edit).getResultCode());

        try (Connection c = StubServer.db()) {    // read back while the server fails: the details stay
            // Renaming the table makes the details' reload fail on the server.
            c.createStatement().execute("alter table vehicle_info rename to vehicle_gone");
            // Delivering the edit result starts the reload; the sleep and idle give it time to
            // fail and post its outcome.
            shadowOf(show).receiveResult(editIntent, 1002, shadowOf(edit).getResultIntent());
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // After a failed reload the details must still show the old plate rather than
            // clearing.
            assertEquals("豫F12345", item(page(show, 0), 0).getExtend());
            // The rename is undone inside the same block, so every later step sees the table
            // again.
            c.createStatement().execute("alter table vehicle_gone rename to vehicle_info");
        }
        // The same result is delivered again, now with a working server, so this reload succeeds.
        shadowOf(show).receiveResult(editIntent, 1002, shadowOf(edit).getResultIntent());
        waitFor(() -> "60000".equals(item(page(show, 2), 3).getExtend()));
        assertEquals("豫F12346", item(page(show, 0), 0).getExtend());
        assertEquals("维修中", item(page(show, 0), 2).getExtend());
        assertEquals("已换轮胎", ((EditText) value(page(show, 2), 5)).getText().toString());
        // No row with the old plate remains, so the edit updated the vehicle in place rather than
        // adding one.
        assertEquals(0, StubServer.query("select 1 from vehicle_info where license_tag='豫F12345'").size());

        // The delete must still close the screen after the details were reloaded with the new
        // plate.
        confirmDelete(show);    // after the edit the delete still closes these details
        waitFor(() -> "删除完成！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(show.isFinishing());
    }

    // 删除: a soft delete with "删除完成！"; a refused one says the server's error and "未能删除", and stays
    @Test
    public void deleteVehicle() throws Exception {
        // Only the plate is set; the Show screen loads the rest from the server by that plate.
        VehicleInfo info = new VehicleInfo();
        info.setStrLicence("豫F67890");
        VehicleRegisterActivity show = Robolectric.buildActivity(VehicleRegisterActivity.class, new Intent()
                .putExtra("type", VehicleRegisterActivity.ViewType.Show.ordinal()).putExtra("info", info)).setup().recreate().get();
        // After the recreate, the page list must show 9 items.
        assertEquals(9, ((ListView) show.findViewById(R.id.vehicle_reg_list1)).getCount());    // turned: its pages are made again
        try (Connection c = StubServer.db()) {
            c.createStatement().execute("alter table vehicle_info rename to vehicle_gone");
        }
        confirmDelete(show);
        // String.valueOf turns a missing toast into "null", so endsWith can be polled before any
        // toast has appeared.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(",未能删除"));
        // The refused delete's toast includes the server's error, which names the missing
        // vehicle_info table.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("vehicle_info"));
        assertFalse(show.isFinishing());

        try (Connection c = StubServer.db()) {
            c.createStatement().execute("alter table vehicle_gone rename to vehicle_info");
        }
        confirmDelete(show);
        waitFor(() -> "删除完成！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(show.isFinishing());
        // The row remains with del set to 1, so the delete is soft.
        assertEquals(1, StubServer.query("select del from vehicle_info where license_tag='豫F67890'").get(0)[0]);
    }

    // 驾驶员: pages of drivers with plate, licence type and the route of the current task ("暂无" for none); a row edits
    @Test
    public void driverListAndEditDriver() throws Exception {
        try (Connection c = StubServer.db()) {
            // Task 7 has a pickup and a destination, so the first driver's task line shows a
            // route.
            StubServer.prep(c, "insert into task (id_task, nuser, rec_addr, target_add, states, dirver, vehicle) values (7, 4, '公司', '郑州', 4, 1, 1)").executeUpdate();
            // cur_task points the first driver at task 7.
            StubServer.prep(c, "update drivers_info set cur_task=7 where id_driver=1").executeUpdate();
            // The seeded employee has privilege 1000, the driver privilege, as addDriver relies
            // on.
            StubServer.prep(c, "insert into employee (id_emp, name, telphone, pwd, dept, privilege) values (6, '赵强', '13800000006', 'x', 3, 1000)").executeUpdate();
            // The second driver has licence type 5 and vehicle 2, which the row shows as B2 and
            // the second plate, with "暂无" for his empty task.
            StubServer.prep(c, "insert into drivers_info (employee_id, license_type, cur_vehicle) values (6, 5, 2)").executeUpdate();
        }
        loginAs(ADMIN);
        DriverManageActivity a = Robolectric.buildActivity(DriverManageActivity.class, tile("驾驶员")).setup().get();
        RecyclerView list = a.findViewById(R.id.driver_manager_recycleView);
        waitFor(() -> list.getAdapter().getItemCount() >= 2);
        laidOut(list, 1920);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        // The route is filled in after the row appears, so it is polled separately before the full
        // line is compared.
        waitFor(() -> text(first, R.id.driver_info_task).contains("郑州"));
        assertEquals("张伟 13800000003 豫F12345 C1 公司  -->   郑州", text(first, R.id.driver_info_name) + " " + text(first, R.id.driver_info_phone)
                + " " + text(first, R.id.driver_info_vehivle) + " " + text(first, R.id.driver_info_lictype) + " " + text(first, R.id.driver_info_task));
        assertEquals("赵强 豫F67890 B2 暂无", text(second, R.id.driver_info_name) + " " + text(second, R.id.driver_info_vehivle)
                + " " + text(second, R.id.driver_info_lictype) + " " + text(second, R.id.driver_info_task));

        first.performClick();
        DriverRegActivity reg = Robolectric.buildActivity(DriverRegActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ListView form = reg.findViewById(R.id.driver_reg_list);
        // The form is complete once the adapter reaches 14 items; the last item, at position 13,
        // is the save button.
        waitFor(() -> form.getAdapter().getCount() == 14);
        assertEquals("车辆管理科", ((TextView) value(form, 1)).getText().toString());
        ((EditText) value(form, 11)).setText("鹤壁市淇滨区");
        value(form, 13).performClick();
        waitFor(() -> "保存完成".equals(ShadowToast.getTextOfLatestToast()));
        // Only the address was changed; licence type 6 and vehicle 1 are the existing values,
        // saved unchanged.
        assertEquals("鹤壁市淇滨区 6 1", row("select addr, license_type, cur_vehicle from drivers_info where id_driver=1"));
    }

    // 添加驾驶员: an employee with the driver privilege, his department and phone filled in; addDriver; he is told
    @Test
    public void addDriver() throws Exception {
        try (Connection c = StubServer.db()) {
            StubServer.prep(c, "insert into employee (id_emp, name, telphone, pwd, dept, privilege) values (6, '赵强', '13800000006', 'x', 3, 1000)").executeUpdate();
        }
        loginAs(ADMIN);
        DriverManageActivity list = Robolectric.buildActivity(DriverManageActivity.class).setup().get();
        // The add icon's handler does not use its View, so null is passed.
        list.onAddImageClick(null);
        DriverRegActivity reg = Robolectric.buildActivity(DriverRegActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ListView form = reg.findViewById(R.id.driver_reg_list);
        value(form, 1);
        value(form, 2);
        // Picking employee 1 makes the form fetch his department and phone, which arrive in the
        // background.
        pick(value(form, 0), 1);
        waitFor(() -> "13800000006".equals(((TextView) item(form, 2).getContentView()).getText().toString()));
        assertEquals("财务部", ((TextView) item(form, 1).getContentView()).getText().toString());
        RadioGroup sex = (RadioGroup) value(form, 3);
        sex.getChildAt(1).performClick();
        ((EditText) value(form, 4)).append("41060219900101123X");    // typed
        ((EditText) value(form, 7)).setText("410600000000000006");
        // Picks at positions 5 and 1 are stored as licence type 6 and vehicle 2, one more than
        // each position.
        pick(value(form, 8), 5);
        pick(value(form, 10), 1);
        ((EditText) value(form, 11)).setText("鹤壁市");
        value(form, 13).performClick();

        waitFor(() -> "保存完成".equals(ShadowToast.getTextOfLatestToast()));
        // A new driver is saved with no current task (-1) and del 0.
        assertEquals("女 41060219900101123X 410600000000000006 6 鹤壁市 2 -1 0", row("select sex, id_card, license_code, license_type,"
                + " addr, cur_vehicle, cur_task, del from drivers_info where employee_id=6"));
        // The message to the new driver is written after the save toast, so it is polled.
        waitFor(() -> !query("select msg from msg where receiver=6").isEmpty());
        assertTrue(row("select msg from msg where receiver=6").contains("将您登记为驾驶员"));
    }

    // the ID card: 18 characters, 17 digits and a digit or X, a year from 1900, month to 12, day to 31
    @Test
    public void idCardCheck() throws Exception {
        DriverRegActivity reg = Robolectric.buildActivity(DriverRegActivity.class).setup().get();
        for (String good : new String[]{"410602199001011234", "41060219900101123x", " 4106021990 01011234"})
            assertTrue(good, reg.isIdNO(good));
        for (String bad : new String[]{"41060219900101123", "4106021990010112345", "410602189901011234", "410602199013011234",
                "410602199001321234", "41060219900101123Y"})
            assertFalse(bad, reg.isIdNO(bad));

        ListView form = reg.findViewById(R.id.driver_reg_list);
        pick(value(form, 0), 0);
        ((EditText) value(form, 4)).setText("410602199013011234");
        value(form, 13).performClick();
        assertEquals("身份在号码格式不正确", ShadowToast.getTextOfLatestToast());
    }

    // 违章查询, opened by a push naming it: count, fines and points per vehicle from the service; a row lists them
    @Test
    public void trafficViolations() throws Exception {
        Bundle push = new Bundle();
        // The push extra is a JSON string whose activity field names the class to open.
        push.putString("cn.jpush.android.EXTRA", "{\"activity\":\"" + QueryIllegalActivity.class.getName() + "\"}");
        // handerExtras starts the named activity from the application context, so the intent is
        // read from the application's shadow.
        MyReceiver.handerExtras(push, RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        QueryIllegalActivity a = Robolectric.buildActivity(QueryIllegalActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.illegal__recycleView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        laidOut(list, 1920);
        View first = list.getChildAt(0);
        // The counts come from a lookup per row after the list itself, so the text stays empty
        // until that lookup answers.
        waitFor(() -> !text(first, R.id.query_illegal_count).isEmpty());
        assertEquals("豫F12345 2 300 9", text(first, R.id.query_illegal_license) + " " + text(first, R.id.query_illegal_count)
                + " " + text(first, R.id.query_illegal_money) + " " + text(first, R.id.query_illegal_score));
        View none = list.getChildAt(1);    // looked up once: no violations show 0
        waitFor(() -> "0 0 0".equals(text(none, R.id.query_illegal_count) + " " + text(none, R.id.query_illegal_money) + " " + text(none, R.id.query_illegal_score)));
        list.getAdapter().notifyDataSetChanged();    // bound again: the counts show without the loading image
        laidOut(list, 1920);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.query_illegal_imgLoad).getVisibility());

        // A row click opens its details, and the title carries the plate of that row.
        first.performClick();
        IllegalDetailsActivity details = Robolectric.buildActivity(IllegalDetailsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("豫F12345-违章详情", text(details.getWindow().getDecorView(), R.id.detail_illegal_title));
        RecyclerView rows = details.findViewById(R.id.detail_illegal__recycleView);
        laidOut(rows, 1920);
        View second = rows.getChildAt(1);
        assertEquals("2024-04-18 17:40:00 九州路黎阳路口 超过规定时速20%以上未达50% 6 200", text(second, R.id.illegal_detail_time)
                + " " + text(second, R.id.illegal_detail_addr) + " " + text(second, R.id.illegal_detail_volt)
                + " " + text(second, R.id.illegal_detail_score) + " " + text(second, R.id.illegal_detail_money));

        // a reply without the JSONP wrapper, here a plain text page, still ends the lookup
        try (Connection c = StubServer.db()) {
            // The lookup URL comes from this sys_items row. Pointing it at a plain text file makes
            // the reply come back without the JSONP wrapper.
            StubServer.prep(c, "update sys_items set name=? where ntype=1 and child_id=0", System.getProperty("vehi.update.url") + "/version.txt?%VEHICODE").executeUpdate();
        }
        RecyclerView plain = Robolectric.buildActivity(QueryIllegalActivity.class).setup().get().findViewById(R.id.illegal__recycleView);
        waitFor(() -> plain.getAdapter().getItemCount() == 2);
        // The loading image is hidden only when the lookup ends, so it going to GONE shows the
        // plain reply was handled.
        waitFor(() -> laidOut(plain, 1920).getChildAt(0).findViewById(R.id.query_illegal_imgLoad).getVisibility() == View.GONE);
    }

    // a record's photo opens full screen in the zoomable preview
    @Test
    public void imagePreviewFromARecordPhoto() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 20 by 10 PNG is encoded in memory, so the preview can be checked by the width of its
        // bitmap.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (Connection c = StubServer.db()) {
            StubServer.prep(c, "insert into image_store (name, data) values ('t.png', ?)", png.toByteArray()).executeUpdate();
            // The refueling record refers to the stored image by name through img.
            StubServer.prep(c, "insert into refueling (vehicle, ntime, otp, cost, km, img, operator) values (1, getdate(), 1, 300, 52100, 't.png', 1)").executeUpdate();
        }
        // Mode 1 gives the standing book menu on which position 1 opens the records.
        StandingBookActivity book = Robolectric.buildActivity(StandingBookActivity.class, new Intent().putExtra("Mode", 1)).setup().get();
        RecyclerView menu = book.findViewById(R.id.sdBook_recyclerView);
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        ActivityController<ShowRecordActivity> shown = Robolectric.buildActivity(ShowRecordActivity.class, shadowOf(book).getNextStartedActivity()).setup();
        ShowRecordActivity records = shown.get();
        RecyclerView list = records.findViewById(R.id.show_record_recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        laidOut(list, 1920);
        View image = list.getChildAt(0).findViewById(R.id.base_recycler_image);
        // The record image becomes visible only after its bytes load, so the click waits for that.
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        image.performClick();

        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                shadowOf(records).getNextStartedActivity()).setup().get();
        PhotoView photo = preview.findViewById(R.id.preview_image);
        // A width of 20 shows that the bitmap from the record reached the preview unscaled.
        assertEquals(20, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        shown.recreate();    // turned: the search head above the records is made again
    }

    // the intent a home tile starts, for the user loginAs() left
    private static Intent tile(String label) {
        // MainActivity builds its tiles for the user that loginAs set, so the same label can give
        // different intents per role.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both grids are searched, because a label can sit in either one.
        for (int id : new int[]{R.id.recyleView_use, R.id.recyleView_sdBook}) {
            RecyclerView grid = main.findViewById(id);
            laidOut(grid, 1920);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View v = grid.getChildAt(i);
                if (label.equals(text(v, R.id.main_grid_item_text))) {
                    long t = SystemClock.uptimeMillis();
                    // The tile gets a down and an up event at the same instant, so it sees a
                    // complete tap.
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
                    return shadowOf(main).getNextStartedActivity();
                }
            }
        }
        // label is never null here, so this assertion always fails, reporting the missing tile;
        // the return after it is never reached.
        assertNull("no tile " + label, label);
        return null;
    }

    // types into the search box and lets the 800 ms pause pass
    private static void search(VehicleInfoActivity a, String plate) {
        ((EditText) a.findViewById(R.id.search_vehicleinfo)).setText(plate);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    private static ListView page(VehicleRegisterActivity a, int page) {
        // The activity's adapters list holds one adapter per page. Wrapping one in a fresh
        // ListView lets item and value read that page directly.
        ListView list = new ListView(a);
        list.setAdapter(ReflectionHelpers.<ArrayList<ListItemAdapter>>getField(a, "adapters").get(page));
        return list;
    }

    private static void confirmDelete(VehicleRegisterActivity show) {
        show.onDelImageClicked(null);
        // The confirmation is the latest AlertDialog, and its positive button runs the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * StubServer.query throws checked exceptions, so it is wrapped here for use inside waitFor
     * lambdas.
     */
    private static List<Object[]> query(String sql) {
        try {
            return StubServer.query(sql);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String row(String sql) {
        StringBuilder s = new StringBuilder();
        // Columns of the first row are joined with single spaces, and a null prints as "null".
        // With no row, get(0) throws.
        for (Object v : query(sql).get(0)) s.append(s.length() > 0 ? " " : "").append(v);
        return s.toString();
    }
}
