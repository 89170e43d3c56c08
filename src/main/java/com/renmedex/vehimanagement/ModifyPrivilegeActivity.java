/*
 * Shows a paged list of employees and lets the user reassign each one's department or privilege. A
 * header fragment narrows the list by privilege and department. onCreate binds the adapter to an
 * EmployeeInfo.EmployeeHelper, which takes filter clauses from the search callback and fetches
 * more rows from the server as the list reaches its end. Tapping a row's department or privilege
 * area opens a PopupSelectDlg fed by the matching lookup query. The chosen id is written to that
 * employee on the server, and on success the row's text is updated and the employee is notified.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import org.json.JSONObject;

public class ModifyPrivilegeActivity extends AppCompatActivity {
    private RecyclerView mContentView;
    private LinearLayout mSearchHead;
    private Activity mContext;
    /**
     * The same two lookup queries feed the search header, through the fragment arguments, and the
     * per-row popups, so the choices in the popups match what the filters offer.
     */
    private final static String SQL_QUERY_PRIVILEGE="select name_ch,id_pri from privileges";
    private final static String SQL_QUERY_DEPT="select name,id_dept from department";
    EmployeeInfo.EmployeeHelper mInfoHelper;
    private ModifyPriInternalAdapter mAdapter;

    /**
     * Keeps the privilege and department clauses separately so that changing one filter resends
     * both; for example, privilege id 3 with department id 7 sends " and employee.privilege=3 and
     * employee.dept=7".
     */
    private SearchingHeadFragment.OnSearchParamsChanged mOnSearchChanged=new SearchingHeadFragment.OnSearchParamsChanged() {
        private String mPriFilter = "";
        private String mDeptFilter = "";

        @Override
        public void onFristParamChanged(String title, int id) {
            // An id of -1 clears this clause, leaving only the department clause in effect.
            if (id!= -1) {
                mPriFilter = " and employee.privilege=" + id;

            } else {
                mPriFilter = "";
            }
            mInfoHelper.addFilter(mPriFilter + mDeptFilter);
        }

        @Override
        public void onSecondParamChanged(String title, int id) {
            // Same rule as the privilege filter: -1 means no department restriction.
            if (id!=-1) {
                mDeptFilter = " and employee.dept=" + id;
            }
            else {
                mDeptFilter = "";
            }
            mInfoHelper.addFilter(mPriFilter + mDeptFilter);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_privilege);
        mContext=this;
        mContentView=findViewById(R.id.modify_privilege_recycleView);
        mContentView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Starts with no data; rows arrive through the helper bound below.
        mAdapter=new ModifyPriInternalAdapter(R.layout.modify_privilege_content_item,null);
        mAdapter.setEnableLoadMore(true);
        // Binds the helper to mAdapter so that rows it fetches land in the list; the helper is
        // kept for later filter and paging calls.
        mInfoHelper=(EmployeeInfo.EmployeeHelper)(new EmployeeInfo.EmployeeHelper()).bindAdapter(mAdapter);
        // Reaching the end of the list asks the helper for the next page.
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener(){
            @Override
            public void onLoadMoreRequested() {
                mInfoHelper.getMoreFromServer();
            }
        },mContentView);
        addAdapterListener();
        initSearchArea();
        // The adapter is attached only after the listeners and the search header are set up, and
        // then the first page is requested explicitly.
        mContentView.setAdapter(mAdapter);
        mInfoHelper.getMoreFromServer();
    }
    public void onBackClicked(View v) {
        finish();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
    private void addAdapterListener() {
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                // Both branches follow one pattern: pick a value in a popup, send an update for
                // the employee at this position, and change only the tapped row's text on success.
                if (view.getId()==R.id.modify_privilege_dept_layout){
                    PopupSelectDlg.OnSelectedRun selectedRun=new PopupSelectDlg.OnSelectedRun() {
                        @Override
                        public void run() {
                            this.getDlg().cancel();
                            // The text view is looked up from the clicked child before the query
                            // starts, so the callback updates that same row.
                            final TextView tmpView=view.findViewById(R.id.modify_pri_deptConten);
                            final String strContent=this.getStrText();
                            // Combines the id chosen in the popup with the id of the employee at
                            // the clicked position; the position is read again inside the callback
                            // to address the notification.
                            ClientNetty.VehicleCommonQuery("update employee set dept=" + this.getId() + " where id_emp="
                                            + mAdapter.getItem(position).getId(), new ClientNetty.CommonQueryResult() {
                                        @Override
                                        public void onResult(boolean rsp, JSONObject result) {
                                            if (rsp) {
                                                // If the clicked child holds no such text view, only
                                                // the notification and the toast follow.
                                                if (tmpView!=null){
                                                    tmpView.setText(strContent);
                                                }
                                                String strNotify="管理员 "+loginFragment.uname+" 变更了您所属的部门，请点击查看详情!";
                                                // Notifies the affected employee and names the
                                                // logged-in user as the admin; this notification
                                                // targets ShowMeInfoActivity, while the privilege
                                                // branch targets LoginActivity.
                                                Notification.NotifyToUser(mAdapter.getItem(position).getId(),strNotify,"0",ShowMeInfoActivity.class);
                                                showToast("同步部门成功");
                                            } else {
                                                showToast("同步部门失败");
                                            }
                                        }
                                    }
                            );
                        }
                    };
                    // Opens the selection popup backed by the department query, with selectedRun
                    // as its callback.
                    PopupSelectDlg.Popup(mContext,SQL_QUERY_DEPT,selectedRun,null);

                }
                if (view.getId()==R.id.modify_privilege_Prilayout){
                    PopupSelectDlg.OnSelectedRun selectedRun=new PopupSelectDlg.OnSelectedRun() {
                        @Override
                        public void run() {
                            this.getDlg().cancel();
                            final TextView tmpView=view.findViewById(R.id.modify_pri_PriConten);
                            final String strContent=this.getStrText();
                            ClientNetty.VehicleCommonQuery("update employee set privilege=" + this.getId() + " where id_emp="
                                            + mAdapter.getItem(position).getId(), new ClientNetty.CommonQueryResult() {
                                        @Override
                                        public void onResult(boolean rsp, JSONObject result) {
                                            if (rsp) {
                                                if (tmpView!=null){
                                                    tmpView.setText(strContent);
                                                }

                                                String strNotify="管理员 "+loginFragment.uname+" 变更了您的使用权限，请点击查看详情!";
                                                Notification.NotifyToUser(mAdapter.getItem(position).getId(),strNotify,"0",LoginActivity.class);
                                                showToast("同步权限成功");
                                            } else {
                                                showToast("同步权限失败");
                                            }
                                        }
                                    }
                            );
                        }
                    };
                    // Same popup, backed by the privilege query.
                    PopupSelectDlg.Popup(mContext,SQL_QUERY_PRIVILEGE,selectedRun,null);
                }
            }
        });
    }

    /**
     * Binds each EmployeeInfo to one row with its head image, name, phone, department and
     * privilege text. It also registers the two tappable areas so that their clicks reach the
     * child-click listener set in addAdapterListener.
     */
    private class ModifyPriInternalAdapter extends BaseQuickAdapter<EmployeeInfo, BaseViewHolder> {

        public ModifyPriInternalAdapter(int layoutResId, List<EmployeeInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, EmployeeInfo item) {
            ImageView imageView=helper.getView(R.id.modify_pri_imageHead);
            // Uses the bitmap the item already holds; otherwise the item downloads it into this
            // view.
            if (item.getHeadImg()==null) {
                item.downLoadImage(imageView);
            } else{
                imageView.setImageBitmap(item.getHeadImg());
            }
            helper.setText(R.id.modify_pri_nameContent,item.getName());
            helper.setText(R.id.modify_pri_phoneContent,item.getPhone());
            helper.setText(R.id.modify_pri_deptConten,item.getDept());
            helper.setText(R.id.modify_pri_PriConten,item.getPrivilege());
            helper.addOnClickListener(R.id.modify_privilege_dept_layout);//注册点击事件
            helper.addOnClickListener(R.id.modify_privilege_Prilayout);

        }
    }

    /**
     * Installs the search header and passes it titles and the two lookup queries as arguments; the
     * fragment reports its changes to mOnSearchChanged, which rewrites the helper's filter.
     */
    private void initSearchArea(){
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction transaction=fm.beginTransaction();
        SearchingHeadFragment fragment=new SearchingHeadFragment(mOnSearchChanged);
        Bundle bundle=new Bundle();
        bundle.putString("title1","权限");
        bundle.putString("title2","部门");
        bundle.putString("SQL1",SQL_QUERY_PRIVILEGE);
        bundle.putString("SQL2",SQL_QUERY_DEPT);
        fragment.setArguments(bundle);
        // replace swaps out any fragment already in the head container.
        transaction.replace(R.id.modify_privilege_head,fragment).commit();

    }



}
