/*
 * Drives the compose and conversation screens end to end against the MMSC that
 * `PhoneStandIns.Rule` provides. For sending, `sharePhotoTo` writes a JPEG and opens
 * `ComposeMessageActivity` with an `ACTION_SEND` intent. It waits for the image to reach the slide
 * editor and enters the recipient. The send click starts `TransactionService`, which the test runs
 * by hand before checking the Sent box through `partTypes` and the request the server got. For
 * receiving, a `RetrieveConf` is held on the server and a WAP push for it goes to
 * `PrivilegedSmsReceiver`; once the started retrieval runs, the Inbox, the popup activity and the
 * `ChattingList` row are checked.
 */
package com.almero.app.mms.ui;

import static com.almero.app.mms.HostWaits.waitFor;
import static com.almero.app.mms.HostWaits.waitForStartedService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.Telephony.Mms;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.Conversation;
import com.almero.app.mms.transaction.MmsApnConnectivityManager;
import com.almero.app.mms.transaction.MessageNotificationAlertPopup;
import com.almero.app.mms.transaction.PrivilegedSmsReceiver;
import com.almero.app.mms.transaction.SmsReceiver;
import com.almero.app.mms.transaction.TransactionService;
import com.almero.app.mms.ui.mmsedit.slideeditor.SlideModelEdit;
import com.android.providers.telephony.PhoneStandIns;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * MMS with a photo on the screens, through the loopback MMSC: sent from the new-message screen,
 * and received into its conversation. The editor draws its thumbnail on an ARGB_4444 canvas,
 * which only native graphics can do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MmsApnConnectivityManager.class)
public class ComposeMmsTest {
    /**
     * The recipient when sending and the sender when receiving; the receiving test also looks up
     * the conversation thread by this number.
     */
    private static final String TO = "01033335555";

