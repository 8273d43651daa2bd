package com.almero.app.mms.ui.mmsedit;

import android.content.ClipData;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.almero.app.mms.AudioPlayTimeException;
import com.almero.app.mms.ExceedMessageSizeException;
import com.almero.app.mms.R;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.util.EditUtil;
import com.almero.app.mms.util.Log;

import java.util.ArrayList;

public abstract class MediaAttachHandler extends Handler {

	protected abstract void composeDispDialog(int token);
	private ArrayList<Uri> mMediaUris;
	private String mMimeType;
	private int mMediaType = 0;
	private String mChangeMediaModelSrc;
	private EditUtil mEditUtil;
	private byte[] mFileData;
	private ArrayList<ClipData.Item> mClipItems;
	
	
	public MediaAttachHandler(EditUtil editUtil) {
		mEditUtil = editUtil;
	}

	/**
	 * Every entry point calls this first, so a new request discards whatever is still queued from
	 * the previous one.
	 */
	private void init() {
		mMediaUris = null;
		mMimeType = null;
		mMediaType = 0;
		mClipItems = null;
		mFileData = null;
		mChangeMediaModelSrc = null;
	}

	public void attachMedia(Uri uri, int mediaType, String changeMediaModelSrc) {
		init();

		mMediaUris = new ArrayList<Uri>(1);
		mMediaUris.add(uri);
		mMediaType = mediaType;
		mChangeMediaModelSrc = changeMediaModelSrc;

		sendEmptyMessage(102);
	}

	public void attachMedia(Uri uri, String mimeType, String changeMediaModelSrc) {
		init();

		mMediaUris = new ArrayList<Uri>(1);
		mMediaUris.add(uri);
		mMimeType = mimeType;
		mChangeMediaModelSrc = changeMediaModelSrc;

		sendEmptyMessage(102);
	}

	public void attachMedia(ArrayList<Uri> uris, String mimeType, String changeMediaModelSrc) {
		init();

		mMediaUris = uris;
		mMimeType  = mimeType;
		mChangeMediaModelSrc = changeMediaModelSrc;

		sendEmptyMessage(102);
	}

	public void attachMedia(ArrayList<Uri> uris, int mediaType, String changeMediaModelSrc) {
		init();

		mMediaUris = uris;
		mMediaType = mediaType;
		mChangeMediaModelSrc = changeMediaModelSrc;

		sendEmptyMessage(102);
	}

	public void attachMedia(ClipData clip) {
		init();

		if (clip != null) {
			// A clip with exactly one text item is pasted through 110. That step then posts 100,
			// and with no queue set, the run ends at 103.
			if ((1 == clip.getItemCount()) && (clip.getItemAt(0).getText() != null)) {
				String text = clip.getItemAt(0).getText().toString();

				Message msg = obtainMessage(110, text);
				sendMessage(msg);
			} else {
				mClipItems = new ArrayList<ClipData.Item>();

				for (int i = 0 ; i < clip.getItemCount() ; i++) {
					mClipItems.add(clip.getItemAt(i));
				}

				sendEmptyMessage(102);
			}
		}
	}

	public void attachMedia(byte[] fileData, String mimeType, String changeMediaModelSrc) {
		init();

		// Copied so later changes to the caller's array do not reach the worker thread. A null
		// array throws NullPointerException here.
		mFileData = fileData.clone();
		mMimeType = mimeType;
		mChangeMediaModelSrc = changeMediaModelSrc;

		sendEmptyMessage(112);
	}


	@Override
	public void handleMessage(Message msg) {
		// Once the activity is finishing, every step is dropped, including 103.
		if (mEditUtil.isFinishing()) {
			Log.e("Attach", "Activity closed");
			return;
		}

		switch (msg.what) {
		case 100:
			buildModel();
			break;
		case 101:
			buildVCard();
			break;
		case 102:
			startAttach();
			break;
		case 103:
			finishAttach(msg);
			break;
		case 104:
			attachEditor(msg);
			break;
		case 110:
			attachText(msg);
			break;
		case 111:
			attachOnlyText(msg);
			break;
		case 112:
			saveByteToDb();
			break;
		default:
			break;

		}
	}

	private void startAttach() {

		if (mMimeType == null) {
			// media type 4 is a vCard
			if ((mMediaType != 0) &&
					(mMediaType == 4)) {
				sendEmptyMessage(101);
			} else {
				sendEmptyMessage(100);
			}

		} else {
			sendEmptyMessage(100);
		}
		
		// The build step is only queued, so this dialog is shown before it runs.
		mEditUtil.showProgDlgMsg(R.string.str_ready,
				R.string.str_ready_attaching);
	}

	protected void finishAttach(Message msg) {
		mEditUtil.closeProgDlogMsg();

		int token = msg.arg1;
		int titleId = 0;

		// An arg1 of 0 means success. A nonzero code shows a dialog only when it maps to a nonzero
		// title.
		if (0 != token) {
			titleId = mEditUtil.getTokenAttachmentError(token);

			if (titleId != 0)
				composeDispDialog(titleId);
		}
		mChangeMediaModelSrc = null;

		mEditUtil.invalidate();
		init();
	}

