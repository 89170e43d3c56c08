package com.renmedex.vehimanagement;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseInfoHelper<T> {
    protected ClientNetty.PageQueryManager mPageManager;
    protected BaseQuickAdapter<T, BaseViewHolder> mAdapter;
    protected String mSqlStatement = "";

    BaseInfoHelper() {
        initPageManager();
    }

    protected abstract void onReceiveDateFromServer(JSONObject jo) throws JSONException;

    /**
     * Creates mPageManager; called from the constructor.
     */
    protected abstract void initPageManager();

    public void addFilter(String sql) {
        if (sql == null)
            sql = "";
        if (mAdapter != null) {
            mAdapter.getData().clear();
            mAdapter.notifyDataSetChanged();
        }
        mPageManager.reset();
        mPageManager.setSQL(mSqlStatement + sql);
        getMoreFromServer();

    }

    /**
     * Sets the SQL statement used by the page manager.
     *
     * @param sql sql statement to page through.
     * @return current obj.
     */
    public BaseInfoHelper setSqlStatement(String sql) {
        mSqlStatement = sql;
        mPageManager.setSQL(sql);
        return this;
    }

    public String getSqlStatement() {
        return mSqlStatement;
    }

    /**
     * Sets the number of rows per page.
     *
     * @param pageSize to be query.
     * @return current obj.
     */
    public BaseInfoHelper setPageSize(int pageSize) {
        mPageManager.setPageSize(pageSize);
        return this;
    }

    /**
     * Sets the page to load.
     *
     * @param page to be load.
     * @return current obj.
     */
    public BaseInfoHelper setPage(int page) {
        mPageManager.setPage(page);
        return this;
    }

    /**
     * Binds the adapter that shows the loaded rows.
     *
     * @param adapter bind adapter.
     * @return current obj.
     */
    public BaseInfoHelper bindAdapter(BaseQuickAdapter<T, BaseViewHolder> adapter) {
        mAdapter = adapter;
        return this;
    }

    /**
     * Queries the next page and updates the adapter's load-more state with the result.
     *
     * @return current obj.
     */
    public BaseInfoHelper getMoreFromServer() {
        String sql = mPageManager.getNextPage();
        if (sql != null && !sql.isEmpty()) {
            ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
                @Override
                public void onResult(boolean state, JSONObject data) {
                    if (state) {
                        try {
                            onReceiveDateFromServer(data);
                            mAdapter.notifyDataSetChanged();
                            mAdapter.loadMoreComplete();
                        } catch (JSONException e) {/*ignore*/}
                    } else {
                        if (data == null)
                            mAdapter.loadMoreFail();
                        else
                            mAdapter.loadMoreEnd();
                    }
                }
            });
        }
        return this;
    }
}
