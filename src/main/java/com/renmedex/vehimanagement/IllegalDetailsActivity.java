/*
 * Shows a list of illegal records passed in the launching Intent, one row per record with address,
 * violation, score, money and time. onCreate reads an optional title and an optional parcelable
 * list named datas. It loads the list into a BaseQuickAdapter subclass and attaches that adapter
 * to a vertical RecyclerView with divider lines.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class IllegalDetailsActivity extends AppCompatActivity {

    private RecyclerView mRecycler;
    private IllegalDetailsAdapter mAdapter;
    private ArrayList<illegal> mDatas;
    private Activity mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illegal_details);
        mContext = this;
        mRecycler = findViewById(R.id.detail_illegal__recycleView);
        mRecycler.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        mRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Starting with null data gives the adapter an empty list, so an Intent without datas
        // shows no rows.
        mAdapter = new IllegalDetailsAdapter(null);
        if(getIntent()!=null){
            Intent intent = getIntent();
            if(intent.getStringExtra("title")!=null){
                ((TextView)findViewById(R.id.detail_illegal_title)).setText(intent.getStringExtra("title"));
            }
            // Each extra is looked up twice; when datas is absent, mDatas stays null.
            if(intent.getParcelableArrayListExtra("datas")!=null){
                mDatas = intent.getParcelableArrayListExtra("datas");
                mAdapter.addData(mDatas);
            }
        }
        mRecycler.setAdapter(mAdapter);
    }

    public void onBackClicked(View view){
        finish();
    }

    /**
     * Static nested, so it holds no reference to the activity; each row is inflated from
     * illegal_detail_item.
     */
    public static class IllegalDetailsAdapter extends BaseQuickAdapter<illegal,BaseViewHolder>{
        IllegalDetailsAdapter(List<illegal> data) {
            super(R.layout.illegal_detail_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, illegal item) {
            // Rows are reused, so every field is set again on each bind to avoid showing values
            // from an earlier record.
            helper.setText(R.id.illegal_detail_addr,item.getAddr());
            helper.setText(R.id.illegal_detail_volt,item.getViolation());
            helper.setText(R.id.illegal_detail_score,item.getScore());
            helper.setText(R.id.illegal_detail_money,item.getMoney());
            helper.setText(R.id.illegal_detail_time,item.getTime());
        }
    }
}
