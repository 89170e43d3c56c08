/*
 * Holds one accident record and turns it into an ordered list of form items. It copies form edits
 * back into its fields, checks the required fields and saves through a stored-procedure call. Data
 * comes in from a server row through onReceiveDateFromServer or from a Parcel, and goes out
 * through writeToParcel or the SQL built in the save listener. The ITEMS ordinals link the two
 * directions: getInputItems tags each editable item with one, and the change listener maps that
 * index back to the matching setter. Saving runs checkInputParams first, then sends an add or
 * modify call, and its callback notifies an administrator with the record id.
 */
package com.renmedex.vehimanagement;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accident record: builds the input form, validates it and saves it to the server.
 */
public class AccidentInfo extends CommonInfo {
    /**
     * Lets Android rebuild the record from a Parcel through the Parcel constructor, which must
     * read fields in the same order writeToParcel writes them.
     */
    public static final Parcelable.Creator<AccidentInfo> CREATOR =
            new Parcelable.Creator<AccidentInfo>() {
                @Override
                public AccidentInfo createFromParcel(Parcel source) {
                    return new AccidentInfo(source);
                }

                @Override
                public AccidentInfo[] newArray(int size) {
                    return new AccidentInfo[size];
                }
            };
    /**
     * Accident-only fields start as empty strings rather than null, so the isEmpty calls in the
     * form and in validation work on a brand-new record.
     */
    private String driver = "";
    private String addr = "";
    private String property = "";
    private String respon = "";
    private String driver_id = "";

    /**
     * Reads the parent's fields first, then the five accident fields in exactly the order
     * writeToParcel writes them; changing one order without the other shifts every value.
     */
    AccidentInfo(Parcel inParcel) {
        super(inParcel);
        driver = inParcel.readString();
        addr = inParcel.readString();
        property = inParcel.readString();
        respon = inParcel.readString();
        driver_id = inParcel.readString();
    }

    AccidentInfo(String title, String sql) {
        super(title, sql);
    }

    /**
     * The inner query joins each accident to its vehicle plate, its driver and that driver's
     * employee name, and the outer query adds the recorder's name as the last column. The text
     * ends at A.id_acc= with no value, so it is a full statement only once an accident id follows
     * it. Column positions here are what onReceiveDateFromServer reads by index.
     */
    AccidentInfo(String title) {
        this(title, "select A.*,B.name from\n" +
                "(select id_acc,TB2.license_tag,TB1.vehicle,TB1.ntime,TB4.name,TB1.driver,TB1.addr,TB1.property,TB1.respon," +
                "TB1.cost,TB1.img,TB1.operator,TB1.states\n" +
                "from accident as TB1,vehicle_info as TB2,drivers_info as TB3,employee as TB4\n" +
                "where TB1.vehicle=TB2.id_vehicle and TB1.driver=TB3.id_driver and TB3.employee_id=TB4.id_emp) as A,employee as B\n" +
                "where A.operator=B.id_emp and A.id_acc=");
    }

