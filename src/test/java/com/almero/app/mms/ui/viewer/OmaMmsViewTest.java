/*
 * Builds a three-slide slideshow, with a vCard on the first slide and plain text on the other two,
 * and checks the compact text OmaMmsView.getSmartView makes of it. The expected string puts each
 * slide on its own line, shows the card as one object replacement character, and adds one
 * attachment label after the last slide.
 */
package com.almero.app.mms.ui.viewer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.almero.app.mms.R;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.model.VCardModel;
import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.CharacterSets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OmaMmsViewTest {

    /** The smart cover's compact view of a slideshow whose first slide carries a contact card. */
    @Test
    public void smartViewCountsTheAttachmentsOnceAfterTheLastSlide() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SlideshowModel slideshow = SlideshowModel.createNew(context);
        SlideModel first = new SlideModel(slideshow);
        File card = new File(context.getCacheDir(), "card.vcf");
        // Writes a real vCard file so the model's Uri points at existing content.
        Files.write(card.toPath(), "BEGIN:VCARD\nFN:Kim\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8));
        first.add(new VCardModel(context, "text/x-vcard", "card.vcf", "card", Uri.fromFile(card)));
        slideshow.add(first);
        for (String text : new String[] {"second", "third"}) {
            SlideModel slide = new SlideModel(slideshow);
            slide.add(new TextModel(context, ContentType.TEXT_PLAIN, text + ".txt", CharacterSets.UTF_8,
                    text.getBytes(StandardCharsets.UTF_8), null));
            slideshow.add(slide);
        }

        // The label is formatted with 1: the single attachment, counted once even though it sits
        // on the first slide.
        String label = context.getString(R.string.str_attach_file, 1);
        assertEquals("\uFFFC\nsecond\nthird" + label,
                OmaMmsView.getSmartView(context, slideshow, 200).toString());
    }
}
