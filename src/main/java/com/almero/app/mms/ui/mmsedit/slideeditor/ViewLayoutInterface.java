package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.net.Uri;

/**
 * Told by a media wrapper layout (ImageViewLayout, NameViewLayout) that its remove button was
 * tapped, with the URI of the media it shows (null when none is bound).
 */
public interface ViewLayoutInterface {
    public void removeMediaView(Uri uri);
}
