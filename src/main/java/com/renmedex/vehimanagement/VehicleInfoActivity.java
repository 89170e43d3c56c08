/*
 * Shows vehicles in a RecyclerView filtered by the search box and keeps the list fresh. It
 * refreshes once on creation, 800 ms after typing stops, and every 20 seconds from a Timer. All
 * refreshes run on the main thread through one Handler. The popup menu switches between a line
 * list and a three-column grid by building a new adapter. When Mode is -1, tapping a vehicle opens
 * VehicleRegisterActivity to show it, and the menu can open the same screen to add one.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

public class VehicleInfoActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    private RecyclerView mRecyView;
    private VehicleInfoInternalAdapter mAdapter;
    /**
     * -1 is the default. Any other "Mode" extra disables both the detail screen and the add
     * action.
     */
    private int Mode = -1;
    private EditText mEditSearch;
    public Context mContext;
    /**
     * Runs on its own background thread until onDestroy cancels it.
     */
    private Timer mTimer = new Timer();

    private Handler handler = new Handler();
    /**
     * Reads the adapter from the RecyclerView when it runs, so it refreshes whichever layout is
     * current.
     */
    private Runnable delayRun = new Runnable() {
        @Override
        public void run() {
            ((VehicleInfoInternalAdapter) mRecyView.getAdapter()).flushAdapter(mEditSearch.getText().toString());
        }
    };

    private VehicleInfoInternalAdapter.OnItemSelected mOnSelected = new VehicleInfoInternalAdapter.OnItemSelected() {
        @Override
        public void itemSelect(VehicleInfo info) {
            if (Mode == -1) {
                Intent intent = new Intent();
                intent.setClass(mContext, VehicleRegisterActivity.class);
                intent.putExtra("type", VehicleRegisterActivity.ViewType.Show.ordinal());
                intent.putExtra("info", info);
                startActivityForResult(intent, 1001);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_info);
        mContext = this;

        mEditSearch = (EditText) findViewById(R.id.search_vehicleinfo);

        // Mode changes only when the extra is present and differs from -1.
        if (getIntent() != null && getIntent().getIntExtra("Mode", -1) != -1) {
            Mode = getIntent().getIntExtra("Mode", -1);
        }

        mRecyView = (RecyclerView) findViewById(R.id.Recycle_vehicleInfo);
        mRecyView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mAdapter = new VehicleInfoInternalAdapter(this, style.Line, mOnSelected);
        mRecyView.setAdapter(mAdapter);
        mAdapter.flushAdapter(mEditSearch.getText().toString());

        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // debounce: refresh the list 800 ms after the last edit
            @Override
            public void afterTextChanged(Editable editable) {
                // Cancelling the pending refresh means rapid typing gives one refresh. For
                // example, edits at 0, 300 and 500 ms lead to one refresh at 1300 ms.
                if (delayRun != null) {
                    handler.removeCallbacks(delayRun);
                }
                handler.postDelayed(delayRun, 800);
            }
        });

        // 5000 * 4 gives 20000 ms for both the first delay and the period. The tick is posted to
        // handler because the Timer thread must not touch views.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.flushAdapter(mEditSearch.getText().toString());
                    }
                });
            }
        }, 5000 * 4, 5000 * 4);
    }

    @Override
    protected void onDestroy() {
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackClicked(View v) {
        finish();
    }

    public void onAddClick(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        MenuInflater mInflater = popupMenu.getMenuInflater();
        mInflater.inflate(R.menu.vehicleinfo_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                if (Mode == -1) {
                    Intent intent = new Intent();
                    intent.setClass(this, VehicleRegisterActivity.class);
                    intent.putExtra("type", VehicleRegisterActivity.ViewType.Add.ordinal());
                    startActivityForResult(intent, 1001);
                }
                break;
            case R.id.menu_list_layout:
                mRecyView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                // The do-while removes index 0 before checking the count, so at least one
                // decoration must exist. onCreate adds one, and each layout branch adds one back.
                do {
                    mRecyView.removeItemDecorationAt(0);
                } while (mRecyView.getItemDecorationCount() > 0);
                mRecyView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
                mAdapter = new VehicleInfoInternalAdapter(this, style.Line, mOnSelected);
                mRecyView.setAdapter(mAdapter);
                mAdapter.flushAdapter(mEditSearch.getText().toString());
                break;
            case R.id.menu_card_layout:
                // Three columns, with a grid divider in place of the line divider.
                mRecyView.setLayoutManager(new GridLayoutManager(this, 3));
                do {
                    mRecyView.removeItemDecorationAt(0);
                } while (mRecyView.getItemDecorationCount() > 0);
                mAdapter = new VehicleInfoInternalAdapter(this, style.Card, mOnSelected);
                mRecyView.addItemDecoration(new DividerGridItemDecoration(this));
                mRecyView.setAdapter(mAdapter);
                mAdapter.flushAdapter(mEditSearch.getText().toString());
                break;
        }
        return false;
    }

    /**
     * Passed to VehicleInfoInternalAdapter to choose the item layout: Line for the vertical list
     * and Card for the grid.
     */
    public enum style {
        Line,
        Card;
    }

}
