package com.almero.app.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The links the message viewer puts on a body: which text becomes which linkpopup_* link (the
 * schemes LinkPopupActivity answers), what stays plain, and that a schedule link reads as a date.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageLinkifyTest {

    @Test
    public void eachKindBecomesItsLinkpopupLink() {
        List<String> links = links("Mail kim@example.com or see www.example.com, "
                + "call 010-1234-5678 on 3/5/2014. Code 1234.");
        assertEquals(4, links.size());
        assertEquals("linkpopup_email:kim@example.com", links.get(0));
        assertEquals("linkpopup_weburl:www.example.com", links.get(1));
        assertEquals("linkpopup_phone:01012345678", links.get(2));
        assertEquals("linkpopup_schedual:3/5/2014", links.get(3));
    }

    @Test
    public void scheduleLinksOpenAsDates() {
        List<String> links = links("Party 14:30, 12/24 or Jan. 22nd, and 3월 5일");
        assertEquals(3, links.size());
        for (String link : links) {
            // LinkPopupActivity: new DateParser(data).parse().getTime()
            assertNotNull(link, new DateParser(link.substring(link.indexOf(':') + 1)).parse());
        }
        assertEquals("linkpopup_schedual:14:30, 12/24", links.get(0));
    }

    /** The links in text order, each as scheme:decoded part, as LinkPopupActivity reads them. */
    private static List<String> links(String body) {
        Spanned text = (Spanned) MessageLinkify.SkyMmsAddLinks(body);
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        List<String> links = new ArrayList<String>();
        for (URLSpan span : spans) {
            Uri uri = Uri.parse(span.getURL());
            links.add(uri.getScheme() + ":" + uri.getSchemeSpecificPart());
        }
        return links;
    }
}
