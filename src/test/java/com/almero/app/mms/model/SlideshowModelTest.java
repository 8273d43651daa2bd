/*
 * Round-trips slideshows between PduBody and SlideshowModel. The first test builds a body with a
 * UTF-8 text part and a PNG file but no SMIL part. createFromPduBody lays these out as one slide,
 * and toPduBody turns the model back into a body. That body is parsed again and its text, image
 * source, type, URI, duration and text region are compared. The second test repeats the round trip
 * for text stored in EUC-KR and checks that the Korean text survives being written back.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SlideshowModelTest {

    @Test
    public void textAndImageRoundTripThroughPduBodyAndSmil() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File imageFile = new File(context.getCacheDir(), "photo.png");
        // Writes a real 4 by 3 PNG to disk, so the image model reads an actual file whose length
        // counts toward the media size.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", imageFile);

        PduPart textPart = new PduPart();
        textPart.setContentType(ContentType.TEXT_PLAIN.getBytes());
        textPart.setCharset(CharacterSets.UTF_8);
        textPart.setContentLocation("text_0.txt".getBytes());
        // The text is stored as bytes in the charset declared on the part, here UTF-8.
        textPart.setData("Hello slideshow".getBytes(StandardCharsets.UTF_8));
        PduPart imagePart = new PduPart();
        imagePart.setContentType(ContentType.IMAGE_PNG.getBytes());
        imagePart.setContentLocation("photo.png".getBytes());
        imagePart.setDataUri(Uri.fromFile(imageFile));
        PduBody body = new PduBody();
        body.addPart(textPart);
        body.addPart(imagePart);

        // A body without SMIL: text and image are laid out on one slide.
        SlideshowModel slideshow = SlideshowModel.createFromPduBody(context, body);
        assertEquals(1, slideshow.size());
        assertEquals("Hello slideshow", slideshow.get(0).getText().getText());
        assertEquals("photo.png", slideshow.get(0).getImage().getSrc());
        // The media size is the text's byte count plus the image file's length. "Hello slideshow"
        // is 15 UTF-8 bytes, so an image file of n bytes gives 15 + n.
        assertEquals(15 + imageFile.length(), slideshow.getMediaSize());

        // Back to a body: the SMIL part comes first and names both media.
        PduBody roundTrip = slideshow.toPduBody();
        // Three parts in all: the generated SMIL part plus the two media parts.
        assertEquals(3, roundTrip.getPartsNum());
        assertEquals(ContentType.APP_SMIL, new String(roundTrip.getPart(0).getContentType()));
        String smil = new String(roundTrip.getPart(0).getData(), StandardCharsets.UTF_8);
        // The SMIL names each media part by its content location, and the second parse uses those
        // names to find the parts again.
        assertTrue(smil, smil.contains("src=\"photo.png\""));
        assertTrue(smil, smil.contains("src=\"text_0.txt\""));

        // And through that SMIL to the same slideshow again.
        SlideshowModel again = SlideshowModel.createFromPduBody(context, roundTrip);
        assertEquals(1, again.size());
        SlideModel slide = again.get(0);
        assertEquals("Hello slideshow", slide.getText().getText());
        assertEquals("photo.png", slide.getImage().getSrc());
        assertEquals(ContentType.IMAGE_PNG, slide.getImage().getContentType());
        // The image still points at the file URI that was set on the original part.
        assertEquals(Uri.fromFile(imageFile), slide.getImage().getUri());
        assertEquals(slideshow.get(0).getDuration(), slide.getDuration());
        // After the trip through SMIL, the text is placed in the layout's text region.
        assertEquals(LayoutModel.TEXT_REGION_ID, slide.getText().getRegion().getRegionId());
    }

    @Test
    public void textInItsOwnCharsetKeepsThatCharsetBackToABody() throws Exception {
        // Viewing a slideshow writes this body back over the stored message's parts.
        Context context = RuntimeEnvironment.getApplication();
        PduPart textPart = new PduPart();
        textPart.setContentType(ContentType.TEXT_PLAIN.getBytes());
        // The declared charset is EUC-KR, and the data below is encoded to match it.
        textPart.setCharset(CharacterSets.EUC_KR);
        textPart.setContentLocation("text_0.txt".getBytes());
        // Encoded with Java's EUC-KR charset, so the bytes only decode back to this text under the
        // part's declared charset.
        textPart.setData("\uc548\ub155\ud558\uc138\uc694".getBytes("EUC-KR"));
        PduBody body = new PduBody();
        body.addPart(textPart);

        SlideshowModel slideshow = SlideshowModel.createFromPduBody(context, body);
        PduBody roundTrip = slideshow.toPduBody();
        SlideModel slide = SlideshowModel.createFromPduBody(context, roundTrip).get(0);
        // This equality holds only if the charset travels with the text through toPduBody and the
        // second parse.
        assertEquals("\uc548\ub155\ud558\uc138\uc694", slide.getText().getText());
    }
}
