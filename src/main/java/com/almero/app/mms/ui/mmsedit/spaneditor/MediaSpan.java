package com.almero.app.mms.ui.mmsedit.spaneditor;

import com.almero.app.mms.model.MediaModel;

/**
 * A span of the span editor that stands for a media model on its U+FFFC placeholder.
 */
public interface MediaSpan {
    public MediaModel getModel();

    /**
     * Frees what the span holds for drawing (its bitmaps).
     */
    public void clear();
}
