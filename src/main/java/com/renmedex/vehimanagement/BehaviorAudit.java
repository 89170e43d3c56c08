/*
 * Runs the annual-inspection record actions for the screen hosted by the inherited mContext
 * activity. A row click builds a detail query from the row's "2" value and opens the details page
 * with a fresh BehaviorAudit holding that query. The edit hook opens the shared record form using
 * the row's "0" value, and the delete hook sends that id to a stored procedure. On a successful
 * delete, it notifies the admin and closes the screen. Parceling is left entirely to
 * RecordBehavior.
 */
package com.renmedex.vehimanagement;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state beyond what RecordBehavior keeps from the constructor.
 */
public class BehaviorAudit extends RecordBehavior {
    public BehaviorAudit(String sql, String key) {
        super(sql, key);
    }

    /**
     * The returned Runnable does its work only when run. A row lacking "2" is swallowed by the
     * empty catch, and nothing launches.
     */
    @Override
    public Runnable queryClickListener(final JSONObject data) {
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mContext, DetailsPageActivity.class);
                intent.putExtra("title","年检记录详情");
                try {
                    // 1234567890123 is a placeholder for the record id
                    String rawSql = "select  id_audit as '记录编号',TB1.states as '状态',TB2.license_tag as '车辆',TB1.ntime as '创建时间',TB1.nexttime as '下一年检日期',TB1.hander as '送检人',TB3.name as '记录人',\n" +
                            "TB1.company as '送检单位',cost as '费用',TB1.img as '票据照片'\n" +
                            "from  audit as TB1,vehicle_info as TB2,employee as TB3\n" +
                            "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.del=0 and id_audit=1234567890123";
                    // The query matches only rows with del=0, so a soft-deleted id yields no
                    // detail row. A "2" value of "12" produces id_audit=12.
                    String sql = rawSql.replace("1234567890123",data.getString("2"));
                    // Passes "id_audit" as the key column together with the finished query; the
                    // query is also sent on its own as the "sql" extra.
                    BehaviorAudit behaviorAudit = new BehaviorAudit(sql,"id_audit");
                    intent.putExtra("behavior",behaviorAudit);
                    intent.putExtra("sql",sql);
                    mContext.startActivityForResult(intent,1001);
                } catch (JSONException e) { }
            }
        };
    }
    /**
     * Starts the record form with AuditInfo and the row's "0" value as "Origin", using request
     * code 1001 like the detail path.
     */
    @Override
    protected void onModifyClicked(JSONObject data) {
        Intent intent = new Intent();
        intent.setClass(mContext, CommonRecordActivity.class);
        intent.putExtra("info", new AuditInfo("修改年检记录"));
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
            // The row's "0" value is appended directly after the procedure name; the outcome
            // arrives later through the callback.
            String sql = "exec delAudit "+ data.getString("0");
            ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean success, JSONObject reply) {
                    // Only success notifies the admin, tagged "audit", and finishes the activity.
                    // A JSON error there is only printed. Failure shows a toast and keeps the
                    // screen.
                    if (success) {
                        try {
                            Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
                            Notification.NotifyToAdmin(loginFragment.uname + "删除了提交的年审登记", data.getString("0"), "audit", "");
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

    /**
     * Rebuilds instances through the package-private Parcel constructor, which must read what
     * writeToParcel wrote.
     */
    public static final Parcelable.Creator<BehaviorAudit> CREATOR = new Parcelable.Creator<BehaviorAudit>() {
        @Override
        public BehaviorAudit createFromParcel(Parcel in) {
            return new BehaviorAudit(in);
        }

        @Override
        public BehaviorAudit[] newArray(int size) {
            return new BehaviorAudit[size];
        }
    };

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * Adds nothing to the parcel, so the superclass alone defines the parceled layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    BehaviorAudit(Parcel in) {
        super(in);
    }
}
