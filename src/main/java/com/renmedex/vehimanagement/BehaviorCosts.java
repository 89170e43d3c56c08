/*
 * Runs the vehicle-cost record actions for the screen hosted by the inherited mContext activity. A
 * click runs a Runnable that fills a detail query with the row's "2" value. It then opens the
 * details page with a new BehaviorCosts carrying that query and the "id_cost" key column. Edit and
 * delete use the row's "0" value: edit opens the shared record form, and delete calls a stored
 * procedure and then notifies the admin. All parceled state sits in RecordBehavior.
 */
package com.renmedex.vehimanagement;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields; the constructor only forwards the query and key column to RecordBehavior.
 */
public class BehaviorCosts extends RecordBehavior {
    public BehaviorCosts(String sql, String key) {
        super(sql, key);
    }

    /**
     * Work is deferred to run(). A missing "2" key ends in the empty catch, and no page is shown.
     */
    @Override
    public Runnable queryClickListener(final JSONObject data) {
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mContext, DetailsPageActivity.class);
                intent.putExtra("title","费用记录详情");
                try {
                    // 1234567890123 is a placeholder for the record id
                    String rawQuery = "  select id_cost as '记录编号',TB1.states as '状态',TB2.license_tag as '关联车辆',TB1.ntime '产生时间',TB3.name as '费用类型',TB1.cost as '金额',TB4.name as '记录人',TB1.remark as '备注',TB1.img as '票据照片'\n" +
                            "  from vehicle_cost as TB1,vehicle_info as TB2,cost_type as TB3,employee as TB4\n" +
                            "  where TB1.vehicle=TB2.id_vehicle and TB1.ntype=TB3.id and TB1.operator=TB4.id_emp and TB1.del=0 and id_cost=1234567890123";
                    // The query joins cost_type on ntype to name the cost kind and skips rows with
                    // del≠0. A "2" value of "8" gives id_cost=8.
                    String sql = rawQuery.replace("1234567890123",data.getString("2"));
                    // The instance packed as "behavior" holds the same query that is also sent as
                    // the "sql" extra.
                    BehaviorCosts behaviorCosts = new BehaviorCosts(sql,"id_cost");
                    intent.putExtra("behavior",behaviorCosts);
                    intent.putExtra("sql",sql);
                    mContext.startActivityForResult(intent,1001);
                } catch (JSONException e) { }
            }
        };
    }

    /**
     * Opens the record form configured by CostsInfo, with the row's "0" value as "Origin". If "0"
     * is missing, the form opens without it.
     */
    @Override
    protected void onModifyClicked(JSONObject data) {
        Intent intent = new Intent();
        intent.setClass(mContext, CommonRecordActivity.class);
        intent.putExtra("info", new CostsInfo("修改费用记录"));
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
            // Concatenates the row's "0" value onto the procedure call; the server reply is
            // handled asynchronously below.
            String sql = "exec delCost "+ data.getString("0");
            ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean success, JSONObject reply) {
                    // After a successful delete, shows a toast, notifies the admin tagged "cost",
                    // and finishes the activity even if that step throws. After a failure, shows a
                    // toast and leaves the screen open.
                    if (success) {
                        try {
                            Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
                            Notification.NotifyToAdmin(loginFragment.uname + "删除了提交的费用登记", data.getString("0"), "cost", "");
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
     * Restores instances via the package-private Parcel constructor, matching the write order used
     * by writeToParcel.
     */
    public static final Parcelable.Creator<BehaviorCosts> CREATOR = new Parcelable.Creator<BehaviorCosts>() {
        @Override
        public BehaviorCosts createFromParcel(Parcel in) {
            return new BehaviorCosts(in);
        }

        @Override
        public BehaviorCosts[] newArray(int size) {
            return new BehaviorCosts[size];
        }
    };

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * Only superclass state is written; a new field here would need matching write and read steps.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    BehaviorCosts(Parcel in) {
        super(in);
    }
}
