/*
 * Turns a text that is entirely one date, optionally preceded by a time, into a Date. The accepted
 * date forms are numeric, English month names, English ordinal days and Korean suffixed forms. A
 * static block compiles one pattern per form and a DatePatternGroup that says which capture group
 * holds the hour, minute, year, month, day and separators. parse tries each form against the
 * source held by the instance and hands the matcher and its group map to parseFormatNumber, which
 * fills a strict Calendar. A missing time or year takes the current value, and the first form that
 * yields a valid date wins; otherwise the result is null.
 */
package com.almero.app.mms.util;

import android.text.TextUtils;

import com.almero.app.mms.config.FeatureConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateParser {
    private static final String TAG = "DateParser";
    /**
     * Gates only the timing log written when parse finds no date.
     */
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /**
     * These values are the shared keys of mPatterns and mGroups, and DATE_MAX sets the initial
     * capacity of those maps.
     */
    public static final int DATE_NONE = 0x00;
    public static final int DATE_NUM_MDY = 0x01;
    public static final int DATE_NUM_YMD = 0x02;
    public static final int DATE_ORD_MDY = 0x03;
    public static final int DATE_ORD_YMD = 0x04;
    public static final int DATE_ENG_MDY = 0x05;
    public static final int DATE_ENG_YMD = 0x06;
    public static final int DATE_KOR_MDY = 0x07;
    public static final int DATE_KOR_YMD = 0x08;
    public static final int DATE_MAX = 0x09;

    /**
     * mPatterns and mGroups use the same keys; parse skips a key that has no entry in mGroups, so
     * a new format needs an entry in both maps.
     */
    private static HashMap<Integer, Pattern> mPatterns;
    private static HashMap<Integer, DatePatternGroup> mGroups;
    /**
     * Keys are lowercase names without a trailing dot, mapped to zero-based Calendar month
     * constants; "may" has a single entry because MONTH_ENG has no abbreviated form of it.
     */
    private static HashMap<String, Integer> mMonths;
    /**
     * Holds the text given to the constructor; parse uses matches(), so any words around the date
     * mean no match.
     */
    CharSequence mSource;

    private static final String YEAR = "(?:19(?:[7-9][0-9])|20(?:[0-2][0-9]|3[0-6])|[1-27-9][0-9]|3[0-6]|00|0?[1-9])"; /* 1970~2036, 00~36, 70~99 */
    private static final String MONTH = "(?:1[0-2]|0?[1-9])"; /* 01~12 */
    private static final String MONTH_ENG = "(?:(?:January|February|March|April|May|June|July|August|September|October|November|December)|(?:Jan|Feb|Mar|Apr|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\.)";
    private static final String DAY = "(?:[1-2][0-9]|3[0-1]|0?[1-9])"; /* 01~31 */
    /**
     * Its only capturing group holds the digits and the suffix sits outside it, so ordinal formats
     * still use one group for the day; the lookaheads tie digits to a suffix, for example 21 is
     * accepted only before st and 30 only before th.
     */
    private static final String DAY_ORDINAL = "((?:1[1-3](?=th)|[1-3]?1(?=st)|[1-3]0(?=th)|[1-2]?(?:2(?=nd)|3(?=rd)|[4-9](?=th))))(?:st|nd|rd|th)"; /* 1~31 */
    /**
     * Captures the mark when one of / . , is present; a whitespace-only separator leaves the group
     * null, so in "3/15 2024" delimiter1 is "/" and delimiter2 stays null.
     */
    private static final String DELIMITER_1ST = "(?:\\s|(?:\\s?(?:(?=[\\/\\.\\,])([\\/\\.\\,]))\\s?))"; /* (\s|/|.|,) */
    private static final String DELIMITER_2ND = "(?:\\s|(?:\\s?(?:(?:(?=[\\/\\.\\,])\\2)|(?:\\2[\\/\\.\\,]))\\s?))";

    private static final String DELIMITER_KOR_YEAR = "(?:\\s?년)";
    private static final String DELIMITER_KOR_MONTH = "(?:\\s?월\\s?)";
    private static final String DELIMITER_KOR_DAY = "(?:\\s?일)";

    private static final String HOUR = "(?:1[0-9]|2[0-3]|0?[0-9])"; /* 00~23, hh:mm or hh시mm[분] */
    private static final String MINUTE = "(?:[1-5][0-9]|0?[0-9])"; /* 00~59 */

    /**
     * An optional leading time such as "14:30, " or the hour/minute form with 시 and 분, ending in a
     * comma; the lookaheads consume the colon or 시 only when the rest of the time and the comma
     * follow. It holds groups 1 and 2 in every per-format pattern, so each format's own groups
     * start at 3.
     */
    private static final String FORMAT_TIME = "(?:(" + HOUR + ")(?:(?=\\:[0-9]{1,2},)\\:|(?=시(?:\\s?[0-9]{1,2})분,)시\\s?)(" + MINUTE + ")(?:분)?\\,\\s?)?"; /* 1 -> hour, 2 -> minute */

    /* 1 -> month, 2 -> delimiter1, 3 -> day, 4 -> delimiter2, 5 -> year */
    private static final String FORMAT_NUM_MDY = "(?:\\b(" + MONTH + ")" + DELIMITER_1ST + "(" + DAY + ")(?:" + DELIMITER_1ST + "(" + YEAR + "))?(?:(?![0-9])|\\b|$))";
    /* 1 -> year, 2 -> delimiter1, 3 -> month, 4 -> delimiter2, 5 -> day */
    private static final String FORMAT_NUM_YMD = "(?:\\b(?:(" + YEAR + ")" + DELIMITER_1ST + ")?(" + MONTH + ")" + DELIMITER_1ST + "(" + DAY + ")(?:(?![0-9])|\\b|$))";

    /* 1 -> month, 2 -> delimiter1, 3 -> day, 4 -> delimiter2, 5 -> year */
    private static final String FORMAT_ORD_MDY = "(?:\\b(" + MONTH_ENG + ")" + DELIMITER_1ST + DAY_ORDINAL + "(?:" + DELIMITER_1ST + "(" + YEAR + "))?(?:(?![0-9])|\\b|$))";
    /* 1 -> year, 2 -> delimiter1, 3 -> month, 4 -> delimiter2, 5 -> day */
    private static final String FORMAT_ORD_YMD = "(?:\\b(?:(" + YEAR + ")" + DELIMITER_1ST + ")?(" + MONTH_ENG + ")" + DELIMITER_1ST + DAY_ORDINAL + "(?:(?![a-zA-Z])|\\b|$))";

    /* 1 -> month, 2 -> delimiter1, 3 -> day, 4 -> delimiter2, 5 -> year */
    private static final String FORMAT_ENG_MDY = "(?:\\b(" + MONTH_ENG + ")" + DELIMITER_1ST + "(" + DAY + ")(?:" + DELIMITER_1ST + "(" + YEAR + "))?(?:(?![0-9])|\\b|$))";
    /* 1 -> year, 2 -> delimiter1, 3 -> month, 4 -> delimiter2, 5 -> day */
    private static final String FORMAT_ENG_YMD = "(?:\\b(?:(" + YEAR + ")" + DELIMITER_1ST + ")?(" + MONTH_ENG + ")" + DELIMITER_1ST + "(" + DAY + ")(?:(?![0-9])|\\b|$))";

    /* 1 -> month, 2 -> day, 3 -> year */
    private static final String FORMAT_KOR_MDY = "(?:\\b(" + MONTH + ")" + DELIMITER_KOR_MONTH + "(" + DAY + ")" + DELIMITER_KOR_DAY + "(?:\\s?(" + YEAR + ")" + DELIMITER_KOR_YEAR + ")?)";
    /* 1 -> year, 2 -> month, 3 -> day */
    private static final String FORMAT_KOR_YMD = "(?:\\b(?:(" + YEAR + ")" + DELIMITER_KOR_YEAR + "\\s?)?(" + MONTH + ")" + DELIMITER_KOR_MONTH + "(" + DAY + ")" + DELIMITER_KOR_DAY + ")";

    /**
     * Group numbers here run on across all eight alternatives, so the DatePatternGroup indices in
     * mGroups do not describe this pattern's groups.
     */
    public static final Pattern SCHEDUAL_PATTERN = Pattern.compile(FORMAT_TIME + "(?:" + FORMAT_NUM_MDY + "|" + FORMAT_NUM_YMD + "|" + FORMAT_ORD_MDY + "|" + FORMAT_ORD_YMD + "|" + FORMAT_ENG_MDY + "|" + FORMAT_ENG_YMD + "|" + FORMAT_KOR_MDY + "|" + FORMAT_KOR_YMD + ")", Pattern.CASE_INSENSITIVE);

    static {
        // Each pattern is the optional time followed by one format, compiled case-insensitively so
        // that "DEC." or "march" also match.
        mPatterns = new HashMap<Integer, Pattern>(DATE_MAX);
        mPatterns.put(DATE_NUM_MDY, Pattern.compile(FORMAT_TIME + FORMAT_NUM_MDY, Pattern.CASE_INSENSITIVE));
        mPatterns.put(DATE_NUM_YMD, Pattern.compile(FORMAT_TIME + FORMAT_NUM_YMD, Pattern.CASE_INSENSITIVE));
        mPatterns.put(DATE_ORD_MDY, Pattern.compile(FORMAT_TIME + FORMAT_ORD_MDY, Pattern.CASE_INSENSITIVE));
        mPatterns.put(DATE_ORD_YMD, Pattern.compile(FORMAT_TIME + FORMAT_ORD_YMD, Pattern.CASE_INSENSITIVE));
        mPatterns.put(DATE_ENG_MDY, Pattern.compile(FORMAT_TIME + FORMAT_ENG_MDY, Pattern.CASE_INSENSITIVE));
        mPatterns.put(DATE_ENG_YMD, Pattern.compile(FORMAT_TIME + FORMAT_ENG_YMD, Pattern.CASE_INSENSITIVE));
        mPatterns.put(DATE_KOR_MDY, Pattern.compile(FORMAT_TIME + FORMAT_KOR_MDY, Pattern.CASE_INSENSITIVE));
        mPatterns.put(DATE_KOR_YMD, Pattern.compile(FORMAT_TIME + FORMAT_KOR_YMD, Pattern.CASE_INSENSITIVE));

        // Arguments are hour, minute, year, month, day, delimiter1, delimiter2; MDY forms capture
        // the year last (group 7) and YMD forms first (group 3), while the Korean forms capture no
        // separators, so -1 matches no group index.
        mGroups = new HashMap<Integer, DatePatternGroup>(DATE_MAX);
        mGroups.put(DATE_NUM_MDY, new DatePatternGroup(
                1, 2, 7, 3, 5, 4, 6));
        mGroups.put(DATE_NUM_YMD, new DatePatternGroup(
                1, 2, 3, 5, 7, 4, 6));
        mGroups.put(DATE_ORD_MDY, new DatePatternGroup(
                1, 2, 7, 3, 5, 4, 6));
        mGroups.put(DATE_ORD_YMD, new DatePatternGroup(
                1, 2, 3, 5, 7, 4, 6));
        mGroups.put(DATE_ENG_MDY, new DatePatternGroup(
                1, 2, 7, 3, 5, 4, 6));
        mGroups.put(DATE_ENG_YMD, new DatePatternGroup(
                1, 2, 3, 5, 7, 4, 6));
        mGroups.put(DATE_KOR_MDY, new DatePatternGroup(
                1, 2, 5, 3, 4, -1, -1));
        mGroups.put(DATE_KOR_YMD, new DatePatternGroup(
                1, 2, 3, 4, 5, -1, -1));

        mMonths = new HashMap<String, Integer>(12);
        mMonths.put("january", Calendar.JANUARY);
        mMonths.put("jan", Calendar.JANUARY);
        mMonths.put("february", Calendar.FEBRUARY);
        mMonths.put("feb", Calendar.FEBRUARY);
        mMonths.put("march", Calendar.MARCH);
        mMonths.put("mar", Calendar.MARCH);
        mMonths.put("april", Calendar.APRIL);
        mMonths.put("apr", Calendar.APRIL);
        mMonths.put("may", Calendar.MAY);
        mMonths.put("june", Calendar.JUNE);
        mMonths.put("jun", Calendar.JUNE);
        mMonths.put("july", Calendar.JULY);
        mMonths.put("jul", Calendar.JULY);
        mMonths.put("august", Calendar.AUGUST);
        mMonths.put("aug", Calendar.AUGUST);
        mMonths.put("september", Calendar.SEPTEMBER);
        mMonths.put("sep", Calendar.SEPTEMBER);
        mMonths.put("october", Calendar.OCTOBER);
        mMonths.put("oct", Calendar.OCTOBER);
        mMonths.put("november", Calendar.NOVEMBER);
        mMonths.put("nov", Calendar.NOVEMBER);
        mMonths.put("december", Calendar.DECEMBER);
        mMonths.put("dec", Calendar.DECEMBER);
    }

    /**
     * Maps each field to a capture group index so that parseFormatNumber can classify every group
     * in a single pass over the matcher.
     */
    private static class DatePatternGroup {
        private int hour;
        private int minute;
        private int year;
        private int month;
        private int day;
        private int delimiter1;
        private int delimiter2;

        public DatePatternGroup(int hour, int minute, int year, int month, int day, int delimiter1, int delimiter2) {
            super();
            this.hour = hour;
            this.minute = minute;
            this.year = year;
            this.month = month;
            this.day = day;
            this.delimiter1 = delimiter1;
            this.delimiter2 = delimiter2;
        }

        public boolean isHour(int group) {
            return hour == group;
        }

        public boolean isMinute(int group) {
            return minute == group;
        }

        public boolean isYear(int group) {
            return year == group;
        }

        public boolean isMonth(int group) {
            return month == group;
        }

        public boolean isDay(int group) {
            return day == group;
        }

        public boolean isDelimiter1(int group) {
            return delimiter1 == group;
        }

        public boolean isDelimiter2(int group) {
            return delimiter2 == group;
        }
    }

    public DateParser(CharSequence source) {
        mSource = source;
    }

    /**
     * Builds a new matcher for each format over the shared static patterns and returns the first
     * non-null result; for example "9:05, Dec. 25th" fits the ordinal month-day form and gives
     * 09:05 on December 25 of the current year.
     */
    public Date parse() {
        long elapsed = System.currentTimeMillis();
        Pattern pattern;
        DatePatternGroup dateGroup;
        Date date;
        for (Map.Entry<Integer, Pattern> entry : mPatterns.entrySet()) {
            if ((pattern = entry.getValue()) == null) {
                continue;
            }

            if ((dateGroup = mGroups.get(entry.getKey())) == null) {
                continue;
            }

            // A match that fails validation returns null here, and the loop goes on to the next
            // format.
            date = parseFormatNumber(pattern.matcher(mSource), dateGroup);
            if (date != null) {
                return date;
            }
        }

        if (DEBUG) {
            Log.d(TAG, "date parse missmatch elapsed time=" + (System.currentTimeMillis() - elapsed));
        }
        return null;
    }

    /**
     * Returns null when the whole source does not match, or when any field or the final date is
     * rejected.
     */
    private Date parseFormatNumber(Matcher m, DatePatternGroup dateGroup) {
        Date date = null;
        String valueSource, result, delimiter1 = null, delimiter2 = null;
        int i;
        // cal starts at the current instant and only matched fields are overwritten, so seconds
        // and milliseconds keep their current values.
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        // Non-lenient mode makes cal.getTime reject impossible combinations such as February 30
        // instead of rolling them over.
        cal.setLenient(false);
        now.setTimeInMillis(System.currentTimeMillis());

        if (m.matches()) {
            try {
                // Group 0 and any index that no field claims fall through every branch unchanged.
                for (i = 0; i <= m.groupCount(); i++) {
                    if (dateGroup.isDelimiter1(i)) {
                        if ((result = m.group(i)) != null) {
                            delimiter1 = result.trim();
                        }
                    } else if (dateGroup.isDelimiter2(i)) {
                        if ((result = m.group(i)) != null) {
                            delimiter2 = result.trim();
                        }
                    } else if (dateGroup.isHour(i)) {
                        if ((result = m.group(i)) == null) {
                            // With no time prefix, the hour and minute are copied from now.
                            cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                        } else {
                            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(result));
                        }
                    } else if (dateGroup.isMinute(i)) {
                        if ((result = m.group(i)) == null) {
                            cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                        } else {
                            cal.set(Calendar.MINUTE, Integer.parseInt(result));
                        }
                    } else if (dateGroup.isYear(i)) {
                        if ((result = m.group(i)) == null) {
                            cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
                        } else {
                            // Short years are widened: "24" gives 2024, "5" gives 2005 and "85"
                            // gives 1985; four-digit values are kept as written.
                            valueSource = result;
                            int value = Integer.parseInt(valueSource);
                            // two-digit years: 00~36 -> 20xx, 70~99 -> 19xx
                            if (0 <= value && value < 100) {
                                if (value <= 36) {
                                    value += 2000;
                                } else if (value < 70) {
                                    // Two-digit values from 37 to 69 are rejected, which ends this
                                    // format's attempt.
                                    throw new IllegalArgumentException();
                                } else {
                                    value += 1900;
                                }
                            }
                            cal.set(Calendar.YEAR, value);
                        }
                    } else if (dateGroup.isMonth(i)) {
                        if ((result = m.group(i)) == null) {
                            throw new IllegalArgumentException();
                        } else if (mMonths.containsKey((result = result.toLowerCase().replace(".", "")))) {
                            cal.set(Calendar.MONTH, mMonths.get(result.toLowerCase()));
                        } else {
                            cal.set(Calendar.MONTH, Integer.parseInt(result) - 1);
                        }
                    } else if (dateGroup.isDay(i)) {
                        if ((result = m.group(i)) == null) {
                            throw new IllegalArgumentException();
                        } else {
                            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(result));
                        }
                    }
                }
                // Both separators must be the same mark: "3/15/24" passes and "3/15.24" is
                // rejected. If either separator is whitespace, its value is null and the check
                // does not apply.
                if (delimiter1 != null && delimiter2 != null && !TextUtils.isEmpty(delimiter1) && !delimiter1.equals(delimiter2)) {
                    throw new IllegalArgumentException();
                }
                // Field validation happens here under non-lenient mode; the catch below also takes
                // NumberFormatException from parseInt, since it extends IllegalArgumentException,
                // and leaves date null.
                date = cal.getTime();
            } catch (IllegalArgumentException iae) {
            }
        }
        return date;
    }
}
