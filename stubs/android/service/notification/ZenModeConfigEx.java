/*
 * Stand-in for the OEM framework's ZenModeConfig, which still had the downtime (sleep) window
 * that the stock ZenModeConfig dropped for automatic schedule rules: sleepMode (the days, as
 * "nights", "weeknights", "weekends" or "days:" and a comma-separated list of Calendar days),
 * its start and end time, and tryParseDays to read the days.
 */
package android.service.notification;

import java.util.Calendar;

public class ZenModeConfigEx extends ZenModeConfig {
    public static final String SLEEP_MODE_NIGHTS = "nights";
    public static final String SLEEP_MODE_WEEKNIGHTS = "weeknights";
    public static final String SLEEP_MODE_WEEKENDS = "weekends";
    public static final String SLEEP_MODE_DAYS_PREFIX = "days:";

    public static final int[] WEEKNIGHT_DAYS = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY};
    public static final int[] WEEKEND_DAYS = {Calendar.FRIDAY, Calendar.SATURDAY};

    public String sleepMode;
    public int sleepStartHour;
    public int sleepStartMinute;
    public int sleepEndHour;
    public int sleepEndMinute;

    /** The Calendar days that sleepMode names; null when it names none or can't be read. */
    public static int[] tryParseDays(String sleepMode) {
        if (sleepMode == null) {
            return null;
        }
        sleepMode = sleepMode.trim();
        if (SLEEP_MODE_NIGHTS.equals(sleepMode)) {
            return ALL_DAYS;
        }
        if (SLEEP_MODE_WEEKNIGHTS.equals(sleepMode)) {
            return WEEKNIGHT_DAYS;
        }
        if (SLEEP_MODE_WEEKENDS.equals(sleepMode)) {
            return WEEKEND_DAYS;
        }
        if (!sleepMode.startsWith(SLEEP_MODE_DAYS_PREFIX)
                || sleepMode.length() == SLEEP_MODE_DAYS_PREFIX.length()) {
            return null;
        }
        String[] tokens = sleepMode.substring(SLEEP_MODE_DAYS_PREFIX.length()).split(",");
        int[] days = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            try {
                days[i] = Integer.parseInt(tokens[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (days[i] < Calendar.SUNDAY || days[i] > Calendar.SATURDAY) {
                return null;
            }
        }
        return days;
    }
}
