/*
 * Shows a registration form whose layout resource id arrives in the fragment arguments, and sends
 * the entered data to a server. The name, password, repeat password, department and phone fields
 * are bound when the view is created; the department is filled only through a selection dialog.
 * onClickRegister checks the fields in a fixed order, stopping at the first failure with a toast
 * and focusing that field. Only when every check passes does it build a JSON object and hand it to
 * ClientNetty on a new thread, whose callback reports through LoginActivity's toast and handler.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONException;
import org.json.JSONObject;

public class registerFragment extends Fragment {

    /**
     * Argument key for the layout resource id that onCreate reads.
     */
    public static final String RES_ID = "res_id";

    /**
     * Stays -1 when no usable id is passed, which makes onCreateView fall back to the default
     * Fragment view.
     */
    private int m_resID = -1;

    private EditText edit_user;

    private EditText edit_pwd;
    private EditText edit_pwd2;
    private EditText edit_dpt;
    private EditText edit_phone;

    private Context m_context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        m_context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getInt returns 0 for a missing key, so 0 is treated as "no layout given" and m_resID
        // keeps -1.
        if (args.getInt(RES_ID) != 0) {
            m_resID = args.getInt(RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(m_resID != -1) {

            View view = inflater.inflate(m_resID, container, false);

            edit_user = view.findViewById(R.id.edit_regUser);
            edit_pwd = view.findViewById(R.id.edit_PWD);
            edit_pwd2 = view.findViewById(R.id.edit_PWD2);
            edit_phone = view.findViewById(R.id.edit_phone);
            edit_dpt = view.findViewById(R.id.edit_dept);
            // the department is picked from a dialog, not typed
            edit_dpt.setInputType(InputType.TYPE_NULL);
            // Because typing is disabled, gaining focus is what opens the dialog; it opens again
            // each time the field regains focus.
            edit_dpt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        new SelectDialog(
                                LoginActivity.m_context,
                                "选择所在部门",
                                new SelectDialog.OnItemClickLitener() {
                                    @Override
                                    public void onItemClick(View v, int position) {
                                        // Each dialog item is cast to a RadioButton, and its label
                                        // becomes the department text.
                                        RadioButton radioButton = (RadioButton)v;
                                        edit_dpt.setText(radioButton.getText().toString());
                                    }

                                    @Override
                                    public void onItemLongClick(View v, int position) {

                                    }
                                }).show();
                    }
                }
            });

            return view;
        }


        // Reached only when no layout id was supplied; the edit fields stay unassigned in that
        // case.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    void onClickRegister(){

        if(edit_user.getText().toString().isEmpty()){
            LoginActivity.showToast("姓名栏不能为空！");
            edit_user.requestFocus();
            return;
        }

        // Accepts one to six characters in the range U+4E00 to U+9FA5, so Latin letters, digits or
        // a seven-character name fail.
        if(!edit_user.getText().toString().matches("^[\\u4E00-\\u9FA5]{1,6}$")){
            LoginActivity.showToast("姓名格式不正确，只允许中文名字！");
            edit_user.requestFocus();
            return;
        }

        if(edit_pwd.getText().toString().isEmpty()){
            LoginActivity.showToast("密码不能为空！");
            edit_pwd.requestFocus();
            return;
        }

        if(edit_pwd2.getText().toString().isEmpty()){
            LoginActivity.showToast("重复密码不能为空！");
            edit_pwd2.requestFocus();
            return;
        }

        // Both passwords must be 6 to 20 characters; focus goes to the first field even when only
        // the repeat is out of range.
        if(edit_pwd.getText().toString().length() < 6 || edit_pwd.getText().toString().length() > 20
                || edit_pwd2.getText().toString().length() < 6 || edit_pwd2.getText().toString().length() > 20){
            LoginActivity.showToast("密码长度应该介于6-20个字符之间！");
            edit_pwd.requestFocus();
            return;
        }

        if(edit_dpt.getText().toString().isEmpty()){
            LoginActivity.showToast("部门不能为空！");
            edit_dpt.requestFocus();
            return;
        }

        if(edit_phone.getText().toString().isEmpty()){
            LoginActivity.showToast("联系方式不能为空！");
            edit_phone.requestFocus();
            return;
        }else{
            // Requires 11 digits starting with 1 and an allowed second-and-third-digit prefix,
            // e.g. "13812345678" matches as 1, "38", then eight digits.
            if(!edit_phone.getText().toString().matches("^1(?:3\\d|4[4-9]|5[0-35-9]|6[67]|7[013-8]|8\\d|9\\d)\\d{8}$")){
                LoginActivity.showToast("手机号码格式不正确，请重新输入！");
                edit_phone.requestFocus();
                return;
            }
        }

        // The match between the two passwords is checked last, after the department and phone
        // checks have passed.
        if(!edit_pwd.getText().toString().equals(edit_pwd2.getText().toString())){
            LoginActivity.showToast("两次输入的密码不一样！");
            edit_pwd.requestFocus();
            return;
        }

        try{
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("user", edit_user.getText().toString());
            jsonObj.put("pwd", edit_pwd.getText().toString());
            jsonObj.put("dpt", edit_dpt.getText().toString());
            jsonObj.put("phone", edit_phone.getText().toString());
            // The request type is the ordinal of Common.Role.VehicleRegister, and the network work
            // runs on this separate thread.
            Thread clientThread = new Thread(new ClientNetty(jsonObj, Common.Role.VehicleRegister.ordinal(), LoginActivity.m_handler, new ClientNetty.ResultRunnable() {
                @Override
                public void run() {
                    // isOk selects between reading the reply in obj and showing the error text in
                    // strError.
                    if(isOk){
                        try {
                            // A missing result, name or id throws here, and the catch below shows
                            // nothing and skips the success steps.
                            boolean success = obj.getBoolean("result");
                            // The "error" text, where the reply has one, is shown whether or not
                            // registration succeeded.
                            LoginActivity.showToast(obj.optString("error"));
                            if(success){
                                Notification.NotifyUserReg(obj.getString("name"), obj.getString("id"));
                                // Sent only after a successful registration, once the notification
                                // has been posted.
                                LoginActivity.m_handler.sendEmptyMessage(1010);
                            }
                        } catch (JSONException e) {
                            ;
                        }
                    }else{
                        LoginActivity.showToast(strError);
                    }
                }
            }));
            clientThread.start();
        }catch (JSONException e){
            ;
        }
    }
}
