package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the server stand-in on loopback with a fresh database; replies reach the app on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    static final int ADMIN = 1, DISPATCHER = 2, DRIVER = 3, USER = 4, USERSELF = 5;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Measures and lays out v on a screen 1080 wide and height high, so that its rows are made and bound. */
    static <T extends View> T laidOut(T v, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, height);
        return v;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Puts a seeded employee where a login leaves him: loginFragment's statics and the preferences "Appinfo". */
    static void loginAs(int id) throws Exception {
        Object[] r = StubServer.query("select e.name, d.name, e.pwd, p.name_en, e.telphone, e.id_emp, e.imghead, p.name_ch, e.dept"
                + " from employee e join department d on e.dept=d.id_dept join privileges p on e.privilege=p.id_pri where e.id_emp=?", id).get(0);
        String[] keys = {"name", "dept", "pwd", "privilege", "phone", "id", "head", "pri_ch", "dept_id"};
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("Appinfo", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keys.length; i++) {
            editor.putString(keys[i], r[i] == null ? "" : r[i].toString());
        }
        editor.commit();
        loginFragment.uname = String.valueOf(r[0]);
        loginFragment.dept = String.valueOf(r[1]);
        loginFragment.pwd = String.valueOf(r[2]);
        loginFragment.privilege = String.valueOf(r[3]);
        loginFragment.phone = String.valueOf(r[4]);
        loginFragment.id = String.valueOf(r[5]);
        loginFragment.head = r[6] == null ? "" : r[6].toString();
        loginFragment.pri_ch = String.valueOf(r[7]);
        loginFragment.dept_id = String.valueOf(r[8]);
    }
}
