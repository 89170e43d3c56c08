/*
 * A RecyclerView adapter that lists vehicle records in either a one-line or a card layout, chosen
 * by the style value held in mStyle. flushAdapter hands an empty list to
 * VehicleInfo.queryInfoFromServer and, in the Runnable it passes along, installs that list and
 * asks the RecyclerView to redraw. onCreateViewHolder inflates the layout for the current style,
 * and MyViewHolder looks up the matching view ids. onBindViewHolder fills those views from one
 * VehicleInfo and sends row taps to the OnItemSelected callback given to the constructor.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

// 显示车辆信息列表的内部适配器
class VehicleInfoInternalAdapter extends RecyclerView.Adapter<VehicleInfoInternalAdapter.MyViewHolder> {
    // 列表项点击事件
    public interface OnItemSelected {
        /**
         * Receives the VehicleInfo that was bound to the tapped row.
         */
        void itemSelect(VehicleInfo rpi);
    }

    private OnItemSelected mOnSelect;
    private Context mContext;
    private VehicleInfoActivity.style mStyle;
    /**
     * flushAdapter replaces this whole list instead of changing it in place, and getItemCount and
     * onBindViewHolder both read it.
     */
    ArrayList<VehicleInfo> mList=new ArrayList<VehicleInfo>();


    VehicleInfoInternalAdapter(Context context, VehicleInfoActivity.style _style, OnItemSelected _onSelect) {
        mContext = context;
        mStyle=_style;
        mOnSelect = _onSelect;
    }

    /**
     * A null filter becomes an empty string, and it is passed as the last argument of the server
     * query.
     */
    void flushAdapter(String info) {
        Log.e("test","begin flush");
        if (info == null) {
            info = "";
        }
        // The query gets a new list, and mList is only reassigned inside the callback, so the rows
        // on screen stay as they are until that Runnable runs.
        final ArrayList<VehicleInfo> tempList = new ArrayList<VehicleInfo>();
        VehicleInfo.queryInfoFromServer(mContext, tempList, new Runnable() {
            @Override
            public void run() {
                mList = tempList;
                // Without this call the RecyclerView would keep the old item count and the old
                // bound rows after the list swap.
                notifyDataSetChanged();
            }
        }, info);
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout mRoot;
        private TextView tvLisence,tvState,tvTask,tvInsure,tvMaintain,tvAudit,tvKM;

        /**
         * The style must match the layout inflated for itemView; otherwise findViewById looks for
         * ids from the other layout and returns null.
         */
        public MyViewHolder(View itemView, VehicleInfoActivity.style _style) {
            super(itemView);
            if(_style== VehicleInfoActivity.style.Line){
                mRoot=itemView.findViewById(R.id.vehicle_info_line_root);
                tvLisence=itemView.findViewById(R.id.vehicle_info_line_license);
                tvState=itemView.findViewById(R.id.vehicle_info_line_state);
                tvTask=itemView.findViewById(R.id.vehicle_info_line_task);
                tvInsure=itemView.findViewById(R.id.vehicle_info_line_insure);
                tvMaintain=itemView.findViewById(R.id.vehicle_info_line_maintain);
                tvAudit=itemView.findViewById(R.id.vehicle_info_line_audit);
                tvKM=itemView.findViewById(R.id.vehicle_info_line_km);
            }else{
                mRoot=itemView.findViewById(R.id.vehicle_info_card_root);
                tvLisence=itemView.findViewById(R.id.vehicle_info_card_license);
                tvState=itemView.findViewById(R.id.vehicle_info_card_state);
                tvTask=itemView.findViewById(R.id.vehicle_info_card_task);
                tvInsure=itemView.findViewById(R.id.vehicle_info_card_insure);
                tvMaintain=itemView.findViewById(R.id.vehicle_info_card_maintain);
                tvAudit=itemView.findViewById(R.id.vehicle_info_card_audit);
                tvKM=itemView.findViewById(R.id.vehicle_info_card_km);
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same mStyle picks the layout and goes to the holder, so the layout and the id lookup
        // always agree.
        if (mStyle== VehicleInfoActivity.style.Line) {
            return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.vehicle_info_line, parent, false),mStyle);
        } else {
            return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.vehicle_info_card, parent, false),mStyle);
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Guards against a position past the end of the current list; such a holder is left as it
        // was.
        if(position>=mList.size()) return;

        final VehicleInfo info=mList.get(position);
        holder.tvLisence.setText(info.getStrLicence());
        holder.tvState.setText(info.getStrState());

        // An empty label is shown in green (#7ED7AE) and a non-empty one in red; the text is set
        // in both cases, so an empty label leaves the field blank.
        if(info.strStateLabel.isEmpty()){
            holder.tvTask.setTextColor(Color.parseColor("#7ED7AE"));
            holder.tvTask.setText(info.strStateLabel);
        }else{
            holder.tvTask.setTextColor(Color.RED);
            holder.tvTask.setText(info.strStateLabel);
        }

        // An empty value or the placeholder "1900-01-01" both count as not filled in; any other
        // value is appended after the label as it is. The next two blocks follow the same rule.
        if(info.getStrInsure().isEmpty()||info.getStrInsure().compareTo("1900-01-01")==0){
            holder.tvInsure.setText("保险到期:未填写");
        }else{
            holder.tvInsure.setText("保险到期:"+info.getStrInsure());
        }
        if(info.getStrMaintain().isEmpty()||info.getStrMaintain().compareTo("1900-01-01")==0){
            holder.tvMaintain.setText("保养到期:未填写");
        }else{
            holder.tvMaintain.setText("保养到期:"+info.getStrMaintain());
        }
        if(info.getStrAudit().isEmpty()||info.getStrAudit().compareTo("1900-01-01")==0){
            holder.tvAudit.setText("年审到期:未填写");
        }else{
            holder.tvAudit.setText("年审到期:"+info.getStrAudit());
        }
        // Mileage has no placeholder check; an empty value shows only the label.
        if(info.getStrKM().isEmpty()){
            holder.tvKM.setText("当前里程:");
        }else{
            holder.tvKM.setText("当前里程:"+info.getStrKM());

        }

        // A new listener is set on each bind and replaces the one a recycled holder had, so a tap
        // reports the item captured in this bind.
        holder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnSelect.itemSelect(info);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * setStyle only changes the field, and onCreateViewHolder reads it when it builds later
     * holders.
     */
    public VehicleInfoActivity.style getStyle() {
        return mStyle;
    }

    public void setStyle(VehicleInfoActivity.style _style) {
        this.mStyle = _style;
    }
}
