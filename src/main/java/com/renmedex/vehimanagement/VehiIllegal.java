/*
 * Fetches one vehicle's traffic violations over HTTP and shows their count, points and fines in
 * three text views. emumAllVehi builds one object per vehicle from a server query, and only
 * vehicles whose engine and frame codes are longer than five characters are included. The first
 * updateControl call starts enumIllegal on a worker thread. The results come back through a
 * Handler, which calls updateControl again so the second pass fills in the totals. mItems and
 * mQueried are shared by these calls.
 */
package com.renmedex.vehimanagement;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VehiIllegal {
    private String license;
    private String ecode;
    private String fcode;

    /**
     * Holds the parsed violation rows; filled only by enumIllegal and never cleared.
     */
    private ArrayList<illegal> mItems = new ArrayList<>();
    /**
     * Set before the first query so that each object queries at most once, even when the query
     * returns no rows.
     */
    private boolean mQueried;

    VehiIllegal(String license, String ecode, String fcode) {
        this.license = license;
        this.ecode = ecode;
        this.fcode = fcode;
    }

    public String getLicense() {
        return this.license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public boolean isFillIllegal() {
        return !mItems.isEmpty();
    }

    public ArrayList<illegal> getList() {
        return mItems;
    }

    public void updateControl(TextView viewCount, TextView viewScore, TextView viewMoney, ImageView imageView) {
        // The first call queries and returns without setting the text views. The callback
        // re-enters here and takes the else branch because mQueried is now true, even when nothing
        // was found.
        if (mItems.isEmpty() && !mQueried) {
            mQueried = true;
            enumIllegal(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.GONE);
                    updateControl(viewCount, viewScore, viewMoney, imageView);
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
            viewCount.setText(mItems.size() + "");
            // Each fine and point string must parse as an int. For example, rows with fines "200"
            // and "50" and points "3" and "0" show count 2, money 250 and score 3.
            int SumMoney = 0, SumScore = 0;
            for (final illegal item : mItems) {
                SumMoney += Integer.parseInt(item.getMoney());
                SumScore += Integer.parseInt(item.getScore());
            }
            viewMoney.setText(SumMoney + "");
            viewScore.setText(SumScore + "");
        }
    }

    private void enumIllegal(Runnable runnable) {
        // Binds to the calling thread's Looper, so the finished callback runs back on that thread,
        // normally the UI thread.
        final Handler handler = new Handler();

        // the query only needs the last six characters of engine and frame codes
        if (ecode.length() > 6) ecode = ecode.substring(ecode.length() - 6, ecode.length());
        // The fields themselves are overwritten, so a repeated call sees the already shortened
        // codes. For example, a ten-character code keeps its characters 4 to 9.
        if (fcode.length() > 6) fcode = fcode.substring(fcode.length() - 6, fcode.length());

        // A non-null QueryIllegalActivity.QueryUrl replaces the built-in template. The %VEHICODE,
        // %ENGINECODE and %FRAMECODE placeholders are then replaced literally with plate, engine
        // and frame code.
        String url = QueryIllegalActivity.QueryUrl != null ? QueryIllegalActivity.QueryUrl :
                "https://sp0.baidu.com/5LMDcjW6BwF3otqbppnN2DJv/traffic.pae.baidu.com/data/query?cb=jQuery110208877937904000612_1558506143941&city=hebi&hphm=%VEHICODE&hpzl=02&engine=%ENGINECODE&body=%FRAMECODE&source=pc&_=1558506143991";
        url = url.replace("%VEHICODE", license).replace("%ENGINECODE", ecode).replace("%FRAMECODE", fcode);

        OkHttpClient client = new OkHttpClient();
        final Call call = client.newCall(new Request.Builder().url(url).build());
        // call.execute() blocks until the reply arrives, so it runs on its own thread rather than
        // the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    response = call.execute();
                    String Body = response.body().string();

                    // strip the JSONP callback wrapper, if there is one
                    if (Body.indexOf("(") >= 0) Body = Body.substring(Body.indexOf("("));

                    // Every parenthesis is removed, including any inside field values. For
                    // example, cb({...}) becomes ({...}) after the substring and {...} after this
                    // line.
                    Body = Body.replace("(", "").replace(")", "");
                    try {
                        JSONObject obj = new JSONObject(Body);
                        // The reply must hold data.lists as an array. A missing key throws
                        // JSONException, which is only printed, and rows already added stay in
                        // mItems.
                        JSONArray array = obj.getJSONObject("data").getJSONArray("lists");

                        for (int cnt = 0; cnt < array.length(); cnt++) {
                            JSONObject row = array.getJSONObject(cnt);
                            illegal item = new illegal();
                            item.setTime(row.getString("time"));
                            item.setAddr(row.getString("address"));
                            item.setMoney(row.getString("fine"));
                            item.setScore(row.getString("point"));
                            item.setViolation(row.getString("violation_type"));
                            mItems.add(item);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Posted on every path, including network or parse failure, so the caller's
                // callback always runs once.
                handler.post(runnable);
            }
        }).start();
    }

    /**
     * Appends one VehiIllegal per returned row to list, then posts runnable on the caller's thread
     * whether or not the query succeeded.
     */
    public static void emumAllVehi(final ArrayList<VehiIllegal> list, final Runnable runnable) {
        final Handler handler = new Handler();

        ClientNetty.VehicleCommonQuery(strSql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean result, JSONObject obj) {
                if (result) {
                    try {
                        // Reads row0 up to row(n-3), where n is the number of keys in the reply.
                        // This assumes two keys besides the rows; for example, five keys give rows
                        // 0 to 2.
                        for (int cnt = 0; cnt < obj.length() - 2; cnt++) {
                            JSONObject row = obj.getJSONObject("row" + cnt);
                            String License = row.getString("0");
                            String EngineCode = row.getString("1");
                            String FrameCode = row.getString("2");
                            VehiIllegal vehicle = new VehiIllegal(License, EngineCode, FrameCode);
                            list.add(vehicle);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                handler.post(runnable);
            }
        });
    }

    /**
     * The column order license_tag, engine_code, frame_code matches the row keys "0", "1" and "2"
     * read above.
     */
    private static final String strSql =
            "select license_tag,engine_code,frame_code from vehicle_info\n" +
                    "where  len(engine_code)>5 and len(frame_code)>5";
}
