/*
 * Builds the home page as three four-column grids of function tiles and turns a tile tap into the
 * launch of the matching screen. onCreateView gives each grid a MainGridListAdapter with category
 * 0, 1 or 2 and the same listener, mLister; the adapter calls onItemClick with the tapped tile's
 * Function, and the listener picks the activity class and any mode extra. The context stored in
 * onAttach and onCreate is passed to every adapter. Each time the fragment resumes the
 * unread-message view is refreshed, and tapping that view switches MainActivity's pager to page 1.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MainFragment extends Fragment {

    /**
     * Callback the grid adapter invokes with the tapped tile's view and its Function; the
     * adapter's touch handling only ever calls onItemClick.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, MainGridListAdapter.Function function);

        void onItemLongClick(View view, MainGridListAdapter.Function function);
    }

    private TextView msgView;
    private Context mContext;
    /**
     * Shared by all three grids; it maps each Function to one target activity and, for the task
     * list, book and vehicle screens, adds an int extra that selects the screen's mode.
     */
    private OnItemClickLitener mLister = new OnItemClickLitener() {
        @Override
        public void onItemClick(View view, MainGridListAdapter.Function function) {
            Intent intent = new Intent();
            // TaskListInfpActivity gets the ordinal of its MODE enum under the key "mode", while
            // StandingBookActivity and VehicleInfoActivity get a plain int under "Mode" with a
            // capital M, so the key's case must match what each receiving activity reads; for
            // example StandingBook sends Mode 0 and QueryBook Mode 1 to the same activity.
            switch (function) {
                case VehicleInfo:
                    intent.setClass(mContext, VehicleInfoActivity.class);
                    break;
                case Apply:
                    intent.setClass(mContext, TaskApplyActivity.class);
                    break;
                case WaitDispatch:
                    intent.setClass(mContext, TaskListInfpActivity.class);
                    intent.putExtra("mode", TaskListInfpActivity.MODE.WaitDispatch.ordinal());
                    break;
                case MyApply:
                    intent.setClass(mContext, TaskListInfpActivity.class);
                    intent.putExtra("mode", TaskListInfpActivity.MODE.USerRecord.ordinal());
                    break;
                case DriverReg:
                    intent.setClass(mContext, DriverManageActivity.class);
                    break;
                case QueryBook:
                    intent.setClass(mContext, StandingBookActivity.class);
                    intent.putExtra("Mode", 1);
                    break;
                case Privelege:
                    intent.setClass(mContext, ModifyPrivilegeActivity.class);
                    break;
                case CheckBook:
                    intent.setClass(mContext, CheckRecordActivity.class);
                    break;
                case SysSetting:
                    intent.setClass(mContext, SysSettingActivity.class);
                    break;
                case WaitOut:
                    intent.setClass(mContext, TaskListInfpActivity.class);
                    intent.putExtra("mode", TaskListInfpActivity.MODE.WaitOut.ordinal());
                    break;
                case WaitBack:
                    intent.setClass(mContext, TaskListInfpActivity.class);
                    intent.putExtra("mode", TaskListInfpActivity.MODE.WaitBack.ordinal());
                    break;
                case StandingBook:
                    intent.setClass(mContext, StandingBookActivity.class);
                    intent.putExtra("Mode", 0);
                    break;
                // Same activity as VehicleInfo, told apart only by Mode 1; the VehicleInfo case
                // puts no Mode extra at all.
                case VehicleDetail:
                    intent.setClass(mContext, VehicleInfoActivity.class);
                    intent.putExtra("Mode", 1);
                    break;
                case TaskList:
                    intent.setClass(mContext, TaskListInfpActivity.class);
                    intent.putExtra("mode", TaskListInfpActivity.MODE.AdminAll.ordinal());
                    break;
                case SefDriveOP:
                    intent.setClass(mContext, SefDriveActivity.class);
                    break;
                case TaskDriver:
                    intent.setClass(mContext, TaskListInfpActivity.class);
                    intent.putExtra("mode", TaskListInfpActivity.MODE.DriverAll.ordinal());
                    break;
                case Shared_Task:
                    intent.setClass(mContext, TaskListInfpActivity.class);
                    intent.putExtra("mode", TaskListInfpActivity.MODE.Rre_Share.ordinal());
                    break;
                // statistics, count and cost, the tiles of the report grid, reach here and leave
                // the intent without a component.
                default:
                    break;
            }
            // Only setClass sets the component, so a null component means no case matched and
            // nothing is started rather than firing an intent with no target.
            if (intent.getComponent() != null)
                startActivity(intent);
        }

        @Override
        public void onItemLongClick(View view, MainGridListAdapter.Function function) {

        }

    };
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already stored the context before this runs; here it is read again from the
        // host through getContext().
        mContext = this.getContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        // msgView is assigned in onCreateView, which the fragment lifecycle runs before onResume,
        // so the view exists here and its unread count is brought up to date every time the
        // fragment returns to the front.
        Message.UpdateUnReadMessage(mContext, msgView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_page, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyleView_use);
        // The three grids differ only in the category passed as the adapter's last argument, 0, 1
        // and 2 for the use, book and report views; a category with no tiles for the stored
        // privilege leaves its grid empty.
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 4));
        recyclerView.setAdapter(new MainGridListAdapter(mContext, mLister, 0));

        RecyclerView recyclerViewSdBook = (RecyclerView) view.findViewById(R.id.recyleView_sdBook);
        recyclerViewSdBook.setLayoutManager(new GridLayoutManager(mContext, 4));
        recyclerViewSdBook.setAdapter(new MainGridListAdapter(mContext, mLister, 1));

        RecyclerView recyclerViewReport = (RecyclerView) view.findViewById(R.id.recyleView_report);
        recyclerViewReport.setLayoutManager(new GridLayoutManager(mContext, 4));
        recyclerViewReport.setAdapter(new MainGridListAdapter(mContext, mLister, 2));
        msgView = (TextView) view.findViewById(R.id.main_page_msg);
        msgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the host activity's static pager to the page at index 1.
                MainActivity.m_pager.setCurrentItem(1);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host context at attachment so it is already set before onCreate runs.
        mContext = context;
    }
}
