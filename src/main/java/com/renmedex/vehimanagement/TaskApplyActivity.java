/*
 * Builds a vehicle-request form as a list of input rows, fills it from an existing request when
 * the intent carries an "Origin" id, and saves it to the server as a stored-procedure call. Each
 * row reports edits through mListener, which maps the row's ordinal back to an ItemType and copies
 * the value into the shared TaskInfo mInfo. The save button validates mInfo, formats either a
 * new-request or an edit SQL string, and sends it through ClientNetty. After a successful save, a
 * delayed runnable notifies admins and closes the screen. Turning self-drive on inserts an extra
 * driver-select row; turning it off removes that row and resets the driver value to "0".
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskApplyActivity extends AppCompatActivity {
    private Activity mContext;
    private ListView mListView;
    private TaskInfo mInfo;
    private ListItemAdapter mAdapter;
    private GetImageHelper mImageHelper = new GetImageHelper(false);
    private String mState;
    /**
     * Employee id of the chosen driver, filled asynchronously by queryDriverUserID; it keeps "1"
     * until a lookup succeeds.
     */
    private String DriverUserID = "1";
    /**
     * Last value reported by the self-drive switch; it starts empty so the first "true" or "false"
     * report counts as a change.
     */
    private String strIsSelf = "";
    /**
     * Created on the first switch to self-drive and reused afterwards; its text is cleared
     * whenever self-drive is turned off.
     */
    private InputItem driver_self_item;

    /**
     * Kept as fields so the listener can reach their views: the phone row is filled when a user is
     * picked, and the department row's text is restored when a change is cancelled.
     */
    private InputItem phone_item;
    private InputItem cost_dept_item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_apply);
        mContext = this;
        Notification.setReulstCallBack(null);
        SoftHideKeyBoardUtil.assistActivity(this);
        mInfo=new TaskInfo(this);

        mListView=(ListView)findViewById(R.id.task_apply_list);
        mAdapter=new ListItemAdapter(mContext,R.layout.list_item,"",mListener,mImageHelper);
        mListView.setAdapter(mAdapter);
        // With an "Origin" extra, the rows are built only after the existing request has loaded,
        // so they open showing its values; otherwise they are built at once from the fresh
        // TaskInfo.
        if (getIntent().getStringExtra("Origin")!=null) {
            mInfo.setFieldID(getIntent().getStringExtra("Origin"));
            mInfo.getDateFromServer(null, new Handler(), new Runnable() {
                @Override
                public void run() {
                    InitAdapter();
                }
            });
        }else {
            InitAdapter();
        }
    }

    /**
     * Rows are added in a fixed order, and most carry an ItemType ordinal that the listener uses
     * to decide which field changed. Getters are tested with isEmpty, so they must return non-null
     * strings; an empty value becomes null so the row starts blank.
     */
    private void InitAdapter() {
        mAdapter.add(new InputItem(InputItem.ItemType.Show,"申请人",true,null,mInfo.getUser(), ItemType.Employee.ordinal()));
        mAdapter.add(new InputItem(InputItem.ItemType.AutoComplete,"用车人",true,null,"exec enumUsers "+ loginFragment.id,
                ItemType.SUser.ordinal(),mInfo.getSuser().isEmpty()?null:mInfo.getSuser()));

        phone_item=new InputItem(InputItem.ItemType.AutoComplete,"用车人电话",true,null,"text",
                ItemType.Phone.ordinal(),mInfo.getPhone().isEmpty()?null:mInfo.getPhone());
        mAdapter.add(phone_item);
        cost_dept_item=new InputItem(InputItem.ItemType.Select,"用车部门",false,null,"select name,id_dept from department where del=0 order by n_order",
                ItemType.Cost_Dept.ordinal(),mInfo.getDept_name().isEmpty() ? null : mInfo.getDept_name());
        // The row's data id falls back to "-1" when mInfo holds no department id.
        cost_dept_item.setDataID(mInfo.getCost_dept().isEmpty() ? "-1" : mInfo.getCost_dept());
        mAdapter.add(cost_dept_item);
        mAdapter.add(new InputItem(InputItem.ItemType.DateTime,"用车时间",true,null,null,
                ItemType.DateTime.ordinal(),mInfo.getTime().isEmpty()?null:mInfo.getTime()));
        mAdapter.add(new InputItem(InputItem.ItemType.AutoComplete,"出发地", false, null,"exec enumAddr "+ loginFragment.id,
                ItemType.Source.ordinal(),mInfo.getSource().isEmpty()?null:mInfo.getSource()));
        mAdapter.add(new InputItem(InputItem.ItemType.AutoComplete,"目的地", false, null, "exec enumAddr "+ loginFragment.id,
                ItemType.Target.ordinal(),mInfo.getTarget().isEmpty()?null:mInfo.getTarget()));
        // The switch starts "false" only when self_drive equals "0"; any other value starts it
        // "true", including an empty string, because "" compared with "0" is nonzero.
        mAdapter.add(new InputItem(InputItem.ItemType.Switch,"自驾用车:",null,
                ItemType.IsSelf.ordinal(),mInfo.getSelf_drive().compareToIgnoreCase("0")==0?"false":"true"));
        mAdapter.add(new InputItem(InputItem.ItemType.Edit,"乘员数",false,null,"num",
                ItemType.Numbers.ordinal(),mInfo.getNumbers().isEmpty()?null:mInfo.getNumbers()));
        mAdapter.add(new InputItem(InputItem.ItemType.Remark, "用车事由", false, null, "",
                ItemType.Reason.ordinal(),mInfo.getReason().isEmpty() ? null:mInfo.getReason()));
        mAdapter.add(new InputItem(InputItem.ItemType.Button,"保存",SaveListener));
        mAdapter.notifyDataSetChanged();
    }

    //转义SQL字符串常量中的单引号
    private static String escapeSql(String value){
        // Doubling each single quote keeps the value inside a quoted SQL literal, e.g. O'Neil
        // becomes O''Neil.
        return value.replace("'", "''");
    }

    //判断字符串是否为整数，用于SQL中不加引号的数值参数
    private static boolean isInteger(String value){
        // An optional minus followed by one or more digits: "12" and "-1" pass, while "", "1.5"
        // and null fail. Values placed unquoted into SQL are checked with this.
        return value != null && value.matches("-?\\d+");
    }

    private View.OnClickListener SaveListener=new View.OnClickListener(){
        @Override
        public void onClick(final View v) {
            if (checkDateForPost()) {
                v.setClickable(false);
                // An empty field id means a new request sent via taskApply; otherwise
                // editTaskApply is called with the same arguments plus the id at the end.
                if (mInfo.getFieldID().isEmpty()) {
                    // Quoted placeholders receive escaped strings. Unquoted ones take the user id,
                    // passenger count, department and self-drive values, all checked as integers
                    // in checkDateForPost, and the constant "0" as the eleventh argument.
                    String mSql = "exec taskApply '%s',%s,'%s','%s',%s,'%s',%s,'%s','%s',%s,%s";
                    mSql = String.format(mSql, escapeSql(mInfo.getTime()), mInfo.getUserID(), escapeSql(mInfo.getSource()),
                            escapeSql(mInfo.getTarget()), mInfo.getNumbers(), escapeSql(mInfo.getReason()), mInfo.getCost_dept(),
                            escapeSql(mInfo.getSuser()), escapeSql(mInfo.getPhone()), mInfo.getSelf_drive(), "0");
                    sendResultToServer(mSql, v, new Runnable() {
                        @Override
                        public void run() {
                            // The save call returns no new id here, so the newest task of this
                            // user is queried to reference in the notification; finish runs
                            // without waiting for that query.
                            queryAddedTaskAndNotify();
                            finish();
                        }
                    });
                } else {
                    String mSql = "exec editTaskApply '%s',%s,'%s','%s',%s,'%s',%s,'%s','%s',%s,%s,%s";
                    mSql = String.format(mSql, escapeSql(mInfo.getTime()), mInfo.getUserID(), escapeSql(mInfo.getSource()),
                            escapeSql(mInfo.getTarget()), mInfo.getNumbers(), escapeSql(mInfo.getReason()), mInfo.getCost_dept(),
                            escapeSql(mInfo.getSuser()), escapeSql(mInfo.getPhone()), mInfo.getSelf_drive(), "0", mInfo.getFieldID());
                    sendResultToServer(mSql, v, new Runnable() {
                        @Override
                        public void run() {
                            // On edit the existing field id is already known, so admins are
                            // notified directly with the updated user, phone, time and remark.
                            Notification.NotifyToAdmin("用户 " + mInfo.getUser() + "修改了派车申请内容,点击查看详情！",
                                    mInfo.getFieldID(), "task", mInfo.getUser() + "  修改了申请用车人:" + mInfo.getSuser() + "\r\t电话:" + mInfo.getPhone() + "\r\n用车时间:" + mInfo.getTime() + "\r\n备注:" + mInfo.getReason());
                            finish();
                        }
                    });
                }
            }
        }
    };
    /**
     * The view stays unclickable while the query is pending and is re-enabled in the callback
     * after success or failure. On success the follow-up runnable is posted 1000 ms later; on
     * failure it never runs.
     */
    public final void sendResultToServer(String sql, final View v,final Runnable runnable){
        v.setClickable(false);
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean bState, JSONObject value) {
                if(bState){
                    showMsg("保存完成");
                    new Handler().postDelayed(runnable,1000);
                }else{
                    showMsg("保存失败");
                }
                v.setClickable(true);
            }
        });
    }
    private void queryAddedTaskAndNotify(){
        // Picks the highest id_task whose nuser is this user id, which relies on the new request
        // having the largest id for that user.
        String sql="select top 1 id_task from task where nuser="+mInfo.getUserID()+" order by id_task desc";
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean bState, JSONObject value) {
                if(bState){
                    try {
                        // Reads column "0" of "row0" in the result. On a JSONException the error
                        // is logged and no notification is sent.
                        String sID=value.getJSONObject("row0").getString("0");
                        Notification.NotifyToAdmin("用户 "+mInfo.getUser()+" 申请派车，出发地："+mInfo.getSource()+".目的地："+mInfo.getTarget(),sID
                                ,"task", mInfo.getUser() +"  发出申请,"+loginFragment.phone
                                        +"\r\n用车人:" + mInfo.getSuser() + "  电话:" + mInfo.getPhone() + "\r\n用车时间:" + mInfo.getTime()
                                        + "\r\n乘员数: " + mInfo.getNumbers() + "\r\n备注:\r\n" + mInfo.getReason());

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    //检查数据有效性，如空值作出提示
    private boolean checkDateForPost() {
        if(mInfo.getUser().isEmpty()||mInfo.getUserID().isEmpty()){
            showMsg("用车申请人不能为空！");
            return false;
        }
        if(mInfo.getSuser().isEmpty()||mInfo.getPhone().isEmpty()){
            showMsg("用车人及用车人联系方式不能为空");
            return false;
        }
        if(mInfo.getTime().isEmpty()){
            showMsg("用车时间不能为空！");
            return false;
        }
        if(mInfo.getSource().isEmpty()){
            showMsg("出发地不能为空！");
            return false;
        }
        if(mInfo.getTarget().isEmpty()){
            showMsg("目的地不能为空！");
            return false;
        }
        if(mInfo.getNumbers().isEmpty()){
            showMsg("成员数不能为空！");
            return false;
        }
        if(!isInteger(mInfo.getNumbers())){
            showMsg("乘员数必须为数字！");
            return false;
        }
        // These values go unquoted into the SQL, so each must be an integer. The field id is
        // checked only when it is non-empty, that is, when editing.
        if(!isInteger(mInfo.getUserID())||!isInteger(mInfo.getCost_dept())||!isInteger(mInfo.getSelf_drive())
                ||(!mInfo.getFieldID().isEmpty()&&!isInteger(mInfo.getFieldID()))){
            showMsg("申请数据无效！");
            return false;
        }
        // With the switch on, self_drive still at "0" means no driver was chosen in the inserted
        // row.
        if (strIsSelf.compareToIgnoreCase("true") == 0) {
            if (mInfo.getSelf_drive().compareToIgnoreCase("0") == 0) {
                showMsg("请选择自驾人！");
                return false;
            }
        }

        return true;
    }
    void showMsg(String s){
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Non-integer ids return without querying. The result is written to DriverUserID later, from
     * the query callback.
     */
    void queryDriverUserID(String DriverID){
        if(!isInteger(DriverID)){
            return;
        }
        String sql="select employee_id from drivers_info where id_driver="+DriverID;
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean bState, JSONObject result) {
                if(bState){
                    try{
                        DriverUserID=result.getJSONObject("row0").getString("0");
                    }catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    public void onBackClicked(View v) {
        finish();
    }
    /**
     * Row ordinals come from this order, so reordering the constants changes which field each
     * existing row writes to.
     */
    public enum ItemType{
        Vehicle,DateTime,Employee,Source,Target,Reason,Driver,OutKM,BackKm,Numbers,ImageOut,
        ImageBack,Cost_Dept,SUser,Phone,IsSelf,SelfID
    }
    private ListItemAdapter.OnItemChangeListener mListener=new ListItemAdapter.OnItemChangeListener() {
        @Override
        public void onChanged(int index, final String strVaule, final String valueID) {
            // index is the ordinal the row was created with; a value outside the enum throws.
            ItemType type=ItemType.values()[index];
            switch (type){
                case Vehicle:
                    mInfo.setVehicle(strVaule);
                    mInfo.setVehicleID(""+valueID);
                    break;
                case DateTime:
                    mInfo.setTime(strVaule);
                    break;
                case Employee:
                    mInfo.setUser(strVaule);
                    mInfo.setUserID(""+valueID);
                    break;
                case Source:
                    mInfo.setSource(strVaule);
                    break;
                case Target:
                    mInfo.setTarget(strVaule);
                    break;
                case Reason:
                    mInfo.setReason(strVaule);
                    break;
                case Driver:
                    mInfo.setDirver(strVaule);
                    mInfo.setDirverID(""+valueID);
                    // valueID is passed through unchanged; the lookup skips it when it is not an
                    // integer.
                    queryDriverUserID(valueID);
                    break;
                case OutKM:
                    mInfo.setOutKM(strVaule);
                    break;
                case BackKm:
                    mInfo.setBackKM(strVaule);
                    break;
                case Numbers:
                    mInfo.setNumbers(strVaule);
                    break;
                case ImageOut:
                    mInfo.setImageOut(strVaule);
                    break;
                case ImageBack:
                    mInfo.setImageIn(strVaule);
                    break;
                case Cost_Dept:
                    // Reselecting the current department name does nothing. A different name opens
                    // a confirm dialog: confirming stores the new id and name, and cancelling
                    // writes the old name back into the row's TextView so the display matches
                    // mInfo.
                    if (mInfo.getDept_name().compareToIgnoreCase(strVaule) != 0) {
                        CommonAlertDlg.Popup(mContext, "畅行用车提醒您", "只有代他人申请派车才需要选择费用承担部门，" +
                                "您确定要指定费用承担部门么？", new Runnable() {
                                    @Override
                                    public void run() {
                                        mInfo.setCost_dept(""+valueID);
                                        mInfo.setDept_name(strVaule);
                                    }
                                }, new Runnable() {
                                            @Override
                                            public void run() {
                                                ((TextView) cost_dept_item.getContentView()).setText(mInfo.getDept_name());
                                            }
                                        }
                        );
                    }
                    break;
                case SUser:
                    mInfo.setSuser(strVaule);
                    // When valueID is not "-1", it is written into the phone row's EditText,
                    // provided that view exists.
                    if (valueID.compareTo("-1") != 0)
                    {
                        if(phone_item!=null&&phone_item.getContentView()!=null)
                            ((EditText)phone_item.getContentView()).setText(valueID);
                    }
                    break;
                case Phone:
                    mInfo.setPhone(strVaule);
                    break;
                case IsSelf:
                    // Acts only when the value differs from the last one seen, so a repeated
                    // "true" cannot insert the driver row twice.
                    if (strVaule.compareToIgnoreCase(strIsSelf)!=0){
                        if (strVaule.compareToIgnoreCase("true") == 0) {//自驾用车
                            if (driver_self_item==null) {
                                driver_self_item=new InputItem(InputItem.ItemType.Select, "自驾人", true, null,
                                        "select name,id_emp from employee where privilege=1005 and del=0", ItemType.SelfID.ordinal(),
                                        mInfo.getSelf_driverName().isEmpty() ? null : mInfo.getSelf_driverName());
                            }
                            // Position 8 is directly after the self-drive switch, the eighth row
                            // added in InitAdapter, and before the passenger count.
                            mAdapter.insert(driver_self_item,8);
                            mAdapter.notifyDataSetChanged();
                        }
                        if (strVaule.compareToIgnoreCase("false") == 0) {
                            if (driver_self_item!=null) {
                                mAdapter.remove(driver_self_item);
                                // Resetting to "0" and clearing the row's text means re-enabling
                                // self-drive starts with no driver chosen, so the check in
                                // checkDateForPost blocks saving until one is picked.
                                mInfo.setSelf_drive("0");
                                driver_self_item.setText(null);
                                mAdapter.notifyDataSetChanged();
                            }

                        }
                        strIsSelf = strVaule;
                    }
                    break;
                case SelfID:
                    // A null valueID becomes the string "null", which fails the integer check when
                    // saving.
                    mInfo.setSelf_drive(""+valueID);
                    mInfo.setSelf_driverName(strVaule);
                    break;
            }
        }
    };

}
