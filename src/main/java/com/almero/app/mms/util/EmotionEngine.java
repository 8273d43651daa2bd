/*
 * Sorts a piece of text into one of four emotion categories by regex matching, with a separate
 * exclusion list that can cancel any result. At class load, each word list is joined into one
 * alternation pattern, and the patterns are stored by category code. parse() clears the state and
 * runs the exclusion pattern first. If nothing is excluded, it runs the four category patterns in
 * order and records, for each one, where its last match ends. The category whose last match ends
 * furthest into the text wins, and the result, per-category gauges and timing stay in fields until
 * the next parse().
 */
package com.almero.app.mms.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance holds one input and the outcome of its latest parse(). Before the first parse(),
 * the getters see the state the constructor's reset() leaves: no emotion, and every gauge at
 * NOT_EXIST.
 */
public class EmotionEngine {
    /**
     * Called once for each match of a non-excluded category; start and end are the Matcher offsets
     * into the input, with end exclusive. Calls come grouped by category in the order GOOD, SAD,
     * ANGRY, WORRY, and in text order within each category, including categories that do not win.
     */
    public static interface OnFindListener {
        public void onFind(int emotion, int start, int end);
    }

    /**
     * These codes are also indexes into PATTERNS and mGages, so EXCLUDED through WORRY must stay 0
     * to 4 in the same order PATTERNS is built.
     */
    public static class Emotion {
        /**
         * None shares the value 0 with EXCLUDED, but parse() never assigns EXCLUDED to mEmotion,
         * so 0 from getEmotion() means no category won.
         */
        public static final int None = 0;

        public static final int EXCLUDED = 0;
        public static final int GOOD = 1;
        public static final int SAD = 2;
        public static final int ANGRY = 3;
        public static final int WORRY = 4;

        /**
         * At -1 this is below any real match end, so in parse() a category with even one match
         * beats a threshold of NOT_EXIST.
         */
        protected static final int NOT_EXIST = -1;
    }