    /**
     * The rule's `server()` is the MMSC: the tests read the requests it received and give it
     * messages to hold for retrieval.
     */
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule().readyPhone();
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Runs before each test builds a screen, through the shadow class registered in `@Config`,
        // so every send and retrieve below finds the MMS connection already made.
        MmsApnConnectivityManager.connectMms(mContext);
    }

    @Test
    public void sharedPhotoWithTypedTextIsSentAsMms() throws Exception {
        File photo = new File(mContext.getCacheDir(), "beach.jpg");
        ComposeMessageActivity activity = sharePhotoTo(photo);
        SlideModelEdit editor = (SlideModelEdit) activity.findViewById(R.id.mmseditor_view_slide_editor);
        editor.getEditor().setText("At the beach");
        // The send click only starts the service; nothing is transmitted until the service is run
        // below.
        activity.findViewById(R.id.send_button).performClick();

        Intent send = waitForStartedService(TransactionService.class);
        assertNotNull(send);
        Robolectric.buildService(TransactionService.class, send).create().startCommand(0, 1);
        // Polls until a part of type `image/jpeg` is stored in the Sent box; `partTypes` joins all
        // part types with spaces, so `contains` matches a type inside that string.
        assertTrue(waitFor(() -> partTypes(Mms.Sent.CONTENT_URI).contains("image/jpeg")));
        assertTrue(partTypes(Mms.Sent.CONTENT_URI).contains("text/plain"));

        // Exactly one request reached the server, so the single send produced a single MMS.
        assertEquals(1, mPhone.server().getReceivedRequests().size());
        SendReq req = mPhone.server().getReceivedRequests().get(0);
        assertEquals(TO, req.getTo()[0].getString());
        PduBody body = req.getBody();
        // Maps each part's content type to its data; two parts of the same type would leave only
        // the later one. Here the text/plain and image/jpeg parts give two entries.
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        for (int i = 0; i < body.getPartsNum(); i++) {
            parts.put(new String(body.getPart(i).getContentType()), body.getPart(i).getData());
        }
        assertEquals("At the beach", new String(parts.get("text/plain"), "UTF-8"));
        // The photo goes out byte for byte as `jpeg` wrote it, with no rescaling of this 64x48
        // image.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), parts.get("image/jpeg"));
    }

    @Test
    public void mmsTheSenderRefusesIsReportedAndTheComposerStays() throws Exception {
        // The outbox already holds all the MMS that may wait at once.
        SendReq waiting = new SendReq();
        waiting.addTo(new EncodedStringValue(TO));
        waiting.setBody(new PduBody());
        // The long cast makes the product long arithmetic, so a large size times the scale cannot
        // overflow int.
        waiting.setMessageSize((long) MmsConfig.getMaxMessageSize()
                * MmsConfig.getMaxSizeScaleForPendingMmsAllowed());
        // Stored straight into the Outbox as a pending message, so the send below is refused
        // before any transaction starts.
        PduPersister.getPduPersister(mContext).persist(waiting, Mms.Outbox.CONTENT_URI, true, false, null);

        ComposeMessageActivity activity = sharePhotoTo(new File(mContext.getCacheDir(), "beach.jpg"));
        SlideModelEdit editor = (SlideModelEdit) activity.findViewById(R.id.mmseditor_view_slide_editor);
        activity.findViewById(R.id.send_button).performClick();

        assertTrue(waitFor(() -> mContext.getString(R.string.lms_error).equals(
                ShadowToast.getTextOfLatestToast())));
        // On refusal the composer stays open and keeps the shared image, so the user can retry.
        assertFalse(activity.isFinishing());
        assertEquals(1, editor.getImageCount());
    }

    @Test
    public void receivedMmsShowsItsTextAndPhotoInItsConversation() throws Exception {
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue(TO));
        conf.addTo(new EncodedStringValue("01099998888"));
        // The multipart/related type marks the body as a set of parts shown together, the text and
        // the image below.
        conf.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduBody body = new PduBody();
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        // The UTF-8 charset matches the bytes `setData` gets, so the row can show "Look at this"
        // unchanged.
        text.setCharset(CharacterSets.UTF_8);
        text.setContentLocation("text_0.txt".getBytes());
        text.setData("Look at this".getBytes("UTF-8"));
        body.addPart(text);
        PduPart image = new PduPart();
        image.setContentType("image/jpeg".getBytes());
        image.setContentLocation("beach.jpg".getBytes());
        image.setData(jpeg(new File(mContext.getCacheDir(), "in.jpg")));
        body.addPart(image);
        conf.setBody(body);
        Intent push = new Intent(SmsReceiver.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message")
                .putExtra("data", mPhone.server().compose(mPhone.server().hold(conf)));
        // The receiver is called directly with the push intent rather than through a broadcast.
        new PrivilegedSmsReceiver().onReceive(mContext, push);
        Intent retrieve = waitForStartedService(TransactionService.class);
        assertNotNull(retrieve);
        Robolectric.buildService(TransactionService.class, retrieve).create().startCommand(0, 1);
        assertTrue(waitFor(() -> partTypes(Mms.Inbox.CONTENT_URI).contains("image/jpeg")));
        // The popup screen, through a broadcast that names the app (see PrivilegedSmsReceiverTest).
        final Intent[] popup = new Intent[1];
        // The one-element array lets the lambda hand the intent out; `getNextStartedActivity`
        // removes each intent it returns, so polling stops at the first one started.
        assertTrue(waitFor(() -> (popup[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null));
        assertEquals(MessageNotificationAlertPopup.class.getName(), popup[0].getComponent().getClassName());
        // The popup intent names the app's own package as well as its component.
        assertEquals(mContext.getPackageName(), popup[0].getPackage());

        // The received message joins the thread for its sender `TO`, so this returns that thread's
        // id.
        long threadId = Telephony.Threads.getOrCreateThreadId(mContext, TO);
        Intent open = new Intent(mContext, ChattingList.class).setData(Conversation.getUri(threadId));
        ChattingList activity = Robolectric.buildActivity(ChattingList.class, open).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.history);
        // The adapter's count includes footer views, so footers are subtracted: exactly one
        // message row.
        assertTrue(waitFor(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() == 1));
        // A null convertView makes the adapter build a fresh row for position 0.
        View row = list.getAdapter().getView(0, null, list);
        ViewGroup parts = (ViewGroup) row.findViewById(R.id.mms_attachment_layout);
        // The message's parts load on a worker thread; the row then shows them.
        assertTrue(waitFor(() -> parts.getChildCount() == 2));
        assertEquals("Look at this", ((TextView) parts.getChildAt(0)).getText().toString());
        assertNotNull(parts.getChildAt(1).findViewById(R.id.attach_preview));
    }

    /** The compose screen with a photo shared to it, loaded, and TO typed as its recipient. */
    private ComposeMessageActivity sharePhotoTo(File photo) throws Exception {
        // Writes the photo file; the returned bytes are not needed here.
        jpeg(photo);
        Intent share = new Intent(Intent.ACTION_SEND).setClass(mContext, ComposeMessageActivity.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        ComposeMessageActivity activity =
                Robolectric.buildActivity(ComposeMessageActivity.class, share).setup().get();
        SlideModelEdit editor = (SlideModelEdit) activity.findViewById(R.id.mmseditor_view_slide_editor);
        // Waits until the shared image has been loaded into the slide editor before the recipient
        // is entered.
        assertTrue(waitFor(() -> editor.getImageCount() == 1));
        RecipientsEditor to = (RecipientsEditor) activity.findViewById(R.id.compose_recipientseditor);
        // Focus, the typed number and an Enter key-up through `onKey` make the editor take `TO` as
        // the recipient.
        to.requestFocus();
        to.setText(TO);
        to.onKey(to, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return activity;
    }

    private static byte[] jpeg(File file) throws Exception {
        // Compresses a blank 64x48 ARGB_8888 bitmap at quality 90 into the file, then returns the
        // bytes as stored so callers can compare them with what was sent or received.
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return Files.readAllBytes(file.toPath());
    }

    /** The content types of the parts of the messages in a box. */
    private String partTypes(Uri box) {
        StringBuilder types = new StringBuilder();
        Cursor m = mContext.getContentResolver().query(box, new String[] { Mms._ID }, null, null, null);
        while (m != null && m.moveToNext()) {
            Cursor p = mContext.getContentResolver().query(
                    Uri.parse("content://mms/" + m.getLong(0) + "/part"),
                    new String[] { Mms.Part.CONTENT_TYPE }, null, null, null);
            while (p != null && p.moveToNext()) {
                types.append(p.getString(0)).append(' ');
            }
            if (p != null) {
                p.close();
            }
        }
        if (m != null) {
            m.close();
        }
        return types.toString();
    }
}