	private Uri getUriToBuildModel() {
		Uri uri = null;

		// Each call consumes one item, and clip items take precedence over URIs. A null return
		// means the next message has already been posted.
		if (mClipItems != null) {

			if (mClipItems.isEmpty()) {
				sendEmptyMessage(103);
				return null;
			}

			if (mClipItems.get(0).getText() != null) {
				String text = mClipItems.get(0).getText().toString();
				mClipItems.remove(0);

				Message msg = obtainMessage(110, text);
				sendMessage(msg);
				return null;
			}

			// An item with neither text nor a URI is skipped by moving on to the next one.
			if (mClipItems.get(0).getUri() != null) {
				uri = mClipItems.get(0).getUri();
				mClipItems.remove(0);
			} else {
				mClipItems.remove(0);
				sendEmptyMessage(100);

				return null;
			}
		} else if (mMediaUris != null) {
			if (mMediaUris.isEmpty()) {
				sendEmptyMessage(103);
				return null;
			}
			uri = mMediaUris.get(0);
			mMediaUris.remove(0);

		} else {
			sendEmptyMessage(103);
			return null;
		}

		// A null entry in the URI list is skipped the same way.
		if (uri == null) {
			Log.e("Attach", "Media uri is null");
			sendEmptyMessage(100);
			uri = null;
		}
		return uri;
	}

	private void buildMediaModel(final Uri mediaUri , final int mediaType) {

		// Type 0 means no type could be determined, and the run fails with -2.
		if (mediaType != 0) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					if (mEditUtil.isFinishing()) {
						Log.e("Attach", "Activity closed");
						return;
					}

					int result = mEditUtil.setMedia(mediaType, mediaUri, mChangeMediaModelSrc, MediaAttachHandler.this);

					// -1000 means the attachment was cancelled
					if (result != 0 && -1000 != result) {
						sendFailMessage(result);
					}
				}
			}).start();

		} else {
			sendFailMessage(-2);
		}
	}

	private void buildModel() {
		Uri uri = getUriToBuildModel();
		int type;

		if (uri != null) {
			// The explicit media type is used only when no MIME type was given. Otherwise the type
			// comes from the MIME type and the URI.
			if ((mMimeType == null) && (mMediaType != 0)) {
				type = mMediaType;
			} else {
				type = EditUtil.getMediaType(mMimeType, uri);
			}
			buildMediaModel(uri, type);
		}
	}

	private void buildVCard() {
		if (mMediaUris == null || mMediaUris.isEmpty()) {
			sendEmptyMessage(103);
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mEditUtil.isFinishing()) {
					Log.e("Attach", "Activity closed");
					return;
				}
				if(mMediaUris==null) {
					sendFailMessage(-1);
					return;
				}
				boolean checkHasNotAvailableVcard = mEditUtil.checkVcardRestricted(mMediaUris);
				// All remaining URIs go into one vCard part. The list is then cleared, and the run
				// ends at 103 instead of looping.
				Uri mediaUri = mEditUtil.createVCardPart(mMediaUris);

				if (mediaUri == null) {
					if (checkHasNotAvailableVcard == true) {
						sendFailMessage(-60);
					} else {
						sendFailMessage(-1);
					}
					return;
				} else {
					mMediaUris.clear();	
				}

				int result = mEditUtil.setMedia(4, mediaUri, mChangeMediaModelSrc,MediaAttachHandler.this);

				if (result != 0 && -1000 != result) {
					sendFailMessage(result);
				} else {
					// Some cards were left out, so code -60 still reaches 103 and shows a dialog
					// even though the attach succeeded.
					if (checkHasNotAvailableVcard == true) {
						sendSuccessMessage(-60);
					} else {
						sendEmptyMessage(103);
					}
				}
			}
		}).start();
	}

	private void attachEditor(Message msg) {
		MediaModel mediaModel = (MediaModel) msg.obj;
		msg.obj = null;

		try {
			if (mChangeMediaModelSrc == null) {
				mEditUtil.insertMedia(mediaModel);
			} else {
				mEditUtil.changeMedia(mediaModel, mChangeMediaModelSrc);
			}

			// Moves on to the next queued item.
			sendEmptyMessage(100);
		} catch (ExceedMessageSizeException e) {
			sendFailMessage(-30);
		} catch (AudioPlayTimeException e) {
			sendFailMessage(-50);
		}

		mChangeMediaModelSrc = null;
	}

	/**
	 * Emptying both queues stops any further item from being built. arg1 carries the code that
	 * finishAttach maps to a dialog title.
	 */
	private void sendFailMessage(int fail) {
		if(mMediaUris != null) {
			mMediaUris.clear();
		}
		if(mClipItems != null) {
			mClipItems.clear();
		}

		Message msg = obtainMessage(103, fail, 0);
		sendMessage(msg);
	}
	
	/**
	 * Same as a failure, but used when the attach went through and a nonzero code still has to be
	 * shown.
	 */
	private void sendSuccessMessage(int success) {
		if(mMediaUris != null) {
			mMediaUris.clear();
		}
		if(mClipItems != null) {
			mClipItems.clear();
		}

		Message msg = obtainMessage(103, success, 0);
		sendMessage(msg);
	}

	private void attachText(Message msg) {
		String text = (String) msg.obj;
		mEditUtil.pasteText(text);

		// Continues with any remaining clip items.
		sendEmptyMessage(100);
	}

	private void attachOnlyText(Message msg) {
		String text = (String) msg.obj;
		mEditUtil.pasteText(text);
	}

	private void saveByteToDb() {
		// A null array returns without posting 103.
		if (mFileData == null) {
			return;
		}
		mEditUtil.showProgDlgMsg(R.string.str_ready,
				R.string.str_ready_attaching);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Uri mediaUri = mEditUtil.createByteToPart(mFileData, mMimeType);
				// Released once the part exists. The new URI then goes through the normal build
				// loop, with its type taken from mMimeType.
				mFileData = null;

				if (mediaUri == null) {
					sendFailMessage(-1);
				} else {
					mMediaUris = new ArrayList<Uri>(1);
					mMediaUris.add(mediaUri);
					sendEmptyMessage(100);
				}
			}
		}).start();
	}
}
