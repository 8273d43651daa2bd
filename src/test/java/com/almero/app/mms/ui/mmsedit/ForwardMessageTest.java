/*
 * Forwards a stored MMS into a fresh composer and checks what the editor keeps when the message
 * breaks a limit. store persists a SendReq built from PduParts into the sent box through
 * PduPersister and returns its Uri. forward starts ComposeMessageActivity with that Uri and the
 * forwarded flag, and keeps the activity and slide editor for the checks. Results are polled with
 * waitFor rather than read at once. A message the editor cannot take leaves it empty, and
 * dismissing the notice starts SlidePickerActivity on the same Uri.
 */
package com.almero.app.mms.ui.mmsedit;

import static com.almero.app.mms.HostWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony.Mms;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.ComposeMessageActivity;
import com.almero.app.mms.ui.mmsedit.pickerui.SlidePickerActivity;
import com.almero.app.mms.ui.mmsedit.slideeditor.SlideModelEdit;
import com.almero.app.mms.util.EditUtil;
import com.android.providers.telephony.PhoneStandIns;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Forwarding a stored MMS into the composer (EditUtil.loadMessage, CheckForwardMessage) under the
 * limits of res/xml/mms_config.xml, and the picker for a message the editor cannot take.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardMessageTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule().readyPhone();
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Both stay null until forward runs, so each test calls it before touching them.
     */
    private ComposeMessageActivity mActivity;
    private SlideModelEdit mEditor;

    @Test
    public void messageOverTheSlideLimitGoesToThePicker() throws Exception {
        PduBody body = new PduBody();
        // The test expects eleven text-only parts to pass the slide limit, so changing that limit
        // in the config changes the outcome.
        for (int i = 0; i < 11; i++) {
            body.addPart(text("text_" + i + ".txt", "Page " + i));
        }
        Uri message = store(body, "Story");
        forward(message);

        // The wait ends only when the latest dialog's message equals the load-and-select string; a
        // dialog with other text keeps it waiting.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && mContext.getString(R.string.str_fail_msg_load_and_select_ui).equals(
                        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // The editor keeps its single starting slide with empty text, so no part of the message
        // was taken.
        assertEquals(1, mEditor.getTotalSlideCount());
        assertEquals("", mEditor.getOnlyText());

        // Closing the notice opens the slide picker on the message.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.dismiss();
        // Idling the main looper runs the work queued by the dismissal, after which the picker
        // start is recorded on the activity.
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(picker);
        assertEquals(SlidePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker receives the stored message's Uri as its data.
        assertEquals(message, picker.getData());
    }

    @Test
    public void mediaPastTheMessageSizeIsLeftOut() throws Exception {
        PduBody body = new PduBody();
        body.addPart(text("text_0.txt", "Both songs"));
        // The test expects the first 200000-byte part to fit the size limit and the second to go
        // past it.
        body.addPart(media("audio/amr", "first.amr", 200000));
        body.addPart(media("audio/amr", "second.amr", 200000));
        forward(store(body, "Songs"));

        // The wait is for exactly one audio part; the latest toast must then be the forward-size
        // failure string.
        assertTrue(waitFor(() -> mEditor.getAudioCount() == 1));
        assertEquals(mContext.getString(R.string.str_fail_attach_media_by_forward_size),
                ShadowToast.getTextOfLatestToast());
        // The kept part is the first one, and its src is the content location given in media.
        assertEquals("first.amr", mEditor.getMedias().get(0).getSrc());
        assertEquals("Both songs", mEditor.getOnlyText());
        assertEquals(1, mEditor.getTotalSlideCount());
        EditUtil editUtil = ReflectionHelpers.getField(mActivity, "mEditUtil");
        // The forwarded subject is the stored one with "FW: " before it.
        assertEquals("FW: Songs", editUtil.getSubjectText());
    }

    @Test
    public void partsOfUnsupportedTypesAreLeftOut() throws Exception {
        PduBody body = new PduBody();
        body.addPart(text("text_0.txt", "Scanned page"));
        // The image/tiff part is dropped with the invalid-media toast while the text part still
        // loads.
        body.addPart(media("image/tiff", "scan.tif", 1000));
        forward(store(body, "Scan"));

        assertTrue(waitFor(() -> "Scanned page".equals(mEditor.getOnlyText())));
        assertEquals(mContext.getString(R.string.str_fail_load_invalid_media),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, mEditor.getImageCount());
        // No image and a media size of zero show that nothing of the TIFF remains.
        assertEquals(0, mEditor.getMediaSize());
    }

    private void forward(Uri message) {
        Intent intent = new Intent(mContext, ComposeMessageActivity.class)
                .putExtra("msg_uri", message).putExtra("forwarded_message", true);
        // The activity reads the extras by name, so "msg_uri" and "forwarded_message" must match
        // what it expects; setup takes it through create, start and resume before returning.
        mActivity = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        mEditor = (SlideModelEdit) mActivity.findViewById(R.id.mmseditor_view_slide_editor);
    }

    private Uri store(PduBody body, String subject) throws Exception {
        SendReq req = new SendReq();
        // One recipient and a subject; the Uri returned is the one the persister assigns under the
        // sent box.
        req.addTo(new EncodedStringValue("01033334444"));
        req.setSubject(new EncodedStringValue(subject));
        req.setBody(body);
        return PduPersister.getPduPersister(mContext)
                .persist(req, Mms.Sent.CONTENT_URI, true, false, null);
    }

    private static PduPart text(String location, String text) throws Exception {
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setCharset(CharacterSets.UTF_8);
        part.setContentLocation(location.getBytes());
        // The bytes are encoded as UTF-8 to match the charset set on the part.
        part.setData(text.getBytes("UTF-8"));
        return part;
    }

    private static PduPart media(String type, String location, int size) {
        PduPart part = new PduPart();
        part.setContentType(type.getBytes());
        part.setContentLocation(location.getBytes());
        // The data is all zero bytes, so only its length and declared type matter.
        part.setData(new byte[size]);
        return part;
    }
}
