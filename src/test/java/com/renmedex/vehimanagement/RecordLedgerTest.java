/*
 * Robolectric tests of the seven-kind record ledger against the stub server's database.
 * CommonRecordActivity forms create and modify records, ShowRecordActivity lists them with
 * filters, DetailsPageActivity shows one and offers modify or delete, and CheckRecordActivity
 * reviews pending ones. Each test seeds rows with seed or q and drives the screens through helpers
 * that start activities, lay lists out, click rows and choose entries in pick dialogs. It then
 * reads the tables back with q, stored and state. Form rows are reached through value, and the
 * tests save by clicking a form's last row.
 */
package com.renmedex.vehimanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The ledger of the seven record kinds: record, browse, detail, modify, delete and review. */
public class RecordLedgerTest extends ServerTest {

    // 台账记录 → 加油登记: the form goes out as exec addRefueling; the record waits for review and the dispatchers are told
    @Test
    public void aDriverRecordsARefueling() throws Exception {
        loginAs(DRIVER);
        // Mode 0 opens the menu of kinds to enter, which leads to CommonRecordActivity; Mode 1, in
        // openList, opens the lists to browse.
        StandingBookActivity book = start(StandingBookActivity.class, new Intent().putExtra("Mode", 0));
        // RecyclerView rows have view holders only after layout, so laidOut comes before
        // findViewHolderForAdapterPosition; row 0 leads to the refueling form.
        laidOut((RecyclerView) book.findViewById(R.id.sdBook_recyclerView), 1920).findViewHolderForAdapterPosition(0).itemView.performClick();
        CommonRecordActivity form = start(CommonRecordActivity.class, shadowOf(book).getNextStartedActivity());
        ListView list = form.findViewById(R.id.common_record_list);

        // Rows 0 and 2 are pickers filled from server lists and rows 3 to 6 are text fields; row
        // 1, the time, is left untouched.
        pick(value(list, 0), "豫F67890");
        pick(value(list, 2), "0号柴油");
        ((EditText) value(list, 3)).setText("城东加油站");
        ((EditText) value(list, 4)).setText("300");
        ((EditText) value(list, 5)).setText("7.5");
        ((EditText) value(list, 6)).setText("52100");
        // The last row is the save button.
        value(list, list.getCount() - 1).performClick();

        // The wait is on the message; the record is read after it appears.
        waitFor(() -> !q("select * from msg").isEmpty());
        // id_refu comes last, so the first eight columns can be compared as one string and the key
        // reused in the message check.
        Object[] r = q("select vehicle, otp, station, cost, price_per, km, operator, states, id_refu from refueling").get(0);
        // The picks are stored as ids, the vehicle as 2 and the fuel type as 3, amounts carry two
        // decimals, and operator 3 comes from the login, not from the form.
        assertEquals("[2, 3, 城东加油站, 300.00, 7.50, 52100, 3, 待审核]", Arrays.toString(Arrays.copyOf(r, 8)));
        // The message carries the plain kind name as type and the record's key as itmeID.
        assertEquals("[-1, 张伟提交了加油登记，请及时审核, refueling, " + r[8] + "]", Arrays.toString(q("select receiver, msg, type, itmeID from msg").get(0)));
        assertEquals("保存完成", ShadowToast.getTextOfLatestToast());
        // Advancing the clock by one second lets the delayed finish run after the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(form.isFinishing());
    }