    /**
     * Each entry is a regex fragment, not literal text: " ?" makes a space optional, (?i:...)
     * ignores case only inside that group, and \\b requires a word boundary. A match of any entry
     * anywhere in the input makes parse() report no emotion.
     */
    public static final String[] Excluded = {
        "\uc54a\uc544",
        "\uc544\ub2c8\uc57c",
        "\uc544\ub2c8\uc600",
        "\uc548\ub3fc",
        "\uc548\ub418",
        "\uc548\ud574",
        "\ud558\uc9c0\ub9cc",
        "\ub418\uc9c0\ub9cc",
        "\uadf8\ub9cc\ud574",
        "\uc9c0\ub9c8",
        "\uc9c0\ub9d0",
        "\uc544\ub2d9",
        "\uc548\ub0ac",
        "(?i:Don\\'t)",
        "(?i:Do not)",
        "(?i:\\bNo\\b)",
        "\uac19\uc740 \uc18c\ub9ac\ud558",
        "\uc6c3\uae30",
        "\ubee5",
        "\ubabb\ud558",
        "\ubabb\ud574",
        "\ubabb\ud560",
        "\uc5b4\\?",
        "\ub0d0\\?",
        "\ub3fc\\?",
        "\uae4c\\?",
        "\ub2c8\\?",
        "\uc548 ?\uae30\uc068",
        "\uc548 ?\uae30\uc05c",
        "\uc548 ?\uae30\uc058",
        "\uc548 ?\uae30\ubed0",
        "\uc548 ?\uae30\ubee4",
        "\uc548 ?\uc0ac\ub791",
        "\uc548 ?\uc88b\uc544",
        "\uc548 ?\uc88b\ub2e4",
        "\uc548 ?\uc88b\uc740",
        "\uc548 ?\uc88b\ub124",
        "\uc548 ?\uc870\uc544",
        "\uc548 ?\uc88b\uad70",
        "\uc548 ?\uc870\ucfe4",
        "\uc548 ?\uc88b\uad6c\ub098",
        "\uc548 ?\uc870\ucfe0\ub098",
        "\uc548 ?\uc870\uc73c\ub2e4",
        "\uc548 ?\uc2e0\ub098",
        "\uc548 ?\uc2e0\ub09c",
        "\uc548 ?\uc2c4\ub098",
        "\uc548 ?\uc2c4\ub09c",
        "\uc548 ?\uc2f1\ub098",
        "\uc548 ?\uc510\ub09c",
        "\uc548 ?\uc510\ub098",
        "\uc548 ?\ubc29\uac11",
        "\uc548 ?\ubc18\uac00",
        "\uc548 ?\ubc29\uac11",
        "\uc548 ?\ud589\ubcf5",
        "\uc548 ?\uace0\ub9c8\uc6b4",
        "\uc548 ?\uace0\ub9d9",
        "\uc548 ?\uace0\ub9c8\uc6cc",
        "\uc548 ?\uace0\ub9c8\uc6b0",
        "(?i:No ?thank)",
        "\uc548 ?\ucd95\ud558",
        "\uc548 ?\uadc0\uc5ec",
        "\uc548 ?\uadc0\uc5ec\uc6b4",
        "\uc548 ?\uadc0\uc5fd",
        "\uc548 ?\uae30\uc5ec\uc6b4",
        "\uc548 ?\uad6c\uc5ec\uc6b4",
        "\uc548 ?\uc2ac\ud508",
        "\uc548 ?\uc2ac\ud37c",
        "\uc548 ?\uc2ac\ud3ec",
        "\uc548 ?\uc2ac\ud390",
        "\uc548 ?\uc11c\uc6b4",
        "\uc548 ?\uc544\ud30c",
        "\uc548 ?\uc544\ud37c",
        "\uc548 ?\uc544\ud3ec",
        "\uc548 ?\uc544\ud504",
        "\uc548 ?\uc544\ud508",
        "\uc548 ?\uc544\ud320",
        "\uc548 ?\uc544\ud390",
        "\uc548 ?\ucabd\ud314",
        "\uc548 ?\uadf8\ub9ac\uc6b4",
        "\uc548 ?\uadf8\ub9ac\uc6cc",
        "\uc548 ?\uadf8\ub9bd",
        "\uc548 ?\uadf8\ub9ac\uc6e0",
        "\uc548 ?\uc18d\uc0c1",
        "\uc548 ?\ube44\ucc38",
        "\uc548 ?\ubd88\uc30d",
        "\uc548 ?\ucc98\ub7c9",
        "\uc548 ?\uc5f4\ubc1b",
        "\uc548 ?\ub2f5\ub2f5",
        "\uc548 ?\ub354\ub7fd",
        "\uc548 ?\ub4dc\ub7fd",
        "\uc548 ?\ub354\ub7ec",
        "\uc548 ?\ub4dc\ub7ec",
        "\uc548 ?\uce58\uc0ac",
        "\uc548 ?\uc5b5\uc6b8",
        "\uc548 ?\uad6c\ub824",
        "\uc548 ?\uad6c\ub9ac\ub2e4",
        "\uc548 ?\uad6c\ub9ac\ub2f9",
        "\uc548 ?\uad6c\ub9ac\ub124",
        "\uc548 ?\uad6c\ub9bc",
        "\uc548 ?\uc090\uc84c",
        "\uc548 ?\uc090\ucce4",
        "\uc548 ?\ubed4\ubed4",
        "\uc548 ?\ubbf8\uc6cc",
        "\uc548 ?\ucc3d\ud53c",
        "\uc548 ?\ucc59\ud53c",
        "\uc548 ?\ub180\ub790",
        "\uc548 ?\ub180\ub7ac",
        "\uc548 ?\ucc1c\ucc1c",
        "\uc548 ?\uc5b4\uc0c9",
        "\uc548 ?\uc73c\uc0c9",
        "\uc548 ?\uae34\uc7a5",
        "\uc548 ?\uac81\ub098",
        "\uc548 ?\uac71\uc815",
        "\uc548 ?\ub5a8",
        "\uc548 ?\uc2ec\uc2ec",
        "\uc548 ?\uc2dc\ubb34",
        "\uc548 ?\uadc0\ucc2e",
        "\uc548 ?\uadc0\ucc2c",
        "\uc548 ?\uad6c\ucc2c",
        "\uc548 ?\uadc0\ucc28",
        "\uc548 ?\ubb34\uc11c",
        "\uc548 ?\ubb34\uc12d",
        "\uc548 ?\ubb34\uc154",
        "\uc548 ?\ubd88\uc548",
        "\uc548 ?\ucd08\uc870",
        "\uc548 ?\uc870\uae09",
        "\uc548 ?\ub450\ub824",
        "\uc548 ?\ub450\ub835",
        "\uc548 ?\ub180\ub77c",
        "\uc548 ?\ub180\ub78d",
        "\uc548 ?\ub180\ub790",
        "\uc548 ?\ud654\ub098",
        "\uc548 ?\ud654\ub0ac",
    };

