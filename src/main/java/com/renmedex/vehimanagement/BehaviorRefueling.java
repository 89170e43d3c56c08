/*
 * Handles the refueling-record actions that RecordBehavior dispatches: showing details, editing,
 * and deleting one row of JSON. Details come from a four-table join built here, and that query is
 * handed to a fresh BehaviorRefueling so the detail page keeps these same actions. Edit and detail
 * screens start with request code 1001 from mContext. A successful delete notifies the admin and
 * then finishes the current screen. Serialization defers to the base class through the Parcel
 * constructor and CREATOR.
 */
package com.renmedex.vehimanagement;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class BehaviorRefueling extends RecordBehavior{

    public BehaviorRefueling(String sql,String key)
    {
        super(sql,key);
    }

    @Override
    public Runnable queryClickListener(final JSONObject obj) {
        return new  Runnable()
        {
            @Override
            public void run()
            {

                Intent intent = new Intent();
                intent.setClass(mContext,DetailsPageActivity.class);
                intent.putExtra("title","加油记录详情");
                try {
                    // The refueling id comes from column "2" of the row, while edit and delete use
                    // column "0". The aliases label each field on the detail page. A JSONException
                    // leaves the detail page unopened.
                    String sql = "  select  id_refu as \'记录编号\',TB1.states as \'状态\',TB2.license_tag as \'车辆\',TB1.ntime as \'时间\',TB1.cost as \'金额\',TB4.name as \'油料类型\',price_per as \'油料单价\',\n" +
                            "  station as \'加油站\',TB1.km as \'加油时公里数\',TB3.name as \'报销人\',TB1.img as \'票据照片\'\n" +
                            "  from  refueling as TB1,vehicle_info as TB2,employee as TB3,oiltype as TB4\n" +
                            "  where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.otp = TB4.id_ot and id_refu=%1".replace("%1",obj.getString("2"));
                    // "id_refu" names the identifying column for the behavior used inside the
                    // detail page.
                    intent.putExtra("behavior",new  BehaviorRefueling(sql,"id_refu"));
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
        intent.putExtra("info", new RefuelingInfo("修改加油记录"));
        try {
            // The edit form receives column "0" as the record to load. A missing column is only
            // logged, and the form opens anyway.
            intent.putExtra("Origin", obj.getString("0"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        mContext.startActivityForResult(intent, 1001);
    }

    @Override
    protected void  onDeleteClicked(JSONObject obj)
    {
        try
        {
            // Calls the server's refueling delete procedure with the row's column "0". The reply
            // is handled asynchronously below.
            ClientNetty.VehicleCommonQuery("exec delRefueling "+ obj.getString("0"), new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean success, JSONObject reply) {
                    if(success)
                    {
                        try {
                            Toast.makeText(mContext,"删除成功",Toast.LENGTH_LONG).show();
                            //通知管理员
                            Notification.NotifyToAdmin(loginFragment.uname+"删除了提交的加油登记",obj.getString("0"),"refueling","");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // On success, the admin is notified and the screen finishes. A failure
                        // only shows a toast and keeps the screen open.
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
    public static final Parcelable.Creator<BehaviorRefueling> CREATOR = new Parcelable.Creator<BehaviorRefueling>() {
        public BehaviorRefueling createFromParcel(Parcel in) {
            return new  BehaviorRefueling(in);
        }

        public BehaviorRefueling[] newArray(int size) {
            return new BehaviorRefueling[size];
        }
    };

    /*读取 Parcelable 的构造函数*/
    BehaviorRefueling(Parcel in)
    {
        super(in);
    }
}
