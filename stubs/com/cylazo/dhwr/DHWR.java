/*
 * Stand-in for com.cylazo.dhwr.DHWR, the native handwriting recognition engine (a JNI library
 * with its dictionaries, not rebuilt). It checks what it is given and answers with its own status
 * codes, but recognises no text: Recognize leaves the result empty and reports ERR_NO_RESULT.
 */
package com.cylazo.dhwr;

import java.util.ArrayList;

public final class DHWR {
    /** Status codes. */
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_INVALID_PARAM = 1;
    public static final int ERR_NOT_CREATED = 2;
    public static final int ERR_NO_INK = 3;
    public static final int ERR_NO_LANGUAGE = 4;
    /** The engine has no recognition model, so it has no candidate for the ink. */
    public static final int ERR_NO_RESULT = 5;

    /** Recognition type flags, or-ed per language in Setting.AddLanguage. */
    public static final int DTYPE_NONE = 0x0000;
    public static final int DTYPE_UPPERCASE = 0x0001;
    public static final int DTYPE_LOWERCASE = 0x0002;
    public static final int DTYPE_NUMERIC = 0x0004;
    public static final int DTYPE_PUNCTUATION = 0x0008;
    public static final int DTYPE_AUTO_SPACE = 0x1000;
    public static final int DTYPE_MULTI_LINE = 0x2000;

    /** Largest engine parameter id. */
    private static final int MAX_PARAM_ID = 31;

    private static boolean sCreated;
    /** True once SetAttribute has taken a setting with a language. */
    private static boolean sAttributeSet;

    private DHWR() {
    }

    /** Sets engine parameter id (0 to 31) to value. */
    public static int SetParam(int id, byte[] value) {
        return (id < 0 || id > MAX_PARAM_ID || value == null) ? ERR_INVALID_PARAM : ERR_SUCCESS;
    }

    /** Folder of the recognition dictionaries. */
    public static int SetExternalResourcePath(char[] path) {
        return path == null ? ERR_INVALID_PARAM : ERR_SUCCESS;
    }

    /** Folder of the engine's native libraries. */
    public static int SetExternalLibraryPath(char[] path) {
        return path == null ? ERR_INVALID_PARAM : ERR_SUCCESS;
    }

    public static int Create() {
        sCreated = true;
        return ERR_SUCCESS;
    }

    public static int Close() {
        if (!sCreated) {
            return ERR_NOT_CREATED;
        }
        sCreated = false;
        sAttributeSet = false;
        return ERR_SUCCESS;
    }

    /** Hands a setting to the engine; it needs at least one language. */
    public static int SetAttribute(Setting setting) {
        if (!sCreated) {
            return ERR_NOT_CREATED;
        }
        if (setting == null) {
            return ERR_INVALID_PARAM;
        }
        if (setting.GetLanguageSize() == 0) {
            return ERR_NO_LANGUAGE;
        }
        sAttributeSet = true;
        return ERR_SUCCESS;
    }

    /**
     * Recognises ink into result (cleared first). Without a recognition model no candidate is
     * found: result stays empty and ERR_NO_RESULT is returned.
     */
    public static int Recognize(Ink ink, Result result) {
        if (!sCreated) {
            return ERR_NOT_CREATED;
        }
        if (ink == null || result == null) {
            return ERR_INVALID_PARAM;
        }
        result.clear();
        if (!sAttributeSet) {
            return ERR_NO_LANGUAGE;
        }
        if (ink.GetSize() == 0) {
            return ERR_NO_INK;
        }
        return ERR_NO_RESULT;
    }

    /** Strokes of handwriting: points in order, each stroke closed by EndStroke. */
    public static class Ink {
        private final ArrayList<short[]> mPoints = new ArrayList<short[]>();
        private int mStrokes;
        private boolean mInStroke;

        /** Adds a point to the current stroke; false for a point left of or above the area. */
        public boolean AddPoint(short x, short y) {
            if (x < 0 || y < 0) {
                return false;
            }
            mPoints.add(new short[] { x, y });
            mInStroke = true;
            return true;
        }

        /** Closes the current stroke; false when it has no point. */
        public boolean EndStroke() {
            if (!mInStroke) {
                return false;
            }
            mStrokes++;
            mInStroke = false;
            return true;
        }

        public void Clear() {
            mPoints.clear();
            mStrokes = 0;
            mInStroke = false;
        }

        /** Number of closed strokes. */
        public int GetSize() {
            return mStrokes;
        }
    }

    /**
     * What to recognise and how. Only the languages are kept (SetAttribute needs one); the engine
     * recognises no text, so the other settings are taken and change nothing.
     */
    public static class Setting {
        private final ArrayList<int[]> mLanguages = new ArrayList<int[]>();

        public void ClearLanguage() {
            mLanguages.clear();
        }

        /** Adds language lang with its DTYPE_ flags. */
        public void AddLanguage(int lang, int type) {
            mLanguages.add(new int[] { lang, type });
        }

        public int GetLanguageSize() {
            return mLanguages.size();
        }

        /** Extra characters (symbols) that may be recognised. */
        public void SetUserCharSet(char[] charSet) {
        }

        /** 0: whole text at once, 1: stroke by stroke. */
        public void SetMode(int mode) {
        }

        /** Most candidates per block. */
        public void SetCandidateSize(int size) {
        }

        public void SetContinuity(boolean continuity) {
        }

        /** Area of the writing view and the letter size rate (percent of its height). */
        public int SetWritingArea(int left, int top, int right, int bottom, int sizeRate) {
            if (right <= left || bottom <= top || sizeRate <= 0) {
                return ERR_INVALID_PARAM;
            }
            return ERR_SUCCESS;
        }
    }

    /** Recognition result: lines of text. */
    public static class Result extends ArrayList<Line> {
    }

    /** One line of the result: blocks (words or letters). */
    public static class Line extends ArrayList<Block> {
    }

    /** One block with its candidate texts, best first. */
    public static class Block {
        public final ArrayList<String> candidates = new ArrayList<String>();
    }
}
