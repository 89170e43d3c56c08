/*
 * Lets a driver record either the departure or the return of one task, with the mode chosen by the
 * task's state as loaded from the server. onCreate reads the task id from the intent, loads the
 * task, sets the mode, then fills a list of input rows whose edits flow through mListener into the
 * m-fields and mInfo. The save button validates those fields, sends them in one exec task_out_back
 * query, sends an admin notice and closes the screen. Photo and permission results are forwarded
 * to the shared image helper and to EasyPermissions.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.renmedex.vehimanagement.datepicker.DateFormatUtils;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class TaskOutBackActivity extends AppCompatActivity {

    /**
     * Held as an Activity so the save callback can call finish on it.
     */
    private Activity mContext;

    private ListView mListView;
    private SharedPreferences mSp;

    private TaskInfo mInfo;
    private String mTaskID;
    private ListItemAdapter mAdapter;
    /**
     * Shared with the photo row and fed by onActivityResult, so the whole photo flow runs through
     * this one helper.
     */
    private GetImageHelper mImageHelper = new GetImageHelper(false);

    /**
     * Preset to the current time, so the time row starts filled and checkInputDate passes unless
     * the user clears it.
     */
    private String mTime = DateFormatUtils.long2Str(System.currentTimeMillis(), true);
    /**
     * Km, remark and image stay empty until mListener reports an edit; of these only Km is
     * required by checkInputDate.
     */
    private String mKm = "";
    private String mRemark = "";
    private String mImage = "";

    /**
     * Set once the task loads: state "3" gives Out, "4" gives Back, and any other state leaves it
     * null, so initAdapter adds no rows.
     */
    private MODE mMode;
    /**
     * Set asynchronously by checkIsHaveUnBack; it is only read for Out mode in checkInputDate.
     */
    private boolean mHaveUnBack = false;

    private View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabled first so a second tap cannot send a duplicate save while the query is
            // pending; every failure path turns it back on.
            view.setClickable(false);
            if(checkInputDate()) {
                // Placeholders are replaced in order; the three text values are quoted and
                // escaped, while the task id and Km are inserted unquoted. For a remark of it's,
                // %5 becomes 'it''s'.
                String s = "exec task_out_back %1,'%2',%3,'%4','%5'".replace("%1", mTaskID)
                        .replace("%2", sqlEscape(mTime))
                        .replace("%3", mKm)
                        .replace("%4", sqlEscape(mImage))
                        .replace("%5", sqlEscape(mRemark));
                ClientNetty.VehicleCommonQuery(s, new ClientNetty.CommonQueryResult() {
                    @Override
                    public void onResult(boolean success, JSONObject jsonObject) {
                        if(success) {
                            showToast("保存完成");
                            // The notice text depends on the mode, and both versions include the
                            // Km just saved.
                            if(mMode == MODE.Back) {
                                Notification.NotifyToAdmin("驾驶员 " + loginFragment.uname + " 已收车返回", mTaskID, "task", "收车完成,当前里程表数：" + mKm);
                            } else {
                                Notification.NotifyToAdmin("驾驶员 " + loginFragment.uname + " 完成了出车操作", mTaskID, "task", "启程出发,当前里程表数：" + mKm);
                            }
                            // The activity closes one second after the success toast; a Handler
                            // created here posts to the looper of the thread running this
                            // callback.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mContext.finish();
                                }
                            }, 1000);
                        } else {
                            showToast("保存失败");
                            view.setClickable(true);
                        }
                    }
                });
            } else {
                view.setClickable(true);
            }
        }
    };

    /**
     * Receives edits from the list rows; itemId is the ITEMS ordinal given in initAdapter, so an
     * edit with id 2 and value 12345 maps to Km and sets both mKm and the task's back KM to 12345.
     */
    private ListItemAdapter.OnItemChangeListener mListener = new ListItemAdapter.OnItemChangeListener() {
        @Override
        public void onChanged(int itemId, String value, String dataId) {
            ITEMS item = ITEMS.values()[itemId];
            switch (item) {
                // The vehicle row is display-only, so nothing is stored.
                case vehicle:
                    break;
                // Time updates only the local field, not mInfo.
                case Time:
                    mTime = value;
                    break;
                case Km:
                    mInfo.setBackKM(value);
                    mKm = value;
                    break;
                case Remark:
                    mInfo.setBackRemark(value);
                    mRemark = value;
                    break;
                case Image:
                    mInfo.setImageIn(value);
                    mImage = value;
                    break;
            }
        }
    };

    /**
     * Ordinals serve as row ids, so reordering these constants changes which field mListener
     * updates for each row.
     */
    public enum ITEMS {
        vehicle, Time, Km, Remark, Image;
    }

    public enum MODE {
        Out, Back;
    }

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);

        setContentView(R.layout.activity_task_out_back);

        mContext = this;
        mListView = (ListView) findViewById(R.id.task_outback_list);
        mSp = getSharedPreferences("Appinfo", Context.MODE_PRIVATE);

        mInfo  = new TaskInfo(this);
        mAdapter = new ListItemAdapter(this, R.layout.list_item, "", mListener, mImageHelper);

        // Without an id extra nothing is loaded and the list stays empty.
        if(getIntent() != null && getIntent().getStringExtra("id") != null) {
            mTaskID = getIntent().getStringExtra("id");
            // The runnable runs after the task data arrives; mode and rows can only be built then,
            // since both depend on the loaded state.
            mInfo.getDateFromServer(mTaskID, new Handler(), new Runnable() {
                @Override
                public void run() {
                    if(mInfo.getStateID().compareToIgnoreCase("3") == 0) {
                        mMode = MODE.Out;
                        // Only departures look for an unreturned task, because checkInputDate
                        // blocks only Out mode.
                        checkIsHaveUnBack();
                    }
                    if(mInfo.getStateID().compareToIgnoreCase("4") == 0) {
                        mMode = MODE.Back;
                    }
                    initAdapter();
                    mListView.setAdapter(mAdapter);
                }
            });
        }
    }

    // Doubles single quotes so a value cannot leave its SQL string literal
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Looks for tasks in state 4 whose driver is the logged-in employee, joining employee to
     * drivers_info to task; a successful query result sets mHaveUnBack.
     */
    private void checkIsHaveUnBack() {
        String sql = "select tb3.id_task\n" +
                "from employee as tb1,drivers_info as tb2,task as tb3 " +
                "where tb1.id_emp=tb2.employee_id " +
                "and tb3.dirver=tb2.id_driver " +
                "and tb3.states=4 " +
                "and tb1.id_emp=" + loginFragment.id;
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean b, JSONObject jsonObject) {
                if(b) {
                    mHaveUnBack = true;
                }
            }
        });
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Both modes build the same five rows, vehicle, time, Km, photo and save, differing only in
     * labels; each row carries its ITEMS ordinal so mListener can route edits.
     */
    private void initAdapter() {
        if(mMode == MODE.Out) {
            mAdapter.add(new InputItem(InputItem.ItemType.Show, "车辆", false, null, mInfo.getVehicle(), ITEMS.vehicle.ordinal()));
            mAdapter.add(new InputItem(InputItem.ItemType.DateTime, "出车时间", true, null, null, ITEMS.Time.ordinal(), mTime));
            mAdapter.add(new InputItem(InputItem.ItemType.Edit, "出车里程数", true, "公里", "num", ITEMS.Km.ordinal(), null));
            mAdapter.add(new InputItem(InputItem.ItemType.Image, "出车里程拍照", mImageHelper, ITEMS.Image.ordinal(), null));
            mAdapter.add(new InputItem(InputItem.ItemType.Button, "保存", mSaveListener));
        }
        if(mMode == MODE.Back) {
            mAdapter.add(new InputItem(InputItem.ItemType.Show, "车辆", false, null, mInfo.getVehicle(), ITEMS.vehicle.ordinal()));
            mAdapter.add(new InputItem(InputItem.ItemType.DateTime, "收车时间", true, null, null, ITEMS.Time.ordinal(), mTime));
            mAdapter.add(new InputItem(InputItem.ItemType.Edit, "收车里程数", true, "公里", "num", ITEMS.Km.ordinal(), null));
            mAdapter.add(new InputItem(InputItem.ItemType.Image, "收车里程拍照", mImageHelper, ITEMS.Image.ordinal(), null));
            mAdapter.add(new InputItem(InputItem.ItemType.Button, "保存", mSaveListener));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started for the photo row reach the image helper here.
        mImageHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results to EasyPermissions so it can dispatch them to this activity's
        // permission callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Checks in order and stops at the first problem, showing its message: an unreturned task
     * blocks a departure, then an empty time, then an empty Km; remark and image are optional.
     */
    private boolean checkInputDate() {
        if(mMode == MODE.Out && mHaveUnBack) {
            showToast("存在未收车的任务记录，请先做收车操作");
            return false;
        }
        if(mTime.isEmpty()) {
            showToast("操作时间不能为空");
            return false;
        }
        if(mKm.isEmpty()) {
            showToast("请准确填写当前里程数");
            return false;
        }
        return true;
    }
}
