/*
 * Converts between color names, ARGB ints and MMS color codes using three fixed lookup tables
 * built once in static initializers. parseVaule turns a case-insensitive name into ARGB, parseName
 * turns one of the sixteen basic ARGB values back into an upper-case name, and parseMMSPColor maps
 * a byte-swapped code to ARGB. Each throws IllegalArgumentException for anything not in its table.
 */
package com.almero.app.mms.util;

import java.util.HashMap;
import java.util.Locale;

public class ColorUtil {
    /**
     * Each constant is 0xAARRGGBB with full alpha; these sixteen are the only values the lookup
     * tables use.
     */
    public static final int BLACK = 0xff000000;
    public static final int TEAL = 0xff008080;
    public static final int GRAY = 0xff808080;
    public static final int SILVER = 0xffc0c0c0;
    public static final int WHITE = 0xffffffff;
    public static final int RED = 0xffff0000;
    public static final int LIME = 0xff00ff00;
    public static final int BLUE = 0xff0000ff;
    public static final int YELLOW = 0xffffff00;
    public static final int AQUA = 0xff00ffff;
    public static final int FUCHSIA = 0xffff00ff;
    public static final int GREEN = 0xff008000;
    public static final int PURPLE = 0xff800080;
    public static final int NAVY = 0xff000080;
    public static final int OLIVE = 0xff808000;
    public static final int MAROON = 0xff800000;

    /**
     * The SKT_ values are named by their RGB digits and appear in none of the tables, so parseName
     * throws for them.
     */
    public static final int SKT_01008a = 0xff01008a;
    public static final int SKT_0084FF = 0xff0084FF;
    public static final int SKT_007B17 = 0xff007B17;
    public static final int SKT_FCE190 = 0xFFFCE190;
    public static final int SKT_429FEF = 0xFF429FEF;
    public static final int SKT_FEFE00 = 0xFFFEFE00;
    public static final int SKT_98CB02 = 0xFF98CB02;

    public static final int SKT_29B00E = 0xFF29B00E;
    public static final int SKT_FE01FE = 0xFFFE01FE;
    public static final int SKT_545557 = 0xFF545557;
    public static final int SKT_CC99FE = 0xFFCC99FE;

    public static final int SKT_830082 = 0xFF830082;
    public static final int SKT_9AE047 = 0xFF9AE047;
    public static final int SKT_F75422 = 0xFFF75422;
    public static final int SKT_969696 = 0xFF969696;

    public static final int SKT_F76D22 = 0xFFF76D22;
    public static final int SKT_FE9901 = 0xFFFE9901;
    public static final int SKT_AAFC90 = 0xFFAAFC90;
    public static final int SKT_5FC2EC = 0xFF5FC2EC;

    public static final int SKT_FFC046 = 0xFFFFC046;
    public static final int SKT_6DD22A = 0xFF6DD22A;
    public static final int SKT_18FF00 = 0xFF18FF00;
    public static final int SKT_D01111 = 0xFFD01111;

    public static final int SKT_2779DB = 0xFF2779DB;
    public static final int SKT_1341A9 = 0xFF1341A9;

    public static final int SKT_DEDEDE = 0xFFDEDEDE;
    public static final int SKT_C8C8C8 = 0xFFC8C8C8;
    public static final int SKT_90DCFC = 0xFF90DCFC;
    public static final int SKT_F60005 = 0xFFF60005;
    public static final int SKT_646464 = 0xFF646464;
    public static final int SKT_C2C2C2 = 0xFFC2C2C2;

