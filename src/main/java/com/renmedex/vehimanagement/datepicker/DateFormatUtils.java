/*
 * Formats a millisecond timestamp as yyyy-MM-dd, or yyyy-MM-dd HH:mm when isPreciseTime is true,
 * in the default time zone.
 */
package com.renmedex.vehimanagement.datepicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    public static String long2Str(long timestamp, boolean isPreciseTime) {
        return new SimpleDateFormat(isPreciseTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", Locale.CHINA).format(new Date(timestamp));
    }
}