    // every kind's Info: addXxx puts each field in its column; opened again on the record, modifyXxx (whose id and
    // state come in an order of its own) stores a changed vehicle, keeps the rest and the operator, and puts the record
    // back to 待审核
    @Test
    public void eachKindIsSavedAndModifiedThroughItsInfo() throws Exception {
        // Each row holds the Info that builds the form, the table, its key column, the form rows
        // in order mapped to columns and the values to enter; an empty column name marks a form
        // row that is not stored.
        Object[][] kinds = {
                {new RefuelingInfo("加油"), "refueling", "id_refu", "vehicle,ntime,otp,station,cost,price_per,km,,img",
                        "2|2024-05-01 08:30:00|3|城东加油站|300.00|7.50|52100||r.jpg"},
                {new CostsInfo("费用"), "vehicle_cost", "id_cost", "vehicle,ntime,ntype,cost,img,remark",
                        "2|2024-05-02 00:00:00|3|45.00|c.jpg|洗车两次"},
                {new MaintainInfo("保养"), "maintain", "id_mt", "vehicle,inDate,inkm,nextDate,nextkm,cost,mtype,maddr,checker,img",
                        "2|2024-05-03 09:00:00|52000|2024-11-03 09:00:00|5000|480.00|小保养|城东4S店|李四|m.jpg"},
                {new InsureInfo("保险"), "insure", "id_insure", "vehicle,ntime,nexttime,hander,company,content,cost,img",
                        "2|2024-05-04 00:00:00|2025-05-04 00:00:00|王五|平安保险|交强险|950.00|i.jpg"},
                {new AuditInfo("年检"), "audit", "id_audit", "vehicle,ntime,nexttime,hander,company,cost,img",
                        "2|2024-05-05 00:00:00|2025-05-05 00:00:00|赵六|市车管所|150.00|a.jpg"},
                {new FixInfo("维修"), "fix", "id_fix", "vehicle,ntime,hander,company,cost,cost_part,content,img",
                        "2|2024-05-06 00:00:00|孙七|城西修理厂|900.00|300.00|换刹车片|f.jpg"},
                {new AccidentInfo("事故"), "accident", "id_acc", "vehicle,ntime,driver,addr,property,respon,cost,img",
                        "2|2024-05-07 00:00:00|1|人民路口|追尾|对方全责|200.00|x.jpg"},
        };
        for (Object[] kind : kinds) {
            // A dispatcher login at the start of each round replaces the admin login left from the
            // previous round.
            loginAs(DISPATCHER);
            String table = (String) kind[1], id = (String) kind[2];
            String[] cols = ((String) kind[3]).split(","), values = ((String) kind[4]).split("\\|");
            CommonRecordActivity form = start(CommonRecordActivity.class, new Intent().putExtra("info", (CommonInfo) kind[0]));
            // The form's Info is read by reflection, so values go in through its item-change
            // listener as the row views would report them.
            CommonInfo info = ReflectionHelpers.getField(form, "mInfo");
            for (int i = 0; i < cols.length; i++) {
                // onChanged takes the position and the value twice, as shown text and stored
                // value; the i-th column is the i-th form row.
                if (!cols[i].isEmpty()) info.getItemChangeListener().onChanged(i, values[i], values[i]);
            }
            ListView list = form.findViewById(R.id.common_record_list);
            value(list, list.getCount() - 1).performClick();
            waitFor(() -> !q("select * from " + table).isEmpty());
            // The key is read as text so it can go back both as the Origin extra and as the query
            // parameter.
            String record = q("select " + id + " from " + table).get(0)[0].toString();
            // stored casts each column to varchar, so the entered strings must already be in the
            // database's text form, such as amounts with two decimals.
            assertEquals(table, Arrays.asList(values), stored(table, cols, id, record));
            // The operator is 2, the dispatcher's id, and the state is 待审核 whatever the form set.
            assertEquals(table, "[2, 待审核]", Arrays.toString(q("select operator, states from " + table).get(0)));

            // The record is rejected first, so the later wait for a 待审核 row proves the modify
            // reset the state; q returns null for this update.
            q("update " + table + " set states=?", "被驳回");
            loginAs(ADMIN);    // another modifies it
            // Origin carries the record's key, which makes the same Info open that record, filled
            // in from the server.
            form = start(CommonRecordActivity.class, new Intent().putExtra("info", (CommonInfo) kind[0]).putExtra("Origin", record));
            ListView loaded = form.findViewById(R.id.common_record_list);
            waitFor(() -> loaded.getCount() > 0);
            ((CommonInfo) ReflectionHelpers.getField(form, "mInfo")).getItemChangeListener().onChanged(0, "豫F12345", "1");
            value(loaded, loaded.getCount() - 1).performClick();
            // Exactly one 待审核 row must exist, so the modify updated the record in place.
            waitFor(() -> q("select * from " + table + " where states=?", "待审核").size() == 1);
            // Only the vehicle may change; every other column must keep the value first entered.
            values[0] = "1";
            assertEquals(table, Arrays.asList(values), stored(table, cols, id, record));
            // Grouping by operator yields one group of one row: the operator stayed 2 although an
            // admin saved.
            assertEquals(table, "[2, 1]", Arrays.toString(q("select operator, count(*) from " + table + " group by operator").get(0)));
        }
    }

