/*
 * Edits one record passed in as the Parcelable extra "info": it stamps the record with the
 * operator name and id saved in preferences and the current time, then shows the record's input
 * items in a list. With an "Origin" extra the record is first loaded from the server by that id
 * and the list is filled when the reply arrives; otherwise the items are shown at once. Image
 * picks and permission answers are forwarded to the image helper and EasyPermissions.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmedex.vehimanagement.datepicker.DateFormatUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class CommonRecordActivity extends AppCompatActivity {

    private ListView mListView;
    private ListItemAdapter mAdapter;
    private SharedPreferences mSp;
    /**
     * The same instance goes to the adapter and to getInputItems, and it also receives this
     * screen's onActivityResult calls.
     */
    private GetImageHelper mImageHelper = new GetImageHelper(false);
    private CommonInfo mInfo;
    private String mOriginID="";
    private Activity mContex;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_record);
        mContex =  this;
        SoftHideKeyBoardUtil.assistActivity(this);

        mListView = (ListView) findViewById(R.id.common_record_list);
        mSp = getSharedPreferences("Appinfo",MODE_PRIVATE);
        // Without an intent or an "info" extra the screen stays empty, with no adapter set on the
        // list.
        if (getIntent() == null)
            return;
        if(getIntent().getParcelableExtra("info")==null)
            return;

        mInfo = getIntent().getParcelableExtra("info");
        // Needed at once: the unparcelled record has no Activity, and its toasts and its finish
        // after saving use this one.
        mInfo.setContext(this);
        mAdapter = new ListItemAdapter(this, R.layout.list_item, "", mInfo.getItemChangeListener(), mImageHelper);

        TextView tvTitle = (TextView) findViewById(R.id.common_record_title);
        tvTitle.setText(mInfo.getmTitle());

        // Set before getInputItems is called, in both branches below.
        mInfo.setOperator(mSp.getString("name", ""));
        mInfo.setOperator_id(mSp.getString("id", ""));
        mInfo.setTime(DateFormatUtils.long2Str(System.currentTimeMillis(), true));

        if(getIntent().getStringExtra("Origin")!=null)
        {
            mOriginID = getIntent().getStringExtra("Origin");
            mInfo.setOriginID(mOriginID);
            mInfo.GetInfoFromServer(mOriginID, new Runnable() {
                @Override
                public void run() {
                    // Runs only after a successful load; the adapter is already attached by then,
                    // so the list must be told its data changed.
                    mAdapter.addAll(mInfo.getInputItems(mImageHelper));
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        else
        {
            mAdapter.addAll(mInfo.getInputItems(mImageHelper));
        }

        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        mImageHelper.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    public void onBackClicked(View v)
    {
        finish();
    }
}
