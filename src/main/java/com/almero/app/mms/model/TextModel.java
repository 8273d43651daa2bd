package com.almero.app.mms.model;

import android.content.Context;

import com.google.android.mms.pdu.CharacterSets;
import com.almero.app.mms.util.Log;

import org.w3c.dom.events.Event;

import java.io.UnsupportedEncodingException;

/**
 * The text of a slide, kept decoded along with the MIBenum charset of its part.
 */
public class TextModel extends RegionMediaModel {
    private static final String TAG = "TextModel";

    private final int mCharset;
    private final String mText;

    /**
     * The data is decoded with the charset (a MIBenum value, e.g. 106 for UTF-8); an unknown or
     * unspecified charset decodes as UTF-8. Null data gives empty text.
     */
    public TextModel(Context context, String contentType, String src, int charset, byte[] data,
            RegionModel region) {
        super(context, "text", contentType, src, data, region);
        mCharset = charset;
        mText = decode(data, charset);
    }

    private static String decode(byte[] data, int charset) {
        if (data == null) {
            return "";
        }
        if (charset != CharacterSets.ANY_CHARSET) {
            try {
                return new String(data, CharacterSets.getMimeName(charset));
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, "Unsupported charset " + charset + ", decoding as UTF-8");
            }
        }
        try {
            return new String(data, CharacterSets.MIMENAME_UTF_8);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    public String getText() {
        return mText;
    }

    public int getCharset() {
        return mCharset;
    }

    /**
     * A presentation event (e.g. the slide being shown) is passed on to the observers.
     */
    @Override
    public void handleEvent(Event evt) {
        notifyModelChanged(false);
    }
}
