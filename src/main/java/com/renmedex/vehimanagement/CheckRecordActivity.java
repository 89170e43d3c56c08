/*
 * Shows a checkable list of vehicle registration records pulled from the server and lets a user
 * archive, reject or delete the checked ones in bulk. initAdapter asks
 * RecordItem.enumDataFromServer for every record, and the rows are posted back to the adapter
 * through a Handler. Tapping a row opens that record's detail view through a Behavior class chosen
 * by its type. The action buttons collect the checked items and pass them to ModifyItem, which
 * sends one server command per item in sequence, notifies each record's operator after a success,
 * and reloads the whole list once the last item is done.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckRecordActivity extends AppCompatActivity {
    /**
     * Held so the anonymous listeners and network callbacks below can use the activity as the
     * context for detail screens and toasts.
     */
    private Activity mContext;
    /**
     * Holds the save, reject and delete buttons. It is made visible the first time any row is
     * checked; the unchecked branch below only disables the buttons.
     */
    private LinearLayout mBtnArea;
    private Button mBtnSave;
    private Button mBtnReject;
    private Button mBtnDelete;
    private RecyclerView mRecycler;
    private CheckRecordAdapter mAdapter;
    /**
     * Binds RecordItem objects to the check_record_item layout. Each row's checked state is kept
     * on its RecordItem, not on the recycled view.
     */
    private static class CheckRecordAdapter extends BaseQuickAdapter<RecordItem, BaseViewHolder>{
        CheckRecordAdapter(int layoutResId, List<RecordItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, RecordItem item) {
            helper.setText(R.id.check_record_Item_info, item.getInfo());
            helper.setText(R.id.check_record_Item_time, item.getTime());
            // Recycled row views would otherwise show a stale checkbox state, so the box is reset
            // from the item every time a row is bound.
            helper.setChecked(R.id.check_record_Item_radio, item.isChecked());
            // Registering the checkbox as a child view sends its taps to the item-child listener
            // instead of the row-click listener, which opens details.
            helper.addOnClickListener(R.id.check_record_Item_radio);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_record);
        mContext = this;
        mBtnArea = findViewById(R.id.check_record__btnArea);
        mBtnSave = findViewById(R.id.check_record__save);
        mBtnReject = findViewById(R.id.check_record__reject);
        mBtnDelete = findViewById(R.id.check_record__delete);
        mRecycler = findViewById(R.id.check_record__recycleView);
        mRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecycler.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // No list is passed in, so the adapter starts with its own empty list. initAdapter later
        // clears and refills that list through getData().
        mAdapter = new CheckRecordAdapter(R.layout.check_record_item, null);
                // A tap on the row body opens the detail screen that matches the record's type;
                // the checkbox is handled separately below.
                mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        RecordItem item = (RecordItem) adapter.getItem(position);
                        item.showDetails(mContext);
                    }
                });
        // Shown while the list has no rows. Tapping it runs initAdapter again, which retries the
        // server query.
        View emptyView = getLayoutInflater().inflate(R.layout.recycler_empy_item, null);
        LinearLayout bg = emptyView.findViewById(R.id.empty_item_root);
        bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initAdapter();
            }
        });
        mAdapter.setEmptyView(emptyView);
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the checkbox is registered as a child view, but the id check keeps other
                // children from being cast to CheckBox.
                if(view.getId() == R.id.check_record_Item_radio) {
                    CheckBox checkBox = (CheckBox) view;
                    RecordItem item = (RecordItem) adapter.getItem(position);
                    // The checkbox has already toggled itself, so its new state is copied into the
                    // item. This lets convert() restore it and lets the bulk actions find it.
                    item.setChecked(checkBox.isChecked());
                    // Buttons follow the whole list, not just this row: unchecking one box leaves
                    // them enabled while any other row is still checked.
                    if(hasCheckedItem() == true){
                        mBtnSave.setEnabled(true);
                        mBtnReject.setEnabled(true);
                        mBtnDelete.setEnabled(true);
                        if(mBtnArea.getVisibility() != View.VISIBLE){
                            mBtnArea.setVisibility(View.VISIBLE);
                        }
                    }else{
                        mBtnSave.setEnabled(false);
                        mBtnReject.setEnabled(false);
                        mBtnDelete.setEnabled(false);
                    }
                }
            }
        });
        mRecycler.setAdapter(mAdapter);
        // Starts the first load. Rows arrive asynchronously, and until then the adapter's list is
        // empty, so the empty view is shown.
        initAdapter();
        initBtnClick();
    }
    /**
     * One server record with its display fields, its checked flag, and the commands for viewing
     * and changing it by type.
     */
    private static class RecordItem{
        /**
         * Order matters: enumDataFromServer maps the server's numeric type code to a constant by
         * ordinal. For example, 0 is UnKnow, 1 is Refueling and 7 is Accident.
         */
        public enum TYPE{
            UnKnow,
            Refueling,
            Csost,
            Maintain,
            Insure,
            Audit,
            Fix,
            Accident
        }
        /**
         * The three bulk actions. modifyItem maps each one to a server command, and
         * NotifyOperateToServer maps each one to a message.
         */
        public enum OPERATORTYPE{
            Save,
            Reject,
            Delete
        }
        private TYPE type = TYPE.UnKnow;
        private String operator = "";
        private String ID = "";
        private String vehicle = "";
        private String time = "";
        /**
         * Filled from column 5 of the server row. NotifyOperateToServer uses it as the recipient
         * of the result message.
         */
        private String optID = "";

        private boolean checked = false;
        private Activity mContext;

        RecordItem(String ID, String operator, String vehicle, String time, TYPE type, Activity context){
            this.ID = ID;
            this.operator = operator;
            this.vehicle = vehicle;
            this.time = time;
            this.type = type;
            this.mContext = context;
        }
        public TYPE getType(){
            return this.type;
        }
        public String getOptID(){
            return this.optID;
        }
        public void setOptID(String id){
            this.optID = id;
        }
        /**
         * Builds the Behavior object for this type with empty constructor arguments and gives it
         * the activity. It then runs the query action with the record ID under key "2", which
         * starts that detail view at once. UnKnow does nothing. A JSONException from building the
         * query object is only printed.
         */
        public void showDetails(Activity context){
            try {
                switch (type) {
                    case Refueling:
                        BehaviorRefueling refueling = new BehaviorRefueling("", "");
                        refueling.setContext(context);
                        refueling.queryClickListener(new JSONObject().put("2", ""+ID)).run();
                        break;
                    case Csost:
                        BehaviorCosts costs = new BehaviorCosts("", "");
                        costs.setContext(context);
                        costs.queryClickListener(new JSONObject().put("2", ID)).run();
                        break;
                    case Maintain:
                        BehaviorMaintain maintain = new BehaviorMaintain("", "");
                        maintain.setContext(context);
                        maintain.queryClickListener(new JSONObject().put("2", ID)).run();
                        break;
                    case Insure:
                        BehaviorInsure insure = new BehaviorInsure("", "");
                        insure.setContext(context);
                        insure.queryClickListener(new JSONObject().put("2", ID)).run();
                        break;
                    case Audit:
                        BehaviorAudit audit = new BehaviorAudit("", "");
                        audit.setContext(context);
                        audit.queryClickListener(new JSONObject().put("2", ID)).run();
                        break;
                    case Fix:
                        BehaviorFix fix = new BehaviorFix("", "");
                        fix.setContext(context);
                        fix.queryClickListener(new JSONObject().put("2", ID)).run();
                        break;
                    case Accident:
                        BehaviorAccident accident = new BehaviorAccident("", "");
                        accident.setContext(context);
                        accident.queryClickListener(new JSONObject().put("2", ID)).run();
                        break;
                    default:
                        break;
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * 修改操作
         * @param operator 执行的操作
         * @param result 结果回调函数
         */
        public void modifyItem(OPERATORTYPE operator, ClientNetty.CommonQueryResult result){
            // Sends one server command for this record's type and action. Save and Reject call
            // edit<Type>State with the ID and a state label, and Delete calls del<Type> with the
            // ID. For UnKnow no command is sent, so result is never called; ModifyItem waits on
            // that callback to continue.
            switch (type) {
                case Refueling:
                    if(operator == OPERATORTYPE.Save){
                        execSqlOnServer("exec editRefuelingState " + ID + ",'已归档'", result);
                    }
                    if(operator == OPERATORTYPE.Reject){
                        execSqlOnServer("exec editRefuelingState " + ID + ",'被驳回'", result);
                    }
                    if(operator == OPERATORTYPE.Delete){
                        execSqlOnServer("exec delRefueling " + ID, result);
                    }
                    break;
                case Csost:
                    if(operator == OPERATORTYPE.Save){
                        execSqlOnServer("exec editCostState " + ID + ",'已归档'", result);
                    }
                    if(operator == OPERATORTYPE.Reject){
                        execSqlOnServer("exec editCostState " + ID + ",'被驳回'", result);
                    }
                    if(operator == OPERATORTYPE.Delete){
                        execSqlOnServer("exec delCost " + ID, result);
                    }
                    break;
                case Maintain:
                    if(operator == OPERATORTYPE.Save){
                        execSqlOnServer("exec editMaintainState " + ID + ",'已归档'", result);
                    }
                    if(operator == OPERATORTYPE.Reject){
                        execSqlOnServer("exec editMaintainState " + ID + ",'被驳回'", result);
                    }
                    if(operator == OPERATORTYPE.Delete){
                        execSqlOnServer("exec delMaintain " + ID, result);
                    }
                    break;
                case Insure:
                    if(operator == OPERATORTYPE.Save){
                        execSqlOnServer("exec editInsureState " + ID + ",'已归档'", result);
                    }
                    if(operator == OPERATORTYPE.Reject){
                        execSqlOnServer("exec editInsureState " + ID + ",'被驳回'", result);
                    }
                    if(operator == OPERATORTYPE.Delete){
                        execSqlOnServer("exec delInsure " + ID, result);
                    }
                    break;
                case Audit:
                    if(operator == OPERATORTYPE.Save){
                        execSqlOnServer("exec editAuditState " + ID + ",'已归档'", result);
                    }
                    if(operator == OPERATORTYPE.Reject){
                        execSqlOnServer("exec editAuditState " + ID + ",'被驳回'", result);
                    }
                    if(operator == OPERATORTYPE.Delete){
                        execSqlOnServer("exec delAudit " + ID, result);
                    }
                    break;
                case Fix:
                    if(operator == OPERATORTYPE.Save){
                        execSqlOnServer("exec editFixState " + ID + ",'已归档'", result);
                    }
                    if(operator == OPERATORTYPE.Reject){
                        execSqlOnServer("exec editFixState " + ID + ",'被驳回'", result);
                    }
                    if(operator == OPERATORTYPE.Delete){
                        execSqlOnServer("exec delFix " + ID, result);
                    }
                    break;
                case Accident:
                    if(operator == OPERATORTYPE.Save){
                        execSqlOnServer("exec editAccidentState " + ID + ",'已归档'", result);
                    }
                    if(operator == OPERATORTYPE.Reject){
                        execSqlOnServer("exec editAccidentState " + ID + ",'被驳回'", result);
                    }
                    if(operator == OPERATORTYPE.Delete){
                        execSqlOnServer("exec delAccident " + ID, result);
                    }
                    break;
                default:
                    break;
            }
        }
        /**
         * Every change goes through ClientNetty.VehicleCommonQuery, which later reports success
         * and the response JSON to result.
         */
        private void execSqlOnServer(String cmd, ClientNetty.CommonQueryResult result){
            ClientNetty.VehicleCommonQuery(cmd, result);
        }
        public String getID(){
            return this.ID;
        }
        public String getInfo(){
            // Joins operator and vehicle with "・", then appends the type's registration label. For
            // UnKnow the text ends with the trailing separator and no label.
            String infoString = operator + "・" + vehicle + "・";
            switch (type) {
                case Refueling:
                    infoString = infoString + "加油登记";
                    break;
                case Csost:
                    infoString = infoString + "费用登记";
                    break;
                case Maintain:
                    infoString = infoString + "保养登记";
                    break;
                case Insure:
                    infoString = infoString + "保险登记";
                    break;
                case Audit:
                    infoString = infoString + "年检登记";
                    break;
                case Fix:
                    infoString = infoString + "维修登记";
                    break;
                case Accident:
                    infoString = infoString + "事故登记";
                    break;
                default:
                    break;
            }
            return infoString;
        }
        public String getTime(){
            return this.time;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
        /**
         * Rewrites in place each value under keys "0" to length()-1 that looks like a timestamp
         * with milliseconds. The value becomes a date and time to the minute, so the list shows
         * shorter times.
         */
        public static void FilteringData(JSONObject jsonObject){
            try {
                for (int i = 0; i < jsonObject.length(); i++) {
                    // The pattern needs the exact 23-character form YYYY-MM-DDThh:mm:ss.fff. Other
                    // values, including times without milliseconds, are left as they are.
                    if (jsonObject.getString("" + i).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}")) {
                        // YYYY-MM-DDThh:mm:ss.000 becomes YYYY-MM-DD hh:mm:ss after the two
                        // replaces. substring(0, 16) then cuts it to YYYY-MM-DD hh:mm. Millisecond
                        // values other than 000 are also cut away by the substring.
                        String time = jsonObject.getString("" + i).replace("T", " ").replace(".000", "").substring(0, 16);
                        jsonObject.put("" + i, time);
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        /**
         * Runs "exec enumAllRecord" and turns each returned row into a RecordItem appended to
         * data. It then posts r so the caller can show the list. If the query fails or a
         * JSONException occurs, r is never posted and data is left as filled so far.
         */
        public static void enumDataFromServer(ArrayList<RecordItem> data, final Runnable r, final Activity context){
            // The Handler is bound to the looper of the thread calling this method, the UI thread
            // when called from initAdapter. r therefore runs there whatever thread delivers the
            // result.
            final Handler h = new Handler();
            ClientNetty.VehicleCommonQuery("exec enumAllRecord", new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean result, JSONObject jsonObject) {
                    if(result){
                        try{
                            // Rows are stored under keys "row0", "row1" and so on. The number of
                            // rows is taken as the key count minus two, so the response is
                            // expected to carry exactly two other keys.
                            for(int i = 0; i < jsonObject.length() - 2; i++){
                                JSONObject row = jsonObject.getJSONObject("row" + i);
                                FilteringData(row);
                                // Column order in each row is: 0 ID, 1 time, 2 operator, 3
                                // vehicle, 4 type code, 5 optID.
                                String id = row.getString("" + 0);
                                String time = row.getString("" + 1);
                                String operator = row.getString("" + 2);
                                String vehicle = row.getString("" + 3);
                                String type = row.getString("" + 4);
                                String optID = row.getString("" + 5);
                                // The type code is an ordinal into TYPE, so the server must send 0
                                // to 7. For example, "3" gives Maintain.
                                RecordItem item = new RecordItem(id, operator, vehicle, time, TYPE.values()[Integer.parseInt(type)], context);
                                item.setOptID(optID);
                                data.add(item);
                            }
                            h.post(r);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * 执行迭代器内的内容，每项完成后递归执行下一项
     * @param iterator 迭代器
     * @param operator 操作类型
     */
    private void ModifyItem(Iterator<RecordItem> iterator, RecordItem.OPERATORTYPE operator){
        // Processes the checked items one at a time. The next command is sent only from inside the
        // previous command's result callback, so requests never overlap. When the iterator is
        // empty, including an empty selection, the list is reloaded once from the server.
        if(iterator.hasNext()){
            RecordItem item = iterator.next();
            item.modifyItem(operator, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean result, JSONObject jsonObject) {
                    // A failure is reported with a toast and the chain goes on. Only successful
                    // changes notify the record's operator.
                    if(result == false) {
                        Toast.makeText(mContext, "对 " + item.getInfo() + " 的操作失败", Toast.LENGTH_LONG).show();
                    }else{
                        NotifyOperateToServer(item, operator);
                    }
                    // Continuing from inside the callback is what moves the sequence forward. If a
                    // callback never fires, the remaining items and the final reload do not run.
                    ModifyItem(iterator, operator);
                }
            });
        }else{
            initAdapter();
        }
    }

    /**
     * 向用户通报执行的操作结果
     * @param item 列表项
     * @param operator 操作类型
     */
    private void NotifyOperateToServer(RecordItem item, RecordItem.OPERATORTYPE operator){
        // Builds a message for this type and action that includes the current admin's name from
        // loginFragment.uname. It sends the message to the record's optID with the record ID and a
        // per-type tag. UnKnow sends nothing.
        RecordItem.TYPE type = item.getType();
        switch (type) {
            case Refueling:
                if(operator == RecordItem.OPERATORTYPE.Save){
                    String message = "您的加油登记已被管理员" + loginFragment.uname + "审核归档";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "refueling1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Reject){
                    String message = "您的加油登记已被管理员" + loginFragment.uname + "驳回";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "refueling1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Delete){
                    String message = "您的加油登记已被管理员" + loginFragment.uname + "删除";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "refueling1", "");
                }
                break;
            case Csost:
                if(operator == RecordItem.OPERATORTYPE.Save){
                    String message = "您的费用登记已被管理员" + loginFragment.uname + "审核归档";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "cost1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Reject){
                    String message = "您的费用登记已被管理员" + loginFragment.uname + "驳回";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "cost1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Delete){
                    String message = "您的费用登记已被管理员" + loginFragment.uname + "删除";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "cost1", "");
                }
                break;
            case Maintain:
                if(operator == RecordItem.OPERATORTYPE.Save){
                    String message = "您的保养登记已被管理员" + loginFragment.uname + "审核归档";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "maintian1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Reject){
                    String message = "您的保养登记已被管理员" + loginFragment.uname + "驳回";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "maintian1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Delete){
                    String message = "您的保养登记已被管理员" + loginFragment.uname + "删除";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "maintian1", "");
                }
                break;
            case Insure:
                if(operator == RecordItem.OPERATORTYPE.Save){
                    String message = "您的保险登记已被管理员" + loginFragment.uname + "审核归档";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "insure1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Reject){
                    String message = "您的保险登记已被管理员" + loginFragment.uname + "驳回";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "insure1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Delete){
                    String message = "您的保险登记已被管理员" + loginFragment.uname + "删除";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "insure1", "");
                }
                break;
            case Audit:
                if(operator == RecordItem.OPERATORTYPE.Save){
                    String message = "您的年审登记已被管理员" + loginFragment.uname + "审核归档";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "audit1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Reject){
                    String message = "您的年审登记已被管理员" + loginFragment.uname + "驳回";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "audit1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Delete){
                    String message = "您的年审登记已被管理员" + loginFragment.uname + "删除";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "audit1", "");
                }
                break;
            case Fix:
                if(operator == RecordItem.OPERATORTYPE.Save){
                    String message = "您的维修登记已被管理员" + loginFragment.uname + "审核归档";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "fix1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Reject){
                    String message = "您的维修登记已被管理员" + loginFragment.uname + "驳回";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "fix1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Delete){
                    String message = "您的维修登记已被管理员" + loginFragment.uname + "删除";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "fix1", "");
                }
                break;
            case Accident:
                if(operator == RecordItem.OPERATORTYPE.Save){
                    String message = "您的事故登记已被管理员" + loginFragment.uname + "审核归档";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "accident1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Reject){
                    String message = "您的事故登记已被管理员" + loginFragment.uname + "驳回";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "accident1", "");
                }
                if(operator == RecordItem.OPERATORTYPE.Delete){
                    String message = "您的事故登记已被管理员" + loginFragment.uname + "删除";
                    Notification.NotifyToUser(item.getOptID(), message, item.getID(), "accident1", "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存已被选中的项
     */
    private void saveCheckedItem(){
        // Snapshots the checked items into a new list, so the chain works on a fixed set of items
        // while the adapter's data is later cleared and refilled by initAdapter.
        if(mAdapter != null && mAdapter.getData() != null) {
            List<RecordItem> selectedItems = new ArrayList<RecordItem>();
            for (RecordItem item : mAdapter.getData()) {
                if (item.isChecked()) {
                    selectedItems.add(item);
                }
            }
            ModifyItem(selectedItems.iterator(), RecordItem.OPERATORTYPE.Save);
        }
    }

    /**
     * 驳回已被选中的项
     */
    private void rejectCheckedItem(){
        // Same as saveCheckedItem, but each checked record is sent with the Reject action.
        if(mAdapter != null && mAdapter.getData() != null) {
            List<RecordItem> selectedItems = new ArrayList<RecordItem>();
            for (RecordItem item : mAdapter.getData()) {
                if (item.isChecked()) {
                    selectedItems.add(item);
                }
            }
            ModifyItem(selectedItems.iterator(), RecordItem.OPERATORTYPE.Reject);
        }
    }

    /**
     * 删除已被选中的项
     */
    private void deleteCheckedItem(){
        // Same as saveCheckedItem, but each checked record is sent with the Delete action; after
        // the chain the reload drops the deleted rows.
        if(mAdapter != null && mAdapter.getData() != null) {
            List<RecordItem> selectedItems = new ArrayList<RecordItem>();
            for (RecordItem item : mAdapter.getData()) {
                if (item.isChecked()) {
                    selectedItems.add(item);
                }
            }
            ModifyItem(selectedItems.iterator(), RecordItem.OPERATORTYPE.Delete);
        }
    }
    /**
     * Wires each action button to its bulk method. The null checks only skip a button that the
     * layout does not contain.
     */
    private void initBtnClick(){
        if(mBtnSave != null){
            mBtnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveCheckedItem();
                }
            });
        }
        if(mBtnReject != null){
            mBtnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rejectCheckedItem();
                }
            });
        }
        if(mBtnDelete != null){
            mBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteCheckedItem();
                }
            });
        }
    }
    /**
     * Scans every item without stopping early and returns true if at least one is checked. An
     * empty list gives false.
     */
    private boolean hasCheckedItem(){
        boolean result = false;
        if(mAdapter != null && mAdapter.getData() != null) {
            for (RecordItem item : mAdapter.getData()) {
                if (item.isChecked()){
                    result = true;
                }
            }
        }
        return result;
    }
    private void initAdapter(){
        // Clearing first removes the old rows and their checked flags at once, so the empty view
        // shows while the new query runs.
        mAdapter.getData().clear();
        mAdapter.notifyDataSetChanged();
        final ArrayList<RecordItem> list = new ArrayList<>();
        // Rows are collected into a separate list and added only in the posted Runnable, so the
        // adapter's list is changed on the UI thread.
        RecordItem.enumDataFromServer(list, new Runnable() {
            @Override
            public void run() {
                // An empty result adds nothing, and the empty view stays up so a tap can retry the
                // load.
                if(!list.isEmpty()) {
                    mAdapter.addData(list);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }, this);
    }
    /**
     * Takes a View parameter so it can be bound from a layout's android:onClick attribute; it
     * simply closes the activity.
     */
    public void onBackClicked(View v){
        this.finish();
    }
}
