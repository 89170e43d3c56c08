/*
 * Builds a driver registration form as a list of InputItem rows and saves it to the server as one
 * SQL statement. When the launching intent carries an "id" extra, the activity edits that driver:
 * it loads the record into mInfo asynchronously and builds pre-filled rows in the callback.
 * Otherwise it builds empty rows at once. Each row edit comes back through mListener, which copies
 * the value into mInfo, and picking an employee starts a second query that fills the department
 * and phone rows. The save button validates mInfo, sends either an addDriver procedure call or an
 * update, and closes the activity two seconds after success.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class DriverRegActivity extends AppCompatActivity {

    private ListView mListView;
    private ListItemAdapter mAdapter;

    /**
     * Id of the driver being edited, or -1 when registering a new one; both the save statement and
     * the post-save notification branch on this value.
     */
    private int oriID=-1;
    /**
     * Current form values: GetInfoByID fills them in edit mode, mListener updates them on every
     * change, and the save listener reads them to build the SQL.
     */
    private DriverInfo mInfo=new DriverInfo();
    /**
     * The photo row is built with this helper, and onActivityResult forwards results to the same
     * instance.
     */
    private GetImageHelper mImageHelper=new GetImageHelper(false);
    /**
     * Kept so the delayed runnable in sendResultToServer can finish the activity from inside
     * nested anonymous classes.
     */
    private Activity mContex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_reg);

        mContex=this;
        mListView=(ListView)findViewById(R.id.driver_reg_list);
        // The adapter gets its own GetImageHelper, separate from mImageHelper, which the photo row
        // uses.
        mAdapter=new ListItemAdapter(this, R.layout.list_item,"",mListener,
                new GetImageHelper(false));
        addDateToAdapter(mAdapter);

        mListView.setAdapter(mAdapter);
    }

    private void addDateToAdapter(ListItemAdapter adpter){

        // An "id" extra other than -1 selects edit mode; a missing extra reads as the default -1,
        // which means a new driver.
        if(getIntent().getIntExtra("id",-1)!=-1){
            oriID=getIntent().getIntExtra("id",-1);
            // Rows are built only after the record loads, so each one can start with its stored
            // value; until then the list stays empty.
            DriverInfo.GetInfoByID(oriID + "", mInfo, new DriverInfo.OnGetInfoByIDResult() {
                @Override
                public void OnResult() {
                    // Each Select row carries the query for its choices (a display column, then an
                    // id column), and its last tag argument is an ITEMS ordinal that mListener
                    // decodes.
                    InputItem item = new InputItem(InputItem.ItemType.Select, "关联", true,null,
                            "select employee.name,id_emp from employee,privileges where del=0 and " +
                                    "employee.privilege=privileges.id_pri and id_pri=1000",
                            ITEMS.EmpID.ordinal(),mInfo.getName());
                    // The stored employee id is paired with the shown name so the selection keeps
                    // its id.
                    item.setDataID(mInfo.getEmp_id());
                    mAdapter.add(item);
                    // Department and phone are read-only rows tagged -1, so they report no
                    // changes; they are held in fields so onEmpIDChanged can rewrite their text.
                    DeptItem=new InputItem(InputItem.ItemType.Show, "部门", false,null, mInfo.getDept(),-1);
                    mAdapter.add(DeptItem);
                    PhoneItem=new InputItem(InputItem.ItemType.Show, "电话", false, null,mInfo.getPhone(),-1);
                    mAdapter.add(PhoneItem);

                    mAdapter.add(new InputItem(InputItem.ItemType.Sex, "性别",false, null,"", ITEMS.Sex.ordinal(),
                            mInfo.getSex()));

                    mAdapter.add(new InputItem(InputItem.ItemType.Edit, "身份证", false,null,"num", ITEMS.Card.ordinal(),
                            mInfo.getIdCard()));
                    mAdapter.add(new InputItem(InputItem.ItemType.Divider, null,false,null,"30",-1));
                    mAdapter.add(new InputItem(InputItem.ItemType.Time,"领证日期", false,null, null, ITEMS.LicDate.ordinal(),
                            mInfo.getLicDate()));
                    mAdapter.add(new InputItem(InputItem.ItemType.Edit, "驾照编号", false,null,"text", ITEMS.LicCode.ordinal(),
                            mInfo.getLicCode()));


                    InputItem item2=new InputItem(InputItem.ItemType.Select, "驾照类型", true,null,
                            "select name,id_vlt from vehicle_license_type", ITEMS.LicType.ordinal(),mInfo.getLicType());
                    item2.setDataID(mInfo.getLicTypeID());
                    mAdapter.add(item2);

                    mAdapter.add(new InputItem(InputItem.ItemType.Divider, null,false,null,"30",-1));
                    InputItem item1=new InputItem(InputItem.ItemType.Select, "默认车辆", true,null,
                            "select license_tag,id_vehicle from vehicle_info  where del=0", ITEMS.Vehi.ordinal(),mInfo.getVehi());
                    item1.setDataID(mInfo.getVehi_ID());
                    mAdapter.add(item1);

                    mAdapter.add(new InputItem(InputItem.ItemType.Edit, "住址", false,null,"text", ITEMS.Addr.ordinal(),
                            mInfo.getAddr()));
                    mAdapter.add(new InputItem(InputItem.ItemType.Image, "照片", mImageHelper, ITEMS.Photo.ordinal(),
                            mInfo.getPhoto()));

                    mAdapter.add(new InputItem(InputItem.ItemType.Button, "保存", mSaveListener));
                    // Needed because these rows were added after onCreate had already attached the
                    // adapter to the list.
                    mAdapter.notifyDataSetChanged();
                }
            });

        }else {
            // Same rows as in edit mode but without stored values; department, phone and sex still
            // take whatever mInfo holds by default.
            adpter.add(new InputItem(InputItem.ItemType.Select, "关联", true, null,
                    "select employee.name,id_emp from employee,privileges where del=0 and " +
                            "employee.privilege=privileges.id_pri and id_pri=1000", ITEMS.EmpID.ordinal()));
            DeptItem = new InputItem(InputItem.ItemType.Show, "部门", false, null, mInfo.getDept(), -1);
            adpter.add(DeptItem);
            PhoneItem = new InputItem(InputItem.ItemType.Show, "电话", false, null, mInfo.getPhone(), -1);
            adpter.add(PhoneItem);
            adpter.add(new InputItem(InputItem.ItemType.Sex, "性别", false, null, "", ITEMS.Sex.ordinal(),
                    mInfo.getSex()));

            adpter.add(new InputItem(InputItem.ItemType.Edit, "身份证", false, null, "num", ITEMS.Card.ordinal()));
            adpter.add(new InputItem(InputItem.ItemType.Divider, null, false, null, "30", -1));
            adpter.add(new InputItem(InputItem.ItemType.Time, "领证日期", false, null, null, ITEMS.LicDate.ordinal()));
            adpter.add(new InputItem(InputItem.ItemType.Edit, "驾照编号", false, null, "text", ITEMS.LicCode.ordinal()));
            adpter.add(new InputItem(InputItem.ItemType.Select, "驾照类型", true, null,
                    "select name,id_vlt from vehicle_license_type", ITEMS.LicType.ordinal()));
            adpter.add(new InputItem(InputItem.ItemType.Divider, null, false, null, "30", -1));
            adpter.add(new InputItem(InputItem.ItemType.Select, "默认车辆", true, null,
                    "select license_tag,id_vehicle from vehicle_info  where del=0", ITEMS.Vehi.ordinal()));
            adpter.add(new InputItem(InputItem.ItemType.Edit, "住址", false, null, "text", ITEMS.Addr.ordinal()));
            adpter.add(new InputItem(InputItem.ItemType.Image, "照片", mImageHelper, ITEMS.Photo.ordinal(), ""));

            adpter.add(new InputItem(InputItem.ItemType.Button, "保存", mSaveListener));
        }
    }

    /**
     * Row tags: each editable row is built with one constant's ordinal, and mListener maps that
     * number back with values().
     */
    private enum ITEMS{
        EmpID,
        Sex,
        Card,
        LicDate,
        LicCode,
        LicType,
        Addr,
        Photo,
        Vehi,
        Task,
    }

    /**
     * Held as fields so the employee query callback can update their views after the rows exist.
     */
    InputItem DeptItem,PhoneItem;
    private ListItemAdapter.OnItemChangeListener mListener=new ListItemAdapter.OnItemChangeListener() {
        @Override
        public void onChanged(int position, String contentValue, String dataID) {
            // position is used as an ITEMS ordinal, not a list index; a row tagged -1 reaching
            // this line would throw ArrayIndexOutOfBoundsException.
            switch (ITEMS.values()[position]){
                case EmpID:
                    // Concatenating with "" turns a null dataID into the text "null" rather than a
                    // null reference.
                    mInfo.setEmp_id(""+dataID);
                    mInfo.setName(contentValue);
                    // Picking an employee refreshes the department and phone rows from the server.
                    onEmpIDChanged(mInfo.getEmp_id());
                    break;
                case Sex:
                    mInfo.setSex(contentValue);
                    break;
                case Addr:
                    mInfo.setAddr(contentValue);
                    break;
                case Card:
                    mInfo.setIdCard(contentValue);
                    break;
                case LicDate:
                    mInfo.setLicDate(contentValue);
                    break;
                case LicCode:
                    mInfo.setLicCode(contentValue);
                    break;
                case LicType:
                    mInfo.setLicType(contentValue);
                    mInfo.setLicTypeID(""+dataID);
                    break;
                case Vehi:
                    mInfo.setVehi(contentValue);
                    mInfo.setVehi_ID(""+dataID);
                    break;
                case Photo:
                    mInfo.setPhoto(contentValue);
                    break;
            }
        }
    };

    private void onEmpIDChanged(String id){
        // Only row0 of the result is read: column "0" holds the department name and column "1" the
        // phone.
        ClientNetty.VehicleCommonQuery("select department.name,telphone from employee,department where employee.dept=department.id_dept and id_emp="+id, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean isSuccess, JSONObject jresult) {
                if (isSuccess) {
                    try {
                        JSONObject row = jresult.getJSONObject("row0");
                        // getContentView can return null; when it does, that row's text is left
                        // unchanged.
                        if(DeptItem.getContentView()!=null)
                            ((TextView)DeptItem.getContentView()).setText(row.getString("0"));
                        if(PhoneItem.getContentView()!=null)
                            ((TextView)PhoneItem.getContentView()).setText(row.getString("1"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void onBackClicked(View view) {
        this.setResult(1002);
        finish();
    }

    private void showToast(String msg){
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    }

    private void sendResultToServer(String sql){
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean isSuccess, JSONObject jresult) {
                if (isSuccess){
                    showToast("保存完成");
                    // Only a new registration notifies the linked employee; updates send nothing.
                    if(oriID==-1) {
                        // notify the linked employee that they were registered as a driver
                        String content ="管理员 "+ loginFragment.uname+" 将您登记为驾驶员，点击查看详情！";
                        Notification.NotifyToUser(mInfo.getEmp_id(),content,"0",LoginActivity.class);
                    }
                    // The delay keeps the long toast visible for two seconds before the activity
                    // closes.
                    Handler handler=new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mContex.finish();
                        }
                    },2000);
                }else {
                    showToast("保存失败");
                }
            }
        });
    }


    private View.OnClickListener mSaveListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A failed check has already shown its own toast, so the click simply ends.
            if(!checkInput())
                return;
            if(oriID==-1) {
                // Placeholders %1 to %9 are filled by plain text replacement. The licence code and
                // address have each ' doubled so it stays inside its quoted literal, e.g. King's
                // Rd becomes King''s Rd.
                String tmp = "exec addDriver %1,'%2','%3','%4','%5',%6,'%7','%8',%9".
                        replace("%1", mInfo.getEmp_id()).replace("%2", mInfo.getSex()).
                        replace("%3", mInfo.getIdCard()).replace("%4", mInfo.getLicDate()).
                        replace("%5", mInfo.getLicCode().replace("'", "''")).replace("%6", mInfo.getLicTypeID()).
                        replace("%7", mInfo.getAddr().replace("'", "''")).replace("%8", mInfo.getPhoto()).
                        replace("%9", mInfo.getVehi_ID());
                sendResultToServer(tmp);
            }
            else{
                String tmp = "";
                // Same substitution as the insert, and the edited driver's id is appended after
                // the where clause; e.g. oriID 7 ends the statement with id_driver=7.
                tmp = ("update drivers_info set employee_id=%1,sex='%2',id_card='%3',license_date='%4',license_code='%5'," +
                        "license_type=%6,addr='%7',photo='%8',cur_vehicle=%9 where id_driver=").
                        replace("%1", mInfo.getEmp_id()).replace("%2", mInfo.getSex()).
                        replace("%3", mInfo.getIdCard()).replace("%4", mInfo.getLicDate()).
                        replace("%5", mInfo.getLicCode().replace("'", "''")).replace("%6", mInfo.getLicTypeID()).
                        replace("%7", mInfo.getAddr().replace("'", "''")).replace("%8", mInfo.getPhoto()).
                        replace("%9", mInfo.getVehi_ID())+oriID;
                sendResultToServer(tmp);
            }
        }
    };

    /**
     * 判断是否是一个正确的身份证号码
     *
     * @param id
     *            身份证号码
     * @return true正确，false错误
     */
    public boolean isIdNO(String id) {
        // Spaces are removed first, so a number typed in groups separated by spaces is checked as
        // one unbroken run.
        id = id.replace(" ", "");
        // Digits 7 to 10, 11 to 12 and 13 to 14 are captured as year, month and day.
        String datePatter = "\\d{6}(\\d{4})(\\d{2})(\\d{2}).*";
        // The whole string must be 17 digits followed by a digit, x or X, 18 characters in all.
        Pattern p2 = Pattern.compile("(\\d{17}[0-9xX])");
        Matcher m2 = p2.matcher(id);
        if (m2.matches()) {
            Pattern p = Pattern.compile(datePatter);
            Matcher m = p.matcher(id);
            if (m.find()) {
                String year = m.group(1);
                String month = m.group(2);
                String day = m.group(3);
                // Example: 000000199912310000 gives year 1999, month 12 and day 31 and returns
                // true; any year below 1900 returns false.
                if (Integer.parseInt(year) >= 1900
                        && Integer.parseInt(month) <= 12
                        && Integer.parseInt(day) <= 31) {
                    return true;
                }
            }
        }
        return false;

    }

    private boolean checkInput(){
        // Checks run in this order and stop at the first failure, each with its own toast;
        // employee, licence type and default vehicle are required, while the other fields may be
        // empty.
        if (mInfo.getEmp_id().isEmpty()) {
            showToast("请选择要关联的员工!");
            return false;
        } else if (!mInfo.getIdCard().isEmpty() && mInfo.getIdCard().length()>20) {
            showToast("身份在号码格式不正确");
            return false;
        } else if (!mInfo.getIdCard().isEmpty() && !isIdNO(mInfo.getIdCard())) {
            showToast("身份在号码格式不正确");
            return false;
        } else if (!mInfo.getAddr().isEmpty() && mInfo.getAddr().length()>100) {
            showToast("您输入的地址太长了");
            return false;
        } else if (!mInfo.getLicCode().isEmpty() && mInfo.getLicCode().length()>20) {
            showToast("您输入的驾照编号");
            return false;
        } else if (mInfo.getLicTypeID().isEmpty()) {
            showToast("驾照类型不能为空");
            return false;
        } else if (mInfo.getVehi_ID().isEmpty()) {
            showToast("默认车辆不能为空");
            return false;
        } else
            return true;
    }
    //==============================================================================================
    //照片操作

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets mImageHelper handle the results of activities started for the photo row.
        mImageHelper.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the outcome to EasyPermissions, which routes it to the receiver given as the last
        // argument.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

}
