/*
 * Feeds a paged, filterable list of tasks into a BaseQuickAdapter. getMoreDate fetches the next
 * page through a ClientNetty.PageQueryManager and turns each row into an InfoItem, rewriting dates
 * into short relative labels, then appends it. convert binds each item and picks text colours,
 * icons and grey or full-colour images from the state name. Any of the filter setters, or refresh,
 * restarts paging from the first page. Every reply finishes by stopping the refresh indicator held
 * in TaskListInfpActivity.mRefreshLayout.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TaskListAdapter extends BaseQuickAdapter<TaskListAdapter.InfoItem, BaseViewHolder> {
    private Activity mContext;
    /**
     * Holds the adapter for use inside the anonymous query callback, where this means the
     * callback.
     */
    private TaskListAdapter mThis;
    /**
     * The unfiltered base SQL. Filters are appended to a copy and never to this field, so setting
     * a filter back to null restores the base query.
     */
    private String mQueryStatement;
    private ClientNetty.PageQueryManager mPageManager;
    /**
     * Each filter is a raw SQL fragment appended with no separator, so it must start with its own
     * connector. null means no filter.
     */
    private String mVehicleFilter = null;
    private String mStateFilter = null;
    private String mTimeFilter = null;

    public TaskListAdapter(Activity context, String statement){
        super(R.layout.task_list_item, null);
        mContext = context;
        mThis = this;
        mQueryStatement = statement;
        // The manager is built once here and is later pointed at new SQL through reset() and
        // setSQL() rather than replaced.
        mPageManager = new ClientNetty.PageQueryManager(mQueryStatement, 10, 0, "filingdate desc,states");
    }

    /**
     * Each filter setter rebuilds the query and reloads at once, so setting two filters in a row
     * sends two requests.
     */
    public void setVehicleFilter(String filter){
        mVehicleFilter = filter;
        resetSqlForPageManager();
    }

    public void setStateFilter(String filter){
        mStateFilter = filter;
        resetSqlForPageManager();
    }

    public void setmTimeFilter(String filter){
        mTimeFilter = filter;
        resetSqlForPageManager();
    }

    /**
     * Appends the filters in the fixed order vehicle, state, time. The manager is reset and the
     * list is emptied before the fetch, so the new first page is not mixed with rows from the old
     * query.
     */
    private void resetSqlForPageManager(){
        String sql = mQueryStatement;
        if(mVehicleFilter != null){
            sql += mVehicleFilter;
        }
        if(mStateFilter != null) {
            sql += mStateFilter;
        }
        if(mTimeFilter != null) {
            sql += mTimeFilter;
        }
        mPageManager.reset();
        mPageManager.setSQL(sql);
        getData().clear();
        getMoreDate();
    }

    @Override
    protected void convert(BaseViewHolder helper, InfoItem item) {
        LinearLayout vdArea = helper.getView(R.id.task_list_item_vdArea);
        // A vehicle id of "1000" hides the whole vehicle and driver area. Inside that area, a
        // driver id of "1000" shows selfDriver in place of driver.
        if(item.vehicleID.compareToIgnoreCase("1000") == 0){
            vdArea.setVisibility(View.GONE);
        }else {
            vdArea.setVisibility(View.VISIBLE);
            helper.setText(R.id.task_list_item_vehilce, item.vehicle);
            if(item.driverID.compareToIgnoreCase("1000") == 0){
                helper.setText(R.id.task_list_item_driver, item.selfDriver);
            }else{
                helper.setText(R.id.task_list_item_driver, item.driver);
            }
        }

        ImageView driveCar = helper.getView(R.id.img_drive_car);
        // Each of the six states sets the text colour and the icon. An alpha of 0x96 is 150 of
        // 255, so most states draw their text partly transparent, while "已出车" uses full alpha.
        if(item.state.compareToIgnoreCase("申请中") == 0){
            helper.setTextColor(R.id.task_list_item_state, Color.argb(0x96, 0, 0xfa, 0));
            driveCar.setImageResource(R.drawable.go_back);
        }
        if(item.state.compareToIgnoreCase("被驳回") == 0){
            helper.setTextColor(R.id.task_list_item_state, Color.argb(0x96, 0xfa, 0, 0));
            driveCar.setImageResource(R.drawable.reject);
        }
        if(item.state.compareToIgnoreCase("已取消") == 0) {
            driveCar.setImageResource(R.drawable.drive_car_gray);
            helper.setTextColor(R.id.task_list_item_state, Color.argb(0x50, 0,0,0));
        }
        if(item.state.compareToIgnoreCase("已调配") == 0) {
            driveCar.setImageResource(R.drawable.drive_car);
            helper.setTextColor(R.id.task_list_item_state, Color.argb(0x96, 0, 0, 0xfa));
        }
        if(item.state.compareToIgnoreCase("已出车") == 0){
            driveCar.setImageResource(R.drawable.drive_car);
            helper.setTextColor(R.id.task_list_item_state, Color.argb(255, 0, 0, 0xfa));
            // For "已出车", Glide loads the same drawable again as a GIF into the icon, replacing the
            // static image set just above.
            Glide.with(mContext)
                    .asGif()
                    .load(R.drawable.drive_car)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(driveCar);
        }
        if(item.state.compareToIgnoreCase("已结束") == 0){
            helper.setTextColor(R.id.task_list_item_state, Color.argb(200, 0,0,0));
            driveCar.setImageResource(R.drawable.task_over);
        }


        helper.setText(R.id.task_list_item_time, item.time);
        helper.setText(R.id.task_list_item_state, item.state);
        helper.setText(R.id.task_list_item_source, item.source);
        helper.setText(R.id.task_list_item_target, item.target);
        helper.setText(R.id.task_list_item_user, item.user);
        // The dept column shows cost_dept, which getMoreDate reads from column "15" of the row.
        helper.setText(R.id.task_list_item_dept, item.cost_dept);

        checkImageState(helper, item);
    }

    /**
     * Splits the states into two groups. "申请中", "已调配" and "已出车" keep full colour, while "被驳回",
     * "已取消" and "已结束" are greyed.
     */
    private void checkImageState(BaseViewHolder helper, InfoItem item){
        if(item.state.compareToIgnoreCase("申请中") == 0){
            setImagesState(true, helper);
        }
        if(item.state.compareToIgnoreCase("被驳回") == 0){
            setImagesState(false, helper);
        }
        if(item.state.compareToIgnoreCase("已取消") == 0) {
            setImagesState(false, helper);
        }
        if(item.state.compareToIgnoreCase("已调配") == 0) {
            setImagesState(true, helper);
        }
        if(item.state.compareToIgnoreCase("已出车") == 0){
            setImagesState(true, helper);
        }
        if(item.state.compareToIgnoreCase("已结束") == 0){
            setImagesState(false, helper);
        }
    }

    /**
     * A fully transparent colour filter leaves the icons as drawn, which clears any grey filter
     * left on a recycled row. The licence tag background is swapped to match.
     */
    private void setImagesState(boolean isActive, BaseViewHolder helper){
        ImageView imgStart = helper.getView(R.id.task_list_item_imgStart);
        ImageView imgEnd = helper.getView(R.id.task_list_item_imgEnd);
        ImageView imgDriver = helper.getView(R.id.task_list_item_imgDriver);
        TextView vehicle = helper.getView(R.id.task_list_item_vehilce);
        if(!isActive){
            imgStart.setColorFilter(Color.rgb(180,180,180));
            imgEnd.setColorFilter(Color.rgb(180,180,180));
            imgDriver.setColorFilter(Color.rgb(180,180,180));
            vehicle.setBackground(ContextCompat.getDrawable(mContext, R.drawable.licese_tag_bg_gray));
        }else{
            imgStart.setColorFilter(Color.argb(0,0,0,0));
            imgEnd.setColorFilter(Color.argb(0,0,0,0));
            imgDriver.setColorFilter(Color.argb(0,0,0,0));
            vehicle.setBackground(ContextCompat.getDrawable(mContext, R.drawable.licese_tag_bg));
        }
    }

    /**
     * Reloads from the first page and keeps the current filters. The emptied list is redrawn when
     * the reply arrives.
     */
    public void refresh(){
        mPageManager.reset();
        getData().clear();
        getMoreDate();
    }

    /**
     * Holds only what a list row shows. Every field defaults to an empty string.
     */
    public static class InfoItem{
        public String taskID = "";
        public String time = "";
        public String source = "";
        public String target = "";
        public String driver = "";
        public String driverID = "";
        public String vehicle = "";
        public String vehicleID = "";
        public String state = "";
        public String stateID = "";
        public String selfDriver = "";
        public String selfDriverID = "";
        public String user = "";
        public String cost_dept = "";
    }

    // Replaces nearby dates with relative day words, same-year dates with "MM月dd"
    private static String transfromDate(String date){
        // Input is a yyyy-MM-dd string. A value that fails to parse is returned unchanged.
        String sample = "yyyy-MM-dd";
        SimpleDateFormat allTime = new SimpleDateFormat(sample);
        Date sDate;
        try {
            sDate = allTime.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
        Calendar cl1 = Calendar.getInstance();
        Calendar cl2 = Calendar.getInstance();
        cl2.setTime(sDate);
        cl1.set(Calendar.HOUR, 0);
        cl1.set(Calendar.MINUTE, 0);
        cl1.set(Calendar.SECOND, 0);
        cl2.set(Calendar.HOUR, 0);
        cl2.set(Calendar.MINUTE, 0);
        cl2.set(Calendar.SECOND, 0);

        // The millisecond gap is divided by 86400000, one day, and rounded up. For example, a gap
        // of exactly two days gives 2 and a gap of minus one day gives -1. Only results from -2 to
        // 2 become words.
        int dbweek = (int)Math.ceil((cl2.getTimeInMillis() - cl1.getTimeInMillis())/86400000d);
        if(dbweek == 0) date = "今天";
        if(dbweek == -2) date = "前天";
        if(dbweek == -1) date = "昨天";
        if(dbweek == 1) date = "明天";
        if(dbweek == 2) date = "后天";

        // The day words are two characters long, so only a date still in its ten-character form
        // passes this test. A same-year date keeps characters 5 to 9, its month and day. A date in
        // another year keeps its full form.
        if(date.length() > 6){
            if(cl1.get(Calendar.YEAR) == cl2.get(Calendar.YEAR)){
                date = date.substring(5, 10).replace("-", "月");
            }
        }
        return date;
    }

    /**
     * Accepts any three-digit fraction and shortens the value to a date label plus HH:mm, dropping
     * the seconds. For example, a time of 08:30:45.123 on today's date becomes "今天 08:30". Keys
     * "0" upward are read up to length()-1, so a missing key ends the walk.
     */
    public static void FilteringData(JSONObject js){
        try{
            for(int i=0; i<js.length(); i++){
                if(js.getString(""+i).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}")) {
                    String time = js.getString(""+i).replace("T", " ");

                    String date = transfromDate(time.substring(0, 10));
                    time = date + " " + time.substring(11, 16);
                    js.put(""+i, time);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void getMoreDate(){
        // Without a page manager, nothing is requested.
        if(mPageManager == null) return;
        ClientNetty.VehicleCommonQuery(mPageManager.getNextPage(), new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean isOk, JSONObject result) {
                if(isOk) {
                    try {
                        // The loop reads result.length() - 2 rows, so the reply must hold exactly
                        // two keys besides row0 onward. Columns "0" and "14" are not read.
                        for (int i = 0; i < result.length() - 2; i++) {
                            JSONObject row1 = result.getJSONObject("row" + i);
                            // Dates are rewritten in the row before they are copied into the item.
                            FilteringData(row1);
                            InfoItem temp = new InfoItem();
                            temp.taskID = row1.getString("1");
                            temp.time = row1.getString("2");
                            temp.source = row1.getString("3");
                            temp.target = row1.getString("4");
                            temp.driver = row1.getString("5");
                            temp.driverID = row1.getString("6");
                            temp.vehicle = row1.getString("7");
                            temp.vehicleID = row1.getString("8");
                            temp.state = row1.getString("9");
                            temp.stateID = row1.getString("10");
                            temp.selfDriverID = row1.getString("11");
                            temp.selfDriver = row1.getString("12");
                            temp.user = row1.getString("13");
                            temp.cost_dept = row1.getString("15");
                            mThis.addData(temp);
                            mThis.loadMoreComplete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // A failed request is reported to the adapter as the end of the list through
                    // loadMoreEnd.
                    mThis.loadMoreEnd();
                }
                // The list is redrawn and the refresh indicator is stopped whatever the outcome.
                // TaskListInfpActivity.mRefreshLayout must therefore be set before any page is
                // fetched.
                notifyDataSetChanged();
                TaskListInfpActivity.mRefreshLayout.setRefreshing(false);
            }
        });
    }
}
