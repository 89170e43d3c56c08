/*
 * Plain holder for one message's text, time, summary, ids, count, notification number, sender,
 * receiver and task.
 */
package com.renmedex.vehimanagement;

class MsgInfo {
    public String msg;      //消息内容
    public String time;
    public String summary;  //消息摘要
    public String id;       //消息编号
    public String num;      //消息数量
    public String bread;    //消息通知的编号
    public String senderID;
    public String receiverID;
    public String receiverName;
    public String senderName;
    public String taskID;


}
