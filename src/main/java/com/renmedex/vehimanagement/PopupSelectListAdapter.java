/*
 * Fills a dialog's list from an SQL query and hands the tapped choice to a callback. The
 * constructor adds the optional first entry and then starts the query, and each row read adds its
 * id to mIds and its text to the adapter in the same step. Index i of both lists therefore names
 * the same choice. getView gives each bound view a listener that passes the text, id and dialog to
 * mOnSelected before running it.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of PopupSelectDlg: column 0 of the rows that the SQL gives is the text, column 1 the id;
 * szInit (e.g. "全部") comes first with the id -1.
 */
class PopupSelectListAdapter extends ArrayAdapter<String> {
    /**
     * Ids kept parallel to the adapter's strings; -1 belongs to szInit when it is given.
     */
    private List<Integer> mIds = new ArrayList<>();
    private AlertDialog mDialog;
    private PopupSelectDlg.OnSelectedRun mOnSelected;

    PopupSelectListAdapter(Context context, AlertDialog dialog, String sql, PopupSelectDlg.OnSelectedRun onSelected, String szInit) {
        super(context, android.R.layout.simple_list_item_1);
        mDialog = dialog;
        mOnSelected = onSelected;
        if (szInit != null) {
            mIds.add(-1);
            add(szInit);
        }
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean ok, JSONObject json) {
                if (!ok)
                    return;
                try {
                    // The reply holds two keys besides the rows, so length() - 2 is the row count:
                    // one row gives a length of 3. A failed query adds nothing, and rows read
                    // before a JSONException stay listed.
                    for (int i = 0; i < json.length() - 2; i++) {
                        JSONObject row = json.getJSONObject("row" + i);
                        mIds.add(Integer.parseInt(row.getString("1")));
                        add(row.getString("0"));
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setters run before run(), which is where the callback reads them.
                mOnSelected.setStrText(getItem(position));
                mOnSelected.setId(mIds.get(position));
                mOnSelected.setDlg(mDialog);
                mOnSelected.run();
            }
        });
        return view;
    }
}
