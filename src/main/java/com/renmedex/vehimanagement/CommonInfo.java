/*
 * Holds one vehicle-related record as string fields plus a query prefix, and gives a screen the
 * hooks and network helpers it needs to edit and save that record. The hooks for input items, save
 * and item-change listeners, loaded data and input checks return empty or no-op defaults, to be
 * overridden per record kind. GetInfoFromServer appends an id to the query prefix and reformats
 * timestamps in the first returned row. It then passes that row to onReceiveDateFromServer before
 * running the caller's callback. The object crosses screens as a Parcelable, but the Activity
 * reference does not survive, so setContext must be called on the receiving side before showToast
 * or either sendResultToServer.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonInfo implements Parcelable {
    private String ID = "";
    /**
     * Query prefix: GetInfoFromServer concatenates an id directly onto it, so it must end exactly
     * where the id belongs.
     */
    protected String mSQL="";
    private String mTitle = "";
    private String operator = "";
    private String operator_id = "";
    private String time = "";
    private String img = "";
    private String vehi ="";
    private String vehi_id = "";
    private String cost = "";
    private String state = "";
    /**
     * Id of the record being edited, set through setOriginID and carried through the parcel;
     * protected so record-specific code can use it.
     */
    protected String mOriginID = "";
    /**
     * Screen that shows toasts and is finished after a save; null after unparcelling until
     * setContext is called.
     */
    private Activity mContext;

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * without the other shifts every later value.
     */
    CommonInfo(Parcel in) {
        mTitle = in.readString();
        operator = in.readString();
        operator_id = in.readString();
        mSQL = in.readString();
        ID = in.readString();
        time = in.readString();
        img = in.readString();
        vehi = in.readString();
        vehi_id = in.readString();
        cost = in.readString();
        mOriginID = in.readString();
        state = in.readString();
        // Always comes back null, because writeToParcel writes null in this slot.
        mContext = (Activity) in.readValue(Activity.class.getClassLoader());
    }

    CommonInfo(String title, String Sql) {
        mTitle = title;
        mSQL=Sql;
    }

    public final void setContext(Activity a) {
        mContext = a;
    }

    /**
     * Default has no input rows; CommonRecordActivity fills its list from whatever an override
     * returns, sometimes only after a load from the server.
     */
    public ArrayList<InputItem> getInputItems(final GetImageHelper helper) {
        return new ArrayList<>();
    }

    public View.OnClickListener getSaveListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };
    }

    public ListItemAdapter.OnItemChangeListener getItemChangeListener()
    {
        return new ListItemAdapter.OnItemChangeListener() {
            @Override
            public void onChanged(int index, String value, String dataId) {

            }
        };
    }


    public static final Creator<CommonInfo> CREATOR = new Creator<CommonInfo>() {
        @Override
        public CommonInfo createFromParcel(Parcel in) {
            return new CommonInfo(in);
        }

        @Override
        public CommonInfo[] newArray(int size) {
            return new CommonInfo[size];
        }
    };

    public final void showToast(String str) {
        Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
    }

    public final void sendResultToServer(String sql, final View v) {
        // Disabled until the server answers so a second tap cannot send the same statement twice;
        // re-enabled on both success and failure.
        v.setClickable(false);
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean result, JSONObject obj) {
                if (result) {
                    showToast("保存完成");
                    // The one-second delay lets the success toast show before the screen closes;
                    // finishing uses mContext, so setContext must have been called.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mContext.finish();
                        }
                    }, 1000);

                } else {
                    showToast("保存失败");
                }
                v.setClickable(true);
            }
        });
    }

    public final void sendResultToServer(String sql, final View v,final Runnable runnable) {
        v.setClickable(false);
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean result, JSONObject obj) {
                if (result) {
                    showToast("保存完成");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mContext.finish();
                        }
                    }, 1000);
                    // Posted without delay, so the caller's runnable runs before the delayed
                    // finish.
                    handler.post(runnable);
                } else {
                    showToast("保存失败");
                }
                v.setClickable(true);
            }
        });
    }

    public void onReceiveDateFromServer(JSONObject obj)
    {}

    public final void GetInfoFromServer(final String Id,final Runnable runnable)
    {
        String query ;
        // An explicit Id wins over the stored ID; with neither set no query is sent and the
        // runnable is never run.
        if(Id!=null&&!Id.isEmpty())
        {
            query = getSQL()+Id;
        }
        else if( getID()!=null&&!getID().isEmpty()) {
            query = getSQL()+getID();
        }
        else {
            return;
        }

        ClientNetty.VehicleCommonQuery(query, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean result, JSONObject obj) {
                if (result) {
                    try {
                        // Only the first row of the result is used; if it is missing the
                        // JSONException is caught and the runnable is not run, as also happens
                        // when result is false.
                        JSONObject row = obj.getJSONObject("row0");
                        // Reformatted before the hook sees it, so overrides read timestamps
                        // already in the space-separated form.
                        FilteringData(row);
                        onReceiveDateFromServer(row);
                        runnable.run();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    protected boolean checkInputParams()
    {
      return false;
    }

    public final String getmTitle() {
        return mTitle;
    }

    public final void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public final String getOperator() {
        return operator;
    }

    public final void setOperator(String operator) {
        this.operator = operator;
    }

    public final String getOperator_id() {
        return operator_id;
    }

    public final void setOperator_id(String operator_id) {
        this.operator_id = operator_id;
    }

    public final String getTime() {
        return time;
    }

    public final void setTime(String time) {
        this.time = time;
    }

    public final String getID() {
        return ID;
    }

    public final void setID(String ID) {
        this.ID = ID;
    }

    public final String getSQL() {
        return mSQL;
    }

    public final  void  setSQL(String s)
    {
        mSQL=s;
    }

    public final String getImg() {
        return img;
    }

    public final void setImg(String img) {
        this.img = img;
    }

    public final String getVehi() {
        return vehi;
    }

    public final void setVehi(String vehi) {
        this.vehi = vehi;
    }

    public final String getVehi_id() {
        return vehi_id;
    }

    public final void setVehi_id(String vehi_id) {
        this.vehi_id = vehi_id;
    }

    public final String getCost() {
        return cost;
    }

    public final void setCost(String cost) {
        this.cost = cost;
    }

    public final void setOriginID(String id){mOriginID=id;}

    public final String getState()
    {
        return state;
    }

    public final void setState(String s)
    {
        state = s;
    }

    // Rewrites "yyyy-MM-ddTHH:mm:ss.000" column values as "yyyy-MM-dd HH:mm:ss"
    public static void FilteringData(JSONObject obj)
    {
        try {
            // Columns are keyed by their index as strings, "0" to length-1; replacing a value with
            // put keeps the key count, so the bound stays fixed. A row with keys "0" and "name"
            // has length 2, so getString("1") throws and the loop ends early.
            for (int i = 0; i < obj.length(); i++) {
                if(obj.getString(""+i).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.000"))
                {
                    String src = obj.getString(""+i).replace("T"," ").replace(".000","");
                    obj.put(""+i,src);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel layout that the Parcel constructor reads back.
        dest.writeString(mTitle);
        dest.writeString(operator);
        dest.writeString(operator_id);
        dest.writeString(mSQL);
        dest.writeString(ID);
        dest.writeString(time);
        dest.writeString(img);
        dest.writeString(vehi);
        dest.writeString(vehi_id);
        dest.writeString(cost);
        dest.writeString(mOriginID);
        dest.writeString(state);
        dest.writeValue(null); // an Activity cannot be parcelled: the receiving screen sets its own
    }
}
