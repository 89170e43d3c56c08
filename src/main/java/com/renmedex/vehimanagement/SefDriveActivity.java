/*
 * Records the start or end of a self-driven trip for the logged-in user. onCreate shows a list
 * with a single vehicle picker fed by that user's tasks in state 3 or 4. Choosing a task resets
 * the values collected in mInfo and queries the task's state, which decides whether out-trip rows
 * (state 3) or return rows (state 4) follow. Each row edit comes back through mListener and is
 * stored in mInfo by its ITEM id. The save button validates mInfo, sends an update or a
 * stored-procedure call, then closes the screen and notifies the admin.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.renmedex.vehimanagement.datepicker.DateFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class SefDriveActivity extends AppCompatActivity {
    private Activity mContext;
    private ListView mListView;
    private ListItemAdapter mAdapter;
    private GetImageHelper mImageHelper;

    /**
     * Values gathered for the chosen task; replaced with a fresh instance whenever a different
     * task is picked.
     */
    private OperateInfo mInfo;
    /**
     * True when the chosen task is in state 3, false for state 4. It is set when the state query
     * returns, and validation and save use it to pick their branch.
     */
    private boolean isOut;
    /**
     * The four rows after the vehicle picker; they are kept so the next state change can remove
     * exactly these rows before adding a new set.
     */
    private InputItem mKmItem;
    private InputItem mTimeItem;
    private InputItem mImageItem;
    private InputItem mButtonItem;


    public SefDriveActivity() {
        super();
        // Exists before onCreate passes it to the adapter and later to the image rows.
        mImageHelper = new GetImageHelper(false);
        mInfo = new OperateInfo();
        isOut = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sef_drive);

        mContext = this;

        mListView = (ListView) findViewById(R.id.sefDrive_list);
        mAdapter = new ListItemAdapter(mContext, R.layout.list_item, "", mListener, mImageHelper);

        // Lists the license tag and task id of every task in state 3 or 4 whose self_driver is the
        // logged-in user; the picked task's id comes back as dataId in mListener.
        String sqlVehicle = "  select TB2.license_tag,TB1.id_task\n" +
                "  from task as TB1,vehicle_info as TB2\n" +
                "  where TB1.vehicle=TB2.id_vehicle and (TB1.states=3 or TB1.states=4) and TB1.self_driver="+loginFragment.id;
        // mInfo is still the constructor's fresh instance here, so its vehicle is empty and the
        // picker starts with no preset value.
        InputItem item1 = new InputItem(InputItem.ItemType.Select, "车辆", true, null, sqlVehicle, ITEM.Vehicle.ordinal(), mInfo.getVehicle().isEmpty() ? null : mInfo.getVehicle());
        mAdapter.add(item1);

        mListView.setAdapter(mAdapter);
    }

    /**
     * The ordinals serve as the item ids given to each InputItem, and mListener turns them back
     * into constants, so reordering the constants changes which field a stored id maps to.
     */
    protected enum ITEM {Vehicle, OutKM, OutImage, OutTime, BackKm, BackImage, BackTime}

    private ListItemAdapter.OnItemChangeListener mListener = new ListItemAdapter.OnItemChangeListener() {
        @Override
        public void onChanged(int itemId, String value, String dataId) {
            // itemId is always an ITEM ordinal, because every row on this screen is created with
            // one.
            ITEM item = ITEM.values()[itemId];
            switch (item) {
                case Vehicle: {
                    // Only a new task resets state. Picking task 12 while 12 is current does
                    // nothing, while picking 15 discards any kilometres, time or image entered for
                    // 12 and reloads the rows for 15.
                    if (mInfo.getTaskID().isEmpty() || mInfo.getTaskID().compareToIgnoreCase("" + dataId) != 0) {
                        mInfo = new OperateInfo();
                        mInfo.setTaskID(dataId + "");
                        onSelectVehicle(dataId);
                    }
                }
                break;
                case OutKM: {
                    mInfo.setOutKm(value);
                }
                break;
                case BackKm: {
                    mInfo.setBackKM(value);
                }
                break;
                case OutTime: {
                    mInfo.setOutTime(value);
                }
                break;
                case BackTime: {
                    mInfo.setBackTime(value);
                }
                break;
                case OutImage: {
                    mInfo.setOutImage(value);
                }
                break;
                case BackImage: {
                    mInfo.setBackImage(value);
                }
                break;
            }
        }
    };

    private void onSelectVehicle(String taskID) {
        //判断当前要出车还是收车
        ClientNetty.VehicleCommonQuery("Select states from task where id_task=" + taskID, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean isSuccess, JSONObject jObj) {
                if (isSuccess) {
                    try {
                        // The reply's first row, column 0, holds the task state as text. States
                        // other than 3 or 4, a failed query or an unparsable reply all leave the
                        // current rows as they are.
                        int state = Integer.parseInt(jObj.getJSONObject("row0").getString("0"));
                        if (state == 3) {
                            isOut = true;
                            addOutItems();//要出车
                        }
                        if (state == 4) {
                            isOut = false;
                            addBackItems();//要收车
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void addOutItems() {
        //先清除掉后面的item
        if (mAdapter.getCount() > 1) {
            // A count above one means an earlier set of rows follows the vehicle picker; they are
            // removed by reference, so the picker stays at the top.
            mAdapter.remove(mKmItem);
            mAdapter.remove(mTimeItem);
            mAdapter.remove(mImageItem);
            mAdapter.remove(mButtonItem);
            mAdapter.notifyDataSetChanged();
        }

        // The time row starts at the current time formatted by long2Str, and each row carries its
        // ITEM ordinal so mListener routes its edits to the out fields of mInfo.
        mKmItem = new InputItem(InputItem.ItemType.Edit, "起点里程数", true, "公里", "num", ITEM.OutKM.ordinal());
        mAdapter.add(mKmItem);
        mTimeItem = new InputItem(InputItem.ItemType.DateTime, "出车时间", true, null, null, ITEM.OutTime.ordinal(), DateFormatUtils.long2Str(System.currentTimeMillis(), true));
        mAdapter.add(mTimeItem);
        mImageItem = new InputItem(InputItem.ItemType.Image, "起点里程拍照", mImageHelper, ITEM.OutImage.ordinal(), "");
        mAdapter.add(mImageItem);
        mButtonItem = new InputItem(InputItem.ItemType.Button, "保存", mSaceListener);
        mAdapter.add(mButtonItem);
        mAdapter.notifyDataSetChanged();
    }

    private void addBackItems() {
        if (mAdapter.getCount() > 1) {
            mAdapter.remove(mKmItem);
            mAdapter.remove(mTimeItem);
            mAdapter.remove(mImageItem);
            mAdapter.remove(mButtonItem);
            mAdapter.notifyDataSetChanged();
        }

        // Same layout as addOutItems but with the Back ids, so edits fill the back fields of
        // mInfo.
        mKmItem = new InputItem(InputItem.ItemType.Edit, "收车里程数", true, "公里", "num", ITEM.BackKm.ordinal());
        mAdapter.add(mKmItem);
        mTimeItem = new InputItem(InputItem.ItemType.DateTime, "收车时间", true, null, null, ITEM.BackTime.ordinal(), DateFormatUtils.long2Str(System.currentTimeMillis(), true));
        mAdapter.add(mTimeItem);
        mImageItem = new InputItem(InputItem.ItemType.Image, "收车里程拍照", mImageHelper, ITEM.BackImage.ordinal(), "");
        mAdapter.add(mImageItem);
        mButtonItem = new InputItem(InputItem.ItemType.Button, "保存", mSaceListener);
        mAdapter.add(mButtonItem);
        mAdapter.notifyDataSetChanged();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private View.OnClickListener mSaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Created on the UI thread that delivers the click, so the delayed close posts back to
            // that thread whichever thread delivers the query result.
            final Handler handler = new Handler();
            if (checkInputPaream()) {
                if (isOut) {//出车操作
                    // The placeholders are replaced one after another. For example, km 1200 and
                    // task 12 give an update that sets outKM=1200 and states=4 for id_task=12, so
                    // the next time this task is chosen it gets the return rows.
                    ClientNetty.VehicleCommonQuery("update task set outKM=%1,outtime='%2',imageOut='%3',states=4 where id_task=%4".replace("%1", mInfo.getOutKm()).replace("%2", mInfo.getOutTime()).replace("%3", mInfo.getOutImage()).replace("%4", mInfo.getTaskID()), new ClientNetty.CommonQueryResult() {
                        @Override
                        public void onResult(boolean isSuccess, JSONObject jObj) {
                            if(isSuccess)
                            {
                                showToast("保存完成");
                                // After a successful save the screen closes 800 ms later, and the
                                // same runnable sends the admin notification; on failure the
                                // screen stays open with the entered values.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mContext.finish();
                                        Notification.NotifyToAdmin("用户 "+loginFragment.uname+" 自驾出车完成",mInfo.getTaskID(),"task","");
                                    }
                                },800);
                            }
                            else
                            {
                                showToast("保存失败");
                            }
                        }
                    });
                } else {//收车操作
                    // The return is saved through task_out_back with the task id, back time, back
                    // km and back image in that order, and the last argument left empty.
                    ClientNetty.VehicleCommonQuery("exec task_out_back  %1,'%2',%3,'%4',''".replace("%1", mInfo.getTaskID()).replace("%2", mInfo.getBackTime()).replace("%3", mInfo.getBackKM()).replace("%4", mInfo.getBackImage()), new ClientNetty.CommonQueryResult() {
                        @Override
                        public void onResult(boolean isSuccess, JSONObject jObj) {
                            if(isSuccess)
                            {
                                showToast("保存完成");
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mContext.finish();
                                        Notification.NotifyToAdmin("用户 "+loginFragment.uname+" 自驾收车完成",mInfo.getTaskID(),"task","");
                                    }
                                },800);
                            }
                            else
                            {
                                showToast("保存失败");
                            }
                        }
                    });
                }

            }
        }
    };

    /**
     * Checks only the fields for the current direction. The km value must be all digits and not
     * zero, so the default "0", an empty string or "12a" all fail, and the time must be non-empty.
     * The image is not checked. Each failure shows a toast and returns false, which stops the
     * save.
     */
    private boolean checkInputPaream() {
        if (isOut) {
            if (!mInfo.getOutKm().matches("\\d+") || Integer.parseInt(mInfo.getOutKm()) == 0) {
                showToast("请输入起点里程数");
                return false;
            }

            if (mInfo.getOutTime().isEmpty()) {
                showToast("出发时间不能为空");
                return false;
            }
        } else {
            if (!mInfo.getBackKM().matches("\\d+") || Integer.parseInt(mInfo.getBackKM()) == 0) {
                showToast("请输入收车里程数");
                return false;
            }

            if (mInfo.getBackTime().isEmpty()) {
                showToast("出发时间不能为空");
                return false;
            }
        }
        return true;
    }

    public void onBackClicked(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands activity results to the image helper shared with the adapter's image rows.
        mImageHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission replies to EasyPermissions, passing this activity as the receiver of
        // its callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * Per-task form values, all held as strings. The km values default to "0" so an untouched km
     * field fails validation, and an empty taskID means no task has been chosen yet.
     */
    private static class OperateInfo {
        private String taskID ="";
        private String vehicle = "";
        private String outKm = "0";
        private String outImage = "";
        private String outTime = "";
        private String backKM = "0";
        private String backImage = "";
        private String backTime = "";

        public String getVehicle() {
            return vehicle;
        }

        public void setVehicle(String vehicle) {
            this.vehicle = vehicle;
        }

        public String getOutKm() {
            return outKm;
        }

        public void setOutKm(String outKm) {
            this.outKm = outKm;
        }

        public String getOutImage() {
            return outImage;
        }

        public void setOutImage(String outImage) {
            this.outImage = outImage;
        }

        public String getOutTime() {
            return outTime;
        }

        public void setOutTime(String outTime) {
            this.outTime = outTime;
        }

        public String getBackKM() {
            return backKM;
        }

        public void setBackKM(String backKM) {
            this.backKM = backKM;
        }

        public String getBackImage() {
            return backImage;
        }

        public void setBackImage(String backImage) {
            this.backImage = backImage;
        }

        public String getBackTime() {
            return backTime;
        }

        public void setBackTime(String backTime) {
            this.backTime = backTime;
        }

        public String getTaskID() {
            return taskID;
        }

        public void setTaskID(String taskID) {
            this.taskID = taskID;
        }
    }
}
