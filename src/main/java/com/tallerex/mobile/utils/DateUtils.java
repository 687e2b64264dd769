package com.tallerex.mobile.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Call times come as "yyyy-MM-dd'T'HH:mm:ss" in GMT, like the SMS ReceiveTime; package dates as
 * MM/dd/yyyy. Text that does not parse is shown as it came.
 */
public class DateUtils {

    private static Date parseServerDate(String date) throws ParseException {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("GMT"));
        return in.parse(date);
    }

    /**
     * end - start in milliseconds, 0 when either does not parse.
     */
    public static long getDurations(String start, String end) {
        try {
            return Math.max(0, parseServerDate(end).getTime() - parseServerDate(start).getTime());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getTimeOnlyFormat(String date) {
        return format(date, DateFormat.getTimeInstance(DateFormat.SHORT));
    }

    public static String getDateOnlyFormat(String date) {
        return format(date, DateFormat.getDateInstance(DateFormat.MEDIUM));
    }

    public static String getFullFormatDate(String date) {
        return format(date, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT));
    }

    /**
     * A MM/dd/yyyy date in the device's date format.
     */
    public static String convertFromUsaFromat(String usDate, Context context) {
        try {
            Date d = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(usDate);
            return android.text.format.DateFormat.getDateFormat(context).format(d);
        } catch (Exception e) {
            return usDate;
        }
    }

    private static String format(String date, DateFormat out) {
        try {
            return out.format(parseServerDate(date));
        } catch (Exception e) {
            return date;
        }
    }
}
