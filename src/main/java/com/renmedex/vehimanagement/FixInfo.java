/*
 * Holds one vehicle repair record on top of CommonInfo, adding the reporter, repair company, parts
 * cost and repair content. The record is loaded from a joined select over fix, vehicle_info and
 * employee, shown as a list of InputItem rows, and updated field by field through the item-change
 * listener. The save button's listener validates the fields, builds an addFix or modifyFix call
 * and then sends an admin notification. The four extra fields travel through a Parcel after
 * CommonInfo's own fields, in the same order they are read back.
 */
package com.renmedex.vehimanagement;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FixInfo extends CommonInfo {
    /**
     * Fields start as empty strings, not null, so the isEmpty() checks in the form, validation and
     * save code work on a fresh record.
     */
    private String hander = "";
    private String company = "";
    private String cost_part = "";
    private String content = "";

    FixInfo(String title, String sql) {
        super(title, sql);
    }
    /**
     * Reads the four extra strings after CommonInfo's state, in exactly the order writeToParcel
     * writes them; reordering either side swaps field values.
     */
    FixInfo(Parcel source) {
        super(source);
        hander = source.readString();
        company = source.readString();
        cost_part = source.readString();
        content = source.readString();
    }
    FixInfo(String title) {
        // The query ends at id_fix=, so it is only complete once a record id is appended; its
        // thirteen columns are read back by position in onReceiveDateFromServer.
        this(title,"select id_fix,TB2.license_tag,TB1.vehicle,TB1.ntime,hander,company,cost,cost_part,img,TB3.name,operator,content,TB1.states\n" +
                "from fix as TB1,vehicle_info as TB2,employee as TB3\n" +
                "where TB1.vehicle=TB2.id_vehicle  and TB1.operator=TB3.id_emp and TB1.del=0 and id_fix=");
    }
    @Override
    public ArrayList<InputItem> getInputItems(GetImageHelper getImageHelper) {
        // Builds the form rows in display order; each editable row carries its ITEMS ordinal as
        // its key, and empty fields are passed as null rather than empty text.
        ArrayList<InputItem> items = new ArrayList<>();
        InputItem item;
        //车辆
        item = new InputItem(InputItem.ItemType.Select,"选择车辆", true, null,"select license_tag,id_vehicle from vehicle_info where del=0",ITEMS.Vehicle.ordinal(),getVehi().isEmpty() ? null : getVehi());
        // A record with no vehicle chosen yet gets -1 as the selected data id.
        item.setDataID(getVehi_id().isEmpty() ? "-1" : getVehi_id());
        items.add(item);
        //报修时间
        item = new InputItem(InputItem.ItemType.Time,"报修时间", true, null, null,ITEMS.Time.ordinal(),getTime().isEmpty() ? null : getTime());
        items.add(item);
        //报修人
        item = new InputItem(InputItem.ItemType.Edit,"报修人", true, null,"text",ITEMS.Hander.ordinal(),getHander().isEmpty() ? null  : getHander());
        items.add(item);
        //承修单位
        item = new InputItem(InputItem.ItemType.Edit,"承修单位", false, null,"text",ITEMS.Company.ordinal(),getCompany().isEmpty() ? null : getCompany());
        items.add(item);
        //维修总费用
        item = new InputItem(InputItem.ItemType.Edit,"维修总费用", true, "元","deci",ITEMS.Cost.ordinal(),getCost().isEmpty() ? null : getCost());
        items.add(item);
        //配件费用
        item = new InputItem(InputItem.ItemType.Edit,"配件费用", false, "元","deci",ITEMS.Cost_part.ordinal(),getCost_part().isEmpty() ? null : getCost_part());
        items.add(item);
        //记录人
        item = new InputItem(InputItem.ItemType.Show,"记录人", false, null,getOperator().isEmpty() ? null : getOperator(),-1);
        items.add(item);
        //维修内容
        item = new InputItem(InputItem.ItemType.Remark,"维修项目内容", false, null,null,ITEMS.Content.ordinal(),getContent().isEmpty()? null : getContent());
        items.add(item);
        //图片
        item = new InputItem(InputItem.ItemType.Image,"票据图片",getImageHelper,ITEMS.Image.ordinal(),getImg().isEmpty()? null : getImg());
        items.add(item);
        //提交
        item = new InputItem(InputItem.ItemType.Button,"保存",getSaveListener());
        items.add(item);
        return items;
    }

    // Doubles single quotes so a value stays inside its quoted SQL literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Accepts whatever BigDecimal's string constructor parses after trimming, such as " 12.5 " or
     * "1E3"; null and text like "12a" give false.
     */
    private static boolean isDecimal(String value) {
        if (value == null) {
            return false;
        }
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Must only be given text that isDecimal accepted, or it throws NumberFormatException;
     * toPlainString avoids exponent form, so "1E3" becomes "1000" and "0.0" stays "0.0".
     */
    private static String decimal(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    @Override
    public View.OnClickListener getSaveListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                // Validation also fills an empty parts cost with 0.0, so both decimal() calls
                // below always get parsable text.
                if(!checkInputParams()) {
                    return;
                }
                String sql; // the typed texts go in last, so that the other values' placeholders are not looked for inside them
                // An empty mOriginID means a new record and calls addFix; otherwise modifyFix also
                // receives the fixed state text and the original record id.
                if(mOriginID.isEmpty())
                    sql="exec addFix %1,'%2','%3','%4',%5,%6,'%7','%8',%9"
                            .replace("%1",getVehi_id())
                            .replace("%2",escape(getTime()))
                            .replace("%5",decimal(getCost()))
                            .replace("%6",decimal(getCost_part()))
                            .replace("%8",escape(getImg()))
                            .replace("%9",getOperator_id())
                            .replace("%3",escape(getHander()))
                            .replace("%4",escape(getCompany()))
                            .replace("%7",escape(getContent()));
                else
                    sql="exec modifyFix %1,'%2','%3','%4',%5,%6,'%7','%8',%9,'#1',#2"
                            .replace("%1",getVehi_id())
                            .replace("%2",escape(getTime()))
                            .replace("%5",decimal(getCost()))
                            .replace("%6",decimal(getCost_part()))
                            .replace("%8",escape(getImg()))
                            .replace("%9",getOperator_id())
                    .replace("#1","待审核")
                    .replace("#2",mOriginID)
                            .replace("%3",escape(getHander()))
                            .replace("%4",escape(getCompany()))
                            .replace("%7",escape(getContent()));
                // The callback tells an administrator about the change: for an edit it uses the
                // known mOriginID, while for a new record it first has to look up the id the
                // server assigned.
                sendResultToServer(sql,button,new Runnable() {
                    @Override
                    public void run() {
                        if(!mOriginID.isEmpty()){
                            //通知管理员
                            Notification.NotifyToAdmin(loginFragment.uname+"修改了维修登记记录，请及时审核",mOriginID,"fix","");
                        }
                        else
                            getAddIdAndNotify();
                    }
                });
            }
        };
    }
    private void getAddIdAndNotify(){
        // Takes the highest undeleted id_fix recorded by this operator as the record just added,
        // reading it from the first row's first column.
        ClientNetty.VehicleCommonQuery("select top 1 id_fix from fix where del=0 and operator="+getOperator_id()+" order by id_fix desc", new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean ok, JSONObject resultSet) {
                // On a failed query or a missing row no notification is sent; the JSONException is
                // only printed.
                if (ok) {
                    try {
                        String ID = resultSet.getJSONObject("row0").getString("0");
                        //通知负责人
                        Notification.NotifyToAdmin(loginFragment.uname+"提交了维修登记，请及时审核",ID,"fix","");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected boolean checkInputParams() {
       // Checks run in form order and stop at the first failure, showing one toast for it.
       if(getVehi().isEmpty() || getVehi_id().isEmpty()){
           showToast("请选择维修的车辆！");
           return false;
       }
       if(getTime().isEmpty()){
           showToast("请选择保修的时间！");
           return false;
       }
       if(getHander().isEmpty()){
           showToast("请输入保修人！");
           return false;
       }
       if (getCost().isEmpty() || !isDecimal(getCost())){
           showToast("请输入费用金额！");
           return false;
       }
       // An empty parts cost is stored as 0.0 and accepted; returning early here is fine because
       // every required field has already passed.
       if (getCost_part().isEmpty()){
           setCost_part("0.0");
           return true;
       }
       if (!isDecimal(getCost_part())){
           showToast("请输入费用金额！");
           return false;
       }
        return true;
    }

    @Override
    public ListItemAdapter.OnItemChangeListener getItemChangeListener() {
        return new ListItemAdapter.OnItemChangeListener() {
            @Override
            public void onChanged(int position,String value,String id) {
                // position is taken as an ITEMS ordinal, matching the keys given in getInputItems;
                // a value outside 0 to 7 throws ArrayIndexOutOfBoundsException.
                ITEMS items = ITEMS.values()[position];
                switch (items){
                    case Vehicle:
                        setVehi(value);
                        // Concatenation turns a null id into the text "null" rather than leaving
                        // the field null.
                        setVehi_id(""+id);
                        break;
                    case Time:
                        setTime(value);
                        break;
                    case Hander:
                        setHander(value);
                        break;
                    case Company:
                        setCompany(value);
                        break;
                    case Cost:
                        setCost(value);
                        break;
                    case Cost_part:
                        setCost_part(value);
                        break;
                    case Content:
                        setContent(value);
                        break;
                    case Image:
                        setImg(value);
                        break;
                }
            }
        };
    }

    @Override
    public void onReceiveDateFromServer(JSONObject resultSet){
        try {
            // Keys 0 to 12 are the column positions in the constructor's select; a missing key
            // stops at that setter, keeping the fields already set and leaving the rest unchanged.
            setID(resultSet.getString("0"));
            setVehi(resultSet.getString("1"));
            setVehi_id(resultSet.getString("2"));
            setTime(resultSet.getString("3"));
            setHander(resultSet.getString("4"));
            setCompany(resultSet.getString("5"));
            setCost(resultSet.getString("6"));
            setCost_part(resultSet.getString("7"));
            setImg(resultSet.getString("8"));
            setOperator(resultSet.getString("9"));
            setOperator_id(resultSet.getString("10"));
            setContent(resultSet.getString("11"));
            setState(resultSet.getString("12"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String getHander() {
        return hander;
    }

    public void setHander(String hander) {
        this.hander = hander;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCost_part() {
        return cost_part;
    }

    public void setCost_part(String cost_part) {
        this.cost_part = cost_part;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first so that the Parcel constructor can hand the same stream to
        // CommonInfo before reading these four.
        super.writeToParcel(dest, flags);
        dest.writeString(hander);
        dest.writeString(company);
        dest.writeString(cost_part);
        dest.writeString(content);
    }

    /**
     * Each constant's ordinal is the key of one form row; the display-only row and the button have
     * none.
     */
    private enum  ITEMS{
        Vehicle,
        Time,
        Hander,
        Company,
        Cost,
        Cost_part,
        Content,
        Image
    }
    /**
     * Rebuilds a FixInfo through the Parcel constructor; newArray only allocates.
     */
    public static final Parcelable.Creator<FixInfo> CREATOR = new Parcelable.Creator<FixInfo>() {
        @Override
        public FixInfo createFromParcel(Parcel source) {
            return new FixInfo(source);
        }

        @Override
        public FixInfo[] newArray(int size) {
            return new FixInfo[size];
        }
    };
}
