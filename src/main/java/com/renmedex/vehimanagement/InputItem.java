package com.renmedex.vehimanagement;

import android.view.View;

class InputItem {

    private String lable; // lable is always text on left
    private boolean isCompulsively;
    private ItemType type;
    private String unit; // unit is always text on right
    private String extend;  // this extend in some meaning determined by type
        // if type is Select, it will be a String like: "select license_tag,id_vehicle from vehicle_info where del=0"
        // column 1 ("id_vehicle") is the selected item's id in the server's data base
        // column 0 ("license_tag") is the display string
        // if it is an Edit item, it is "text" meaning input a string, or "deci" meaning input a decimal value
    private int ItemId;
    private String text;
    private String dataID = "-1"; // may be a foreign id used in sql, "-1" means N/A or "unselected"
    private View contentView;
    private View.OnClickListener mOnClieck;
    private GetImageHelper mImageHelper;

    public String getLable ()
    {
        return lable;
    }
    public boolean isCompulsively() {
        return isCompulsively;
    }
    public String getUnit () {
        return unit;
    }
    public String getExtend() {
        return extend;
    }
    public ItemType getType() {
        return type;
    }
    public int getItemId() {
        return ItemId;
    }
    public String getText () {
        return text;
    }
    public void setText ( String param) {
        text=param;
    }
    public void setExtend(String param) {
        extend=param;
    }

    public View getContentView() { return contentView;
    }

    public void setContentView(View param) {
        contentView=param;
    }

    InputItem (ItemType type_,String lable_, boolean isCompulsively_, String unit_,  String extend_, int ItemId_) {
        type = type_;
        lable = lable_;
        isCompulsively = isCompulsively_;
        unit = unit_;
        extend = extend_;
        ItemId=ItemId_;
    }

    InputItem (ItemType type_,String lable_, boolean isCompulsively_, String unit_,  String extend_, int ItemId_, String text_) {
        type = type_;
        lable = lable_;
        isCompulsively = isCompulsively_;
        unit = unit_;
        extend = extend_;
        ItemId=ItemId_;
        text=text_;
    }
    InputItem (ItemType type_,String lable_, GetImageHelper helper_, int ItemId_, String text_) {
        type = type_;
        lable = lable_;
        ItemId=ItemId_;
        text=text_;
        mImageHelper = helper_;
    }
    InputItem (ItemType type_,String lable_, View.OnClickListener Oc) {
        type = type_;
        lable = lable_;
        mOnClieck = Oc;
    }

     public String getDataID() {
         return dataID;
     }

     public void setDataID(String param) {
         dataID = param;
     }

    public GetImageHelper getImageHelper() {
        return mImageHelper;
    }
    public View.OnClickListener getOnClieck() {
        return mOnClieck;
    }

    public enum ItemType {
        Edit,
        Select,
        Time,
        Divider,
        Comment,
        Remark,
        Show,
        DateTime,
        Image,
        Button,
        Sex,
        SmallTime,
        Switch,
        AutoComplete
    }
}
