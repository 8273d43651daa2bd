package com.almero.app.mms.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Telephony.Mms;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SmsPersister;
import com.android.internal.telephony.GsmAlphabet;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Text helpers of the editors and lists: message lengths as SMS and MMS count them (KSC5601 bytes,
 * UTF-8 bytes, GSM 7-bit septets, UCS-2), the input filters that cut a typed or pasted text to a
 * limit, phone number and address checks and clean-ups, and display forms (ellipsis, highlight).
 */
public class StringUtils {
    private static final String TAG = "StringUtils";

    /** The character standing for a media object (an image span) in an editor's text. */
    private static final char MEDIA_PLACEHOLDER = '\ufffc';
    private static final String ELLIPSIS = "...";
    /** The separator of the addresses of one message. */
    private static final String ADDRESS_SEPARATOR = ";";
    private static final String KOREA_COUNTRY_CODE = "+82";

    private static final Charset KSC5601 = Charset.forName("EUC-KR");

    private StringUtils() {
    }

    // ----------------------------------------------------------------- lengths

    /**
     * Bytes of s in KSC5601 (EUC-KR): 1 for an ASCII character, 2 for any other.
     */
    public static int getLengthKsc5601(String s) {
        if (s == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            length += (s.charAt(i) < 0x80) ? 1 : 2;
        }
        return length;
    }

    /**
     * Bytes of s as a message carries it: KSC5601 bytes when ksc5601, else UTF-8 bytes.
     */
    public static int getByteLength(String s, boolean ksc5601) {
        if (s == null) {
            return 0;
        }
        return ksc5601 ? getLengthKsc5601(s) : s.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * GSM 7-bit septets of s (2 for a character of the extension table), or -1 when s has a
     * character the GSM alphabet lacks.
     */
    public static int getUnitCountGsm7(String s) {
        if (s == null) {
            return 0;
        }
        return GsmAlphabet.countGsmSeptetsUsingTables(s, false, 0, 0);
    }

    /**
     * The length of s as an SMS counts it, in the unit of MmsConfig.getMaxSmsByte: GSM 7-bit text
     * in packed bytes (160 septets make 140 bytes), or in septets when gsm7Limit140; other text as
     * UCS-2, two bytes a character.
     */
    public static int getSmsByteLength(String s, boolean gsm7Limit140) {
        if (s == null) {
            return 0;
        }
        int septets = getUnitCountGsm7(s);
        if (septets >= 0) {
            return gsm7Limit140 ? septets : (septets * 7 + 7) / 8;
        }
        return s.length() * 2;
    }

    /**
     * The longest start of s whose byte length (see getByteLength) is at most limit.
     */
    public static String getLimitString(String s, int limit, boolean ksc5601) {
        if (s == null) {
            return null;
        }
        int end = fittingEnd(s, 0, s.length(), limit, ksc5601 ? Unit.KSC5601 : Unit.UTF8);
        return s.substring(0, end);
    }

    // ----------------------------------------------------------------- input filters

    private enum Unit { KSC5601, UTF8, GSM7, UCS2 }

    private static int unitLength(CharSequence s, int start, int end, Unit unit) {
        String text = s.subSequence(start, end).toString();
        switch (unit) {
            case KSC5601:
                return getLengthKsc5601(text);
            case UTF8:
                return text.getBytes(StandardCharsets.UTF_8).length;
            case GSM7: {
                int septets = getUnitCountGsm7(text);
                return septets >= 0 ? septets : text.length() * 2;
            }
            default:
                return text.length() * 2;
        }
    }

    /**
     * The end of the longest part of s from start (not beyond end) that takes at most limit units;
     * a surrogate pair is never split.
     */
    private static int fittingEnd(CharSequence s, int start, int end, int limit, Unit unit) {
        int used = 0;
        int i = start;
        while (i < end) {
            int next = i + 1;
            if (Character.isHighSurrogate(s.charAt(i)) && next < end
                    && Character.isLowSurrogate(s.charAt(next))) {
                next++;
            }
            used += unitLength(s, i, next, unit);
            if (used > limit) {
                break;
            }
            i = next;
        }
        return i;
    }

    /**
     * An InputFilter's answer for inserting source[start, end) over dest[dstart, dend) with at most
     * limit units in all: null when all of it fits, else the part that fits ("" for none).
     */
    private static String filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend, int limit, Unit unit) {
        end = Math.min(end, source.length());
        int keep = unitLength(dest, 0, dest.length(), unit) - unitLength(dest, dstart, dend, unit);
        if (unit == Unit.GSM7) {
            // septets of the kept text as one string, so a pair split by the selection still counts
            String kept = dest.subSequence(0, dstart).toString()
                    + dest.subSequence(dend, dest.length()).toString();
            keep = unitLength(kept, 0, kept.length(), unit);
        }
        int room = limit - keep;
        if (unitLength(source, start, end, unit) <= room) {
            return null;
        }
        if (room <= 0) {
            return "";
        }
        return source.subSequence(start, fittingEnd(source, start, end, room, unit)).toString();
    }

