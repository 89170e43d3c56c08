/*
 * Shows a semi-transparent, non-cancelable dialog whose three-column grid of radio buttons lists
 * department names fetched from the server. The constructor builds the view and a HomeAdapter that
 * starts the fetch at once, with a busy bar showing; show() then creates and displays the dialog.
 * A failed fetch hides the busy bar and offers a retry dialog, whose cancel button closes this
 * dialog. Tapping a name reports its position to the caller's listener and closes the dialog a
 * second later.
 */
package com.renmedex.vehimanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDialog {

    private Context mContext;
    private LayoutInflater mInflater;
    AlertDialog.Builder mDlgBuilder;
    AlertDialog mDlg;
    private String mTitle;
    /**
     * The outer instance, which the adapter's callbacks use to close the dialog.
     */
    private SelectDialog mSelectDlg = this;

    static public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }


    public SelectDialog(Context context, String title, final OnItemClickLitener listener) {
        mContext = context;
        mTitle = title;
        mInflater = LayoutInflater.from(context);
        mDlgBuilder = new AlertDialog.Builder(context).setTitle(title);
        View view = mInflater.inflate(R.layout.dept_select, null);
        ProgressBar busyBar = (ProgressBar) view.findViewById(R.id.dept_busy_bar);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.view_dept_select);
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
        recyclerView.setAdapter(new HomeAdapter(busyBar).setOnItemClickLitener(listener));
        // Back presses and outside taps do not close it; it closes through close(), after a pick,
        // or when a retry is cancelled.
        mDlgBuilder.setCancelable(false);
        mDlgBuilder.setView(view);
    }

    public void show() {
        // mDlg exists only after show(), so calling close() before then does nothing.
        mDlg = mDlgBuilder.create();
        Window window = mDlg.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.alpha = 0.8f;
        window.setAttributes(wlp);
        mDlg.show();
    }

    public void close() {
        if (mDlg != null)
            mDlg.cancel();
    }

    public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {
        private OnItemClickLitener mOnItemClickLitener;


        public HomeAdapter setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
            mOnItemClickLitener = onItemClickLitener;
            return this;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            RadioButton Rbutton;

            public MyViewHolder(View view) {
                super(view);
                Rbutton = (RadioButton) view.findViewById(R.id.id_num);
            }
        }

        private List<String> mDatas = new LinkedList<>();
        private ProgressBar busyBar;

        /**
         * The fetch starts as soon as the adapter exists, so the list may fill before show() is
         * called.
         */
        HomeAdapter(ProgressBar busyBar) {
            busyBar.setVisibility(View.VISIBLE);
            this.busyBar = busyBar;
            getDataFromNetwork();
        }

        //创建重试对话框
        private void createTryAgainDialog() {
            new AlertDialog.Builder(mContext).setTitle("提示！").setMessage("从服务器获取部门列表失败，是否重试！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    busyBar.setVisibility(View.VISIBLE);
                    getDataFromNetwork();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSelectDlg.close();
                }
            }).create().show();
        }

        /*
            {
                "get":"dept"
            }
         */
        private void getDataFromNetwork() {
            // The Handler built below is created on the calling thread (the constructor's caller
            // or the retry click), which must have a Looper.
            JSONObject obj = new JSONObject();
            try {
                obj.put("get", "dept");
            } catch (JSONException e) {
            }

            // Runs the request on a new thread; the result runnable reads the reply from its own
            // isOk, obj and strError fields.
            new Thread(new ClientNetty(obj, Common.Role.GetDept.ordinal(), new Handler(), new ClientNetty.ResultRunnable() {
                @Override
                public void run() {
                    // This local flag shadows the runnable's isOk and turns true only after the
                    // list is refreshed, so a server error, a JSON failure or a network failure
                    // all end in the retry dialog.
                    boolean isOk = false;
                    if (this.isOk) {
                        try {
                            if (this.obj.getBoolean("result")) {
                                HomeAdapter.this.mDatas.clear();
                                // Every key except "result" is a department, so the loop runs
                                // length() - 1 times. For example,
                                // {"result":true,"dept0":"A","dept1":"B"} has length 3 and fills
                                // dept0 and dept1.
                                for (int i = 0; i < this.obj.length() - 1; i++)
                                    HomeAdapter.this.mDatas.add(this.obj.getString("dept" + i));
                                HomeAdapter.this.notifyDataSetChanged();
                                isOk = true;//获取成功
                            } else {
                                Toast.makeText(mContext, this.obj.getString("error"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                        }
                    } else {
                        Toast.makeText(mContext, this.strError, Toast.LENGTH_LONG).show();
                    }


                    //关闭忙碌提示
                    HomeAdapter.this.busyBar.setVisibility(View.INVISIBLE);
                    //成功就不需要其他弹窗了
                    if (isOk)
                        return;
                    //不成功就弹出重试对话框
                    HomeAdapter.this.createTryAgainDialog();
                }
            })

            ).

                    start();

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_home, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            // Listeners are attached only when a callback was set; without one, the buttons just
            // show names.
            holder.Rbutton.setText(mDatas.get(position));
            // 如果设置了回调，则设置点击事件
            if (mOnItemClickLitener != null) {
                holder.Rbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close is delayed by 1000 ms, while the pick is reported at once
                        // using the holder's current layout position rather than the bound
                        // position.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSelectDlg.close();
                            }
                        }, 1000);
                        int pos = holder.getLayoutPosition();
                        mOnItemClickLitener.onItemClick(holder.Rbutton, pos);
                    }
                });

                holder.Rbutton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int pos = holder.getLayoutPosition();
                        mOnItemClickLitener.onItemLongClick(holder.Rbutton, pos);
                        // Returning false leaves the long press unconsumed, so Android may still
                        // deliver a normal click on release, which also reports the item and
                        // closes the dialog.
                        return false;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

    }
}
