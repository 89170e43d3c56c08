/*
 * Holds one vehicle task as a bundle of strings, moves it between Android components as a
 * Parcelable, and can fill itself from the server. The Context constructor starts a new task from
 * the static fields of loginFragment and the current time. The Parcel constructor and
 * writeToParcel rebuild the task by reading and writing the same fields in the same order.
 * getDateFromServer runs a joined query through ClientNetty on a new thread, cleans timestamps
 * with FilteringData, and copies the columns into the fields. It then chains to getDeptName, which
 * runs a second query for two names and only then posts the caller's runnable.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmedex.vehimanagement.datepicker.DateFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is a String, including ids, kilometre readings and flags such as self_drive, so
 * values pass to and from JSON and SQL text without any conversion.
 */
public class TaskInfo implements Parcelable {
    private String fieldID = "";
    private String vehicle = "暂无";
    /**
     * vehicle and dirver default to "暂无", and their ids default to "1000". TaskListAdapter hides
     * the vehicle and driver area whenever a row's vehicle id equals "1000".
     */
    private String vehicleID = "1000";
    private String time = "";
    private String user = "";
    private String userID = "";
    private String source = "示例公司";
    private String target = "";
    private String reason = "";
    private String dirver = "暂无";
    private String dirverID = "1000";
    private String outKM = "0";
    private String backKM = "0";
    private String numbers = "1";
    private String imageOut = "";
    private String imageIn = "";
    /**
     * A new task starts in state "申请中" with stateID "0". getDateFromServer replaces both with the
     * server's states id and task_state name.
     */
    private String state = "申请中";
    private String stateID = "0";
    private String dispatcher = "";
    private String backTime = "";
    private String backRemark = "";
    /**
     * cost_dept starts as "-1", and the Context constructor overwrites it. getDeptName puts it
     * into its query as the department id to fetch dept_name.
     */
    private String cost_dept = "-1";
    private String dept_name = "";
    private String suser = "";
    private String phone = "";
    /**
     * self_drive is used as an id, not a boolean: getDeptName puts it in place of id_emp to look
     * up self_driverName.
     */
    private String self_drive = "0";
    private String DriverPhone = "0";
    private String self_driverName = "";
    /**
     * These three fields are public, and getDateFromServer assigns them directly rather than
     * through setters.
     */
    public String share_target = "";
    public String share_source = "";
    public String driverUserID = "";

    private Context mContex;

    /**
     * Copies the static uname, id, phone, dept_id and dept values of loginFragment, so those must
     * be set before a task is built this way. user and suser both start as the same name.
     */
    TaskInfo(Context context){
        mContex = context;
        user = loginFragment.uname;
        suser = loginFragment.uname;
        userID = loginFragment.id;

        phone = loginFragment.phone;
        cost_dept = loginFragment.dept_id;
        dept_name = loginFragment.dept;

        time = DateFormatUtils.long2Str(System.currentTimeMillis(), true);
    }

    /**
     * Reads 31 strings in exactly the order writeToParcel writes them. A field added to one method
     * must go at the same position in the other, or every later field shifts. mContex is not
     * carried, so it is null in a task rebuilt from a Parcel.
     */
    TaskInfo(Parcel in){
        fieldID = in.readString();
        vehicle = in.readString();
        vehicleID = in.readString();
        time = in.readString();
        user = in.readString();
        userID = in.readString();
        source = in.readString();
        target = in.readString();
        reason = in.readString();
        dirver = in.readString();
        dirverID = in.readString();
        outKM = in.readString();
        backKM = in.readString();
        numbers = in.readString();
        imageOut = in.readString();
        imageIn = in.readString();
        state = in.readString();
        stateID = in.readString();
        dispatcher = in.readString();
        backTime = in.readString();
        backRemark = in.readString();
        cost_dept = in.readString();
        dept_name = in.readString();
        suser = in.readString();
        phone = in.readString();
        self_drive = in.readString();
        DriverPhone = in.readString();
        self_driverName = in.readString();
        share_target =in.readString();
        share_source = in.readString();
        driverUserID = in.readString();
    }

