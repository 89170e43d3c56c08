/*
 * Shows the signed-in employee's profile from the "Appinfo" preferences and lets the user change
 * the head image, name, phone number and password. Each edit is validated in a custom dialog and
 * then sent as an SQL update on the employee row whose id_emp is the stored "id" value. Only after
 * the server reports success is the same value written back to "Appinfo" and the on-screen text
 * refreshed, so the screen and preferences follow the server. The head image goes through
 * GetImageHelper, then an upload, then a database update, and is cached in the external cache
 * directory as head.jpg. Department and privilege cannot be edited and only show a toast.
 */
package com.renmedex.vehimanagement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class ShowMeInfoActivity extends AppCompatActivity {
    /**
     * Picks or captures images for the head photo; onActivityResult and onRequestPermissionsResult
     * pass their results on to this helper so its dialog can finish.
     */
    private GetImageHelper mImageHelper = new GetImageHelper(true);
    private ImageView mHeadImage;
    private TextView textName;
    private TextView textDept;
    private TextView textPrivelege;
    private TextView textPhone;
    private Context mContext;
    /**
     * Holds the "Appinfo" preferences, read for the keys name, dept, pri_ch, phone, id, pwd and
     * head. The edit callbacks open the same file again by name, so their writes also appear
     * through this field.
     */
    private SharedPreferences mSp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_me_info);

        mContext = this;
        // This must be set before UpdateHeadImage and initiTextControl run, because both read from
        // it.
        mSp = getSharedPreferences("Appinfo", MODE_PRIVATE);

        mHeadImage = (ImageView)findViewById(R.id.show_meinfo_image_head);
        textName = (TextView)findViewById(R.id.show_meinfo_textName);
        textDept = (TextView)findViewById(R.id.show_meinfo_textDept);
        textPrivelege = (TextView)findViewById(R.id.show_meinfo_textPrivilege);
        textPhone = (TextView)findViewById(R.id.show_meinfo_textTelphone);

        // The cached head image, if there is one, is shown at once; the server copy replaces it
        // later when the download succeeds.
        UpdateHeadImage();
        initiTextControl();
    }

    // 初始化文字显示
    private void initiTextControl() {
        // 姓名
        textName.setText(mSp.getString("name", ""));
        // 部门：
        textDept.setText(mSp.getString("dept", ""));
        // 权限：
        textPrivelege.setText(mSp.getString("pri_ch", ""));
        // 电话
        textPhone.setText(mSp.getString("phone", ""));
    }

    // 后退
    public void onShowMeinfoBackClicked(View v) {
        finish();
    }

    // 选择头像
    public void onSelectHeadImageClicked(View v) {
        // The nested callbacks run in a fixed order: image chosen, loading message shown, file
        // uploaded, and only on a successful upload the returned download path is saved to the
        // employee row. That last step closes the loading message with a success or error message.
        mImageHelper.popupGetImageDlg(this, new GetImageHelper.onTakeImageResult() {
            @Override
            public void getImageResult(final File imageFile) {
                TransparentProgressDialog.showLoadingMessage(mContext, "保存头像中....", false);
                JSonTransmitImage.UpdateImageFileToServer(imageFile, new JSonTransmitImage.onUpdateImageResult() {
                    @Override
                    public void updateResult(boolean result, final String urlDownPath) {
                        // A failed upload ends here with an error message and leaves the database
                        // and the "head" key unchanged.
                        if (result)
                            updateImageHeadInDataBase(urlDownPath, imageFile);
                        else
                            TransparentProgressDialog.showErrorMessage(mContext, "保存失败");
                    }
                });
            }
        });
    }

    // 修改自己昵称
    public void onModityNameClicked(View v) {
        // 获取屏幕尺寸
        WindowManager manager = (WindowManager) this.getSystemService(Context.
                WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // The screen width read here is used after show() to size the dialog at 70% of the screen.
        manager.getDefaultDisplay().getMetrics(outMetrics);

        // 实例化builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.modify_name_dlg, null);
        final EditText editText = (EditText) view.findViewById(R.id.modify_name_dlg_eidtName);
        TextView btOk = (TextView) view.findViewById(R.id.modify_name_dlg_textOK);
        TextView btCancel = (TextView) view.findViewById(R.id.modify_name_dlg_textCancel);

        // 将自定义布局加载到dialog上
        builder.setView(view);

        // The dialog is created from the builder before the listeners are attached, so the final
        // dlg can be captured and cancelled from inside them.
        final Dialog dlg = builder.create();

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three checks run one after another with no early return, so one input can
                // show several toasts. An empty name fails both the empty check and the pattern,
                // which needs at least one character. Any failure cancels the dialog and nothing
                // is sent.
                boolean inputValidate = true;
                if (editText.getText().toString().isEmpty()) {
                    showToast("姓名不能为空");
                    dlg.cancel();
                    inputValidate = false;
                }

                // 限制为汉字 最多6个字符
                if (!editText.getText().toString().matches("^[\\u4E00-\\u9FA5]{1,6}$")) {
                    showToast("姓名格式不正确，只允许中文名字！");
                    dlg.cancel();
                    inputValidate = false;
                }

                // Any string that passes the pattern has at most six characters, so this check
                // fires only together with the pattern failure. A seven-character name therefore
                // shows two toasts.
                if (editText.getText().toString().length() > 6) {
                    showToast("姓名格式不正确，您键入的名字太长了！");
                    dlg.cancel();
                    inputValidate = false;
                }

                if (inputValidate) {
                    // The new name is placed inside quotes in the statement. If the stored "id" is
                    // missing, the default "-1" gives the condition id_emp=-1.
                    ClientNetty.VehicleCommonQuery("update employee set name='" + editText.getText().toString() +
                            "' where id_emp=" + mSp.getString("id", "-1"), new ClientNetty.CommonQueryResult() {
                        @Override
                        public void onResult(boolean ok, JSONObject obj) {
                            if (ok) {
                                showToast("名字更改完成");
                                // 保存本地存储中
                                SharedPreferences.Editor edit = ShowMeInfoActivity.this.getSharedPreferences("Appinfo", MODE_PRIVATE).edit();
                                edit.putString("name", editText.getText().toString());
                                edit.commit();
                                textName.setText(editText.getText().toString());
                                dlg.cancel();
                            }
                            else {
                                showToast("名字更改失败");
                                dlg.cancel();
                            }
                        }
                    });
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });

        // 在windows中居中
        Window dialogWindow = dlg.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;

        // 显示窗体
        dlg.show();

        // 设置Dialog的宽度
        lp = dialogWindow.getAttributes();
        // Integer division truncates before the multiply: a width of 1080 gives 108 * 7 = 756
        // pixels, and 1085 also gives 756. The width is set on attributes read again from the
        // window after show().
        lp.width = (outMetrics.widthPixels / 10) * 7;
        dialogWindow.setAttributes(lp);
    }

    // 部门切换
    public void onSelectDepTClicked(View v) {
        showToast("所属部门不允许自由变更，如需更改请联系车辆调派员！");
    }

    // 权限切换
    public void onSelectPrivilegeClicked(View v) {
        showToast("请联系车辆调派员，为您更改权限！");
    }

    // 修改电话
    public void onModityTelphoneCilcked(View v) {
        // 获取屏幕尺寸
        WindowManager manager = (WindowManager) this.getSystemService(Context.
                WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);

        // 实例化builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        // The name dialog layout is reused here; the numeric input type and the new title turn it
        // into a phone number prompt.
        final View view = inflater.inflate(R.layout.modify_name_dlg, null);
        final EditText editText = (EditText) view.findViewById(R.id.modify_name_dlg_eidtName);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView btOk = (TextView) view.findViewById(R.id.modify_name_dlg_textOK);
        TextView btCancel = (TextView) view.findViewById(R.id.modify_name_dlg_textCancel);
        TextView title = (TextView)view.findViewById(R.id.modify_name_dlg_titile);
        title.setText("键入新号码:");

        // 将自定义布局加载到dialog上
        builder.setView(view);

        final Dialog dlg = builder.create();

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean inputValidate = true;
                // The number must be 11 digits starting with 1, with the second and third digits
                // taken from the listed pairs and then 8 more digits. For example, 13812345678
                // matches as "1", "38" and "12345678", while 12012345678 fails because no pair
                // begins with 2.
                if (!editText.getText().toString().matches("^1(?:3\\d|4[4-9]|5[0-35-9]|6[67]|7[013-8]|8\\d|9\\d)\\d{8}$")) {
                    showToast("手机号码格式不正确，请重新输入！");
                    inputValidate = false;
                    dlg.cancel();
                }

                if (inputValidate) {
                    ClientNetty.VehicleCommonQuery("update employee set telphone='" + editText.getText().toString() +
                            "' where id_emp=" + mSp.getString("id", "-1"), new ClientNetty.CommonQueryResult() {
                        @Override
                        public void onResult(boolean ok, JSONObject obj) {
                            if (ok) {
                                showToast("手机号码更改完成");
                                // 保存本地存储中
                                SharedPreferences.Editor edit = ShowMeInfoActivity.this.getSharedPreferences("Appinfo", MODE_PRIVATE).edit();
                                // The number is stored under "phone", the key initiTextControl
                                // reads when the screen opens.
                                edit.putString("phone", editText.getText().toString());
                                edit.commit();
                                textPhone.setText(editText.getText().toString());
                                dlg.cancel();
                            }
                            else {
                                showToast("手机号码更改失败");
                                dlg.cancel();
                            }
                        }
                    });
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });

        // 在windows中居中
        Window dialogWindow = dlg.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;

        // 显示窗体
        dlg.show();

        // 设置Dialog的宽度
        lp = dialogWindow.getAttributes();
        lp.width = (outMetrics.widthPixels / 10) * 7;
        dialogWindow.setAttributes(lp);
    }

    // 修改密码
    public void onModityPasswordCilcked(View v) {
        // 获取屏幕尺寸
        WindowManager manager = (WindowManager) this.getSystemService(Context.
                WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);

        // 实例化builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.modify_password_dlg, null);
        final EditText editPWD1 = (EditText) view.findViewById(R.id.modify_pwd_dlg_pwd1);
        final EditText editPWD2 = (EditText) view.findViewById(R.id.modify_pwd_dlg_pwd2);
        final TextView textTitle = (TextView)view.findViewById(R.id.modify_pwd_dlg_titile);

        // Both password fields use the same plain text input type, combined from the class and
        // variation flags.
        editPWD1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
        editPWD2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
        TextView btOk = (TextView) view.findViewById(R.id.modify_pwd_dlg_OK);
        TextView btCancel = (TextView) view.findViewById(R.id.modify_pwd_dlg_Cancel);

        // 将自定义布局加载到dialog上
        builder.setView(view);

        final Dialog dlg = builder.create();

        textTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title replaces its text with the value stored under "pwd".
                textTitle.setText("当前密码:" + mSp.getString("pwd", ""));
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These checks also run without an early return. An empty field fails both the
                // empty check and the 6 to 20 length check, so two toasts appear. A pair such as
                // "abcdef" and "abcdeg" passes the length check but fails the match check.
                boolean inputValidate = true;
                if (editPWD1.getText().toString().isEmpty() || editPWD2.getText().toString().isEmpty()) {
                    showToast("密码不能为空！");
                    inputValidate = false;
                    dlg.cancel();
                }

                if (editPWD1.getText().toString().length() < 6 || editPWD1.getText().toString().length() > 20
                        || editPWD2.getText().toString().length() < 6 || editPWD2.getText().toString().length() > 20) {
                    showToast("密码长度应该介于6-20个字符之间！");
                    inputValidate = false;
                    dlg.cancel();
                }

                if (!editPWD1.getText().toString().equals(editPWD2.getText().toString())) {
                    showToast("两次输入的密码不一样！");
                    inputValidate = false;
                    dlg.cancel();
                }

                if (inputValidate) {
                    // 转义单引号，避免密码内容破坏SQL语句
                    ClientNetty.VehicleCommonQuery("update employee set pwd='" + editPWD1.getText().toString().replace("'", "''") +
                            "' where id_emp=" + mSp.getString("id", "-1"), new ClientNetty.CommonQueryResult() {
                        @Override
                        public void onResult(boolean ok, JSONObject obj) {
                            if (ok) {
                                showToast("密码码更改完成");
                                // 保存本地存储中
                                SharedPreferences.Editor edit = ShowMeInfoActivity.this.getSharedPreferences("Appinfo", MODE_PRIVATE).edit();
                                // The first field is stored here; the match check has already made
                                // it equal to the second.
                                edit.putString("pwd", editPWD1.getText().toString());
                                edit.commit();
                                dlg.cancel();
                            }
                            else {
                                showToast("密码更改失败");
                                dlg.cancel();
                            }
                        }
                    });
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });

        // 在windows中居中
        Window dialogWindow = dlg.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;

        // 显示窗体
        dlg.show();

        // 设置Dialog的宽度
        lp = dialogWindow.getAttributes();
        lp.width = (outMetrics.widthPixels / 10) * 7;
        dialogWindow.setAttributes(lp);
    }

    // 头像保存到数据库中
    private void updateImageHeadInDataBase(String urlDownPath, final File imageFile) {
        // The download path returned by the upload is both written to imghead and kept under the
        // "head" key, so UpdateHeadImage later asks the server for this same value.
        final String url = urlDownPath;
        String strSql = "update employee set imghead='" + url + "' where id_emp=" + mSp.getString("id", "-1");
        final JSONObject js = new JSONObject();
        try {
            // The statement is wrapped in a JSON object under the key "statement" and handed to
            // ClientNetty below with the VehicleCommonQuery role ordinal.
            js.put("statement", strSql);
        }
        catch (JSONException e) {}

        // The query runs on a new thread. The Handler is created on whichever thread calls this
        // method and binds to that thread's Looper. isOk and obj are members the ResultRunnable
        // provides.
        Thread t = new Thread(new ClientNetty(js, Common.Role.VehicleCommonQuery.ordinal(), new Handler(), new ClientNetty.ResultRunnable() {
            @Override
            public void run() {
                if (isOk) {
                    try {
                        // Success needs both a transport-level isOk and a true "result" field in
                        // the reply. If the "result" field is missing, only a stack trace is
                        // printed and the loading message is left without a final message.
                        boolean result = obj.getBoolean("result");
                        if (result) {
                            // The on-screen image is decoded from the local file that was
                            // uploaded, not downloaded again from the server.
                            mHeadImage.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                            SharedPreferences.Editor edit = mSp.edit();
                            edit.putString("head", url);
                            edit.commit();
                            TransparentProgressDialog.showSuccessMessage(mContext, "保存成功");
                        }
                        else
                            TransparentProgressDialog.showErrorMessage(mContext, "保存失败");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                    TransparentProgressDialog.showErrorMessage(mContext, "保存失败");
            }
        }));
        t.start();
    }

    // 更新头像
    private void UpdateHeadImage() {
        // The cache lives in the app's external cache directory; if there is no file yet, nothing
        // is shown until the download below completes.
        File file = new File(getExternalCacheDir(), "/head.jpg");
        if (file.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            mHeadImage.setImageBitmap(bmp);
        }

        final String headUrlMd5 = mSp.getString("head", "");

        // An empty "head" value means no head image was ever saved, so no download is tried and
        // any cached image stays on screen.
        if (headUrlMd5.isEmpty())
            return;

        JSonTransmitImage.GetImageFromServer(headUrlMd5, new JSonTransmitImage.onDownImageResult() {
            @Override
            public void downResult(boolean result, Bitmap bmp) {
                if (result) {
                    mHeadImage.setImageBitmap(bmp);
                    // Each successful download overwrites the cache, so the next visit shows the
                    // latest server image before its own download finishes.
                    saveCacheOfHeadImage(bmp);
                }
            }
        });
    }

    // 保存缓存
    private void saveCacheOfHeadImage(Bitmap bmp) {
        File fileHead = new File(getExternalCacheDir(), "/head.jpg");
        // Any old file is removed first so the new JPEG is written from scratch.
        if (fileHead.exists())
            fileHead.delete();

        try {
            FileOutputStream fos = new FileOutputStream(fileHead);
            // The image is written as JPEG at quality 100, the highest value the compress call
            // accepts.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showToast(String strTxt) {
        // Every validation and result message uses the long toast duration.
        Toast.makeText(this, strTxt, Toast.LENGTH_LONG).show();
    }

    // ===================================== 图片选择与权限 =============================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on so the image picker started by popupGetImageDlg can deliver its
        // chosen file to the getImageResult callback.
        mImageHelper.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions gets the result with this activity as the receiver, for permissions the
        // image helper asked for.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
