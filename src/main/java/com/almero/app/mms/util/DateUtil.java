/*
 * Static time helpers: they format the current time in a fixed UTC+9 zone, convert hours between
 * 12-hour and 24-hour forms, and turn separate date fields into epoch milliseconds by formatting
 * and then parsing a text date.
 */
package com.almero.app.mms.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class DateUtil {

    static final String TIMEFORMAT = "EEE, dd MMM yyyy HH:mm:ss";
    static final String SPACE = " ";
    static final int MILLISPERHOUR = 1000*60*60;

    /**
     * The offset is 9 × 3,600,000 = 32,400,000 ms east of UTC. This two-argument constructor sets
     * no daylight-saving rule, so the offset never shifts.
     */
    static SimpleTimeZone timezone = new SimpleTimeZone(MILLISPERHOUR*9, "KST");

    /**
     * Formats now with Locale.US so day and month names stay in English, using the fixed +9 zone.
     * It then appends one space and tagHMSZ exactly as given, giving text like "Mon, 03 Jun ...
     * 14:05:09 " followed by the suffix.
     */
    public static String getDateString(String tagHMSZ) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(TIMEFORMAT, Locale.US);
        dateFormat.setTimeZone(timezone);

        Date dt = new Date();
        String currentTZ = dateFormat.format(dt).concat(SPACE);
        currentTZ = currentTZ.concat(tagHMSZ);

        return currentTZ;
    }

    /**
     * Hours above 12 give -1. Flag 0 means AM, so 12 becomes 0 and 1..11 stay the same. Any other
     * flag means PM, so 1..11 gain 12 (3 → 15) and 12 stays 12.
     */
    public static int get12Hto24H(int hour, int apm_flag) {

        if(hour>12) return -1;

        if(apm_flag == 0) {
            if(hour>11)
               hour=0;
        } else {
            if(hour<12)
                hour=hour+12;
        }

        return hour;
    }

    /**
     * Hour 0 and any value above 23 map to 12, 13..23 lose 12 (15 → 3), and 1..12 come back
     * unchanged.
     */
    public static int get24Hto12H(int hour) {

        if(hour>23 || hour==0) {
            hour=12;
        } else if (hour>12) {
            hour -= 12;
        }

        return hour;
    }

    /**
     * Returns 1 (PM) for 12..23 and 0 for anything below 12 or above 23.
     */
    public static int get24Hto12H_AMPM(int hour) {

        if(hour>23) return 0;

        if (hour<12 | hour>23) {
            return 0;
        } else {
            return 1;
        }

    }

    /**
     * The fields are parsed in the device's default time zone, not the +9 zone used by
     * getDateString. SimpleDateFormat parses leniently by default, so a month of 13 rolls over
     * into January of the next year. A parse failure returns 0, which looks the same as the epoch
     * itself.
     */
    public static long getMiliSecondTime(int year, int month, int day, int hourOfDay, int minute, int second) {

        String time = year + "-" + StringUtils.pad(month) + "-" + StringUtils.pad(day);

        time = time + " ";
        time = time + StringUtils.pad(hourOfDay) + ":"
                   + StringUtils.pad(minute) + ":"
                   + StringUtils.pad(second);

        long unixTime = 0;

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date date = fmt.parse(time);
            unixTime = date.getTime();
        } catch(ParseException e) {
            e.printStackTrace();
            return 0;
        }

        return unixTime;

    }

}