    /**
     * When joined, the alternatives are tried left to right at each start position, so if two
     * entries can match at the same place, the earlier one sets the match end. The caret entry's
     * lookahead excludes a following ':' or ';' without consuming a character, so the recorded end
     * stops after the two carets.
     */
    public static final String[] Good = {
        "\uae30\uc068",
        "\uae30\uc05c",
        "\uae30\uc058",
        "\uae30\ubfcc",
        "\uae30\ubfdc",
        "\uae30\ubed0",
        "\uae30\ubee4",
        "\uac10\uc0ac",
        "\u3133",
        "\uac10\uc1a8",
        "\u3131\u3145",
        "\uac10\uc0e4\ub974",
        "\uc0ac\ub791",
        "\uc0b4\uc559",
        "love",
        "Love",
        "\uc54c\ub7fd",
        "\uc54c\ub78d",
        "\ud558\ud2b8",
        "\uc88b\uc544",
        "\uc88b\ub2e4",
        "\uc88b\uc740",
        "\uc88b\ub124",
        "\uc870\uc544",
        "\uc88b\uad70",
        "\uc870\ucfe4",
        "\uc88b\uad6c\ub098",
        "\uc870\ucfe0\ub098",
        "\uc870\uc73c\ub2e4",
        "\uc2e0\ub098",
        "\uc2e0\ub09c",
        "\uc2c4\ub098",
        "\uc2c4\ub09c",
        "\uc2f1\ub098",
        "\uc2f1\ub09c",
        "\uc510\ub09c",
        "\uc510\ub098",
        "\ubc18\uac11",
        "\ubc18\uac00",
        "\ubc29\uac11",
        "\ubc29\uac00",
        "\ud589\ubcf5",
        "\ud584\ubcf6\uc544",
        "\ud584\ubcf5\uc544",
        "\ud574\ud53c",
        "\ud587\ud53c",
        "Happy",
        "happy",
        "\uace0\ub9c8\uc6b4",
        "\uace0\ub9d9",
        "\uace0\ub9c8\uc6cc",
        "\uace0\ub9c8\uc6b0",
        "\uacf0\uc544\uc6cc",
        "(?i:thank)",
        "\ucd95\ud558",
        "\ucd94\uce74",
        "\uce04\uce74",
        "\u314a\u314b",
        "\u314a\u314e",
        "\uadc0\uc5ec",
        "\uadc0\uc5ec\uc6b4",
        "\uadc0\uc5fd",
        "\uadc0\uc5f0",
        "\uadc0\uc6a4",
        "\uadc0\uc694",
        "\uadc0\uc698",
        "\uadc0\uc6a5",
        "\uae30\uc5fd",
        "\uae30\uc6a5",
        "\uae30\uc5ec\uc6b4",
        "\uad6c\uc5ec\uc6b4",
        "\uad6c\uc5fd",
        "\ub2e4\ud589",
        "\uc548\uc2ec",
        "\uc6b8\uc560\uc778",
        "\uc6b0\ub9ac \uc560\uc778",
        "\ub0b4 \uc560\uc778",
        "\uc6b8\uc564",
        "\uc6b8 \uc790\uae30",
        "\uc6b8\uc790\uae30",
        "\uc6b0\ub9ac \uc790\uae30",
        "\ub0b4\uc790\uae30",
        "\ub0b4 \uc790\uae30",
        "\uc790\uae30\uc57c",
        "\uc560\uae30\uc57c",
        "\uc6b0\ub9ac \uc560\uae30",
        "\uc6b8 \uc560\uae30",
        "\uc6b0\ub9ac \uc544\uae30",
        "\uc6b8 \uc544\uae30",
        "\uc6b8\uc544\uae30",
        "\ub05d\ub0b4\uc8fc\ub294",
        "\ub05d\ub0b4\uc918",
        "\ub05d\uc7a5\ub098",
        "\ud30c\uc774\ud305",
        "\ud30c\uc774\ud305",
        "\ud667\ud305",
        "\ud654\uc774\uc0bc",
        "\uc544\uc790\uc544\uc790",
        "\ubcf4\uace0\uc2f6",
        "\ubcf4\uad6c\uc2f6",
        "\ubcf4\uace0\uc2dc",
        "\ubcf4\uad6c\uc2dc",
        "\ubcf4\uace0\ud504",
        "\ubcf4\uace0\ud508",
        "\ubcf4\uace0\ud30c",
        "\ubcf4\uad6c\ud30c",
        "\ubcf4\uacf1\ud558",
        "\ubcf4\uacfa",
        "(?i:Miss you)",
        "(?i:Miss U)",
        "(?i:Missing U)",
        "\uae84\uc545",
        "\uae84\uc751",
        "\uae85",
        "\uc9dc\uc751",
        "\uca14\uc751",
        "\ubfcc\uc789\ubfcc\uc789",
        "\uc544\uc789",
        "\uc787\ud79d",
        "\uc6b0\ucb48\uc8fc",
        "\uc544\uc2f8",
        "\uc557\uc2f8",
        "\uc5bc\uc464",
        "\uc624\uc608",
        "\uae54\uae54\uae54",
        "\uae84\ub974\ub974",
        "\uae8c\uae8c",
        "\u314b\u314b\u314b\u314b\u314b",
        "\ud06c\ud06c\ud06c",
        "\uceac\uceac",
        "\u314e\u314e\u314e\u314e",
        "\u314b\u3137\u314b\u3137",
        "\ucfc4\ucfc4",
        "\ub098\uc774\uc2a4",
        "\ub098\uc774\uc4f0",
        "\ubca0\ub9ac\uad7f",
        "\ubca0\ub93c\uad7f",
        "\uad7f\\~",
        "\ud0a4\uc2a4",
        "\ud0a4\uc4f0",
        "\ubf40\ubf40",
        "\ucabc\uc625",
        "\ucabd\\~",
        "(?i:Kiss)",
        "\uc548\ubd80 \uc778\uc0ac",
        "\ubb38\uc548",
        "\uc0c8\ud574\ubcf5",
        "\uc0c8\ud574 \ubcf5",
        "\uc6b4\uc218\ub300\ud1b5",
        "\ub9cc\uc218\ubb34\uac15",
        "\ub9cc\uc0ac\ud615\ud1b5",
        "\u2661",
        "\u2665",
        "\\^\\^(?=[^\\:;]|$)",
        "\\:\\)",
        "\\:\\-\\)",
        "\\;D",
        "\\^0\\^",
        ">\\.<",
        "\uffe3\u2207\uffe3",
        "\\^\\.\\^",
        "\u02da \u25bd \u02da",
        "\\^\u25c7\\^",
        "\\^\u25bd\\^",
        "\\^0\\^",
        "\\^\\-\\^",
    };

