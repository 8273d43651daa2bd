/*
 * A ListView subclass with only the two standard constructors, so it behaves like a plain ListView
 * and can be inflated from XML.
 */
package com.almero.app.mms.ui.contentbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class VoiceRecordContentsListView extends ListView {

    public VoiceRecordContentsListView(Context context) {
        super(context); 
    }

    public VoiceRecordContentsListView(Context context, AttributeSet attrs) {
        super(context, attrs); 
    }
}