    /**
     * Filter for a byte limit: KSC5601 bytes when ksc5601, else UTF-8 bytes.
     */
    public static String getInpuFilterStringByte(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend, int limit, boolean ksc5601) {
        return filter(source, start, end, dest, dstart, dend, limit,
                ksc5601 ? Unit.KSC5601 : Unit.UTF8);
    }

    /**
     * Filter for a limit in GSM 7-bit septets.
     */
    public static String getInpuFilterStringGsm7(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend, int limit) {
        return filter(source, start, end, dest, dstart, dend, limit, Unit.GSM7);
    }

    /**
     * Filter for a limit in UCS-2 bytes, two a character.
     */
    public static String getInpuFilterStringUcs2(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend, int limit) {
        return filter(source, start, end, dest, dstart, dend, limit, Unit.UCS2);
    }

    // ----------------------------------------------------------------- character sets

    /**
     * On LG U+, whether an SMS can carry s (every character has a KSC5601 code); always true on
     * the other carriers.
     */
    public static boolean suportEuckrInLGU(String s) {
        if (!FeatureConfig.isLGVendor() || TextUtils.isEmpty(s)) {
            return true;
        }
        return KSC5601.newEncoder().canEncode(s);
    }

    /**
     * The characters of s that have no KSC5601 code, each once, in order; "" when there are none.
     */
    public static String getInvalidKSC5601(String s) {
        StringBuilder invalid = new StringBuilder();
        if (s != null) {
            CharsetEncoder encoder = KSC5601.newEncoder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == MEDIA_PLACEHOLDER || encoder.canEncode(c)) {
                    continue;
                }
                if (invalid.indexOf(String.valueOf(c)) < 0) {
                    invalid.append(c);
                }
            }
        }
        return invalid.toString();
    }

    // ----------------------------------------------------------------- addresses

    public static boolean hasAtSymbol(String s) {
        return s != null && s.indexOf('@') >= 0;
    }

    /**
     * The pause (',') or wait (';') of a contact's dialling string, which a message address can't
     * take.
     */
    public static boolean hasAtContactOptionSymbol(String s) {
        return s != null && (s.indexOf(',') >= 0 || s.indexOf(';') >= 0);
    }

    /**
     * A phone number as typed: digits with '-', '.', '*' and '#', and '+' only in front.
     */
    public static boolean isValidPhoneNumber(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        boolean hasDigit = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                hasDigit = true;
            } else if (c == '+') {
                if (i != 0) return false;
            } else if (c != '-' && c != '.' && c != '*' && c != '#') {
                return false;
            }
        }
        return hasDigit;
    }

    /**
     * A phone number as the Contacts provider stores it, which may also hold spaces, brackets and
     * '/'.
     */
    public static boolean isValidPhoneNumberAdapterView(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        String stripped = removeDeshforAdapter(s);
        return isValidPhoneNumber(stripped);
    }

    /**
     * Only digits and the dialling symbols '-', '+', '*', '#' (no letters, no spaces).
     */
    public static boolean isDigitPhoneNumber(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= '0' && c <= '9') && c != '-' && c != '+' && c != '*' && c != '#') {
                return false;
            }
        }
        return true;
    }

    /**
     * A phone number or an e-mail address.
     */
    public static boolean isValidAddress(String s) {
        return isValidPhoneNumber(s) || (s != null && Mms.isEmailAddress(s));
    }

    /**
     * The address of the public alert (KPAS cell broadcast) messages.
     */
    public static boolean isKPASAddress(String s) {
        return SmsPersister.CB_ADDRESS_VALUE.equals(s);
    }

    /**
     * Whether a number asks for the dual number (ends with '#').
     */
    public static boolean hasDualNo(String[] numbers) {
        return EditUtil.hasDualNo(numbers);
    }

    public static String removeDesh(String s) {
        return (s == null) ? null : s.replace("-", "");
    }

    /**
     * The number without the separators a contact's number may hold ('-', ' ', '.', '(', ')',
     * '/').
     */
    public static String removeDeshforAdapter(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '-' && c != ' ' && c != '.' && c != '(' && c != ')' && c != '/') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String removeCommaChar(String s) {
        return (s == null) ? null : s.replace(",", "");
    }

    /**
     * s without the '#' it ends with (the dual number mark).
     */
    public static String getRemovedEndPoundString(String s) {
        if (s == null) {
            return null;
        }
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '#') {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * The Korean national form of a number: "+821012345678" gives "01012345678".
     */
    public static String replaceInternationalCode(String s) {
        if (s != null && s.startsWith(KOREA_COUNTRY_CODE)) {
            return "0" + s.substring(KOREA_COUNTRY_CODE.length());
        }
        return s;
    }

    public static String[] replaceInternationalCodeArray(String[] numbers) {
        if (numbers == null) {
            return null;
        }
        String[] result = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            result[i] = replaceInternationalCode(numbers[i]);
        }
        return result;
    }

    /**
     * The addresses of one message as stored: the non-empty ones, trimmed, joined by ';'.
     */
    public static String getStringArrayToString(String[] addresses) {
        if (addresses == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            if (address == null || address.trim().length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(ADDRESS_SEPARATOR);
            }
            sb.append(address.trim());
        }
        return sb.toString();
    }

    /**
     * s with the characters a phone number can't hold shown in red.
     */
    public static SpannableStringBuilder wrongCharSetColorSpan(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(s);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean valid = (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '*' || c == '#'
                    || (c == '+' && i == 0);
            if (!valid) {
                sb.setSpan(new ForegroundColorSpan(Color.RED), i, i + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    // ----------------------------------------------------------------- display

    /**
     * s cut to max characters with "..." after it when longer.
     */
    public static String ellipsisString(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        if (max <= 0) {
            return ELLIPSIS;
        }
        return s.substring(0, max) + ELLIPSIS;
    }

    /**
     * s on one line: line breaks become spaces.
     */
    public static String exchangeLFtoFS(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * s has something besides white space.
     */
    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * Two digits: 5 gives "05".
     */
    public static String pad(int c) {
        if (c >= 10) {
            return String.valueOf(c);
        }
        return "0" + String.valueOf(c);
    }

    /**
     * text with each match of highlight (ignoring case) from offset on marked as the search
     * results show it (background, colour, bold).
     */
    public static CharSequence highligntToMmsText(Context context, CharSequence text,
            String highlight, int offset) {
        if (text == null || TextUtils.isEmpty(highlight)) {
            return text;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        String source = text.toString();
        int length = highlight.length();
        int background = context.getResources().getColor(R.color.text_color_highright_background);
        int foreground = context.getResources().getColor(R.color.list_defocus_sub_text_color);
        int index = Math.max(0, offset);
        while (index + length <= source.length()) {
            if (!source.regionMatches(true, index, highlight, 0, length)) {
                index++;
                continue;
            }
            int end = index + length;
            sb.setSpan(new BackgroundColorSpan(background), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(foreground), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = end;
        }
        return sb;
    }

    // ----------------------------------------------------------------- editor text

    /**
     * text without the media placeholders of an editor.
     */
    public static String removeMediaInString(String text) {
        if (text == null) {
            return null;
        }
        return text.replace(String.valueOf(MEDIA_PLACEHOLDER), "");
    }

    /**
     * A view's text without the characters that stand for its image spans.
     */
    public static String replaceImageSpan(String text) {
        if (text == null) {
            return null;
        }
        return removeMediaInString(text).trim();
    }

    /**
     * Puts text[min, max) on the clipboard as plain text, without media placeholders.
     */
    public static void copyToClip(Context context, CharSequence text, int min, int max) {
        if (text == null) {
            return;
        }
        min = Math.max(0, Math.min(min, text.length()));
        max = Math.max(min, Math.min(max, text.length()));
        String copy = removeMediaInString(text.subSequence(min, max).toString());
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, copy));
        }
    }

    /**
     * What a paste of paste over current[min, max) inserts: without media placeholders, and with
     * one space between it and a word it would run into (two spaces that would meet become one).
     */
    public static String makePasteString(String paste, String current, int min, int max) {
        if (paste == null) {
            return null;
        }
        String result = removeMediaInString(paste);
        if (result.length() == 0 || current == null) {
            return result;
        }
        if (min > 0 && min <= current.length()) {
            char before = current.charAt(min - 1);
            char first = result.charAt(0);
            if (Character.isSpaceChar(before) && Character.isSpaceChar(first)) {
                result = result.substring(1);
            } else if (!Character.isSpaceChar(before) && before != '\n'
                    && !Character.isSpaceChar(first) && first != '\n') {
                result = " " + result;
            }
        }
        if (result.length() > 0 && max >= 0 && max < current.length()) {
            char after = current.charAt(max);
            char last = result.charAt(result.length() - 1);
            if (Character.isSpaceChar(after) && Character.isSpaceChar(last)) {
                result = result.substring(0, result.length() - 1);
            } else if (!Character.isSpaceChar(after) && after != '\n'
                    && !Character.isSpaceChar(last) && last != '\n') {
                result = result + " ";
            }
        }
        return result;
    }
}