    /**
     * Regex metacharacters that should match literally, such as '.', '?' and '^', are escaped with
     * backslashes. Spaces inside emoticon entries must appear exactly as written.
     */
    public static final String[] Sad = {
        "\uc2ac\ud514",
        "\uc2ac\ud508",
        "\uc2ac\ud37c",
        "\uc2ac\ud3ec",
        "\uc2ac\ud390",
        "\uc2ac\ud400",
        "\uc2ac\ud478",
        "\uc11c\uc6b4",
        "\ub208\ubb3c",
        "\ub219\ubb3c",
        "\ub219\ubb34\ub9ac",
        "\uc5c9\uc5c9",
        "\uc73c\uc5c9",
        "\uc73c\uc5b4\uc5c9",
        "\uc544\ud514",
        "\uc544\ud30c",
        "\uc544\ud37c",
        "\uc544\ud3ec",
        "\uc544\ud504",
        "\uc544\ud508",
        "\uc544\ud320",
        "\uc544\ud390",
        "\ubbf8\uc548",
        "\ubbf8\uc580",
        "\uba04",
        "\uc8c4\uc1a1",
        "\uc9c0\uc1a1",
        "\uc3d8\ub9ac",
        "\uc3f4\ub9ac",
        "\uc2e4\ub840",
        "(?i:Sorry)",
        "\uc798\ubabb",
        "\uafc0\uafc0\ud55c",
        "\uafc0\uafc0\ud558",
        "\uafc0\uafc0\ud600",
        "\uafc0\uafc0\ud574",
        "\uc6b8\uc801",
        "\uc6b8\uca4d",
        "\ud751\ud751",
        "\ud759\ud759",
        "\ud79d\ud79d",
        "\ud750\uc5b4\uc5c9",
        "\ud781",
        "\uc548\uc2b5",
        "\ucabd\ud314",
        "\ucabd\ub2f9",
        "\uac1c\ucabd",
        "\uadf8\ub9ac\uc6b4",
        "\uadf8\ub9ac\uc6cc",
        "\uadf8\ub9bd",
        "\uadf8\ub9ac\uc6e0",
        "\uc18d\uc0c1",
        "\ud5d0\\.\\.",
        "\ud5d0\\~",
        "\ud5d0\\!",
        "\ud5d0\ud034",
        "\ud5c8\uac71",
        "\ud5d9",
        "\ud5c8\uc5bc",
        "\ube44\ucc38",
        "\ubd88\uc30d",
        "\uba58\ubd95",
        "\uc9c0\ubabb\ubbf8",
        "\ubd88\ud589",
        "\ucc98\ub7c9",
        "\u3160",
        "\u315c",
        "\\;\u3141\\;",
        "\\; \\_ \\;",
        "\u00b4 \u0414`",
        "\\'\u2312\\'",
        "T\\^T",
        "\\- o \\-",
        "\\_ \\_",
    };

