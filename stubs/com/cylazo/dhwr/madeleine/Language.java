/*
 * Stand-in for com.cylazo.dhwr.madeleine.Language, one recognition language of the handwriting
 * engine (com.cylazo.dhwr.DHWR) as DHWRService and ImmediatelyReplyActivity pick them: its name,
 * engine language code and DHWR type flags.
 */
package com.cylazo.dhwr.madeleine;

import com.cylazo.dhwr.DHWR;

public class Language {
    /** Engine language codes. */
    private static final int LANG_KOREAN = 1;
    private static final int LANG_ENGLISH = 2;

    public static final Language TYPE_KOREAN =
            new Language("Korean", LANG_KOREAN, DHWR.DTYPE_NONE);
    public static final Language TYPE_ENGLISH =
            new Language("English", LANG_ENGLISH, DHWR.DTYPE_UPPERCASE | DHWR.DTYPE_LOWERCASE);
    public static final Language TYPE_NUMERIC =
            new Language("Numeric", LANG_ENGLISH, DHWR.DTYPE_NUMERIC);
    public static final Language TYPE_PUNC =
            new Language("Punctuation", LANG_ENGLISH, DHWR.DTYPE_PUNCTUATION);

    /** Name; DHWRService.setMode switches to the symbol set for "Symbol". */
    public final String text;
    public final int lang;
    public final int type;

    public Language(String text, int lang, int type) {
        this.text = text;
        this.lang = lang;
        this.type = type;
    }
}
