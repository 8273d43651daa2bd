/*
 * Stand-in for com.android.internal.pantech.led.LedInfo, the OEM framework's LED notification
 * info class that LEDUtil imports. Only the colour-name conversion LEDUtil calls.
 */
package com.android.internal.pantech.led;

import java.util.Locale;

public class LedInfo {
    /** RGB value of the white LED, also given for a name with no single colour. */
    private static final int COLOR_WHITE = 0xFFFFFF;

    private LedInfo() {
    }

    /**
     * Turns an LED colour name as the settings store it ("Red", "Yellow", "Green", "Cyan",
     * "Blue", "Magenta", "White"; case ignored) into its 0xRRGGBB value. A null or unknown name,
     * and "Rainbow" (a pattern, not a colour), give white.
     */
    public static int convertColorStringToValue(String color) {
        if (color == null) {
            return COLOR_WHITE;
        }
        switch (color.trim().toLowerCase(Locale.US)) {
        case "red":
            return 0xFF0000;
        case "yellow":
            return 0xFFFF00;
        case "green":
            return 0x00FF00;
        case "cyan":
            return 0x00FFFF;
        case "blue":
            return 0x0000FF;
        case "magenta":
            return 0xFF00FF;
        default:
            return COLOR_WHITE;
        }
    }
}
