/*
 * Provides the span-editor form of the editing helper: it takes its editor view from the span
 * editor stub, checks a slideshow's contents for forwarding with one CheckForwardMessage, and
 * treats every TextModel as a model to skip.
 */
package com.almero.app.mms.util;

import android.app.Fragment;
import android.content.Context;

import com.almero.app.mms.R;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.ui.mmsedit.CheckForwardMessage;
import com.almero.app.mms.ui.mmsedit.MmsEdit;

public class EditUtilSpan extends EditUtil {
    private CheckForwardMessage mCheckForwardMessage = null;

    public EditUtilSpan(Context context) {
        super(context);
    }

    public EditUtilSpan(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected MmsEdit createEditorView() {
        return (MmsEdit)getStubView(R.id.mmseditor_view_span_editor_stub, R.id.mmseditor_view_span_editor);
    }

    @Override
    protected boolean checkMessageContents(SlideshowModel slideshowModel) {
        // The checker is created on the first check only; later checks hand the new slideshow to
        // the same instance instead of building another.
        if (mCheckForwardMessage == null) {
            mCheckForwardMessage = new CheckForwardMessage(slideshowModel);
        } else {
            mCheckForwardMessage.setSlideshowModel(slideshowModel);
        }
        return mCheckForwardMessage.checkMessageByContent();
    }

    @Override
    protected boolean skipTextModel(MediaModel mediaModel) {
        return mediaModel instanceof TextModel;
    }
}
