/*
 * Shared contract for content views and wrappers: model access, unwrapping to the inner view, and
 * release.
 */
package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.view.View;

import com.almero.app.mms.model.MediaModel;

public interface ModelView {
    public void setModel(MediaModel model);
    public MediaModel getModel();
    public View getModelView();
    public void clear();
}
