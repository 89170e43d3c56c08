/*
 * Tells the device maker by comparing Build.MANUFACTURER with a fixed lowercase name, ignoring
 * case; each public check wraps isManufacturer.
 */
package com.renmedex.vehimanagement;

import android.os.Build;

public class Rom {

    public static boolean isEmui() {
        return isManufacturer("huawei");
    }

    public static boolean isMiui() {
        return isManufacturer("xiaomi");
    }

    public static boolean isVivo() {
        return isManufacturer("vivo");
    }

    private static boolean isManufacturer(String name) {
        return name.equalsIgnoreCase(Build.MANUFACTURER);
    }
}