    /**
     * Builds the form in display order, and each editable item carries its ITEMS ordinal so that
     * edits can be routed back. The required flags on vehicle, time, driver and cost match the
     * four checks in checkInputParams.
     */
    @Override
    public ArrayList<InputItem> getInputItems(GetImageHelper helper) {
        InputItem item;
        ArrayList<InputItem> items = new ArrayList<>();
        item = new InputItem(InputItem.ItemType.Select, "选择车辆", true,
                null, "select license_tag,id_vehicle from vehicle_info where del=0",
                ITEMS.Vehicle.ordinal(), getVehi().isEmpty() ? null : getVehi());
        // Select items also carry the stored id, with "-1" used when no id is stored yet.
        item.setDataID(getVehi_id().isEmpty() ? "-1" : getVehi_id());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Time, "发生时间", true, null, null,
                ITEMS.Time.ordinal(), getTime().isEmpty() ? null : getTime());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Select, "驾驶人", true,
                null, "select TB2.name,TB1.id_driver from drivers_info as TB1,employee as TB2 " +
                "where TB1.employee_id=TB2.id_emp and TB1.del=0",
                ITEMS.Driver.ordinal(), getDriver().isEmpty() ? null : getDriver());
        item.setDataID(getDriver_id().isEmpty() ? "-1" : getDriver_id());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Edit, "支出费用", true, "元", "deci", ITEMS.Cost.ordinal(), getCost().isEmpty() ? null : getCost());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Edit, "发生地点", false, "", "text",
                ITEMS.Addr.ordinal(), getAddr().isEmpty() ? null : getAddr());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Edit, "事故性质", false, "", "text",
                ITEMS.Property.ordinal(), getProperty().isEmpty() ? null : getProperty());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Edit, "事故责任", false, "", "text",
                ITEMS.Respon.ordinal(), getRespon().isEmpty() ? null : getRespon());
        items.add(item);
        // The recorder is display-only and gets index -1 instead of an ITEMS ordinal.
        item = new InputItem(InputItem.ItemType.Show, "记录人", false, null, getOperator().isEmpty() ? null : getOperator(), -1);
        items.add(item);
        item = new InputItem(InputItem.ItemType.Image, "票据图片", helper, ITEMS.Image.ordinal(), getImg().isEmpty() ? null : getImg());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Button, "保存", getSaveListener());
        items.add(item);
        return items;
    }

    /**
     * Checks fields in form order and stops at the first failure, showing one toast; only the
     * fields flagged required in getInputItems are checked. Cost must parse as a number because it
     * goes into the SQL without quotes.
     */
    @Override
    protected boolean checkInputParams() {
        if (getVehi().isEmpty() || getVehi_id().isEmpty()) {
            showToast("请选择出事车辆！");
            return false;
        } else if (getTime().isEmpty()) {
            showToast("请选择发生时间！");
            return false;
        } else if (getDriver().isEmpty() || getDriver_id().isEmpty()) {
            showToast("请选择驾驶人！");
            return false;
        } else if (getCost().isEmpty() || !isDecimal(getCost())) {
            showToast("请输入支出费用！");
            return false;
        }
        return true;
    }

    /**
     * Uses BigDecimal parsing as the number test: "120.5", "-3" and "1E3" pass, while "" or "120元"
     * throw NumberFormatException and give false.
     */
    private static boolean isDecimal(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Doubles single quotes so text can sit inside a quoted SQL literal.
     */
    private static String escapeQuote(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * An empty mOriginID means a new record and calls addAccident; otherwise modifyAccident gets
     * the same nine values plus the state text 待审核 and the original id. Quoted slots take
     * escapeQuote output, so an address such as north gate's yard is sent as 'north gate''s yard',
     * while ids and cost go in bare. Example: vehicle 5, driver 7, cost 120.5 and operator 3 give
     * exec addAccident 5,'...',7,'...','...','...',120.5,'...',3.
     */
    @Override
    public View.OnClickListener getSaveListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkInputParams())
                    return;
                String sql; // the typed texts go in last, so that the other values' placeholders are not looked for inside them
                if (mOriginID.isEmpty()) {
                    sql = "exec addAccident %1,'%2',%3,'%4','%5','%6',%7,'%8',%9";
                    sql = sql.replace("%1", getVehi_id()).replace("%2", escapeQuote(getTime()))
                            .replace("%3", getDriver_id()).replace("%7", getCost())
                            .replace("%8", escapeQuote(getImg())).replace("%9", getOperator_id())
                            .replace("%4", escapeQuote(getAddr())).replace("%5", escapeQuote(getProperty())).replace("%6", escapeQuote(getRespon()));
                } else {
                    sql = "exec modifyAccident %1,'%2',%3,'%4','%5','%6',%7,'%8',%9,'#1',#2";
                    sql = sql.replace("%1", getVehi_id()).replace("%2", escapeQuote(getTime()))
                            .replace("%3", getDriver_id()).replace("%7", getCost())
                            .replace("%8", escapeQuote(getImg())).replace("%9", getOperator_id()).replace("#1", "待审核")
                            .replace("#2", mOriginID)
                            .replace("%4", escapeQuote(getAddr())).replace("%5", escapeQuote(getProperty())).replace("%6", escapeQuote(getRespon()));
                }
                // The Runnable given to sendResultToServer does the notification: a modify already
                // knows its id, while an add has to look the id up first.
                sendResultToServer(sql, view, new Runnable() {
                    @Override
                    public void run() {
                        if (!mOriginID.isEmpty()) {
                            //如果是修改消息，那么其中的id已知
                            Notification.NotifyToAdmin(loginFragment.uname + "修改了事故登记记录，请及时审核", mOriginID, "accident", "");
                        } else {
                            //如果是添加消息，那么应该发请求来获取最新的id数据。
                            getAddIdAndNotify();

                        }
                    }
                });

            }
        };
    }

    /**
     * Finds the newest non-deleted accident by this operator by taking the highest id_acc, and
     * reads that id from the first row's first column. If the query fails, no notification is
     * sent; if that cell is missing, only the stack trace is printed.
     */
    private void getAddIdAndNotify() {
        String sql = "select top 1 id_acc from accident where del=0 and operator=" + getOperator_id() + " order by id_acc desc";
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean state, JSONObject data) {
                if (state) {
                    try {
                        String id = data.getJSONObject("row0").getString("0");
                        Notification.NotifyToAdmin(loginFragment.uname + "提交了事故登记，请及时审核", id, "accident", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Maps a form index back to its field through ITEMS.values(), so the index must be an ordinal
     * handed out in getInputItems. For the two select items, val is the shown name and ext is the
     * chosen id, and both are stored.
     */
    @Override
    public ListItemAdapter.OnItemChangeListener getItemChangeListener() {
        return new ListItemAdapter.OnItemChangeListener() {
            @Override
            public void onChanged(int index, String val, String ext) {
                ITEMS item = ITEMS.values()[index];
                switch (item) {
                    case Cost:
                        setCost(val);
                        break;
                    case Addr:
                        setAddr(val);
                        break;
                    case Driver:
                        setDriver(val);
                        setDriver_id(ext + "");
                        break;
                    case Vehicle:
                        setVehi(val);
                        setVehi_id(ext + "");
                        break;
                    case Image:
                        setImg(val);
                        break;
                    case Time:
                        setTime(val);
                        break;
                    case Property:
                        setProperty(val);
                        break;
                    case Respon:
                        setRespon(val);
                        break;
                }
            }
        };
    }

    /**
     * Reads one row whose keys are the column positions of the query from the single-argument
     * constructor: 4 is the driver's name, 5 the driver id, 11 the operator id and 13 the
     * recorder's name from the outer join. A JSONException keeps the fields set before the missing
     * key and skips the rest.
     */
    @Override
    public void onReceiveDateFromServer(JSONObject jo) {
        try {
            setID(jo.getString("0"));
            setVehi(jo.getString("1"));
            setVehi_id(jo.getString("2"));
            setTime(jo.getString("3"));
            setDriver(jo.getString("4"));
            setDriver_id(jo.getString("5"));
            setAddr(jo.getString("6"));
            setProperty(jo.getString("7"));
            setRespon(jo.getString("8"));
            setCost(jo.getString("9"));
            setImg(jo.getString("10"));
            setOperator_id(jo.getString("11"));
            setState(jo.getString("12"));
            setOperator(jo.getString("13"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * Writes the parent's fields, then the accident fields in the order the Parcel constructor
     * reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(driver);
        dest.writeString(addr);
        dest.writeString(property);
        dest.writeString(respon);
        dest.writeString(driver_id);
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getRespon() {
        return respon;
    }

    public void setRespon(String respon) {
        this.respon = respon;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    /**
     * Ordinals double as form item indices, so adding or reordering values changes the index of
     * every later item, in getInputItems and onChanged alike.
     */
    private enum ITEMS {
        Vehicle, Time, Driver, Addr, Property, Respon, Cost, Image
    }
}
