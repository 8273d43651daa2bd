/*
 * Attaches media to a message being composed by running each step as a Handler message, so the
 * steps run one after another on the handler's thread. Each attachMedia overload resets state,
 * stores a queue of URIs, clipboard items or raw bytes, and posts the first step. START shows a
 * progress dialog and routes to MEDIA or VCARD. Each MEDIA step takes the next queued item and
 * builds its model on a worker thread. EDITOR inserts the model and posts MEDIA again, and this
 * loop runs until a queue is empty or a failure posts END, which closes the dialog, reports any
 * error token and resets every field.
 */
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

/**
 * Subclasses supply composeDispDialog, which finishAttach calls only for a failed token that maps
 * to a nonzero title id.
 */
public abstract class MediaAttachHandler extends Handler {

	protected abstract void composeDispDialog(int token);
	/**
	 * Queue of URIs still to attach, consumed from the head; getUriToBuildModel only reads it when
	 * mClipItems is null.
	 */
	private ArrayList<Uri> mMediaUris;
	private String mMimeType;
	/**
	 * Used only when mMimeType is null; otherwise the type is derived from the MIME type and the
	 * URI.
	 */
	private int mMediaType = EditUtil.MEDIA_UNKNOWN;
	/**
	 * When null, models are inserted; otherwise the model with this src is replaced. attachEditor
	 * clears it after the first model, so later items in the same run are inserted.
	 */
	private String mChangeMediaModelSrc;
	private EditUtil mEditUtil;
	private byte[] mFileData;
	private ArrayList<ClipData.Item> mClipItems;
	
	
	public MediaAttachHandler(EditUtil editUtil) {
		mEditUtil = editUtil;
	}

	/**
	 * Called at the start of every attachMedia and at the end of finishAttach, so a new run never
	 * inherits a queue, type or target from the previous one.
	 */
	private void init() {
		mMediaUris = null;
		mMimeType = null;
		mMediaType = EditUtil.MEDIA_UNKNOWN;
		mClipItems = null;
		mFileData = null;
		mChangeMediaModelSrc = null;
	}

