/*
 * Stand-in for the OEM framework's ContentType.getVCardTypes(), which the stock
 * com.google.android.mms.ContentType lacks: the vCard content types that MMS may carry, in lower
 * case (callers match a lower-cased type), taken from the stock supported types.
 */
package com.google.android.mms;

import java.util.ArrayList;
import java.util.Locale;

public final class ContentTypeEx {

    private ContentTypeEx() {
    }

    public static ArrayList<String> getVCardTypes() {
        ArrayList<String> types = new ArrayList<String>();
        for (String type : ContentType.getSupportedTypes()) {
            String lower = type.toLowerCase(Locale.ROOT);
            if (lower.contains("vcard") && !types.contains(lower)) {
                types.add(lower);
            }
        }
        return types;
    }
}
