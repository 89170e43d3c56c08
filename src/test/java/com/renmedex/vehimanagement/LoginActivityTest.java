/*
 * Tests the login screen's two pager pages against the stub server: login from saved preferences,
 * manual login, the field checks, the server's refusal, and registration with its department
 * picker and the message sent to dispatchers. Each test builds a fresh LoginActivity. login and
 * fillRegister type into the fields. count turns a stub-server query into a row count and rethrows
 * any failure as an unchecked exception, so it can be used inside waitFor conditions.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends ServerTest {

    // 1. the app starts on the login page; saved credentials log in by themselves
    @Test
    public void startShowsTheLoginPageAndSavedCredentialsLogIn() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The light status-bar flag is tested by bitmask, because other visibility flags may be
        // set as well.
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(0, ((ViewPager) a.findViewById(R.id.login_pager)).getCurrentItem());
        assertEquals("", ((EditText) a.findViewById(R.id.edit_user)).getText().toString());
        // With empty preferences, three seconds of looper time pass and no activity starts, so
        // nothing logs in without saved credentials.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(a).getNextStartedActivity());

        // commit writes synchronously, so the values are in place before the next activity reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("Appinfo", Context.MODE_PRIVATE).edit()
                .putString("name", "李娜").putString("pwd", "disp1234").putString("phone", "13800000002").commit();
        final LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, because a lambda may
        // only capture effectively final locals.
        waitFor(() -> (started[0] = shadowOf(b).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        // pri_ch was not among the saved values, so it must come from the server's login reply.
        assertEquals("车辆调派员", b.getSharedPreferences("Appinfo", Context.MODE_PRIVATE).getString("pri_ch", ""));
        assertTrue(b.isFinishing());
    }

    // 2. phone and password log in: the reply fills the statics and "Appinfo", the home page opens
    @Test
    public void loginWithPhoneAndPasswordOpensTheHomePage() throws Exception {
        // These fields are static and can still hold values from an earlier test in the same
        // process, so they are cleared first.
        loginFragment.uname = loginFragment.privilege = loginFragment.pri_ch = "";
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(a, "13800000003", "driver123");
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("张伟", loginFragment.uname);
        assertEquals("driver", loginFragment.privilege);
        assertEquals("驾驶员", loginFragment.pri_ch);
        assertEquals("车辆管理科", a.getSharedPreferences("Appinfo", Context.MODE_PRIVATE).getString("dept", ""));
        // The employee id is stored in the preferences as text.
        assertEquals("3", a.getSharedPreferences("Appinfo", Context.MODE_PRIVATE).getString("id", ""));
    }

    // an empty field stops at the toast; a wrong password shows the server's error and the input comes back
    @Test
    public void loginChecksTheFieldsAndShowsTheServersRefusal() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(a, "13800000003", "");
        assertEquals("用户名或密码不能为空！", ShadowToast.getTextOfLatestToast());
        // The same toast is shown again, so it is the count, now 2, that proves the second empty
        // case was caught.
        login(a, "", "driver123");
        assertEquals(2, ShadowToast.shownToastCount());
        // The name field is still visible after a local check, which shows that no request
        // started.
        assertEquals(View.VISIBLE, a.findViewById(R.id.input_layout_name).getVisibility());

        login(a, "13800000003", "wrong123");
        // Once a request starts, the name field is hidden at once, before the server answers.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.input_layout_name).getVisibility());
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Three seconds of looper time let the screen bring both inputs back after the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, a.findViewById(R.id.input_layout_name).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.input_layout).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static void fillRegister(LoginActivity a, String name, String pwd, String pwd2, String phone) {
        ((EditText) a.findViewById(R.id.edit_regUser)).setText(name);
        ((EditText) a.findViewById(R.id.edit_PWD)).setText(pwd);
        ((EditText) a.findViewById(R.id.edit_PWD2)).setText(pwd2);
        ((EditText) a.findViewById(R.id.edit_phone)).setText(phone);
    }

    private static int count(String sql, Object... params) {
        try {
            return StubServer.query(sql, params).size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void login(LoginActivity a, String phone, String pwd) {
        ((EditText) a.findViewById(R.id.edit_user)).setText(phone);
        ((EditText) a.findViewById(R.id.edit_loginpwd)).setText(pwd);
        // A click goes through the button's listener, whereas the register tests call the handler
        // directly.
        a.findViewById(R.id.btn_login).performClick();
    }

    // 3. register: the department from the GetDept list, the new employee without privilege, the dispatchers' message
    @Test
    public void registerCreatesTheEmployeeAndTellsTheDispatchers() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.login_pager);
        // Page 1 of the pager holds the registration form.
        pager.setCurrentItem(1);
        fillRegister(a, "赵敏", "secret12", "secret12", "13900000009");
        // Focusing the department field opens the picker dialog, whose list is filled from the
        // server with 4 departments.
        a.findViewById(R.id.edit_dept).requestFocus();
        final RecyclerView depts = ShadowDialog.getLatestDialog().findViewById(R.id.view_dept_select);
        waitFor(() -> depts.getAdapter().getItemCount() == 4);
        // A RecyclerView creates item views only after measure and layout, and a 1080x1920 layout
        // leaves room for all four rows, so position 3 has a view holder.
        depts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        depts.layout(0, 0, 1080, 1920);
        depts.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("技术部", ((EditText) a.findViewById(R.id.edit_dept)).getText().toString());

        a.onRegisterClicked(null);
        // A successful registration moves the pager back to page 0, the login page.
        waitFor(() -> pager.getCurrentItem() == 0);
        assertEquals("注册成功，请等待管理员分配权限", ShadowToast.getTextOfLatestToast());
        // The joins resolve the department and privilege names, and e[0] is the new employee's id,
        // used next to find the message.
        Object[] e = StubServer.query("select e.id_emp, d.name, p.name_ch, e.pwd from employee e join department d on e.dept=d.id_dept"
                + " join privileges p on e.privilege=p.id_pri where e.telphone='13900000009' and e.name='赵敏'").get(0);
        assertEquals("技术部", e[1]);
        assertEquals("空白权限", e[2]);
        assertEquals("secret12", e[3]);
        // Receiver -1 addresses the dispatchers. The message names the privilege screen and
        // carries the new id as its item.
        waitFor(() -> count("select * from msg where receiver=-1 and itmeID=? and activity=?", e[0].toString(), ModifyPrivilegeActivity.class.getName()) == 1);
        assertEquals("新用户 赵敏 注册完成，请及时为其分配权限", StubServer.query("select msg from msg").get(0)[0]);
    }

    // the registration checks in their order, then the server's refusal of a phone already registered
    @Test
    public void registerChecksEachFieldAndTheServerRefusesATakenPhone() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.login_pager);
        pager.setCurrentItem(1);
        // Each case fails one check, and the first failing check's toast is the one shown. The
        // 7-character name breaks the name rule, the 5-character second password breaks the length
        // rule, and the last case passes every check except the match of the two passwords.
        String[][] cases = {
                {"", "secret12", "secret12", "技术部", "13900000009", "姓名栏不能为空！"},
                {"Zhao", "secret12", "secret12", "技术部", "13900000009", "姓名格式不正确，只允许中文名字！"},
                {"赵敏赵敏赵敏赵", "secret12", "secret12", "技术部", "13900000009", "姓名格式不正确，只允许中文名字！"},
                {"赵敏", "", "secret12", "技术部", "13900000009", "密码不能为空！"},
                {"赵敏", "secret", "12345", "技术部", "13900000009", "密码长度应该介于6-20个字符之间！"},
                {"赵敏", "secret12", "secret12", "", "13900000009", "部门不能为空！"},
                {"赵敏", "secret12", "secret12", "技术部", "", "联系方式不能为空！"},
                {"赵敏", "secret12", "secret12", "技术部", "12012345678", "手机号码格式不正确，请重新输入！"},
                {"赵敏", "secret12", "secret13", "技术部", "13900000009", "两次输入的密码不一样！"}};
        for (String[] c : cases) {
            fillRegister(a, c[0], c[1], c[2], c[4]);
            ((EditText) a.findViewById(R.id.edit_dept)).setText(c[3]);
            a.onRegisterClicked(null);
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
        }
        // This phone already belongs to a seeded employee, so every local check passes and only
        // the server refuses it.
        fillRegister(a, "赵敏", "secret12", "secret12", "13800000004");
        ((EditText) a.findViewById(R.id.edit_dept)).setText("技术部");
        a.onRegisterClicked(null);
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the form stays on page 1, and neither an employee row nor a message
        // row is written.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(0, count("select * from employee where name='赵敏'"));
        assertEquals(0, count("select * from msg"));
    }
}
