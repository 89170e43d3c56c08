/*
 * Describes a vehicle record as a Serializable bean, with static helpers that load, label and
 * delete vehicles through ClientNetty. queryInfoFromServer sends a name condition on a worker
 * thread and parses each returned row into a VehicleInfo. Back on the handler thread, UpdateStates
 * moves the records one at a time into the caller's list. Each move waits for updateStateLabel,
 * which looks up the vehicle's newest task with state 3 or 4 and builds strStateLabel. Only after
 * the last label does the caller's runnable get posted. deleteVehicleInfo sends a raw SQL
 * statement and reports the outcome with a toast.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleInfo implements Serializable {

    static void showToast(Context context, String strInfo) {
        Toast.makeText(context, strInfo, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends strSql as the "statement" field under the VehicleCommonQuery role. If isOk is true and
     * the "result" flag is true, it shows a toast and closes the activity. If the flag is false,
     * it shows the "error" text. If isOk is false, it shows strError. A JSONException is only
     * printed, so no toast appears in that case.
     */
    static void deleteVehicleInfo(String strSql, final Activity context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("statement", strSql);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Handler handler = new Handler();
        // The Handler is created on the calling thread and passed to ClientNetty, which then runs
        // on the new thread started below.
        ClientNetty netty = new ClientNetty(obj, Common.Role.VehicleCommonQuery.ordinal(), handler, new ClientNetty.ResultRunnable() {
            @Override
            public void run() {
                if (isOk) {
                    try {
                        if (obj.getBoolean("result")) {
                            showToast(context, "删除完成！");
                            context.finish();
                        } else {
                            showToast(context, obj.getString("error") + ",未能删除");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast(context, strError);
                }
            }
        });

        Thread thread = new Thread(netty);
        thread.start();
    }

    // moves the queued vehicles into List one by one, loading each state label before the next
    private static void UpdateStates(final Handler handler, final Runnable runnable, final ArrayList<VehicleInfo> UpdateArray, final ArrayList<VehicleInfo> List) {
        // Each record enters List before its label is loaded, so strStateLabel fills in later. For
        // example, three queued records cause three sequential state queries, then one post of
        // runnable.
        if (UpdateArray.size() > 0) {
            VehicleInfo info = UpdateArray.get(0);
            List.add(info);
            UpdateArray.remove(0);
            updateStateLabel(info, new Runnable() {
                @Override
                public void run() {
                    UpdateStates(handler, runnable, UpdateArray, List);
                }
            });
        } else {
            // Runs once, after the queue is empty. It also runs immediately when the query
            // returned no rows.
            handler.post(runnable);
        }
    }

    /**
     * Sends strCondition as the "name" field under the GetVehicleInfo role. The caller's List
     * receives the records through UpdateStates, not directly from this callback.
     */
    static void queryInfoFromServer(final Context context, final ArrayList<VehicleInfo> List, final Runnable runnable, String strCondition) {
        final JSONObject obj = new JSONObject();
        final Handler handler = new Handler();
        try {
            obj.put("name", strCondition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ArrayList<VehicleInfo> UpdateArray = new ArrayList<>();
        ClientNetty netty = new ClientNetty(obj, Common.Role.GetVehicleInfo.ordinal(), handler, new ClientNetty.ResultRunnable() {
            @Override
            public void run() {
                try {
                    if (isOk && obj.getBoolean("result")) {
                        // Assumes one key besides the rows (length - 1). For example, four keys
                        // give row0 to row2. Row keys "0" to "20" map in order to the 21 fields.
                        for (int cnt = 0; cnt < obj.length() - 1; cnt++) {
                            JSONObject row = obj.getJSONObject("row" + cnt);
                            VehicleInfo info = new VehicleInfo();
                            info.setStrLicence(row.getString("0"));
                            info.setStrType(row.getString("1"));
                            info.setStrState(row.getString("2"));
                            info.setStrDept(row.getString("3"));
                            info.setStrBuyTime(row.getString("4"));
                            info.setStrBuyPrice(row.getString("5"));
                            info.setStrDeprecition(row.getString("6"));
                            info.setStrKM(row.getString("7"));
                            info.setStrSeat(row.getString("8"));
                            info.setStrAsset(row.getString("9"));
                            info.setStrInsure(row.getString("10"));
                            info.setStrInsure_cycle(row.getString("11"));
                            info.setStrAudit(row.getString("12"));
                            info.setStrAudit_cycle(row.getString("13"));
                            info.setStrMaintain(row.getString("14"));
                            info.setStrMaintain_cycle(row.getString("15"));
                            info.setStrMaintain_KM(row.getString("16"));
                            info.setStrFrame_code(row.getString("17"));
                            info.setStrEngine_code(row.getString("18"));
                            info.setStrDesc(row.getString("19"));
                            info.setStrTask(row.getString("20"));
                            UpdateArray.add(info);
                        }
                    }
                } catch (JSONException e) {
                }
                // Posted whether or not parsing succeeded. Rows read before a JSONException stay
                // in UpdateArray and are still processed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateStates(handler, runnable, UpdateArray, List);
                    }
                });
            }
        });

        Thread thread = new Thread(netty);
        thread.start();
    }

    private static void updateStateLabel(final VehicleInfo info, final Runnable runnable) {
        // Doubles single quotes so the plate stays inside the '%1' SQL literal; for example, O'X
        // becomes O''X.
        ClientNetty.VehicleCommonQuery(strSQL.replace("%1", info.getStrLicence().replace("'", "''")), new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean result, JSONObject obj) {
                if (result) {
                    try {
                        // Only row0 is used. Because strSQL orders by states desc and then crtime
                        // desc, that row is a state-4 task if one exists, otherwise the newest
                        // state-3 task.
                        JSONObject row = obj.getJSONObject("row0");
                        String DriverName = row.getString("0");
                        String TargetAdd = row.getString("1");
                        int State = row.getInt("2");

                        // State 3 gets the first label text. Any other state, which strSQL limits
                        // to 4, gets the second.
                        if (State == 3) {
                            info.strStateLabel = "(已调派--驾驶员:" + DriverName + "   目的地:" + TargetAdd + ")";
                        } else {
                            info.strStateLabel = "(已出车--驾驶员:" + DriverName + "   目的地:" + TargetAdd + ")";
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Called on every path so the UpdateStates chain always advances. With no matching
                // task, reading row0 throws, the exception is printed, and strStateLabel keeps its
                // previous value.
                runnable.run();
            }
        });
    }

    /**
     * Only the licence is checked; every other field may be filled while this still returns true.
     */
    public boolean isEmpty() {
        return strLicence.isEmpty();
    }

    public String getStrLicence() {
        return strLicence;
    }

    public void setStrLicence(String strLicence) {
        this.strLicence = strLicence;
    }

    public String getStrType() {
        return strType;
    }

    public void setStrType(String strType) {
        this.strType = strType;
    }

    public String getStrState() {
        return strState;
    }

    public void setStrState(String strState) {
        this.strState = strState;
    }

    public String getStrDept() {
        return strDept;
    }

    public void setStrDept(String strDept) {
        this.strDept = strDept;
    }

    public String getStrBuyTime() {
        return strBuyTime;
    }

    public void setStrBuyTime(String strBuyTime) {
        // Keeps only the text before the first 'T', which drops a time part from an ISO-style
        // timestamp. Text without a 'T' is stored unchanged.
        if (strBuyTime.indexOf("T") != -1)
            this.strBuyTime = strBuyTime.substring(0, strBuyTime.indexOf("T"));
        else
            this.strBuyTime = strBuyTime;

    }

    public String getStrBuyPrice() {
        return strBuyPrice;
    }

    public void setStrBuyPrice(String strBuyPrice) {
        this.strBuyPrice = strBuyPrice;
    }

    public String getStrDeprecition() {
        return strDeprecition;
    }

    public void setStrDeprecition(String strDeprecition) {
        this.strDeprecition = strDeprecition;
    }

    public String getStrKM() {
        return strKM;
    }

    public void setStrKM(String strKM) {
        this.strKM = strKM;
    }

    public String getStrSeat() {
        return strSeat;
    }

    public void setStrSeat(String strSeat) {
        this.strSeat = strSeat;
    }

    public String getStrAsset() {
        return strAsset;
    }

    public void setStrAsset(String strAsset) {
        this.strAsset = strAsset;
    }

    public String getStrInsure() {
        return strInsure;
    }

    public void setStrInsure(String strInsure) {
        // Trims at the first 'T' the same way as setStrBuyTime.
        if (strInsure.indexOf("T") != -1)
            this.strInsure = strInsure.substring(0, strInsure.indexOf("T"));
        else
            this.strInsure = strInsure;
    }

    public String getStrInsure_cycle() {
        return strInsure_cycle;
    }

    public void setStrInsure_cycle(String strInsure_cycle) {
        this.strInsure_cycle = strInsure_cycle;
    }

    public String getStrAudit() {
        return strAudit;
    }

    public void setStrAudit(String strAudit) {
        // Trims at the first 'T' the same way as setStrBuyTime.
        if (strAudit.indexOf("T") != -1)
            this.strAudit = strAudit.substring(0, strAudit.indexOf("T"));
        else
            this.strAudit = strAudit;
    }

    public String getStrAudit_cycle() {
        return strAudit_cycle;
    }

    public void setStrAudit_cycle(String strAudit_cycle) {
        this.strAudit_cycle = strAudit_cycle;
    }

    public String getStrMaintain() {
        return strMaintain;
    }

    public void setStrMaintain(String strMaintain) {
        // Trims at the first 'T' the same way as setStrBuyTime.
        if (strMaintain.indexOf("T") != -1)
            this.strMaintain = strMaintain.substring(0, strMaintain.indexOf("T"));
        else
            this.strMaintain = strMaintain;
    }

    public String getStrMaintain_cycle() {
        return strMaintain_cycle;
    }

    public void setStrMaintain_cycle(String strMaintain_cycle) {
        this.strMaintain_cycle = strMaintain_cycle;
    }

    public String getStrMaintain_KM() {
        return strMaintain_KM;
    }

    public void setStrMaintain_KM(String strMaintain_KM) {
        this.strMaintain_KM = strMaintain_KM;
    }

    public String getStrFrame_code() {
        return strFrame_code;
    }

    public void setStrFrame_code(String strFrame_code) {
        this.strFrame_code = strFrame_code;
    }

    public String getStrEngine_code() {
        return strEngine_code;
    }

    public void setStrEngine_code(String strEngine_code) {
        this.strEngine_code = strEngine_code;
    }

    public String getStrDesc() {
        return strDesc;
    }

    public void setStrDesc(String strDesc) {
        this.strDesc = strDesc;
    }

    public String getStrTask() {
        return strTask;
    }

    public void setStrTask(String strTask) {
        this.strTask = strTask;
    }

    /**
     * Every field starts as an empty string, so a record built with no setter calls returns ""
     * rather than null from its getters.
     */
    private String strLicence = "";
    private String strType = "";
    private String strState = "";
    private String strDept = "";   // 所属部门
    private String strBuyTime = "";
    private String strBuyPrice = "";
    private String strDeprecition = "";
    private String strKM = "";
    private String strSeat = "";
    private String strAsset = "";
    private String strInsure = "";   // 保险
    private String strInsure_cycle = "";
    private String strAudit = "";   // 年审
    private String strAudit_cycle = "";
    private String strMaintain = "";  // 保养
    private String strMaintain_cycle = "";
    private String strMaintain_KM = "";
    private String strFrame_code = "";
    private String strEngine_code = "";
    private String strDesc = "";  // 车辆说明
    private String strTask = "";  // 车辆当前任务

    /**
     * Written only by updateStateLabel; it stays "" until a task with state 3 or 4 is found for
     * the plate.
     */
    public String strStateLabel = "";

    public static ArrayList<VehicleInfo> sInfoList;


    /**
     * %1 is replaced with the quoted plate. The driver column comes from the driver's employee
     * record when self_driver is 0, and otherwise from the employee whose id equals self_driver.
     * The columns driver, target_add and states are read as "0", "1" and "2".
     */
    private static final String strSQL =
            "select (case when TB2.self_driver=0 then TB4.name else TB5.name end ) as 'driver',TB2.target_add,TB2.states\n" +
                    "from vehicle_info as TB1,task as TB2,drivers_info as TB3,employee as TB4,employee TB5\n" +
                    "where TB2.vehicle=TB1.id_vehicle and TB2.dirver=TB3.id_driver and TB3.employee_id=TB4.id_emp and TB2.self_driver=TB5.id_emp " +
                    " and (TB2.states=3 or TB2.states=4) \n" +
                    "and TB1.license_tag='%1'" +
                    "   order by TB2.states desc,TB2.crtime desc";

}
