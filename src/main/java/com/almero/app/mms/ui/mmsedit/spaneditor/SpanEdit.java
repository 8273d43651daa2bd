package com.almero.app.mms.ui.mmsedit.spaneditor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.almero.app.mms.ExceedMessageSizeException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.LayoutModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.RegionModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.model.VCalendarModel;
import com.almero.app.mms.model.VCardModel;
import com.almero.app.mms.model.VideoModel;
import com.almero.app.mms.ui.mmsedit.EditNotifier;
import com.almero.app.mms.ui.mmsedit.MmsEdit;
import com.almero.app.mms.util.ImageUtil;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.dualwindow.DualWindowUtils;

import java.util.ArrayList;

/**
 * Implements MmsEdit as a single flowing document: slides exist only inside the SlideshowModel
 * that makeSlideShowModel builds on demand.
 */
public class SpanEdit extends EditText implements MmsEdit {
    private final static String TAG = "SpanEdit";
    /**
     * Gates the debug log calls in performLongClick and onTextContextMenuItem.
     */
    private final static boolean DEBUG = FeatureConfig.isLoggable();

    private Context mContext;
    MmsEdit.OnEditActionListener mEditActionListener = null;
    private boolean mIsLongClick = false;
    /**
     * One shared model that each make*SlideShowModel call clears and refills, so a later build
     * overwrites the result of an earlier one; it also supplies the layout regions used for text
     * models and getSlideshowRegion.
     */
    private SlideshowModel mSlideshowModel;
    /**
     * Length of the text with placeholders removed, in the SMS unit chosen by MmsConfig;
     * isMmsAtText compares it with getMaxSmsByte and it is the value reported to the notifier.
     */
    private int mSmsTextLength = 0;
    /**
     * Byte length of the placeholder-free text under the MMS counting rule; loadSlideshowModel
     * stops inserting image-top slide text once this reaches mMaxLen.
     */
    private int mMmsTextLength = 0;
    /**
     * Time of the last reported max-text event, used to report at most one such event per 2000 ms.
     */
    private long mMaxTextEventTime;
    /**
     * Current input limit; -1 disables the length checks in mInputFilter, and a value equal to
     * mBoundaryMMS puts the filter into SMS-limit mode.
     */
    private int mMaxLen = -1;
    private int mBoundaryMMS;
    /**
     * Sum of getMediaSize over all AttachSpans, kept by updateMediaSize; any value above zero
     * makes isMms true.
     */
    private int mMediaSize = 0;
    /**
     * Set in beforeTextChanged when a deleted range contains a placeholder, so that onTextChanged
     * recomputes mMediaSize once the deletion is done.
     */
    private boolean mMediaSizeUpdate;
    private EditNotifier mNotifier = null;

    /**
     * Per-type thumbnail dimensions in pixels, filled by initThumbnailSize or setThumbnailSize.
     */
    private int mImageWidth, mImageHeight, mVideoWidth, mVideoHeight, mSoundWidth, mSoundHeight, mVCardWidth, mVCardHeight;

    public SpanEdit(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SpanEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }


    public SpanEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Reads the limits before installing the filter and watcher that use them, then starts with a
     * fresh slideshow model, zero media size and the regular thumbnail sizes.
     */
    private void init() {
        mMaxLen = MmsConfig.getMaxTextLimit();
        mBoundaryMMS = MmsConfig.getMaxSmsByte();
        setVerticalScrollBarEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setFilters(new InputFilter[]{mInputFilter});
        addTextChangedListener(mTextWatcher);
        reset();
        setListener();

        initThumbnailSize(false);

    }

