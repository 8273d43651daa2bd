/*
 * Tests the composer's attachment limits through `EditUtil.setMedia`. `openComposer` builds
 * `ComposeMessageActivity`, takes its private `mEditUtil` by reflection and finds the slide editor
 * view. Each test then calls `setMedia` directly and reads counts and sizes back from the editor.
 * The helpers write test files into the cache directory: `image` writes a compressed bitmap,
 * `bytes` a zero-filled file of an exact size, and `vCardPart` a stored vCard part. The return
 * code names the rule that applied: `OK`, `MESSAGE_SIZE_EXCEEDED`, `IMAGE_COUNT_EXCEEDED` or
 * `CONTENT_COUNT_EXCEEDED`.
 */
package com.almero.app.mms.ui.mmsedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.almero.app.mms.HostWaits;
import com.almero.app.mms.R;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.ui.ComposeMessageActivity;
import com.almero.app.mms.ui.mmsedit.slideeditor.SlideModelEdit;
import com.almero.app.mms.util.EditUtil;
import com.android.providers.telephony.PhoneStandIns;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The composer's attachment rules (EditUtil.setMedia into the slide editor), with the limits of
 * res/xml/mms_config.xml: 300 KB messages (35 KB kept for the SMIL), 640x480 images, 10 slides,
 * 3 vCards.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorAttachTest {
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule().readyPhone();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private EditUtil mEditUtil;
    private SlideModelEdit mEditor;

    private void openComposer(Intent intent) {
        ComposeMessageActivity activity =
                Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        // `mEditUtil` is private to the activity, so it is read by reflection.
        mEditUtil = ReflectionHelpers.getField(activity, "mEditUtil");
        mEditor = (SlideModelEdit) activity.findViewById(R.id.mmseditor_view_slide_editor);
    }

    private void openComposer() {
        openComposer(new Intent(mContext, ComposeMessageActivity.class));
    }

    @Test
    public void photoIsScaledToTheCarrierResolutionEitherWayRound() throws Exception {
        openComposer();
        // With a handler, as the attach handler calls it, the model goes to the handler.
        ImageModel wide = (ImageModel) attachThroughHandler(
                image("wide.jpg", 1280, 960, Bitmap.CompressFormat.JPEG));
        assertEquals(640, wide.getWidth());
        assertEquals(480, wide.getHeight());

        // A portrait photo within 640x480 turned upright fits as it is.
        Uri upright = image("upright.jpg", 480, 640, Bitmap.CompressFormat.JPEG);
        ImageModel kept = (ImageModel) attachThroughHandler(upright);
        assertEquals(480, kept.getWidth());
        assertEquals(640, kept.getHeight());
        assertEquals(new File(upright.getPath()).length(), kept.getMediaSize());
    }

    private MediaModel attachThroughHandler(Uri uri) {
        final MediaModel[] attached = new MediaModel[1];
        // A main-looper handler catches the attach callback and ignores other messages;
        // `idleMainLooper` delivers it, and the result stays null if no callback was sent.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == EditUtil.EVENT_CALLBACK_ATTACH_EDITOR) {
                    attached[0] = (MediaModel) msg.obj;
                }
            }
        };
        assertEquals(EditUtil.OK, mEditUtil.setMedia(EditUtil.MEDIA_IMAGE, uri, null, handler));
        ShadowLooper.idleMainLooper();
        return attached[0];
    }

    @Test
    public void mediaOverTheMessageSizeIsRefusedUntilSpaceIsFreed() throws Exception {
        openComposer();
        // 200000 bytes fits. Another 100000 would make 300000, more than the 300 KB limit less the
        // 35 KB kept for SMIL allows, so the second sound is refused and the size stays 200000.
        assertEquals(EditUtil.OK, mEditUtil.setMedia(EditUtil.MEDIA_SOUND, bytes("a.mp3", 200000),
                null, null));
        Uri second = bytes("b.mp3", 100000);
        assertEquals(EditUtil.MESSAGE_SIZE_EXCEEDED,
                mEditUtil.setMedia(EditUtil.MEDIA_SOUND, second, null, null));
        assertEquals(200000, mEditor.getMediaSize());

        // Once the first sound is removed, its bytes no longer count.
        assertTrue(mEditUtil.removeMedia(mEditor.getMedias().get(0).getSrc()));
        assertEquals(0, mEditor.getMediaSize());
        assertEquals(EditUtil.OK, mEditUtil.setMedia(EditUtil.MEDIA_SOUND, second, null, null));
        assertEquals(100000, mEditor.getMediaSize());
    }

    @Test
    public void replacingMediaCreditsTheSizeOfTheReplacedOne() throws Exception {
        openComposer();
        assertEquals(EditUtil.OK, mEditUtil.setMedia(EditUtil.MEDIA_SOUND, bytes("a.mp3", 200000),
                null, null));
        String oldSrc = mEditor.getMedias().get(0).getSrc();

        // 200 KB + 250 KB would not fit; 250 KB in place of the 200 KB does.
        assertEquals(EditUtil.OK, mEditUtil.setMedia(EditUtil.MEDIA_SOUND,
                bytes("c.mp3", 250000), oldSrc, null));
        assertEquals(1, mEditor.getMedias().size());
        assertEquals(250000, mEditor.getMediaSize());
    }

    @Test
    public void imagesStopAtTheSlideLimit() throws Exception {
        openComposer();
        // The same 8x8 PNG is added ten times; each image takes a slide, and the eleventh is
        // refused at the 10-slide limit.
        Uri png = image("dot.png", 8, 8, Bitmap.CompressFormat.PNG);
        for (int i = 0; i < 10; i++) {
            assertEquals("image " + i, EditUtil.OK,
                    mEditUtil.setMedia(EditUtil.MEDIA_IMAGE, png, null, null));
        }
        assertEquals(10, mEditor.getTotalSlideCount());
        assertEquals(EditUtil.IMAGE_COUNT_EXCEEDED,
                mEditUtil.setMedia(EditUtil.MEDIA_IMAGE, png, null, null));
        assertEquals(10, mEditor.getImageCount());
    }

    @Test
    public void vCardsStopAtTheirOwnLimit() throws Exception {
        openComposer();
        // Three vCards are accepted; the fourth is refused with the content-count code, separate
        // from the image limit.
        for (int i = 0; i < 3; i++) {
            assertEquals("vCard " + i, EditUtil.OK,
                    mEditUtil.setMedia(EditUtil.MEDIA_VCARD, vCardPart("card" + i), null, null));
        }
        assertEquals(EditUtil.CONTENT_COUNT_EXCEEDED,
                mEditUtil.setMedia(EditUtil.MEDIA_VCARD, vCardPart("card3"), null, null));
        assertEquals(3, mEditor.getVCardCount());
    }

    @Test
    public void sharedFileOfAnUnsupportedTypeIsRefusedWithADialog() throws Exception {
        // A shared `image/tiff` file is refused: the composer shows a dialog with the
        // unsupported-type message and attaches nothing.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(mContext, ComposeMessageActivity.class)
                .setType("image/tiff").putExtra(Intent.EXTRA_STREAM, bytes("scan.tif", 1000));
        openComposer(share);

        String refusal = mContext.getString(R.string.lms_rcv_error_not_support_type);
        // The dialog appears after setup, so the test polls; `String.valueOf` turns a missing
        // message into "null" rather than throwing.
        boolean refused = HostWaits.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refusal.equals(String.valueOf(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(refused);
        assertEquals(0, mEditor.getImageCount());
    }

    private Uri image(String name, int width, int height, Bitmap.CompressFormat format)
            throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(format, 90, out);
        out.close();
        return Uri.fromFile(file);
    }

    private Uri bytes(String name, int size) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // Zero-filled, so the file's length is exactly `size`; `setMedia` counts that length, e.g.
        // 200000 gives a media size of 200000.
        out.write(new byte[size]);
        out.close();
        return Uri.fromFile(file);
    }

    /** A contact card as the contact picker leaves it: a stored text/x-vcard part. */
    private Uri vCardPart(String name) throws Exception {
        PduPart part = new PduPart();
        part.setContentType("text/x-vcard".getBytes());
        part.setContentLocation((name + ".vcf").getBytes());
        part.setData(("BEGIN:VCARD\r\nN:" + name + "\r\nEND:VCARD\r\n").getBytes());
        // The part is persisted under message id 12345; the URI returned is the part's data URI,
        // read after `persistPart`, and that is what `setMedia` attaches.
        PduPersister.getPduPersister(mContext).persistPart(part, 12345L, null);
        return part.getDataUri();
    }
}
