package com.almero.app.mms.util;

import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the e-mail addresses, web addresses, dates and phone numbers of a message's text into links.
 * Each link opens LinkPopupActivity with its scheme (linkpopup_email, linkpopup_weburl,
 * linkpopup_schedual, linkpopup_phone), which offers what can be done with it.
 */
public class MessageLinkify {
    private static final String SCHEMA_WEB_URL = "linkpopup_weburl";
    private static final String SCHEMA_E_MAIL = "linkpopup_email";
    private static final String SCHEMA_PHONE = "linkpopup_phone";
    private static final String SCHEMA_SCHEDUAL = "linkpopup_schedual";

    /** Fewer digits than this are not taken for a phone number (e.g. amounts). */
    private static final int PHONE_NUMBER_MINIMUM_DIGITS = 7;

    private MessageLinkify() {
    }

    private static class LinkSpec {
        String url;
        int start;
        int end;
    }

    /**
     * text with its links added; spans already in text (smileys, highlights) stay. Where two kinds
     * overlap, the earlier kind in the order above wins.
     */
    public static CharSequence SkyMmsAddLinks(CharSequence text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

        // Links already present keep their place.
        for (URLSpan old : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            LinkSpec spec = new LinkSpec();
            spec.start = spannable.getSpanStart(old);
            spec.end = spannable.getSpanEnd(old);
            links.add(spec);
        }

        gatherLinks(links, spannable, Patterns.EMAIL_ADDRESS, SCHEMA_E_MAIL, 0);
        gatherLinks(links, spannable, Patterns.WEB_URL, SCHEMA_WEB_URL, 0);
        gatherLinks(links, spannable, DateParser.SCHEDUAL_PATTERN, SCHEMA_SCHEDUAL, 0);
        gatherLinks(links, spannable, Patterns.PHONE, SCHEMA_PHONE, PHONE_NUMBER_MINIMUM_DIGITS);

        for (LinkSpec link : links) {
            if (link.url != null) {
                spannable.setSpan(new URLSpan(link.url), link.start, link.end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    private static void gatherLinks(ArrayList<LinkSpec> links, CharSequence text, Pattern pattern,
            String scheme, int minimumDigits) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            String found = m.group().trim();
            if (found.length() == 0) {
                continue;
            }
            // The pattern may take trailing spaces (dates): the link covers the text only.
            end = start + m.group().indexOf(found) + found.length();
            start = end - found.length();

            if (minimumDigits > 0 && countDigits(found) < minimumDigits) {
                continue;
            }
            if (overlaps(links, start, end)) {
                continue;
            }
            if (SCHEMA_PHONE.equals(scheme)) {
                found = found.replaceAll("[^0-9+*#]", "");
            }
            LinkSpec spec = new LinkSpec();
            spec.url = new Uri.Builder().scheme(scheme).opaquePart(found).build().toString();
            spec.start = start;
            spec.end = end;
            links.add(spec);
        }
    }

    private static boolean overlaps(ArrayList<LinkSpec> links, int start, int end) {
        for (LinkSpec link : links) {
            if (start < link.end && link.start < end) {
                return true;
            }
        }
        return false;
    }

    private static int countDigits(String s) {
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                digits++;
            }
        }
        return digits;
    }
}
