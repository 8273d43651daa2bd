/*
 * Checks how MsgboxUtil turns a stored address string, possibly several numbers joined by
 * semicolons, into what a box shows as the sender.
 */
package com.almero.app.mms.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SmsPersister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the boxes show a message's sender: the first of several, none, the public alert.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgboxUtilTest {

    @Test
    public void senderShownForSeveralNoneOrPublicAlert() {
        Application app = RuntimeEnvironment.getApplication();
        // The representative address is the first of the semicolon-separated numbers.
        assertEquals("0101234", MsgboxUtil.getRepresentAddress(app, "0101234;0105678"));
        // A trailing semicolon adds no empty address: two numbers count 2.
        assertEquals(2, MsgboxUtil.getAddressSize(app, "0101234;0105678;"));
        // An empty string still counts as one address, which shows as the no-reply label.
        assertEquals(1, MsgboxUtil.getAddressSize(app, ""));
        assertEquals(app.getString(R.string.str_list_no_reply_num), MsgboxUtil.getAddress(app, ""));
        assertEquals(app.getString(R.string.str_list_no_reply_num),
                MsgboxUtil.getRepresentAddress(app, null));
        // The CB_ADDRESS_VALUE sender shows as the str_kpas_title_name string, not as its raw
        // value.
        assertEquals(app.getString(R.string.str_kpas_title_name),
                MsgboxUtil.getAddress(app, SmsPersister.CB_ADDRESS_VALUE));
        assertEquals("0101234", MsgboxUtil.getAddress(app, "0101234"));
    }
}