    // each form's checks, in their order: with a field missing or not a number, Save says which
    @Test
    public void eachFormSaysWhatIsMissing() throws Exception {
        loginAs(DRIVER);
        // Each step is message>position=value: Save is clicked and must toast the message, then
        // the value goes into that position; for example, 请输入费用金额！>4=900 checks that toast and
        // then puts 900 in row 4. An empty message only sets a value, and a step with no > only
        // checks.
        Object[][] forms = {
                {new RefuelingInfo("加油"), "请选择加油的车辆！>0=2|请选择加油的时间！>1=2024-05-01|请选择油料的类型！>2=1"
                        + "|请输入此次加油的总金额！>4=300|请输入油料的单价！>5=7.5|请输入加油时车辆的公里数！"},
                {new CostsInfo("费用"), "请选择产生费用的车辆！>0=2|请选择费用产生的时间！>1=2024-05-01|请选择费用类型！>2=1|请输入费用金额！"},
                {new MaintainInfo("保养"), "请选择保养的车辆！>0=2|请选择或输入进保日期和里程！>1=2024-05-01|请选择或输入进保日期和里程！>2=500"
                        + "|请选择下次保养日期！>3=2024-11-01|请输入保养间隔里程！>4=5000|请输入本次保养的费用！"},
                {new InsureInfo("保险"), "请选择车辆！>0=2|请选择保险日期>1=2024-05-01|请选择保险到期日期！>2=2025-05-01|请输入经办人！>3=王五"
                        + "|请输入保险费用！>6=九百|请输入保险费用！"},
                {new AuditInfo("年检"), "请选择产生费用的车辆！>0=2|请选择年检日期>1=2024-05-01|请选择下次年检日期！>2=2025-05-01"
                        + "|请输入送检人！>3=赵六|请输入年检费用！>5=一百|请输入年检费用！"},
                {new FixInfo("维修"), "请选择维修的车辆！>0=2|请选择保修的时间！>1=2024-05-01|请输入保修人！>2=孙七|请输入费用金额！>4=九百"
                        + "|请输入费用金额！>4=900|>5=三百|请输入费用金额！"},
                {new AccidentInfo("事故"), "请选择出事车辆！>0=2|请选择发生时间！>1=2024-05-01|请选择驾驶人！>2=1|请输入支出费用！>6=两百|请输入支出费用！"},
        };
        for (Object[] f : forms) {
            CommonRecordActivity form = start(CommonRecordActivity.class, new Intent().putExtra("info", (CommonInfo) f[0]));
            CommonInfo info = ReflectionHelpers.getField(form, "mInfo");
            ListView list = form.findViewById(R.id.common_record_list);
            View save = value(list, list.getCount() - 1);
            // The time row is emptied first with value -1, so the checks start with no time set,
            // whatever the form filled in.
            info.getItemChangeListener().onChanged(1, "", "-1");
            for (String step : ((String) f[1]).split("\\|")) {
                // Splitting on either > or = yields message, position and value; a step with
                // neither yields one part.
                String[] s = step.split("[>=]");
                if (!s[0].isEmpty()) {
                    // The toast shadow is reset before each click, so a save that shows no toast
                    // fails instead of matching the previous message.
                    ShadowToast.reset();
                    save.performClick();
                    assertEquals(s[0], ShadowToast.getTextOfLatestToast());
                }
                // Values such as 九百 are fed into amount rows to show that a non-number gets the
                // same message as a missing amount.
                if (s.length > 1) info.getItemChangeListener().onChanged(Integer.parseInt(s[1]), s[2], s[2]);
            }
        }
    }