    /**
     * The listener only records that a long click happened and returns false, so EditText's own
     * long-press handling still runs; onTouchEvent reads and resets the flag on ACTION_UP.
     */
    private void setListener() {

        setOnLongClickListener (new View.OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                mIsLongClick = true;
                return false;
            }
        });
    }

    private void reset() {
        mSlideshowModel = SlideshowModel.createNew(mContext);
        mMediaSize = 0;
        mMediaSizeUpdate = false;
        mIsLongClick = false;
    }
    
    /**
     * When the limit equals the SMS boundary on the vendor configuration, a private IME option
     * string is passed to the keyboard; any other limit clears it.
     */
    @Override
    public void setMaxLength(int length) {
        mMaxLen = length;
        if (FeatureConfig.isLGVendor()) {
            if (mMaxLen == mBoundaryMMS) {
                setPrivateImeOptions("com.almero.skyime.noEmoji");
            } else if (mMaxLen != mBoundaryMMS) {
                setPrivateImeOptions(null);
            }
        }
    }

    @Override
    public void setNotifier(EditNotifier notifier) {
        mNotifier = notifier;
    }

    private void notifyTextChanged(int textlen){
        if (mNotifier != null) {
            mNotifier.notifyTextLenChanged(textlen);
        }
    }

    private void notifyMediaChanged(int mediasize){
        if (mNotifier != null) {
            mNotifier.notifyMediaSizeChanged(mediasize);
        }
    }

    /**
     * Reports only when a notifier is set and the throttle in isFisrtMaxTextEvent allows it.
     */
    private void notifyMaxText(){
        if (mNotifier != null && isFisrtMaxTextEvent()) {
            mNotifier.notifyMaxTextInput();
        }
    }

    private void notifyStatusIME(boolean isActive){
        if (mNotifier != null) {
            mNotifier.notifyStatusIME(isActive);
        }
    }


    /**
     * Returns true and stores the time only if 2000 ms or more have passed since the last stored
     * time; a false result leaves the stamp unchanged. For example, calls at 0, 1500 and 2100 ms
     * give true, false, true. The first call is always true because the stamp starts at 0.
     */
    private boolean isFisrtMaxTextEvent(){
        long currentTime = System.currentTimeMillis();
        boolean first = true;
        if (currentTime - mMaxTextEventTime < 2000) {
            first = false;
        } else {
            mMaxTextEventTime = currentTime;
        }
        return first;
    }

    /**
     * A BACK key release seen before the IME means the keyboard is being dismissed, so the
     * notifier is told the IME is inactive; super's result is still returned unchanged.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean ret = super.dispatchKeyEventPreIme(event);

        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            notifyStatusIME(false);
        }
        return ret;
    }

    private boolean isMmsAtText() {
        // the text alone exceeds the SMS limit or contains characters SMS cannot carry
        return mSmsTextLength > MmsConfig.getMaxSmsByte() || !StringUtils.suportEuckrInLGU(getOnlyText());
    }

    /**
     * A message counts as MMS when it has any media size or when its text alone needs MMS.
     */
    @Override
    public boolean isMms() {
        return mMediaSize > 0 || isMmsAtText();
    }

    /**
     * Called from beforeTextChanged with the range about to be replaced, while the spans are still
     * attached. It removes each AttachSpan touching the range and calls its clear, so a later
     * updateMediaSize no longer counts them.
     */
    private void removeMediaSpan(CharSequence text, int start, int end) {
        Editable edit = (Editable) text;

        AttachSpan[] medias = edit.getSpans(start, end, AttachSpan.class);

        for (AttachSpan media : medias) {
            edit.removeSpan(media);
            media.clear();
        }
    }

    /**
     * Calls clear on every AttachSpan without removing it from the text, then releases the
     * background bitmap.
     */
    @Override
    public void cleanAllThumbnail() {
        AttachSpan[] medias = getText().getSpans(0, getText().length(), AttachSpan.class);

        for (AttachSpan media : medias) {
            media.clear();
        }

        cleanBackgroundBitmap();
    }
    
    /**
     * Detaches the notifier before clearing, so no further text or media callbacks reach it.
     */
    @Override
    public void destroy() {
        setNotifier(null);
        cleanAllThumbnail();
    }

    /**
     * Only a BitmapDrawable background is released; other drawables are left alone.
     */
    private void cleanBackgroundBitmap() {
        Drawable drawable = getBackground();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            ImageUtil.clearBitmap((BitmapDrawable) drawable);
        }
    }

    /**
     * Spans get the event first; if any span consumes it, EditText's own handling is skipped, so
     * the cursor does not move. On ACTION_UP the IME is reported active only when neither a long
     * click nor a span handled the touch, and mIsLongClick is reset on both UP and CANCEL.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = onTouchToChild(event);
        boolean resultSpanTouchEvent = result;

        // Redraws on every touch event, whether or not a span handled it.
        invalidate();

        if (!result) {
            result |= super.onTouchEvent(event);
        }

        if ( event.getAction() == MotionEvent.ACTION_UP) {
            cancelLongPress();
            if (mIsLongClick == false && resultSpanTouchEvent == false) {
                notifyStatusIME(true);
            }
            mIsLongClick = false;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            }
            mIsLongClick = false;
        }

        return result;
    }

    /**
     * Logs and delegates; the long-click listener set in setListener runs through super.
     */
    public boolean performLongClick() {
    	if (DEBUG) Log.d(TAG, ">> performLongClick");
        return super.performLongClick();
    }

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// on rotation with a selection, send a back key to close the selection mode
        if (((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
        		(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) &&
        		length() > 0 && hasSelection()) {
        	// The synthetic BACK press is sent straight to onKeyDown before super applies the new
        	// configuration.
        	KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        	onKeyDown(KeyEvent.KEYCODE_BACK, event);
        }
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Each AttachSpan receives the event together with the view's current scroll offsets. The
	 * OR-assignment lets every span see the event even after one has consumed it.
	 */
	private boolean onTouchToChild(MotionEvent event) {
        boolean result = false;
        AttachSpan[] models = getText().getSpans(0, getText().length(), AttachSpan.class);
        for (AttachSpan m : models) {
            result |= m.onTouchEvent(getScrollX(), getScrollY(), event);
        }
        return result;
    }

    private String removeMediaInString(String text) {
        return StringUtils.removeMediaInString(text);
    }


    /**
     * Follows the InputFilter contract: null keeps the source as is, "" rejects it, and any other
     * string replaces it. Deletions, which have an empty source, always pass. In SMS-limit mode,
     * text failing suportEuckrInLGU is rejected outright. A lone placeholder, as inserted by
     * insertMedia, bypasses the length checks.
     */
    InputFilter mInputFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {

            String exceedString = null;

            if (TextUtils.isEmpty(source)) {
                exceedString = null;
            } else if (mMaxLen == mBoundaryMMS
                    && !StringUtils.suportEuckrInLGU(source.toString())) {
                exceedString = "";
            } else if (!(source.length() ==1 && source.charAt(0) == '\ufffc') && mMaxLen != -1) {	// except the media placeholder character

                // isMms reflects the content before this change, so the limit chosen is the one
                // for the message as it stands.
                boolean isMMS = isMms();

                // SMS-limit mode: input is counted either in bytes under the KSC5601 rule or in
                // GSM-7 or UCS-2 units, depending on MmsConfig.
                if (!isMMS && mMaxLen == mBoundaryMMS) {
                    if (MmsConfig.isXEditTextSmsLimitKSC5601()) {
                        exceedString = StringUtils.getInpuFilterStringByte(source, start, end, dest, dstart, dend, mMaxLen, true);
                    } else {
                        // The unit cap is SMSMSG_MAX_USER_DATA_SEPTETS unless the config ties it
                        // to mMaxLen.
                        int maxGsm7count = SMSMSG_MAX_USER_DATA_SEPTETS;
                        if (MmsConfig.isXEditTextSmsGsm7Limit140()) {
                            maxGsm7count = mMaxLen;
                        }
                        // A count of -1 is treated here as text that cannot be counted in GSM-7
                        // units.
                        int sourceGsm7Len = StringUtils.getUnitCountGsm7(source.toString());
                        int destGsm7Len = StringUtils.getUnitCountGsm7(dest.toString());
                        if (sourceGsm7Len > -1 && destGsm7Len > -1) {
                            exceedString = StringUtils.getInpuFilterStringGsm7(source, start, end, dest, dstart, dend, maxGsm7count);
                        } else if (sourceGsm7Len == -1 && destGsm7Len > -1) {
                            // New non-GSM-7 input into GSM-7 text: the destination units left
                            // after removing the replaced range are doubled and compared with the
                            // cap. For example, with a cap of 160, 90 units and no selection give
                            // 180 > 160, so the input is rejected; 70 units give 140, so the UCS-2
                            // filter decides.
                            int selLength = dend - dstart;
                            if ((destGsm7Len - selLength) * 2 > maxGsm7count) {
                                exceedString = "";
                            } else {
                                exceedString = StringUtils.getInpuFilterStringUcs2(source, start, end, dest, dstart, dend, mMaxLen);
                            }
                        } else {
                            exceedString = StringUtils.getInpuFilterStringUcs2(source, start, end, dest, dstart, dend, mMaxLen);
                        }
                    }
                } else {
                    // MMS content, or any limit other than the SMS boundary, is counted in bytes
                    // against mMaxLen under the MMS KSC5601 rule.
                    exceedString = StringUtils.getInpuFilterStringByte(source, start, end, dest, dstart, dend,
                            mMaxLen, MmsConfig.isXEditTextMmsLimitKSC5601());

                }

                // Any non-null result, whether a truncated source or an outright rejection,
                // triggers the throttled max-text notice.
                if (exceedString != null) {
                    notifyMaxText();
                    return exceedString;
                }
            }
            return null;
        }
    };

    /**
     * On every change, both lengths are recomputed from the whole placeholder-free text rather
     * than from the changed range. The SMS length is reported even when the message is already
     * MMS.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence text, int start,
                int before, int count) {
            if (MmsConfig.isXEditTextSmsLimitKSC5601()) {
                mSmsTextLength = StringUtils.getByteLength(getOnlyText(), true);
            } else {
                mSmsTextLength = StringUtils.getSmsByteLength(getOnlyText(), MmsConfig.isXEditTextSmsGsm7Limit140());
            }

            mMmsTextLength = StringUtils.getByteLength(getOnlyText(), MmsConfig.isXEditTextMmsLimitKSC5601());

            notifyTextChanged(mSmsTextLength);
            if (mMediaSizeUpdate) {
                updateMediaSize(false);
            }
        }

        // Runs while the text about to be replaced still exists, so spans in start..start+before
        // can be found and removed. The flag defers the media-size recount until onTextChanged,
        // after the deletion.
        public void beforeTextChanged(CharSequence text, int start,
                int before, int after) {
            if (before > 0) {
                removeMediaSpan(text, start, start + before);

                int mediaIndex = TextUtils.indexOf(text, '\ufffc', start, start + before);
                if (mediaIndex >= 0) {
                    mMediaSizeUpdate = true;
                }
            }


        }

        public void afterTextChanged(Editable str) {
        }
    };

    /**
     * Without a clipboard service everything is left to EditText. When the view is unfocused, the
     * whole text is the target range. Endpoints are ordered and clamped at 0 because a missing
     * selection reads as -1.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean handled = true;
        Editable editText = getText();
 
        ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
 
        if (clip == null) {
            handled = super.onTextContextMenuItem(id);
            return handled;
        }
 
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        if (!isFocused()) {
            selStart = 0;
            selEnd = editText.length();
        }
 
        int min = Math.min(selStart, selEnd);
        int max = Math.max(selStart, selEnd);
        if (min < 0) min = 0;
        if (max < 0) max = 0;
 
        if (DEBUG) {
        	Log.i(TAG, ">> onTextContextMenuItem() >> id=" + id);
        }
 
        switch (id) {
        case android.R.id.selectAll:
            // Focus is requested first so that the selection made by super is visible and active.
            requestFocus();
            handled = super.onTextContextMenuItem(id);
            break;
        case android.R.id.cut:
            // Copies the range via StringUtils.copyToClip and then deletes it. The deletion goes
            // through the TextWatcher, so cut media spans are cleared and mMediaSize is recounted.
            StringUtils.copyToClip(getContext(), getText(), min, max);
            getText().delete(min, max);
            stopTextActionMode();
            break;
        case android.R.id.copy:
            StringUtils.copyToClip(getContext(), getText(), min, max);
            stopTextActionMode();
            break;
        case android.R.id.paste:
            // Cut, copy and paste report the item as handled.
            paste();
            break;
        default:
            handled = super.onTextContextMenuItem(id);
        }
        return handled;
    }
 
    /**
     * Only the first clip item is pasted, coerced to text. The action mode stops whenever a clip
     * exists, even if it has no items.
     */
    private void paste() {
        ClipboardManager clipboard =
                (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
 
        if (clip != null) {
            if (clip.getItemCount() > 0) {
                CharSequence paste_text = clip.getItemAt(0).coerceToText(getContext());
                pasteText(paste_text);
            }

            stopTextActionMode();
        }
    }

    /**
     * Drops are consumed without inserting anything; other drag actions keep EditText's behaviour.
     */
    @Override
    public boolean onDragEvent(DragEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case android.view.DragEvent.ACTION_DROP:
                // don't do anything
                handled = true;
                break;
            default:
                handled = super.onDragEvent(event);
                break;
        }
        return handled;
    }

    /**
     * Runs only when flagged or forced, clearing the flag first. It sums getMediaSize over
     * AttachSpans only, since InfoSpans add nothing, and notifies only when the total actually
     * changed.
     */
    private void updateMediaSize(boolean isUpdate) {
        if (mMediaSizeUpdate || isUpdate) {
            int size = 0;
            mMediaSizeUpdate = false;
            MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
            for (MediaSpan t : models) {
                if (t instanceof AttachSpan) {
                    size += ((AttachSpan) t).getModel().getMediaSize();
                } else if (t instanceof InfoSpan) {
                }
            }
            if (size != mMediaSize) {
                mMediaSize = size;
                notifyMediaChanged(mMediaSize);
            }
        }
    }

    /**
     * Replaces the whole content and puts the caret at the end; the new text passes through the
     * same filter and watcher as typed text.
     */
    @Override
    public void changeText(CharSequence text) {
        this.setText(text);
        this.setSelection(getText().length());
    }

    /**
     * Inserts at the selection end without replacing the selection; the input filter may shorten
     * or reject the text.
     */
    @Override
    public void insertText(CharSequence text) {
        int end = getSelectionEnd();
        getText().insert(end, text);
    }

    /**
     * Returns the content with every placeholder removed, so attachments never count towards text
     * length.
     */
    @Override
    public String getOnlyText() {
        String compose = getText().toString();
        String text = null;
        if (compose != null) {
            text = compose.replaceAll(new String("\ufffc"), "");
        }
        return text;
    }

    @Override
    public int getMediaSize() {
        return mMediaSize;
    }

    /**
     * Takes the image region from the shared model's layout.
     */
    @Override
    public RegionModel getSlideshowRegion() {

        return mSlideshowModel.getLayout().getImageRegion();
    }

    /**
     * Counts only image, video and audio spans; vCard and vCalendar spans are excluded.
     */
    @Override
    public int getMediaCount() {
        int count = 0;
        MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
        for (MediaSpan m : models) {
            MediaModel model = m.getModel();
            if (model instanceof ImageModel || model instanceof VideoModel || model instanceof AudioModel) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getImageCount() {
        int count = 0;
        MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
        for (MediaSpan m : models) {
            MediaModel model = m.getModel();
            if (model instanceof ImageModel) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getVideoCount() {
        int count = 0;
        MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
        for (MediaSpan m : models) {
            MediaModel model = m.getModel();
            if (model instanceof VideoModel) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getAudioCount() {
        int count = 0;
        MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
        for (MediaSpan m : models) {
            MediaModel model = m.getModel();
            if (model instanceof AudioModel) {
                count++;
            }
        }
        return count;
    }
    @Override
    public int getVCardCount() {
        int count = 0;
        MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
        for (MediaSpan m : models) {
            MediaModel model = m.getModel();
            if (model instanceof VCardModel) {
                count++;
            }
        }
        return count;
    }
    @Override
    public int getVCalendarCount() {
        int count = 0;
        MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
        for (MediaSpan m : models) {
            MediaModel model = m.getModel();
            if (model instanceof VCalendarModel) {
                count++;
            }
        }
        return count;
    }

    /**
     * Collects models from AttachSpans only; InfoSpans are skipped.
     */
    @Override
    public ArrayList<MediaModel> getMedias() {
        ArrayList<MediaModel> medias = new ArrayList<MediaModel>();
        MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
        for (MediaSpan t : models) {
            if (t instanceof AttachSpan) {
                medias.add(t.getModel());
            } else if (t instanceof InfoSpan) {
            }
        }
        return medias;
        
    }
    
    @Override
    public void insertMedia(MediaModel model) {
        // The size check runs before anything is changed. For example, 250000 already attached
        // plus 60000 against a limit of 300000 gives 310000, so the exception is thrown and the
        // text is untouched.
        if (mMediaSize + model.getMediaSize() > MmsConfig.getMaxMediaSize()) {
            throw new ExceedMessageSizeException();
        }
        int width, height;
        Configuration config = getResources().getConfiguration();
        int sceenWidthDp = config.screenWidthDp;

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The thumbnail width follows the current orientation and screen width, while the
            // height is a fixed resource.
            width = getThumbnailWidth(mContext, true, sceenWidthDp);
        } else {
            width = getThumbnailWidth(mContext, false, sceenWidthDp);
        }
        height = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_thumbnail_height);

        ImageSpan span = new AttachSpan(mContext, model, width, height);


        // The span's click and long-click events are forwarded to mEditActionListener when one is
        // set and dropped otherwise.
        if (span != null) {
            ((AttachSpan)span).setMediaModelListner(new AttachSpan.OnMediaModelListener() {
                @Override
                public void onMediaModelOnLongClick(String action, Uri uri, String mediaType) {
                    if (mEditActionListener != null) {
                        mEditActionListener.onMediaModelLongClickEvent(action, uri, mediaType);
                        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            
                        }  
                    }
                }

                @Override
                public void onMediaModelOnClick(int mode, MediaModel model) {
                    if (mEditActionListener != null) {

                        mEditActionListener.onMediaModelClickEvent(mode, model);
                        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            
                        }  
                    }
                }
            });
            // The placeholder goes in at the selection start without replacing any selection.
            // mInputFilter lets a lone placeholder through, and the span is set on exactly that
            // one character.
            int curpos = getSelectionStart();
            getText().insert(curpos, "\ufffc");
            // EXCLUSIVE_EXCLUSIVE keeps text typed next to the placeholder out of the span.
            getText().setSpan(span, curpos, curpos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Forced, because the watcher sets mMediaSizeUpdate only on deletions, not insertions.
        updateMediaSize(true);
    }

    /**
     * Converts the screen width from dp to px and subtracts an orientation-specific margin; a
     * landscape dual window uses a fixed width instead. The landscape branch casts context to
     * Activity. For example, a 1080 px screen minus a 48 px margin gives 1032.
     */
    public static int getThumbnailWidth(Context context, boolean landscape, int sceenWidthDp) {
        // convert dp to px
        int sceenWidth = ImageUtil.convertToPx(context, sceenWidthDp);
        int thumbnailWidth;
        int margin;

        if (landscape) {
            if (DualWindowUtils.isDualWindow((Activity) context)) {
                thumbnailWidth = context.getResources().getDimensionPixelSize(R.dimen.span_editor_thumb_width_dual);
            } else {
                margin = context.getResources().getDimensionPixelSize(R.dimen.span_editor_thumb_margin_land);
                thumbnailWidth = sceenWidth -margin;

            }
        } else {
            margin = context.getResources().getDimensionPixelSize(R.dimen.span_editor_thumb_margin);
            thumbnailWidth = sceenWidth - margin;
        }
        return thumbnailWidth;
    }

    /**
     * Passes the new screen width to each AttachSpan so it can resize its thumbnail.
     */
    @Override
    public void updateThumbnail(int screenWidthDp) {
        AttachSpan[] spans = getText().getSpans(0, getText().length(), AttachSpan.class);

        if (spans != null && spans.length != 0) {
            for (AttachSpan t : spans) {
                t.updateThumbnail(screenWidthDp);
            }
        }
    }

    /**
     * Removes every span whose model URI matches, not just the first, and then calls clear on it.
     */
    @Override
    public void removeMedia(Uri uri) {
        MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
        if (models != null && models.length != 0) {
            for (MediaSpan t : models) {
                MediaModel model = t.getModel();
                if (model.getUri().equals(uri)) {
                    removeMedia(t);
                    t.clear();
                }
            }
        }
    }

    /**
     * Replacing the span's range with "" goes through the TextWatcher, which detaches the span and
     * flags a media recount; the caret is left where the attachment was.
     */
    private void removeMedia(MediaSpan span) {
        Editable editable = getText();

        int start = editable.getSpanStart(span);
        int end = editable.getSpanEnd(span);

        editable.replace(start, end, "");
        setSelection(start);
    }


    /**
     * Chooses the small or regular dimension resources for image, video, sound and vCard
     * thumbnails together.
     */
    @Override
    public void initThumbnailSize(boolean isSmallThumbnail) {

        if (isSmallThumbnail) {
            mImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_small_image_w);
            mImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_small_image_h);

            mVideoWidth = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_small_video_w);
            mVideoHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_small_video_h);

            mSoundWidth = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_small_sound_w);
            mSoundHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_small_sound_h);

            mVCardWidth = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_small_vcard_w);
            mVCardHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_small_vcard_h);

        } else {
            mImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_image_w);
            mImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_image_h);

            mVideoWidth = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_video_w);
            mVideoHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_video_h);

            mSoundWidth = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_sound_w);
            mSoundHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_sound_h);

            mVCardWidth = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_vcard_w);
            mVCardHeight = mContext.getResources().getDimensionPixelSize(R.dimen.mms_editor_vcard_h);

        }
    }


    /**
     * Converts the dp values to px and applies them to image, video and sound; vCard sizes keep
     * their previous values.
     */
    @Override
    public void setThumbnailSize(int widthDip, int heightDip) {
        int width = ImageUtil.convertToPx(mContext, widthDip);
        int height = ImageUtil.convertToPx(mContext, heightDip);

        mImageWidth = width;
        mImageHeight = height;

        mVideoWidth = width;
        mVideoHeight = height;

        mSoundWidth = width;
        mSoundHeight = height;
    }

    /**
     * All text goes into one TextModel on the first slide, and media are grouped in document
     * order. A slide takes at most one image plus one audio, or one video alone; vCards and
     * vCalendars join whatever slide is current. For example, text, image A, audio B, image C
     * gives {text, A, B} and {C}, because B is pulled in as A's companion and C needs a new slide.
     */
    public SlideshowModel makeSingleTextSlideShowModel() {
        mSlideshowModel.clear();
        SlideshowModel slideShow = mSlideshowModel;
        Editable text = this.getText();
        int i = 0;
        int end = text.length();
        int next = 0;
        boolean canImage = true;
        boolean canVideo = true;
        boolean canAudio = true;
        ArrayList<ImageModel> images = new ArrayList<ImageModel>();
        ArrayList<VideoModel> videos = new ArrayList<VideoModel>();
        ArrayList<AudioModel> audios = new ArrayList<AudioModel>();
        ArrayList<VCardModel> vcards = new ArrayList<VCardModel>();
        ArrayList<VCalendarModel> vcalendars = new ArrayList<VCalendarModel>();
        // find all text
        String textData = getOnlyText();

        MediaSpan[] medias = text.getSpans(i, end, MediaSpan.class);

        if (medias != null) {
            for (MediaSpan m : medias) {
                MediaModel model = m.getModel();
                if (model instanceof ImageModel) {
                    images.add((ImageModel) model);
                } else if (model instanceof VideoModel) {
                    videos.add((VideoModel) model);
                } else if (model instanceof AudioModel) {
                    audios.add((AudioModel) model);
                } else if (model instanceof VCardModel) {
                    vcards.add((VCardModel) model);
                } else if (model instanceof VCalendarModel) {
                    vcalendars.add((VCalendarModel) model);
                }
            }
        }

        TextModel textMedia = null;
        SlideModel slide = null;

        // all text goes into a single text model
        if (!TextUtils.isEmpty(textData)) {
            int size = slideShow.size();
            textMedia = new TextModel(mContext, "text/plain", "text_" + size + ".txt",
                    CharacterSets.UTF_8, textData.getBytes(), slideShow.getLayout().getTextRegion());
        }

        // case : text include media one set
        if (!images.isEmpty() || !videos.isEmpty() || !audios.isEmpty()
                || !vcards.isEmpty() || !vcalendars.isEmpty()) {
            slide = new SlideModel(null);
            if (textMedia != null) {
                slide.add(textMedia);
            }

            boolean attached = false;
            // nextSpanTransition steps from one span boundary to the next, so each segment holds
            // at most the spans starting there; only style[0] is used.
            for (; i < end; i = next) {
                next = text.nextSpanTransition(i, end, MediaSpan.class);
                MediaSpan[] style = text.getSpans(i, next, MediaSpan.class);
                if (style != null && style.length > 0) {
                    MediaModel model = style[0].getModel();
                    attached = false;
                    // The same model is retried until it is placed: if it cannot join the current
                    // slide, the slide is closed further below and the loop tries again on a fresh
                    // one.
                    while (!attached) {
                        if (canImage && model instanceof ImageModel) {
                            if (images.contains((ImageModel) model)) {
                                slide.add(model);
                                images.remove((ImageModel) model);
                                canImage = false;
                                canVideo = false;
                                attached = true;
                                // An image takes the first remaining audio as its companion,
                                // whatever that audio's position in the text.
                                if (canAudio && !audios.isEmpty()) {
                                    AudioModel m = audios.get(0);
                                    slide.add(m);
                                    audios.remove(m);
                                    canAudio = false;
                                }
                            } else {
                                // The image was already placed earlier as a companion, so this
                                // span is treated as handled.
                                attached = true;
                            }
                        }

                        if (canAudio && model instanceof AudioModel) {
                            if (audios.contains((AudioModel) model)) {
                                slide.add(model);
                                audios.remove((AudioModel) model);
                                canAudio = false;
                                canVideo = false;
                                attached = true;

                                // An audio likewise takes the first remaining image as its
                                // companion.
                                if (canImage && !images.isEmpty()) {
                                    ImageModel m = images.get(0);
                                    slide.add(m);
                                    images.remove(m);
                                    canImage = false;

                                }
                            } else {
                                attached = true;
                            }
                        }

                        // A video closes the slide to every other image, audio or video.
                        if (canVideo && model instanceof VideoModel) {
                            if (videos.contains((VideoModel) model)) {
                                slide.add(model);
                                videos.remove((VideoModel) model);
                                canImage = false;
                                canAudio = false;
                                canVideo = false;

                                attached = true;
                            } else {
                                attached = true;
                            }
                        }
                        if (model instanceof VCardModel
                                && vcards.contains((VCardModel) model)) {
                            slide.add(model);
                            vcards.remove((VCardModel) model);
                            attached = true;
                        }
                        if (model instanceof VCalendarModel
                                && vcalendars.contains((VCalendarModel) model)) {
                            slide.add(model);
                            vcalendars.remove((VCalendarModel) model);
                            attached = true;
                        }
                        // Once every list is empty, nothing is left to place, so the loop stops
                        // without closing the current slide.
                        if (images.isEmpty() && videos.isEmpty() && audios.isEmpty()
                                && vcards.isEmpty() && vcalendars.isEmpty()) {
                            break;
                        }

                        // The model fits nowhere on this slide, so the slide is added and a new
                        // one starts with every kind allowed again.
                        if (!attached) {
                            slideShow.add(slide);
                            canImage = true;
                            canAudio = true;
                            canVideo = true;
                            slide = new SlideModel(null);
                        }
                    }
                }
                if(images.isEmpty() && videos.isEmpty() && audios.isEmpty()
                        && vcards.isEmpty() && vcalendars.isEmpty()) {
                    break;
                }
            }
            // The last slide is added only if the final step placed something on it.
            if(attached) {
                slideShow.add(slide);
            }
            return slideShow;
        }

        // With no media at all, a lone text slide is built; empty content yields an empty
        // slideshow.
        if(textMedia != null) {
            slide = new SlideModel(null);
            slide.add(textMedia);
            slideShow.add(slide);
        }
        return slideShow;
    }

    /**
     * Splits the document at every span boundary: text between placeholders becomes a TextModel on
     * the current slide, and each media starts a new slide. For example, "hello[IMG]world" gives
     * {hello} and {IMG, world}.
     */
    public SlideshowModel makeUnlimitedSlideShowModel() {
        mSlideshowModel.clear();
        SlideshowModel slideShow = mSlideshowModel;
        Editable text = this.getText();
        int i = 0;
        int end = text.length();
        int next = 0;
        int start = 0;

        SlideModel slide = new SlideModel(null);

        for (; i < end; i = next) {
            next = text.nextSpanTransition(i, end, MediaSpan.class);
            MediaSpan[] style = text.getSpans(i, next, MediaSpan.class);
            String textData = text.toString().substring(start, next);
            textData = textData.replaceAll(new String("\ufffc"), "");
            start = next;
            if (!TextUtils.isEmpty(textData)) {
                int size = slideShow.size();
                TextModel textMedia = new TextModel(mContext, "text/plain", "text_" + size + ".txt",
                        CharacterSets.UTF_8, textData.getBytes(), slideShow.getLayout().getTextRegion());
                slide.add(textMedia);
                // Trailing text is added here because no later media will add its slide.
                if (start == end && style.length == 0) {
                    slideShow.add(slide);
                }
            }

            for (int j = 0; j < style.length; j++) {
                // The previous slide is added only if it holds something, so a leading attachment
                // does not produce an empty slide.
                if (slide != null && slide.size() > 0) {
                    slideShow.add(slide);
                }
                slide = new SlideModel(null);
                slide.add(style[j].getModel());
                // A media item ending the document has its slide added at once, since the loop is
                // about to finish.
                if (end == next) {
                    slideShow.add(slide);
                }
            }
        }
        return slideShow;
    }

    /**
     * Raises each slide's duration to its longest media duration and never lowers it. For example,
     * a slide of 5000 holding media of 3000 and 8000 becomes 8000.
     */
    private void makeDuratoinInSlideMeida(SlideshowModel slideShow) {
        for(SlideModel slide : slideShow) {
            int slideDur = slide.getDuration();
            int maxDur = 0;
            for(MediaModel model : slide) {
                int modelDur = model.getDuration();
                if(modelDur > maxDur) {
                    maxDur = modelDur;
                }
            }

            if(maxDur > slideDur) {
                slide.setDuration(maxDur);
            }
        }
    }

    /**
     * Both builders return the shared mSlideshowModel, which is then given its durations.
     */
    @Override
    public SlideshowModel makeSlideShowModel(boolean singleText) {
        SlideshowModel slideShow;
        if (singleText) {
            slideShow = makeSingleTextSlideShowModel();

        } else {
            slideShow = makeUnlimitedSlideShowModel();
        }
        makeDuratoinInSlideMeida(slideShow);
        return slideShow; 
    }


    /**
     * Rebuilds the document slide by slide. When the layout puts the image on top, media go in
     * first and text is added only while mMmsTextLength is below mMaxLen. Otherwise text goes
     * first with no length check. An ExceedMessageSizeException from insertMedia propagates and
     * ends the load part-way.
     */
    @Override
    public boolean loadSlideshowModel(SlideshowModel slideshow, int messageType) {
        boolean isImageTop = isImageTopSlide(slideshow);
        for (SlideModel slide : slideshow) {
            
            if (isImageTop) {
                for (MediaModel model : slide) {
                    if (!(model instanceof TextModel)) {
                        insertMedia(model);
                    }
                }
                for (MediaModel model : slide) {
                    if (model instanceof TextModel) {
                        if (mMmsTextLength < mMaxLen) {
                            insertText(((TextModel) model).getText());
                        }
                    }
                }    
            } else {
                for (MediaModel model : slide) {
                    if (model instanceof TextModel) {
                        insertText(((TextModel) model).getText());
                    }
                }
                for (MediaModel model : slide) {
                    if (!(model instanceof TextModel)) {
                        insertMedia(model);
                    }
                }
           }

        }
        return true;
    }

    /**
     * Returns true when there is no layout or no text region; it is false only when the text
     * region starts at top 0.
     */
    private boolean isImageTopSlide(SlideshowModel slideshow) {
        boolean imageTop = true;
        LayoutModel lm = slideshow.getLayout();
        if (lm == null) {
            return true;
        }

        RegionModel rm = lm.getTextRegion();
        if (rm == null) {
          return true;
        }
        if (rm.getTop() == 0) {
          imageTop= false;
        } 
        return imageTop;
    }


    @Override
    public void setFocus() {
        requestFocus();
    }


    @Override
    public void empty() {
        // Composing text is cleared first so no pending IME composition survives. setText("") then
        // goes through the watcher, which clears every span and reports a media size of 0.
        this.clearComposingText();
        this.setText("");      
    }

    /**
     * Each span's model is matched to a PduPart by its src as content location, and on a match its
     * URI is repointed to the part's data URI.
     */
    @Override
    public void updateMediaModel(PduBody pb) {
        MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);

        if (models != null) {
            for (MediaSpan media : models) {
                MediaModel model = media.getModel();
                PduPart part = pb.getPartByContentLocation(model.getSrc());
                if (part != null) {
                    model.setUri(part.getDataUri());
                }
            }
        }
    }



    /**
     * No slides are kept here, so appending is refused.
     */
    @Override
    public boolean appendSlide(boolean setFocus) {
        return false;
    }

    @Override
    public boolean removeSlide(int slideIndex) {
        return false;
    }


    /**
     * Only the first span whose model src matches gets the new model. The size recount is forced
     * even when nothing matched.
     */
    @Override
    public void changeMedia(MediaModel changeModel, String src) {
        if (TextUtils.isEmpty(src) == false) {
            MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);

            for (MediaSpan t : models) {
                if (t.getModel() != null && src.equals(t.getModel().getSrc())) {
                    ((AttachSpan) t).setModel(changeModel);
                    break;
                }
            }
            updateMediaSize(true);
        }        
    }

    /**
     * Removes only the first match, unlike removeMedia(Uri). The deletion still passes through
     * beforeTextChanged, which clears AttachSpans in the range.
     */
    @Override
    public boolean removeMedia(String src) {
        boolean result = false;

        if (TextUtils.isEmpty(src) == false) {
            MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
            for (MediaSpan t : models) {
                if (t.getModel() != null && src.equals(t.getModel().getSrc())) {
                    removeMedia(t);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first matching model, or null when src is empty or nothing matches.
     */
    @Override
    public MediaModel getMediaModel(String src) {
        MediaModel model = null;
        if (TextUtils.isEmpty(src) == false) {
            MediaSpan[] models = getText().getSpans(0, getText().length(), MediaSpan.class);
            for (MediaSpan t : models) {
                if (t.getModel() != null && src.equals(t.getModel().getSrc())) {
                    model = t.getModel();
                    break;
                }
            }
        }
        return model;
    }

    @Override
    public void setEditActionListener(OnEditActionListener listener) {
        mEditActionListener = listener;
    }

    @Override
    public boolean checkContentsAppendFocusedSlide(int type) {
        return false;
    }

    /**
     * Replaces the ordered, clamped selection with the string from StringUtils.makePasteString,
     * built from the current text and range. The replacement passes through mInputFilter. Any
     * exception is printed and swallowed, leaving the text unchanged.
     */
    @Override
    public void pasteText(CharSequence text) {
        if (text != null) {
            int selStart = this.getSelectionStart();
            int selEnd = this.getSelectionEnd();

            int min = Math.min(selStart, selEnd);
            int max = Math.max(selStart, selEnd);

            if (min < 0)
                min = 0;
            if (max < 0)
                max = 0;

            String paste = text.toString();
            if (!TextUtils.isEmpty(paste)) {
                paste = StringUtils.makePasteString(paste, this.getText().toString(), min, max);

                try {
                    this.getEditableText().replace(min, max, paste);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Per-slide durations are not stored; they are derived only when a slideshow is built.
     */
    @Override
    public void setDuration(int slideIndex, int duration) {
    }

    @Override
    public int getDuration(int slideIndex) {
        return 0;
    }

    @Override
    public boolean enablePreviewSlideshow() {
        return false;
    }

    /**
     * The slide counts are 0 because content is held as one document rather than as slides.
     */
    @Override
    public int getEnableSlideCount() {
        return 0;
    }

    @Override
    public int getTotalSlideCount() {
        return 0;
    }


    @Override
    public int getFocusedSlideIndex() {
        return 0;
    }

    /**
     * Prefixes the message with the thread id and the method name read from the fourth stack
     * frame.
     */
    private static void log(String logMsg) {
        Thread current = Thread.currentThread();
        long tid = current.getId();

        StackTraceElement[] stack = current.getStackTrace();
        String methodName = stack[3].getMethodName();

        String logbuffer = String.format("[%d] [%s] %s", tid, methodName, logMsg);
        Log.d(TAG, logbuffer);
    }
}