    /**
     * The Parcelable contract needs this static CREATOR so that a Parcel can rebuild tasks. Both
     * methods only delegate to the Parcel constructor or allocate an array.
     */
    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel source) {
            return new TaskInfo(source);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    /**
     * No file descriptors are written, so no special contents are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. The write order here is the read order of the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fieldID);
        dest.writeString(vehicle);
        dest.writeString(vehicleID);
        dest.writeString(time);
        dest.writeString(user);
        dest.writeString(userID);
        dest.writeString(source);
        dest.writeString(target);
        dest.writeString(reason);
        dest.writeString(dirver);
        dest.writeString(dirverID);
        dest.writeString(outKM);
        dest.writeString(backKM);
        dest.writeString(numbers);
        dest.writeString(imageOut);
        dest.writeString(imageIn);
        dest.writeString(state);
        dest.writeString(stateID);
        dest.writeString(dispatcher);
        dest.writeString(backTime);
        dest.writeString(backRemark);
        dest.writeString(cost_dept);
        dest.writeString(dept_name);
        dest.writeString(suser);
        dest.writeString(phone);
        dest.writeString(self_drive);
        dest.writeString(DriverPhone);
        dest.writeString(self_driverName);
        dest.writeString(share_target);
        dest.writeString(share_source);
        dest.writeString(driverUserID);
    }

    /**
     * When fid is null or empty, the method falls back to fieldID. If both are empty, it returns
     * at once and runnable is never posted.
     */
    public void getDateFromServer(String fid, final Handler handler, final Runnable runnable){
        if(fid == null || fid.isEmpty()){
            if(fieldID == null || fieldID.isEmpty())   return;
            else   fid = fieldID;
        }
        JSONObject query = new JSONObject();
        // Values come back keyed by column position, from "0" for filingDate through "27" for
        // TB1.id_emp, and the callback maps each key to a field. Reordering or inserting a column
        // needs the same change there. The joins are inner joins, so a task with no match in any
        // joined table returns no row. fid is appended right after id_task=, so it must be the
        // bare task id.
        String statement = "select filingDate,nuser,employee.name,rec_addr,target_add," +
                "persons,reason,states,task_state.name,dirver,TB1.name,vehicle,vehicle_info.license_tag," +
                "dispatcher,outKM,backKM,imageOut,imageBack,backtime,remark,cost_dept,suser,phone,self_driver,TB1.telphone,task.pin_target,task.pin_source,TB1.id_emp\n" +
                "from task,employee,task_state,drivers_info,vehicle_info,employee as TB1\n" +
                "where task.nuser=employee.id_emp and task.states=task_state.id_t_s and task.dirver=drivers_info.id_driver and task.vehicle=vehicle_info.id_vehicle and drivers_info.employee_id=TB1.id_emp and id_task="+fid;
        
        try {
            query.put("statement", statement);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Inside the anonymous ResultRunnable, this refers to the runnable, so the task is
        // captured here.
        final TaskInfo thisTask = this;
        // ClientNetty is run as a Runnable on a new thread. The new Handler() is built on the
        // calling thread, which therefore needs a Looper. isOk and obj come from
        // ClientNetty.ResultRunnable.
        new Thread(new ClientNetty(query, Common.Role.VehicleCommonQuery.ordinal(), new Handler(), new ClientNetty.ResultRunnable(){
            @Override
            public void run(){
                if(isOk){
                    try {
                        // Only a reply whose result is true is read. A failed request, a false
                        // result, or a JSONException on a missing column leaves the fields as they
                        // were or partly set, and runnable is never posted.
                        if(obj.getBoolean("result")){
                            JSONObject js = obj.getJSONObject("row0");
                            // FilteringData runs first so that filingDate ("0") and backtime
                            // ("18") are stored in their space-separated form.
                            FilteringData(js);
                            thisTask.setTime(js.getString("0"));
                            thisTask.setUserID(js.getString("1"));
                            thisTask.setUser(js.getString("2"));
                            thisTask.setSource(js.getString("3"));
                            thisTask.setTarget(js.getString("4"));
                            thisTask.setNumbers(js.getString("5"));
                            thisTask.setReason(js.getString("6"));
                            thisTask.setStateID(js.getString("7"));
                            thisTask.setState(js.getString("8"));
                            thisTask.setDirverID(js.getString("9"));
                            thisTask.setDirver(js.getString("10"));
                            thisTask.setVehicleID(js.getString("11"));
                            thisTask.setVehicle(js.getString("12"));
                            thisTask.setDispatcher(js.getString("13"));
                            thisTask.setOutKM(js.getString("14"));
                            thisTask.setBackKM(js.getString("15"));
                            thisTask.setImageOut(js.getString("16"));
                            thisTask.setImageIn(js.getString("17"));
                            thisTask.setBackTime(js.getString("18"));
                            thisTask.setBackRemark(js.getString("19"));
                            thisTask.setCost_dept(js.getString("20"));
                            thisTask.setSuser(js.getString("21"));
                            thisTask.setPhone(js.getString("22"));
                            thisTask.setSelf_drive(js.getString("23"));
                            thisTask.setDriverPhone(js.getString("24"));
                            thisTask.share_target = js.getString("25");
                            thisTask.share_source = js.getString("26");
                            thisTask.driverUserID = js.getString("27");
                            // The second lookup fills dept_name and self_driverName and is what
                            // posts runnable to handler. The caller therefore hears back only
                            // after both queries have finished.
                            thisTask.getDeptName(handler, runnable);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        })).start();
    }

    // Turns "yyyy-MM-ddTHH:mm:ss.000" values into "yyyy-MM-dd HH:mm:ss"
    public static void FilteringData(JSONObject js){
        // Walks the keys "0", "1" and so on up to length()-1, so the object must be a row keyed by
        // column position. A missing key throws, which ends the walk at that point. Only a value
        // matching the whole pattern is rewritten: the T becomes a space and the .000 suffix is
        // removed. Other values stay as they are. The row object is changed in place.
        try{
            for(int i=0; i<js.length(); i++){
                if(js.getString(""+i).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.000")) {
                    String time = js.getString(""+i).replace("T", " ");
                    time = time.replace(".000", "");
                    js.put(""+i, time);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDirver() {
        return dirver;
    }

    public void setDirver(String dirver) {
        this.dirver = dirver;
    }

    public String getOutKM() {
        return outKM;
    }

    public void setOutKM(String outKM) {
        this.outKM = outKM;
    }

    public String getBackKM() {
        return backKM;
    }

    public void setBackKM(String backKM) {
        this.backKM = backKM;
    }

    public String getNumbers() {
        return numbers;
    }

    public void setNumbers(String numbers) {
        this.numbers = numbers;
    }

    public String getImageOut() {
        return imageOut;
    }

    public void setImageOut(String imageOut) {
        this.imageOut = imageOut;
    }

    public String getImageIn() {
        return imageIn;
    }

    public void setImageIn(String imageIn) {
        this.imageIn = imageIn;
    }

    public String getFieldID() {
        return fieldID;
    }

    /**
     * fieldID is the task id that getDateFromServer falls back to when it is called without one.
     */
    public void setFieldID(String fieldID) {
        this.fieldID = fieldID;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(String dispatcher) {
        this.dispatcher = dispatcher;
    }

    public String getVehicleID() {
        return vehicleID;
    }

    public void setVehicleID(String vehicleID) {
        this.vehicleID = vehicleID;
    }

    public String getDirverID() {
        return dirverID;
    }

    public void setDirverID(String dirverID) {
        this.dirverID = dirverID;
    }

    public String getStateID() {
        return stateID;
    }

    public void setStateID(String stateID) {
        this.stateID = stateID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getBackTime() {
        return backTime;
    }

    public void setBackTime(String backTime) {
        this.backTime = backTime;
    }

    public String getBackRemark() {
        return backRemark;
    }

    public void setBackRemark(String backRemark) {
        this.backRemark = backRemark;
    }

    public String getCost_dept() {
        return cost_dept;
    }

    public void setCost_dept(String cost_dept) {
        this.cost_dept = cost_dept;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    /**
     * Builds the query by plain text substitution: %1 becomes cost_dept and %2 becomes self_drive,
     * so both must already hold bare ids.
     */
    public void getDeptName(final Handler mHandler, final Runnable run){
        String sql = "select department.name,employee.name from department,employee where id_dept =%1  and id_emp=%2";
        sql = sql.replace("%1", cost_dept);
        sql = sql.replace("%2", self_drive);
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean isOk, JSONObject result) {
                // A failed reply or a missing column keeps the earlier dept_name and
                // self_driverName.
                if(isOk){
                    JSONObject row0 = null;
                    try {
                        row0 = result.getJSONObject("row0");
                        dept_name = row0.getString("0");
                        self_driverName = row0.getString("1");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                // Posted whether or not the lookup succeeded, so run must cope with names that
                // were not refreshed.
                mHandler.post(run);
            }
        });
    }

    public String getSuser() {
        return suser;
    }

    public void setSuser(String suser) {
        this.suser = suser;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSelf_drive() {
        return self_drive;
    }

    public void setSelf_drive(String self_drive) {
        this.self_drive = self_drive;
    }

    public String getDriverPhone() {
        return DriverPhone;
    }

    /**
     * The field is spelled DriverPhone, unlike the parameter, so no this qualifier is needed.
     */
    public void setDriverPhone(String driverPhone) {
        DriverPhone = driverPhone;
    }

    public String getSelf_driverName() {
        return self_driverName;
    }

    /**
     * getDeptName also writes self_driverName directly after its lookup, replacing any value set
     * here.
     */
    public void setSelf_driverName(String self_driverName) {
        this.self_driverName = self_driverName;
    }
}
