/*
 * Provides one formatter shared by the whole process for millisecond timestamps in year-month-day
 * T hour:minute:second.millis form, with no zone. It also provides a parse helper that turns the
 * checked failure into an unchecked one.
 */
package com.torbemex.utilities;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TIME {

    // shared by every thread: each format and parse holds the formatter's lock, as its calendar is one
    public static final SimpleDateFormat SDF_ISOTS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS") {
        // DateFormat.format(Date) and DateFormat.parse(String) both delegate to these two
        // overrides, so every call through SDF_ISOTS takes the lock.
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    /**
     * Reads text in the JVM's default time zone. A ParseException is rethrown wrapped in
     * IllegalArgumentException, so callers need no checked handling.
     */
    public static Date parse(String text) {
        try {
            return SDF_ISOTS.parse(text);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
