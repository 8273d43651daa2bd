/*
 * Builds one received-message body in setUp: a SMIL part, a PNG referenced by content id, two text
 * parts and a vCard. It is parsed once with createFromPduBody, and each test inspects the
 * resulting slideshow. The SMIL root layout is 200 by 400, with Text covering the top quarter and
 * Image the rest. Its first par lasts 3 s, and its second par names one text file that no part
 * carries. The image and card files are filled with zero bytes of fixed size, so media sizes are
 * exact numbers.
 */
package com.almero.app.mms.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading a received message through the SMIL part that names its parts: the layout and regions
 * it sets, its pars as slides, and the parts it leaves out.
 */
@RunWith(RobolectricTestRunner.class)
public class SmilReadTest {
    /**
     * The img src cid:pic must match the content id <pic> set on the image part, while lost.txt
     * matches no part's content location.
     */
    private static final String SMIL = "<smil><head><layout>"
            + "<root-layout width=\"200\" height=\"400\"/>"
            + "<region id=\"Text\" left=\"0\" top=\"0\" width=\"100%\" height=\"25%\" fit=\"scroll\"/>"
            + "<region id=\"Image\" left=\"0\" top=\"25%\" width=\"100%\" height=\"75%\" fit=\"meet\"/>"
            + "</layout></head><body>"
            + "<par dur=\"3s\"><img src=\"cid:pic\" region=\"Image\"/>"
            + "<text src=\"note.txt\" region=\"Text\"/></par>"
            + "<par><text src=\"lost.txt\" region=\"Text\"/><text src=\"more.txt\" region=\"Text\"/></par>"
            + "</body></smil>";

    private SlideshowModel mSlideshow;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PduBody body = new PduBody();
        body.addPart(part(ContentType.APP_SMIL, "smil.xml", SMIL));
        PduPart image = part(ContentType.IMAGE_PNG, "IMG_0001.png", null);
        // The content id is stored with angle brackets, and the SMIL's cid:pic reference has to
        // resolve to it.
        image.setContentId("<pic>".getBytes());
        // 300 zero bytes, which is the image's media size checked later.
        image.setDataUri(file(context, "IMG_0001.png", 300));
        body.addPart(image);
        body.addPart(part(ContentType.TEXT_PLAIN, "note.txt", "See you"));
        body.addPart(part(ContentType.TEXT_PLAIN, "more.txt", "at six"));
        // The SMIL never names this vCard part.
        PduPart card = part(ContentType.TEXT_VCARD, "kim.vcf", null);
        card.setDataUri(file(context, "kim.vcf", 120));
        body.addPart(card);
        mSlideshow = SlideshowModel.createFromPduBody(context, body);
    }

    @Test
    public void regionsComeFromTheSmilLayout() {
        LayoutModel layout = mSlideshow.getLayout();
        assertEquals(200, layout.getLayoutWidth());
        RegionModel text = layout.getTextRegion();
        assertEquals(0, text.getTop());
        // Region sizes come from percentages of the 400-pixel root height. Text is 25%, which is
        // 100. Image starts at 25% (100) and is 75% tall (300).
        assertEquals(100, text.getHeight());
        RegionModel image = layout.getImageRegion();
        assertEquals(100, image.getTop());
        assertEquals(300, image.getHeight());
        // Each slide's media refer to the same region objects the layout returns.
        assertEquals(image, mSlideshow.get(0).getImage().getRegion());
        assertEquals(text, mSlideshow.get(0).getText().getRegion());
    }

    @Test
    public void eachParIsASlideWithTheNamedPartsAndItsTime() {
        SlideModel first = mSlideshow.get(0);
        assertEquals(3000, first.getDuration());
        assertEquals("cid:pic", first.getImage().getSrc());
        // The image's media size equals its file length, 300.
        assertEquals(300, first.getImage().getMediaSize());
        assertEquals("See you", first.getText().getText());

        // A par without dur lasts the minimum slide time (5 s); a src naming no part is skipped.
        SlideModel second = mSlideshow.get(1);
        assertEquals(5000, second.getDuration());
        // Only more.txt becomes media; the lost.txt entry adds nothing to the slide.
        assertEquals(1, second.size());
        assertEquals("at six", second.getText().getText());
    }

    @Test
    public void partsTheSmilDoesNotNameGoToALastSlide() {
        assertEquals(3, mSlideshow.size());
        SlideModel last = mSlideshow.get(2);
        assertEquals(1, last.size());
        assertTrue(last.hasVcard());
        assertEquals("kim.vcf", last.get(0).getSrc());
        // The total is image 300 + "See you" 7 bytes + "at six" 6 bytes + card 120; the SMIL part
        // adds nothing to the sum.
        assertEquals(300 + 7 + 6 + 120, mSlideshow.getMediaSize());
    }

    /**
     * Text parts get a UTF-8 charset and inline data; binary parts are passed null text and get a
     * data URI from the caller instead.
     */
    private static PduPart part(String type, String location, String text) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(location.getBytes());
        if (text != null) {
            part.setCharset(CharacterSets.UTF_8);
            part.setData(text.getBytes(StandardCharsets.UTF_8));
        }
        return part;
    }

    /**
     * Writes size zero bytes into the cache directory, so the file length is exactly size.
     */
    private static Uri file(Context context, String name, int size) throws Exception {
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return Uri.fromFile(file);
    }
}
