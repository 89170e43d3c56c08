/*
 * Holds one annual-inspection record and follows the same cycle as AccidentInfo. A server row or a
 * Parcel fills the fields, and getInputItems turns them into form items tagged with ITEMS
 * ordinals. The change listener writes edits back through those ordinals, and the save listener
 * validates the fields, then sends an add or modify procedure call. The callback of that call
 * notifies an administrator with the record id, which for a new record is found with a second
 * query.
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
 * Annual inspection record: builds the input form, validates it and saves it to the server.
 */
public class AuditInfo extends CommonInfo {
    /**
     * Rebuilds the record from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<AuditInfo> CREATOR =
            new Parcelable.Creator<AuditInfo>() {
                @Override
                public AuditInfo createFromParcel(Parcel source) {
                    return new AuditInfo(source);
                }

                @Override
                public AuditInfo[] newArray(int size) {
                    return new AuditInfo[size];
                }
            };
    /**
     * Inspection-only fields hold the next inspection date, the 送检人 entry and the inspecting unit;
     * they start empty so the isEmpty checks work on a new record.
     */
    private String nextTime = "";
    private String hander = "";
    private String company = "";

    /**
     * Must read the three fields in the same order writeToParcel writes them, after the parent's
     * fields.
     */
    AuditInfo(Parcel inParcel) {
        super(inParcel);
        nextTime = inParcel.readString();
        hander = inParcel.readString();
        company = inParcel.readString();
    }

    AuditInfo(String title, String sql) {
        super(title, sql);
    }

    /**
     * Joins each inspection to its vehicle plate and to the recorder's employee name, and skips
     * deleted rows. The text ends at id_audit=, so an inspection id must follow it. Unlike the
     * accident query, the recorder's name (column 9) comes before the operator id (column 10).
     */
    AuditInfo(String title) {
        this(title, "select id_audit,TB2.license_tag,vehicle,TB1.ntime,nexttime,hander,company,cost," +
                "img,TB3.name,operator,states\n" +
                "from audit as TB1,vehicle_info as TB2,employee as TB3\n" +
                "where TB1.vehicle=TB2.id_vehicle and TB1.operator = TB3.id_emp and TB1.del=0 and id_audit=");
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * Keeps the field order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(nextTime);
        dest.writeString(hander);
        dest.writeString(company);
    }

    public String getNextTime() {
        return nextTime;
    }