    /**
     * A repeated entry here never changes a match, because the identical earlier alternative is
     * always tried first.
     */
    public static final String[] Angry = {
        "\uc820\uc7a5",
        "\ub374\uc7a5",
        "\uc938\uc7a5",
        "\uc820\uc99d",
        "\uc81c\uae30\ub784",
        "\uc81c\uae30\ub7f4",
        "\uc81c\uae38",
        "\uc81d\uc2a8",
        "\ub9dd\ud560",
        "\uc9dc\uc99d",
        "\uc9f1\ub09c",
        "\uc9f1\ub098",
        "\uc9f1\ub0a8",
        "\uc9dc\uc789",
        "\uc9dc\uce58",
        "\uc9dc\uccd0",
        "\uc9dc\uce68",
        "\ube61\uce58",
        "\ube61\uccd0",
        "\ube61\uce68",
        "\uc5f4\ubc1b",
        "\uc5f4\ud3ed",
        "\uc544\uc624\\.\\.",
        "\uc544\uc624\\~",
        "\uc544\uc6b0\\.\\.",
        "\uc544\uc6b0\\~",
        "\uc6b0\uc4b8",
        "\ud669\ub2f9",
        "\uc5b4\uc774\uc5c6",
        "\uc5b4\uc774\ubb34",
        "\uc584\ubc09",
        "\uc584\ubbf8\uc6cc",
        "\uc584\ubbf8\uc6b4",
        "\ubc09\uc0c1",
        "\ubc09\uc30d",
        "\ubbf8\uc6b4",
        "\ubbf8\uc6cc",
        "\uaebc\uc838",
        "\u3132\u3148",
        "\ub2e5\uccd0",
        "\u3137\u314a",
        "\ubcd1\uc2e0",
        "\ube05\uc2e0",
        "\ube59\uc2e0",
        "\ube59\uad6c",
        "\u3144",
        "\u3142\u3145",
        "\ub2f5\ub2f5",
        "\ub354\ub7fd",
        "\ub4dc\ub7fd",
        "\ub354\ub7ec",
        "\ub4dc\ub7ec",
        "\uce58\uc0ac",
        "\uc131\uc9c8",
        "\uc2b9\uc9c8",
        "\uc695 \ub098",
        "\uc695\ub098",
        "\uc2dc\ubc1c",
        "\uc2a4\ubc1c",
        "\uc26c\ubc1c",
        "\uc288\ubc1c",
        "\u3145\u3142",
        "\u3146\u3142",
        "\uc2dc\ubc14",
        "\ud788\ubc24",
        "(?i:Fuck)",
        "\ubed0\ud050",
        "\ube61\ud050",
        "\ubed1\ud050",
        "\ubd84\ub178",
        "\ubc84\ub7ed",
        "\uc5b5\uc6b8",
        "\uccc7\\.\\.",
        "\uccc7\\~",
        "\uce58\\.\\.",
        "\uce58\\~",
        "\ud765\\.\\.",
        "\ud765\\~",
        "\ubdc1",
        "\ud264",
        "\uc9c0\ub784",
        "\u3148\u3139",
        "\uad6c\ub824",
        "\uad6c\ub9ac\ub2e4",
        "\uad6c\ub9ac\ub2f9",
        "\uad6c\ub9ac\ub124",
        "\uad6c\ub9bc",
        "\uc090\uc9d0",
        "\uc090\uc84c",
        "\uc090\ucce4",
        "\uc090\uc838",
        "\uc090\uccd0",
        "\uc090\uce68",
        "\uc090\uc9c8\uaebc\uc57c",
        "\uc090\uce60\uaebc\uc57c",
        "\uc090\uc9c8\uaf2c\uc57c",
        "\uc090\uce60\uaf2c\uc57c",
        "\uc8fd\uc5ec\ubc84",
        "\uc8fc\uaca8\ubc84",
        "\uc8fd\ub294\ub2e4",
        "\ubd84\ud568",
        "\ubd84\ud558",
        "\ubd84\ud5c8",
        "\uad18\uc538",
        "\uc57d \uc62c",
        "\uc57d\uc62c",
        "\uc57d \uc624\ub974",
        "\ubed4\ubed4",
        "\ubbf8\uc6cc",
        "\ubbf8\uc6b0\ub2e4",
        "\ubc09\uc0c1",
        "\ube44\ud638\uac10",
        "\uc9c4\uc0c1",
        "\ud654\ub098",
        "\ud654\ub0ac",
        "\\'0\\'",
        "\u3157",
        "` \u76bf\u00b4",
        "\uff40\u0434\u00b4",
        "\uff40\u03b5\u00b4",
        "\uffe3 \u25b3\uffe3",

    };

