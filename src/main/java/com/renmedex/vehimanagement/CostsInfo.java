/*
 * Models one vehicle cost record for the edit and detail screens, adding a cost type, its id and a
 * remark to the fields kept by CommonInfo. getInputItems builds the form rows and tags each
 * editable row with an ITEMS ordinal. The change listener uses that ordinal to write edits back
 * into the fields. The save listener validates the fields, sends an addCost or modifyCost
 * stored-procedure call, then notifies an administrator. onReceiveDateFromServer fills the fields
 * from a query row whose columns follow the select list of the one-argument constructor, and the
 * Parcel methods carry the three extra fields after the parent's.
 */
package com.renmedex.vehimanagement;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CostsInfo extends CommonInfo {
    /**
     * These default to empty rather than null, so the isEmpty checks in getInputItems and
     * checkInputParams work before any data has been loaded.
     */
    private String type="";
    private String type_id="";
    private String remark="";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType_id() {
        return type_id;
    }

    public void setType_id(String type_id) {
        this.type_id = type_id;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**\brief 该枚举用于存储类中所有InputItem的顺序
     *
     */
    private enum ITEMS{
        /**
         * Declaration order matters: each ordinal is handed to an InputItem as its index and
         * mapped back with ITEMS.values()[index] in getItemChangeListener, so reordering or
         * inserting a constant changes which field an edit lands in.
         */
        Vehicle,
        Time,
        Type,
        Cost,
        Image,
        Remark,
    }


    CostsInfo(String title,String sql){
        super(title,sql);
    }

    CostsInfo(String title){
        // The text ends at id_cost=, so it only forms a full query once a record id follows it;
        // the twelve selected columns, positions 0 to 11, are the keys read back in
        // onReceiveDateFromServer.
        this(title,"  select id_cost,TB2.license_tag,TB1.vehicle,TB1.ntime,TB3.name as '11',TB1.ntype,TB1.cost,TB1.img,TB4.name,TB1.operator,TB1.states,TB1.remark\n" +
                "  from vehicle_cost as TB1,vehicle_info as TB2,cost_type as TB3,employee as TB4\n" +
                "  where TB1.vehicle=TB2.id_vehicle and TB1.ntype=TB3.id and TB1.operator=TB4.id_emp and TB1.del=0 and id_cost=");
    }
    @Override
    public ArrayList<InputItem> getInputItems(final GetImageHelper imageHelper) {
        ArrayList<InputItem> vList=new ArrayList<InputItem>();
        // An empty stored value is passed as null so the row shows no preset choice; the query
        // offers license_tag with id_vehicle as the name and id pair this row chooses from.
        InputItem itemVehi=new InputItem(InputItem.ItemType.Select,"选择车辆",true,null,
                "select license_tag,id_vehicle from vehicle_info where del=0",ITEMS.Vehicle.ordinal(),
                getVehi().isEmpty()?null:getVehi());
        // With no id yet, the data id is "-1" rather than an empty string.
        itemVehi.setDataID(getVehi_id().isEmpty()?"-1":getVehi_id());
        vList.add(itemVehi);

        InputItem itemTime=new InputItem(InputItem.ItemType.Time,
                "费用产生时间",true,null,null,
                ITEMS.Time.ordinal(),getTime().isEmpty()?null:getTime());
        vList.add(itemTime);

        InputItem itemType=new InputItem(InputItem.ItemType.Select,"费用类别",true,null,
                "select name,id from cost_type where del=0",
                ITEMS.Type.ordinal(),getType().isEmpty()?null:getType());
        itemType.setDataID(getType_id().isEmpty()?"-1":getType_id());
        vList.add(itemType);

        InputItem itemCost=new InputItem(InputItem.ItemType.Edit,"金额",true,"元","deci",ITEMS.Cost.ordinal(),getCost().isEmpty()?null:getCost());
        vList.add(itemCost);
        // The reporter row is display-only (required flag false) and uses index -1 because ITEMS
        // has no entry for it, so the operator cannot be changed through this form.
        InputItem itemOperator=new InputItem(InputItem.ItemType.Show,"报销人",false,null,getOperator().isEmpty()?null:getOperator(),-1);
        vList.add(itemOperator);
        InputItem itemImage=new InputItem(InputItem.ItemType.Image,"票据图片",imageHelper,
                ITEMS.Image.ordinal(),getImg().isEmpty()?null:getImg());
        vList.add(itemImage);
        InputItem itemRemake=new InputItem(InputItem.ItemType.Remark,"备注",false,null,null,
                ITEMS.Remark.ordinal(),getRemark().isEmpty()?null:getRemark());
        vList.add(itemRemake);
        // The button uses getSaveListener, which reads the fields when it is clicked, so edits
        // made after this list is built are still saved.
        InputItem itemSave=new InputItem(InputItem.ItemType.Button,"保存",getSaveListener());
        vList.add(itemSave);

        return  vList;
    }

    /**
     * Checks required fields in form order and stops at the first empty one with a toast for it;
     * image and remark are optional, and the type check looks only at the name, not type_id.
     */
    @Override
    protected boolean checkInputParams() {

        if (getVehi().isEmpty()||getVehi_id().isEmpty()){
            showToast("请选择产生费用的车辆！");
            return false;
        }
        if (getTime().isEmpty()){
            showToast("请选择费用产生的时间！");
            return false;
        }
        if (getType().isEmpty()){
            showToast("请选择费用类型！");
            return false;
        }
        if (getCost().isEmpty()){
            showToast("请输入费用金额！");
            return false;
        }
        return true;
    }

    @Override
    public View.OnClickListener getSaveListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (checkInputParams()){
                    // The order here is the stored procedures' positional parameter order: vehicle
                    // id, time, type id, amount, image, operator id, remark, each quoted by
                    // sqlLiteral.
                    String args=sqlLiteral(getVehi_id())+","+sqlLiteral(getTime())+","
                            +sqlLiteral(getType_id())+","+sqlLiteral(getCost())+","
                            +sqlLiteral(getImg())+","+sqlLiteral(getOperator_id())+","
                            +sqlLiteral(getRemark());
                    // An empty mOriginID marks a new record and calls addCost; otherwise
                    // modifyCost also receives the original id and the state 待审核 (pending review).
                    String SQL=mOriginID.isEmpty()?
                            "exec addCost  "+args:
                            "exec modifyCost  "+args+","+sqlLiteral(mOriginID)+","+sqlLiteral("待审核");

                    // The runnable notifies an administrator: an edit already knows its id, while
                    // a new record needs getAddIdAndNotify to look its id up first.
                    sendResultToServer(SQL, v, new Runnable() {
                        @Override
                        public void run() {
                            if (!mOriginID.isEmpty())
                                Notification.NotifyToAdmin(loginFragment.uname+"修改了费用登记记录，请及时审核",mOriginID,"cost","");
                            else
                                getAddIdAndNotify();
                        }
                    });
                }
            }
        };
    }

    /**
     * Wraps a value in single quotes and doubles any quote inside it, so it's becomes 'it''s';
     * null becomes ''.
     */
    private static String sqlLiteral(String value){
        return "'"+(value==null?"":value.replace("'","''"))+"'";
    }

    /**
     * @brief 获取刚刚添加的费用的ID，并通知管理员
     */
    private void getAddIdAndNotify(){
        // Treats the highest id_cost among this operator's undeleted records as the one just
        // added, read from column "0" of the first row; a failed query or malformed reply sends no
        // notification.
        ClientNetty.VehicleCommonQuery("select top 1 id_cost from vehicle_cost where del=0 and operator="+sqlLiteral(getOperator_id())+" order by id_cost desc", new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean result, JSONObject value) {
                if (result){
                    try {
                       String id=value.getJSONObject("row0").getString("0");
                        Notification.NotifyToAdmin(loginFragment.uname+"提交了费用登记，请及时审核",id,
                                "cost","");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Columns are read by position. A missing key throws at that point, so the later fields keep
     * their previous values and the exception is only printed.
     */
    @Override
    public void onReceiveDateFromServer(JSONObject object) {
        try {
            setID(object.getString("0"));
            setVehi(object.getString("1"));
            setVehi_id(object.getString("2"));
            setTime(object.getString("3"));
            setType(object.getString("4"));
            setType_id(object.getString("5"));
            setCost(object.getString("6"));
            setImg(object.getString("7"));
            setOperator(object.getString("8"));
            setOperator_id(object.getString("9"));
            setState(object.getString("10"));
            setRemark(object.getString("11"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public ListItemAdapter.OnItemChangeListener getItemChangeListener() {
        return new ListItemAdapter.OnItemChangeListener() {
            @Override
            public void onChanged(int index, String value,String id) {
                // index is the ordinal given to the row in getInputItems; select rows supply both
                // text and id, and id+"" turns a null id into the text "null".
                ITEMS item=ITEMS.values()[index];
                switch (item){
                    case Vehicle:setVehi(value);setVehi_id(id+"");break;
                    case Time:setTime(value);break;
                    case Type:setType(value);setType_id(id+"");break;
                    case Cost:setCost(value);break;
                    case Image:setImg(value);break;
                    case Remark:setRemark(value);break;
                    default:break;
                }
            }
        };
    }

    /**
     * Reads in the same order writeToParcel writes: the parent's fields first, then type, type_id
     * and remark. Changing one side without the other shifts every later field.
     */
    CostsInfo(Parcel in) {
        super(in);
        type=in.readString();
        type_id=in.readString();
        remark=in.readString();
    }
    /**
     * Parcelable requires this so a CostsInfo can be rebuilt from an Intent extra or a Bundle.
     */
    public static final Parcelable.Creator<CostsInfo> CREATOR = new Parcelable.Creator<CostsInfo>() {
        @Override
        public CostsInfo createFromParcel(Parcel in) {
            return new CostsInfo(in);
        }

        @Override
        public CostsInfo[] newArray(int size) {
            return new CostsInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(type_id);
        dest.writeString(remark);
    }
}
