/*
 * Feeds single date strings to DateParser and reads the result back as a formatted date or time.
 * Strings without a year take the current year from Calendar. Strings that mix delimiters, name a
 * day that does not exist, use a two-digit year outside the supported ranges or carry other words
 * give null.
 */
package com.almero.app.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A schedule date in a message, as the schedule link and ScheduleSpan read it: numeric, English,
 * ordinal and Korean forms, with an optional time before it; what is not one date gives null.
 */
@RunWith(RobolectricTestRunner.class)
public class DateParserTest {

    @Test
    public void numericDatesReadMonthFirstOrYearFirst() {
        assertEquals("2014-03-05", day("3/5/2014"));
        assertEquals("2014-03-05", day("2014.3.5"));
        // A comma with spaces also works as a delimiter; "14" falls in 00-36, so the year is 2014.
        assertEquals("2014-03-05", day("3, 5, 14"));
        // Two-digit years: 00-36 are 20xx, 70-99 are 19xx.
        assertEquals("1999-12-31", day("12/31/99"));
        // With no year the parser fills in the current year, so the expected value is built the
        // same way.
        assertEquals(thisYear() + "-03-05", day("3/5"));
    }

    @Test
    public void englishOrdinalAndKoreanDates() {
        assertEquals("2014-03-05", day("March 5, 2014"));
        assertEquals("2014-01-22", day("Jan. 22nd 2014"));
        assertEquals("2014-03-05", day("2014년 3월 5일"));
        assertEquals(thisYear() + "-12-01", day("12월 1일"));
    }

    @Test
    public void timeBeforeTheDateSetsHourAndMinute() {
        Date date = new DateParser("14:30, 3/5/2014").parse();
        assertEquals("2014-03-05 14:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date));
        // Korean time words before a Korean date; only the time is checked, since the date takes
        // the current year.
        date = new DateParser("9시30분, 3월 5일").parse();
        assertEquals("09:30", new SimpleDateFormat("HH:mm").format(date));
    }

    @Test
    public void mixedDelimitersImpossibleDatesAndSurroundingTextGiveNull() {
        assertNull(new DateParser("3/5.2014").parse());
        assertNull(new DateParser("2/30/2014").parse());
        // 50 lies in 37-69, which neither two-digit range covers.
        assertNull(new DateParser("3/5/50").parse());
        // Words around the date make the whole string give null.
        assertNull(new DateParser("meet on 3/5").parse());
    }

    private static String day(String text) {
        // Used only where a date is expected: format throws if parse returns null.
        return new SimpleDateFormat("yyyy-MM-dd").format(new DateParser(text).parse());
    }

    private static int thisYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
