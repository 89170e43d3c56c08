/*
 * Runs the accident-record actions for a screen hosted by the inherited mContext activity.
 * queryClickListener builds a detail query for one record and opens the details page with a new
 * BehaviorAccident that carries that query. The modify and delete hooks open the edit form or call
 * a server-side delete. Rows arrive as JSONObjects keyed by column-index strings: "2" for the
 * detail lookup, "0" for edit and delete. All parceled state lives in RecordBehavior.
 */
package com.renmedex.vehimanagement;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields of its own; the SQL text and key column name go straight to RecordBehavior.
 */
public class BehaviorAccident extends RecordBehavior {

    public BehaviorAccident(String sql, String key) {
        super(sql, key);
    }

    /**
     * Nothing runs until the returned Runnable is invoked. If the row has no "2" key, the
     * JSONException is caught silently and no page opens.
     */
    @Override
    public Runnable queryClickListener(final JSONObject data) {
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mContext, DetailsPageActivity.class);
                intent.putExtra("title", "事故记录详情");
                try {
                    // 1234567890123 is a placeholder for the record id
                    String rawSql = "select id_acc as '记录编号',TB1.states as '状态',TB2.license_tag as '出事车辆',TB1.ntime as '发生时间',TB4.name as '驾驶员',TB1.addr as '发生地点',TB1.property as '事故性质',\n" +
                            "TB1.respon as '事故责任',TB1.cost as '支出费用',TB1.img as '票据照片'\n" +
                            "from accident as TB1,vehicle_info as TB2,drivers_info as TB3,employee as TB4\n" +
                            "where TB1.vehicle=TB2.id_vehicle and TB1.driver=TB3.id_driver and TB3.employee_id=TB4.id_emp and id_acc=1234567890123";
                    // For a row whose "2" value is "57", the query ends in id_acc=57.
                    String sql = rawSql.replace("1234567890123", data.getString("2"));
                    // The new instance carries the finished query with "id_acc" as its key column,
                    // and travels parceled as the "behavior" extra.
                    BehaviorAccident behaviorAccident = new BehaviorAccident(sql, "id_acc");
                    intent.putExtra("behavior", behaviorAccident);
                    intent.putExtra("sql", sql);
                    mContext.startActivityForResult(intent,1001);
                } catch (JSONException e) { }
            }
        };
    }

    /**
     * Opens the shared record form in edit mode, configured by AccidentInfo, with the row's "0"
     * value as "Origin". If "0" is missing, the trace is printed and the form still opens without
     * it.
     */
    @Override
    protected void onModifyClicked(JSONObject data) {
        Intent intent = new Intent();
        intent.setClass(mContext, CommonRecordActivity.class);
        intent.putExtra("info", new AccidentInfo("修改事故记录"));
        try {
            intent.putExtra("Origin", data.getString("0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mContext.startActivityForResult(intent, 1001);
    }


    @Override
    protected void onDeleteClicked(JSONObject data) {
        try {
            String sql = "exec delAccident "+ data.getString("0");
            ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean success, JSONObject reply) {
                    // On success, shows a toast, notifies the admin with the user name, the record
                    // id and the "accident" tag, then finishes the activity, even if that step
                    // throws. On failure, shows a toast and leaves the screen open.
                    if (success) {
                        try {
                            Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
                            Notification.NotifyToAdmin(loginFragment.uname + "删除了提交的事故登记", data.getString("0"), "accident", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mContext.finish();
                    } else {
                        Toast.makeText(mContext, "删除失败", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static final Parcelable.Creator<BehaviorAccident> CREATOR = new Parcelable.Creator<BehaviorAccident>() {
        @Override
        public BehaviorAccident createFromParcel(Parcel in) {
            return new BehaviorAccident(in);
        }

        @Override
        public BehaviorAccident[] newArray(int size) {
            return new BehaviorAccident[size];
        }
    };

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * Writes only superclass state, so any field added here must be written here and read back in
     * the Parcel constructor in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    BehaviorAccident(Parcel in) {
        super(in);
    }
}
