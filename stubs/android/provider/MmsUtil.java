/*
 * Stand-in for android.provider.MmsUtil, an OEM framework class the stock framework lacks. Only
 * getFormatedSnippet, which the message lists use (through MsgboxUtil) to show one line of a
 * message body.
 */
package android.provider;

import android.content.Context;
import android.text.TextUtils;

/**
 * Turns a stored message body into the text a list row shows. Operator push messages store a
 * URL or application fields next to the text; only the text is shown.
 */
public final class MmsUtil {
    /** SKT URL callback (subMsgType 100) and KT URL callback (5): URL, VT, message. */
    private static final char SEP_URL_CALLBACK = '\u000B';
    /** LG U+ push bodies (302 to 310): message, GS, then URL or application fields. */
    private static final char SEP_GROUP = '\u001D';

    private MmsUtil() {
    }

    /**
     * Returns the display text of snippet for the given sub message type, on one line: control
     * characters are dropped and line breaks become spaces. A null snippet gives "".
     */
    public static String getFormatedSnippet(Context context, String snippet, int subMsgType) {
        if (TextUtils.isEmpty(snippet)) {
            return "";
        }
        String text = snippet;
        switch (subMsgType) {
        case 5:
        case 100: {
            int sep = text.indexOf(SEP_URL_CALLBACK);
            if (sep >= 0) {
                text = text.substring(sep + 1);
            }
            break;
        }
        case 302:
        case 303:
        case 304:
        case 305:
        case 306:
        case 307:
        case 308:
        case 309:
        case 310: {
            int sep = text.indexOf(SEP_GROUP);
            if (sep >= 0) {
                text = text.substring(0, sep);
            }
            break;
        }
        default:
            break;
        }
        return toSingleLine(text);
    }

    private static String toSingleLine(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') {
                sb.append(' ');
            } else if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }
}
