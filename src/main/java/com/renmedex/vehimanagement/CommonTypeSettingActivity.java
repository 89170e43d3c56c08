/*
 * Edits an ordered list of named entries whose SQL statements all come from intent extras. "sql"
 * loads rows, "Add" inserts with %1 as the new name, "update" writes a position with %1 as index
 * and %2 as id, and "del" is a prefix the id is appended to. Rows can be dragged to reorder and
 * swiped away, but swiped rows are only remembered in mDelete. The floating button numbers rows by
 * their current position and then sends one update per row, one after another, followed by one
 * delete per swiped row. Adding a name through the dialog inserts it at once and reloads the list
 * from the server.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.chad.library.adapter.base.listener.OnItemSwipeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonTypeSettingActivity extends AppCompatActivity {

    private RecyclerView mView;
    private String strSqlDelete;
    private String strSqlUpdate;
    /**
     * Rows loaded at start; the adapter is built over this list once the first load returns.
     */
    private ArrayList<InternalItem>mDatas  = new ArrayList<InternalItem>();
    /**
     * Rows swiped away since the last reload; they are deleted on the server only when the
     * floating button's sync reaches them.
     */
    private ArrayList<InternalItem>mDelete  = new ArrayList<InternalItem>();
    private ItemDragAdapter mAdapter;
    private Activity mContext;
    private String strSqlAdd;
    private String strSqlGet;
    private String strDlgTitle = "新的部门名称";
    private ProgressBar progressBar;
    FloatingActionButton mFloat;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_common_type_setting);

        mView = (RecyclerView) findViewById(R.id.common_type_recycleView);
        progressBar = (ProgressBar)findViewById(R.id.common_type_progressBar);
        mFloat =(FloatingActionButton)findViewById(R.id.common_type_fab);
        mView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getStringExtra("title") != null)
            {
                TextView tv = (TextView)findViewById(R.id.common_type_title);
                tv.setText(intent.getStringExtra("title"));
            }
            if(intent.getStringExtra("sql")!=null) {
                progressBar.setVisibility(View.VISIBLE);
                strSqlGet = intent.getStringExtra("sql");
                // The adapter is built only in this callback, once mDatas holds the loaded rows.
                InternalItem.getDateFromServer(mDatas, intent.getStringExtra("sql"), new Runnable() {
                    @Override
                    public void run() {
                        initiAdapter(mDatas);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
            if(intent.getStringExtra("del")!=null) {
                strSqlDelete = intent.getStringExtra("del");
            }
            if(intent.getStringExtra("update")!=null) {
                strSqlUpdate = intent.getStringExtra("update");
            }
            if(intent.getStringExtra("Add")!=null) {
                strSqlAdd = intent.getStringExtra("Add");
            }
            if(intent.getStringExtra("dlg_title")!=null) {
                strDlgTitle= intent.getStringExtra("dlg_title");
            }
        }
        mFloat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter exists only after the first load finishes, so taps before then do
                // nothing.
                if(mAdapter == null)
                    return;
                List<InternalItem>data =mAdapter.getData();
                // Index is the row's current position as text: after dragging the third of three
                // rows to the top, its index becomes "0" and the others "1" and "2".
                for(int i = 0;i< data.size();i++)
                {
                    data.get(i).setIndex(""+i);
                }
                final Iterator it= data.iterator();
                if(strSqlUpdate!=null) {
                    // The iterator is consumed across asynchronous replies, one row per reply.
                    UpdateToServer(it);
                }
                else
                {
                    showToast("参数错误无法与服务器同步");
                }
            }
        });
    }

    public void onBackClicked(View v)
    {
        finish();
    }

     public static class ItemDragAdapter extends BaseItemDraggableAdapter<InternalItem,BaseViewHolder> {
        /**
         * Lets the Runnable in Reload reach this adapter, since this inside it refers to the
         * Runnable.
         */
        ItemDragAdapter adapter = this;
        public ItemDragAdapter(List data) {
            super(R.layout.list_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, InternalItem item) {
            helper.setText(R.id.list_item_text, item.getLabel());
        }

        public void Reload(String sql)
        {
            final ArrayList<InternalItem>list = new ArrayList<>();
            InternalItem.getDateFromServer(list, sql, new Runnable() {
                @Override
                public void run() {
                    // Replaces the data in place with the server's rows; because the callback also
                    // runs after a failed query, the list then ends up empty.
                    adapter.getData().clear();
                    if (!list.isEmpty())
                    {
                        adapter.addData(list);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void onAddImageClick(View view) {
        // Created on the UI thread at click time so the reload can be moved back onto it from the
        // network callback.
        final Handler handler = new Handler();
        final InputDialog dlg = new InputDialog(this, strDlgTitle, "");
        dlg.setConfirmListerner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = dlg.getContent();
                // An empty name or a missing Add statement sends nothing; the dialog closes either
                // way, without waiting for the server.
                if (!value.isEmpty() && strSqlAdd != null) {
                    // Quotes in the name are doubled before it replaces %1, e.g. it's becomes
                    // it''s.
                    ClientNetty.VehicleCommonQuery(strSqlAdd.replace("%1", escapeSqlLiteral(value)), new ClientNetty.CommonQueryResult() {
                        @Override
                        public void onResult(boolean result, JSONObject obj) {
                            if (result) {
                                showToast("添加完成");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unsynced swipes are dropped because the reload brings
                                        // back the server's rows, including the swiped ones.
                                        mDelete.clear();
                                        mAdapter.Reload(strSqlGet);
                                    }
                                });
                            } else {
                                showToast("添加失败");
                            }
                        }
                    });
                }
                dlg.dismiss();
            }
        });
        dlg.setCancelListerner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    private void UpdateToServer(final Iterator<InternalItem> it)
    {
        // Each update is sent only after the previous one succeeds; a failure stops the chain with
        // a toast, leaving later rows and all deletions unsent.
        if (it.hasNext()) {
            final InternalItem item = it.next();
            String query = strSqlUpdate.replace("%1", item.getIndex()).replace("%2", item.getId());
            ClientNetty.VehicleCommonQuery(query, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean result, JSONObject obj) {
                    if (result) {
                        UpdateToServer(it);
                    } else {
                        showToast("同步过程中发生未知错误");
                    }
                }
            });
        }
        else if(mDelete.isEmpty()) {
            // Nothing was swiped, so the updates were the whole sync.
            showToast("与服务器同步完毕");
        }
        else if(strSqlDelete!=null)
        {
            // Deletions start only after every update succeeded, chained one at a time in the same
            // way.
            Iterator<InternalItem> del_it =mDelete.iterator();
            DeleteSyncToServer(del_it);
        }
    }

    private void DeleteSyncToServer(final Iterator<InternalItem> it)
    {
        if(it.hasNext()) {
            final InternalItem item = it.next();
            // The id is appended directly, so the del statement must end where the id belongs.
            String query = strSqlDelete + item.getId();
            ClientNetty.VehicleCommonQuery(query, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean result, JSONObject obj) {
                    if (result) {
                        DeleteSyncToServer(it);
                    } else {
                        showToast("同步过程中发生未知错误");
                    }
                }
            });
        }
        else
        {
            showToast("与服务器同步完毕");
        }
    }

    private void showToast(String str) {
        Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
    }

    private static String escapeSqlLiteral(String value) {
        // Doubling single quotes keeps the value inside a quoted SQL string literal.
        return value.replace("'", "''");
    }

    private void initiAdapter(ArrayList<InternalItem> list) {
        mAdapter = new ItemDragAdapter(list);
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(mAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(mView);
        // The whole row acts as the drag handle, and the true flag starts dragging on long press.
        mAdapter.enableDragItem(itemTouchHelper, R.id.list_item__root, true);
        mAdapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder source, int pos) {

            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int pos, RecyclerView.ViewHolder target, int posi) {
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder source, int pos) {
            }
        });
        mAdapter.enableSwipeItem();
        mAdapter.setOnItemSwipeListener(new OnItemSwipeListener() {
            @Override
            public void onItemSwipeStart(RecyclerView.ViewHolder source, int pos) {

            }

            @Override
            public void clearView(RecyclerView.ViewHolder source, int pos) {

            }

            @Override
            public void onItemSwiped(RecyclerView.ViewHolder source, int pos) {
                // Only recorded here; the server delete waits for the next sync.
                mDelete.add(mAdapter.getItem(pos));
            }

            @Override
            public void onItemSwipeMoving(Canvas canvas, RecyclerView.ViewHolder source, float posx, float posy, boolean bool) {

            }
        });
        mView.setAdapter(mAdapter);
    }

    public static class InternalItem {
        private String label = "";
        private String id = "";
        private String index = "";
        InternalItem(String label,String id)
        {
            this.label =label;
            this.id =id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Fills list in place and posts r through a Handler made on the calling thread, so r runs
         * there; r is posted even when the query fails, leaving the list unchanged.
         */
        public static void getDateFromServer(final ArrayList<InternalItem> list,String sql,final Runnable r)
        {
            final Handler hanler = new Handler();
            ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean result, JSONObject obj) {
                    if (result) {
                        try {
                            // All keys but two are rows named row0, row1 and so on, so a reply
                            // with 5 keys yields row0 to row2. Column "0" is the label and "1" the
                            // id; a JSONException stops the loop but keeps the rows read so far.
                            for (int i = 0; i < obj.length() - 2; i++) {
                                JSONObject row = obj.getJSONObject("row" + i);
                                InternalItem item = new InternalItem(row.getString("0"), row.getString("1"));
                                list.add(item);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    hanler.post(r);
                }
            });
        }

        public String getIndex() {
            return index;
        }

        public void setIndex(String index) {
            this.index = index;
        }
    }
}
