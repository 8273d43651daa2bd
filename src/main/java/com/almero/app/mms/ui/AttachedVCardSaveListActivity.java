package com.almero.app.mms.ui;

import android.net.Uri;

import com.almero.app.mms.R;

/**
 * The vCards of one MMS (the intent's data Uri) to save to the memory card, listed and saved as
 * AttachedFileSaveListActivity does with all of a message's attachments.
 */
public class AttachedVCardSaveListActivity extends AttachedFileSaveListActivity {

    private static final String VCARD_SELECTION = "LOWER(ct) IN (?, ?)";
    private static final String[] VCARD_SELECTION_ARGS = { "text/x-vcard", "text/x-v_card" };

    @Override
    protected Uri getMessageUri() {
        return getIntent().getData();
    }

    @Override
    protected int getTitleResId() {
        return R.string.vcard_save_title;
    }

    @Override
    protected String getPartSelection() {
        return VCARD_SELECTION;
    }

    @Override
    protected String[] getPartSelectionArgs() {
        return VCARD_SELECTION_ARGS;
    }
}