    // 台账明细 → 加油记录: pages of 5, newest first, each row with its state in its colour; a photo opens in the preview
    @Test
    public void refuelingsAreBrowsedInPagesWithStatesAndPhotos() throws Exception {
        seedSix();
        // Row 1 of the browse menu is the refueling list.
        ShowRecordActivity a = openList(1);
        RecyclerView list = a.findViewById(R.id.show_record_recyclerView);
        // The first page holds five rows; laying the list out reaches its end and appends the
        // sixth.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        laidOut(list, 1920);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        // Laid out again, so the sixth row gets a view holder.
        laidOut(list, 1920);

        assertEquals("加油记录", ((TextView) a.findViewById(R.id.show_record_title)).getText().toString());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // Newest first: position 0 is the last seeded row, the one with the photo, and the list
        // shows the time to the minute.
        assertEquals("[车辆:豫F67890, 时间:2024-05-06 17:45, 金额:300.00, 记录人:李娜]", cells(first));
        TextView state = first.findViewById(R.id.base_recycler_state);
        assertEquals("待审核", state.getText().toString());
        // 待审核 shows in translucent green; 已归档, checked next, shows in faint black.
        assertEquals(Color.argb(150, 0, 250, 0), state.getCurrentTextColor());
        TextView archived = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.base_recycler_state);
        assertEquals(Color.argb(80, 0, 0, 0), archived.getCurrentTextColor());
        // Position 5, the oldest, belongs to the other vehicle.
        assertEquals("[车辆:豫F12345, 时间:2024-05-01 08:00, 金额:300.00, 记录人:张伟]", cells(list.findViewHolderForAdapterPosition(5).itemView));

