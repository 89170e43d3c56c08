/*
 * Stand-in for the Meizu push SDK: tells a Meizu phone by android.os.Build.MANUFACTURER.
 */
package com.meizu.cloud.pushsdk.util;

import android.content.Context;
import android.os.Build;

public class MzSystemUtils {
    public static boolean isBrandMeizu(Context context) {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
