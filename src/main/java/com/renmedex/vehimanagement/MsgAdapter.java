/*
 * Shows the messages of one task as a chat, laying out each entry as sent or received by comparing
 * its sender with the logged-in user. Refresh clears the list and runs the task-message query for
 * the task and the current user. It builds a MsgType for each returned row, and one second later
 * it updates unread messages and scrolls to the last entry.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.os.Handler;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

class MsgAdapter extends BaseMultiItemQuickAdapter<MsgType, BaseViewHolder> {
    private Activity mContext;
    /**
     * Refers to the adapter itself so the query callback can reach it.
     */
    MsgAdapter thisAdapter;
    MsgAdapter(Activity context) {
        super(null);
        mContext=context;
        // Each view type maps to its own layout; MsgType.getItemType picks the one a row uses.
        addItemType(MsgType.SEND,R.layout.message_send);
        addItemType(MsgType.RECEIVE,R.layout.message_receive);
        thisAdapter=this;
    }

    @Override
    protected void convert(BaseViewHolder helper, final MsgType item) {
        switch (item.getItemType()){
            // Received rows also show the sender's name; sent rows show only text, time and image.
            case MsgType.RECEIVE:
                helper.setText(R.id.receive_name,item.name);
                helper.setText(R.id.receive_time,item.time);
                helper.setText(R.id.receive_text,item.msg);
                item.fillImageView((ImageView)helper.getView(R.id.receive_imageView),mContext);
                break;
            case MsgType.SEND:
                helper.setText(R.id.send_text,item.msg);
                helper.setText(R.id.send_time,item.time);
                item.fillImageView((ImageView)helper.getView(R.id.send_image),mContext);
                break;
        }
    }

    public void Refresh(String taskID) {
        // Clears the old list before the query, so if the query fails the list is shown empty.
        getData().clear();
        ClientNetty.VehicleCommonQuery("exec taskmsg "+taskID+","+ loginFragment.id,new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean rsp, JSONObject result) {
                if (rsp){
                    try {
                        // Treats all but two keys of the reply as rows named row0, row1 and so on;
                        // a reply with 5 keys yields rows row0 to row2.
                        for (int i = 0; i < result.length() - 2; i++) {
                            JSONObject jsonObject = result.getJSONObject("row" + i);
                            TaskListAdapter.FilteringData(jsonObject);
                            String sendName = jsonObject.getString("0");
                            MsgType msg;
                            // A case-insensitive match with the login name marks the message as
                            // sent by this user.
                            if (sendName.compareToIgnoreCase(loginFragment.uname) == 0) {
                                msg = new MsgType(MsgType.SEND);
                            } else {
                                msg = new MsgType(MsgType.RECEIVE);
                            }
                            msg.name = sendName;
                            msg.image = jsonObject.getString("1");
                            msg.msg = jsonObject.getString("2");
                            msg.time = jsonObject.getString("3");
                            msg.receiver=jsonObject.getString("4");
                            // Prefixes the text with the receiver; receiver "A" with text "ok"
                            // becomes "@A  ok".
                            msg.msg="@"+msg.receiver+"  "+msg.msg;
                            thisAdapter.addData(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                thisAdapter.notifyDataSetChanged();
                // After one second, updates unread messages and scrolls to the last entry; on an
                // empty list the scroll target is -1.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Message.UpdateUnReadMessage(mContext,null);
                        thisAdapter.getRecyclerView().scrollToPosition(thisAdapter.getData().size()-1);
                    }
                }, 1000 );
            }

        });
    }

}