    /**
     * Input "^^:" shows how the lists interact: Good's caret entry fails because ':' follows,
     * while Worry's "\\^\\^\\:" matches with end 3, so WORRY wins with gauge 3.
     */
    public static final String[] Worry = {
        "\ucc3d\ud53c",
        "\ucc59\ud53c",
        "\uc465\uc2a4",
        "\ub2f9\ud669",
        "\ub180\ub790",
        "\ub180\ub7ac",
        "\uace0\ubbfc",
        "\ucc1c\ucc1c",
        "\uaec4\uca4d\uc9c0\uadfc",
        "\uc5b4\uc0c9",
        "\uc73c\uc0c9",
        "\uae34\uc7a5",
        "\uac81\ub098",
        "\uac82\ub098",
        "\uac81\ub09c",
        "\uac81\uc774\ub098",
        "\uac71\uc815\uc774\uc57c",
        "\uac71\uc815\ub418",
        "\uac71\uc815\ub428",
        "\uac71\uc815\uc784",
        "\uac71\uc815\uc911",
        "\ub5a8\ub9ac\ub294",
        "\ub5a8\ub9bc",
        "\ub5a8\ub824",
        "\uc870\ub9c8\uc870\ub9c8",
        "\uc2ec\uc2ec",
        "\uc2dc\ubb34\uc2dc\ubb34",
        "\ub530\ubd84",
        "\uadc0\ucc2e",
        "\uadc0\ucc2c",
        "\uad6c\ucc2c",
        "\uadc0\ucc28",
        "\ub09c\uac10",
        "\uc560\ub9e4",
        "\uc544\ub9ac\uc1a1",
        "\uae00\uc384\\.\\.",
        "\uae00\uc384\\?",
        "\uae00\uc384\\~",
        "\ub35c\ub35c\ub35c",
        "\ud6c4\ub35c\ub35c",
        "\u3137\u3137",
        "\ud734\\~",
        "\ud734\\.\\.",
        "\ud734\uc6b0",
        "\uc5d0\ud734",
        "\uc5d0\ud600",
        "\uc5d0\ud6a8",
        "\uc74c\\.\\.",
        "\uc5c4\\.\\.",
        "\ud760\\.\\.",
        "\uc5b4\uca54",
        "\uc5b4\uca4c",
        "\uc5b4\uc9f8",
        "\uc6b0\uc9f8",
        "\ubd80\ub2f4",
        "\ud138\uc369",
        "\ubb34\uc11c",
        "\ubb34\uc12d",
        "\ubb34\uc154",
        "\ubb34\uc2dc\ubb34\uc2dc",
        "\uc0b4\ubc8c",
        "\uc0b4\ub5a8\ub9ac",
        "\ubd88\uc548",
        "\ucd08\uc870",
        "\uc870\uae09",
        "\uc548\uc808\ubd80\uc808",
        "\ub450\ub824",
        "\ub450\ub835",
        "\ub180\ub77c",
        "\ub180\ub78d",
        "\ub180\ub790",
        "\uae30\ub9c9",
        "\ubb65\ubbf8",
        "\ucf01",
        "\u261e\u261c",
        "\\^\\^\\:",
        "\\-\\_\\-",
        "\uffe3 \uffe3",
        "\u3161 \u3161",
        "\\-\u3145\\-",
        "\u00ba o \u00ba",
        "\u00ba \u0434 \u00ba",
        "\u3161\\.\\.\u3161",
        "\u2299\\_\u2299",
        "\uffe3\uff5e\uffe3",
        "\u3186\uff5e\u3186",
        "\uffe3 \\.\uffe3",
        "\uffe3\u3137\uffe3",
        "\uffe3\u0394\uffe3",
        "\uffe3\u25a1\uffe3",
        "\uffe3 \u03c5\uffe3",
        "\\.\\.\\( \\-\\.\\-\\)\\(\\-\\.\\-\\)\\(\\-\\.\\- \\)",
        "\\(\\'\\' \\)\\( \\'\\'\\)\\(\\.\\. \\)\\( \\.\\.\\)",
        "x \\_x",

    };

