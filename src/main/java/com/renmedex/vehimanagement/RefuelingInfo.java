/*
 * Models one refueling record: it fills its fields from a positional query row, builds the edit
 * form for them, keeps form edits in those fields and saves them by running an add or modify
 * procedure. getInputItems tags each form item with an ITEMS ordinal, and the listener from
 * getItemChangeListener turns that index back into the field to set, so both must follow the same
 * enum order. The save listener validates with checkInputParams, picks the add or modify statement
 * by whether mOriginID is empty, then notifies an administrator with the record id. Parcel reads
 * and writes share one field order, after the superclass state.
 */
package com.renmedex.vehimanagement;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RefuelingInfo extends CommonInfo {
    /**
     * Fields start as empty strings so the isEmpty checks in the form builder and validator work
     * on a new record.
     */
    private String otype = "";
    private String otype_id = "";
    private String station = "";
    private String per = "";
    private String km = "";

    public static final Parcelable.Creator<RefuelingInfo> CREATOR = new Parcelable.Creator<RefuelingInfo>() {
        @Override
        public RefuelingInfo createFromParcel(Parcel source) {
            return new RefuelingInfo(source);
        }

        @Override
        public RefuelingInfo[] newArray(int size) {
            return new RefuelingInfo[size];
        }
    };

    /**
     * Reads must follow the exact order of writeToParcel: superclass state first, then otype,
     * otype_id, station, per, km.
     */
    RefuelingInfo(Parcel source) {
        super(source);
        otype = source.readString();
        otype_id = source.readString();
        station = source.readString();
        per = source.readString();
        km = source.readString();
    }

    RefuelingInfo(String title, String sql) {
        super(title, sql);
    }

    /**
     * The statement ends with an open comparison on id_refu, so a record id has to follow it
     * before it can run; its thirteen selected columns are what onReceiveDateFromServer reads by
     * position.
     */
    RefuelingInfo(String title) {
        this(title, "  select id_refu,TB2.license_tag,vehicle,TB3.name,otp,station,cost,price_per,TB1.km,TB4.name as 'opr',operator,img,TB1.ntime\n" +
                "  from refueling as TB1,vehicle_info as TB2,oiltype as TB3,employee as TB4\n" +
                "  where TB1.vehicle=TB2.id_vehicle and TB1.otp=TB3.id_ot and TB1.operator=TB4.id_emp and TB1.del=0 and id_refu=");
    }

    @Override
    public void onReceiveDateFromServer(JSONObject jsonObject) {
        try {
            // Keys are column positions of the select: 1 is the licence tag shown to the user and
            // 2 the vehicle id, 3 the oil type name and 4 its id, 9 the operator name and 10 its
            // id.
            setID(jsonObject.getString("0"));
            setVehi(jsonObject.getString("1"));
            setVehi_id(jsonObject.getString("2"));
            setOtype(jsonObject.getString("3"));
            setOtype_id(jsonObject.getString("4"));
            setStation(jsonObject.getString("5"));
            setCost(jsonObject.getString("6"));
            setPer(jsonObject.getString("7"));
            setKm(jsonObject.getString("8"));
            setOperator(jsonObject.getString("9"));
            setOperator_id(jsonObject.getString("10"));
            setImg(jsonObject.getString("11"));
            setTime(jsonObject.getString("12"));

        } catch (JSONException e) {
            // A missing key stops the mapping here, so fields before it hold new values and later
            // ones keep their old values.
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<InputItem> getInputItems(GetImageHelper helper) {
        ArrayList<InputItem> inputItems = new ArrayList<>();

        // Empty values go to the form as null and an empty id as "-1", so a new record shows no
        // preselected vehicle.
        InputItem item = new InputItem(InputItem.ItemType.Select,"选择车辆",true,null,"select license_tag,id_vehicle from vehicle_info where del=0",ITEMS.Vehicle.ordinal(),getVehi().isEmpty() ? null : getVehi());
        item.setDataID(getVehi_id().isEmpty() ? "-1" : getVehi_id());
        inputItems.add(item);

        InputItem itemTime = new InputItem(InputItem.ItemType.DateTime,"加油时间",true,null,"",ITEMS.Time.ordinal(),getTime().isEmpty() ? null : getTime());
        inputItems.add(itemTime);

        InputItem itemType = new InputItem(InputItem.ItemType.Select,"加油类型",true,null,"select name,id_ot from oiltype where del=0",ITEMS.Type.ordinal(),getOtype().isEmpty() ? null : getOtype());
        itemType.setDataID(getOtype_id().isEmpty() ? "-1" : getOtype_id());
        inputItems.add(itemType);

        InputItem itemStation = new InputItem(InputItem.ItemType.Edit,"加油站",false,null,"text",ITEMS.Station.ordinal(),getStation().isEmpty() ? null : getStation());
        inputItems.add(itemStation);

        InputItem itemCost = new InputItem(InputItem.ItemType.Edit,"金额",true,"元","deci",ITEMS.Cost.ordinal(),getCost().isEmpty() ? null : getCost());
        inputItems.add(itemCost);

        InputItem itemPer = new InputItem(InputItem.ItemType.Edit,"油料单价",true,"元","deci",ITEMS.Per.ordinal(),getPer().isEmpty() ? null : getPer());
        inputItems.add(itemPer);

        InputItem itemKm = new InputItem(InputItem.ItemType.Edit,"加油时公里数",true,"KM","num",ITEMS.KM.ordinal(),getKm().isEmpty() ? null : getKm());
        inputItems.add(itemKm);

        // The operator is display-only: its value is the current name, and the change listener
        // ignores this item.
        InputItem itemOperator = new InputItem(InputItem.ItemType.Show,"记录人",false, "",getOperator(),ITEMS.Operator.ordinal(), getOperator().isEmpty() ? null : getOperator());
        itemOperator.setDataID(getOperator_id().isEmpty() ? "-1" : getOperator_id());
        inputItems.add(itemOperator);

        InputItem itemImage = new InputItem(InputItem.ItemType.Image,"票据图片",helper,ITEMS.Image.ordinal(), getImg().isEmpty() ? null : getImg());
        inputItems.add(itemImage);

        // The save button carries the click listener instead of an ITEMS ordinal.
        inputItems.add(new InputItem(InputItem.ItemType.Button,"保存",getSaveListener()));
        return inputItems;
    }

    // Ordinals are used as the item ids passed to InputItem
    private enum ITEMS{Vehicle,Time,Type,Station,Cost,Per,KM,Operator,Image}

    @Override
    public ListItemAdapter.OnItemChangeListener getItemChangeListener() {
        return new ListItemAdapter.OnItemChangeListener() {
            @Override
            public void onChanged(int index, String value,String extra) {
                // The index is used as an ITEMS ordinal, so an index of 9 or more throws
                // ArrayIndexOutOfBoundsException.
                ITEMS item = ITEMS.values()[index];
                switch (item) {
                    case Vehicle:
                        setVehi(value);
                        // Concatenation stores a null extra as the text "null" rather than a null
                        // field.
                        setVehi_id(""+extra);
                        break;
                    case Time:
                        setTime(value);
                        break;
                    case Type:
                        setOtype(value);
                        setOtype_id(""+extra);
                        break;
                    case Station:
                        setStation(value);
                        break;
                    case Cost:
                        setCost(value);
                        break;
                    case Per:
                        setPer(value);
                        break;
                    case KM:
                        setKm(value);
                        break;
                    // Operator changes are dropped, since the operator comes from the loaded
                    // record.
                    case Operator:
                        break;
                    case Image:
                        setImg(value);
                        break;
                }
            }
        };
    }

    @Override
    protected boolean checkInputParams() {
        // Checks run in form order and stop at the first gap with one toast; station is the only
        // field left unchecked, so it may be saved empty.
        if (getVehi().isEmpty() || getVehi_id().isEmpty()) {
            showToast("请选择加油的车辆！");
            return false;
        }
        if (getTime().isEmpty()) {
            showToast("请选择加油的时间！");
            return false;
        }
        if (getOtype().isEmpty() || getOtype_id().isEmpty()) {
            showToast("请选择油料的类型！");
            return false;
        }
        if (getCost().isEmpty()) {
            showToast("请输入此次加油的总金额！");
            return false;
        }
        if (getPer().isEmpty()) {
            showToast("请输入油料的单价！");
            return false;
        }
        if (getKm().isEmpty()) {
            showToast("请输入加油时车辆的公里数！");
            return false;
        }
        return true;
    }

    @Override
    public View.OnClickListener getSaveListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (checkInputParams()) {
                    // Numeric ids and amounts go in unquoted and text values inside quotes; for
                    // vehicle 3, oil type 2, cost 300, price 7.5, 40000 km and operator 5 the add
                    // call begins "exec addRefueling 3,2,".
                    String sql_base = "exec addRefueling %1,%2,'%3','%4',%5,%6,%7,%8,'%9'";
                    // A non-empty mOriginID means an existing record is being edited; #1 receives
                    // that id and #2 a fixed status text.
                    if (!mOriginID.isEmpty())
                        sql_base = "exec modifyRefueling %1,%2,'%3','%4',%5,%6,%7,%8,'%9',#1,'#2'";

                    // Free-text station name is quoted in the SQL, so its single quotes are doubled, and it goes in
                    // last, so that no later placeholder is looked for inside it
                    String sql = sql_base
                            .replace("%1", getVehi_id())
                            .replace("%2", getOtype_id())
                            .replace("%3", getTime())
                            .replace("%5", getCost())
                            .replace("%6", getPer())
                            .replace("%7", getKm())
                            .replace("%8", getOperator_id())
                            .replace("%9", getImg())
                            .replace("#1", mOriginID)
                            .replace("#2", "待审核")
                            .replace("%4", getStation().replace("'", "''"));

                    // After the statement is sent, the runnable handed to sendResultToServer runs
                    // the notification for the matching case.
                    sendResultToServer(sql, v, new Runnable() {
                        @Override
                        public void run() {
                            if (!mOriginID.isEmpty()) {
                                // An edit already knows its id, so it is passed directly with the
                                // table name.
                                Notification.NotifyToAdmin(loginFragment.uname + "修改了加油登记记录，请及时审核", mOriginID, "refueling", "");
                            } else {
                                // A new record's id is not known here, so it is looked up first.
                                getAddIdAndNotify();
                            }
                        }
                    });
                }
            }
        };
    }

    private void getAddIdAndNotify() {
        // Takes the highest live id entered by this operator as the id of the record just added.
        String sql = "select top 1 id_refu from refueling where del=0 and operator=" + getOperator_id() + " order by id_refu desc";
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean success, JSONObject jsonObject) {
                if (success) {
                    try {
                        // row0 is the first result row and key "0" its only column, id_refu.
                        JSONObject object = jsonObject.getJSONObject("row0");
                        String id = object.getString("0");
                        Notification.NotifyToAdmin(loginFragment.uname + "提交了加油登记，请及时审核", id, "refueling", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public String getOtype() {
        return otype;
    }

    public void setOtype(String otype) {
        this.otype = otype;
    }

    public String getOtype_id() {
        return otype_id;
    }

    public void setOtype_id(String otype_id) {
        this.otype_id = otype_id;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public String getPer() {
        return per;
    }

    public void setPer(String per) {
        this.per = per;
    }

    public String getKm() {
        return km;
    }

    public void setKm(String km) {
        this.km = km;
    }

    @Override
    public int describeContents() {
        // No extra flags beyond the superclass's are reported.
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first, so the parcel constructor can call super(source) before
        // reading these five strings.
        super.writeToParcel(dest, flags);
        dest.writeString(otype);
        dest.writeString(otype_id);
        dest.writeString(station);
        dest.writeString(per);
        dest.writeString(km);
    }
}
