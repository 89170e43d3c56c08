package com.renmedex.vehimanagement;

import android.os.Handler;

import org.json.JSONObject;

/**
 * The NIO.2 transport's name for ClientNetty: ReadHandler reaches ClientNetty's ResultRunnable and sendResult through it.
 */
class NetworkTaskClient extends ClientNetty {
    NetworkTaskClient(JSONObject body, int role, Handler handler, ResultRunnable r) {
        super(body, role, handler, r);
    }
}
