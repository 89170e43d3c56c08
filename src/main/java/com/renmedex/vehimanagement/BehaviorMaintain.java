/*
 * Supplies the maintenance-record actions that a record screen triggers through the RecordBehavior
 * base: opening a detail page, opening an edit form, and deleting a record. Each action works on
 * one JSON row and uses mContext, inherited from the base, to start activities with request code
 * 1001 or to close the current screen. A detail request builds its own SELECT and wraps it in a
 * new BehaviorMaintain, so the detail page offers the same actions for that one record. Parcel
 * handling is left entirely to the base class, which lets the behavior travel inside an Intent.
 */
package com.renmedex.vehimanagement;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class BehaviorMaintain extends RecordBehavior{
    public BehaviorMaintain(String sql,String key)
    {
        super(sql,key);
    }

    @Override
    public Runnable queryClickListener(final JSONObject obj)
    {
        return new  Runnable()
        {
            @Override
            public void run()
            {

                Intent intent = new Intent();
                intent.setClass(mContext,DetailsPageActivity.class);
                intent.putExtra("title","保养记录详情");
                try {
                    // Column "2" of the row replaces %1 as the maintenance id, and the quoted
                    // aliases become the field labels on the detail page. If that column is
                    // missing, getString throws JSONException and the empty catch below means
                    // nothing is started.
                    String sql = "select id_mt as \'记录编号\',states as \'状态\',vehicle_info.license_tag as \'车辆\',inDate as \'进保日期\',inkm as \'进保公里数\',nextDate '下次保养日期\',\n" +
                            "nextkm as \'保养周期\',cost as \'保养费用\',mtype as \'保养类型\',maddr as \'保养单位\',checker as \'验收人\',employee.name as \'记录人\',maintain.img as \'票据照片\'\n" +
                            "from maintain,vehicle_info,employee where maintain.vehicle=vehicle_info.id_vehicle and employee.id_emp=maintain.operator and maintain.del=0 and id_mt=%1".replace("%1",obj.getString("2"));
                    // The key column "id_mt" tells the nested behavior which field identifies the
                    // record on the detail page.
                    intent.putExtra("behavior",new  BehaviorMaintain(sql,"id_mt"));
                    intent.putExtra("sql",sql);
                    mContext.startActivityForResult(intent,1001);
                } catch (JSONException e) {

                }

            }
        };
    }

    @Override
    protected void onModifyClicked(JSONObject obj) {
        Intent intent = new Intent();
        intent.setClass(mContext, CommonRecordActivity.class);
        intent.putExtra("info", new MaintainInfo("修改保养记录"));
        try {
            // Column "0" of the row is passed as the id of the record to edit. If it is absent,
            // the form still opens, just without an "Origin" extra.
            intent.putExtra("Origin", obj.getString("0"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        mContext.startActivityForResult(intent, 1001);
    }

    @Override
    protected void onDeleteClicked(JSONObject obj)
    {
        try
        {
            // Runs the delete procedure on the server with column "0" as its argument. The outcome
            // arrives later in onResult, not on return from this call.
            ClientNetty.VehicleCommonQuery("exec delMaintain "+ obj.getString("0"), new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean success, JSONObject reply) {
                    if(success)
                    {
                        try {
                            Toast.makeText(mContext,"删除成功",Toast.LENGTH_LONG).show();
                            //通知管理员
                            Notification.NotifyToAdmin(loginFragment.uname+"删除了提交的保养登记",obj.getString("0"),"maintian","");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The screen closes only on success, after the admin notification has been
                        // attempted. On failure it stays open with the error toast.
                        mContext.finish();
                    }
                    else
                    {
                        Toast.makeText(mContext,"删除失败",Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /*
    * 重写静态属性CREATOR，读取并创建已经序列化的对象
    * */
    public static final Parcelable.Creator<BehaviorMaintain> CREATOR = new Parcelable.Creator<BehaviorMaintain>() {
        public BehaviorMaintain  createFromParcel(Parcel in) {
            return new  BehaviorMaintain(in);
        }

        public BehaviorMaintain[] newArray(int size) {
            return new BehaviorMaintain[size];
        }
    };

    BehaviorMaintain(Parcel in)
    {
        super(in);
    }

}
