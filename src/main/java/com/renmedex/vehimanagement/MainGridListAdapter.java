/*
 * Supplies the tiles of one home-page grid, chosen by a category number and by the user's
 * privilege stored in shared preferences, and reports taps back through MainFragment's listener.
 * The constructor fills datas once with ResBlock entries, each an icon resource, a label and a
 * Function, and their order is the order the tiles appear in. onBindViewHolder copies one entry
 * into a recycled InternalHolder, including its Function, and the holder's touch listener
 * highlights the tile on touch-down and passes the holder's current Function to onItemClick when
 * the finger lifts. datas is filled only in the constructor, so a privilege change shows only in
 * adapters built afterwards.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

class MainGridListAdapter extends RecyclerView.Adapter<MainGridListAdapter.InternalHolder>{
    /**
     * Identifies the action behind a tile; MainFragment's listener switches on it, and statistics,
     * count and cost have no case there.
     */
    enum Function {
        Apply,
        MyApply,
        VehicleDetail,
        SefDriveOP,
        WaitDispatch,
        WaitOut,
        WaitBack,
        TaskList,
        VehicleInfo,
        TaskDriver,
        StandingBook,
        CheckBook,
        QueryBook,
        DriverReg,
        Privelege,
        SysSetting,
        statistics,
        count,
        cost,
        Shared_Task
    }

    /**
     * Filled only in the constructor; getItemCount and binding read it by position.
     */
    private List<ResBlock> datas = new LinkedList<ResBlock>();
    private MainFragment.OnItemClickLitener mClickLisLitener;
    private Context mContex;

    MainGridListAdapter(Context ctx, MainFragment.OnItemClickLitener lis, int Type)
    {
        mContex = ctx;
        mClickLisLitener = lis;
        // The privilege is compared case-insensitively against fixed role names; the default empty
        // string, or any value that is not one of them, matches no role and leaves the grid empty,
        // as does a category other than 0, 1 or 2.
        String privilege = mContex.getSharedPreferences("Appinfo",Context.MODE_PRIVATE).getString("privilege","");
        switch (Type)
        {
            case 0:
                // For example "UserSelf" yields five tiles in this order: Apply, MyApply,
                // VehicleDetail, SefDriveOP, Shared_Task, while "user" gets the same four without
                // SefDriveOP.
                if(privilege.compareToIgnoreCase("user") == 0 || privilege.compareToIgnoreCase("userself") == 0){
                    datas.add(new ResBlock(R.drawable.out_register, //用车申请
                            "用车申请", Function.Apply));
                    datas.add(new ResBlock(R.drawable.record, //用车记录
                            "用车记录", Function.MyApply));
                    datas.add(new ResBlock(R.drawable.vehicle_info, "车辆信息", Function.VehicleDetail));
                    if(privilege.compareToIgnoreCase("userself") == 0)
                        datas.add(new ResBlock(R.drawable.sefdrive, "自驾操作", Function.SefDriveOP));
                    datas.add(new ResBlock(R.drawable.sharing_car, "顺风车", Function.Shared_Task));
                }
                //调度员
                if (privilege.compareToIgnoreCase("dispatcher") == 0 || privilege.compareToIgnoreCase("admin") == 0) {
                    datas.add(new ResBlock(R.drawable.record,
                            "待派车", Function.WaitDispatch));

                    datas.add(new ResBlock(R.drawable.record,
                            "待出车", Function.WaitOut));

                    datas.add(new ResBlock(R.drawable.in_register,
                            "待收车", Function.WaitBack));

                    datas.add(new ResBlock(R.drawable.usevehicle,
                            "用车记录", Function.TaskList));

                    datas.add(new ResBlock(R.drawable.vehicle_info, "车辆清册", Function.VehicleInfo));

                    datas.add(new ResBlock(R.drawable.out_register, //用车申请
                            "用车申请", Function.Apply));
                    datas.add(new ResBlock(R.drawable.sharing_car, "顺风车", Function.Shared_Task));
                }
                //驾驶员
                if(privilege.compareToIgnoreCase("driver") == 0)
                {
                    datas.add(new ResBlock(R.drawable.record,
                            "待出车", Function.WaitOut));
                    datas.add(new ResBlock(R.drawable.in_register,
                            "待收车", Function.WaitBack));
                    datas.add(new ResBlock(R.drawable.usevehicle,
                            "出车记录", Function.TaskDriver));
                    datas.add(new ResBlock(R.drawable.vehicle_info, "车辆信息", Function.VehicleDetail));
                }
                break;
            case 1:
                //调度员 管理员
                if (privilege.compareToIgnoreCase("dispatcher") == 0 || privilege.compareToIgnoreCase("admin") == 0) {
                    datas.add(new ResBlock(R.drawable.standingbook, "台账记录", Function.StandingBook));
                    datas.add(new ResBlock(R.drawable.checkbook, "记录审核", Function.CheckBook));
                    datas.add(new ResBlock(R.drawable.querybook, "台账明细", Function.QueryBook));
                    datas.add(new ResBlock(R.drawable.driver, "驾驶员", Function.DriverReg));
                    datas.add(new ResBlock(R.drawable.privilege, "权限分配", Function.Privelege));
                    datas.add(new ResBlock(R.drawable.sys_setting, "系统设置", Function.SysSetting));
                }
                //登陆者为驾驶员
                if(privilege.compareToIgnoreCase("driver") == 0)
                {
                    datas.add(new ResBlock(R.drawable.standingbook, "台账记录", Function.StandingBook));
                    datas.add(new ResBlock(R.drawable.querybook, "台账明细", Function.QueryBook));
                }
                break;
            case 2:
                //调度员 管理员
                if (privilege.compareToIgnoreCase("dispatcher") == 0 || privilege.compareToIgnoreCase("admin") == 0) {
                    datas.add(new ResBlock(R.drawable.statistics, "概要总览", Function.statistics));
                    datas.add(new ResBlock(R.drawable.cost, "费用统计", Function.cost));
                    datas.add(new ResBlock(R.drawable.count, "用车统计", Function.count));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public InternalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContex).inflate(R.layout.main_grid_item,parent,false);
        return new InternalHolder(view);
    }

    @Override
    public void onBindViewHolder(InternalHolder holder, int position) {
        // Every field is rewritten on each bind, fuc included, because holders are reused for
        // other positions and the touch listener reads fuc at the moment of the event.
        holder.img.setImageResource(datas.get(position).imgID);
        holder.tView.setText(datas.get(position).strText);
        holder.fuc = datas.get(position).fuc;
    }

    /**
     * Caches the child views and the bound Function; view is kept so onItemClick receives the
     * whole tile.
     */
    class InternalHolder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView tView;
        View view;
        Function fuc;
        InternalHolder(View v) {
            super(v);
            img = (ImageView) v.findViewById(R.id.main_grid_item_image);
            tView = (TextView) v.findViewById(R.id.main_grid_item_text);
            view = v;
            // One listener per holder, created once; it reads the holder's fields on each event
            // instead of copying them, so rebinding needs no new listener.
            v.setOnTouchListener(new InternalTouchListener(this));
        }
    }

    class InternalTouchListener implements View.OnTouchListener
    {
        private InternalHolder mHolder;
        InternalTouchListener(InternalHolder holder)
        {
            mHolder = holder;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Shows the press on touch-down and navigates when the finger lifts, so a press that a
            // scroll takes over (ACTION_CANCEL) navigates nowhere. Returning true consumes the gesture,
            // so the item's own click and long-click handling never run, and onItemLongClick is never
            // called from here.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                onChangeState(mHolder.img,mHolder.tView,true);
                // new Handler() binds to the looper of the thread delivering the touch, the UI
                // thread, so the reset runs there 300 ms later whether or not the finger has
                // lifted; a press held longer loses its highlight while still down.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onChangeState(mHolder.img,mHolder.tView,false);
                    }
                },300);
                // Returning true for ACTION_DOWN is what makes the view receive the later
                // ACTION_UP of the same gesture.
                return true;
            }
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                // Runs for each lift that reaches this view, with the Function bound to the holder
                // at that moment.
                mClickLisLitener.onItemClick(mHolder.view, mHolder.fuc);
                return true;
            }
            // Moves and other actions are left unhandled.
            return false;
        }

        /**
         * Switches the press highlight on or off for the icon and label together.
         */
        private void onChangeState(ImageView img,TextView txt, boolean enable)
        {
            int color;
            float scale;
            if(enable)
            {
                // Pressed: the icon is tinted opaque red and both views are drawn at 1.5 times
                // their size.
                color = Color.argb(255,255,0,0);
                scale = 1.5f;
            }
            else
            {
                // Released: an alpha of 0 makes the tint fully transparent, so under
                // setColorFilter's default SRC_ATOP mode the icon shows its own colours again, and
                // the scale returns to 1.
                color = Color.argb(0,255,255,255);
                scale = 1.0f;
            }
            img.setColorFilter(color);
            img.setScaleX(scale);
            img.setScaleY(scale);
            txt.setScaleX(scale);
            txt.setScaleY(scale);
        }
    }

    /**
     * One entry per tile, holding the drawable id, label and Function that binding copies into a
     * holder; its fields are set only in this constructor.
     */
    class ResBlock
    {
        int imgID;
        String strText;
        Function fuc;
        ResBlock(int id, String name, Function fuc)
        {
            imgID = id;
            strText = name;
            this.fuc = fuc;
        }

    }
}