        View photo = first.findViewById(R.id.base_recycler_image);
        // The photo view becomes visible only once the image has loaded from image_store.
        waitFor(() -> photo.getVisibility() == View.VISIBLE);
        photo.performClick();
        assertEquals(ImagePreviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // rows made again for other records: the photo opens from a reused row too, and a record without one shows none
        pick(a.findViewById(R.id.search_head_selectArea1), "豫F67890");
        // The filter rebuilds the list, so the single row may reuse a view that first showed
        // another record.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        View again = laidOut(list, 1920).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.base_recycler_image);
        waitFor(() -> again.getVisibility() == View.VISIBLE);
        again.performClick();
        assertEquals(ImagePreviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        pick(a.findViewById(R.id.search_head_selectArea1), "豫F12345");
        // The other vehicle has five records, none with a photo, so each row's image stays GONE,
        // even in a reused row.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        for (int i = 0; i < 5; i++) {
            assertEquals(View.GONE, laidOut(list, 1920).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.base_recycler_image).getVisibility());
        }
    }

    // the search head narrows the list to a vehicle and a state, the time button to the days the records were made, together
    @Test
    public void refuelingsAreFilteredByVehicleStateAndDates() throws Exception {
        seedSix();
        ShowRecordActivity a = openList(1);
        RecyclerView list = a.findViewById(R.id.show_record_recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 5);

        pick(a.findViewById(R.id.search_head_selectArea1), "豫F67890");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("[车辆:豫F67890, 时间:2024-05-06 17:45, 金额:300.00, 记录人:李娜]", cells(laidOut(list, 1920).findViewHolderForAdapterPosition(0).itemView));
        // The vehicle and state filters combine, leaving one record; switching the vehicle to 全部
        // keeps the state, which gives the two pending records.
        pick(a.findViewById(R.id.search_head_selectArea2), "待审核");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        pick(a.findViewById(R.id.search_head_selectArea1), "全部");
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Both 被驳回 rows belong to the first vehicle.
        pick(a.findViewById(R.id.search_head_selectArea2), "被驳回");
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // The time handler is called directly; it opens two date dialogs in turn, one for the
        // start day and one for the end day.
        a.onTimeSelectClicked(null);
        pickDate(2024, 5, 2);
        pickDate(2024, 5, 3);
        // The range ends on the day of the earlier rejected record, so only that record remains
        // and the later one falls outside.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(cells(laidOut(list, 1920).findViewHolderForAdapterPosition(0).itemView).contains("2024-05-03 08:00"));
    }

    // a driver sees only the records he entered; a dispatcher sees them all
    @Test
    public void aDriverSeesOnlyHisOwnRecords() throws Exception {
        seedSix();
        // Of the six, only the oldest has operator 3, the driver's id, so the driver sees a single
        // row.
        loginAs(DRIVER);
        RecyclerView list = openList(1).findViewById(R.id.show_record_recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(cells(laidOut(list, 1920).findViewHolderForAdapterPosition(0).itemView).endsWith("记录人:张伟]"));

        loginAs(DISPATCHER);
        RecyclerView all = openList(1).findViewById(R.id.show_record_recyclerView);
        // A dispatcher sees every record, shown as a first page of five.
        waitFor(() -> all.getAdapter().getItemCount() == 5);
    }

    // a row opens its detail: the labelled fields, the photo, and for a pending record 修改记录 and 删除记录
    @Test
    public void aRowOpensTheRecordsDetail() throws Exception {
        seedSix();
        ShowRecordActivity a = openList(1);
        RecyclerView list = a.findViewById(R.id.show_record_recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        laidOut(list, 1920).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row starts the detail for a result, so it is read with
        // getNextStartedActivityForResult.
        DetailsPageActivity detail = start(DetailsPageActivity.class, shadowOf(a).getNextStartedActivityForResult().intent);

        RecyclerView fields = detail.findViewById(R.id.recycleView_Details);
        // Eleven items: ten label and value fields plus the photo row.
        waitFor(() -> fields.getAdapter().getItemCount() == 11);
        laidOut(fields, 1920);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            View row = fields.findViewHolderForAdapterPosition(i).itemView;
            shown.add(((TextView) row.findViewById(R.id.recycleview_text1)).getText() + ":" + ((TextView) row.findViewById(R.id.recycleview_text2)).getText());
        }
        // Unlike the list, the detail shows the time with seconds, and otp 1 appears as its fuel
        // name.
        assertEquals("[记录编号:6, 状态:待审核, 车辆:豫F67890, 时间:2024-05-06 17:45:00, 金额:300.00, 油料类型:92号汽油, 油料单价:7.50, "
                + "加油站:城东加油站, 加油时公里数:52100, 报销人:李娜]", shown.toString());
        View photo = fields.findViewHolderForAdapterPosition(10).itemView;
        assertEquals("票据照片", ((TextView) photo.findViewById(R.id.detail_label)).getText().toString());
        // The image's click listener is set only once the photo has loaded, so the test waits for
        // it.
        waitFor(() -> shadowOf((View) photo.findViewById(R.id.detail_image)).getOnClickListener() != null);
        // A pending record gets two buttons.
        assertEquals(2, detail.<LinearLayout>findViewById(R.id.show_record_BtnArea).getChildCount());
    }

    // the detail offers 修改记录 and 删除记录 while the record is 待审核 or 被驳回, and nothing once it is 已归档
    @Test
    public void onlyAnUnarchivedRecordCanBeChangedFromItsDetail() throws Exception {
        for (String state : new String[]{"待审核", "被驳回", "已归档"}) {
            // One fix row per state; seed returns its key for the detail.
            String id = seed("fix", "vehicle, ntime, hander, cost, cost_part, operator, states", 1, "2024-05-06", "孙七", 900, 0, 3, state);
            // openDetail goes through the behavior's query click listener, the same way a list row
            // opens a detail.
            DetailsPageActivity detail = openDetail(new BehaviorFix("", ""), id);
            waitFor(() -> detail.<RecyclerView>findViewById(R.id.recycleView_Details).getAdapter().getItemCount() > 0);
            LinearLayout area = detail.findViewById(R.id.show_record_BtnArea);
            List<String> offered = new ArrayList<>();
            for (int i = 0; i < area.getChildCount(); i++) offered.add(((Button) area.getChildAt(i)).getText().toString());
            // For 已归档 the button area is empty.
            assertEquals(state, state.equals("已归档") ? "[]" : "[修改记录, 删除记录]", offered.toString());
        }
    }

    // 修改记录 on a rejected cost: the form comes filled from the server, exec modifyCost stores the change, keeps the
    // remark, puts the record back to 待审核 and tells the dispatchers
    @Test
    public void aRejectedCostIsModifiedFromItsDetail() throws Exception {
        loginAs(DRIVER);
        // An empty img and a remark are seeded; the remark must survive the modify.
        String id = seed("vehicle_cost", "vehicle, ntime, ntype, cost, img, operator, states, remark",
                1, "2024-05-02 10:00:00", 2, 45, "", 3, "被驳回", "高速往返");
        DetailsPageActivity detail = openDetail(new BehaviorCosts("", ""), id);
        waitFor(() -> detail.<LinearLayout>findViewById(R.id.show_record_BtnArea).getChildCount() == 2);
        // Child 0 is 修改记录.
        detail.<LinearLayout>findViewById(R.id.show_record_BtnArea).getChildAt(0).performClick();
        CommonRecordActivity form = start(CommonRecordActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent);
        ListView list = form.findViewById(R.id.common_record_list);
        waitFor(() -> list.getCount() > 0);

        assertEquals("修改费用记录", ((TextView) form.findViewById(R.id.common_record_title)).getText().toString());
        // The loaded form shows the plate for vehicle id 1 and the type name for ntype 2.
        assertEquals("豫F12345", ((TextView) value(list, 0)).getText().toString());
        assertEquals("过路费", ((TextView) value(list, 2)).getText().toString());
        assertEquals("高速往返", ((EditText) value(list, 6)).getText().toString());
        ((EditText) value(list, 3)).setText("60");
        value(list, list.getCount() - 1).performClick();

        waitFor(() -> !q("select * from msg").isEmpty());
        // The type and remark are kept, and states is back to 待审核.
        assertEquals("[1, 2, 60.00, 3, 待审核, 高速往返]", Arrays.toString(q("select vehicle, ntype, cost, operator, states, remark from vehicle_cost").get(0)));
        assertEquals("[-1, 张伟修改了费用登记记录，请及时审核, cost, " + id + "]", Arrays.toString(q("select receiver, msg, type, itmeID from msg").get(0)));
    }

    // 删除记录 on a pending accident, confirmed: exec delAccident removes it and the dispatchers are told which one
    @Test
    public void aPendingAccidentIsDeletedFromItsDetail() throws Exception {
        loginAs(DRIVER);
        String id = seed("accident", "vehicle, ntime, driver, addr, property, respon, cost, operator", 1, "2024-05-07 00:00:00", 1, "人民路口", "追尾", "对方全责", 200, 3);
        DetailsPageActivity detail = openDetail(new BehaviorAccident("", ""), id);
        waitFor(() -> detail.<LinearLayout>findViewById(R.id.show_record_BtnArea).getChildCount() == 2);
        // Child 1 is 删除记录, which asks for confirmation; the positive button confirms.
        detail.<LinearLayout>findViewById(R.id.show_record_BtnArea).getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> !q("select * from msg").isEmpty());
        // Deletion sets del to 1 and keeps the row.
        assertEquals("[1]", Arrays.toString(q("select del from accident").get(0)));
        assertEquals("[-1, 张伟删除了提交的事故登记, accident, " + id + "]", Arrays.toString(q("select receiver, msg, type, itmeID from msg").get(0)));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The detail closes after the delete.
        assertTrue(detail.isFinishing());
    }

    // 记录审核: every pending record, newest first; the ticked ones are archived, rejected or deleted, each author is
    // told, and a row opens its detail
    @Test
    public void pendingRecordsAreReviewed() throws Exception {
        loginAs(ADMIN);
        // Each record gets a crtime a day apart; the review lists by descending crtime, an order
        // that differs from ntime here.
        String refu = seed("refueling", "vehicle, ntime, otp, cost, price_per, km, operator, crtime", 1, "2024-05-01 08:00:00", 1, 300, 7.5, 52100, 3, "2024-05-04 08:00:00");
        String fix = seed("fix", "vehicle, ntime, hander, cost, cost_part, operator, crtime", 2, "2024-05-02 00:00:00", "孙七", 900, 0, 2, "2024-05-03 08:00:00");
        String cost = seed("vehicle_cost", "vehicle, ntime, ntype, cost, operator, crtime", 1, "2024-05-02 00:00:00", 1, 45, 3, "2024-05-02 08:00:00");
        String acc = seed("accident", "vehicle, ntime, driver, cost, operator, crtime", 2, "2024-05-01 00:00:00", 1, 200, 3, "2024-05-01 08:00:00");
        // An archived audit is seeded to show that archived records stay out of the review, which
        // leaves four pending.
        seed("audit", "vehicle, ntime, nexttime, hander, cost, operator, states", 1, "2024-05-01", "2025-05-01", "赵六", 150, 3, "已归档");
        CheckRecordActivity a = start(CheckRecordActivity.class, new Intent());
        RecyclerView list = a.findViewById(R.id.check_record__recycleView);
        // pending reads the adapter's data, so it counts rows without layout.
        waitFor(() -> pending(list) == 4);
        laidOut(list, 1920);
        // A row reads author, plate and kind, then crtime to the minute.
        assertEquals("张伟・豫F12345・加油登记 2024-05-04 08:00", reviewRow(list, 0));
        assertEquals("李娜・豫F67890・维修登记 2024-05-03 08:00", reviewRow(list, 1));
        assertEquals("张伟・豫F67890・事故登记 2024-05-01 08:00", reviewRow(list, 3));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(a).getNextStartedActivityForResult().intent;
        // The detail intent carries its query as the sql extra, which ends with the fix's key.
        assertTrue(opened.getStringExtra("sql").endsWith("id_fix=" + fix));

        tick(list, 0);
        tick(list, 1);
        // Ticking rows shows the action area.
        assertEquals(View.VISIBLE, a.findViewById(R.id.check_record__btnArea).getVisibility());
        a.findViewById(R.id.check_record__save).performClick();
        // Archiving the two ticked rows removes them from the review and writes two messages.
        waitFor(() -> pending(list) == 2 && q("select * from msg").size() == 2);
        // After the reload, row 0 is the cost, which gets rejected; the accident that follows gets
        // deleted.
        tick(laidOut(list, 1920), 0);
        a.findViewById(R.id.check_record__reject).performClick();
        waitFor(() -> pending(list) == 1 && q("select * from msg").size() == 3);
        tick(laidOut(list, 1920), 0);
        a.findViewById(R.id.check_record__delete).performClick();
        waitFor(() -> q("select * from msg").size() == 4);

        // state returns states and del: the deleted accident keeps 待审核 but has del 1.
        assertEquals("[已归档, 0][已归档, 0][被驳回, 0][待审核, 1]", state("refueling", "id_refu", refu) + state("fix", "id_fix", fix)
                + state("vehicle_cost", "id_cost", cost) + state("accident", "id_acc", acc));
        List<String> told = new ArrayList<>();
        for (Object[] m : q("select receiver, msg, type, itmeID from msg order by id_msg")) told.add(Arrays.toString(m));
        // Each author is told what happened; the types carry the 1 suffix, which handerExtras
        // routes to the details page.
        assertEquals(Arrays.asList("[3, 您的加油登记已被管理员王军审核归档, refueling1, " + refu + "]",
                "[2, 您的维修登记已被管理员王军审核归档, fix1, " + fix + "]",
                "[3, 您的费用登记已被管理员王军驳回, cost1, " + cost + "]",
                "[3, 您的事故登记已被管理员王军删除, accident1, " + acc + "]"), told);
    }

    // six refuelings: the newest (李娜's, 豫F67890, with a photo) 待审核, then 已归档, 被驳回 x2, 已归档, and the oldest, 张伟's, 待审核
    private static void seedSix() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG encoded in memory gives the photo row a real image to decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        q("insert into image_store (name, data) values (?, ?)", "ticket.png", png.toByteArray());
        // Each row is operator, vehicle, img, time and state; only the last has a photo.
        String[][] rows = {{"3", "1", "", "2024-05-01 08:00:00", "待审核"}, {"1", "1", "", "2024-05-02 08:00:00", "已归档"},
                {"1", "1", "", "2024-05-03 08:00:00", "被驳回"}, {"1", "1", "", "2024-05-04 08:00:00", "被驳回"},
                {"1", "1", "", "2024-05-05 08:00:00", "已归档"}, {"2", "2", "ticket.png", "2024-05-06 17:45:00", "待审核"}};
        for (String[] r : rows) {
            // r[3] fills both ntime and crtime, so newest-first order matches the time column.
            seed("refueling", "operator, vehicle, img, ntime, states, crtime, otp, station, cost, price_per, km",
                    r[0], r[1], r[2], r[3], r[4], r[3], 1, "城东加油站", 300, 7.5, 52100);
        }
    }

    // 台账明细: the list behind the menu's row
    private static ShowRecordActivity openList(int row) {
        StandingBookActivity book = start(StandingBookActivity.class, new Intent().putExtra("Mode", 1));
        // The row picks the kind; the list is built from the intent that the menu started.
        laidOut((RecyclerView) book.findViewById(R.id.sdBook_recyclerView), 1920).findViewHolderForAdapterPosition(row).itemView.performClick();
        return start(ShowRecordActivity.class, shadowOf(book).getNextStartedActivity());
    }

    // the detail a list row (or the review) opens for the record
    private static DetailsPageActivity openDetail(RecordBehavior behavior, String id) throws Exception {
        // A bare Activity hosts the behavior, and the detail is taken from the intent started on
        // it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The record key goes under "2" in the JSON handed to the listener.
        behavior.setContext(host).queryClickListener(new JSONObject().put("2", id)).run();
        return start(DetailsPageActivity.class, shadowOf(host).getNextStartedActivityForResult().intent);
    }

    /**
     * One placeholder per value, so cols must name exactly as many columns as values are given;
     * the generated key comes back as text.
     */
    private static String seed(String table, String cols, Object... values) throws Exception {
        try (Connection c = StubServer.db()) {
            PreparedStatement ps = StubServer.prep(c, "insert into " + table + " (" + cols + ") values ("
                    + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
            ps.executeUpdate();
            ResultSet key = ps.getGeneratedKeys();
            key.next();
            return key.getString(1);
        }
    }

    /**
     * Statements other than select run as updates and return null; any exception becomes unchecked
     * so q can run inside waitFor lambdas.
     */
    private static List<Object[]> q(String sql, Object... params) {
        try {
            if (!sql.startsWith("select")) {
                try (Connection c = StubServer.db()) {
                    StubServer.prep(c, sql, params).executeUpdate();
                }
                return null;
            }
            return StubServer.query(sql, params);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the record's columns as text (times and amounts as the database writes them)
    private static List<String> stored(String table, String[] cols, String id, String record) {
        List<String> out = new ArrayList<>();
        for (String col : cols) {
            // An empty column name yields "", which lines up with the entered values that also
            // hold "" there; other columns are cast to varchar so they compare as text.
            out.add(col.isEmpty() ? "" : String.valueOf(q("select cast(" + col + " as varchar) from " + table + " where " + id + "=?", record).get(0)[0]));
        }
        return out;
    }

    private static String state(String table, String idCol, String id) {
        // Gives one record's states and del as a string such as [已归档, 0].
        return Arrays.toString(q("select states, del from " + table + " where " + idCol + "=?", id).get(0));
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // a list row's cells, "label:value"
    private static String cells(View row) {
        // Each child of the row's linear holds one label and its value.
        LinearLayout linear = row.findViewById(R.id.base_recycler_linear);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < linear.getChildCount(); i++) {
            out.add(((TextView) linear.getChildAt(i).findViewById(R.id.child_item_text1)).getText() + ":"
                    + ((TextView) linear.getChildAt(i).findViewById(R.id.child_item_text2)).getText());
        }
        return out.toString();
    }

    private static String reviewRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The info text and the time, joined by a space.
        return ((TextView) row.findViewById(R.id.check_record_Item_info)).getText() + " " + ((TextView) row.findViewById(R.id.check_record_Item_time)).getText();
    }

    private static int pending(RecyclerView list) {
        // The adapter's data size counts loaded rows, laid out or not.
        return ((BaseQuickAdapter) list.getAdapter()).getData().size();
    }

    /**
     * performClick toggles the box, so ticking the same row twice unticks it.
     */
    private static void tick(RecyclerView list, int position) {
        ((CheckBox) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.check_record_Item_radio)).performClick();
    }

    // the form row's value view, made as the list makes it
    private static View value(ListView list, int position) {
        // getView runs first, so the InputItem has built its content view before getContentView
        // returns it.
        list.getAdapter().getView(position, null, list);
        return ((InputItem) list.getAdapter().getItem(position)).getContentView();
    }

    // taps a picker and chooses the entry with the text once the server's rows are in
    private static void pick(View picker, String text) throws Exception {
        picker.performClick();
        ListView choices = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        List<String> seen = new ArrayList<>();
        // seen is refilled on every poll, so the index found matches the adapter as it was at the
        // last poll.
        waitFor(() -> {
            seen.clear();
            for (int i = 0; i < choices.getAdapter().getCount(); i++) seen.add(String.valueOf(choices.getAdapter().getItem(i)));
            return seen.contains(text);
        });
        // Only the first match is clicked, unlike ModifyPrivilegeActivityTest's pick, which clicks
        // every match.
        choices.getAdapter().getView(seen.indexOf(text), null, choices).performClick();
    }

    private static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 5 is passed as 4.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle delivers the button's click and whatever it posts, such as the second date dialog
        // or the list reload.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
