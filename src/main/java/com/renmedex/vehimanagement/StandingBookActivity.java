/*
 * Builds a vehicle-ledger menu as a RecyclerView in which each entry carries its own click action.
 * onCreate reads the integer "Mode" extra. Mode 0 lays out a three-column grid of entries that
 * open CommonRecordActivity with an info object for one category. Mode 1 lays out a vertical list,
 * grouped by divider rows, of entries that open ShowRecordActivity with an SQL query wrapped in a
 * behavior object. StandBookItem holds each label, drawable and listener, and
 * SDBookInternalAdapter picks a layout per item type and binds the label and image. The adapter's
 * item-click listener looks up the tapped item and calls that item's own listener.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class StandingBookActivity extends AppCompatActivity {

    /**
     * One menu row: its label, drawable resource and click action, plus the type that
     * BaseMultiItemQuickAdapter reads through getItemType to pick the row layout.
     */
    private static class StandBookItem implements MultiItemEntity {
        /**
         * These three values are the keys SDBookInternalAdapter registers with addItemType, so a
         * new type also needs a matching addItemType call in the adapter constructor.
         */
        public static final int IMAGE_LABEL1 = 0;
        public static final int IMAGE_LABEL2 = 1;
        public static final int DIVIDER = 2;

        /**
         * Null for divider items, which is why the mode-1 click handler checks the type before
         * calling it.
         */
        private View.OnClickListener mListener;
        private int drawID;
        private String label;
        private int mType;


        /**
         * Defaults to IMAGE_LABEL1, the cell layout used by the mode-0 grid.
         */
        StandBookItem(String label, int id, View.OnClickListener listener) {
            mType = IMAGE_LABEL1;
            this.label = label;
            drawID = id;
            mListener = listener;
        }

        /**
         * Chains to the three-argument constructor and then overwrites its default type. Divider
         * items pass a null label, drawable 0 and a null listener, since convert never reads them.
         */
        StandBookItem(String label, int id, View.OnClickListener listener,int type) {
            this(label,id,listener);
            mType = type;
        }


        /**
         * BaseMultiItemQuickAdapter calls this to choose among the layouts registered in the
         * adapter constructor.
         */
        @Override
        public int getItemType() {
            return mType;
        }


        public int getDrawID() {
            return drawID;
        }

        public void setDrawID(int drawID) {
            this.drawID = drawID;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public View.OnClickListener getListener() {
            return mListener;
        }
    }

    /**
     * Maps each item type to a layout and fills in the label and image of the two entry types.
     * Divider rows are inflated from their layout and left unbound.
     */
    private static class SDBookInternalAdapter extends BaseMultiItemQuickAdapter<StandBookItem,BaseViewHolder> {
        private Context mContext;

        /**
         * The context is kept for ContextCompat.getDrawable in convert. Both init methods pass
         * null data here and then append items with addData, so the order of those calls is the
         * display order.
         */
        SDBookInternalAdapter(Context context,List<StandBookItem> data) {
            super(data);
            addItemType(StandBookItem.IMAGE_LABEL1, R.layout.stand_book_item);
            addItemType(StandBookItem.IMAGE_LABEL2, R.layout.stand_book_item2);
            addItemType(StandBookItem.DIVIDER,R.layout.recycler_horizontal_divider);
            mContext = context;
        }

        /**
         * Only the two entry types reach setText and setImageDrawable, so both of their layouts
         * need text_label and center_image views. A divider item, whose drawable id is 0, falls
         * through the switch and is left as inflated.
         */
        @Override
        protected void convert(BaseViewHolder baseViewHolder, StandBookItem item) {
            switch (item.getItemType()) {
                case StandBookItem.IMAGE_LABEL1:
                case StandBookItem.IMAGE_LABEL2:
                    baseViewHolder.setText(R.id.text_label, item.getLabel());
                    baseViewHolder.setImageDrawable(R.id.center_image, ContextCompat.getDrawable(mContext, item.getDrawID()));
                    break;
            }
        }
    }

    /**
     * Set by whichever init method onCreate runs; the mode-0 item-click listener reads items back
     * from it.
     */
    private SDBookInternalAdapter mAdapter;
    /**
     * The same object as this. The anonymous listeners use it as the Intent context because inside
     * them this refers to the listener.
     */
    private Activity mContext;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_standing_book);

        mContext = this;
        mRecyclerView = (RecyclerView) findViewById(R.id.sdBook_recyclerView);

        // A missing "Mode" extra skips all setup. A value other than 0 or 1 also leaves the
        // RecyclerView with no layout manager or adapter.
        if (getIntent().getIntExtra("Mode",-1)!=-1) {
            int mode = getIntent().getIntExtra("Mode", -1);

                // The layout manager and decoration are set before the adapter is built and
                // attached. The grid holds eight entries in three columns, giving rows of 3, 3 and
                // 2.
                if (mode == 0) {
                    mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
                    mRecyclerView.addItemDecoration(new DividerGridItemDecoration(this));
                    initAdapter0();
                    mRecyclerView.setAdapter(mAdapter);
                }
                // A single-column vertical list. The framework divider draws lines between rows,
                // while DIVIDER items add the larger group separators.
                if (mode == 1) {
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
                    mRecyclerView.addItemDecoration(new DividerItemDecoration(this,LinearLayoutManager.VERTICAL));
                    initAdapter1();
                    mRecyclerView.setAdapter(mAdapter);

                }
        }

    }

    /**
     * Builds the eight grid entries. Each listener opens CommonRecordActivity with an "info" extra
     * built from a title string for its record category.
     */
    private void initAdapter0(){
        mAdapter = new SDBookInternalAdapter(this,null);
        mAdapter.addData(new StandBookItem("加油登记", R.drawable.add_oil, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(mContext,CommonRecordActivity.class);
                // putExtra with an object compiles only for Serializable or Parcelable types, so
                // RefuelingInfo and the other info classes passed here must be one of them.
                intent.putExtra("info",new RefuelingInfo("车辆加油登记"));
                startActivity(intent);

            }
        }));
        mAdapter.addData(new StandBookItem("费用登记", R.drawable.cost2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext,CommonRecordActivity.class);
                intent.putExtra("info",new CostsInfo("费用登记"));
                startActivity(intent);
            }
        }));
        mAdapter.addData(new StandBookItem("保养登记", R.drawable.maintenance, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, CommonRecordActivity.class);
                intent.putExtra("info",new MaintainInfo("车辆保养登记"));
                startActivity(intent);
            }
        }));
        mAdapter.addData(new StandBookItem("保险登记", R.drawable.safe, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, CommonRecordActivity.class);
                intent.putExtra("info",new InsureInfo("车辆保险登记"));
                startActivity(intent);
            }
        }));
        mAdapter.addData(new StandBookItem("年检登记",R.drawable.check_year, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, CommonRecordActivity.class);
                intent.putExtra("info",new AuditInfo("车辆年检登记"));
                startActivity(intent);
            }
        }));
        mAdapter.addData(new StandBookItem("维修登记", R.drawable.fix, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(mContext,CommonRecordActivity.class);
                intent.putExtra("info",new FixInfo("车辆维修登记"));
                startActivity(intent);
            }
        }));
        mAdapter.addData(new StandBookItem("事故登记", R.drawable.accident, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext,CommonRecordActivity.class);
                intent.putExtra("info",new AccidentInfo("车辆事故登记"));
                startActivity(intent);
            }
        }));
        mAdapter.addData(new StandBookItem("费用批量录入", R.drawable.add,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }));
        // Grid positions match getData indices one to one, and every grid item has a listener, so
        // no type check is made here, unlike in the list mode.
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                StandBookItem item = mAdapter.getData().get(position);
                item.getListener().onClick(view);
            }
        });
    }

    private void initAdapter1() {
        // sp and strPrivilege are final because the anonymous listeners capture them. The
        // privilege is read once while the list is built, whereas the stored "id" is read again on
        // every click.
        final SharedPreferences sp = getSharedPreferences("Appinfo",MODE_PRIVATE);
        final String strPrivilege = sp.getString("privilege","");

        mAdapter = new SDBookInternalAdapter(this,null);
        // Ten items in all: dividers at positions 0, 3 and 7 split the entries into groups of two,
        // three and two.
        mAdapter.addData(new StandBookItem(null,0,null,StandBookItem.DIVIDER));
        mAdapter.addData(new StandBookItem("加油记录", R.drawable.add_oil, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext,ShowRecordActivity.class);
                intent.putExtra("title","加油记录");
                // The first two selected columns are the sort column and the record id, left
                // unaliased, and the rest carry quoted aliases. Only rows whose del flag is 0 are
                // selected. The ordering text "ntime desc" travels separately in the behavior
                // object rather than inside the query.
                String sql = "  select  ntime,id_refu,TB2.license_tag as '车辆',TB1.ntime as '时间',TB1.cost as '金额',TB3.name as '记录人',TB1.states as '状态',TB1.img as '照片'\n" +
                        "  from  refueling as TB1,vehicle_info as TB2,employee as TB3\n" +
                        "  where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.del=0";
                // A privilege of "driver" in any letter case, for example "Driver", narrows the
                // query to rows whose operator equals the stored id. With a stored id of 17, this
                // appends "  and TB1.operator=17". Any other privilege, or an empty one, leaves
                // the query as built.
                if (!strPrivilege.isEmpty() && strPrivilege.compareToIgnoreCase("driver") == 0) {//司机权限，只能查询自己录入的记录
                    sql +="  and TB1.operator=" + sp.getString("id", "");
                }
                // Every list entry has this same shape: the query text plus an ordering clause,
                // sent as the "behavior" extra, with a title, to ShowRecordActivity.
                BehaviorRefueling behaviorRefueling = new BehaviorRefueling(
                        sql,
                        "ntime desc"
                );
                intent.putExtra("behavior",behaviorRefueling);
                startActivity(intent);
            }
        }, StandBookItem.IMAGE_LABEL2));
        mAdapter.addData(new StandBookItem("费用记录", R.drawable.cost2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ShowRecordActivity.class);
                intent.putExtra("title","费用记录");
                String sql = "select  ntime,id_cost,TB2.license_tag as '车辆',TB1.ntime as '时间',TB1.cost as '金额',TB4.name as '费用类别',TB3.name as '记录人',TB1.states as '状态',TB1.img as '照片'\n" +
                        "from  vehicle_cost as TB1,vehicle_info as TB2,employee as TB3,cost_type as TB4\n" +
                        "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.ntype=TB4.id and TB1.del=0";
                if (!strPrivilege.isEmpty() && strPrivilege.compareToIgnoreCase("driver") == 0) {//司机权限，只能查询自己录入的记录
                    sql +="  and TB1.operator=" + sp.getString("id", "");
                }
                BehaviorCosts behaviorCosts = new BehaviorCosts(
                        sql,
                        "ntime desc"
                );
                intent.putExtra("behavior",behaviorCosts);
                startActivity(intent);
            }
        },StandBookItem.IMAGE_LABEL2));
        mAdapter.addData(new StandBookItem(null,0,null,StandBookItem.DIVIDER));
        mAdapter.addData(new StandBookItem("保养记录", R.drawable.maintenance, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ShowRecordActivity.class);
                intent.putExtra("title","保养记录");
                // Maintenance rows use inDate rather than ntime, so both the first column and the
                // ordering clause name inDate.
                String sql = "select  inDate,id_mt,TB2.license_tag as '车辆',TB1.inDate as '时间',TB1.cost as '金额',TB3.name as '记录人',TB1.states as '状态',TB1.img as '照片'\n" +
                        "from  maintain as TB1,vehicle_info as TB2,employee as TB3\n" +
                        "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.del=0";
                if (!strPrivilege.isEmpty() && strPrivilege.compareToIgnoreCase("driver") == 0) {//司机权限，只能查询自己录入的记录
                    sql +="  and TB1.operator=" + sp.getString("id", "");
                }

                BehaviorMaintain behaviorMaintain = new BehaviorMaintain(
                        sql,
                        "inDate desc"
                );
                intent.putExtra("behavior",behaviorMaintain);
                startActivity(intent);
            }
        }, StandBookItem.IMAGE_LABEL2));
        mAdapter.addData(new StandBookItem("保险记录", R.drawable.safe, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ShowRecordActivity.class);
                intent.putExtra("title","保险记录");
                String sql = "select  ntime,id_insure,TB2.license_tag as '车辆',TB1.ntime as '创建时间',TB1.nexttime as '下一保险日期',TB1.cost as '费用',TB1.states as '状态',TB1.img as '照片'\n" +
                        "from  insure as TB1,vehicle_info as TB2,employee as TB3\n" +
                        "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.del=0";
                if (!strPrivilege.isEmpty() && strPrivilege.compareToIgnoreCase("driver") == 0) {//司机权限，只能查询自己录入的记录
                    sql +="  and TB1.operator=" + sp.getString("id", "");
                }

                BehaviorInsure behaviorInsure = new BehaviorInsure(
                        sql,
                        "ntime desc"
                );
                intent.putExtra("behavior",behaviorInsure);
                startActivity(intent);
            }
        },StandBookItem.IMAGE_LABEL2));
        mAdapter.addData(new StandBookItem("年检记录", R.drawable.check_year, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ShowRecordActivity.class);
                intent.putExtra("title","年检记录");
                String sql = "select  ntime,id_audit,TB2.license_tag as '车辆',TB1.ntime as '创建时间',TB1.nexttime as '下一年检日期',TB1.cost as '费用',TB1.states as '状态',TB1.img as '照片'\n" +
                        "from  audit as TB1,vehicle_info as TB2,employee as TB3\n" +
                        "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.del=0";
                if (!strPrivilege.isEmpty() && strPrivilege.compareToIgnoreCase("driver") == 0) {//司机权限，只能查询自己录入的记录
                    sql +="  and TB1.operator=" + sp.getString("id", "");
                }

                BehaviorAudit behaviorAudit = new BehaviorAudit(
                        sql,
                        "ntime desc"
                );
                intent.putExtra("behavior",behaviorAudit);
                startActivity(intent);
            }
        },StandBookItem.IMAGE_LABEL2));
        mAdapter.addData(new StandBookItem(null,0,null,StandBookItem.DIVIDER));
        mAdapter.addData(new StandBookItem("维修记录", R.drawable.fix, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ShowRecordActivity.class);
                intent.putExtra("title","维修记录");
                String sql = "select  ntime,id_fix,TB2.license_tag as '车辆',TB1.ntime as '报修时间',TB1.hander as '报修人',TB1.cost as '费用',TB1.states as '状态',TB1.img as '照片'\n" +
                        "from  fix as TB1,vehicle_info as TB2,employee as TB3\n" +
                        "where TB1.vehicle=TB2.id_vehicle and TB1.operator=TB3.id_emp and TB1.del=0";
                if (!strPrivilege.isEmpty() && strPrivilege.compareToIgnoreCase("driver") == 0) {//司机权限，只能查询自己录入的记录
                    sql +="  and TB1.operator=" + sp.getString("id", "");
                }
                BehaviorFix behavior = new BehaviorFix(
                        sql,
                        "ntime desc"
                );
                intent.putExtra("behavior",behavior);
                startActivity(intent);
            }
        }, StandBookItem.IMAGE_LABEL2));
        mAdapter.addData(new StandBookItem("事故记录",R.drawable.accident, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, ShowRecordActivity.class);
                intent.putExtra("title","事故记录");

                // Unlike the other queries, this one reaches the employee name through
                // drivers_info by way of TB1.driver, so it adds a fourth table to the join.
                String sql = "select  ntime,id_acc,TB2.license_tag as '车辆',TB1.ntime as '发生时间',TB3.name as '驾驶员',TB1.cost as '支出费用',TB1.states as '状态',TB1.img as '照片'\n" +
                        "from  accident as TB1,vehicle_info as TB2,employee as TB3,drivers_info as TB4\n" +
                        "where TB1.vehicle=TB2.id_vehicle and TB1.driver=TB4.id_driver and TB4.employee_id=TB3.id_emp and TB1.del=0";
                if (!strPrivilege.isEmpty() && strPrivilege.compareToIgnoreCase("driver") == 0) {//司机权限，只能查询自己录入的记录
                    sql +="  and TB1.operator=" + sp.getString("id", "");
                }
                BehaviorAccident behaviorAccident = new BehaviorAccident(
                        sql,
                        "ntime desc"
                );
                intent.putExtra("behavior", behaviorAccident);
                startActivity(intent);
            }
        },StandBookItem.IMAGE_LABEL2));

        // Reads the item through adapter.getItem and checks its type, so a tap on a divider row,
        // whose listener is null, does nothing instead of calling through null.
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                StandBookItem item = (StandBookItem) adapter.getItem(position);
                if (item.getItemType() == StandBookItem.IMAGE_LABEL2){
                    item.getListener().onClick(view);
                }
            }
        });
    }


    /**
     * Public, with a single View parameter, which is the form the framework requires for a method
     * named in a layout's onClick attribute. It only closes this activity.
     */
    public void onBackClicked(View view) {

        finish();
    }
}
