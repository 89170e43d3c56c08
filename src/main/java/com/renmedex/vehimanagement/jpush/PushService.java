/*
 * Subclasses JPush's JCommonService unchanged; MyReceiver starts it on each broadcast.
 */
package com.renmedex.vehimanagement.jpush;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
