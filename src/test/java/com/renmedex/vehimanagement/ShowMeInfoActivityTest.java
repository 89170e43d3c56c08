/*
 * Drives the personal details screen the way a user would, logged in as seeded employee 4. It
 * opens the edit dialogs, types values, presses OK, and then checks three things: the employee row
 * on the stub server, the "Appinfo" preferences, and the text on screen. The first test walks the
 * successful path, including a head image picked from the album. The second test feeds invalid
 * input and checks both the refusal toasts and that the row kept its seeded values.
 */
package com.renmedex.vehimanagement;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ShowMeInfoActivityTest extends ServerTest {

    // 8. my details: head image, name, phone and password saved on the server and in "Appinfo"; dept and privilege only hint
    @Test
    public void detailsAreSavedOnTheServerAndInTheSettings() throws Exception {
        // USER is id 4, the same employee that column reads.
        loginAs(USER);
        ShowMeInfoActivity a = Robolectric.buildActivity(ShowMeInfoActivity.class).setup().get();
        SharedPreferences sp = a.getSharedPreferences("Appinfo", 0);
        assertEquals("刘洋", text(a, R.id.show_meinfo_textName));
        assertEquals("财务部", text(a, R.id.show_meinfo_textDept));
        assertEquals("普通用户", text(a, R.id.show_meinfo_textPrivilege));
        assertEquals("13800000004", text(a, R.id.show_meinfo_textTelphone));

        // With both permissions already granted, the head image menu can go straight to the album
        // pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Writes an 8 by 6 PNG into the cache directory to serve as the photo picked from the
        // album.
        File photo = new File(a.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.onSelectHeadImageClicked(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 从相册选择
        // The album pick is started for a result; handing back the file's Uri as the result data
        // plays the user choosing the photo.
        ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The upload is done once "head" is set. Its value must then equal the server's imghead
        // and name exactly one image_store row.
        waitFor(() -> !sp.getString("head", "").isEmpty());
        assertEquals(sp.getString("head", ""), column("imghead"));
        assertEquals(1, StubServer.query("select * from image_store where name=?", sp.getString("head", "")).size());

        edit(a, "name", "刘小洋", null);
        waitFor(() -> "名字更改完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("刘小洋", column("name"));
        assertEquals("刘小洋", sp.getString("name", ""));
        assertEquals("刘小洋", text(a, R.id.show_meinfo_textName));

        edit(a, "phone", "13911112222", null);
        // The phone change is awaited through the preference, not a toast.
        waitFor(() -> "13911112222".equals(sp.getString("phone", "")));
        assertEquals("13911112222", column("telphone"));
        assertEquals("13911112222", text(a, R.id.show_meinfo_textTelphone));

        // The quote in the password checks that it reaches the column exactly as typed.
        edit(a, "pwd", "new'pass", "new'pass");
        waitFor(() -> "new'pass".equals(sp.getString("pwd", "")));
        assertEquals("new'pass", column("pwd"));

        // These two clicks only show a toast, and it is asserted right away without waiting.
        a.onSelectDepTClicked(null);
        assertEquals("所属部门不允许自由变更，如需更改请联系车辆调派员！", ShadowToast.getTextOfLatestToast());
        a.onSelectPrivilegeClicked(null);
        assertEquals("请联系车辆调派员，为您更改权限！", ShadowToast.getTextOfLatestToast());
    }

    // the name (1-6 Chinese characters), the phone pattern and the password (6-20, twice the same) refuse bad input
    @Test
    public void badNamePhoneAndPasswordAreRefused() throws Exception {
        loginAs(USER);
        ShowMeInfoActivity a = Robolectric.buildActivity(ShowMeInfoActivity.class).setup().get();
        // Latin letters break the Chinese-only rule, and the seven characters below break the
        // six-character limit.
        edit(a, "name", "Liu", null);
        assertEquals("姓名格式不正确，只允许中文名字！", ShadowToast.getTextOfLatestToast());
        edit(a, "name", "刘洋刘洋刘洋刘", null);
        assertEquals("姓名格式不正确，您键入的名字太长了！", ShadowToast.getTextOfLatestToast());
        edit(a, "phone", "12012345678", null);
        assertEquals("手机号码格式不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
        // Five characters falls under the minimum of 6, and the next two entries differ.
        edit(a, "pwd", "short", "short");
        assertEquals("密码长度应该介于6-20个字符之间！", ShadowToast.getTextOfLatestToast());
        edit(a, "pwd", "newpass1", "newpass2");
        assertEquals("两次输入的密码不一样！", ShadowToast.getTextOfLatestToast());
        // The pause gives any request that was sent time to land before the row is read. The row
        // must still hold the seeded name, phone and "user1234".
        Thread.sleep(300);
        assertEquals("刘洋", column("name"));
        assertEquals("13800000004", column("telphone"));
        assertEquals("user1234", column("pwd"));
    }

    // opens the name, phone or password dialog, types the value(s) and presses OK
    private static void edit(ShowMeInfoActivity a, String what, String value, String again) {
        Dialog dlg;
        if (what.equals("pwd")) {
            // The password dialog has two fields and its own OK button, so it returns before the
            // shared name and phone path.
            a.onModityPasswordCilcked(null);
            dlg = ShadowDialog.getLatestDialog();
            ((EditText) dlg.findViewById(R.id.modify_pwd_dlg_pwd1)).setText(value);
            ((EditText) dlg.findViewById(R.id.modify_pwd_dlg_pwd2)).setText(again);
            dlg.findViewById(R.id.modify_pwd_dlg_OK).performClick();
            return;
        }
        // Name and phone use the same dialog views, so one set of ids fills either; again is
        // ignored here.
        if (what.equals("name")) a.onModityNameClicked(null);
        else a.onModityTelphoneCilcked(null);
        dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.modify_name_dlg_eidtName)).setText(value);
        dlg.findViewById(R.id.modify_name_dlg_textOK).performClick();
    }

    /**
     * An Activity overload, because ServerTest's text takes a View.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String column(String name) {
        try {
            // Reads one column of employee 4 as a string; a checked exception is rethrown
            // unchecked.
            return (String) StubServer.query("select " + name + " from employee where id_emp=4").get(0)[0];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
