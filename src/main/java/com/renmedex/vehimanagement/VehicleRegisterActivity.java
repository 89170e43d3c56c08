/*
 * Drives one screen for adding, viewing or editing a vehicle record, chosen by the int "type"
 * extra that holds a ViewType ordinal. onCreate picks the mode and the VehicleInfo, then
 * updateRecycleView builds three ListItemAdapter pages, which CustomPagerAdapter and infoFragment
 * show in a ViewPager. In Add and Edit, row changes come back through mListener into mVehicleInfo,
 * and the save button validates the record with checkInputValue, sends it as JSON on a ClientNetty
 * thread and then leaves through onRegBack. In Show, the edit icon opens a second copy of this
 * activity in Edit mode. On return, onActivityResult reloads the record from the server and
 * rewrites the rows of the shared adapters list in place by position.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleRegisterActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate. It is the context for adapters, toasts and the edit
     * intent, and the save callback casts it back to the activity.
     */
    public Context mContext;
    /**
     * Stays null unless onCreate matches the "type" extra. onRegBack sets a result only for Add
     * and Edit, so a Show screen finishes with the default result.
     */
    private ViewType mType;
    /**
     * The record on screen. In Add it starts as a new VehicleInfo; in Show and Edit it is the
     * serialized "info" extra. mListener writes each changed row into it.
     */
    private VehicleInfo mVehicleInfo;
    /**
     * The licence the record had when Edit mode opened. It stays empty in Add and Show, and saving
     * sends it as "orign" beside the current licence.
     */
    private String orignLisence = "";

    /**
     * The ordinal travels as the "type" extra, so onCreate and onEditImageClicked depend on the
     * order Add, Show, Edit being 0, 1, 2.
     */
    public enum ViewType{
        Add,
        Show,
        Edit
    }

    /**
     * Each input row is built with one of these ordinals as its id, and mListener maps the id back
     * with values()[id]. The order of the constants is therefore the mapping, and inserting or
     * moving one changes which field a row writes.
     */
    public enum ItemType{
        Licence,
        Type,
        State,
        Dept,
        BuyTime,
        BuyPrice,
        Deprecition,
        KM,
        Seat,
        Asset,
        Insure,Insure_cycle,
        Audit,Audit_cycle,
        Maintain,Maintain_cycle,Maintain_KM,
        Frame_code,Engine_code,
        Desc
    }

    /**
     * One adapter per pager page, in page order: 0 basic info, 1 insurance and maintenance, 2
     * other. onActivityResult and infoFragment look pages up by this index.
     */
    private ArrayList<ListItemAdapter> adapters = new ArrayList<>();
    /**
     * Copies a row's new display value into the matching VehicleInfo field. The dataId argument is
     * not stored.
     */
    private ListItemAdapter.OnItemChangeListener mListener = new ListItemAdapter.OnItemChangeListener() {
        @Override
        public void onChanged(int itemId,String value, String dataId) {
            // itemId must be a valid ItemType ordinal, or values()[itemId] throws. For example,
            // the seat row is built with Seat.ordinal(), which is 8, so a change on that row
            // reaches setStrSeat.
            ItemType itemType = ItemType.values()[itemId];
            switch (itemType){
                case Licence:{
                    mVehicleInfo.setStrLicence(value);
                    break;
                }
                case Type:{
                    mVehicleInfo.setStrType(value);
                    break;
                }
                case State:{
                    mVehicleInfo.setStrState(value);
                    break;
                }
                case Dept:{
                    mVehicleInfo.setStrDept(value);
                    break;
                }
                case BuyTime:{
                    mVehicleInfo.setStrBuyTime(value);
                    break;
                }
                case BuyPrice:{
                    mVehicleInfo.setStrBuyPrice(value);
                    break;
                }
                case Deprecition:{
                    mVehicleInfo.setStrDeprecition(value);
                    break;
                }
                case KM:{
                    mVehicleInfo.setStrKM(value);
                    break;
                }
                case Seat:{
                    mVehicleInfo.setStrSeat(value);
                    break;
                }
                case Asset:{
                    mVehicleInfo.setStrAsset(value);
                    break;
                }
                case Insure:{
                    mVehicleInfo.setStrInsure(value);
                    break;
                }
                case Insure_cycle:{
                    mVehicleInfo.setStrInsure_cycle(value);
                    break;
                }
                case Audit:{
                    mVehicleInfo.setStrAudit(value);
                    break;
                }
                case Audit_cycle:{
                    mVehicleInfo.setStrAudit_cycle(value);
                    break;
                }
                case Maintain:{
                    mVehicleInfo.setStrMaintain(value);
                    break;
                }
                case Maintain_cycle:{
                    mVehicleInfo.setStrMaintain_cycle(value);
                    break;
                }
                case Maintain_KM:{
                    mVehicleInfo.setStrMaintain_KM(value);
                    break;
                }
                case Frame_code:{
                    mVehicleInfo.setStrFrame_code(value);
                    break;
                }
                case Engine_code:{
                    mVehicleInfo.setStrEngine_code(value);
                    break;
                }
                case Desc:{
                    mVehicleInfo.setStrDesc(value);
                    break;
                }
            }
        }
    };

    // Clears placeholder dates coming from the server
    private void filteringTile(VehicleInfo lInfo) {
        // Runs before the rows are built in Show and Edit, so the cleared dates appear blank. In
        // Edit they are saved back empty unless the user picks a date. compareTo(...) == 0 matches
        // only the exact text, so a value such as "1900-01-01 00:00:00" is left unchanged.
        if(lInfo.getStrInsure().compareTo("1900-01-01") == 0)
            lInfo.setStrInsure("");
        if(lInfo.getStrMaintain().compareTo("1900-01-01") == 0)
            lInfo.setStrMaintain("");
        if(lInfo.getStrAudit().compareTo("1900-01-01") == 0)
            lInfo.setStrAudit("");
    }

    /**
     * Checks the required fields in form order and stops at the first problem with one long toast,
     * so each save attempt reports one message. The fields checked are exactly the rows built with
     * true as the third InputItem argument. KM, asset, the dates and the codes may be empty.
     */
    private boolean checkInputValue() {
        if(mVehicleInfo.getStrLicence().isEmpty()){
            showToast("车牌号不能为空！");
            return false;
        }
        // matches() must cover the whole string, so the licence must be exactly seven characters.
        // These are one character from the listed set or A-Z, one uppercase letter, four uppercase
        // letters or digits, and one uppercase letter, digit or listed suffix character. For
        // example "AB12345" passes, "ab12345" fails on lowercase and "AB1234" fails on length.
        if(!mVehicleInfo.getStrLicence().matches("^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领A-Z]{1}[A-Z]{1}[A-Z0-9]{4}[A-Z0-9挂学警港澳]{1}")){
            showToast("车牌号不合法，请仔细检查是否输入有误");
            return false;
        }

        if(mVehicleInfo.getStrType().isEmpty()){
            showToast("请选择车辆类型！");
            return false;
        }

        if(mVehicleInfo.getStrState().isEmpty()){
            showToast("请选择车辆现在的状态！");
            return false;
        }

        if(mVehicleInfo.getStrDept().isEmpty()){
            showToast("请选择车辆所属部门！");
            return false;
        }

        if(mVehicleInfo.getStrBuyTime().isEmpty()){
            showToast("请选择购车日期！");
            return false;
        }

        if(mVehicleInfo.getStrBuyPrice().isEmpty()){
            showToast("请选择购车金额！");
            return false;
        }

        if(mVehicleInfo.getStrDeprecition().isEmpty()){
            showToast("请选择车辆折旧年限！");
            return false;
        }

        if(mVehicleInfo.getStrSeat().isEmpty()){
            showToast("请输入车辆座位数！");
            return false;
        }
        return true;
    }

    /**
     * Uses mContext, so it only works after onCreate has set that field.
     */
    public void showToast(String str){
        Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_register);

        mContext = this;
        // getExtras() has to be non-null, so the caller must put at least one extra. If "type"
        // itself is absent, getInt returns 0, which is Add. The three ifs test the same value, so
        // exactly one branch runs for 0, 1 or 2.
        if(getIntent().getExtras().getInt("type") == ViewType.Add.ordinal()){
            mType = ViewType.Add;
            mVehicleInfo = new VehicleInfo();
            ((ImageView)findViewById(R.id.vehicle_reg_editImage)).setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.vehicle_reg_deleteImage)).setVisibility(View.INVISIBLE);

        }
        // Show hides the save button but leaves the edit and delete icons visible, which is the
        // only mode that keeps them.
        if(getIntent().getExtras().getInt("type") == ViewType.Show.ordinal()){
            mType = ViewType.Show;
            ((TextView)findViewById(R.id.vehicle_register_title)).setText("车辆详情");
            ((Button)findViewById(R.id.btn_vehicle_register)).setVisibility(View.INVISIBLE);

            mVehicleInfo = (VehicleInfo)getIntent().getSerializableExtra("info");
            filteringTile(mVehicleInfo);
        }
        if(getIntent().getExtras().getInt("type") == ViewType.Edit.ordinal()){
            mType = ViewType.Edit;
            mVehicleInfo = new VehicleInfo();
            ((ImageView)findViewById(R.id.vehicle_reg_editImage)).setVisibility(View.INVISIBLE);
            ((ImageView)findViewById(R.id.vehicle_reg_deleteImage)).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.vehicle_register_title)).setText("修改车辆");

            mVehicleInfo = (VehicleInfo)getIntent().getSerializableExtra("info");
            filteringTile(mVehicleInfo);

            // Taken after filteringTile and before any row edit, so it keeps the licence as loaded
            // even if the user later changes the licence row.
            orignLisence = mVehicleInfo.getStrLicence();
        }

        // An ordinal outside 0..2 throws here, because values() has only three entries.
        updateRecycleView(ViewType.values()[getIntent().getExtras().getInt("type")]);
    }

    /**
     * Builds the page adapters for the mode into adapters, then attaches them to the pager. Add
     * and Edit use input rows whose ids feed mListener. Show uses read-only rows with id -1,
     * except the remark row. The fifth InputItem argument depends on the row kind: an input kind
     * ("text", "num", "deci") for Edit rows, a query selecting a name and an id for Select rows,
     * the shown value for Show rows, the text for Comment rows and "30" for Divider rows.
     */
    private void updateRecycleView(ViewType type){
        if(type == ViewType.Add) {
            // Every page adapter gets the same listener, so a change on any page updates the one
            // mVehicleInfo.
            ListItemAdapter adapter = new ListItemAdapter(mContext, R.layout.list_item, "基本信息", mListener, new GetImageHelper(false));
            adapter.add(new InputItem(InputItem.ItemType.Edit, "车牌号", true, null, "text", ItemType.Licence.ordinal()));
            adapter.add(new InputItem(InputItem.ItemType.Select, "车辆类型", true, null, "select name,id_vehi_type from vehicle_type where del=0", ItemType.Type.ordinal()));
            adapter.add(new InputItem(InputItem.ItemType.Select, "车辆状态", true, null, "select name,id_vehi_state from vehicle_state where del=0", ItemType.State.ordinal()));
            adapter.add(new InputItem(InputItem.ItemType.Select, "所属部门", true, null, "select name,id_dept from department where del=0", ItemType.Dept.ordinal()));
            adapter.add(new InputItem(InputItem.ItemType.Time, "购车时间", true, null, null, ItemType.BuyTime.ordinal()));
            adapter.add(new InputItem(InputItem.ItemType.Edit, "购车价格", true, "元", "deci", ItemType.BuyPrice.ordinal()));
            adapter.add(new InputItem(InputItem.ItemType.Edit, "折旧年限", true, "年", "num", ItemType.Deprecition.ordinal()));
            adapter.add(new InputItem(InputItem.ItemType.Edit, "座位数", true, "座", "num", ItemType.Seat.ordinal()));
            adapter.add(new InputItem(InputItem.ItemType.Edit, "资产编号", false, null, "num", ItemType.Asset.ordinal()));

            adapters.add(adapter);
        }

        // Pages 1 and 2 for Add are built in a second block with the same test, after page 0 has
        // been added, which keeps the page order 0, 1, 2.
        if (type == ViewType.Add){
            ListItemAdapter adapter1 = new ListItemAdapter(mContext, R.layout.list_item, "保养保险", mListener, new GetImageHelper(false));
            adapter1.add(new InputItem(InputItem.ItemType.Edit, "保险周期", false, "月", "num",ItemType.Insure_cycle.ordinal()));
            adapter1.add(new InputItem(InputItem.ItemType.Edit, "年审周期", false, "月", "num",ItemType.Audit_cycle.ordinal()));
            adapter1.add(new InputItem(InputItem.ItemType.Edit, "保养周期", false, "月", "num",ItemType.Maintain_cycle.ordinal()));
            adapter1.add(new InputItem(InputItem.ItemType.Edit, "保养路程周期", false, "公里", "num",ItemType.Maintain_KM.ordinal()));
            adapter1.add(new InputItem(InputItem.ItemType.Divider, null, false, null, "30",-1));

            adapter1.add(new InputItem(InputItem.ItemType.Time, "下次保险时间", false, null, null, ItemType.Insure.ordinal()));
            adapter1.add(new InputItem(InputItem.ItemType.Time, "下次年审时间", false, null, null, ItemType.Audit.ordinal()));
            adapter1.add(new InputItem(InputItem.ItemType.Time, "下次保养时间", false, null, null, ItemType.Maintain.ordinal()));
            adapter1.add(new InputItem(InputItem.ItemType.Comment, null, false, null, "说明：完整填完上面信息后，系统会自动在 保险/年审/保养 时间到期前自动推送消息给管理员",-1));

            adapters.add(adapter1);

            ListItemAdapter adapter2 = new ListItemAdapter(mContext, R.layout.list_item, "其他信息", mListener, new GetImageHelper(false));
            adapter2.add(new InputItem(InputItem.ItemType.Edit, "车架号", false, null, "num", ItemType.Frame_code.ordinal()));
            adapter2.add(new InputItem(InputItem.ItemType.Edit, "发动机号", false, null, "num", ItemType.Engine_code.ordinal()));
            adapter2.add(new InputItem(InputItem.ItemType.Comment, null, false, null, "正确完整的输入车架号与发动机号（多输入仅取后六位），开启车辆违章查询功能，并可设定自动查询周期（如每隔一周自动查询一次），如有新发生的违章，系统会自动推送消息给管理员。", -1));
            adapter2.add(new InputItem(InputItem.ItemType.Edit, "公里数", false, null,"num", ItemType.KM.ordinal()));
            adapter2.add(new InputItem(InputItem.ItemType.Divider, null, false, null, "30",-1));
            adapter2.add(new InputItem(InputItem.ItemType.Remark, "备注", false, null, "", ItemType.Desc.ordinal()));
            adapters.add(adapter2);
        }


        if(type == ViewType.Show) {
            ListItemAdapter adapter = new ListItemAdapter(mContext, R.layout.list_item, "基本信息", mListener, new GetImageHelper(false));
            // Show rows carry the value itself and id -1, so they are not tied to any ItemType.
            adapter.add(new InputItem(InputItem.ItemType.Show, "车牌号", true, null, mVehicleInfo.getStrLicence(), -1));
            adapter.add(new InputItem(InputItem.ItemType.Show, "车辆类型", true, null, mVehicleInfo.getStrType(), -1));
            adapter.add(new InputItem(InputItem.ItemType.Show, "车辆状态", true, null, mVehicleInfo.getStrState(), -1));
            adapter.add(new InputItem(InputItem.ItemType.Show, "所属部门", true, null, mVehicleInfo.getStrDept(), -1));
            adapter.add(new InputItem(InputItem.ItemType.Show, "购车时间", true, null, mVehicleInfo.getStrBuyTime(), -1));
            adapter.add(new InputItem(InputItem.ItemType.Show, "购车价格", true, "元", mVehicleInfo.getStrBuyPrice(), -1));
            adapter.add(new InputItem(InputItem.ItemType.Show, "折旧年限", true, "年", mVehicleInfo.getStrDeprecition(), -1));
            adapter.add(new InputItem(InputItem.ItemType.Show, "座位数", true, "座", mVehicleInfo.getStrSeat(), -1));
            adapter.add(new InputItem(InputItem.ItemType.Show, "资产编号", false, null, mVehicleInfo.getStrAsset(), -1));

            adapters.add(adapter);

            ListItemAdapter adapter1 = new ListItemAdapter(mContext, R.layout.list_item, "保养保险", mListener, new GetImageHelper(false));
            adapter1.add(new InputItem(InputItem.ItemType.Show, "保险周期", false, "月", mVehicleInfo.getStrInsure_cycle(),-1));
            adapter1.add(new InputItem(InputItem.ItemType.Show, "年审周期", false, "月", mVehicleInfo.getStrAudit_cycle(),-1));
            adapter1.add(new InputItem(InputItem.ItemType.Show, "保养周期", false, "月", mVehicleInfo.getStrMaintain_cycle(),-1));
            adapter1.add(new InputItem(InputItem.ItemType.Show, "保养路程周期", false, "公里", mVehicleInfo.getStrMaintain_KM(),-1));
            // The divider at position 4 puts the three next-date rows at positions 5, 6 and 7,
            // which are the positions onActivityResult rewrites. A row added above them shifts
            // those indices.
            adapter1.add(new InputItem(InputItem.ItemType.Divider, null, false, null, "30",-1));

            adapter1.add(new InputItem(InputItem.ItemType.Show, "下次保险时间", false, null, mVehicleInfo.getStrInsure(),-1));
            adapter1.add(new InputItem(InputItem.ItemType.Show, "下次年审时间", false, null, mVehicleInfo.getStrAudit(),-1));
            adapter1.add(new InputItem(InputItem.ItemType.Show, "下次保养时间", false, null, mVehicleInfo.getStrMaintain(),-1));
            adapter1.add(new InputItem(InputItem.ItemType.Comment, null, false, null, "说明：完整填完上面信息后，系统会自动在 保险/年审/保养 时间到期前自动推送消息给管理员",-1));

            adapters.add(adapter1);

            ListItemAdapter adapter2 = new ListItemAdapter(mContext, R.layout.list_item, "其他信息", mListener, new GetImageHelper(false));
            adapter2.add(new InputItem(InputItem.ItemType.Show, "车架号", false, null, mVehicleInfo.getStrFrame_code(),-1));
            adapter2.add(new InputItem(InputItem.ItemType.Show, "发动机号", false, null, mVehicleInfo.getStrEngine_code(),-1));
            adapter2.add(new InputItem(InputItem.ItemType.Comment, null, false, null, "正确完整的输入车架号与发动机号（多输入仅取后六位），开启车辆违章查询功能，并可设定自动查询周期（如每隔一周自动查询一次），如有新发生的违章，系统会自动推送消息给管理员。", -1));
            // onActivityResult rewrites positions 0, 1, 3 and 5 of this page and skips the comment
            // at 2 and the divider at 4.
            adapter2.add(new InputItem(InputItem.ItemType.Show, "公里数", false,null, mVehicleInfo.getStrKM(),-1));
            adapter2.add(new InputItem(InputItem.ItemType.Divider, null, false, null, "30",-1));
            // The remark row gets an empty fifth argument and the description as the seventh, the
            // same shape as in Edit. It keeps Desc's ordinal as its id.
            adapter2.add(new InputItem(InputItem.ItemType.Remark, "备注", false, null, "", ItemType.Desc.ordinal(), mVehicleInfo.getStrDesc()));
            adapters.add(adapter2);
        }

        if(type == ViewType.Edit){
            ListItemAdapter adapter = new ListItemAdapter(mContext, R.layout.list_item,"基本信息",mListener,new GetImageHelper(false));
            // Edit rows pass the stored value as a seventh argument. mVehicleInfo already holds
            // the same values, so a row the user never touches is saved unchanged.
            adapter.add(new InputItem(InputItem.ItemType.Edit , "车牌号", true, null, "text",ItemType.Licence.ordinal(),mVehicleInfo.getStrLicence()));
            adapter.add(new InputItem(InputItem.ItemType.Select, "车辆类型",true, null, "select name,id_vehi_type from vehicle_type where del=0",ItemType.Type.ordinal(),mVehicleInfo.getStrType()));
            adapter.add(new InputItem(InputItem.ItemType.Select, "车辆状态",true, null, "select name,id_vehi_state from vehicle_state where del=0",ItemType.State.ordinal(),mVehicleInfo.getStrState()));
            adapter.add(new InputItem(InputItem.ItemType.Select, "所属部门",true, null, "select name,id_dept from department where del=0",ItemType.Dept.ordinal(),mVehicleInfo.getStrDept()));
            adapter.add(new InputItem(InputItem.ItemType.Time , "购车时间",true, null,null,ItemType.BuyTime.ordinal(),mVehicleInfo.getStrBuyTime()));
            adapter.add(new InputItem(InputItem.ItemType.Edit , "购车价格",true, "元","deci",ItemType.BuyPrice.ordinal(),mVehicleInfo.getStrBuyPrice()));
            adapter.add(new InputItem(InputItem.ItemType.Edit , "折旧年限",true, "年","num",ItemType.Deprecition.ordinal(),mVehicleInfo.getStrDeprecition()));
            adapter.add(new InputItem(InputItem.ItemType.Edit , "座位数",true, "座","num",ItemType.Seat.ordinal(),mVehicleInfo.getStrSeat()));
            adapter.add(new InputItem(InputItem.ItemType.Edit , "资产编号",false, null,"num",ItemType.Asset.ordinal(),mVehicleInfo.getStrAsset()));

            adapters.add(adapter);

            ListItemAdapter adapter1 = new ListItemAdapter(mContext, R.layout.list_item, "保养保险", mListener, new GetImageHelper(false));
            adapter1.add(new InputItem(InputItem.ItemType.Edit , "保险周期", false, "月","num",ItemType.Insure_cycle.ordinal(),mVehicleInfo.getStrInsure_cycle()));
            adapter1.add(new InputItem(InputItem.ItemType.Edit , "年审周期", false, "月","num",ItemType.Audit_cycle.ordinal(),mVehicleInfo.getStrAudit_cycle()));
            adapter1.add(new InputItem(InputItem.ItemType.Edit , "保养周期", false, "月","num",ItemType.Maintain_cycle.ordinal(),mVehicleInfo.getStrMaintain_cycle()));
            adapter1.add(new InputItem(InputItem.ItemType.Edit , "保养路程周期", false, "公里","num",ItemType.Maintain_KM.ordinal(),mVehicleInfo.getStrMaintain_KM()));
            adapter1.add(new InputItem(InputItem.ItemType.Divider, null, false, null, "30",-1));

            adapter1.add(new InputItem(InputItem.ItemType.Time, "下次保险时间", false, null, null,ItemType.Insure.ordinal(),mVehicleInfo.getStrInsure()));
            adapter1.add(new InputItem(InputItem.ItemType.Time, "下次年审时间", false, null, null,ItemType.Audit.ordinal(),mVehicleInfo.getStrAudit()));
            adapter1.add(new InputItem(InputItem.ItemType.Time, "下次保养时间", false, null, null,ItemType.Maintain.ordinal(),mVehicleInfo.getStrMaintain()));
            adapter1.add(new InputItem(InputItem.ItemType.Comment, null, false, null, "说明：完整填完上面信息后，系统会自动在 保险/年审/保养 时间到期前自动推送消息给管理员",-1));

            adapters.add(adapter1);

            ListItemAdapter adapter2 = new ListItemAdapter(mContext, R.layout.list_item, "其他信息", mListener, new GetImageHelper(false));
            adapter2.add(new InputItem(InputItem.ItemType.Edit , "车架号", false, null, "num",ItemType.Frame_code.ordinal(),mVehicleInfo.getStrFrame_code()));
            adapter2.add(new InputItem(InputItem.ItemType.Edit , "发动机号", false, null, "num",ItemType.Engine_code.ordinal(),mVehicleInfo.getStrEngine_code()));
            adapter2.add(new InputItem(InputItem.ItemType.Comment, null, false, null, "正确完整的输入车架号与发动机号（多输入仅取后六位），开启车辆违章查询功能，并可设定自动查询周期（如每隔一周自动查询一次），如有新发生的违章，系统会自动推送消息给管理员。", -1));
            adapter2.add(new InputItem(InputItem.ItemType.Edit , "公里数", false, null,"num",ItemType.KM.ordinal(),mVehicleInfo.getStrKM()));
            adapter2.add(new InputItem(InputItem.ItemType.Divider, null, false, null, "30",-1));
            adapter2.add(new InputItem(InputItem.ItemType.Remark, "备注", false, null, "", ItemType.Desc.ordinal(),mVehicleInfo.getStrDesc()));
            adapters.add(adapter2);
        }

        // Runs for every mode once the page adapters are in place. The pager adapter holds this
        // same list, so it shows three pages in each mode.
        ViewPager mPager = (ViewPager)findViewById(R.id.vehicle_reg_pager);
        mPager.setAdapter(new CustomPagerAdapter(getSupportFragmentManager(), adapters));
        PagerTabStrip pts = (PagerTabStrip)findViewById(R.id.vehicle_reg_tapstrip);
        // Draws a light blue indicator under the current tab title and no full-width line beneath
        // the strip.
        pts.setTabIndicatorColor(Color.rgb(0x55, 0xb6, 0xf4));
        pts.setDrawFullUnderline(false);
    }

    /**
     * The save callback also calls this, with a null view, after a successful save. Edit returns
     * 1002 with the current licence as "lisence", which the Show screen uses to reload; Add
     * returns 1001; Show sets no result. Edit returns 1002 whenever it leaves through this method,
     * saved or not, so the Show screen reloads either way.
     */
    public void onRegBack(View view) {
        if(mType == ViewType.Edit) {
            Intent intent = new Intent();
            intent.putExtra("lisence", mVehicleInfo.getStrLicence());
            setResult(1002, intent);
        }
        if(mType == ViewType.Add){
            setResult(1001);
        }
        finish();
    }

    /**
     * Starts a second instance of this activity in Edit mode with the current record. Request code
     * 1002 pairs with the 1002 result the Edit screen sets in onRegBack, and onActivityResult
     * requires both.
     */
    public void onEditImageClicked(View view) {
        Intent intent = new Intent();
        intent.setClass(mContext, VehicleRegisterActivity.class);
        intent.putExtra("type", ViewType.Edit.ordinal());
        intent.putExtra("info", mVehicleInfo);
        startActivityForResult(intent, 1002);
    }

    /**
     * Asks for confirmation before deleting, and setCancelable(false) keeps the dialog open until
     * a button is pressed. The confirm action runs an update that sets del=1 on the row instead of
     * removing it. This matches the del=0 filter in the Select queries.
     */
    public void onDelImageClicked(View view) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this)
                .setTitle("提示！")
                .setMessage("您确定要删除当前车辆信息么？")
                .setCancelable(false);
        builder1.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Escape single quotes so the licence cannot break out of the SQL literal
                VehicleInfo.deleteVehicleInfo("update vehicle_info set del=1 where license_tag='" + String.valueOf(mVehicleInfo.getStrLicence()).replace("'", "''") + "'",VehicleRegisterActivity.this);
            }
        });
        builder1.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the dialog and leaves the record as it is.
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an Edit screen started by onEditImageClicked and closed through onRegBack produces
        // this pair of codes, and any other return is ignored. The lookup uses the licence from
        // the "lisence" extra, which is the licence as edited, not the one shown here.
        if(requestCode == 1002 && resultCode == 1002) {
            final ArrayList<VehicleInfo> array = new ArrayList<>();
            array.clear();
            // queryInfoFromServer fills array and then runs this runnable. Only the first record
            // is used.
            VehicleInfo.queryInfoFromServer(mContext, array, new Runnable() {
                @Override
                public void run() {
                    if(array.isEmpty())    // not read back (the server failed): the details stay as they were
                        return;
                    // Replacing the field means a later press of the edit icon passes the reloaded
                    // record instead of the one from the intent.
                    mVehicleInfo = array.get(0);
                    // On page 0, rows 0 to 8 run from licence to asset in the order they were
                    // built for Show.
                    ListItemAdapter adapter = adapters.get(0);

                    adapter.getItem(0).setExtend(mVehicleInfo.getStrLicence());
                    adapter.notifyDataSetChanged();
                    adapter.getItem(1).setExtend(mVehicleInfo.getStrType());
                    adapter.getItem(2).setExtend(mVehicleInfo.getStrState());
                    adapter.getItem(3).setExtend(mVehicleInfo.getStrDept());
                    adapter.getItem(4).setExtend(mVehicleInfo.getStrBuyTime());
                    adapter.getItem(5).setExtend(mVehicleInfo.getStrBuyPrice());
                    adapter.getItem(6).setExtend(mVehicleInfo.getStrDeprecition());
                    adapter.getItem(7).setExtend(mVehicleInfo.getStrSeat());
                    adapter.getItem(8).setExtend(mVehicleInfo.getStrAsset());
                    adapter.notifyDataSetChanged();

                    adapter = adapters.get(1);
                    adapter.getItem(0).setExtend(mVehicleInfo.getStrInsure_cycle());
                    adapter.getItem(1).setExtend(mVehicleInfo.getStrAudit_cycle());
                    adapter.getItem(2).setExtend(mVehicleInfo.getStrMaintain_cycle());
                    adapter.getItem(3).setExtend(mVehicleInfo.getStrMaintain_KM());
                    // Position 4 is the divider, so the dates start at 5.
                    adapter.getItem(5).setExtend(mVehicleInfo.getStrInsure());
                    adapter.getItem(6).setExtend(mVehicleInfo.getStrAudit());
                    adapter.getItem(7).setExtend(mVehicleInfo.getStrMaintain());
                    adapter.notifyDataSetChanged();

                    adapter = adapters.get(2);
                    adapter.getItem(0).setExtend(mVehicleInfo.getStrFrame_code());
                    adapter.getItem(1).setExtend(mVehicleInfo.getStrEngine_code());
                    // Position 2 is the comment row and 4 the divider. The remark at position 5 is
                    // set through setText, not setExtend.
                    adapter.getItem(3).setExtend(mVehicleInfo.getStrKM());
                    adapter.getItem(5).setText(mVehicleInfo.getStrDesc());
                    adapter.notifyDataSetChanged();
                }
            }, data.getExtras().getString("lisence"));
        }
    }

    /**
     * When validation fails, nothing happens beyond the toast from checkInputValue. Otherwise
     * every VehicleInfo field goes into the JSON under a lowercase key, plus "orign". Add and Edit
     * send through the same role, and Add sends an empty "orign".
     */
    public void onVehicleRegSaveClicked(View view) {
        if(checkInputValue()){
            JSONObject object = new JSONObject();
            try {
                object.put("orign",orignLisence);
                object.put("licence", mVehicleInfo.getStrLicence());
                object.put("type", mVehicleInfo.getStrType());
                object.put("state", mVehicleInfo.getStrState());
                object.put("dept", mVehicleInfo.getStrDept());
                object.put("buytime", mVehicleInfo.getStrBuyTime());
                object.put("buyprice", mVehicleInfo.getStrBuyPrice());
                object.put("deprecition",mVehicleInfo.getStrDeprecition());
                object.put("km",mVehicleInfo.getStrKM());
                object.put("seat",mVehicleInfo.getStrSeat());
                object.put("asset",mVehicleInfo.getStrAsset());
                object.put("insure",mVehicleInfo.getStrInsure());
                object.put("insure_cycle",mVehicleInfo.getStrInsure_cycle());
                object.put("audit",mVehicleInfo.getStrAudit());
                object.put("audit_cycle",mVehicleInfo.getStrAudit_cycle());
                object.put("maintain",mVehicleInfo.getStrMaintain());
                object.put("maintain_cycle",mVehicleInfo.getStrMaintain_cycle());
                object.put("maintain_KM",mVehicleInfo.getStrMaintain_KM());
                object.put("frame_code",mVehicleInfo.getStrFrame_code());
                object.put("engine_code",mVehicleInfo.getStrEngine_code());
                object.put("desc", mVehicleInfo.getStrDesc());

            } catch (JSONException e) {
            }
            // isOk, obj and strError are read from the ResultRunnable this extends. A true
            // "result" shows a success toast, then leaves through onRegBack with the mode's result
            // code. A false one shows the "error" string from obj, and a failed call shows
            // strError.
            ClientNetty.ResultRunnable runnable = new ClientNetty.ResultRunnable() {
                @Override
                public void run() {
                    try {
                        if (isOk) {
                            if(obj.getBoolean("result")) {
                                showToast("登记成功！");
                                // onRegBack runs 500 ms after the success toast, through a Handler
                                // made here.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((VehicleRegisterActivity)mContext).onRegBack(null);
                                    }
                                },500);
                            }else{
                                showToast("登记失败," + obj.getString("error"));
                            }
                        } else {
                            showToast(strError);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            };
            // The client runs on its own thread, so the call stays off the UI thread. The Handler
            // created here is handed to it together with the runnable.
            ClientNetty client = new ClientNetty(object, Common.Role.VehicleReg.ordinal(), new Handler(), runnable);
            new Thread(client).start();
        }
    }

    /**
     * Shows one page's ListItemAdapter in a ListView inflated from vehicle_reg_info. RESKEY names
     * the argument that holds the page index.
     */
    public static class infoFragment extends Fragment {
        static final String RESKEY = "Adapter";
        private View mView = null;

        private ListItemAdapter mAadpetr;

        /**
         * The framework re-creates fragments through the no-argument constructor, which leaves
         * mAadpetr null until onCreateView looks it up.
         */
        public infoFragment(){
        }

        public infoFragment(ListItemAdapter adapter){
            mAadpetr = adapter;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflated view is kept in mView and returned on later calls, so the list is set
            // up once per fragment instance.
            if(mView != null)
                return mView;
            if(mAadpetr == null)    // made again by the framework on a restore: the page's adapter is the activity's
                mAadpetr = ((VehicleRegisterActivity)getActivity()).adapters.get(getArguments().getInt(RESKEY));
            mView = inflater.inflate(R.layout.vehicle_reg_info, container, false);
            final ListView mListView = (ListView)mView.findViewById(R.id.vehicle_reg_list1);
            mListView.setAdapter(mAadpetr);
            return mView;
        }
    }

    /**
     * Serves one infoFragment per entry of the list passed in, and titles each page with its
     * adapter's getTitle.
     */
    class CustomPagerAdapter extends FragmentPagerAdapter{

        private ArrayList<ListItemAdapter> mAdapters;
        CustomPagerAdapter(FragmentManager fm,ArrayList<ListItemAdapter> adapters) {
            super(fm);
            mAdapters = adapters;
        }

        @Override
        public int getCount() {
            // This is three in every mode, since updateRecycleView builds three adapters.
            return mAdapters.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The adapter goes in through the constructor and the index through the arguments. The
            // arguments are restored when the fragment is re-created, so onCreateView can find the
            // adapter again by index.
            Fragment fragment = new infoFragment(mAdapters.get(position));
            Bundle args = new Bundle();
            args.putInt(infoFragment.RESKEY, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mAdapters.get(position).getTitle();
        }
    }

}