	/**
	 * The four URI overloads differ only in giving the type as a media type constant or as a MIME
	 * type; the single-URI forms wrap the URI in a one-element list.
	 */
	public void attachMedia(Uri uri, int mediaType, String changeMediaModelSrc) {
		init();

		mMediaUris = new ArrayList<Uri>(1);
		mMediaUris.add(uri);
		mMediaType = mediaType;
		mChangeMediaModelSrc = changeMediaModelSrc;

		sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_START);
	}

	public void attachMedia(Uri uri, String mimeType, String changeMediaModelSrc) {
		init();

		mMediaUris = new ArrayList<Uri>(1);
		mMediaUris.add(uri);
		mMimeType = mimeType;
		mChangeMediaModelSrc = changeMediaModelSrc;

		sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_START);
	}

	public void attachMedia(ArrayList<Uri> uris, String mimeType, String changeMediaModelSrc) {
		init();

		// The caller's list is kept, not copied, and items are removed from it as they are
		// attached.
		mMediaUris = uris;
		mMimeType  = mimeType;
		mChangeMediaModelSrc = changeMediaModelSrc;

		sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_START);
	}

	public void attachMedia(ArrayList<Uri> uris, int mediaType, String changeMediaModelSrc) {
		init();

		mMediaUris = uris;
		mMediaType = mediaType;
		mChangeMediaModelSrc = changeMediaModelSrc;

		sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_START);
	}

	public void attachMedia(ClipData clip) {
		init();

		if (clip != null) {
			// A clip with exactly one text item is pasted through ATTACH_TEXT. That step then posts
			// ATTACH_MEDIA, and with no queue set, the run ends at ATTACH_END.
			if ((1 == clip.getItemCount()) && (clip.getItemAt(0).getText() != null)) {
				String text = clip.getItemAt(0).getText().toString();

				Message msg = obtainMessage(EditUtil.EVENT_CALLBACK_ATTACH_TEXT, text);
				sendMessage(msg);
			} else {
				mClipItems = new ArrayList<ClipData.Item>();

				for (int i = 0 ; i < clip.getItemCount() ; i++) {
					mClipItems.add(clip.getItemAt(i));
				}

				sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_START);
			}
		}
	}

	public void attachMedia(byte[] fileData, String mimeType, String changeMediaModelSrc) {
		init();

		// Cloned so later writes to the caller's array do not reach the worker thread in
		// saveByteToDb.
		mFileData = fileData.clone();
		mMimeType = mimeType;
		mChangeMediaModelSrc = changeMediaModelSrc;

		// Bytes skip START because they must be written to a part before there is a URI to build
		// from.
		sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_BYTE);
	}


	@Override
	public void handleMessage(Message msg) {
		// Once the activity is finishing, every step is dropped, including ATTACH_END.
		if (mEditUtil.isFinishing()) {
			Log.e("Attach", "Activity closed");
			return;
		}

		switch (msg.what) {
		case EditUtil.EVENT_CALLBACK_ATTACH_MEDIA:
			buildModel();
			break;
		case EditUtil.EVENT_CALLBACK_ATTACH_VCARD:
			buildVCard();
			break;
		case EditUtil.EVENT_CALLBACK_ATTACH_START:
			startAttach();
			break;
		case EditUtil.EVENT_CALLBACK_ATTACH_END:
			finishAttach(msg);
			break;
		case EditUtil.EVENT_CALLBACK_ATTACH_EDITOR:
			attachEditor(msg);
			break;
		case EditUtil.EVENT_CALLBACK_ATTACH_TEXT:
			attachText(msg);
			break;
		case EditUtil.EVENT_CALLBACK_ATTACH_ONLY_TEXT:
			attachOnlyText(msg);
			break;
		case EditUtil.EVENT_CALLBACK_ATTACH_BYTE:
			saveByteToDb();
			break;
		default:
			break;

		}
	}

	private void startAttach() {

		if (mMimeType == null) {
			// a vCard type goes to the vCard step
			if ((mMediaType != EditUtil.MEDIA_UNKNOWN) &&
					(mMediaType == EditUtil.MEDIA_VCARD)) {
				sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_VCARD);
			} else {
				sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_MEDIA);
			}

		} else {
			sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_MEDIA);
		}
		
		// The posted step cannot run until this method returns, so the dialog is always up before
		// it starts.
		mEditUtil.showProgDlgMsg(R.string.str_ready,
				R.string.str_ready_attaching);
	}

	protected void finishAttach(Message msg) {
		mEditUtil.closeProgDlogMsg();

		// arg1 carries the result token; messages posted with sendEmptyMessage carry arg1 0.
		int token = msg.arg1;
		int titleId = 0;

		if (EditUtil.OK != token) {
			titleId = mEditUtil.getTokenAttachmentError(token);

			if (titleId != 0)
				composeDispDialog(titleId);
		}
		mChangeMediaModelSrc = null;

		mEditUtil.invalidate();
		init();
	}

	/**
	 * Returns the next URI, or null after posting the step that takes over. Clip items win over
	 * mMediaUris. For a clip [URI A, text T, item with neither]: the first call returns A; the
	 * second removes T and posts TEXT, which pastes it and posts MEDIA; the third removes the
	 * empty item and reposts MEDIA; the fourth finds the list empty and posts END.
	 */
	private Uri getUriToBuildModel() {
		Uri uri = null;

		if (mClipItems != null) {

			if (mClipItems.isEmpty()) {
				sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_END);
				return null;
			}

			if (mClipItems.get(0).getText() != null) {
				String text = mClipItems.get(0).getText().toString();
				mClipItems.remove(0);

				Message msg = obtainMessage(EditUtil.EVENT_CALLBACK_ATTACH_TEXT, text);
				sendMessage(msg);
				return null;
			}

			if (mClipItems.get(0).getUri() != null) {
				uri = mClipItems.get(0).getUri();
				mClipItems.remove(0);
			} else {
				mClipItems.remove(0);
				sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_MEDIA);

				return null;
			}
		} else if (mMediaUris != null) {
			if (mMediaUris.isEmpty()) {
				sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_END);
				return null;
			}
			uri = mMediaUris.get(0);
			mMediaUris.remove(0);

		} else {
			sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_END);
			return null;
		}

		// A null entry in the URI list is skipped by moving straight on to the next item.
		if (uri == null) {
			Log.e("Attach", "Media uri is null");
			sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_MEDIA);
			uri = null;
		}
		return uri;
	}

	/**
	 * setMedia runs off the main thread and gets this handler. Only failures post END from here;
	 * on OK nothing is posted by this method.
	 */
	private void buildMediaModel(final Uri mediaUri , final int mediaType) {

		// Type 0 means no type could be determined, and the run fails with UNSUPPORTED_TYPE.
		if (mediaType != EditUtil.MEDIA_UNKNOWN) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Checked again because the thread may start after the activity began
					// finishing.
					if (mEditUtil.isFinishing()) {
						Log.e("Attach", "Activity closed");
						return;
					}

					int result = mEditUtil.setMedia(mediaType, mediaUri, mChangeMediaModelSrc, MediaAttachHandler.this);

					// -1000 means the attachment was cancelled
					if (result != EditUtil.OK && -1000 != result) {
						sendFailMessage(result);
					}
				}
			}).start();

		} else {
			sendFailMessage(EditUtil.UNSUPPORTED_TYPE);
		}
	}

	private void buildModel() {
		Uri uri = getUriToBuildModel();
		int type;

		if (uri != null) {
			if ((mMimeType == null) && (mMediaType != EditUtil.MEDIA_UNKNOWN)) {
				type = mMediaType;
			} else {
				type = EditUtil.getMediaType(mMimeType, uri);
			}
			buildMediaModel(uri, type);
		}
	}

	private void buildVCard() {
		// An empty or cleared list means nothing is left, so the run ends.
		if (mMediaUris == null || mMediaUris.isEmpty()) {
			sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_END);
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
					sendFailMessage(EditUtil.UNKNOWN_ERROR);
					return;
				}
				// Checked before the part is created, because createVCardPart consumes the same
				// list.
				boolean checkHasNotAvailableVcard = mEditUtil.checkVcardRestricted(mMediaUris);
				// All remaining URIs go into one vCard part. The list is then cleared, and the run
				// ends at ATTACH_END instead of looping.
				Uri mediaUri = mEditUtil.createVCardPart(mMediaUris);

				if (mediaUri == null) {
					if (checkHasNotAvailableVcard == true) {
						sendFailMessage(EditUtil.HAS_NOT_AVAILABLE_VCARD);
					} else {
						sendFailMessage(EditUtil.UNKNOWN_ERROR);
					}
					return;
				} else {
					mMediaUris.clear();	
				}

				int result = mEditUtil.setMedia(EditUtil.MEDIA_VCARD, mediaUri, mChangeMediaModelSrc,MediaAttachHandler.this);

				if (result != EditUtil.OK && -1000 != result) {
					sendFailMessage(result);
				} else {
					// Some cards were left out, so HAS_NOT_AVAILABLE_VCARD still reaches ATTACH_END and
					// shows a dialog even though the attach succeeded.
					if (checkHasNotAvailableVcard == true) {
						sendSuccessMessage(EditUtil.HAS_NOT_AVAILABLE_VCARD);
					} else {
						sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_END);
					}
				}
			}
		}).start();
	}

	/**
	 * Runs on the handler thread with the model built by a worker. Success loops back to MEDIA for
	 * the next item, and a size or play-time limit ends the run with its token.
	 */
	private void attachEditor(Message msg) {
		MediaModel mediaModel = (MediaModel) msg.obj;
		// Drops the message's reference to the model once it has been read.
		msg.obj = null;

		try {
			if (mChangeMediaModelSrc == null) {
				mEditUtil.insertMedia(mediaModel);
			} else {
				mEditUtil.changeMedia(mediaModel, mChangeMediaModelSrc);
			}

			sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_MEDIA);
		} catch (ExceedMessageSizeException e) {
			sendFailMessage(EditUtil.MESSAGE_SIZE_EXCEEDED);
		} catch (AudioPlayTimeException e) {
			sendFailMessage(EditUtil.SOUND_PLAY_TIME_EXCEEDED);
		}

		mChangeMediaModelSrc = null;
	}

	/**
	 * Emptying both queues stops the loop: any MEDIA step still queued finds nothing to build and
	 * ends at END.
	 */
	private void sendFailMessage(int fail) {
		if(mMediaUris != null) {
			mMediaUris.clear();
		}
		if(mClipItems != null) {
			mClipItems.clear();
		}

		Message msg = obtainMessage(EditUtil.EVENT_CALLBACK_ATTACH_END, fail, 0);
		sendMessage(msg);
	}
	
	/**
	 * Same as sendFailMessage, but for a token that reports a partial success which still needs a
	 * dialog.
	 */
	private void sendSuccessMessage(int success) {
		if(mMediaUris != null) {
			mMediaUris.clear();
		}
		if(mClipItems != null) {
			mClipItems.clear();
		}

		Message msg = obtainMessage(EditUtil.EVENT_CALLBACK_ATTACH_END, success, 0);
		sendMessage(msg);
	}

	private void attachText(Message msg) {
		String text = (String) msg.obj;
		mEditUtil.pasteText(text);

		sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_MEDIA);
	}

	/**
	 * Pastes the text without posting MEDIA or END, so it neither continues a run nor closes the
	 * progress dialog.
	 */
	private void attachOnlyText(Message msg) {
		String text = (String) msg.obj;
		mEditUtil.pasteText(text);
	}

	/**
	 * Writes the bytes to a part on a worker thread, then queues that one URI and continues
	 * through the normal MEDIA step. The type is then derived from mMimeType, which is still set.
	 */
	private void saveByteToDb() {
		// A null array returns without posting ATTACH_END.
		if (mFileData == null) {
			return;
		}
		mEditUtil.showProgDlgMsg(R.string.str_ready,
				R.string.str_ready_attaching);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Uri mediaUri = mEditUtil.createByteToPart(mFileData, mMimeType);
				// Released once written so the array is not held for the rest of the run.
				mFileData = null;

				if (mediaUri == null) {
					sendFailMessage(EditUtil.UNKNOWN_ERROR);
				} else {
					mMediaUris = new ArrayList<Uri>(1);
					mMediaUris.add(mediaUri);
					sendEmptyMessage(EditUtil.EVENT_CALLBACK_ATTACH_MEDIA);
				}
			}
		}).start();
	}
}
