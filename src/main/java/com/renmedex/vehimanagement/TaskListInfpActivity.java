/*
 * Shows a swipe-refreshable, paged list of vehicle tasks whose SQL query is chosen by the integer
 * "mode" extra, and lets the user narrow it by vehicle, task state and filing-date range. onCreate
 * builds the query from PRE_STATEMENT plus a mode-specific suffix and hands it to a
 * TaskListAdapter. InitAll then wires that adapter to the RecyclerView, the refresh gesture,
 * paging and item clicks, and InitSearchArea attaches the vehicle/state filter fragment. Choices
 * from the fragment and from the date button reach the adapter as extra " and ..." clauses.
 * Returning from a task's detail screen triggers a full refresh.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TaskListInfpActivity extends AppCompatActivity {

    /**
     * Joins each task to its state name, its driver's employee row, its vehicle, the self-driver
     * and creator employee rows, and its cost department. The string ends inside the WHERE clause,
     * so every mode suffix and every filter must start with " and ".
     */
    private static final String PRE_STATEMENT = "  select tb1.id_task,tb1.filingDate,tb1.rec_addr,tb1.target_add,tb4.name as '11',tb1.dirver,tb5.license_tag,tb1.vehicle,tb2.name,tb1.states,tb1.self_driver,tb6.name as '22',tb7.name as '124',tb1.crtime,tb8.name as 'cost_dept'\n" +
            "  from task as tb1,task_state as tb2,drivers_info as tb3,employee as tb4,vehicle_info as tb5,employee as tb6,employee as tb7,department as tb8\n" +
            "  where tb1.cost_dept=tb8.id_dept and tb1.nuser=tb7.id_emp and tb1.states=tb2.id_t_s and tb1.dirver=tb3.id_driver and tb3.employee_id=tb4.id_emp and tb1.vehicle=tb5.id_vehicle and tb1.self_driver=tb6.id_emp";
    /**
     * Set only from the "mode" extra; it stays null when the activity is started without one.
     */
    private MODE mMode;
    private RecyclerView mRecycleView;
    private TaskListAdapter mAdapter;
    private TextView mTitle;
    /**
     * beginTime and endTime hold yyyy-MM-dd strings. setTimeSelect seeds both with today, each
     * picker overwrites its own, and the search button splices them into the date filter.
     */
    public String beginTime="";
    public String endTime="";
    private Activity mContext;
    /**
     * Static, so each onCreate overwrites it with the newest activity's layout, and it can be
     * reached without an activity reference.
     */
    public static SwipeRefreshLayout mRefreshLayout;
    /**
     * Constants are looked up by ordinal from the "mode" extra, so their order is part of the
     * contract with callers; inserting or reordering constants changes which list an existing
     * caller opens.
     */
    public enum MODE
    {
        //发起记录
        USerRecord,
        //待派车
        WaitDispatch,
        //待出车
        WaitOut,
        //待收车
        WaitBack,
        //任务管理
        AdminAll,
        //出车记录
        DriverAll,
        //分享任务界面
        Shared,
        //顺风车
        Rre_Share
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list_infp);
        mContext=this;
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.task_list_swipe);
        mTitle=(TextView) findViewById(R.id.task_list_title);
        // Without a mode extra no adapter is built, and the list, refresh and filter wiring are
        // skipped; only the date controls below are still set up.
        if (getIntent().getIntExtra("mode",-1) != -1) {
            SharedPreferences sharedPreferences = getSharedPreferences("Appinfo", MODE_PRIVATE);
            // The stored user id is concatenated straight into the SQL for the user- and
            // driver-specific modes; "-1" is used when nothing is stored.
            String user =  sharedPreferences.getString("id","-1");
            Intent intent = getIntent();
            // Ordinal lookup; a value outside 0..7 throws ArrayIndexOutOfBoundsException here.
            mMode = MODE.values()[intent.getIntExtra("mode",-1)];
            String statement = "" ;
            switch (mMode)
            {

                case USerRecord:    //用车记录（用户）
                    statement = PRE_STATEMENT+" and nuser="+user;
                    mAdapter = new TaskListAdapter(this,statement);
                    mTitle.setText("用车记录");
                    break;
                case WaitDispatch:  //待派车任务
                    statement = PRE_STATEMENT+" and states=0";
                    mAdapter = new TaskListAdapter(this,statement);
                    mTitle.setText("待派车任务");
                    break;
                case WaitOut:   //待出车
                    statement = PRE_STATEMENT+"    and states=3 and tb4.id_emp="+user;
                    mAdapter = new TaskListAdapter(this,statement);
                    mTitle.setText("待出车");
                    break;
                case WaitBack:  //待收车
                    statement = PRE_STATEMENT+"    and states=4 and tb4.id_emp="+user;
                    mAdapter = new TaskListAdapter(this,statement);
                    mTitle.setText("待收车");
                    break;
                case AdminAll:  //所有任务
                    statement = PRE_STATEMENT;
                    mAdapter = new TaskListAdapter(this,statement);
                    mTitle.setText("用车记录");
                    break;
                case DriverAll:  //出车记录 ,司机端
                    statement = PRE_STATEMENT+"  and tb4.id_emp="+user;
                    mAdapter = new TaskListAdapter(this,statement);
                    mTitle.setText("出车记录");
                    break;
                case Shared:    //拼车界面点击跳转过来
                    // The extra is appended verbatim as a WHERE fragment. If it is absent,
                    // mAdapter stays null, the title is left unchanged, and InitAll skips all
                    // adapter wiring.
                    if (getIntent().getStringExtra("shared") != null) {
                        statement = PRE_STATEMENT+getIntent().getStringExtra("shared");
                        mAdapter = new TaskListAdapter(this,statement);
                        mTitle.setText("拼车同伴");
                        Log.e("test", "shared id:" + getIntent().getStringExtra("shared"));
                    }
                    break;
                case Rre_Share: //顺风车
                    statement = PRE_STATEMENT+"  and tb1.states in(0,3,4) ";
                    mAdapter = new TaskListAdapter(this,statement);
                    mTitle.setText("顺风车");
                    break;

            }
            // The adapter must be chosen before InitAll, which binds it; InitAll also tolerates a
            // null adapter.
            InitAll();
            InitSearchArea();
        }
        setTimeSelect();
    }
    private void InitAll()
    {
        //swipe refresh init
        View empty = getLayoutInflater().inflate(R.layout.recycler_empy_item,null);
        ((LinearLayout)empty.findViewById(R.id.empty_item_root)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the empty placeholder shows the spinner and reloads, like a pull-down
                // gesture.
                mRefreshLayout.setRefreshing(true);
                mAdapter.refresh();
            }
        });
        mRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // With no adapter there is nothing to reload, so the spinner is stopped at once
                // instead of spinning forever.
                if (mAdapter != null) mAdapter.refresh();
                else mRefreshLayout.setRefreshing(false);
            }
        });
        //recycle view init
        mRecycleView = (RecyclerView) findViewById(R.id.task_list_recycleView);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        mRecycleView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        // The empty view, binding, paging and click handling are attached only when a mode
        // produced an adapter.
        if (mAdapter != null) {
            mAdapter.setEmptyView(empty);
            mAdapter.bindToRecyclerView(mRecycleView);
            mAdapter.setEnableLoadMore(true);
            mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
                @Override
                public void onLoadMoreRequested() {
                    // Called each time the list scrolls to its end, to fetch the next page.
                    mAdapter.getMoreDate();
                }
            },mRecycleView);
            //item click
            mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    TaskListAdapter.InfoItem temp = (TaskListAdapter.InfoItem)adapter.getItem(position);
                    if (temp != null) {
                        Intent intent = new Intent();
                        intent.setClass(mContext,TaskDetailActivity.class);
                        intent.putExtra("id",temp.taskID);
                        // Passes only the task id; the detail screen loads the rest itself.
                        startActivityForResult(intent,1001);
                    }
                }
            });
            // Triggers the first page load; nothing appears in the list until this call.
            mAdapter.getMoreDate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code and result, so any return from the detail screen reloads the
        // list.
        mAdapter.refresh();
    }

    private void InitSearchArea()
    {
        SearchingHeadFragment searchingHeadFragment = new SearchingHeadFragment( new SearchingHeadFragment.OnSearchParamsChanged() {
            @Override
            public void onFristParamChanged(String s, int i) {
                if (mAdapter == null) return;
                // An index of -1 is passed on as null rather than as a clause.
                if (i == -1) {
                    mAdapter.setVehicleFilter(null);
                }
                else    {
                    // For example, a vehicle id of 7 gives the clause "  and tb1.vehicle=7 ",
                    // appended after the WHERE conditions.
                    mAdapter.setVehicleFilter("  and tb1.vehicle="+i+" ");
                }
            }

            @Override
            public void onSecondParamChanged(String s, int i) {
                if (mAdapter == null) return;
                if (i == -1) {
                    mAdapter.setStateFilter(null);
                }
                else    {
                    mAdapter.setStateFilter("  and tb1.states="+i+" ");
                }
            }
        });
        Bundle param = new Bundle();
        param.putString("title1","车辆");
        param.putString("title2","状态");
        // Each query returns a display label followed by its id. The id comes back as i in the
        // callbacks above and is spliced into the filter clause.
        param.putString("SQL1","select license_tag,id_vehicle from vehicle_info where del=0");
        param.putString("SQL2","select name,id_t_s from task_state where del=0");
        searchingHeadFragment.setArguments(param);
        // replace() swaps out any fragment already in the container rather than stacking a second
        // one.
        getSupportFragmentManager().beginTransaction().replace(R.id.Task_list_searchArea,searchingHeadFragment).commit();
    }

    public void onBackClicked(View view) {
        finish();
    }

    public void onTimeSelectClicked(View view) {
        LinearLayout areaRoot = (LinearLayout) findViewById(R.id.select_time_area_root);
        // Toggles the date area; any state other than GONE, including INVISIBLE, is hidden.
        if (areaRoot.getVisibility() == View.GONE)
        {
            areaRoot.setVisibility(View.VISIBLE);
        }
        else
        {
            areaRoot.setVisibility(View.GONE);
        }
    }
    private void setTimeSelect()
    {
        Calendar tempInPutTime = Calendar.getInstance();
        tempInPutTime.set(Calendar.HOUR,0);
        tempInPutTime.set(Calendar.MINUTE,0);
        tempInPutTime.set(Calendar.MILLISECOND,0);
        // The EditTexts show the localized yyyy年MM月dd日 form, while beginTime and endTime keep
        // yyyy-MM-dd for the SQL. Both are formatted from the same Calendar, so the two always
        // name the same day.
        SimpleDateFormat sp = new SimpleDateFormat("yyyy年MM月dd日");
        ((EditText)findViewById(R.id.edit_time_begin)).setText(sp.format(tempInPutTime.getTime()));
        ((EditText) findViewById(R.id.edit_time_end)).setText(sp.format(tempInPutTime.getTime()));
        SimpleDateFormat serialier = new SimpleDateFormat("yyyy-MM-dd");
        beginTime = serialier.format(tempInPutTime.getTime());
        endTime=  serialier.format(tempInPutTime.getTime());

        ((EditText) findViewById(R.id.edit_time_begin)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar start = Calendar.getInstance();
                Calendar startDate = Calendar.getInstance();
                // Calendar months are zero-based, so 2 - 1 selects the second month; this pair
                // bounds the dates the picker offers.
                startDate.set(2019, 2 -1 , 1);
                Calendar edndDate = Calendar.getInstance();
                edndDate.set(2030, 2-1 , 1);
                // The picker opens on the current date. Selecting a date updates both the stored
                // string and the visible text together, so they stay in step.
                TimePickerView pvTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        beginTime = format.format(date);
                        SimpleDateFormat format2 = new SimpleDateFormat("yyyy年MM月dd日");
                        ((EditText)findViewById(R.id.edit_time_begin)).setText(format2.format(date));
                    }
                }).setRangDate(startDate,edndDate).setDate(start).build();
                pvTime.show();
            }
        });
        ((EditText) findViewById(R.id.edit_time_end)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar start  = Calendar.getInstance();
                Calendar startDate = Calendar.getInstance();
                startDate.set(2019, 2 -1 , 1);
                Calendar edndDate = Calendar.getInstance();
                edndDate.set(2030, 2-1 , 1);
                TimePickerView pvTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        endTime = format.format(date);
                        SimpleDateFormat format2 = new SimpleDateFormat("yyyy年MM月dd日");
                        ((EditText)findViewById(R.id.edit_time_end)).setText(format2.format(date));
                    }
                }).setRangDate(startDate,edndDate).setDate(start).build();
                pvTime.show();
            }
        });
        ((Button) findViewById(R.id.edit_time_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText begin = (EditText) findViewById(R.id.edit_time_begin);
                EditText end = (EditText) findViewById(R.id.edit_time_end);
                // The fields always hold seeded text after setTimeSelect, so this check matters
                // only if their text is cleared.
                if (begin.getText().toString().isEmpty() || end.getText().toString().isEmpty())
                {
                    Toast.makeText(mContext,"请选择起止日期",Toast.LENGTH_LONG).show();
                }
                else {
                    //按起止日期设置列表的时间过滤条件
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // The result is discarded: parsing only checks that beginTime is in
                        // yyyy-MM-dd form. A ParseException skips the filter, and the list is left
                        // unchanged.
                        dateFormat.parse(beginTime);
                        Date endDate = dateFormat.parse(endTime);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(endDate);
                        // Formatting endDate with the same pattern gives back the same yyyy-MM-dd
                        // string as endTime.
                        String endDay = dateFormat.format(calendar.getTime());
                        // %1 and %2 become the begin and end days, with times 00:00:00 and
                        // 23:59:59, so the range includes every task filed on the end day too. The
                        // end is not checked against the begin, so a reversed range is passed to
                        // the adapter as is.
                        String timeFilter = "   and tb1.filingDate between '%1 00:00:00' and '%2 23:59:59'  ".replace("%1",beginTime).replace("%2",endDay);
                        // Only the adapter holds the date filter; without one, the button has no
                        // effect.
                        if (mAdapter != null) mAdapter.setmTimeFilter(timeFilter);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
