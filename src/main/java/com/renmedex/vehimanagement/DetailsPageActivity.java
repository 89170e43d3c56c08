/*
 * Hosts the record detail list: reads a title, a RecordBehavior and a query from the launching
 * Intent, then attaches a DetailsInternalAdapter built from them. Without a behavior extra, no
 * list or adapter is created. Returning from any started activity refreshes the data and closes
 * this page, and share passes the loaded row to the behavior.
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

public class DetailsPageActivity extends AppCompatActivity {
    private Activity mContext;
    private RecyclerView mRecycleView;
    private DetailsInternalAdapter mAdapter;
    private String mTitle;
    private String mSql;
    private RecordBehavior mBehavior;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_page);

        mContext=DetailsPageActivity.this;

        if (getIntent()!=null){
            Intent intent=getIntent();
            if (intent.getStringExtra("title")!=null)
                mTitle=intent.getStringExtra("title");

            // The behavior arrives through a Parcel and has no Context of its own, so setContext
            // gives it this activity before the adapter uses it.
            if (intent.getParcelableExtra("behavior")!=null) {
                mBehavior=intent.getParcelableExtra("behavior");
                mBehavior.setContext(this); /*注入Context对象*/

            }

            mSql=intent.getStringExtra("sql");
        }

        if (mBehavior!=null){

            mRecycleView=(RecyclerView)findViewById(R.id.recycleView_Details);
            mRecycleView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
            mRecycleView.addItemDecoration(new DividerItemDecoration(this,LinearLayoutManager.VERTICAL));
            mAdapter=new DetailsInternalAdapter(DetailsPageActivity.this,mSql,mBehavior);
            mRecycleView.setAdapter(mAdapter);
        }
    }

    /**
     * Runs for every returning activity whatever the request or result code, so any such return
     * refreshes the adapter and then closes this page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAdapter.flushData();
        finish();
    }

    public void onDetailsBackClicked(View view) {
        finish();
    }

    public void onShareClicked(View view) {
        if (mBehavior!=null){
            mBehavior.onShareClicked(this,mAdapter.getObjDatas());
        }
    }

}
