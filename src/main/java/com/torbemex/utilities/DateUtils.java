/*
 * Formats a date with TIME.SDF_ISOTS, passing null through as null.
 */
package com.torbemex.utilities;

import java.util.Date;

public class DateUtils {

    public static String date2str(Date date) {
        return date != null ? TIME.SDF_ISOTS.format(date) : null;
    }
}
