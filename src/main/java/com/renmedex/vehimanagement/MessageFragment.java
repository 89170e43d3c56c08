/*
 * Shows a pull-to-refresh, paged list of Message rows and sends a tap on a row's content to the
 * screen for that message's type. onCreateView builds the RecyclerView and MsgInternalAdapter,
 * wires the load-more and tap listeners in initAdapter, then asks for the first page through
 * RefreshAdapter. The swipe gesture and reaching the list end both go through Message.getNextPage,
 * but only RefreshAdapter first clears the rows and calls Message.resetPageManager. A tap marks an
 * unread message read on the server and locally, then may start TaskDetailActivity,
 * CheckRecordActivity or DetailsPageActivity, the last with a query built from the message's item
 * id.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import org.json.JSONObject;

public class MessageFragment extends Fragment {

    /**
     * Set in onAttach, so it is null until the fragment is attached; every activity launch in the
     * tap handler goes through it.
     */
    private Context mContext = null;
    private MsgInternalAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecycler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View view = inflater.inflate(R.layout.message_page, container, false);

        mRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.message_page_swipe);
        mRecycler = (RecyclerView)view.findViewById(R.id.message_page_recycler);

        // The context stored in onAttach is already set here, because onAttach runs before
        // onCreateView.
        mRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // Passing null data leaves the library adapter with its own empty list, which is the list
        // that getData().clear() in RefreshAdapter works on.
        mAdapter = new MsgInternalAdapter(getContext(), null);
        // Binding comes before initAdapter, whose load-more listener is tied to mRecycler, and the
        // first page is requested at once so the list is filled when first shown.
        mAdapter.bindToRecyclerView(mRecycler);
        initAdapter();
        RefreshAdapter();

        mRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light);

        // A pull gesture goes through the same reset-and-load path as the first load; the spinner
        // is turned off by the Runnable passed in RefreshAdapter.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshAdapter();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Message.UpdateUnReadMessage(getContext(), null);
    }



    /**
     * Order matters: rows are cleared and redrawn, Message.resetPageManager runs, and only then is
     * Message.getNextPage called with mAdapter; load-more makes the same getNextPage call without
     * the clear and the reset, so these two steps are what set a refresh apart from loading more.
     */
    public void RefreshAdapter() {
        mAdapter.getData().clear();
        mAdapter.notifyDataSetChanged();
        Message.resetPageManager();
        Message.getNextPage(mAdapter, new Runnable() {
            @Override
            public void run() {
                // Ends the pull-to-refresh spinner when getNextPage calls this Runnable.
                mRefreshLayout.setRefreshing(false);
            }
        });
    }


    private void initAdapter() {
        mAdapter.setEnableLoadMore(true);

        // Fires when mRecycler is scrolled to its end; rows already shown are kept because nothing
        // is cleared or reset here.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                Message.getNextPage(mAdapter, new Runnable() {
                    @Override
                    public void run() {
                        // Also stops the swipe spinner, which has no visible effect when no pull
                        // is in progress.
                        mRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }, mRecycler);

        // Fires only for child views registered with addOnClickListener in convert, which is
        // msg_info_content, so taps elsewhere on a row do nothing here.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                Message msg = (Message) adapter.getItem(position);

                String type = msg.getType();
                String itemid = msg.getItemID();
                // A bread of "0" means unread; any other value is treated as read, here and in
                // convert.
                if (msg.getBread().compareToIgnoreCase("0") == 0) {
                    //只有未读消息 是红色
                    ClientNetty.VehicleCommonQuery(
                            "update msg set bread=1 where id_msg=" + msg.getID(),
                            new ClientNetty.CommonQueryResult() {
                                @Override
                                public void onResult(boolean ok, JSONObject json) {

                                }
                            });

                    // The empty onResult ignores the server's answer, and the local flag is set at
                    // once without waiting for it, so the row turns gray whatever the update
                    // returns.
                    msg.setBread("1");

                    //消息浏览后 全部设置为已读
                    for(Message m:mAdapter.getData()) {
                        // Each loaded message with the same type and item id, matched
                        // case-insensitively, is flipped to read locally; for example two task
                        // messages with item id 42 both turn gray after one is tapped, while the
                        // update query names only the tapped message's id.
                        if(m.getType().compareToIgnoreCase(type) == 0
                                && m.getItemID().compareToIgnoreCase(itemid) == 0) {
                            m.setBread("1");
                        }
                    }

                }

                // An empty type has no target screen, so only the redraw for the read-state change
                // is done.
                if (type.isEmpty()) {
                    mAdapter.notifyDataSetChanged();
                    return;
                }

                // The type checks are separate ifs, but the compared strings all differ, so at
                // most one branch starts an activity; a type that matches none only gets the
                // redraw at the end.
                if (type.compareToIgnoreCase("task") == 0) {
                    //任务详情界面
                    Intent intent = new Intent();
                    intent.setClass(mContext, TaskDetailActivity.class);
                    intent.putExtra("id", itemid);
                    // NEW_TASK lets the launch work from a non-activity context, and CLEAR_TOP
                    // reuses an existing TaskDetailActivity and clears the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                }
                // Plain type names open the form-history list with no id; the same names with a
                // trailing 1 open a detail page for one record.
                if (type.compareToIgnoreCase("refueling") == 0 || type.compareToIgnoreCase("cost") == 0
                        || type.compareToIgnoreCase("maintian") == 0 ||  type.compareToIgnoreCase("insure") == 0
                        ||  type.compareToIgnoreCase("audit") == 0 ||  type.compareToIgnoreCase("fix") == 0
                        ||  type.compareToIgnoreCase("accident") == 0) {
                    //填单历史界面
                    Intent intent = new Intent();
                    intent.setClass(mContext, CheckRecordActivity.class);
                    mContext.startActivity(intent);
                }
                if(type.compareToIgnoreCase("refueling1") == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, DetailsPageActivity.class);
                    intent.putExtra("title","加油记录详情");

                    // The query joins the refueling row to its vehicle, operator and oil type;
                    // String.replace swaps the digit run at the end for itemid as given, so item
                    // id 88 yields id_refu=88.
                    String sql = "  select  id_refu as '记录编号',TB1.states as '状态',TB2.license_tag as '车辆',TB1.ntime as '时间',TB1.cost as '金额',TB4.name as '油料类型',price_per as '油料单价',\n" +
                            "  station as '加油站',TB1.km as '加油时公里数',TB3.name as '报销人',TB1.img as '票据照片'\n" +
                            "  from  refueling as TB1,vehicle_info as TB2,employee as TB3,oiltype as TB4\n" +
                            "  where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.otp = TB4.id_ot and id_refu=1234567890123".replace("1234567890123", itemid);

                    // The behavior object gets the same query and the key column name; it travels
                    // as an intent extra, so its class must be Serializable or Parcelable.
                    BehaviorRefueling br = new BehaviorRefueling(sql,"id_refu");
                    intent.putExtra("behavior",br);
                    intent.putExtra("sql",sql);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                }
                if(type.compareToIgnoreCase("cost1") == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, DetailsPageActivity.class);
                    intent.putExtra("title","费用记录详情");

                    // Same pattern as refueling1 over the cost tables, but this launch sets no
                    // intent flags.
                    String sql = "  select id_cost as '记录编号',TB1.states as '状态',TB2.license_tag as '关联车辆',TB1.ntime '产生时间',TB3.name as '费用类型',TB1.cost as '金额',TB4.name as '记录人',TB1.remark as '备注',TB1.img as '票据照片'\n" +
                            "  from vehicle_cost as TB1,vehicle_info as TB2,cost_type as TB3,employee as TB4\n" +
                            "  where TB1.vehicle=TB2.id_vehicle and TB1.ntype=TB3.id and TB1.operator=TB4.id_emp  and id_cost=1234567890123".replace("1234567890123", itemid);

                    BehaviorCosts br = new BehaviorCosts(sql,"id_cost");
                    intent.putExtra("behavior",br);
                    intent.putExtra("sql",sql);
                    mContext.startActivity(intent);
                }
                if(type.compareToIgnoreCase("maintian1") == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, DetailsPageActivity.class);
                    intent.putExtra("title","保养记录详情");

                    // Joins maintain, vehicle_info and employee by their table names rather than
                    // aliases, with id_mt as the key column.
                    String sql = "select id_mt as '记录编号',states as '状态',vehicle_info.license_tag as '车辆',inDate as '进保日期',inkm as '进保公里数',nextDate '下次保养日期',\n" +
                            "nextkm as '保养周期',cost as '保养费用',mtype as '保养类型',maddr as '保养单位',checker as '验收人',employee.name as '记录人',maintain.img as '票据照片'\n" +
                            "from maintain,vehicle_info,employee where maintain.vehicle=vehicle_info.id_vehicle and employee.id_emp=maintain.operator  and id_mt=1234567890123".replace("1234567890123", itemid);

                    BehaviorMaintain bm = new BehaviorMaintain(sql,"id_mt");
                    intent.putExtra("behavior",bm);
                    intent.putExtra("sql",sql);
                    mContext.startActivity(intent);
                }
                if(type.compareToIgnoreCase("insure1") == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, DetailsPageActivity.class);
                    intent.putExtra("title","保险记录详情");

                    // Joins insure to vehicle and recording employee; id_insure selects the single
                    // record.
                    String sql = "select  id_insure as '记录编号',TB1.states as '状态',TB2.license_tag as '车辆',TB1.ntime as '创建时间',TB1.nexttime as '下一保险日期',TB1.hander as '经手人',TB3.name as '记录人',\n" +
                            "TB1.company as '保险公司',TB1.content as '保险项目内容',TB1.cost as '费用',TB1.img as '票据照片'\n" +
                            "from  insure as TB1,vehicle_info as TB2,employee as TB3\n" +
                            "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp  and id_insure=1234567890123".replace("1234567890123", itemid);


                    BehaviorInsure bi = new BehaviorInsure(sql,"id_insure");
                    intent.putExtra("behavior",bi);
                    intent.putExtra("sql",sql);
                    mContext.startActivity(intent);
                }
                if(type.compareToIgnoreCase("audit1") == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, DetailsPageActivity.class);
                    intent.putExtra("title","年审记录详情");

                    // Joins audit to vehicle and recording employee; id_audit selects the single
                    // record.
                    String sql = "select  id_audit as '记录编号',TB1.states as '状态',TB2.license_tag as '车辆',TB1.ntime as '创建时间',TB1.nexttime as '下一年检日期',TB1.hander as '送检人',TB3.name as '记录人',\n" +
                            "TB1.company as '送检单位',cost as '费用',TB1.img as '票据照片'\n" +
                            "from  audit as TB1,vehicle_info as TB2,employee as TB3\n" +
                            "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp  and id_audit=1234567890123".replace("1234567890123", itemid);


                    BehaviorAudit ba = new BehaviorAudit(sql,"id_audit");
                    intent.putExtra("behavior",ba);
                    intent.putExtra("sql",sql);
                    mContext.startActivity(intent);
                }

                if(type.compareToIgnoreCase("fix1") == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, DetailsPageActivity.class);
                    intent.putExtra("title","维修记录详情");

                    // Joins fix to vehicle and recording employee; id_fix selects the single
                    // record.
                    String sql = "select id_fix as '记录编号',TB1.states as '状态',TB2.license_tag as  '车辆',TB1.ntime '报修日期',hander as '报修人',company as '承修单位',cost as '费用总额',cost_part as '配件费用',TB3.name as '记录人',TB1.img as '票据照片'\n" +
                            "from fix as TB1,vehicle_info as TB2,employee as TB3\n" +
                            "where TB1.vehicle=TB2.id_vehicle  and TB1.operator=TB3.id_emp  and id_fix=1234567890123".replace("1234567890123", itemid);

                    BehaviorFix bf = new BehaviorFix(sql,"id_fix");
                    intent.putExtra("behavior",bf);
                    intent.putExtra("sql",sql);
                    mContext.startActivity(intent);
                }
                if(type.compareToIgnoreCase("accident1") == 0) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, DetailsPageActivity.class);
                    intent.putExtra("title","事故记录详情");

                    // The driver's name is reached in two joins, from accident to drivers_info and
                    // from there to employee.
                    String sql = "select id_acc as '记录编号',TB1.states as '状态',TB2.license_tag as '出事车辆',TB1.ntime as '发生时间',TB4.name as '驾驶员',TB1.addr as '发生地点',TB1.property as '事故性质',\n" +
                            "TB1.respon as '事故责任',TB1.cost as '支出费用',TB1.img as '票据照片'\n" +
                            "from accident as TB1,vehicle_info as TB2,drivers_info as TB3,employee as TB4\n" +
                            "where TB1.vehicle=TB2.id_vehicle and TB1.driver=TB3.id_driver and TB3.employee_id=TB4.id_emp and id_acc=1234567890123".replace("1234567890123", itemid);


                    BehaviorAccident bf = new BehaviorAccident(sql,"id_acc");
                    intent.putExtra("behavior",bf);
                    intent.putExtra("sql",sql);
                    mContext.startActivity(intent);
                }
                // Redraws every row so read labels changed above are shown, also when an activity
                // was started.
                mAdapter.notifyDataSetChanged();
            }
        });
    }



    /**
     * Binds each Message in the adapter's data to a message_info_item row.
     */
    public static class MsgInternalAdapter extends BaseQuickAdapter<Message, BaseViewHolder> {
        private Context mContext;

        public MsgInternalAdapter(Context context, List data) {
            super(R.layout.message_info_item, data);
            mContext = context;
        }

        @Override
        protected void convert(BaseViewHolder helper, Message item) {
            // Registers the content text as the clickable child that triggers onItemChildClick in
            // the fragment.
            helper.addOnClickListener(R.id.msg_info_content);
            helper.setText(R.id.msg_info_name, item.getName());
            helper.setText(R.id.msg_info_pri, item.getPri());
            helper.setText(R.id.msg_info_phone, item.getPhone());
            helper.setText(R.id.msg_info_content, item.getMsg());
            helper.setText(R.id.msg_info_time, item.getTime());

            ImageView imv = (ImageView)helper.getView(R.id.SWImageView);
            TextView bread = (TextView)helper.getView(R.id.msg_info_bread);

            // Both branches set text and color because a recycled view keeps the previous row's
            // values; unread gets a red 未读 label, anything else a gray 已读 label.
            if (item.getBread().compareToIgnoreCase("0") == 0) {
                bread.setTextColor(ContextCompat.getColor(mContext, R.color.style_red));
                bread.setText("未读");
            }
            else {
                bread.setTextColor(ContextCompat.getColor(mContext, R.color.gray));
                bread.setText("已读");
            }

            // The image loader receives the RecyclerView's context rather than the stored
            // mContext.
            item.fillImageView(imv, getRecyclerView().getContext());
        }
    }
}
