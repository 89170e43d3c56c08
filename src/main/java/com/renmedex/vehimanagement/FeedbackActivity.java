/*
 * Collects a feedback message, a contact phone and a type chosen from a radio group, checks them,
 * and stores them with one insert statement sent through ClientNetty. On success it shows a
 * thank-you toast and closes two seconds later; on failure it shows an error and stays open so the
 * user can submit again.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    private Context mContext;

    private RadioGroup mTypeGroup;
    private EditText mEditContent,mEditPhone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mContext=this;
        mTypeGroup=(RadioGroup)findViewById(R.id.feedback_rarioGroup);
        mEditContent=(EditText)findViewById(R.id.feedback_edit_content);
        mEditPhone=(EditText)findViewById(R.id.feedback_edit_phone);
    }

    public void onBackClicked(View view) {
        finish();
    }
    private void showToast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    }

    public void OnBtnCommitCilced(View view) {
        // Created on the UI thread before the query, so the delayed finish is posted back to that
        // thread.
        final Handler handler=new Handler();
        if(checkControlDatas()){
            // %1 is the id saved in the "Appinfo" preferences, or "0" if none is saved. %2 is the
            // checked button's index among the group's children, e.g. the third button gives 2.
            // Content and phone have each ' doubled inside their quoted slots, and GETDATE() lets
            // the database set the timestamp.
            String tmp="insert into suggest (guest,sg_type,content,phone,crtime) " +
                    "values(%1,%2,'%3','%4',GETDATE())".
                    replace("%1",getSharedPreferences("Appinfo",MODE_PRIVATE).
                            getString("id","0")).
                    replace("%2",mTypeGroup.indexOfChild(findViewById(mTypeGroup.getCheckedRadioButtonId()))+"").
                    replace("%3",mEditContent.getText().toString().replace("'", "''")).
                    replace("%4",mEditPhone.getText().toString().replace("'", "''"));
            ClientNetty.VehicleCommonQuery(tmp, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean isSuccess, JSONObject jresult) {
                    if (isSuccess){
                        showToast("提交成功，感谢您的宝贵意见");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((Activity)mContext).finish();
                            }
                        },2000);
                    } else {
                        showToast("提交过程中发生错误，请重新尝试提交");
                    }
                }
            });
        }
    }

    private boolean checkControlDatas(){
        // Phone is checked before content, and the first empty or short field gets a message and
        // focus; content needs at least 10 characters, so a 9-character note is rejected.
        if(mEditPhone.getText().toString().isEmpty()){
            TransparentProgressDialog.showInfoMessage(this,"请输入您的联系方式");
            mEditPhone.requestFocus();
            return false;
        }
        if(mEditContent.getText().toString().isEmpty()){
            TransparentProgressDialog.showInfoMessage(this,"请留下您的宝贵意见和建议吧");
            mEditContent.requestFocus();
            return false;
        }else if(mEditContent.getText().toString().length()<10){
            TransparentProgressDialog.showInfoMessage(this,"你的意见和建议太短了");
            mEditContent.requestFocus();
            return false;
        }else
            return true;
    }
}