    /**
     * The display order differs from ITEMS order, with cost shown before company, but routing uses
     * the ordinal rather than the list position. Vehicle, both dates, 送检人 and cost are flagged
     * required, matching checkInputParams.
     */
    @Override
    public ArrayList<InputItem> getInputItems(GetImageHelper helper) {
        InputItem item;
        ArrayList<InputItem> items = new ArrayList<>();
        item = new InputItem(InputItem.ItemType.Select, "选择车辆", true,
                null, "select license_tag,id_vehicle from vehicle_info where del=0",
                ITEMS.Vehicle.ordinal(), getVehi().isEmpty() ? null : getVehi());
        item.setDataID(getVehi_id().isEmpty() ? "-1" : getVehi_id());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Time, "年检日期", true, null, null,
                ITEMS.Time.ordinal(), getTime().isEmpty() ? null : getTime());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Time, "下一年检日期", true, null, null,
                ITEMS.NextTime.ordinal(), getNextTime().isEmpty() ? null : getNextTime());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Edit, "送检人", true, null, "text",
                ITEMS.Hander.ordinal(), getHander().isEmpty() ? null : getHander());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Edit, "年检费用", true, "元", "deci",
                ITEMS.Cost.ordinal(), getCost().isEmpty() ? null : getCost());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Edit, "年检单位", false, null, "text",
                ITEMS.Company.ordinal(), getCompany().isEmpty() ? null : getCompany());
        items.add(item);
        // Display-only, with index -1 instead of an ordinal.
        item = new InputItem(InputItem.ItemType.Show, "登记人", false, null, getOperator().isEmpty() ? null : getOperator(), -1);
        items.add(item);
        item = new InputItem(InputItem.ItemType.Image, "票据图片", helper, ITEMS.Image.ordinal(), getImg().isEmpty() ? null : getImg());
        items.add(item);
        item = new InputItem(InputItem.ItemType.Button, "保存", getSaveListener());
        items.add(item);
        return items;
    }

    /**
     * Keys are the query's column positions: 4 is the next date, 5 送检人, 6 company, 7 cost, 8
     * image, 9 the recorder's name, 10 the operator id and 11 the state. A JSONException stops the
     * copy at the missing key.
     */
    @Override
    public void onReceiveDateFromServer(JSONObject jo) {
        try {
            setID(jo.getString("0"));
            setVehi(jo.getString("1"));
            setVehi_id(jo.getString("2"));
            setTime(jo.getString("3"));
            setNextTime(jo.getString("4"));
            setHander(jo.getString("5"));
            setCompany(jo.getString("6"));
            setCost(jo.getString("7"));
            setImg(jo.getString("8"));
            setOperator(jo.getString("9"));
            setOperator_id(jo.getString("10"));
            setState(jo.getString("11"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Doubles single quotes so text can sit inside a quoted SQL literal.
     */
    private static String escapeQuote(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * New records call addAudit with eight values; existing ones call modifyAudit with those eight
     * plus the state text 待审核 and the original id. Both dates, 送检人, company and image are quoted
     * and escaped, while vehicle id, cost and operator id go in bare. Example: vehicle 5, cost 300
     * and operator 3 give exec addAudit  5,'...','...','...','...',300,'...',3.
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
                    sql = "exec addAudit  %1,'%2','%3','%4','%5',%6,'%7',%8";
                    sql = sql.replace("%1", getVehi_id()).replace("%2", escapeQuote(getTime()))
                            .replace("%3", escapeQuote(getNextTime())).replace("%6", getCost()).replace("%7", escapeQuote(getImg())).replace("%8", getOperator_id())
                            .replace("%4", escapeQuote(getHander())).replace("%5", escapeQuote(getCompany()));
                } else {
                    sql = "exec modifyAudit  %1,'%2','%3','%4','%5',%6,'%7',%8,'#1',#2";
                    sql = sql.replace("%1", getVehi_id()).replace("%2", escapeQuote(getTime()))
                            .replace("%3", escapeQuote(getNextTime())).replace("%6", getCost())
                            .replace("%7", escapeQuote(getImg())).replace("%8", getOperator_id())
                            .replace("#1", "待审核").replace("#2", mOriginID)
                            .replace("%4", escapeQuote(getHander())).replace("%5", escapeQuote(getCompany()));
                }
                // For a modify the known id is used directly; for an add the id is fetched first.
                sendResultToServer(sql, view, new Runnable() {
                    @Override
                    public void run() {
                        if (!mOriginID.isEmpty()) {
                            Notification.NotifyToAdmin(loginFragment.uname + "修改了年审登记记录，请及时审核", mOriginID, "audit", "");
                        } else {
                            getAddIdAndNotify();

                        }
                    }
                });

            }
        };
    }

    /**
     * Takes the highest id_audit among this operator's non-deleted inspections as the new record's
     * id. If the query fails, nothing is sent; if the cell is missing, only the stack trace is
     * printed.
     */
    private void getAddIdAndNotify() {
        String sql = "select top 1 id_audit from audit where del=0 and operator=" + getOperator_id() + " order by id_audit desc";
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean state, JSONObject data) {
                if (state) {
                    try {
                        String id = data.getJSONObject("row0").getString("0");
                        Notification.NotifyToAdmin(loginFragment.uname + "提交了年审登记，请及时审核", id, "audit", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Only the vehicle select stores an ext value, as its id; every other item stores val alone.
     */
    @Override
    public ListItemAdapter.OnItemChangeListener getItemChangeListener() {
        return new ListItemAdapter.OnItemChangeListener() {
            @Override
            public void onChanged(int index, String val, String ext) {
                ITEMS item = ITEMS.values()[index];
                switch (item) {
                    case Hander:
                        setHander(val);
                        break;
                    case Cost:
                        setCost(val);
                        break;
                    case Company:
                        setCompany(val);
                        break;
                    case NextTime:
                        setNextTime(val);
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
                }
            }
        };
    }

    /**
     * Stops at the first empty required field, in form order, and shows one toast. Cost must also
     * parse as a number, since it is sent unquoted.
     */
    @Override
    protected boolean checkInputParams() {
        if (getVehi().isEmpty() || getVehi_id().isEmpty()) {
            showToast("请选择产生费用的车辆！");
            return false;
        } else if (getTime().isEmpty()) {
            showToast("请选择年检日期");
            return false;
        } else if (getNextTime().isEmpty()) {
            showToast("请选择下次年检日期！");
            return false;
        } else if (getHander().isEmpty()) {
            showToast("请输入送检人！");
            return false;
        } else if (getCost().isEmpty() || !isDecimal(getCost())) {
            showToast("请输入年检费用！");
            return false;
        }
        return true;
    }

    /**
     * Same BigDecimal test as in AccidentInfo: "300" and "0.5" pass, while "" or "三百" fail.
     */
    private static boolean isDecimal(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void setNextTime(String nextTime) {
        this.nextTime = nextTime;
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

    /**
     * Ordinals are the form item indices shared by getInputItems and onChanged, so reordering
     * these values shifts every later index.
     */
    private enum ITEMS {
        Vehicle, Time, NextTime, Hander, Company, Cost, Image
    }
}
