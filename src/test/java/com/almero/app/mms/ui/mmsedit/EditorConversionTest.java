/*
 * Checks that the composer switches between SMS and MMS as each edit is made, reading both
 * EditUtil's state and the counter text on screen. setUp builds a fresh ComposeMessageActivity for
 * each test, reaches its EditUtil by reflection and its slide editor through the view tree. Each
 * test then makes one change that should raise MMS and, where there is one, the change that undoes
 * it. assertMms requires both readings to agree, so a state change that leaves the counter stale
 * also fails.
 */
package com.almero.app.mms.ui.mmsedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.ComposeMessageActivity;
import com.almero.app.mms.ui.RecipientsEditor;
import com.almero.app.mms.ui.mmsedit.slideeditor.SlideModelEdit;
import com.almero.app.mms.util.EditUtil;
import com.android.providers.telephony.PhoneStandIns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * When the composer turns an SMS into an MMS (EditUtil.getMessageType through the counter that
 * each edit updates): text past one SMS (140 bytes), a subject, an e-mail recipient, an
 * attachment, a second slide; and back to SMS when that goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorConversionTest {
    /**
     * The readyPhone rule wraps every test, including setUp, so the activity is always built with
     * it in place.
     */
    @Rule
    public final PhoneStandIns.Rule mPhone = new PhoneStandIns.Rule().readyPhone();
    private Context mContext;
    private ComposeMessageActivity mActivity;
    private EditUtil mEditUtil;
    private SlideModelEdit mEditor;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mContext, ComposeMessageActivity.class)).setup().get();
        // mEditUtil is a private field of the activity read by name, so renaming that field breaks
        // every test here.
        mEditUtil = ReflectionHelpers.getField(mActivity, "mEditUtil");
        mEditor = (SlideModelEdit) mActivity.findViewById(R.id.mmseditor_view_slide_editor);
    }

    /** The state the composer is in and the type its counter shows. */
    private void assertMms(boolean mms) {
        assertEquals(mms, mEditUtil.isMmsState());
        // Only the end of the counter text is compared, so whatever precedes the type label is
        // ignored; the full text is passed as the failure message.
        String counter = ((TextView) mActivity.findViewById(R.id.text_counter)).getText().toString();
        assertTrue(counter, counter.endsWith(mms ? "MMS" : "SMS"));
    }

    /**
     * Builds a string of count copies of c; a count of 0 gives an empty string.
     */
    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void textPastOneSmsMakesMms() {
        // 160 GSM 7-bit characters pack into 140 bytes; one more does not fit.
        mEditor.getEditor().setText(repeat('a', 160));
        assertMms(false);
        mEditor.getEditor().setText(repeat('a', 161));
        assertMms(true);
        // Text outside the GSM alphabet takes two bytes a character: 70 fit.
        mEditor.getEditor().setText(repeat('\uAC00', 70));
        // 70 two-byte characters make 140 bytes, exactly one SMS; 71 make 142 bytes and must turn
        // MMS.
        assertMms(false);
        mEditor.getEditor().setText(repeat('\uAC00', 71));
        assertMms(true);
    }

    @Test
    public void subjectMakesMmsUntilHidden() {
        mEditor.getEditor().setText("Hello");
        // A short body with a subject is already MMS, and hideSubject must lower it again, so the
        // subject counts only while it is shown.
        mEditUtil.setSubjectText("Lunch");
        assertMms(true);
        mEditUtil.hideSubject();
        assertMms(false);
    }

    @Test
    public void emailRecipientMakesMms() {
        RecipientsEditor to = (RecipientsEditor) mActivity.findViewById(R.id.compose_recipientseditor);
        to.requestFocus();
        to.setText("01011112222");
        // The recipient is committed by an ENTER key-up sent straight to onKey after focus; a
        // phone number alone keeps SMS.
        to.onKey(to, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertMms(false);
        // setText replaces the phone number, and committing the e-mail address alone must raise
        // MMS.
        to.setText("kim@example.com");
        to.onKey(to, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertMms(true);
    }

    @Test
    public void attachmentMakesMmsUntilRemoved() throws Exception {
        // A 1000-byte file of zero bytes in the cache directory; setMedia is expected to accept it
        // as sound.
        File sound = new File(mContext.getCacheDir(), "ring.mp3");
        FileOutputStream out = new FileOutputStream(sound);
        out.write(new byte[1000]);
        out.close();
        assertEquals(EditUtil.OK, mEditUtil.setMedia(EditUtil.MEDIA_SOUND, Uri.fromFile(sound),
                null, null));
        assertMms(true);
        // Removal uses the src of the first media the editor lists, so this relies on the sound
        // being that entry.
        assertTrue(mEditUtil.removeMedia(mEditor.getMedias().get(0).getSrc()));
        assertMms(false);
    }

    @Test
    public void secondSlideMakesMmsUntilRemoved() {
        assertTrue(mEditUtil.appendSlide());
        assertMms(true);
        // The slide at index 1 is removed and the type must fall back to SMS.
        assertTrue(mEditUtil.removeSlide(1));
        assertMms(false);
    }
}
