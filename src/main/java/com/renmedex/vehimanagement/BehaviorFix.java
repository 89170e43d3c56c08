/*
 * Runs the repair-record actions for the screen hosted by the inherited mContext activity. A row
 * click fills a detail query with the row's "2" value and opens the details page with a new
 * BehaviorFix holding that query and the "id_fix" key. The modify hook opens the shared record
 * form with the row's "0" value. The delete hook passes that value to a stored procedure and, on
 * success, notifies the admin and closes the screen. RecordBehavior holds all parceled state.
 */
package com.renmedex.vehimanagement;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores nothing itself; the constructor hands the query and key column to RecordBehavior.
 */
public class BehaviorFix extends RecordBehavior {
    public BehaviorFix(String sql, String key) {
        super(sql, key);
    }

    /**
     * Nothing happens until run() is called. A row without "2" is silently ignored by the empty
     * catch.
     */
    @Override
    public Runnable queryClickListener(final JSONObject data) {
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mContext, DetailsPageActivity.class);
                intent.putExtra("title","维修记录详情");
                try {
                    // 1234567890123 is a placeholder for the record id
                    String rawQuery = "select id_fix as '记录编号',TB1.states as '状态',TB2.license_tag as  '车辆',TB1.ntime '报修日期',hander as '报修人',company as '承修单位',cost as '费用总额',cost_part as '配件费用',TB3.name as '记录人',TB1.img as '票据照片'\n" +
                            "from fix as TB1,vehicle_info as TB2,employee as TB3\n" +
                            "where TB1.vehicle=TB2.id_vehicle  and TB1.operator=TB3.id_emp and TB1.del=0 and id_fix=1234567890123";
                    // The query excludes rows whose del is not 0. A "2" value of "30" yields
                    // id_fix=30.
                    String sql = rawQuery.replace("1234567890123",data.getString("2"));
                    // The new instance carries the completed query and "id_fix", parceled into the
                    // Intent as "behavior".
                    BehaviorFix behaviorFix = new BehaviorFix(sql,"id_fix");
                    intent.putExtra("behavior",behaviorFix);
                    intent.putExtra("sql",sql);
                    mContext.startActivityForResult(intent,1001);
                } catch (JSONException e) { }
            }
        };
    }

    /**
     * Opens the record form with FixInfo, sending the row's "0" value as "Origin" and reusing
     * request code 1001.
     */
    @Override
    protected void onModifyClicked(JSONObject data) {
        Intent intent = new Intent();
        intent.setClass(mContext, CommonRecordActivity.class);
        intent.putExtra("info", new FixInfo("修改维修记录"));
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
            // The procedure call gets the row's "0" value appended; the result comes back through
            // the callback.
            String sql = "exec delFix "+ data.getString("0");
            ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean success, JSONObject reply) {
                    // Success shows a toast, notifies the admin tagged "fix", and finishes the
                    // activity, with any JSON error only printed. Failure shows a toast and stays.
                    if (success) {
                        try {
                            Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
                            Notification.NotifyToAdmin(loginFragment.uname + "删除了提交的维修登记", data.getString("0"), "fix", "");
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
     * Recreates instances through the package-private Parcel constructor, which reads back what
     * writeToParcel wrote.
     */
    public static final Parcelable.Creator<BehaviorFix> CREATOR = new Parcelable.Creator<BehaviorFix>() {
        @Override
        public BehaviorFix createFromParcel(Parcel in) {
            return new BehaviorFix(in);
        }

        @Override
        public BehaviorFix[] newArray(int size) {
            return new BehaviorFix[size];
        }
    };

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * Writes only superclass state; fields added here must be written and read in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    BehaviorFix(Parcel in) {
        super(in);
    }
}