    /**
     * Lower-case names to ARGB; both "grey" and "gray" map to GRAY, so it has one more entry than
     * sColorValueMap.
     */
    private final static HashMap<String, Integer> sColorNameMap = new HashMap<String, Integer>();
    /**
     * ARGB back to the upper-case name; the reverse of sColorNameMap, except that GRAY always
     * comes back as "GRAY".
     */
    private final static HashMap<Integer, String> sColorValueMap;
    static {
        sColorNameMap.put("black", BLACK);
        sColorNameMap.put("teal", TEAL);
        sColorNameMap.put("grey", GRAY);
        sColorNameMap.put("gray", GRAY);
        sColorNameMap.put("silver", SILVER);
        sColorNameMap.put("white", WHITE);
        sColorNameMap.put("red", RED);
        sColorNameMap.put("lime", LIME);
        sColorNameMap.put("blue", BLUE);
        sColorNameMap.put("yellow", YELLOW);
        sColorNameMap.put("aqua", AQUA);
        sColorNameMap.put("fuchsia", FUCHSIA);
        sColorNameMap.put("green", GREEN);
        sColorNameMap.put("purple", PURPLE);
        sColorNameMap.put("navy", NAVY);
        sColorNameMap.put("olive", OLIVE);
        sColorNameMap.put("maroon", MAROON);

        sColorValueMap = new HashMap<Integer, String>();
        sColorValueMap.put(BLACK, "BLACK");
        sColorValueMap.put(TEAL, "TEAL");
        sColorValueMap.put(GRAY, "GRAY");
        sColorValueMap.put(SILVER, "SILVER");
        sColorValueMap.put(WHITE, "WHITE");
        sColorValueMap.put(RED, "RED");
        sColorValueMap.put(LIME, "LIME");
        sColorValueMap.put(BLUE, "BLUE");
        sColorValueMap.put(YELLOW, "YELLOW");
        sColorValueMap.put(AQUA, "AQUA");
        sColorValueMap.put(FUCHSIA, "FUCHSIA");
        sColorValueMap.put(GREEN, "GREEN");
        sColorValueMap.put(PURPLE, "PURPLE");
        sColorValueMap.put(NAVY, "NAVY");
        sColorValueMap.put(OLIVE, "OLIVE");
        sColorValueMap.put(MAROON, "MAROON");
    }
    /**
     * Keys carry no alpha byte and must match exactly; gray is keyed by 0x7F7F7F, so 0x808080 is
     * not found.
     */
    private final static HashMap<Integer, Integer> sColorMMSPMap;
    static {
        sColorMMSPMap = new HashMap<Integer, Integer>();
        sColorMMSPMap.put(0x000000, BLACK);
        sColorMMSPMap.put(0x808000, TEAL);
        sColorMMSPMap.put(0x7F7F7F, GRAY);
        sColorMMSPMap.put(0xC0C0C0, SILVER);
        sColorMMSPMap.put(0xFFFFFF, WHITE);
        sColorMMSPMap.put(0x0000FF, RED);
        sColorMMSPMap.put(0x00FF00, LIME);
        sColorMMSPMap.put(0xFF0000, BLUE);
        sColorMMSPMap.put(0x00FFFF, YELLOW);
        sColorMMSPMap.put(0xFFFF00, AQUA);
        sColorMMSPMap.put(0xFF00FF, FUCHSIA);
        sColorMMSPMap.put(0x008000, GREEN);
        sColorMMSPMap.put(0x800080, PURPLE);
        sColorMMSPMap.put(0x800000, NAVY);
        sColorMMSPMap.put(0x008080, OLIVE);
        sColorMMSPMap.put(0x000080, MAROON);
    }

    /**
     * Lowercases with Locale.US so the match does not depend on the device locale (for example
     * "LIME" under a Turkish locale); "Grey" returns 0xff808080, and a null name throws
     * NullPointerException from toLowerCase.
     */
    public static int parseVaule(String colorString) {
        Integer color = sColorNameMap.get(colorString.toLowerCase(Locale.US));
        if (color == null) {
            throw new IllegalArgumentException("Unknown color");
        }
        return color;
    }

    /**
     * Only the exact ARGB values of the sixteen basic constants are known; 0x00ff0000, red without
     * alpha, throws.
     */
    public static String parseName(int colorValue) {
        String color = sColorValueMap.get(colorValue);
        if (color == null) {
            throw new IllegalArgumentException("Unknown color");
        }
        return color;
    }

    // maps a BGR-ordered MMS color value to its ARGB color
    public static int parseMMSPColor(int color) {
        // Example: 0x0000FF returns RED, 0xffff0000; the containsKey check keeps the unboxing
        // below from meeting null.
        if (!sColorMMSPMap.containsKey(color)) {
            throw new IllegalArgumentException("Unknown color");
        }
        return sColorMMSPMap.get(color);
    }

}
