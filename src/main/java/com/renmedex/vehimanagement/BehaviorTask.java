/*
 * Drives a record-list screen for vehicle tasks as a RecordBehavior. Picking a time range, vehicle
 * or state stores an SQL fragment, rebuilds the paged query through getFilteredSql, and reloads
 * the list in ShowRecordActivity. Tapping a row opens a detail page that carries a fresh
 * BehaviorTask for the single-task query. The private button builders add two equal-width actions
 * to a row; confirmed actions send an "exec editTaskState <code>,<id>" statement through
 * ClientNetty on a new thread, then notify the affected people and finish the activity. Mode and
 * the inherited state travel through Parcel, so the object can be passed in an Intent.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import gdut.bsx.share2.Share2;

import org.json.JSONException;
import org.json.JSONObject;

public class BehaviorTask extends RecordBehavior{

    /**
     * Role of the logged-in user, set by setContext from the stored privilege: 3 user, 1
     * dispatcher or admin, 2 driver. It stays -1 until a privilege matches, and it is written to
     * and read back from the Parcel.
     */
    private int   Mode=-1  ;
    /**
     * Passes the query and its key column straight to RecordBehavior; Mode keeps -1 until
     * setContext runs.
     */
    public BehaviorTask(String sql,String key){
        super(sql,key);
    }

    /**
     * 分享
     * @param mContext  上下文
     * @param row       数据来源
     */
    @Override
    public void onShareClicked(Activity activity,JSONObject row){
        // TaskInfo is loaded by the task id in column "0" of the row, and the share text is built
        // only once that load hands control to the callback.
        final TaskInfo Info=new TaskInfo(activity);
        try {
            // The Handler is created on the calling thread, so the Runnable that builds and shares
            // the text runs on that thread's looper and can open the system share sheet there.
            Info.getDateFromServer(row.getString("0"), new Handler(), new Runnable() {
                @Override
                public void run() {
                    // Each field goes on its own line, ended with "\r\n", in the order status,
                    // user, user phone, driver, driver phone, vehicle, destination.
                    String Content="";
                    Content+="示例公司用车任务：\r\n";
                    Content+="任务状态："+Info.getState()+"\r\n";
                    Content+="用车人："+Info.getSuser()+"\r\n";
                    Content+="用车人电话："+Info.getPhone()+"\r\n";
                    Content+="司机："+Info.getDirver()+"\r\n";
                    Content+="司机电话："+Info.getDriverPhone()+"\r\n";
                    Content+="所派车："+Info.getVehicle()+"\r\n";
                    Content+="目的地："+Info.getTarget()+"\r\n";
                    // Share2 sends the text as text/plain through the system chooser titled
                    // "分享给好友"; nothing is shared if the row lacks column "0", because the catch
                    // below is reached first.
                    new Share2.Builder(activity).setContentType("text/plain").setTextContent(Content).setTitle("分享给好友").build().shareBySystem();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     *  时间选择范围回调
     * @param startTime  起始时间
     * @param endTime    截止时间
     */
    @Override
    public void OnTimeSelect(String startTime,String endTime){
        // The end time is converted by MainActivity.getDateStr before it becomes the upper bound,
        // so the SQL range uses the converted value rather than the one the user picked.
        endTime=MainActivity.getDateStr(endTime,1,false);
        ((ShowRecordActivity)mContext).clearAdapterDatas();
        // The page counter is reset before the new SQL is set, so getNextPage below fetches the
        // first page of the filtered query.
        getPageManager().reset();
        // Both bounds are cast to datetime inside a between clause on task.crtime, so the range
        // includes both ends. "%1" is replaced by the start value and "%2" by the end value.
        mTimeFilter = "and  task.crtime between cast('%1' as datetime) and cast('%2' as datetime)".replace("%1",startTime).replace("%2",endTime);
        // Only mTimeFilter changes here; the vehicle and state filter fields keep whatever values
        // they already hold when getFilteredSql builds the query.
        getPageManager().setSQL(getFilteredSql());
        ((ShowRecordActivity)mContext).getDatasFromServer(getPageManager().getNextPage());
    }
    /**
     * 配置搜索项
     */
    @Override
    public void querySearchItems(FrameLayout layout, FragmentManager fragmentManager){
        // Both callbacks follow the same order as OnTimeSelect: clear the adapter, reset paging,
        // update one filter field, set the rebuilt SQL, then request the next page.
        SearchingHeadFragment fragment=new SearchingHeadFragment(new SearchingHeadFragment.OnSearchParamsChanged() {
            @Override
            public void onFristParamChanged(String value, int ID) {
                ((ShowRecordActivity) mContext).clearAdapterDatas();
                getPageManager().reset();
                // An ID of -1 clears the vehicle filter so that all vehicles are listed; any other
                // ID is matched against task.vehicle, for example ID 12 gives " and
                // task.vehicle=12".
                if(ID==-1){
                    mVehicleFilter = "";
                }else{
                    mVehicleFilter = " and task.vehicle="+ID;
                }
                getPageManager().setSQL(getFilteredSql());
                ((ShowRecordActivity) mContext).getDatasFromServer(getPageManager().getNextPage());
            }

            @Override
            public void onSecondParamChanged(String value,int ID) {
                ((ShowRecordActivity) mContext).clearAdapterDatas();
                // Resetting here, before the filter changes, means the next page request starts
                // from the beginning of the newly filtered result.
                getPageManager().reset();
                // An ID of -1 removes the state condition; otherwise the chosen ID is compared
                // with task.states.
                if(ID==-1){
                    mStateFilter = "";
                }else {
                    mStateFilter = " and task.states=" + ID;
                }
                getPageManager().setSQL(getFilteredSql());
                ((ShowRecordActivity) mContext).getDatasFromServer(getPageManager().getNextPage());
            }

        });
        // The fragment reads two labels and two queries from these arguments, one pair for each of
        // its pickers.
        Bundle buddle=new Bundle();
        buddle.putString("title1","车辆");
        buddle.putString("title2","状态");
        // Each picker query selects the display text first and the numeric id second. That id is
        // what comes back as ID in the callbacks above.
        buddle.putString("SQL1","select license_tag,id_vehicle from vehicle_info where del=0");
        buddle.putString("SQL2","select name,id_t_s from task_state where del=0");
        fragment.setArguments(buddle);
        // replace swaps out any fragment already in the container, so calling this again does not
        // stack several search headers.
        fragmentManager.beginTransaction().replace(layout.getId(),fragment).commit();
    }

    /**
     * Reads the parent's fields first and Mode last, which mirrors the write order in
     * writeToParcel; any change to one order must be made in the other too.
     */
    BehaviorTask(Parcel in){
        super(in);
        Mode=in.readInt();
    }
    @Override
    public RecordBehavior setContext(Activity context){
        mContext=context;
        // Privilege is read from the "Appinfo" preferences and defaults to an empty string, which
        // matches none of the roles below.
        SharedPreferences settings=mContext.getSharedPreferences("Appinfo", Context.MODE_PRIVATE);
        String Privilege=settings.getString("privilege","");
        //设定当前登陆用户的权限模式：3 用户，1 调度员，2 驾驶员
        if( (Privilege.compareToIgnoreCase("user")==0)||(Privilege.compareToIgnoreCase("userself")==0) ){
            Mode=3;
        }
        if( (Privilege.compareToIgnoreCase("dispatcher")==0)||(Privilege.compareToIgnoreCase("admin")==0) ){
            Mode=1;
        }
        if( (Privilege.compareToIgnoreCase("driver")==0) ){
            Mode=2;
        }
        // If no role matches, Mode keeps its previous value: -1 on a new object, or the value
        // restored from a Parcel. Returning this lets the caller chain calls after setContext.
        return this;
    }
    @Override
    public int queryStateColor(String state){
        // White is the fallback for any state text that does not match one of the five below.
        int resultColor=Color.WHITE;
        // Exact, case-insensitive matches on the state text choose a translucent colour with alpha
        // 150. For example "已调配" gives argb(150,0,0,250), a semi-transparent blue.
        if(state.compareToIgnoreCase("申请中")==0){   //等待
            resultColor=Color.argb(150,0,250,0);
        }
        if(state.compareToIgnoreCase("被驳回")==0){   //失败
            resultColor=Color.argb(150,250,0,0);
        }
        if(state.compareToIgnoreCase("已取消")==0){   //失败
            // "已取消" uses black at alpha 80, a lighter grey tint than the other states.
            resultColor=Color.argb(80,0,0,0);
        }
        if(state.compareToIgnoreCase("已调配")==0){   //已调配
            resultColor=Color.argb(150,0,0,250);
        }
        if(state.compareToIgnoreCase("已出车")==0){   //执行中
            resultColor=Color.argb(150,0,250,250);
        }
        // Because the five state texts are all different, at most one branch overrides the white
        // default.
        return resultColor;
    }
    @Override
    public Runnable queryClickListener(final JSONObject row){
        // The Runnable builds the detail query when it is run, not when it is created, so it uses
        // the row it captured at that time.
        return new Runnable(){
            @Override
            public void run() {
                Intent intent=new Intent();
                intent.setClass(mContext,DetailsPageActivity.class);
                intent.putExtra("title","记录详情");
                try {
                    // Method calls bind tighter than +, so replace works only on the last string
                    // literal, which is where the digits to be replaced sit. The column aliases
                    // become the field labels. All six tables are joined with equality conditions,
                    // so a task that lacks a matching vehicle, driver, state or employee yields no
                    // detail row.
                    String SqlStatement="" +
                            "  select id_task as '任务编号:',TB4.name as '状态        :',filingDate as '用车时间:',rec_addr as '出发地    :',target_add as '目的地    :',persons as '乘员数    :',TB6.name as '申请人',TB6.telphone as '申请人电话',TB1.suser as '用车人',TB1.phone as '用车人电话',reason as '用车事由：',TB2.license_tag as '已派车辆:',TB5.name as '司机        :',TB5.telphone as '司机电话:',dispatcher as '创建人    :',outtime as '出车时间',backtime as '收车时间',outKM as '出车里程',backKM as '收车里程'\n" +
                            "  from task as TB1,vehicle_info as TB2,drivers_info as TB3,task_state as TB4,employee as TB5,employee as TB6\n" +
                            "  where TB1.vehicle = TB2.id_vehicle and TB1.dirver=TB3.id_driver and TB4.id_t_s=TB1.states  and TB3.employee_id=TB5.id_emp and TB1.nuser=TB6.id_emp and  id_task=1234567890123".replace("1234567890123",row.getString("2"));
                    // The detail page gets a new BehaviorTask built on the same single-task query,
                    // with "id_task" as its key column, along with the raw SQL.
                    intent.putExtra("behavior",new BehaviorTask(SqlStatement,"id_task"));
                    intent.putExtra("sql",SqlStatement);
                    // Request code 1001 is the same code every action in this class uses when it
                    // starts another activity. If column "2" is missing, the JSONException is
                    // swallowed and no activity starts.
                    mContext.startActivityForResult(intent,1001);
                } catch (JSONException e) {
                }
            }
        };
    }
    /**
     * Builds the two actions offered in user mode: change the application, or cancel it after
     * confirmation.
     */
    private void optButtonOnUserMode(LinearLayout layout, final JSONObject row){

        Button buttonModify= new Button(mContext);
        // A width of 0 with weight 1 makes the two buttons split the row's width equally.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.weight=1.0f;
        buttonModify.setLayoutParams(params1);
        buttonModify.setText("修改申请");
        buttonModify.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        buttonModify.setTextColor(COLOR_GREEN);
        buttonModify.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_bg));
        layout.addView(buttonModify);
        buttonModify.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The editor receives the task id from column "0" as "Origin", together with state
                // 0.
                Intent intent=new Intent(mContext,TaskApplyActivity.class);
                try {
                    intent.putExtra("Origin",row.getString("0"));
                    intent.putExtra("state",0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The result is routed back to this activity under request code 1001.
                mContext.startActivityForResult(intent,1001);
            }
        });

        Button buttonCancel= new Button(mContext);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.weight=1.0f;
        buttonCancel.setLayoutParams(params3);
        buttonCancel.setText("取消申请");
        buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        buttonCancel.setTextColor(COLOR_RED);
        buttonCancel.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_bg));
        layout.addView(buttonCancel);

        buttonCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The statement is sent only after the user confirms in the dialog.
                CommonAlertDlg.Popup(mContext, "提示！", "您确定要取消该申请么？", new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject=new JSONObject();
                        try {
                            // Code 2 is passed to editTaskState with the task id; for example id
                            // 57 gives "exec editTaskState 2,57".
                            jsonObject.put("statement","exec editTaskState 2,"+row.getString("0"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The Handler created here belongs to the thread that runs the confirm
                        // callback. ClientNetty fills isOk, obj and strError before the
                        // ResultRunnable runs; isOk false means the request itself failed, while
                        // obj "result" false means the statement ran but reported an error.
                        ClientNetty clientNetty=new ClientNetty(jsonObject, Common.Role.VehicleCommonQuery.ordinal(), new Handler(), new ClientNetty.ResultRunnable(){
                            @Override
                            public void run() {
                                if(isOk){   //执行完成
                                    try {
                                        if(obj.getBoolean("result")){  //执行成功
                                            Toast.makeText(mContext,"已取消该任务",Toast.LENGTH_LONG).show();
                                            // Admins are notified before finish, and the task id
                                            // from column "0" is the notification's target.
                                            Notification.NotifyToAdmin("用户"+loginFragment.uname+"取消了派车申请",row.getString("0"),"task","");
                                            mContext.finish();
                                        }else{ //执行过程中出现错误
                                            Toast.makeText(mContext,"取消失败"+obj.getString("error"),Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else{ //数据库出现故障
                                    Toast.makeText(mContext,"取消失败"+strError,Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // ClientNetty runs on its own thread so the network call stays off the
                        // caller's thread; the result comes back through the Handler passed above.
                        Thread thread= new Thread(clientNetty);
                        thread.start();
                    }
                });
            }
        });
    }

    /**
     * Builds the dispatcher's actions for a pending application: send it to dispatching, or reject
     * it after confirmation.
     */
    private void optButtonReject(LinearLayout layout,final JSONObject row){
        Button correct= new Button(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight=1.0f;
        correct.setLayoutParams(params);
        correct.setText("调派车辆");
        correct.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        correct.setTextColor(COLOR_GREEN);
        correct.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_bg));
        layout.addView(correct);
        correct.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               // Opens the dispatch screen in Dispatch mode, using the ordinal of the enum value
               // as the "mode" extra.
               Intent intent= new Intent(mContext,TaskDispatchActivity.class);
                try {
                    intent.putExtra("mode",TaskDispatchActivity.MODE.Dispatch.ordinal());
                    intent.putExtra("Origin",row.getString("0"));
                    // State 3 is passed so the dispatch screen opens with the task already in the
                    // dispatched state.
                    intent.putExtra("state",3);   //初始状态改为调配状态
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mContext.startActivityForResult(intent,1001);
            }
        });

        final Button reject= new Button(mContext);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.weight=1.0f;
        reject.setLayoutParams(params1);
        reject.setText("驳回申请");
        reject.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        reject.setTextColor(COLOR_RED);
        reject.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_bg));
        layout.addView(reject);
        reject.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CommonAlertDlg.Popup(mContext, "提示！", "您确定要驳回该申请么？", new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject=new JSONObject();
                        try {
                            // Rejection sends code 1 to editTaskState for this task id.
                            jsonObject.put("statement","exec editTaskState 1,"+row.getString("0"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ClientNetty clientNetty=new ClientNetty(jsonObject, Common.Role.VehicleCommonQuery.ordinal(), new Handler(), new ClientNetty.ResultRunnable(){
                            @Override
                            public void run() {
                                if(isOk){   //执行完成
                                    try {
                                        if(obj.getBoolean("result")){  //执行成功
                                            Toast.makeText(mContext,"已驳回该申请",Toast.LENGTH_LONG).show();
                                            // The applicant is looked up and notified on a
                                            // separate query before this activity finishes.
                                            NotifyToUserReject(row.getString("0"));
                                            mContext.finish();
                                        }else{ //执行过程中出现错误
                                            Toast.makeText(mContext,"驳回操作失败"+obj.getString("error"),Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else{ //数据库出现故障
                                    Toast.makeText(mContext,"驳回操作失败"+strError,Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        Thread thread= new Thread(clientNetty);
                        thread.start();
                    }
                });
            }
        });
    }
   //管理员驳回申请后，通知申请人
    private void NotifyToUserReject(String id){
        // Looks up the applicant (nuser) of the task; if the query fails, nothing is sent.
        ClientNetty.VehicleCommonQuery("select nuser from task where id_task="+id, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean isOk, JSONObject row) {
                if(isOk){
                    try {
                        // Results are keyed by row as "row0", "row1" and so on, with the columns
                        // inside each row keyed by index; only the first row is read.
                        JSONObject user=row.getJSONObject("row0");
                        Notification.NotifyToUser(user.getString("0"),"管理员 "+loginFragment.uname+" 驳回了您的派车申请",id,"task","");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Builds the actions for a task that has already been dispatched: edit it on the dispatch
     * screen, or cancel it.
     */
    private void optButtonModify(LinearLayout layout,final JSONObject row){

        Button correct= new Button(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight=1.0f;
        correct.setLayoutParams(params);
        correct.setText("修改任务");
        correct.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        correct.setTextColor(COLOR_GREEN);
        correct.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_bg));
        layout.addView(correct);
        correct.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(mContext,TaskDispatchActivity.class);
                try {
                    intent.putExtra("mode",TaskDispatchActivity.MODE.Dispatch.ordinal());
                    intent.putExtra("Origin",row.getString("0"));
                    // Unlike the dispatch button, this passes "Modify" true instead of a starting
                    // state, so the dispatch screen is opened for an existing task.
                    intent.putExtra("Modify",true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mContext.startActivityForResult(intent,1001);
            }
        });

        final Button option= new Button(mContext);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params4.weight=1.0f;
        option.setLayoutParams(params4);
        option.setText("取消任务");
        option.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        option.setTextColor(COLOR_RED);
        option.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_bg));
        layout.addView(option);

        option.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CommonAlertDlg.Popup(mContext, "提示！", "您确定要取消该任务么？", new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject=new JSONObject();
                        try {
                            // Cancelling a dispatched task sends the same code 2 as the user's
                            // cancel action.
                            jsonObject.put("statement","exec editTaskState 2,"+row.getString("0"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ClientNetty clientNetty=new ClientNetty(jsonObject, Common.Role.VehicleCommonQuery.ordinal(), new Handler(), new ClientNetty.ResultRunnable(){
                            @Override
                            public void run() {
                                if(isOk){   //执行完成
                                    try {
                                        if(obj.getBoolean("result")){  //执行成功
                                            Toast.makeText(mContext,"已取消该任务",Toast.LENGTH_LONG).show();
                                            // Notifications go to the applicant and, where there
                                            // is one, to the driver; the lookup runs on its own
                                            // query, independent of finish.
                                            NotifyAdminCancelTask(row.getString("0"));
                                            mContext.finish();
                                        }else{ //执行过程中出现错误
                                            Toast.makeText(mContext,"取消操作失败"+obj.getString("error"),Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else{ //数据库出现故障
                                    Toast.makeText(mContext,"取消操作失败"+strError,Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        Thread thread= new Thread(clientNetty);
                        thread.start();
                    }
                });
            }
        });
    }
    //管理员取消任务后，通知申请人和司机
    private void NotifyAdminCancelTask(final String id){
        // Returns the applicant id and the employee id of the assigned driver. The driver joins
        // are equality conditions, so a task whose driver has no drivers_info or employee row
        // returns no row.
        String sql="" +
                "  select nuser,employee.id_emp\n" +
                "  from task,employee,drivers_info \n" +
                "  where task.dirver=drivers_info.id_driver and drivers_info.employee_id=employee.id_emp and id_task="+id;
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean isOk, JSONObject row) {
                if(isOk){
                    try {
                        // Column "0" is the applicant and column "1" is the driver's employee id,
                        // in the order of the select list.
                        final JSONObject user=row.getJSONObject("row0");
                        final String UserID=user.getString("0");
                        final String Driver=user.getString("1");
                        Notification.NotifyToUser(UserID,"管理员 "+loginFragment.uname+" 驳回了您的派车申请",id,"task","");
                        // The driver is notified only when the id is non-empty and differs from
                        // "1000".
                        if( (!Driver.isEmpty())&&(Driver.compareToIgnoreCase("1000")!=0) ){
                            // The driver's notification is posted one second after the
                            // applicant's, on the looper of the thread that created this Handler.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String Msg="管理员 "+loginFragment.uname+"取消了编号为"+id+"的任务";
                                    Notification.NotifyToUser(Driver,Msg,id,"task","");
                                }
                            },1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds the driver's actions: a start-trip button and a request to have the task dispatched
     * again.
     */
    private void optButtonDriver(LinearLayout layout,final JSONObject row){

        Button correct= new Button(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight=1.0f;
        correct.setLayoutParams(params);
        correct.setText("出车");
        correct.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        correct.setTextColor(COLOR_GREEN);
        correct.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_bg));
        layout.addView(correct);
        correct.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });

        // Sends code 0 to editTaskState once the driver confirms, then tells the admins which task
        // needs a new dispatch.
        final Button option= new Button(mContext);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params4.weight=1.0f;
        option.setLayoutParams(params4);
        option.setText("要求重新调派");
        option.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        option.setTextColor(COLOR_RED);
        option.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ripple_bg));
        layout.addView(option);

        option.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CommonAlertDlg.Popup(mContext, "提示！", "您确定要求重新调派该任务么？", new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject=new JSONObject();
                        try {
                            jsonObject.put("statement","exec editTaskState 0,"+row.getString("0"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ClientNetty clientNetty=new ClientNetty(jsonObject, Common.Role.VehicleCommonQuery.ordinal(), new Handler(), new ClientNetty.ResultRunnable(){
                            @Override
                            public void run() {
                                if(isOk){   //执行完成
                                    try {
                                        if(obj.getBoolean("result")){  //执行成功
                                            // The admin notification names the driver by
                                            // loginFragment.uname and carries the task id both in
                                            // the text and as the target.
                                            Toast.makeText(mContext,"已取完成操作",Toast.LENGTH_LONG).show();
                                            //通知管理人员
                                            Notification.NotifyToAdmin("驾驶员"+loginFragment.uname+"要求重新调派编号为 "+row.getString("0")+" 的任务",row.getString("0"),"task","");
                                            mContext.finish();
                                        }else{ //执行过程中出现错误
                                            Toast.makeText(mContext,"操作失败"+obj.getString("error"),Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else{ //数据库出现故障
                                    Toast.makeText(mContext,"操作失败"+strError,Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        Thread thread= new Thread(clientNetty);
                        thread.start();
                    }
                });
            }
        });
    }


    /**
     *   清空操作按钮并读取记录状态
     * @param operate   操作按钮父窗口
     * @param row       数据来源
     */
    @Override
    public void queryOperateButton(LinearLayout operate, JSONObject row){
        // removeViewsInLayout drops every existing child without requesting a new layout pass, so
        // buttons from a previous row do not remain.
        operate.removeViewsInLayout(0,operate.getChildCount());
        String state=null;
        try {
            // The state text is taken from column "1" of the row; a missing column leaves state
            // null after the stack trace is printed.
            state=row.getString("1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields are written before Mode; the Parcel constructor reads them back in
        // the same order.
        super.writeToParcel(dest, flags);
        dest.writeInt(Mode);
    }
    /**
     * Android uses this creator to rebuild the object from the Parcel when it is read from an
     * Intent extra, for example the "behavior" extra put in queryClickListener.
     */
    public static final Parcelable.Creator<BehaviorTask> CREATOR = new Parcelable.Creator<BehaviorTask>() {

        @Override
        public BehaviorTask createFromParcel(Parcel source) {
            // This delegates to the Parcel constructor, which restores Mode along with the
            // parent's fields.
            return new BehaviorTask(source);
        }

        @Override
        public BehaviorTask[] newArray(int size) {
            return new BehaviorTask[size];
        }
    };
}
