package com.almero.app.mms.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.almero.app.mms.util.MsgboxUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The carrier SMS body formats as the message list and the callback button read them through
 * MsgboxUtil: the callback URL and the text shown are cut at the separators of each format.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsBodyParsersTest {
    private static final String GS = "\u001D";
    private static final int SKT_CALLBACK_URL = 100;
    private static final int KT_CALLBACK_URL = 5;
    private static final int LGU_BROADCAST = 302;
    private static final int LGU_SHARED_SMS = 303;

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void callbackUrlStandsBeforeTheVerticalTab() {
        String body = "http://m.example.com/e\u000BYour coupon is ready";

        for (int type : new int[] { SKT_CALLBACK_URL, KT_CALLBACK_URL }) {
            assertEquals("http://m.example.com/e", MsgboxUtil.getCallbackUrl(mContext, body, type));
            assertEquals("Your coupon is ready", MsgboxUtil.getFormatedMessage(mContext, body, type));
        }
    }

    @Test
    public void sharedMessageIsCutIntoMessageAppCommandAndPayload() {
        String body = "Photo for you" + GS + "ALBUM01" + GS + "0" + GS + "id=42\u0003rest";

        assertEquals("Photo for you", MsgboxUtil.getFormatedMessage(mContext, body, LGU_SHARED_SMS));
        // The payload up to the end-of-text mark is what the callback opens.
        assertEquals("id=42", MsgboxUtil.getCallbackUrl(mContext, body, LGU_SHARED_SMS));
        // An application id over 8 characters makes it no shared message: no payload.
        assertNull(MsgboxUtil.getCallbackUrl(mContext,
                "Photo" + GS + "ALBUMAPP9" + GS + "0" + GS + "id=42\u0003", LGU_SHARED_SMS));
    }

    @Test
    public void broadcastUrlFollowsTheGroupSeparator() {
        String body = "Live\r\n now" + GS + "http://tv.example.com/1";

        assertTrue(MsgboxUtil.isCallbackUrlMessage(mContext, LGU_BROADCAST, body));
        assertEquals("http://tv.example.com/1",
                MsgboxUtil.getCallbackUrl(mContext, body, LGU_BROADCAST));
        // Control characters are dropped from the text.
        assertEquals("Live now", MsgboxUtil.getFormatedMessage(mContext, body, LGU_BROADCAST));
        // Without a separator there is no URL, so no callback.
        assertFalse(MsgboxUtil.isCallbackUrlMessage(mContext, LGU_BROADCAST, "Just text"));
    }
}
