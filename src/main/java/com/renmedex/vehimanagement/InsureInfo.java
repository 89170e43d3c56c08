/*
 * Holds one insurance record for a vehicle and drives its edit form. A record is filled from a
 * server row keyed "0" to "12", or rebuilt from a Parcel, and getInputItems turns its fields into
 * form rows whose item ids are ITEMS ordinals. The item-change listener maps those ids back onto
 * the setters. The save listener validates the fields, builds an add or modify stored-procedure
 * call depending on whether mOriginID is empty, sends it, and then notifies the administrator with
 * the record id.
 */
package com.renmedex.vehimanagement;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InsureInfo extends CommonInfo {
    private String nextTime = "";
    private String hander = "";
    private String company = "";
    private String content = "";

    /**
     * The ordinals serve as form item ids, and the change listener turns them back into constants,
     * so reordering these constants changes which field each form row updates.
     */
    private enum ITEMS {
        Vehicle,
        Time,
        NextTime,
        Hander,
        Company,
        Content,
        Cost,
        Image
    }

    public static final Parcelable.Creator<InsureInfo> CREATOR = new Parcelable.Creator<InsureInfo>() {
        @Override
        public InsureInfo createFromParcel(Parcel in) {
            return new InsureInfo(in);
        }

        @Override
        public InsureInfo[] newArray(int size) {
            return new InsureInfo[size];
        }
    };
    /**
     * The base fields are read first and these four after them, in the same order writeToParcel
     * writes them; any change to one order must be made in the other.
     */
    InsureInfo( Parcel in){
        super(in);
        nextTime = in.readString();
        hander = in.readString();
        company = in.readString();
        content = in.readString();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeString(nextTime);
        dest.writeString(hander);
        dest.writeString(company);
        dest.writeString(content);
    }

    InsureInfo( String title, String sql ) {
        super(  title,  sql );
    }

    /**
     * The query ends with id_insure=, so a record id must follow it to select a single row; its
     * thirteen columns line up with the keys read in onReceiveDateFromServer.
     */
    InsureInfo( String title ) {
        this( title, "select id_insure,TB2.license_tag,vehicle,TB1.ntime,nexttime,hander,company,content,cost,img,TB3.name,operator,states\n" +
                "from insure as TB1,vehicle_info as TB2,employee as TB3\n" +
                "where TB1.vehicle=TB2.id_vehicle and TB1.operator = TB3.id_emp and TB1.del=0 and id_insure=");
    }
    public String getNextTime () {
        return nextTime;
    }
    @Override
    public ArrayList<InputItem> getInputItems(GetImageHelper h) {
        ArrayList<InputItem> results=new ArrayList<>();
        InputItem item;
        // Empty values become null text so the row shows nothing; the vehicle row's dataID falls
        // back to "-1" when no vehicle id is known.
        results.add(item = new InputItem(InputItem.ItemType.Select,"选择车辆" ,true ,null,
                "select license_tag,id_vehicle from vehicle_info where del=0",ITEMS.Vehicle.ordinal(),
                getVehi().isEmpty()?null:getVehi())
        );
        item.setDataID(getVehi_id().isEmpty()? "-1" : getVehi_id());
        results.add(new InputItem(InputItem.ItemType.Time,"保险日期" ,true ,null,null,ITEMS.Time.ordinal(),
                getTime().isEmpty()?null:getTime()));
        results.add(new InputItem(InputItem.ItemType.Time,"保险到期日期" ,true ,null,null,ITEMS.NextTime.ordinal(),
                getNextTime().isEmpty()?null:getNextTime()));
        results.add(new InputItem(InputItem.ItemType.Edit,"经办人" ,true ,null,"text",ITEMS.Hander.ordinal(),
                getHander().isEmpty()?null:getHander()));
        results.add(new InputItem(InputItem.ItemType.Edit,"保险公司" ,false ,null,"text",ITEMS.Company.ordinal(),
                getCompany().isEmpty()?null:getCompany()));
        results.add(new InputItem(InputItem.ItemType.Edit,"保险费用" ,true ,"元","deci",ITEMS.Cost.ordinal(),
                getCost().isEmpty()?null:getCost()));
        // The operator name goes into the extend slot of this read-only row, and its id of -1
        // matches no ITEMS ordinal.
        results.add(new InputItem(InputItem.ItemType.Show,"登记人" ,false, null, (getOperator().isEmpty())?null:getOperator()
                ,-1));
        results.add(new InputItem(InputItem.ItemType.Remark,"保险项目内容" ,false ,null,null,ITEMS.Content.ordinal(),
                getContent().isEmpty()?null:getContent()));
        results.add(new InputItem(InputItem.ItemType.Image,"票据图片" ,h,ITEMS.Image.ordinal(),getImg().isEmpty()?null:getImg()));
        results.add(new InputItem(InputItem.ItemType.Button,"保存" ,getSaveListener()));
        return results;
    }

    @Override
    public void onReceiveDateFromServer(JSONObject result) {
        try {
            // Keys follow the select's column order: 0 id_insure, 1 plate, 2 vehicle id, 3 time, 4
            // next time, 5 handler, 6 company, 7 content, 8 cost, 9 image, 10 operator name, 11
            // operator id, 12 state. A missing key throws at that point, so the setters before it
            // have already run and the later fields keep their old values.
            setID(result.getString("0"));
            setVehi(result.getString("1"));
            setVehi_id(result.getString("2"));
            setTime(result.getString("3"));
            setNextTime(result.getString("4"));
            setHander(result.getString("5"));
            setCompany(result.getString("6"));
            setContent(result.getString("7"));
            setCost(result.getString("8"));
            setImg(result.getString("9"));
            setOperator(result.getString("10"));
            setOperator_id(result.getString("11"));
            setState(result.getString("12"));
        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }

    // doubles single quotes so a value cannot end its quoted sql literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // returns the value as a plain decimal number, or null if it is not one
    private static String toSqlNumber(String value) {
        // BigDecimal accepts the trimmed text in plain or exponent form and toPlainString removes
        // the exponent, so " 1e3 " becomes "1000", "12.50" stays "12.50" and "abc" gives null.
        if (value == null) {
            return null;
        }
        try {
            return new java.math.BigDecimal(value.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public View.OnClickListener getSaveListener(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if( checkInputParams()) {
                    String mSql;
                    // An empty mOriginID means a new record and calls addInsure with nine
                    // arguments; otherwise modifyInsure also receives the status string as #1 and
                    // the record id as #2.
                    if (mOriginID.isEmpty()) {
                        mSql = "exec addInsure  %1,'%2','%3','%4','%5','%6',%7,'%8',%9";
                    } else {
                        mSql = "exec modifyInsure  %1,'%2','%3','%4','%5','%6',%7,'%8',%9,'#1',#2";
                    }
                    // Cost is inserted unquoted as %7; checkInputParams has already made sure
                    // toSqlNumber returns non-null, because replace would throw on a null
                    // replacement. For example, vehicle 5 and cost "12.50" give "exec addInsure
                    // 5,'…',…,12.50,…".
                    mSql = mSql.replace("%1", getVehi_id())
                            .replace("%2", escapeSql(getTime()))
                            .replace("%3", escapeSql(getNextTime()))
                            .replace("%7", toSqlNumber(getCost()))
                            .replace("%8", escapeSql(getImg()))
                            .replace("%9", getOperator_id());

                    // #1 and #2 are filled before the typed texts so that a "#1" typed by the user
                    // is left as it is.
                    if (!mOriginID.isEmpty()) {
                        mSql = mSql.replace("#1", "待审核").replace("#2", mOriginID);
                    }
                    // the typed texts go in last, so that the other values' placeholders are not looked for inside them
                    mSql = mSql.replace("%4", escapeSql(getHander()))
                            .replace("%5", escapeSql(getCompany()))
                            .replace("%6", escapeSql(getContent()));

                    // The runnable runs after the send; a modify already knows its id, while an
                    // add has to look its new id up first.
                    sendResultToServer(mSql, v, new Runnable() {
                        @Override
                        public void run() {
                            //notify the administrator
                            if( !mOriginID.isEmpty()) {
                                Notification.NotifyToAdmin(loginFragment.uname +"修改了保险登记记录，请及时审核",mOriginID,"insure","");
                            }else {
                                getAddIdAndNotify();
                            }
                        }
                    });

                }
            }
        };
    }
    private void getAddIdAndNotify() {
        // Takes the newest non-deleted row by this operator, ordered by id descending, as the one
        // just added, and reads its id from column "0" of "row0"; on a failed query no
        // notification is sent.
        ClientNetty.VehicleCommonQuery("select top 1 id_insure from insure where del=0 and operator=" + getOperator_id() + " order by id_insure desc", new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean isOk, JSONObject obj) {
                String id ;
                if(isOk) {
                    try {

                        JSONObject jobj = obj.getJSONObject("row0");
                        id = jobj.getString("0");
                        Notification.NotifyToAdmin(loginFragment.uname + "提交了保险登记，请及时审核",
                                id, "insure", "");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

            }
        });
    }
    @Override
    public ListItemAdapter.OnItemChangeListener getItemChangeListener() {
        return new ListItemAdapter.OnItemChangeListener() {
            @Override
            public void onChanged(int position, String value, String id) {
                // position is read as an ITEMS ordinal, the same number getInputItems stores as
                // each row's item id; for the vehicle both the display text and the selected id
                // are stored.
                ITEMS item = ITEMS.values()[position];
                // used for any item changed just save to object
                switch (item){
                    case Vehicle:
                        setVehi(value);
                        setVehi_id(""+id);
                        break;
                    case Time:
                        setTime(value);
                        break;
                    case NextTime:
                        setNextTime(value);
                        break;
                    case Cost:
                        setCost(value);
                        break;
                    case Hander:
                        setHander(value);
                        break;
                    case Company:
                        setCompany(value);
                        break;
                    case Image:
                        setImg(value);
                        break;
                    case Content:
                        setContent(value);
                        break;
                    default:
                        break;
                }

            }
        };
    }
    @Override
    protected boolean checkInputParams() {
        // The checks run in a fixed order and only the first failure shows a toast: vehicle name
        // and id, insurance date, expiry date, handler, then a cost that parses as a number. For
        // example, a cost of "abc" passes every earlier check and shows the cost message. Company
        // and content are optional.
        if(!getVehi().isEmpty()&&!getVehi_id().isEmpty()) {
            if (!getTime().isEmpty()) {
                if (!getNextTime().isEmpty()) {

                    if(!getHander().isEmpty()){
                        if(toSqlNumber(getCost()) != null){
                             return true;
                        }else{
                            showToast("请输入保险费用！");
                        }
                    }else{
                        showToast("请输入经办人！");
                    }
                } else {
                    showToast("请选择保险到期日期！");
                }
            } else {
                showToast("请选择保险日期");
            }

        }else{
            showToast("请选择车辆！");
        }
        return false;
    }

    public void setNextTime (String param) {
        nextTime=param;
    }

    public String getHander () {
        return hander;
    }

    public void setHander (String param) {
        hander=param;
    }

    public String getCompany () {
        return company;
    }
    public void setCompany (String param) {
        company=param;
    }
    public String getContent () {
        return content;
    }
    public void setContent (String param) {
        content=param;
    }

}
