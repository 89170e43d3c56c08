/*
 * Lists records page by page from SQL built by a RecordBehavior that arrives in the starting
 * Intent. onCreate sets up the list and the search area and loads the first page. Each load
 * appends rows and tells the adapter whether more can follow, and the load-more listener asks the
 * behavior for the next page. A tapped row runs the behavior's click action on that row's source
 * data, and result code 1001 restarts from the first page. The date button picks a start day, then
 * an end day, and hands both to the behavior.
 */
package com.renmedex.vehimanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowRecordActivity extends AppCompatActivity {
    private RecordBehavior mBehavior;
    private RecordInternalAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_record);

        ((TextView) findViewById(R.id.show_record_title)).setText(getIntent().getStringExtra("title"));
        // The behavior arrives as a Parcelable, so it gets this activity as its context only after
        // it is unparceled.
        mBehavior = getIntent().getParcelableExtra("behavior");
        mBehavior.setContext(this);

        RecyclerView recyclerView = findViewById(R.id.show_record_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mAdapter = new RecordInternalAdapter(this, mBehavior, R.layout.base_recycler_item, new ArrayList<RecordInfo>());
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                RecordInfo record = (RecordInfo) adapter.getItem(position);
                mBehavior.queryClickListener(record.getSourceData()).run();
            }
        });
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // getNextPageSql is called once per request, both here and in the first load
                // below, and each call yields the SQL for the next page.
                getDatasFromServer(mBehavior.getNextPageSql());
            }
        }, recyclerView);
        recyclerView.setAdapter(mAdapter);

        mBehavior.querySearchItems((FrameLayout) findViewById(R.id.show_record_searchArea), getSupportFragmentManager());
        getDatasFromServer(mBehavior.getNextPageSql());
    }

    public void clearAdapterDatas() {
        mAdapter.ClearData();
    }

    public void getDatasFromServer(String sql) {
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean success, JSONObject data) {
                if (success) {
                    try {
                        JSONObject field = data.getJSONObject("field");
                        // The reply holds two keys besides the rows, so length() - 2 rows are
                        // read: a three-row page has a length of 5.
                        for (int i = 0; i < data.length() - 2; i++) {
                            JSONObject row = data.getJSONObject("row" + i);
                            // Each row is passed through FilteringData before a RecordInfo is
                            // built from it together with the field names.
                            RecordBehavior.FilteringData(row);
                            mAdapter.addData(new RecordInfo(field, row));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mAdapter.loadMoreComplete();
                } else if (data != null) {
                    mAdapter.loadMoreEnd();
                } else {
                    mAdapter.loadMoreFail();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing the rows and resetting the pages before the query keeps old rows from showing
        // twice and restarts the list at page one.
        if (requestCode == 1001) {
            clearAdapterDatas();
            mBehavior.getPageManager().reset();
            getDatasFromServer(mBehavior.getNextPageSql());
        }
    }

    public void onTimeSelectClicked(View view) {
        pickDate(new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // The end picker opens only after a start day is chosen, and both days go out in
                // yyyy-MM-dd form.
                final String dateStart = new SimpleDateFormat("yyyy-MM-dd").format(date);
                pickDate(new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        mBehavior.OnTimeSelect(dateStart, new SimpleDateFormat("yyyy-MM-dd").format(date));
                    }
                });
            }
        });
    }

    private void pickDate(OnTimeSelectListener listener) {
        Calendar startDate = Calendar.getInstance();
        // Calendar months count from 0, so 2 - 1 is February; the picker spans from the first of
        // that month in the start year to the first in the end year and opens on today.
        startDate.set(2019, 2 - 1, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2030, 2 - 1, 1);
        new TimePickerBuilder(this, listener).setRangDate(startDate, endDate).setDate(Calendar.getInstance()).build().show();
    }

    public void onBackClicked(View view) {
        finish();
    }
}
