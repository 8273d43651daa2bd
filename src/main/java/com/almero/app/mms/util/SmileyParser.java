/*
 * Replaces the smiley texts of a message with their pictures as ImageSpans. init builds one shared
 * instance from the application context: it reads the texts array, pairs each text with the
 * drawable at the same index, and compiles one pattern matching any of the texts. addSmileySpans
 * then scans a text with that pattern and looks up each match's picture in the map.
 */
package com.almero.app.mms.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.almero.app.mms.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the text smileys of a message (":-)", ";-)" ...) as their pictures. init must run first.
 */
public class SmileyParser {
    private static SmileyParser sInstance;

    /** The pictures of R.array.default_smiley_texts, in the same order. */
    private static final int[] DEFAULT_SMILEY_RES_IDS = {
        R.drawable.emo_im_happy,                // :-)
        R.drawable.emo_im_sad,                  // :-(
        R.drawable.emo_im_winking,              // ;-)
        R.drawable.emo_im_tongue_sticking_out,  // :-P
        R.drawable.emo_im_surprised,            // =-O
        R.drawable.emo_im_kissing,              // :-*
        R.drawable.emo_im_yelling,              // :O
        R.drawable.emo_im_cool,                 // B-)
        R.drawable.emo_im_money_mouth,          // :-$
        R.drawable.emo_im_foot_in_mouth,        // :-!
        R.drawable.emo_im_embarrassed,          // :-[
        R.drawable.emo_im_angel,                // O:-)
        R.drawable.emo_im_undecided,            // :-\
        R.drawable.emo_im_crying,               // :'(
        R.drawable.emo_im_lips_are_sealed,      // :-X
        R.drawable.emo_im_laughing,             // :-D
        R.drawable.emo_im_wtf,                  // o_O
    };

    private final Context mContext;
    private final String[] mSmileyTexts;
    private final Pattern mPattern;
    private final HashMap<String, Integer> mSmileyToRes;

    public static void init(Context context) {
        // Each call builds a new instance and replaces the earlier one.
        sInstance = new SmileyParser(context.getApplicationContext());
    }

    public static SmileyParser getInstance() {
        // Null until init has run.
        return sInstance;
    }

    private SmileyParser(Context context) {
        mContext = context;
        mSmileyTexts = mContext.getResources().getStringArray(R.array.default_smiley_texts);
        if (mSmileyTexts.length != DEFAULT_SMILEY_RES_IDS.length) {
            // Throw an exception if someone updated DEFAULT_SMILEY_RES_IDS
            // and failed to update the texts array.
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }
        mSmileyToRes = new HashMap<String, Integer>(mSmileyTexts.length);
        for (int i = 0; i < mSmileyTexts.length; i++) {
            // If a text is listed twice, the later put overwrites the earlier one, so that text
            // maps to the later picture.
            mSmileyToRes.put(mSmileyTexts[i], DEFAULT_SMILEY_RES_IDS[i]);
        }
        mPattern = buildPattern();
    }

    /**
     * One alternation of every smiley text, e.g. "(\Q:-)\E|\Q:-(\E|...)".
     */
    private Pattern buildPattern() {
        // Only an initial capacity; the builder grows as the quoted texts are appended.
        StringBuilder patternString = new StringBuilder(mSmileyTexts.length * 3);
        patternString.append('(');
        for (String s : mSmileyTexts) {
            // The quoting makes characters such as ')', '*' and '$' match literally instead of
            // acting as regex syntax.
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // Overwrites the trailing '|' with the closing bracket, so "(A|B|" becomes "(A|B)". At any
        // position, the first text in array order that matches is the one taken.
        patternString.replace(patternString.length() - 1, patternString.length(), ")");
        return Pattern.compile(patternString.toString());
    }

    /**
     * text with each smiley text covered by an ImageSpan of its picture.
     */
    public CharSequence addSmileySpans(CharSequence text) {
        // The builder holds the same characters as text, so the matcher's offsets into text also
        // fit the builder.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            // Each match is exactly one of the quoted texts, so the lookup finds its resource id.
            int resId = mSmileyToRes.get(matcher.group());
            // The span covers the smiley's characters, which stay in the text while the picture is
            // drawn in their place; the exclusive flags keep text typed at either edge out of the
            // span.
            builder.setSpan(new ImageSpan(mContext, resId),
                            matcher.start(), matcher.end(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
}
