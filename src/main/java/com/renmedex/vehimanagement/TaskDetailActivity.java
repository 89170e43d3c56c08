/*
 * Shows one vehicle task: its processing history, a message thread and action buttons that depend
 * on the logged-in user's privilege and the task state. onCreate loads the task into mInfo, then
 * loads the history rows into ProcessAdapter, and only after both does it build the buttons,
 * refresh the message list and fill the contact list, because all three read the loaded task. A
 * message goes either to one chosen contact, shown as an "@name" prefix beside the input, or to
 * every contact in turn through the mWaiteSendID queue. Send results come back through
 * Notification's single result callback. Every screen opened from here uses request code 1001, and
 * any result for that code closes this screen.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDetailActivity extends AppCompatActivity {

    private RecyclerView mProcessView;
    private RecyclerView mMsgView;

    /**
     * True while the history list is collapsed; onFolded flips it together with the list's
     * visibility and the arrow icon.
     */
    private boolean mIsFold = false;
    /**
     * Task id from the launching intent's "id" extra; it stays empty if the extra is missing, and
     * then nothing is loaded.
     */
    private String mID="";

    private ProcessAdapter mProAdapter;
    private MsgAdapter mMsgAdapter;
    private TaskInfo mInfo;
    private Button mBtn1,mBtn2,mBtn3,mBtn4;
    private Handler mHandler;
    private Activity mContext;
    /**
     * One entry in the message contact list. The id "-1" marks the dispatcher entry, which is sent
     * with NotifyToAdmin instead of NotifyToUser.
     */
    static public class LinkMan{
        public String   id;
        public String   name;
    }
    private TextView sendPrefix;
    private EditText sendEdit;
    private LinearLayout mLinkManLayout;
    private ArrayList<LinkMan> mLinkMans=new ArrayList<LinkMan>();
    /**
     * Position in mLinkMans of the contact picked in the list, or -1 while none has been picked.
     */
    private int mCurSelect=-1;
    /**
     * Contact ids still waiting for the broadcast send. sendMsgToLinkMan takes them from the front
     * one at a time.
     */
    private ArrayList<String> mWaiteSendID=new ArrayList<>();
    /**
     * The task this one was merged into. It is set only in the "已拼车" branch of InitOperatorButton,
     * and the cancel-sharing button is wired only after it has loaded.
     */
    private   TaskInfo   mSharedInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        SoftHideKeyBoardUtil.assistActivity(this);
        // Passes null so that no send-result callback is registered when the screen opens; each
        // send path registers its own callback before it notifies.
        Notification.setReulstCallBack(null);
        mHandler=new Handler();
        mContext=this;
        mInfo=new TaskInfo(this);
        mProcessView = findViewById(R.id.process_recyclerView);
        mMsgView = findViewById(R.id.task_detail_msg_view);
        mLinkManLayout=findViewById(R.id.lkmList);
        sendEdit=findViewById(R.id.edit_send);
        sendPrefix=findViewById(R.id.text_sender_name);

        mBtn1=findViewById(R.id.task_detail_btn1);
        mBtn2=findViewById(R.id.task_detail_btn2);
        mBtn3=findViewById(R.id.task_detail_btn3);
        mBtn4=findViewById(R.id.task_detail_btn4);


        mProcessView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        mProAdapter = new ProcessAdapter();
        mProcessView.setAdapter(mProAdapter);

        mMsgView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        mMsgAdapter=new MsgAdapter(this);
        mMsgAdapter.bindToRecyclerView(mMsgView);
        if(getIntent()!=null){
            Intent intent=getIntent();
            if(intent.getStringExtra("id")!=null) {
                mID=intent.getStringExtra("id");
                mInfo.setFieldID(mID);
                // The loads are nested, task first and then history, so the buttons and contacts
                // are built only once mInfo holds the task's state, applicant and driver.
                mInfo.getDateFromServer(null,mHandler, new Runnable() {
                    @Override
                    public void run() {
                        getDatasFromServer(mID, new Runnable() {
                            @Override
                            public void run() {
                                // Runs on mHandler after the history query, and runs even when
                                // that query fails, so the buttons and contacts still appear if
                                // the history list is empty.
                                InitOperatorButton();
                                mMsgAdapter.Refresh(mID);
                                initLinkMan();

                            }
                        });
                    }
                });
            }
        }

        sendEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // When the input becomes empty, the recipient prefix is hidden and the indent is
                // removed, so a later send goes to all contacts (onSendMsg checks the prefix's
                // visibility).
                if(s.toString().isEmpty()){
                    sendPrefix.setVisibility(View.GONE);

                    sendEdit.setPadding(0,0,0,0);
                }
            }
        });
        sendEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A delete key pressed on an already empty input produces no text change, so this
                // handles that case the same way as the watcher above. Returning false lets the
                // EditText handle the key as usual.
                if(event.getKeyCode()==KeyEvent.KEYCODE_DEL || event.getKeyCode()==KeyEvent.KEYCODE_FORWARD_DEL )
                    if(sendEdit.getText().toString().isEmpty()){
                        sendPrefix.setVisibility(View.GONE);
                        sendEdit.setPadding(0,0,0,0);
                    }
                return false;
            }
        });
        sendPrefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Setting an "@name" text shows the prefix and indents the input by the prefix's
                // measured width plus 20 px. For example, a prefix measuring 48 px gives a left
                // padding of 68.
                if(!s.toString().isEmpty()){
                    if(sendPrefix.getVisibility()==View.GONE)   sendPrefix.setVisibility(View.VISIBLE);

                    // indent the input so it starts after the "@name" prefix
                    Paint paint=new Paint();
                    paint.setTextSize(sendPrefix.getTextSize());
                    paint.setStyle(Paint.Style.FILL);
                    int    lenth=(int)paint.measureText(s.toString());
                    sendEdit.setPadding(lenth+20,0,0,0);
                }
            }
        });
    }

    private void showToast(String strInfo){
        Toast.makeText(mContext,strInfo,Toast.LENGTH_LONG).show();
    }
    /**
     * Sends the typed text to the id at the front of mWaiteSendID and registers a callback that
     * calls this method again on each success until the queue is empty. It then reports once,
     * clears the input and refreshes the messages. A failure stops the chain, and the remaining
     * ids stay queued until the next onSendMsg clears the queue.
     */
    private void sendMsgToLinkMan(){
        Notification.setReulstCallBack(new Notification.OnResult() {
            @Override
            public void onRetrunBack(boolean fResult) {
                if(fResult){
                    if(mWaiteSendID.size()>0){
                        sendMsgToLinkMan();
                    }else{
                        showToast("发生成功");
                        sendEdit.setText("");
                        mMsgAdapter.Refresh(mID);

                    }
                }else{
                    showToast("发生失败");
                }
            }
        });
        // With an empty contact list the callback is registered but nothing is sent, so no result
        // arrives.
        if(mWaiteSendID.size()>0) {
            String id = mWaiteSendID.get(0);
            mWaiteSendID.remove(0);
            // The "-1" entry is the dispatcher contact, so it goes to the admin channel instead of
            // to a user id.
            if(id.compareToIgnoreCase("-1")==0){
                Notification.NotifyToAdmin(sendEdit.getText().toString(),mID,"task","");
            }else {
                Notification.NotifyToUser(id, sendEdit.getText().toString(), mID, "task", "");
            }
        }
    }

    /**
     * Shows or hides the contact picker.
     */
    public void onClickLinkMan(View view) {
        if(mLinkManLayout.getVisibility()==View.GONE) {
            mLinkManLayout.setVisibility(View.VISIBLE);
        }else{
            mLinkManLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the contact list from the loaded task. It adds a dispatcher entry unless the current
     * user is a dispatcher or admin, then the applicant unless that id is empty or belongs to the
     * current user, then the driver under the same rule. Call it only once per load, because it
     * appends to mLinkMans instead of replacing it.
     */
    private void initLinkMan(){
        if(loginFragment.privilege.compareToIgnoreCase("dispatcher")!=0&&
            loginFragment.privilege.compareToIgnoreCase("admin")!=0){
            LinkMan lk=new LinkMan();
            lk.id="-1";
            lk.name = "调派员";
            mLinkMans.add(lk);
        }
        if(!mInfo.getUserID().isEmpty()&&mInfo.getUserID().compareToIgnoreCase(loginFragment.id)!=0) {
            LinkMan lk = new LinkMan();
            lk.id=mInfo.getUserID();
            lk.name = mInfo.getUser();
            mLinkMans.add(lk);
        }
        // The emptiness test reads getDirverID, while the self test and the stored id use
        // driverUserID.
        if(!mInfo.getDirverID().isEmpty()&&mInfo.driverUserID.compareToIgnoreCase(loginFragment.id)!=0) {
            LinkMan lk=new LinkMan();
            lk.id=mInfo.driverUserID;
            lk.name=mInfo.getDirver();
            mLinkMans.add(lk);
        }
        ListView view=(ListView)findViewById(R.id.lkman_list);
        ArrayAdapter<LinkMan> arrayAdapter=new ArrayAdapter<LinkMan>(this,android.R.layout.simple_list_item_1){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView==null){
                    convertView=mContext.getLayoutInflater().inflate(android.R.layout.simple_list_item_1,parent,false);
                }
                TextView textView=convertView.findViewById(android.R.id.text1);
                textView.setTextSize(15);
                LinkMan lk=getItem(position);
                textView.setText(lk.name);
                return convertView;
            }
        };
        // The adapter is filled in mLinkMans order, so a clicked position indexes mLinkMans
        // directly.
        arrayAdapter.addAll(mLinkMans);
        view.setAdapter(arrayAdapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinkMan man=mLinkMans.get(position);
                // Setting the prefix text triggers the prefix watcher, which makes it visible and
                // indents the input.
                sendPrefix.setText("@"+man.name);
                mLinkManLayout.setVisibility(View.GONE);
                mCurSelect=position;
            }
        });
    }
    /**
     * A visible prefix means a single contact was picked, so only that contact is notified.
     * Otherwise the whole contact list is queued and sent one by one.
     */
    public void onSendMsg(View view){

        if(sendPrefix.getVisibility()==View.VISIBLE ){
            if(mCurSelect!=-1){
                Notification.setReulstCallBack(mSendListener);
                LinkMan lk = mLinkMans.get(mCurSelect);
                String id=lk.id;
                if(id.compareToIgnoreCase("-1")==0){
                    Notification.NotifyToAdmin(sendEdit.getText().toString(),mID,"task","");
                }else {
                    Notification.NotifyToUser(id, sendEdit.getText().toString(), mID, "task", "");
                }
            }
        }else{
            // no recipient chosen: send to every contact in turn
            mWaiteSendID.clear();
            for(LinkMan lk:mLinkMans){
                mWaiteSendID.add(lk.id);
            }
         sendMsgToLinkMan();
        }
    }

    /**
     * Result handler for single-contact sends. Clearing the input hides the prefix through the
     * input's watcher, so the prefix text is saved and set again, which shows it again and keeps
     * the same recipient for the next message.
     */
    private  Notification.OnResult mSendListener=new Notification.OnResult() {
        @Override
        public void onRetrunBack(boolean fResult) {
            if (fResult) {
                Toast.makeText(mContext, "发送成功", Toast.LENGTH_LONG).show();
                String strSender=sendPrefix.getText().toString();
                sendEdit.setText("");
                sendPrefix.setText(strSender);
                mMsgAdapter.Refresh(mID);
            } else {
                Toast.makeText(mContext, "发送失败", Toast.LENGTH_LONG).show();
            }
        }

    };
    /**
     * Lets the applicant edit the request. TaskApplyActivity is opened with the task as "Origin"
     * and state 0.
     */
    private View.OnClickListener userModify=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(mContext,TaskApplyActivity.class);
            intent.putExtra("Origin",mID);
            intent.putExtra("state",0);
            startActivityForResult(intent,1001);
        }
    };
    /**
     * Asks for confirmation, sets the task state to 2 on the server and, on success, notifies the
     * admin and closes the screen.
     */
    private View.OnClickListener userCancel= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CommonAlertDlg.Popup(mContext, "提示！", "您确定要取消该申请么？", new Runnable() {
                @Override
                public void run() {
                    ClientNetty.VehicleCommonQuery("exec editTaskState 2," + mID, new ClientNetty.CommonQueryResult() {
                        @Override
                        public void onResult(boolean fResult, JSONObject jObject) {
                            if(fResult) {
                                Toast.makeText(mContext, "已驳回该申请", Toast.LENGTH_LONG).show();
                                Notification.NotifyToAdmin( "用户 "+loginFragment.uname+" 取消了派车申请",mID,"task","" +loginFragment.uname+" 取消了申请");
                                mContext.finish();
                            }else{
                                Toast.makeText(mContext, "驳回操作失败",Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }
    };
    /**
     * Opens the dispatch screen in Dispatch mode with state 3 to assign a vehicle to this request.
     */
    private View.OnClickListener OnDispatch=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(mContext,TaskDispatchActivity.class);
            intent.putExtra("mode", TaskDispatchActivity.MODE.Dispatch.ordinal());
            intent.putExtra("Origin",mID);
            intent.putExtra("state",3);
            mContext.startActivityForResult(intent,1001);
        }
    };
    /**
     * After confirmation, sets the task state to 1 and notifies the applicant before closing.
     */
    private View.OnClickListener OnReject=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CommonAlertDlg.Popup(mContext, "提示！", "您确定要驳回该申请么？", new Runnable() {
                @Override
                public void run() {
                    ClientNetty.VehicleCommonQuery("exec editTaskState 1,"+mID,new ClientNetty.CommonQueryResult() {
                        @Override
                        public void onResult(boolean fResult, JSONObject jObject) {
                            if(fResult) {
                                Toast.makeText(mContext, "已驳回该申请", Toast.LENGTH_LONG).show();
                                String txt = "管理员 " + loginFragment.uname + " 驳回了您的派车申请";
                                Notification.NotifyToUser(mInfo.getUserID(),txt, mID, "task",loginFragment.uname+"驳回了申请");
                                mContext.finish();
                            }else{
                                Toast.makeText(mContext, "驳回操作失败",Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }
    };
    /**
     * Reopens the dispatch screen with "Modify" set to true to change an existing assignment.
     */
    private View.OnClickListener OnAdminModify=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(mContext,TaskDispatchActivity.class);
            intent.putExtra("mode", TaskDispatchActivity.MODE.Dispatch.ordinal());
            intent.putExtra("Origin",mID);
            intent.putExtra("Modify",true);
            mContext.startActivityForResult(intent,1001);
        }
    };
    /**
     * After confirmation, sets the task state to 2, notifies the applicant at once and the driver
     * one second later through a new main-thread Handler. The delayed post still runs after
     * finish() because the Handler holds the runnable.
     */
    private View.OnClickListener OnAdminCancel=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            CommonAlertDlg.Popup(mContext, "提示！", "您确定要取消该任务么？", new Runnable() {
                @Override
                public void run() {
                    ClientNetty.VehicleCommonQuery("exec editTaskState 2," + mID, new ClientNetty.CommonQueryResult() {
                        @Override
                        public void onResult(boolean fResult, JSONObject jObject) {
                            if(fResult) {
                                Toast.makeText(mContext, "已取消该任务", Toast.LENGTH_LONG).show();
                                final String txt = "管理员" +loginFragment.uname  +"取消了编号为"+mID+"的派车";
                                String txt2=loginFragment.uname+"取消了该申请";
                                Notification.NotifyToUser(mInfo.getUserID(),txt, mID, "task",txt2);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Notification.NotifyToUser(mInfo.driverUserID,txt, mID, "task","");
                                    }
                                },1000);
                                mContext.finish();
                            }else{
                                Toast.makeText(mContext, "取消操作失败",Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }
    };
    /**
     * Chooses labels, colours and listeners for the four buttons from the privilege, the task
     * state and the task's sharing fields. Later blocks can overwrite a button set earlier, so the
     * order of the blocks decides what is shown.
     */
    private void InitOperatorButton(){
        String  strState=mInfo.getState();
        // The applicant, with privilege "user" or "userself", may modify or cancel their own
        // request only while it is "申请中" or "被驳回".
        if((loginFragment.privilege.compareToIgnoreCase("user")==0||loginFragment.privilege.compareToIgnoreCase("userself")==0)
            &&mInfo.getUserID().compareToIgnoreCase(loginFragment.id)==0&&
                (strState.compareToIgnoreCase("申请中")==0||strState.compareToIgnoreCase("被驳回")==0)){
            mBtn1.setVisibility(View.VISIBLE);
            mBtn1.setTextColor(Color.GREEN);
            mBtn1.setText("修改申请");
            mBtn1.setOnClickListener(userModify);

            mBtn2.setVisibility(View.VISIBLE);
            mBtn2.setTextColor(Color.RED);
            mBtn2.setText("取消申请");
            mBtn2.setOnClickListener(userCancel);
        }
        if(loginFragment.privilege.compareToIgnoreCase("dispatcher")==0||loginFragment.privilege.compareToIgnoreCase("admin")==0){
            // A dispatcher or admin who is also this task's driver, matched by name, gets the
            // driver buttons. In the "已调配" state, button 2 is then replaced, even if
            // setDriverOptButton made it the shared view, and button 3 is added.
            if(mInfo.getDirver().compareToIgnoreCase(loginFragment.uname)==0) {
               setDriverOptButton();
                if (strState.compareToIgnoreCase("已调配")==0){
                    mBtn2.setVisibility(View.VISIBLE);
                    mBtn2.setTextColor(Color.GREEN);
                    mBtn2.setText("修改任务");
                    mBtn2.setOnClickListener(OnAdminModify);
                    mBtn3.setVisibility(View.VISIBLE);
                    mBtn3.setTextColor(Color.RED);
                    mBtn3.setText("取消任务");
                    mBtn3.setOnClickListener(OnAdminCancel);
                }
            }else {
                if(strState.compareToIgnoreCase("申请中")==0){
                    mBtn1.setVisibility(View.VISIBLE);
                    mBtn1.setTextColor(Color.GREEN);
                    mBtn1.setText("调派车辆");
                    mBtn1.setOnClickListener(OnDispatch);
                    // Carpooling is offered only to a task that neither points to a target nor has
                    // sources.
                    if(mInfo.share_target.isEmpty()&&mInfo.share_source.isEmpty()){
                        mBtn2.setVisibility(View.VISIBLE);
                        mBtn2.setTextColor(Color.RED);
                        mBtn2.setText("选择拼车");
                        mBtn2.setOnClickListener(onSharingListener);
                    }


                    mBtn3.setVisibility(View.VISIBLE);
                    mBtn3.setTextColor(Color.RED);
                    mBtn3.setText("驳回申请");
                    mBtn3.setOnClickListener(OnReject);
                }
                if(strState.compareToIgnoreCase("已调配")==0){
                    mBtn1.setVisibility(View.VISIBLE);
                    mBtn1.setTextColor(Color.GREEN);
                    mBtn1.setText("修改任务");
                    mBtn1.setOnClickListener(OnAdminModify);
                    mBtn2.setVisibility(View.VISIBLE);
                    mBtn2.setTextColor(Color.RED);
                    mBtn2.setText("取消任务");
                    mBtn2.setOnClickListener(OnAdminCancel);
                }
                if(strState.compareToIgnoreCase("已拼车")==0){
                    // The cancel-sharing button is wired only after mSharedInfo has loaded, so
                    // onSharingCancel can read its id.
                    if(!mInfo.share_target.isEmpty()){
                        mSharedInfo=new TaskInfo(mContext);
                        mSharedInfo.setFieldID(mInfo.share_target);
                        mSharedInfo.getDateFromServer(mInfo.share_target,mHandler,new Runnable() {
                            @Override
                            public void run() {
                                mBtn1.setVisibility(View.VISIBLE);
                                mBtn1.setTextColor(Color.RED);
                                mBtn1.setText("取消拼车");
                                mBtn1.setOnClickListener(onSharingCancel);
                            }
                        });
                    }
                }
            }

        }

        if(loginFragment.privilege.compareToIgnoreCase("driver")==0){
            setDriverOptButton();
        }
        // Any task with sharing data gets a shared-view button on button 4, in addition to any set
        // on button 2 by setDriverOptButton.
        if( !mInfo.share_source.isEmpty() ||!mInfo.share_target.isEmpty() ){
            mBtn4.setVisibility(View.VISIBLE);
            mBtn4.setTextColor(Color.BLUE);
            mBtn4.setText("查看拼伴");
            mBtn4.setOnClickListener(onSharedView);
        }
    }

    /**
     * Shared by the "出车" and "收车" buttons. TaskOutBackActivity receives only the task id.
     */
    private View.OnClickListener onDriverOutBack=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent  intent=new Intent(mContext,TaskOutBackActivity.class);
            intent.putExtra("id",mID);
            mContext.startActivityForResult(intent,1001);
        }
    };
    private View.OnClickListener onSharingListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent  intent=new Intent(mContext,CarSharingActivity.class);
            intent.putExtra("id",mID);
            mContext.startActivityForResult(intent,1001);
        }
    };
    private View.OnClickListener onSharingCancel=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CommonAlertDlg.Popup(mContext, "提示！", "您分离拼车任务么？", new Runnable() {
                @Override
                public void run() {
                    // The placeholders are filled in order: %1 with this task's id and %2 with the
                    // target task's id.
                    String  sql="exec cancelSharing %1,%2";
                    sql=sql.replace("%1",mID);
                    sql=sql.replace("%2",mSharedInfo.getFieldID());
                    ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
                        @Override
                        public void onResult(boolean fResult, JSONObject jObject) {
                            if(fResult) {
                                Toast.makeText(mContext, "已分离该任务", Toast.LENGTH_LONG).show();
                                final String txt = "调派员" +loginFragment.uname  +"取消了该任务的拼车操作";
                                Notification.NotifyToUser(mInfo.getUserID(),txt, mID, "task",loginFragment.uname+"取消了该任务的拼车操作");
                                // The applicant of this task is notified now, and the applicant of
                                // the target task one second later, both with the same text and
                                // each under their own task id.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String  txt2="调派员" +loginFragment.uname  +"取消了与"+mInfo.getUser()+"的拼车";
                                        Notification.NotifyToUser(mSharedInfo.getUserID(),txt, mSharedInfo.getFieldID(), "task",txt2);
                                    }
                                },1000);
                                mContext.finish();
                            }else{
                                Toast.makeText(mContext, "取消操作失败",Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }
    };
    /**
     * Driver buttons: button 1 becomes "出车" in "已调配" and "收车" in "已出车". Button 2 shows the shared
     * tasks when any sharing data exists.
     */
    private void setDriverOptButton(){
        String strState=mInfo.getState();
        if(strState.compareToIgnoreCase("已调配")==0){
            mBtn1.setVisibility(View.VISIBLE);
            mBtn1.setTextColor(Color.BLUE);
            mBtn1.setText("出车");
            mBtn1.setOnClickListener(onDriverOutBack);
        }
        if(strState.compareToIgnoreCase("已出车")==0){
            mBtn1.setVisibility(View.VISIBLE);
            mBtn1.setTextColor(Color.BLUE);
            mBtn1.setText("收车");
            mBtn1.setOnClickListener(onDriverOutBack);
        }

        if( !mInfo.share_source.isEmpty() ||!mInfo.share_target.isEmpty() ){
            mBtn2.setVisibility(View.VISIBLE);
            mBtn2.setTextColor(Color.BLUE);
            mBtn2.setText("查看拼伴");
            mBtn2.setOnClickListener(onSharedView);
        }

    }
    /**
     * Opens the list of tasks sharing a trip with this one, passing an "in(...)" filter. Clicks
     * are blocked while the target task loads so repeated taps start only one load.
     */
    private View.OnClickListener onSharedView=new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            v.setClickable(false);
            if(!mInfo.share_target.isEmpty()){
                // this task was merged into another one: list the target and its other sources
                final TaskInfo  targetInfo=new TaskInfo(mContext);
                targetInfo.setFieldID(mInfo.share_target);
                targetInfo.getDateFromServer(null,mHandler, new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                        // Lists the target plus its other sources, leaving out this task. For
                        // example, target "10" with share_source "11:12" seen from task 11 gives "
                        // and tb1.id_task in(10,12)".
                        String   sharedSql = " and tb1.id_task in(";
                        sharedSql+=mInfo.share_target;
                        String [] ss=targetInfo.share_source.split(":");
                        for(String s:ss){
                            if(s.compareToIgnoreCase(mID)!=0)
                                sharedSql+=","+s;
                        }
                        sharedSql+=")";
                        Intent intent=new Intent(mContext, TaskListInfpActivity.class);
                        intent.putExtra("mode",TaskListInfpActivity.MODE.Shared.ordinal());
                        intent.putExtra("shared",sharedSql);
                        startActivity(intent);
                    }
                });
            }else{
                v.setClickable(true);
                // This task is the target, so its own colon-separated sources are listed. For
                // example, "11:12" becomes "in(11,12" after the trailing comma is cut, then ")"
                // closes it.
                String [] ss=mInfo.share_source.split(":");
                String   sharedSql = " and tb1.id_task in(";
                for(String i:ss){
                    sharedSql+=i+",";
                }
                sharedSql=sharedSql.substring(0,sharedSql.length()-1);
                sharedSql+=")";
                Intent intent=new Intent(mContext, TaskListInfpActivity.class);
                intent.putExtra("mode",TaskListInfpActivity.MODE.Shared.ordinal());
                intent.putExtra("shared",sharedSql);
                startActivity(intent);
            }

        }
    };

    /**
     * Loads the history messages of the given task that have a non-empty summary, oldest first,
     * and appends them to mProAdapter. The callback is always posted to mHandler, whether the
     * query fails or not, and so is the refresh.
     */
    private void getDatasFromServer(String id,final Runnable callback) {
        String sql="  select id_msg,sender,tb2.name,msg,itmeID,tb1.cttime,bread,summary\n" +
                "  from msg tb1,employee tb2 where tb1.sender=tb2.id_emp and type='task' and len(summary)>0 and itmeID='%1'  order by tb1.cttime asc";
        sql=sql.replace("%1",id);
        Log.e("test",sql);
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean fResult, JSONObject jObject) {
                    if(fResult){
                        try {
                            int idx=0;
                            int rows = jObject.length();
                            // the result holds "rowN" entries plus two extra keys
                            while (idx<rows-2){
                                // Columns are read by position in the SELECT order: id, sender,
                                // sender name, text, item id, time, read flag, summary.
                                JSONObject row=jObject.getJSONObject("row"+idx);
                                RecordBehavior.FilteringData(row);
                                MsgInfo info=new MsgInfo();
                                info.id=row.getString("0");
                                info.senderID=row.getString("1");
                                info.senderName=row.getString("2");
                                info.msg=row.getString("3");
                                info.taskID=row.getString("4");
                                info.time=row.getString("5");
                                info.bread=row.getString("6");
                                info.summary=row.getString("7");
                                idx++;
                                // num is the 1-based step number shown in the numbered marker,
                                // incremented before assignment so the first row gets "1".
                                info.num=""+idx;
                                mProAdapter.addData(info);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    mProAdapter.notifyDataSetChanged();
                    mHandler.post(callback);
                }
            });
    }

    /**
     * Binds each history entry to its numbered marker, summary text and time. It starts with no
     * data and is filled by getDatasFromServer.
     */
    private static class ProcessAdapter extends BaseQuickAdapter<MsgInfo, BaseViewHolder> {
        ProcessAdapter() {
            super(R.layout.process_intem, null);
        }
        @Override
        protected void convert(BaseViewHolder helper, MsgInfo item) {
            NumLabelView  numView=helper.getView(R.id.numView);
            numView.setText(item.num);
            helper.setText(R.id.process_item_text,item.summary);
            helper.setText(R.id.process_item_time,item.time);
        }
    }


    public void onBackClicked(View view) {
        finish();
    }

    /**
     * Collapses or expands the history list and swaps the arrow icon to match.
     */
    public void onFolded(View view) {
        if (mIsFold == false) {
            mProcessView.setVisibility(View.GONE);
            mIsFold = true;
            ImageView img = (ImageView)findViewById(R.id.task_detail_foldImg);
            img.setImageResource(R.drawable.scroll_down);
        } else {
            mProcessView.setVisibility(View.VISIBLE);
            mIsFold = false;
            ImageView img = (ImageView)findViewById(R.id.task_detail_foldImg);
            img.setImageResource(R.drawable.scroll_up);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every screen started here uses 1001, so a return from any of them closes this screen,
        // whatever the result code.
        if(requestCode == 1001)
            finish();
    }

    /**
     * Opens the generic detail page with a query whose column aliases are shown as field labels.
     * The query is passed both as the "sql" extra and inside a BehaviorTask keyed on "id_task".
     */
    public void onDetailImageClicked(View view){

        Intent  intent=new Intent();
        intent.setClass(mContext, DetailsPageActivity.class);
        intent.putExtra("title","记录详情");
        String detailSql = "  select id_task as '任务编号:',TB4.name as '状态        :',filingDate as '用车时间:',rec_addr as '出发地    :',target_add as '目的地    :',persons as '乘员数    :',TB6.name as '申请人',TB6.telphone as '申请人电话',TB1.suser as '用车人',TB1.phone as '用车人电话',tb7.name as '用车部门',reason as '用车事由：',TB2.license_tag as '已派车辆:',TB5.name as '司机        :',TB5.telphone as '司机电话:',dispatcher as '创建人    :',outtime as '出车时间',backtime as '收车时间',outKM as '出车里程',backKM as '收车里程'\n" +
                "  from task as TB1,vehicle_info as TB2,drivers_info as TB3,task_state as TB4,employee as TB5,employee as TB6,department tb7\n" +
                "  where TB1.cost_dept=tb7.id_dept and TB1.vehicle = TB2.id_vehicle and TB1.dirver=TB3.id_driver and TB4.id_t_s=TB1.states  and TB3.employee_id=TB5.id_emp and TB1.nuser=TB6.id_emp and  id_task=1234567890123";
        // The numeric placeholder at the end of the WHERE clause is replaced with the task id.
        detailSql = detailSql.replace("1234567890123",mID);
        intent.putExtra("behavior",new BehaviorTask(detailSql,"id_task"));
        intent.putExtra("sql",detailSql);
        mContext.startActivity(intent);
    }
}