    private int mEmotion;   // 감정 상태
    private int[] mGages; // Excluded, Good, Sad, Angry, Worry의 Pos값...
    /**
     * Wall-clock milliseconds spent in the latest parse(); it is 0 before any parse.
     */
    private long mDuration;

    /**
     * Stored as given and read again on every parse(); a null input yields no emotion.
     */
    private CharSequence mInput;
    /**
     * Null means no callbacks are made.
     */
    private OnFindListener mFindListener;

    /**
     * The cast selects the CharSequence overload; without it, this(str) would resolve to this
     * constructor itself.
     */
    public EmotionEngine(String str) {
        this((CharSequence) str);
    }

    /**
     * Clears the listener and calls reset() so the getters return defined values before parse()
     * runs.
     */
    public EmotionEngine(CharSequence str) {
        mInput = str;
        mFindListener = null;

        reset();
    }

    /**
     * Allocates a fresh gauge array on each call, indexed by the Emotion codes, with every slot at
     * NOT_EXIST.
     */
    private void reset() {
        mEmotion = Emotion.None;
        mGages = new int[] {
                Emotion.NOT_EXIST,
                Emotion.NOT_EXIST,
                Emotion.NOT_EXIST,
                Emotion.NOT_EXIST,
                Emotion.NOT_EXIST
        };
        mDuration = 0;
    }

    /**
     * True only when a category won in the latest parse().
     */
    private boolean hasEmotion() {
        return mEmotion != Emotion.None;
    }

    public int getEmotion() {
        return mEmotion;
    }

