/*
 * An image span for a vCard attachment. A tap queries the attachment's row, reads the owning
 * message id and opens AttachedVCardSaveListActivity for that message's MMS URI.
 */
package com.almero.app.mms.ui.viewer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.google.android.mms.util.SqliteWrapper;
import com.almero.app.mms.R;
import com.almero.app.mms.ui.AttachedVCardSaveListActivity;

public class MmsVcardSpan extends MmsImageSpan{
	
	// column holding the owning message id
	private static final int OBJ_MSG_ID_COLUMN = 1;

	private final int THUMB_NAIL_SIZE = 110;
	private final Uri mContentUri;
	private Context mContext;
	
	public MmsVcardSpan(Context context, Uri uri, boolean isDetailed) {
		super(context, uri);
		mContext = context;
		mContentUri = uri;
		mIsDetailed = isDetailed;
		makeDrawable();
	}
	
	public MmsVcardSpan(Context context, Uri uri) {
	    this(context, uri, true);
	}
	
	@Override
	public void makeDrawable() {
		mImageDrawble = mContext.getResources().getDrawable(R.drawable.vcard_thumbnail_icon_s);
	    mImageDrawble.setBounds(0, 0, THUMB_NAIL_SIZE, THUMB_NAIL_SIZE);
	    // Uses the vCard-specific frame variant instead of getFramedDrawable.
	    getFramedDrawableForVcard();
	}
	
	@Override
	public void onClick(View widget) {
		Cursor c = SqliteWrapper.query(mContext, mContext.getContentResolver(), mContentUri, null, null, null, null);
        if(c != null) {
            // An empty result launches nothing. The cursor is closed whenever one was returned.
            if(c.getCount() > 0) {
                c.moveToFirst();
                int nMsgId = c.getInt(OBJ_MSG_ID_COLUMN);
                Uri uri = Uri.parse("content://mms/"+nMsgId);
                Intent intent = new Intent(mContext, AttachedVCardSaveListActivity.class); 
                intent.setData(uri);
                mContext.startActivity(intent);
            }
            c.close();
        }
	}
}
