/*
 * Shows a single record as a vertical list of label and value rows, one per column of a server
 * query. The query runs on construction and again on flushData. Its reply supplies column names
 * under "field" and the first row under "row0", both keyed by position as "0", "1" and so on.
 * Columns whose name contains 照片 (photo) render as an image row fetched from the server, and all
 * others as text. After each successful load, the RecordBehavior receives the activity's button
 * area and the row data so it can set up its buttons.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

class DetailsInternalAdapter extends RecyclerView.Adapter<DetailsInternalAdapter.InterlnalHolder> {
    /**
     * type decides which views exist: type 0 fills tv1 and tv2, any other type fills label and
     * imageView, so binding must use the matching pair.
     */
    class InterlnalHolder extends RecyclerView.ViewHolder{
        TextView tv1;
        TextView tv2;
        TextView label;
        ImageView imageView;
        int type;
        public InterlnalHolder(View itemView,int type) {
            super(itemView);
            this.type=type;
            if (type==0){
                tv1=(TextView)itemView.findViewById(R.id.recycleview_text1);
                tv2=(TextView)itemView.findViewById(R.id.recycleview_text2);
            }
            else{
                label=(TextView)itemView.findViewById(R.id.detail_label);
                imageView=(ImageView)itemView.findViewById(R.id.detail_image);


            }
        }
    }
    private Context mContext;
    private String strSQL;
    private RecordBehavior mBehavior;
    /**
     * Both start empty, so the list has no rows until the query returns.
     */
    private JSONObject objFields=new JSONObject();
    private JSONObject objDatas=new JSONObject();
    DetailsInternalAdapter(Context context,String sql,RecordBehavior behavior){
        mContext=context;
        strSQL=sql;
        getDatasFromServer(sql);
        mBehavior=behavior;
    }

    public JSONObject getObjDatas() {
        return objDatas;
    }

    /**
     * Clears both objects and notifies first, which empties the list, then reruns the query saved
     * in the constructor.
     */
    void flushData(){
        objDatas=new JSONObject();
        objFields=new JSONObject();
        notifyDataSetChanged();
        getDatasFromServer(strSQL);
    }
    /**
     * Rewrites values shaped like yyyy-MM-ddTHH:mm:ss.SSS to yyyy-MM-dd HH:mm:ss by swapping the T
     * for a space and keeping the first 19 characters. It walks keys "0" up to length-1, so a gap
     * in the keys throws, the exception is printed, and the pass ends early.
     */
    public void FilteringData(JSONObject object){
        try {
            for (int i=0;i<object.length();i++){
                if (object.getString(""+i).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}")){
                    String dateTime=object.getString(""+i).replace("T"," ");
                    object.put(""+i,dateTime.substring(0,19));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void getDatasFromServer(String sql){
        Log.e("test",sql);
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean result, JSONObject value) {
                if (result){
                    try {
                        // Only the first row is kept, and timestamps are tidied before notifying
                        // so rows never bind the raw form. mContext must be an Activity whose
                        // layout has show_record_BtnArea; a failed query changes nothing.
                        objDatas = value.getJSONObject("row0");
                        objFields=value.getJSONObject("field");
                        FilteringData(objDatas);
                        notifyDataSetChanged();
                        mBehavior.queryOperateButton((LinearLayout)((Activity)mContext).
                                findViewById(R.id.show_record_BtnArea),objDatas);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        int type=0;
        try {
            String fieldName=objFields.getString(""+position);
            if (fieldName.contains("照片"))
                type=1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return type;
    }

    @Override
    public InterlnalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType==0) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.details_recycleview_item, parent, false);
            return new InterlnalHolder(view, viewType);
        }
        else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.details_recycleview_image, parent, false);
            return new InterlnalHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(final InterlnalHolder holder, int position) {
        if (holder.type==0){
            try {
                String field= objFields.getString(""+position);
                holder.tv1.setText(field);
                String data=objDatas.getString(""+position);
                holder.tv2.setText(data);
                // Phone numbers in the value become tappable links that can be dialled.
                holder.tv2.setAutoLinkMask(Linkify.PHONE_NUMBERS); //支持整个号码拨打
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            try {
                String field=objFields.getString(""+position);
                holder.label.setText(field);
                String imgName=objDatas.getString(""+position);
                // Each bind starts a new download for the row's image name.
                UpdateImageControl(imgName,holder.imageView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return objFields.length();
    }

    /**\brief 更新ImageView控件，显示指定名称的图片
     *
     * @param imgName 图片on Server
     * @param imageView ImageView控件
     */
    private void UpdateImageControl(final String imgName, final ImageView imageView){
        JSonTransmitImage.GetImageFromServer(imgName, new JSonTransmitImage.onDownImageResult() {
            @Override
            public void downResult(boolean result, final Bitmap bitmap) {
                // On success the bitmap is shown, and a tap passes it to ImagePreviewActivity
                // through its static setter before starting that activity; a failed download
                // leaves the image view unchanged.
                if (result){
                    imageView.setImageBitmap(bitmap);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImagePreviewActivity.setBitmap(bitmap);
                            Intent intent=new Intent();
                            intent.setClass(mContext,ImagePreviewActivity.class);
                            mContext.startActivity(intent);
                        }
                    });
                }
            }

        });
    }
}
