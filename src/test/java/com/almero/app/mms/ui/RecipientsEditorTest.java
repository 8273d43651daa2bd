package com.almero.app.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.almero.app.mms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecipientsEditorTest {

    /**
     * The compose screen's recipients editor inflates on its auto-complete base, with its
     * suggestion adapter and no recipient yet.
     */
    @Test
    public void composeLayoutInflatesRecipientsEditor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.compose, null);

        RecipientsEditor editor = (RecipientsEditor) root.findViewById(R.id.compose_recipientseditor);
        assertTrue(editor.getAdapter() instanceof RecipientsAdapter);
        assertFalse(editor.isSeletedList());
        assertEquals(0, editor.getRecipientCount());
    }
}
