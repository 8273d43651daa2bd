package com.almero.app.mms.ui.widget;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;

/**
 * The contact photo of the message lists and the viewer. A tap opens the contact's quick card, or
 * offers to save a number no contact has. The photo can be cut to the shape of maskDrawable and
 * framed with circleDrawable (attributes of the layout).
 */
public class MmsQuickContactBadge extends QuickContactBadge {
	private static final String TAG = "MmsQuickContactBadge";
	private static final boolean DEBUG = FeatureConfig.isLoggable();

	private Drawable mMaskDrawable;
	private Drawable mCircleDrawable;
	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MmsQuickContactBadge(Context context) {
		this(context, null);
	}

	public MmsQuickContactBadge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MmsQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MmsQuickContactBadge, defStyle, 0);
		mMaskDrawable = a.getDrawable(R.styleable.MmsQuickContactBadge_maskDrawable);
		mCircleDrawable = a.getDrawable(R.styleable.MmsQuickContactBadge_circleDrawable);
		a.recycle();

		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	/**
	 * Opens the quick card of the contact that has this number, anchored at target; with no such
	 * contact, the screen that adds the number to a contact (new or existing).
	 */
	public void showQuickContact(Context context, View target, String number, int mode, String[] excludeMimes) {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		Uri lookupUri = lookupContact(context, number);
		if (lookupUri != null) {
			ContactsContract.QuickContact.showQuickContact(context, target, lookupUri, mode, excludeMimes);
			return;
		}

		Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
				Uri.fromParts("tel", number, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "showQuickContact: no contacts app for " + number);
		}
	}

	/**
	 * The lookup URI of the first contact with this phone number, or null.
	 */
	private Uri lookupContact(Context context, String number) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = null;
		try {
			c = resolver.query(uri, new String[] { PhoneLookup._ID, PhoneLookup.LOOKUP_KEY }, null, null, null);
			if (c != null && c.moveToFirst()) {
				return ContactsContract.Contacts.getLookupUri(c.getLong(0), c.getString(1));
			}
		} catch (RuntimeException e) {
			// the contacts provider may be missing or refuse the query
			if (DEBUG) Log.w(TAG, "lookupContact: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * With a mask, the photo is drawn on a layer and only the mask's opaque part is kept; the
	 * frame is drawn over it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (mMaskDrawable == null || width <= 0 || height <= 0) {
			super.onDraw(canvas);
		} else {
			int save = canvas.saveLayer(0, 0, width, height, null);
			super.onDraw(canvas);
			canvas.saveLayer(0, 0, width, height, mMaskPaint);
			mMaskDrawable.setBounds(0, 0, width, height);
			mMaskDrawable.draw(canvas);
			canvas.restoreToCount(save);
		}

		if (mCircleDrawable != null) {
			mCircleDrawable.setBounds(0, 0, width, height);
			mCircleDrawable.draw(canvas);
		}
	}
}
