/*
 * Splits one result row into label/content pairs for display, matching each field name in
 * objFields to the value under the same key ("0", "1", ...) in objDatas. Parsing happens in the
 * constructor and only when both objects have the same number of keys; otherwise the record has no
 * pairs and no state or image. Only field names containing a Chinese character are kept; "状态"
 * becomes the state and "照片" the image, and neither is listed as a pair.
 */
package com.renmedex.vehimanagement;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class RecordInfo {

    private ArrayList<String> dateList = new ArrayList<>();
    private ArrayList<String> fieldList = new ArrayList<>();

    private JSONObject objFields;
    private JSONObject objDatas;

    private String mstrState;
    private String mstrImage;

    RecordInfo(JSONObject objFields,JSONObject objDatas){
        this.objFields = objFields;
        this.objDatas = objDatas;

        // A length mismatch skips parsing, so itemCount() is 0 and getStrState() and getImage()
        // return null.
        if(this.objFields.length() == this.objDatas.length())
        {
            resloveJSonData();
        }
    }

    public int itemCount(){
        return fieldList.size();
    }

    public JSONObject getSourceData(){
        return objDatas;
    }

    public JSONObject getField(){
        return objFields;
    }

    public String getLable(int index){
        // Any index at or past itemCount() gives ""; a negative index still throws from the list.
        return index < itemCount() ? new String(fieldList.get(index)) : "";
    }

    public String getContent(int index){
        return index < itemCount() ? new String(dateList.get(index)) : "";
    }

    public String getStrState(){
        return mstrState;
    }

    /**
     * True as soon as one character in U+4E00..U+9FA5 is found; an empty string gives false.
     */
    public static boolean isContainChinese(String str) {
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    private void resloveJSonData(){
        for(int i = 0;i < objFields.length();i ++){

            try {
                String strL = objFields.getString("" + i);

                // E.g. fields {"0":"id","1":"车牌","2":"状态"} keep only "车牌" as a pair, take the
                // state from data key "2", and drop "id".
                if(isContainChinese(strL)){

                    if(strL.compareTo("状态") == 0){
                        mstrState = objDatas.getString("" + i);
                        continue;
                    }

                    if(strL.compareTo("照片") == 0){
                        mstrImage = objDatas.getString(""+i);
                        continue;
                    }

                    fieldList.add(strL);
                    dateList.add(objDatas.getString("" + i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getImage(){
        return mstrImage;
    }
}
