/*
 * Shows drivers in a vertical RecyclerView and loads them page by page through a DriverInfoHelper
 * bound to its adapter. Reaching the end of the list requests the next page. Tapping a row opens
 * DriverRegActivity with that driver's id, and the add image opens it with no id, both under
 * request code 1001. When that activity returns, the list is cleared, the helper goes back to page
 * 0 and reloads. Each row's task cell is filled asynchronously by DriverInfo.updateTaskControl.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class DriverManageActivity extends AppCompatActivity {
    private Activity mContext;

    //recycleview控件
    private RecyclerView mRecycleV;
    DriverManageInternalAdapter mAdapter;

    DriverInfo.DriverInfoHelper mInfoHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_driver_manage);

        //初始化界面元素
        mRecycleV = (RecyclerView) findViewById(R.id.driver_manager_recycleView);

        mRecycleV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter = new DriverManageInternalAdapter(R.layout.driver_info_item, null);
        // Binds the adapter and requests the first page right away. The cast assumes the chained
        // calls return this same helper.
        mInfoHelper = (DriverInfo.DriverInfoHelper) new DriverInfo.DriverInfoHelper().bindAdapter(mAdapter).getMoreFromServer();

        //设置可以加载更多
        mAdapter.setEnableLoadMore(true);
        // Each load-more request fetches the helper's next page into the same adapter.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                mInfoHelper.getMoreFromServer();
            }
        }, mRecycleV);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent();
                intent.setClass(mContext, DriverRegActivity.class);
                // The stored id string is parsed to an int, so a non-numeric id would throw here.
                intent.putExtra("id", Integer.parseInt(mAdapter.getData().get(position).getId()));
                startActivityForResult(intent, 1001);
            }
        });
        mRecycleV.setAdapter(mAdapter);
    }

    public void onBackClicked(View view) {
        finish();
    }

    public void onAddImageClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, DriverRegActivity.class);
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores requestCode and resultCode, so any return reloads. Clearing the data and
        // resetting the page to 0 makes the reload start from the first page without duplicating
        // rows.
        mAdapter.getData().clear();
        mInfoHelper.setPage(0);
        mInfoHelper.getMoreFromServer();
        mAdapter.notifyDataSetChanged();
    }

    private class DriverManageInternalAdapter extends BaseQuickAdapter<DriverInfo, BaseViewHolder> {

        DriverManageInternalAdapter(int layoutResId, List data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, DriverInfo item) {
            helper.setText(R.id.driver_info_name, item.getName());
            helper.setText(R.id.driver_info_phone, item.getPhone());
            helper.setText(R.id.driver_info_vehivle, item.getVehi());
            helper.setText(R.id.driver_info_lictype, item.getLicType());
            // updateTaskControl issues a query on every bind, and its result is written into this
            // view whenever it arrives.
            TextView view = helper.getView(R.id.driver_info_task);
            if(view!= null){
                item.updateTaskControl(view);
            }
        }
    }
}
