/*
 * Opens the app's screens one after another under Robolectric and checks that each one builds its
 * content view. It first logs in as the admin and seeds a task and a refueling record in the stub
 * server's database, so that screens keyed by a task id or a refueling record have rows to load.
 * Each screen gets the intent extras that its starter would pass, sometimes by capturing the
 * intent that another screen actually starts.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.util.ArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends ServerTest {

    /**
     * Copies the given extras into a new intent aimed at the screen, then runs the activity
     * through setup before the checks. The assertion message is the screen's simple name, so a
     * failure names the screen whose content view stayed empty.
     */
    private static Activity open(Class<? extends Activity> screen, Intent extras) throws Exception {
        Activity a = Robolectric.buildActivity(screen, new Intent(extras).setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        Thread.sleep(300);    // the screen's first replies
        waitFor(() -> true);
        assertTrue(screen.getSimpleName(), ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
        return a;
    }

    // every screen opens with the extras its starter gives it, and finds the views its code looks up
    @Test
    public void everyScreenOpens() throws Exception {
        loginAs(ADMIN);
        try (Connection c = StubServer.db()) {
            // The task is filed by employee 4, and the refueling record belongs to vehicle 1 and
            // is still in the pending review state.
            StubServer.prep(c, "insert into task (filingDate, nuser, rec_addr, target_add, reason, cost_dept, suser) values (getdate(), 4, '单位', '机场', '接人', 3, '刘洋')").executeUpdate();
            StubServer.prep(c, "insert into refueling (vehicle, ntime, otp, cost, price_per, km, operator, states, crtime) values (1, getdate(), 1, 300, 7.5, 52100, 3, '待审核', getdate())").executeUpdate();
        }
        // The newest task id, turned into a string, is the "id" or "Origin" extra for the task
        // screens below.
        String task = StubServer.query("select max(id_task) from task").get(0)[0].toString();
        Intent none = new Intent();

        open(LoginActivity.class, none);
        MainActivity main = (MainActivity) open(MainActivity.class, none);
        // The pager is a static field, so it is reached through the class. The wait ends only once
        // the fragment manager holds three fragments.
        MainActivity.m_pager.setCurrentItem(2);
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 3);

        Activity sys = open(SysSettingActivity.class, none);
        // The intent this click starts is picked up from the shadow and reused, so the
        // type-setting screen opens with exactly the extras the system settings screen gives it.
        sys.findViewById(R.id.sys_setting_dept).performClick();
        open(CommonTypeSettingActivity.class, shadowOf(sys).getNextStartedActivity());

        open(StandingBookActivity.class, new Intent().putExtra("Mode", 0));
        open(CommonRecordActivity.class, new Intent().putExtra("info", new RefuelingInfo("车辆加油登记")));
        open(StandingBookActivity.class, new Intent().putExtra("Mode", 1));
        // The behavior carries the list query and its key column, "id_refu". The same object
        // serves both the record list and the detail page.
        BehaviorRefueling refueling = new BehaviorRefueling("  select id_refu as '记录编号' from refueling TB1 where del=0 ", "id_refu");
        open(ShowRecordActivity.class, new Intent().putExtra("title", "加油记录").putExtra("behavior", refueling));
        open(DetailsPageActivity.class, new Intent().putExtra("title", "加油记录").putExtra("behavior", refueling)
                .putExtra("sql", "select id_refu as '记录编号', states as '状态' from refueling where id_refu=1"));

        open(TaskApplyActivity.class, none);
        // Enum modes are passed as their ordinal ints.
        open(TaskListInfpActivity.class, new Intent().putExtra("mode", TaskListInfpActivity.MODE.AdminAll.ordinal()));
        open(TaskDetailActivity.class, new Intent().putExtra("id", task));
        open(TaskDispatchActivity.class, new Intent().putExtra("mode", TaskDispatchActivity.MODE.Dispatch.ordinal()).putExtra("Origin", task));
        open(CarSharingActivity.class, new Intent().putExtra("id", task));
        open(TaskOutBackActivity.class, new Intent().putExtra("id", task));
        open(SefDriveActivity.class, none);
        open(CheckRecordActivity.class, none);

        open(VehicleInfoActivity.class, none);
        open(VehicleRegisterActivity.class, new Intent().putExtra("type", VehicleRegisterActivity.ViewType.Add.ordinal()));
        open(DriverManageActivity.class, none);
        open(DriverRegActivity.class, new Intent().putExtra("id", 1));
        open(QueryIllegalActivity.class, none);
        open(IllegalDetailsActivity.class, new Intent().putExtra("title", "豫F12345-违章详情").putExtra("datas", new ArrayList<illegal>()));
        // The preview screen takes its image from a static field, so the 4 by 4 bitmap must be set
        // before the screen opens.
        ImagePreviewActivity.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        open(ImagePreviewActivity.class, none);

        open(ModifyPrivilegeActivity.class, none);
        open(ShowMeInfoActivity.class, none);
        open(FeedbackActivity.class, none);
        open(TransparencyActivity.class, none);
        // a window of its own only for the permission request
        Robolectric.buildActivity(PermissionActivity.class, new Intent().putExtra("permissions", new String[]{android.Manifest.permission.CAMERA})).setup();
    }
}
