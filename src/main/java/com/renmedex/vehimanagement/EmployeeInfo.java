/*
 * Holds one employee as strings, plus a head image downloaded on demand; every text field starts
 * empty and state starts as "0". The nested helper pages through the server's employee list and
 * turns each result row into an EmployeeInfo for its adapter.
 */
package com.renmedex.vehimanagement;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeInfo {

    private String id="";
    private String name="";
    private String privilege="";
    private String privilegeID="";
    private String dept="";
    private String deptID="";
    private String phone="";

    private String head="";
    private Bitmap headImg;

    private String state="0";

    /**
     * Does nothing when no image path is set. Otherwise it fetches the bitmap asynchronously and,
     * only on success, caches it in headImg and shows it in the given view.
     */
    public  void downLoadImage(final ImageView view){
        if(head.isEmpty())
            return;

        JSonTransmitImage.GetImageFromServer(head, new JSonTransmitImage.onDownImageResult() {
            @Override
            public void downResult(boolean isSuccess, Bitmap imgBit) {
                if(isSuccess){
                    headImg=imgBit;
                    view.setImageBitmap(headImg);

                }
            }
        });
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    public String getPrivilegeID() {
        return privilegeID;
    }

    public void setPrivilegeID(String privilegeID) {
        this.privilegeID = privilegeID;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getDeptID() {
        return deptID;
    }

    public void setDeptID(String deptID) {
        this.deptID = deptID;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public Bitmap getHeadImg() {
        return headImg;
    }

    public void setHeadImg(Bitmap headImg) {
        this.headImg = headImg;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public static class EmployeeHelper extends BaseInfoHelper<EmployeeInfo> {

        EmployeeHelper() {}

        @Override
        protected void initPageManager(){
            // Joins each employee to its privilege and department and skips rows whose del is set;
            // the nine selected columns feed onReceiveDateFromServer in this order.
            mSqlStatement = "select id_emp,employee.name as 'user',privileges.name_ch," +
                    "privilege,department.name,dept,telphone,imghead,employee.del\n" +
                    "from employee,privileges,department where employee.dept=department.id_dept and " +
                    "employee.privilege=privileges.id_pri and employee.del=0";

            mPageManager = new ClientNetty.PageQueryManager(mSqlStatement,5,0,"id_emp");
        }

        @Override
        protected void onReceiveDateFromServer(JSONObject jresult) throws JSONException {
            // Called only so that a missing "field" entry throws JSONException before any rows are
            // read.
            jresult.getJSONObject("field");
            // Every key except two is taken as a row named row0, row1 and so on; e.g. a result
            // with 7 keys yields rows row0 to row4.
            int cou= jresult.length()-2;
            for (int i = 0; i < cou; i++) {
                JSONObject row = jresult.getJSONObject("row" + i);
                EmployeeInfo info=new EmployeeInfo();
                // Column keys run from "1" to "9" in select-list order: id_emp, user, name_ch,
                // privilege, department name, dept, telphone, imghead and del.
                info.setId(row.getString("1"));
                info.setName(row.getString("2"));
                info.setPrivilege(row.getString("3"));
                info.setPrivilegeID(row.getString("4"));
                info.setDept(row.getString("5"));
                info.setDeptID(row.getString("6"));
                info.setPhone(row.getString("7"));
                info.setHead(row.getString("8"));
                info.setState(row.getString("9"));

                mAdapter.addData(info);
            }
        }
    }
}
