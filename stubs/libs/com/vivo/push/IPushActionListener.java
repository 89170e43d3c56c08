/*
 * Stand-in for the vivo push SDK: the callback of PushClient.turnOnPush (state 0 = done).
 */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
