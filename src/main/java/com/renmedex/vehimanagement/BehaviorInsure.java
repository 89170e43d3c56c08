/*
 * Runs the insurance-record actions for the screen hosted by the inherited mContext activity. A
 * row click produces a Runnable that fills a detail query with the row's "2" value. It opens the
 * details page with a new BehaviorInsure carrying that query and a key column name. Editing opens
 * the shared record form with the row's "0" value. Deleting sends that value to a stored
 * procedure; on success it notifies the admin and closes the screen. Parceled state is handled
 * entirely by RecordBehavior.
 */
package com.renmedex.vehimanagement;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines no fields; the query and key column passed in are kept by RecordBehavior.
 */
public class BehaviorInsure extends RecordBehavior {
    public BehaviorInsure(String sql, String key) {
        super(sql, key);
    }

    /**
     * The Runnable defers all work to run(). A missing "2" key is caught without effect, so no
     * page opens.
     */
    @Override
    public Runnable queryClickListener(final JSONObject data) {
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mContext, DetailsPageActivity.class);
                intent.putExtra("title","保险记录详情");
                try {
                    // 1234567890123 is a placeholder for the record id
                    String rawSql = "select  id_insure as '记录编号',TB1.states as '状态',TB2.license_tag as '车辆',TB1.ntime as '创建时间',TB1.nexttime as '下一保险日期',TB1.hander as '经手人',TB3.name as '记录人',\n" +
                            "TB1.company as '保险公司',TB1.content as '保险项目内容',TB1.cost as '费用',TB1.img as '票据照片'\n" +
                            "from  insure as TB1,vehicle_info as TB2,employee as TB3\n" +
                            "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.del=0 and id_insure=1234567890123";
                    // Only rows with del=0 match. A "2" value of "5" makes the query end in
                    // id_insure=5.
                    String sql = rawSql.replace("1234567890123", data.getString("2"));
                    // The instance sent as "behavior" holds the finished query, which is also
                    // passed separately as the "sql" extra.
                    BehaviorInsure behaviorInsure = new BehaviorInsure(sql, "id_insure ");
                    intent.putExtra("behavior", behaviorInsure);
                    intent.putExtra("sql", sql);
                    mContext.startActivityForResult(intent,1001);
                } catch (JSONException e) { }
            }
        };
    }

    /**
     * Opens the record form configured by InsureInfo, with the row's "0" value as "Origin". If "0"
     * is missing, the trace is printed and the form opens anyway.
     */
    @Override
    protected void onModifyClicked(JSONObject data) {
        Intent intent = new Intent();
        intent.setClass(mContext, CommonRecordActivity.class);
        intent.putExtra("info", new InsureInfo("修改保险记录"));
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
            // Appends the row's "0" value to the procedure call; the reply is handled
            // asynchronously in onResult.
            String sql = "exec delInsure "+ data.getString("0");
            ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean success, JSONObject reply) {
                    // Only success notifies the admin tagged "insure" and finishes the activity,
                    // even if that step throws. Failure shows a toast and keeps the screen open.
                    if (success) {
                        try {
                            Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
                            Notification.NotifyToAdmin(loginFragment.uname + "删除了提交的保险登记", data.getString("0"), "insure", "");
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
     * Builds instances from a Parcel via the package-private constructor, mirroring writeToParcel.
     */
    public static final Parcelable.Creator<BehaviorInsure> CREATOR = new Parcelable.Creator<BehaviorInsure>() {
        @Override
        public BehaviorInsure createFromParcel(Parcel in) {
            return new BehaviorInsure(in);
        }

        @Override
        public BehaviorInsure[] newArray(int size) {
            return new BehaviorInsure[size];
        }
    };

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * Nothing beyond superclass state is written, so any field added here needs matching write and
     * read steps.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    BehaviorInsure(Parcel in) {
        super(in);
    }
}
