/*
 * Holds one driver's record as strings and fills it from query results returned by
 * ClientNetty.VehicleCommonQuery. GetInfoByID loads one driver into an instance the caller
 * supplies, then posts a callback through a Handler. updateTaskControl looks up the current task's
 * two address columns and writes them into a TextView. DriverInfoHelper builds the paged list
 * query and turns each returned row into a new DriverInfo added to the bound adapter. Every result
 * is a JSON object with rows keyed "row0", "row1" and so on, and each row keys its columns by
 * their position as a string.
 */
package com.renmedex.vehimanagement;

import android.os.Handler;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverInfo {
    private String id = "";
    private String emp_id = "";
    private String name = "";
    private String dept = "";
    private String phone = "";
    /**
     * Default values remain until a query result overwrites them; emp_id stays empty for records
     * built by DriverInfoHelper, whose select list has no employee_id.
     */
    private String sex = "男";
    private String idCard = "";
    private String licDate = "";
    private String licCode = "";
    private String licType = "";
    private String licTypeID = "5";
    private String addr = "";

    private String photo = "";

    private String vehi = ""; //车辆信息
    private String vehi_ID = "1000";

    private String task = ""; //工作任务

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

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getLicDate() {
        return licDate;
    }

    public void setLicDate(String licDate) {
        this.licDate = licDate;
        // Keeps only the first 10 characters, so a 19-character value is cut to its first 10. A
        // null argument throws at length().
        if(this.licDate.length() > 10){
            this.licDate = this.licDate.substring(0, 10);
        }
    }

    public String getLicCode() {
        return licCode;
    }

    public void setLicCode(String licCode) {
        this.licCode = licCode;
    }

    public String getLicType() {
        return licType;
    }

    public void setLicType(String licType) {
        this.licType = licType;
    }

    public String getLicTypeID() {
        return licTypeID;
    }

    public void setLicTypeID(String licTypeID) {
        this.licTypeID = licTypeID;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getVehi() {
        return vehi;
    }

    public void setVehi(String vehi) {
        this.vehi = vehi;
    }

    public String getVehi_ID() {
        return vehi_ID;
    }

    public void setVehi_ID(String vehi_ID) {
        this.vehi_ID = vehi_ID;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getEmp_id() {
        return emp_id;
    }

    public void setEmp_id(String emp_id) {
        this.emp_id = emp_id;
    }

    public void updateTaskControl(TextView textView){
        // An empty task or -1 shows the placeholder without any query. Any other non-numeric task
        // makes parseInt throw NumberFormatException.
        if(this.task.isEmpty() || Integer.parseInt(this.task) == -1){
            textView.setText("暂无");
            return;
        }
        // The two selected columns come back in row0 as keys "0" (rec_addr) and "1" (target_add).
        String sql = "select rec_addr,target_add from task where id_task=" + this.task;
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean isOK, JSONObject ret) {
                // On failure, or when result is false, the text view keeps whatever it showed
                // before.
                if(!isOK)
                    return;
                try {
                    boolean res = ret.getBoolean("result");
                    if(res){
                        JSONObject row = ret.getJSONObject("row0");
                        String from = row.getString("0");
                        String to = row.getString("1");
                        if(from != null && to!= null){
                            textView.setText(from + "  -->   " + to);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    static public void GetInfoByID(String id, DriverInfo info, OnGetInfoByIDResult onResult){
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one. OnResult then runs on that thread.
        Handler mHandler = new Handler();
        String sql = "  select TB1.id_driver,TB2.name as '1',TB5.name as '2',TB2.telphone,sex,id_card,license_date,license_code,TB3.name,license_type,addr,photo,TB4.license_tag,cur_vehicle,cur_task" +
                ",TB1.employee_id   from drivers_info as TB1,employee as TB2,vehicle_license_type as TB3,vehicle_info as TB4,department as TB5 " +
                "  where TB1.employee_id = TB2.id_emp and TB1.license_type=TB3.id_vlt and TB1.cur_vehicle=TB4.id_vehicle and TB2.dept=TB5.id_dept " +
                " and TB1.id_driver=" + id;
        // Keys map to select-list positions: "8" is the license type name and "9" its id, "12" the
        // vehicle's license_tag stored as vehi, "13" cur_vehicle, "14" cur_task and "15"
        // employee_id.
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean isOK, JSONObject ret) {
                if(isOK){
                    try {
                        // Treats all keys but two as rows, so a response with 5 keys reads row0 to
                        // row2. Each row overwrites the same instance and posts its own OnResult,
                        // so the last row wins. No rows means no callback.
                        for (int i = 0; i < ret.length()-2; i++) {
                            JSONObject row = ret.getJSONObject("row" + i);
                            info.setId(row.getString("0"));
                            info.setName(row.getString("1"));
                            info.setDept(row.getString("2"));
                            info.setPhone(row.getString("3"));
                            info.setSex(row.getString("4"));
                            info.setIdCard(row.getString("5"));
                            info.setLicDate(row.getString("6"));
                            info.setLicCode(row.getString("7"));
                            info.setLicType(row.getString("8"));
                            info.setLicTypeID(row.getString("9"));
                            info.setAddr(row.getString("10"));
                            info.setPhoto(row.getString("11"));
                            info.setVehi(row.getString("12"));
                            info.setVehi_ID(row.getString("13"));
                            info.setTask(row.getString("14"));
                            info.setEmp_id(row.getString("15"));
                            // The post happens after all fields of this row are set, so the
                            // callback sees a filled instance.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onResult.OnResult();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A missing key stops the loop and no callback is posted, which can leave
                        // the instance partly updated.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Called through the Handler in GetInfoByID once the instance it was given has been filled.
     */
    public interface OnGetInfoByIDResult{
        void OnResult();
    }

    /**
     * Supplies the driver-specific SQL and row parsing to BaseInfoHelper, which owns
     * mSqlStatement, mPageManager and mAdapter.
     */
    public static class DriverInfoHelper extends BaseInfoHelper<DriverInfo>{
        DriverInfoHelper(){

        }

        @Override
        protected void initPageManager(){
            // Keeps only drivers whose del is 0, with the same joins as GetInfoByID but without
            // employee_id.
            mSqlStatement = "  select TB1.id_driver,TB2.name as '1',TB5.name as '2',TB2.telphone,sex,id_card,license_date,license_code," +
                    "TB3.name,license_type,addr,photo,TB4.license_tag,cur_vehicle,cur_task " +
                    "  from drivers_info as TB1,employee as TB2,vehicle_license_type as TB3,vehicle_info as TB4,department as TB5 " +
                    "  where TB1.employee_id = TB2.id_emp and TB1.license_type=TB3.id_vlt and TB1.cur_vehicle=TB4.id_vehicle " +
                    "and TB2.dept=TB5.id_dept and TB1.del=0";
            // The page manager is built from this statement, so changing its select list shifts
            // the keys read in onReceiveDateFromServer.
            mPageManager = new ClientNetty.PageQueryManager(mSqlStatement, 5, 0, "id_driver");
        }

        @Override
        protected void onReceiveDateFromServer(JSONObject res) throws JSONException {
            // Reads keys "1" to "15", one above the positions GetInfoByID uses for the same
            // columns. Every row becomes a new DriverInfo appended to the adapter.
            for (int i = 0; i < res.length() - 2; i++) {
                JSONObject row = res.getJSONObject("row" + i);
                DriverInfo info = new DriverInfo();
                info.setId(row.getString("1"));
                info.setName(row.getString("2"));
                info.setDept(row.getString("3"));
                info.setPhone(row.getString("4"));
                info.setSex(row.getString("5"));
                info.setIdCard(row.getString("6"));
                info.setLicDate(row.getString("7"));
                info.setLicCode(row.getString("8"));
                info.setLicType(row.getString("9"));
                info.setLicTypeID(row.getString("10"));
                info.setAddr(row.getString("11"));
                info.setPhoto(row.getString("12"));
                info.setVehi(row.getString("13"));
                info.setVehi_ID(row.getString("14"));
                info.setTask(row.getString("15"));

                mAdapter.addData(info);
            }
        }
    }
}
