/*
 * An image span for a vCalendar attachment whose tap opens a save dialog. The dialog offers either
 * to open the file's stored path in a vCalendar viewer or to copy the content to external storage.
 * The storage copy returns an integer result code, and showResult turns that code into a toast or
 * a storage-full dialog. At most one save dialog and one memory dialog are kept in fields at a
 * time.
 */
package com.almero.app.mms.ui.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.almero.app.mms.FileExistException;
import com.almero.app.mms.MemoryException;
import com.almero.app.mms.R;
import com.almero.app.mms.util.ContentBoxPersister;
import com.almero.app.mms.util.Toast;

import java.io.File;
import java.io.IOException;

public class MmsVcalendarSpan extends MmsImageSpan{
	
	// save result codes
	private static final int SAVE_FAIL = -1;
	/**
	 * Result codes passed from saveToSdCard to showResult.
	 */
	private static final int SAVE_DONE = 1;
	private static final int MMC_MEMORY_FULL = 3;
	private static final int SD_NOT_MOUNTED = 4;
	private static final int FILE_EXIST = 5;
	private static final int NOT_SELECED_FILE = 6;

	private final int THUMB_NAIL_SIZE = 110;
	private final Uri mContentUri;
	private Context mContext;
	private AlertDialog mSavedialog = null;
	private AlertDialog mMemoryDialog = null;
	
	/**
	 * mContext is assigned before makeDrawable, which reads it to load the icon.
	 */
	public MmsVcalendarSpan(Context context, Uri uri, boolean isDetailed) {
		super(context, uri);
		mContext = context;
		mContentUri = uri;
		mIsDetailed = isDetailed;
		makeDrawable();
	}
	
	public MmsVcalendarSpan(Context context, Uri uri) {
	    this(context, uri, true);
	}
	
	@Override
	public void makeDrawable() {
		mImageDrawble = mContext.getResources().getDrawable(R.drawable.vcalender_thumbnail_icon_s);
	    mImageDrawble.setBounds(0, 0, THUMB_NAIL_SIZE, THUMB_NAIL_SIZE);
	    getFramedDrawable();
	}

	@Override
	public void onClick(View widget) {
		showSaveDialog(mContentUri);
		
	}
	
	private void showSaveDialog(final Uri contentUri) {
		// Cancels and drops any earlier save dialog so only the new one is shown.
		if (mSavedialog != null) {
			if (mSavedialog.isShowing()) {
				mSavedialog.cancel();
			}
			mSavedialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setMessage(mContext.getString(R.string.str_popup_msg_save_question))
				.setCancelable(true)
				.setTitle(R.string.str_save)
				.setPositiveButton(R.string.add_calendar,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The positive button opens the file in a calendar viewer; the
								// negative button saves the content to storage and reports the
								// result.
								saveToCalendar(contentUri);
							}
						})
				.setNegativeButton(R.string.save_sdcard,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showResult(saveToSdCard(contentUri));
							}
						});

		mSavedialog = builder.create();
		mSavedialog.show();

	}

	/**
	 * Builds a file URI from the _data path and launches VIEW with the lower-cased vCalendar MIME
	 * type. Any exception shows the failure toast, including NullPointerException from a null path
	 * or a missing handler activity.
	 */
	private void saveToCalendar(Uri mUri) {
		try {
			Intent intent = new Intent("android.intent.action.VIEW");
			Uri uri = Uri.fromFile(new File(getCalendarString(mUri)));
			intent.setDataAndType(uri,
					"text/x-vCalendar".toLowerCase());
			intent.putExtra("android.intent.extra.STREAM", uri);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(mContext,
					R.string.str_popup_msg_fail_to_save,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the _data column of the first row. It returns null when the query gives no cursor or
	 * no rows, and closes the cursor in both cases.
	 */
	private String getCalendarString(Uri mUri) {
		Cursor mCursor = mContext.getContentResolver().query(mUri, new String[]{"_data"},
				null, null, null);
		String imagString = null;
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToNext();
			imagString = mCursor.getString(0);
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return imagString;
	}
	
	private int saveToSdCard(final Uri contentUri) {
		// SAVE_FAIL is what remains when the copy returns false or throws IOException. An
		// unmounted external storage is checked first and skips the copy.
		int msg = SAVE_FAIL;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			msg = SD_NOT_MOUNTED;
		} else {
			try {
                if (ContentBoxPersister.getContentsBoxPersister(mContext.getApplicationContext())
                        .insertContentsToSdcard(contentUri)) {
                    msg = SAVE_DONE;
                }
            } catch (MemoryException e) {
            	msg = MMC_MEMORY_FULL;
            } catch (FileExistException e) {
                msg = FILE_EXIST;
            } catch (IOException e) {
            }
		}
		
		return msg;
	}

	private void showResult(int msg) {
		switch (msg) {
		case SAVE_DONE:
			Toast.makeText(mContext, R.string.str_popup_msg_saved, Toast.LENGTH_SHORT).show();
			break;

		case SAVE_FAIL:
			Toast.makeText(mContext, R.string.str_popup_msg_fail_to_save, Toast.LENGTH_SHORT).show();
			break;

		case MMC_MEMORY_FULL:
			// Leaves an already showing memory dialog alone. Otherwise a fresh dialog replaces the
			// old one.
			if (mMemoryDialog != null) {
				if (mMemoryDialog.isShowing()) {
					break;
				}
				mMemoryDialog = null;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			builder.setMessage(R.string.contenxt_box_full).setCancelable(true)
					.setTitle(R.string.lms_rcv_error_memody_title)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The yes button opens the system storage management screen.
							Intent openNetworkSettings = new Intent("android.intent.action.MANAGE_PACKAGE_STORAGE");
							mContext.startActivity(openNetworkSettings);
						}
					})
					.setNegativeButton(R.string.no, null);

			mMemoryDialog = builder.create();
			mMemoryDialog.show();			
			break;
			
		case NOT_SELECED_FILE:
			Toast.makeText(mContext, R.string.str_not_selected_file, Toast.LENGTH_SHORT).show();
			break;

		case SD_NOT_MOUNTED:
			Toast.makeText(mContext, R.string.insert_sd_card, Toast.LENGTH_SHORT).show();
			break;

		case FILE_EXIST:
			Toast.makeText(mContext, R.string.str_popup_msg_fail_to_already_saved, Toast.LENGTH_SHORT).show();
			break;

		default:
			break;			
		}
	}
}
