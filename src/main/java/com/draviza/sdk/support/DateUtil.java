package com.draviza.sdk.support;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Formats the time in the device's time zone. Locale.US keeps the digits ASCII, since some
     * results go into HTTP headers.
     */
    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
