/*
 * Stand-in for the vivo push SDK: a clicked notification's id and skip content; the stand-in delivers none.
 */
package com.vivo.push.model;

public class UPSNotificationMessage {
    private long msgId;
    private String skipContent;

    public long getMsgId() {
        return msgId;
    }

    public String getSkipContent() {
        return skipContent;
    }
}
