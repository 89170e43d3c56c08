/*
 * Restores the logged-in user's details from the Appinfo preferences into the static fields of
 * loginFragment. When started with an ext extra, it hands that payload to MyReceiver.handerExtras
 * and closes itself.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.renmedex.vehimanagement.jpush.MyReceiver;

public class TransparencyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);

        setContentView(R.layout.activity_transparency);

        SharedPreferences sp = getSharedPreferences("Appinfo", Context.MODE_PRIVATE);

        // Missing keys become empty strings, so later code sees "" rather than null.
        loginFragment.uname = sp.getString("name", "");
        loginFragment.dept = sp.getString("dept",  "");
        loginFragment.pwd = sp.getString("pwd", "");
        loginFragment.privilege =  sp.getString("privilege", "");
        loginFragment.phone = sp.getString("phone",  "");
        loginFragment.id = sp.getString("id",  ""); // id
        loginFragment.head = sp.getString("head",  ""); // head
        loginFragment.pri_ch = sp.getString("pri_ch",  ""); // pri_ch
        loginFragment.dept_id = sp.getString("dept_id",  ""); // dept_id

        // 从任务通知进入页面
        if(getIntent() != null && getIntent().getStringExtra("ext") != null) {
            // The ext text is rewrapped under the extra key in a fresh Bundle, so handerExtras
            // receives it in the Bundle shape it takes.
            Bundle bundle = new Bundle();
            bundle.putString("cn.jpush.android.EXTRA", getIntent().getStringExtra("ext"));
            MyReceiver.handerExtras(bundle, this);
            finish();
        }
    }
}
