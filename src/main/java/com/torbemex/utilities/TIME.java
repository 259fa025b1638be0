package com.torbemex.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TIME {

    public static final SimpleDateFormat SDF_ISOTS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    public static Date parse(String text) {
        try {
            return SDF_ISOTS.parse(text);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