    /**
     * Gives the end offset of that category's last match in the latest parse(). It returns
     * NOT_EXIST for every index, EXCLUDED included, when no category won. When one did, an index
     * outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public int getGage(int emotion) {
        return hasEmotion() ? mGages[emotion] : Emotion.NOT_EXIST;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setOnFindListener(OnFindListener listener) {
        mFindListener = listener;
    }

    /**
     * Returns true when a category was chosen. Example: if GOOD's last match ends at 5, SAD's at
     * 12, ANGRY's also at 12 and WORRY has none, then SAD beats 5, ANGRY fails 12 > 12, and the
     * result is SAD.
     */
    public boolean parse() {
        int oldGage;
        long start = System.currentTimeMillis(); // to check duration

        // Clears the results of the previous run, so the getters reflect only this call.
        reset();

        // This is the exclusion gate. Any exclusion match skips every category pattern, leaves
        // those gauges at NOT_EXIST, makes no listener calls and leaves mEmotion at None.
        if (parse(Emotion.EXCLUDED) == Emotion.NOT_EXIST) {
            // mEmotion is still None here, so getGage() returns NOT_EXIST and the first threshold
            // is -1.
            oldGage = getGage(mEmotion);

            // The comparison is strict, so on a tie the category checked earlier keeps the win.
            // Each later category is compared with the current winner's end, not with its own
            // earlier result.
            if (parse(Emotion.GOOD) > oldGage) {
                mEmotion = Emotion.GOOD;
                oldGage = getGage(mEmotion);
            }

            if (parse(Emotion.SAD) > oldGage) {
                mEmotion = Emotion.SAD;
                oldGage = getGage(mEmotion);
            }

            if (parse(Emotion.ANGRY) > oldGage) {
                mEmotion = Emotion.ANGRY;
                oldGage = getGage(mEmotion);
            }

            // This is the last check, so the threshold does not need updating afterwards.
            if (parse(Emotion.WORRY) > oldGage) {
                mEmotion = Emotion.WORRY;
            }
        }

        // The measured time covers the exclusion check and every category pattern that ran.
        long end = System.currentTimeMillis(); // to check duration
        mDuration =  end - start;

        return hasEmotion();
    }

    /**
     * Runs one category's pattern over the whole input, then stores and returns the end offset of
     * its last match, or NOT_EXIST if there is none. find() resumes after the previous match, so
     * matches never overlap.
     */
    private int parse(int emotion) {
        int ret = Emotion.NOT_EXIST;
        Pattern p = PATTERNS[emotion];

        // A null input skips matching and leaves the result at NOT_EXIST instead of throwing.
        if (mInput != null && p != null) {
            Matcher match = p.matcher(mInput);

            while (match.find()) {
                int start = match.start();
                int end = match.end();

                // Exclusion matches are never reported to the listener.
                if (emotion != Emotion.EXCLUDED && mFindListener != null)
                    mFindListener.onFind(emotion, start, end);

                // This is overwritten on each match. Because each find() starts at or after the
                // previous end, the last value is the largest end seen.
                ret = end;
            }
        }

        // Written even when there is no match, so the gauge always reflects this run rather than
        // an earlier one.
        mGages[emotion] = ret;
        return ret;
    }

    /**
     * Joins a list with "|" into one unanchored alternation, so any entry can match anywhere in
     * the input. A type outside the five codes leaves the empty pattern.
     */
    private static Pattern makePattern(int type) {
        String pattern = "";

        switch(type) {
        case Emotion.EXCLUDED:
            pattern = TextUtils.join("|", Excluded);
            break;
        case Emotion.GOOD:
            pattern = TextUtils.join("|", Good);
            break;
        case Emotion.SAD:
            pattern = TextUtils.join("|", Sad);
            break;
        case Emotion.ANGRY:
            pattern = TextUtils.join("|", Angry);
            break;
        case Emotion.WORRY:
            pattern = TextUtils.join("|", Worry);
            break;
        }

        // This compiles only while PATTERNS is being built at class load. A malformed entry would
        // throw PatternSyntaxException there and fail class initialization.
        return Pattern.compile(pattern);
    }

    /**
     * Static fields are initialized in textual order, so this must stay below the five lists that
     * makePattern() reads; above them, those arrays would still be null.
     */
    private static final Pattern[] PATTERNS = {
        makePattern(Emotion.EXCLUDED),
        makePattern(Emotion.GOOD),
        makePattern(Emotion.SAD),
        makePattern(Emotion.ANGRY),
        makePattern(Emotion.WORRY)
    };
}
