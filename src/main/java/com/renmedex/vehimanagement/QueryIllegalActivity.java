/*
 * Lists every vehicle's violation summary in a RecyclerView, reloads the list on pull-to-refresh,
 * and opens IllegalDetailsActivity for a tapped row once that vehicle's data is filled in.
 * onCreate first asks the server for one value from sys_items and keeps it in the static QueryUrl.
 * It then runs the first load whether or not that lookup succeeded. Each load empties mList and
 * the adapter's own list, lets VehiIllegal.emumAllVehi fill mList, and in the completion callback
 * copies it into the adapter and hides both progress indicators.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryIllegalActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so the anonymous click listener can build its Intent, since inside
     * the listener `this` is the listener.
     */
    private Activity mContext;
    private SwipeRefreshLayout mSwipe;
    private RecyclerView mRecycler;
    private ProgressBar proBar;

    private ArrayList<VehiIllegal>  mList = new ArrayList<>();
    private QueryIllegalAdapter     mAdapter;

    /**
     * Set from the first cell of the sys_items lookup in onCreate; being static, it keeps its
     * value across instances of this screen.
     */
    public static String QueryUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_illegal);

        mContext = this;

        mSwipe = (SwipeRefreshLayout)findViewById(R.id.illegal_swipe);
        mSwipe.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light);

        proBar = (ProgressBar)findViewById(R.id.illegal_progressBar);

        mRecycler = (RecyclerView)findViewById(R.id.illegal__recycleView);
        mRecycler.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));
        mRecycler.addItemDecoration(new DividerGridItemDecoration(this));

        // Starts with no rows; later loads fill it through addData and empty it through
        // getData().clear().
        mAdapter = new QueryIllegalAdapter(null);

        // A pull reruns the same load as onCreate, and the spinner is stopped only in that load's
        // completion callback.
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAdapter();
            }
        });

        //设置Adapter
        mRecycler.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                VehiIllegal vehicle = (VehiIllegal) adapter.getItem(position);

                // Taps on rows whose violations are not filled in yet do nothing; a filled row
                // passes its license plus a title suffix and its violation list to the detail
                // screen.
                if(vehicle.isFillIllegal()){
                    Intent intent = new Intent();
                    intent.setClass(mContext, IllegalDetailsActivity.class);
                    intent.putExtra("title",vehicle.getLicense()+"-违章详情");
                    intent.putExtra("datas",vehicle.getList());
                    startActivity(intent);
                }
            }
        });

        // The reply's first row is keyed "row0" and its first column "0", so this reads the single
        // name returned.
        ClientNetty.VehicleCommonQuery("select name from sys_items where ntype=1 and child_id=0", new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean success, JSONObject result) {

                if(success){
                    try {
                        QueryUrl =result.getJSONObject("row0").getString("0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs after both outcomes, so a failed or malformed lookup leaves QueryUrl
                // unchanged and still loads the list.
                refreshAdapter();
            }
        });
    }

    private void refreshAdapter(){

        proBar.setVisibility(View.VISIBLE);

        // Both lists are cleared because the adapter was built with its own list, separate from
        // mList; clearing only mList would leave the old rows on screen.
        mList.clear();
        mAdapter.getData().clear();
        mAdapter.notifyDataSetChanged();

        // emumAllVehi fills mList and then runs this callback, which is the only place the
        // progress bar and refresh spinner are turned off.
        VehiIllegal.emumAllVehi(mList, new Runnable() {
            @Override
            public void run() {
                // With no vehicles the adapter stays empty, but the indicators are still hidden
                // below.
                if(!mList.isEmpty()){
                    mAdapter.addData(mList);
                    mAdapter.notifyDataSetChanged();
                }
                proBar.setVisibility(View.GONE);
                mSwipe.setRefreshing(false);
            }
        });
    }

    public void onBackClicked(View v){
        finish();
    }

    /**
     * Static nested class, so mContext in convert is the adapter's inherited field, not the
     * activity's.
     */
    public static class QueryIllegalAdapter extends BaseQuickAdapter<VehiIllegal, BaseViewHolder> {

        QueryIllegalAdapter(List<VehiIllegal> data){
            super(R.layout.query_illegal_item,data);
        }

        @Override
        protected void convert(BaseViewHolder helper, VehiIllegal item) {
            helper.setText(R.id.query_illegal_license,item.getLicense());

            TextView txtCount =helper.getView(R.id.query_illegal_count);
            TextView txtMoney =helper.getView(R.id.query_illegal_money);
            TextView txtScore =helper.getView(R.id.query_illegal_score);
            ImageView loadImg =helper.getView(R.id.query_illegal_imgLoad);

            // An unfilled item shows the animated loading drawable, with the decoded resource
            // cached on disk by Glide.
            if( ! item.isFillIllegal()){
                loadImg.setVisibility(View.VISIBLE);
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                Glide.with(mContext).load(R.drawable.loadding2).apply(options).into(loadImg);
            }

            // The item receives the three text views and the loading image and fills them itself.
            item.updateControl(txtCount,txtScore,txtMoney,loadImg);
        }
    }

}
