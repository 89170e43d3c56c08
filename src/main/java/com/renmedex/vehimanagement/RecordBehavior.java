/*
 * Holds the SQL and ClientNetty.PageQueryManager behind a record list on ShowRecordActivity and
 * supplies that screen's per-record behaviour: state colours, modify and delete buttons, and the
 * search header. The vehicle, state and time filters rebuild the query the same way. Each clears
 * the screen's rows, resets the pager, sets the statement plus all three filters, and fetches the
 * first page through the activity. mContext must be that ShowRecordActivity before any filter or
 * button is used, since it is cast to it and used to build views. Only the pager and statement
 * survive parcelling.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBehavior implements Parcelable {

    /**
     * Text colours for the modify and delete buttons built in queryOperateButton.
     */
    public final static int COLOR_GREEN = Color.rgb(150, 202, 94);
    public final static int COLOR_RED = Color.rgb(230, 108, 97);
    public final static int COLOR_BLUE = Color.rgb(13, 161, 255);

    /**
     * A placeholder; each constructor replaces it.
     */
    private ClientNetty.PageQueryManager    manager = new ClientNetty.PageQueryManager("",5,0,"");
    private String                          mSql;
    protected Activity                      mContext;
    /**
     * Vehicle and state filters begin with " and" and are empty when unset, so they append
     * straight after the statement.
     */
    protected String                        mVehicleFilter = "";
    protected String                        mStateFilter = "";
    protected String                        mTimeFilter = "";

    public static final Parcelable.Creator<RecordBehavior> CREATOR = new Parcelable.Creator<RecordBehavior>() {

        @Override
        public RecordBehavior createFromParcel(Parcel source) {
            return new RecordBehavior(source);
        }

        @Override
        public RecordBehavior[] newArray(int size) {
            return new RecordBehavior[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes; the activity slot holds null, so setContext is
     * needed afterwards, and the filters return to empty.
     */
    RecordBehavior(Parcel parcel){
        manager = parcel.readParcelable(ClientNetty.PageQueryManager.class.getClassLoader());
        mSql = parcel.readString();
        mContext = (Activity) parcel.readValue(Activity.class.getClassLoader());
    }

    RecordBehavior(String Sql,String orderName){
        mSql = Sql;
        manager = new ClientNetty.PageQueryManager(Sql,5,0,orderName);
    }

    /**
     * Returns this so it can be chained after construction or unparcelling.
     */
    public RecordBehavior setContext(Activity activity){
        mContext = activity;
        return this;
    }

    public ClientNetty.PageQueryManager getPageManager(){return manager;}

    public String  getNextPageSql(){
        return manager.getNextPage();
    }

    public String getSqlStatement(){
        return mSql;
    }

    // the statement with every filter the user has set; the time filter starts with "and" and no space, so it goes first
    protected String getFilteredSql(){
        return getSqlStatement() + mTimeFilter + mVehicleFilter + mStateFilter;
    }

    /**
     * Returns a runnable that does nothing.
     */
    public Runnable queryClickListener(JSONObject obj){
        return new Runnable() {
            @Override
            public void run() {
                ;
            }
        };
    }

    /**
     * Returns -1 for any state other than the three names checked, and callers skip the colour
     * then; state must not be null.
     */
    public int queryStateColor(String state){

        int stateColor = -1;

        if(state.compareToIgnoreCase("待审核") == 0){
            stateColor = Color.argb(150, 0, 250, 0);
        }

        if(state.compareToIgnoreCase("被驳回") == 0){
            stateColor = Color.argb(150, 250, 0, 0);
        }

        if(state.compareToIgnoreCase("已归档") == 0){
            stateColor = Color.argb(80, 0, 0, 0);
        }

        return stateColor;
    }

    /**
     * Installs SearchingHeadFragment in layout with two pickers, vehicles and states, each loaded
     * by the SQL given in its arguments.
     */
    public void querySearchItems(FrameLayout layout, FragmentManager fragmentManager){
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        SearchingHeadFragment fragment = new SearchingHeadFragment(new SearchingHeadFragment.OnSearchParamsChanged() {
            @Override
            public void onFristParamChanged(String sFist, int fistId) {

                ((ShowRecordActivity)mContext).clearAdapterDatas();

                // The pager is reset before its SQL changes so the fetch below starts at the first
                // page.
                getPageManager().reset();

                // An id of -1 drops the vehicle filter; any other id, e.g. 7, adds " and
                // TB1.vehicle=7".
                if(fistId == -1){
                    mVehicleFilter = "";
                }else{
                    mVehicleFilter = " and TB1.vehicle=" + fistId;
                }
                getPageManager().setSQL(getFilteredSql());

                ((ShowRecordActivity)mContext).getDatasFromServer(getPageManager().getNextPage());
            }

            @Override
            public void onSecondParamChanged(String sSecond, int secondId) {

                ((ShowRecordActivity)mContext).clearAdapterDatas();

                getPageManager().reset();

                if(secondId == -1){
                    mStateFilter = "";
                }else{
                    // The state name is matched by text with quotes doubled; "a'b" gives " and
                    // TB1.states='a''b'".
                    mStateFilter = " and TB1.states='" + escapeLiteral(sSecond) + "'";
                }
                getPageManager().setSQL(getFilteredSql());

                ((ShowRecordActivity)mContext).getDatasFromServer(getPageManager().getNextPage());
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("title1","车辆");
        bundle.putString("title2","状态");

        bundle.putString("SQL1","select license_tag,id_vehicle from vehicle_info where del=0");
        bundle.putString("SQL2","select name,child_id from sys_items where del=0 and ntype=0");
        fragment.setArguments(bundle);

        // Replaces whatever fragment is in layout, so repeated calls do not stack headers.
        transaction.replace(layout.getId(),fragment);
        transaction.commit();
    }

    /**
     * Empty here; reached from the delete button after confirmation.
     */
    protected void onDeleteClicked(JSONObject obj){

    }

    /**
     * Empty here; reached from the modify button.
     */
    protected void onModifyClicked(JSONObject obj){

    }

    public void onShareClicked(Activity activity,JSONObject obj){

    }

    public void onBtnAddClicked(View v){

    }

    /**
     * Called by RecordInternalAdapter for every bound row; adds nothing here.
     */
    public void queryRecordtButton(LinearLayout layout, final JSONObject object){
        ;
    }

    public void queryOperateButton(LinearLayout layout, final JSONObject object){

        // Clears the buttons of the record this row showed before, since rows are reused.
        layout.removeViewsInLayout(0,layout.getChildCount());

        String strState = null;
        // Column "1" is read as the state; a missing key leaves strState null and no buttons are
        // added.
        try {
            strState = object.getString("1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(strState == null){
            return;
        }

        // Only records in the states "待审核" or "被驳回" get modify and delete buttons.
        if(strState.compareToIgnoreCase("待审核") == 0 || strState.compareToIgnoreCase("被驳回") == 0){
            final Button btn1 = new Button(mContext);
            // Zero width with weight 1 splits the row evenly between the two buttons.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.weight = 1.0f;
            btn1.setLayoutParams(param);
            btn1.setText("修改记录");
            btn1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            btn1.setTextColor(COLOR_GREEN);
            btn1.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ripple_bg));
            layout.addView(btn1);
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is unclickable only while onModifyClicked runs on this thread.
                    btn1.setClickable(false);
                    onModifyClicked(object);
                    btn1.setClickable(true);
                }
            });

            final Button btn2 = new Button(mContext);
            param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.weight = 1.0f;
            btn2.setLayoutParams(param);
            btn2.setText("删除记录");
            btn2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            btn2.setTextColor(COLOR_RED);
            btn2.setBackground(ContextCompat.getDrawable(mContext,R.drawable.ripple_bg));
            layout.addView(btn2);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The delete hook runs from the runnable given to the confirmation popup, not
                    // straight from the tap.
                    CommonAlertDlg.Popup(mContext, "提示！", "您确定要删除该记录么？", new Runnable() {
                        @Override
                        public void run() {
                            btn2.setClickable(false);
                            onDeleteClicked(object);
                            btn2.setClickable(true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Rewrites, in place, each value of a row keyed "0", "1", ... that looks like an ISO timestamp
     * with milliseconds.
     */
    public static void FilteringData(JSONObject obj){
        try {
            // A key missing inside 0..length-1 throws, is caught below, and stops the remaining
            // values from being rewritten.
            for(int i = 0;i < obj.length();i ++){

                String strTime = obj.getString("" + i);
                // The unescaped '.' before the milliseconds matches any character.
                if(strTime.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}")){
                    // YYYY-MM-DDTHH:MM:SS.mmm becomes YYYY-MM-DD HH:MM, which is the first 16
                    // characters after the swap.
                    strTime = strTime.replace("T"," ").substring(0,16);
                    obj.put("" + i,strTime);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written first because the parcel constructor reads it first.
        dest.writeParcelable(manager, 0);
        dest.writeString(mSql);
        dest.writeValue(null); // an Activity cannot be parcelled: the receiving screen sets its own
    }

    /**
     * Replaces any earlier time filter, then reloads from the first page like the other filters.
     */
    public void OnTimeSelect(String dateStart,String dateEnd){
        dateEnd = MainActivity.getDateStr(dateEnd,1,false);
        ((ShowRecordActivity)mContext).clearAdapterDatas();
        getPageManager().reset();
        // Both dates are quoted literals cast to datetime, with single quotes doubled by
        // escapeLiteral.
        mTimeFilter = "and  TB1.crtime between cast('%1' as datetime) and cast('%2' as datetime)".replace("%1",escapeLiteral(dateStart)).replace("%2",escapeLiteral(dateEnd));
        getPageManager().setSQL(getFilteredSql());

        ((ShowRecordActivity)mContext).getDatasFromServer(getPageManager().getNextPage());
    }

    /**
     * Doubling quotes keeps a value inside its SQL string literal; a null value becomes the text
     * "null".
     */
    private static String escapeLiteral(String value){
        return String.valueOf(value).replace("'", "''");
    }
}
