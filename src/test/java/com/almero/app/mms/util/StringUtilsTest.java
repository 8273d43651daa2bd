package com.almero.app.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.almero.app.mms.ui.RecipientsSpan;
import com.almero.app.mms.ui.RecipientsUtils;
import com.almero.app.mms.ui.SubjectEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Text rules of the editors: message lengths (KSC5601 bytes, GSM 7-bit septets, UCS-2), the input
 * filters that cut a typed or pasted text at the limit, and which typed text is a phone number.
 */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void subjectFieldCutsTextAtFortyBytes() {
        SubjectEditText subject = new SubjectEditText(RuntimeEnvironment.getApplication());
        subject.setText(repeat("a", 45));
        assertEquals(repeat("a", 40), subject.getText().toString());
        // Hangul takes three bytes in UTF-8: 13 of them fit.
        subject.setText(repeat("\uac00", 20));
        assertEquals(repeat("\uac00", 13), subject.getText().toString());
    }

    @Test
    public void limitStringCountsKsc5601AndKeepsSurrogatePairs() {
        // Search box and spam editor: two bytes a Hangul syllable, one an ASCII character.
        assertEquals(7, StringUtils.getLengthKsc5601("\uac00\ub098abc"));
        assertEquals("\uac00\ub098a", StringUtils.getLimitString("\uac00\ub098abc", 5, true));
        assertEquals("\uac00", StringUtils.getLimitString("\uac00\ub098abc", 3, true));
        assertEquals("a", StringUtils.getLimitString("a\ud83d\ude00b", 4, false));
    }

    @Test
    public void smsLengthPacksGsm7AndCountsOtherTextAsUcs2() {
        assertEquals(140, StringUtils.getSmsByteLength(repeat("a", 160), false));
        assertEquals(160, StringUtils.getSmsByteLength(repeat("a", 160), true));
        // '€' is in the GSM extension table: escape plus character.
        assertEquals(3, StringUtils.getSmsByteLength("a\u20ac", true));
        assertEquals(6, StringUtils.getSmsByteLength("a\uac00\ub098", false));
    }

    @Test
    public void gsm7FilterCutsAtTheSeptetLimit() {
        SpannableString dest = new SpannableString(repeat("a", 159));
        assertNull(StringUtils.getInpuFilterStringGsm7("b", 0, 1, dest, 159, 159, 160));
        assertEquals("b", StringUtils.getInpuFilterStringGsm7("bc", 0, 2, dest, 159, 159, 160));
        // '€' needs two septets: it does not fit in the one left.
        assertEquals("", StringUtils.getInpuFilterStringGsm7("\u20ac", 0, 1, dest, 159, 159, 160));
        // Replacing a selection gives its room back.
        assertNull(StringUtils.getInpuFilterStringGsm7("bc", 0, 2, dest, 0, 1, 160));
    }

    @Test
    public void typedNumberLosesDashesAndOtherTextIsNoNumber() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<RecipientsSpan> spans = RecipientsUtils.getRecipientsInfo(context,
                context.getContentResolver(), "010-1234-5678");
        assertEquals(1, spans.size());
        assertEquals("01012345678", spans.get(0).recipient);
        assertFalse(spans.get(0).isEmail);

        assertTrue(StringUtils.isValidPhoneNumber("+821012345678"));
        assertTrue(StringUtils.isValidPhoneNumber("*23#"));
        assertFalse(StringUtils.isValidPhoneNumber("010+1234"));
        assertFalse(StringUtils.isValidPhoneNumber("010 1234 5678"));
        assertFalse(StringUtils.isValidPhoneNumber("--"));
        assertTrue(StringUtils.isValidAddress("kim@example.com"));
        // A contact's stored number may hold spaces and brackets.
        assertTrue(StringUtils.isValidPhoneNumberAdapterView("(02) 123-4567"));
        assertEquals("021234567", StringUtils.removeDeshforAdapter("(02) 123-4567"));
    }

    /** A searched word after dotted capital I's is marked on the word itself in the chat's text. */
    @Test
    public void searchHighlightMarksWordAfterDottedCapitalI() {
        Spanned shown = (Spanned) StringUtils.highligntToMmsText(RuntimeEnvironment.getApplication(),
                "\u0130\u0130\u0130 ok", "ok", 0);
        StyleSpan[] marks = shown.getSpans(0, shown.length(), StyleSpan.class);
        assertEquals(1, marks.length);
        assertEquals("ok", shown.subSequence(shown.getSpanStart(marks[0]), shown.getSpanEnd(marks[0])).toString());
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
