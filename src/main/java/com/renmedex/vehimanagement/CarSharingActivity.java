/*
 * Lets a dispatcher attach another open task to the task whose id arrives in the "id" extra, so
 * the two share a car. onCreate first loads that task into a TaskInfo and only then lists the
 * other candidate tasks. SharingAdapter keeps at most one of them selected. Saving runs the
 * sharing procedure for the selected task and this one. It then sends three notifications in a
 * chain, to the selected task's requester, to this task's requester and to the selected task's
 * driver, before the activity finishes.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarSharingActivity extends AppCompatActivity {
    private Activity mContext;
    private TaskInfo mInfo;
    private RecyclerView mListView;
    public Button mSaveButton;
    private String mID = "";

    private SharingAdapter mAdapter;

    /**
     * One candidate task read from a query row, with fields in the column order listed in
     * EnumDataFromServer. NotifyToDriver treats "0" in driverID or selfDriverID as nobody to
     * notify.
     */
    private static class SharingItem
    {
        public String id;
        public String userID;
        public String userName;
        public String dept;
        public String time;
        public String src;
        public String dst;
        public String state;
        public String driverID="";
        public String selfDriverID="";

    }
    private class SharingAdapter extends BaseQuickAdapter<SharingItem, BaseViewHolder> {
        /**
         * Maps each task id to the checkbox currently showing it, so that a new check can clear
         * every other visible box.
         */
        private HashMap<String,CheckBox> mChecker = new HashMap<>();
        /**
         * The single selected item, or null. It is kept here rather than in the views because rows
         * are recycled and their boxes reused.
         */
        private SharingItem checkItem = null;
        private SharingAdapter thisAdapter = this;

        SharingAdapter()
        {
            super(R.layout.car_sharing_item,null);
        }

        /**
         * Sets checkItem before unchecking the other boxes, compared by id ignoring case. Their
         * listeners therefore see that their item is no longer checkItem and leave the save button
         * visible.
         */
        private void unCheckerOther(SharingItem checkItem)  //只允许一个check
        {
            this.checkItem = checkItem;
            for (String key : mChecker.keySet()) {
                Log.e("test",key);
                if(key.compareToIgnoreCase(checkItem.id) != 0)
                {
                    mChecker.get(key).setChecked(false);
                }
            }
        }

        @Override
        protected void convert(BaseViewHolder helper,final SharingItem item) {
            // A recycled checkbox may still be mapped under its old task id. Removing that entry
            // stops unCheckerOther from unchecking a view that now shows another task.
            mChecker.values().remove(helper.getView(R.id.sharing_item_checked));   //复用的行不再代表原来的任务
            mChecker.put(item.id,(CheckBox)helper.getView(R.id.sharing_item_checked));
            // The listener is replaced before setChecked below, so restoring the state of a
            // recycled box acts for the new item. Unchecking a box that last showed the selected
            // task then leaves checkItem untouched.
            helper.setOnCheckedChangeListener(R.id.sharing_item_checked, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        unCheckerOther(item);
                        mSaveButton.setVisibility(View.VISIBLE);
                    }
                    else if(checkItem == item)
                    {
                        mSaveButton.setVisibility(View.GONE);
                        checkItem = null;
                    }
                }
            });
            helper.setChecked(R.id.sharing_item_checked, item == checkItem);
            helper.setText(R.id.sharing_item_user,item.dept+" 的 "+item.userName);
            helper.setText(R.id.sharing_item_time,item.time);
            helper.setText(R.id.sharing_item_src,item.src);
            helper.setText(R.id.sharing_item_dst,item.dst);
            helper.setText(R.id.sharing_item_state,item.state);
        }

        /**
         * Fetches tasks in states 0, 3 and 4 other than taskID, joined to department, state and
         * driver tables. A task without a matching driver row is therefore not listed. Rows are
         * appended to the adapter's existing data.
         */
        public void EnumDataFromServer(String taskID)
        {
            /*安排单 id 			0
            申报人 ID				1
            申报人姓名			2
            申报部门				3
            申报时间				4
            出发地					5
            目的地					6
            当前状态				7
            司机员工 ID			8
            自驾人员				9
            * */
            String sql ="select id_task,nuser,suser,department.name,filingDate,rec_addr,target_add,task_state.name,drivers_info.employee_id,self_driver\n" +
                                        "from task,department,task_state,drivers_info where task.cost_dept = department.id_dept and task.dirver=drivers_info.id_driver and task.states=task_state.id_t_s and states in(0,3,4)  and id_task<>%1"
                                                    .replace("%1",taskID);

            ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean success, JSONObject obj) {
                    if(success)
                    {
                        try
                        {
                            // The loop assumes the reply holds rows under "row0", "row1" and so
                            // on, plus two other keys. A reply with 5 keys is read as row0 to
                            // row2.
                            for(int i=0;i<obj.length()-2;++i)
                            {
                                JSONObject row = obj.getJSONObject("row"+i);
                                TaskListAdapter.FilteringData(row);
                                SharingItem newItem = new SharingItem();
                                newItem.id = row.getString("0");
                                newItem.userID = row.getString("1");
                                newItem.userName = row.getString("2");
                                newItem.dept = row.getString("3");
                                newItem.time = row.getString("4");
                                newItem.src = row.getString("5");
                                newItem.dst = row.getString("6");
                                newItem.state = row.getString("7");
                                newItem.driverID = row.getString("8");
                                newItem.selfDriverID = row.getString("9");
                                thisAdapter.addData(newItem);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Runs on failure too, leaving the list as it was.
                    notifyDataSetChanged();
                }
            });
        }

        public SharingItem getCheckItem()
        {
            return this.checkItem;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_sharing);
        mContext = this;
        mInfo = new TaskInfo(this);

        mSaveButton = (Button)findViewById(R.id.carSharing_save);
        mListView = (RecyclerView)findViewById(R.id.carSharing_recyclerView);
        mListView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        mAdapter = new SharingAdapter();
        mAdapter.bindToRecyclerView(mListView);

        // Without an "id" extra nothing is loaded, the list stays empty and onSaveClicked returns
        // at once.
        if(getIntent().getStringExtra("id") != null)
        {
            mID = getIntent().getStringExtra("id");
            mInfo.setFieldID(mID);

            // The list is requested only after this task's details arrive, so mInfo already holds
            // the department, name, user id and phone used by the notifications.
            mInfo.getDateFromServer(mID, new Handler(), new Runnable() {
                @Override
                public void run() {
                    mAdapter.EnumDataFromServer(mID);
                }
            });
        }

    }

    public void onBackClicked(View view)
    {
        finish();
    }

    public void showMsg(String msg)
    {
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
    }

    public void onSaveClicked(final View view)
    {
        // An empty list offers nothing to pick, and no selection means no request is sent.
        if(mAdapter.getData().isEmpty())
            return;

        final SharingItem item = mAdapter.getCheckItem();
        if(item != null)
        {
            // Disabled while the request is pending so it cannot be sent twice. Only failure
            // re-enables it, since success ends in finish().
            view.setClickable(false);
            //将选中任务与本任务设为拼车
            ClientNetty.VehicleCommonQuery("exec sharing %1,%2".replace("%1",item.id).replace("%2",mID), new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean success, JSONObject obj) {
                    if(success)
                    {
                        showMsg("保存成功");
                        NotifyToBeiPin(item);
                    }
                    else
                    {
                        showMsg("保存失败");
                        view.setClickable(true);
                    }
                }});
        }

    }

    /**
     * Each step registers the next step as Notification's result callback before sending. The
     * three messages therefore go out one after another regardless of each success flag.
     */
    private void NotifyToBeiPin(final SharingItem item)  //通知被拼车人员
    {
        Notification.setReulstCallBack(new Notification.OnResult() {
            @Override
            public void onRetrunBack(boolean success) {
                NotifyToYaoPin(item);
            }
        });

        //通知被拼车的人
        String message = "调派员 "+ loginFragment.uname + " 安排"+mInfo.getDept_name()+"的"+mInfo.getSuser()+"与您拼车";
        // Names this task's department and requester from mInfo, links to the selected task's id
        // and appends this task's phone to the detail text.
        Notification.NotifyToUser(item.userID,message, item.id,"task","调配允许"+ mInfo.getDept_name() + "的" + mInfo.getSuser() + "搭顺风车  "+mInfo.getPhone());
    }

    private void NotifyToYaoPin(final SharingItem item) //通知要拼车人员
    {
        Notification.setReulstCallBack(new Notification.OnResult() {
            @Override
            public void onRetrunBack(boolean success) {
                NotifyToDriver(item);
            }
        });
        //通知要拼车的人
        String message = "调派员 "+ loginFragment.uname + " 安排您与"+item.dept+"的"+item.userName+"拼车";
        // Tells this task's requester whom they share with, linking to mID.
        Notification.NotifyToUser(mInfo.getUserID(),message, mID,"task","调配和"+ item.dept + "的" + item.userName + "拼车  ");
    }

    private void NotifyToDriver(final SharingItem item) //通知驾驶员
    {
        // Cleared so that this last send starts no further step.
        Notification.setReulstCallBack(null);
        //通知司机，拼车中新增人员信息
        if(item.driverID.compareToIgnoreCase("0") != 0)
        {
            String msg = "调派员 "+ loginFragment.uname + "为编号" + item.id +"的任务增加拼车出行人员，请点击查看详情";
            Notification.NotifyToUser(item.driverID,msg,item.id,"task","");
        }
        else if(item.selfDriverID.compareToIgnoreCase("0") != 0)
        {
            String msg = "调派员 "+ loginFragment.uname + "为编号" + item.id +"的任务增加拼车出行人员，请点击查看详情";
            Notification.NotifyToUser(item.selfDriverID,msg,item.id,"task","");
        }
        // Finishes right after sending, without waiting for the result.
        finish();
    }
}
