/*
 * Keeps one slide of the editor in three places: image, video and audio in the ContainerModelView,
 * vCards and vCalendars both in their own lists and as NameViewLayout rows in the attachment
 * layout, and text in a SlideEditText. A byte-length input filter caps the text, and a watcher
 * recounts its SMS and MMS byte lengths on every change. The two lists and the attachment rows
 * must change together, since lookups go through the rows and the size and model building go
 * through the lists. Edits do not update the slide model; makeSlideMode must run before
 * getSlideModel shows the current content.
 */
package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.model.VCalendarModel;
import com.almero.app.mms.model.VCardModel;
import com.almero.app.mms.model.VideoModel;
import com.almero.app.mms.ui.mmsedit.MmsEdit;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One slide of the slide editor: a title with the slide menu, the slide's image, video and audio
 * (ContainerModelView), its vCards and vCalendars, and its text. It reports every change to its
 * OnSlideEditListener and builds the SlideModel that the slide stands for.
 */
public class SlideEdit extends LinearLayout {
    private static final String TAG = "SlideEdit";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    /** UTF-8, the MIBenum a text part is written with. */
    private static final int CHARSET_UTF8 = 106;

    /**
     * Every call below is made only when a listener is set, so a slide without one works silently.
     * onTextLenChanged gets the SMS byte length, not the MMS one.
     */
    public interface OnSlideEditListener {
        void onDeletedMediaModel(MediaModel model);
        void onAddedMediaModel(MediaModel model);
        void onTextLenChanged(int textlen);
        void onTextInputMaxText();
        void onTextViewFocusChanged(int slideIndex, boolean hasFocus);
        void onSlideContextMenu(int slideIndex);
        void onMediaModelLongClickMenu(String src, Uri uri, String ctype);
        void onMediaModelClickMenu(int from, MediaModel model);
        void onShowIME(boolean visible);
    }

    /**
     * The slide's text field. It reports a BACK key-up, which closes the soft keyboard, before
     * the keyboard sees it.
     */
    public static class SlideEditText extends EditText {
        /**
         * Null until setSlideEdit; while null, a BACK key-up is not reported.
         */
        private SlideEdit mSlideEdit;

        public SlideEditText(Context context) {
            super(context);
        }

        public SlideEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SlideEditText(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        void setSlideEdit(SlideEdit slideEdit) {
            mSlideEdit = slideEdit;
        }

        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            // The result of super is returned as it is, so the report only adds to the normal key
            // handling and never consumes the key.
            boolean ret = super.dispatchKeyEventPreIme(event);
            // Only the key-up is checked, so one BACK press reports once rather than once for down
            // and once for up.
            if (mSlideEdit != null && event.getAction() == KeyEvent.ACTION_UP
                    && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                mSlideEdit.notifyShowIME(false);
            }
            return ret;
        }
    }

    /**
     * Shows a vCard or vCalendar by its icon; the wrapping NameViewLayout adds the name.
     */
    private static class AttachModelView extends ContentModelView {
        /**
         * addAttachMedia makes one of these for each vCard or vCalendar row.
         */
        AttachModelView(Context context) {
            super(context);
        }
    }

    private final Context mContext;
    /** Shared by all slides of the editor; it gives the layout regions of the models. */
    private final SlideshowModel mSlideshowModel;
    /**
     * Starts as an empty SlideModel, so getSlideModel never returns null; only makeSlideMode
     * replaces it.
     */
    private SlideModel mSlideModel;

    private TextView mTitleView;
    private ContainerModelView mContainer;
    /**
     * Each child is a NameViewLayout for one entry of mVCardMedias or mVCalendarMedias; lookups
     * cast every child, so nothing else may be added here.
     */
    private LinearLayout mAttachLayout;
    private SlideEditText mTextView;

    /**
     * Kept in the order added; makeSlideMode adds vCards in this order after the text.
     */
    private final ArrayList<MediaModel> mVCardMedias = new ArrayList<MediaModel>();
    private final ArrayList<MediaModel> mVCalendarMedias = new ArrayList<MediaModel>();

    private OnSlideEditListener mListener;
    /**
     * Zero-based; the title shows mSlideIndex + 1 of mSlideCount.
     */
    private int mSlideIndex = 0;
    private int mSlideCount = 1;
    /**
     * Used for the listener report and for isMms.
     */
    private int mSmsTextLength = 0;
    /**
     * Used for the input limit; counted the same way as the filter counts bytes.
     */
    private int mMmsTextLength = 0;
    /** The byte length this slide's text may reach; -1 while no limit was given. */
    private int mTextLimit = -1;
    /**
     * The long-click callback fires before the finger lifts, so this flag lets the touch listener
     * tell a long press from a plain tap on ACTION_UP.
     */
    private boolean mIsLongClick = false;

    public SlideEdit(Context context, SlideshowModel slideshow) {
        super(context);
        mContext = context;
        mSlideshowModel = slideshow;
        mSlideModel = new SlideModel(slideshow);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must hold slide_title, containerview (a ContainerModelView), containerlayout,
        // slide_text (a SlideEditText) and edit_slide, or the casts and listener setup below fail.
        inflater.inflate(R.layout.mmseditor_view_slide_model_editor, this);

        mTitleView = (TextView) findViewById(R.id.slide_title);
        mContainer = (ContainerModelView) findViewById(R.id.containerview);
        mAttachLayout = (LinearLayout) findViewById(R.id.containerlayout);
        mTextView = (SlideEditText) findViewById(R.id.slide_text);
        // Links the text field back so it can report BACK key-ups through notifyShowIME.
        mTextView.setSlideEdit(this);

        // mSlideIndex is read at click time, so a later setSlideIndex changes which slide the menu
        // is opened for.
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSlideContextMenu(mSlideIndex);
                }
            }
        };
        mTitleView.setOnClickListener(menuListener);
        findViewById(R.id.edit_slide).setOnClickListener(menuListener);

        mContainer.setContainerListener(mContainerListener);

        // setFilters replaces any filters set on the field before, so the byte filter is the only
        // one left.
        mTextView.setFilters(new InputFilter[] { mInputFilter });
        // The watcher also fires for setText and for text removed by removeAllMedia, so both byte
        // lengths always follow the field.
        mTextView.addTextChangedListener(mTextWatcher);
        mTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mListener != null) {
                    mListener.onTextViewFocusChanged(mSlideIndex, hasFocus);
                }
            }
        });
        mTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mIsLongClick = true;
                // false keeps the text field's own long-press handling (selection)
                return false;
            }
        });
        mTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Reached after any long press, because the long-click callback fires first and
                // sets the flag.
                if (action == MotionEvent.ACTION_UP) {
                    // a plain tap opens the keyboard; a long press selects text instead
                    if (!mIsLongClick) {
                        notifyShowIME(true);
                    }
                    mIsLongClick = false;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    mIsLongClick = false;
                }
                // false leaves the event to the text field, so it still places the cursor and
                // takes focus.
                return false;
            }
        });

        // Until setSlideIndex runs, the title uses index 0 and count 1.
        updateTitle();
    }

    public void setSlideEditListener(OnSlideEditListener listener) {
        mListener = listener;
    }

    /*---------------------------------------------------------------------------------------*
     * Slide properties
     *---------------------------------------------------------------------------------------*/
    public void setSlideIndex(int index, int count) {
        // Needed whenever slides are added, removed or reordered, since both title and menu
        // reports use these values.
        mSlideIndex = index;
        mSlideCount = count;
        updateTitle();
    }

    private void updateTitle() {
        mTitleView.setText(mContext.getString(R.string.slide_edit_title, mSlideIndex + 1, mSlideCount));
    }

    public void setDuration(int duration) {
        mContainer.setDuration(duration);
    }

    /**
     * The explicit duration, else the video's or audio's play time, else the minimum slide time.
     */
    public int getDuration() {
        return mContainer.getDuration();
    }

    public void setImeOptions(int imeOptions) {
        mTextView.setImeOptions(imeOptions);
    }

    public void setPrivateImeOptions(String type) {
        mTextView.setPrivateImeOptions(type);
    }

    /**
     * 0 leaves the text field without a hint.
     */
    public void setEditTextHintId(int resId) {
        if (resId != 0) {
            mTextView.setHint(resId);
        } else {
            mTextView.setHint(null);
        }
    }

    public View getTextView() {
        return mTextView;
    }

    /**
     * With setFocus the text field takes the focus, with the cursor at the end of the text.
     */
    public void setFocus(boolean setFocus) {
        if (setFocus) {
            mTextView.requestFocus();
            // Putting the selection at the text's length moves the cursor to the end.
            mTextView.setSelection(mTextView.length());
        }
    }

    /**
     * A touch on the editor below the last slide lands here: on release the text field takes the
     * focus with the cursor at the end, and the keyboard opens.
     */
    public void onTextModelViewTouch(MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_UP) {
            setFocus(true);
            // getSystemService may return null, so the keyboard is only asked for when a manager
            // exists; the listener is told either way.
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mTextView, 0);
            }
            notifyShowIME(true);
        }
    }

    /**
     * Package-private so SlideEditText can report that BACK closed the keyboard.
     */
    void notifyShowIME(boolean visible) {
        if (mListener != null) {
            mListener.onShowIME(visible);
        }
    }

    /*---------------------------------------------------------------------------------------*
     * Text
     *---------------------------------------------------------------------------------------*/
    public Editable getText() {
        return mTextView.getText();
    }

    public void setText(CharSequence text) {
        // setText goes through the byte filter, so long text may be cut to mTextLimit, and the
        // watcher recounts both lengths.
        mTextView.setText(text);
        mTextView.setSelection(mTextView.length());
    }

    /**
     * Replaces the selection, or inserts at the cursor, and leaves the cursor after the text. The
     * length filter may shorten what goes in.
     */
    public void insertText(CharSequence text) {
        if (text == null) {
            return;
        }
        Editable editable = mTextView.getText();
        // Start and end are ordered because a selection dragged backwards has its start after its
        // end; Math.max(0, ...) turns a missing selection of -1 into 0. Example: selection from 8
        // back to 3 gives start 3, end 8.
        int start = Math.max(0, Math.min(mTextView.getSelectionStart(), mTextView.getSelectionEnd()));
        int end = Math.max(0, Math.max(mTextView.getSelectionStart(), mTextView.getSelectionEnd()));
        // Example: text "abc", field not focused, selection 0 to 0, so start and end both become 3
        // and the text is appended.
        if (!mTextView.hasFocus() && start == 0 && end == 0) {
            // without a cursor the text goes to the end
            start = end = editable.length();
        }
        // The replace runs through the input filter and the watcher, so the inserted text may be
        // shortened and the listener hears of the new length.
        editable.replace(start, end, text);
    }

    public void pasteText(CharSequence text) {
        insertText(text);
    }

    public void clearComposingText() {
        mTextView.clearComposingText();
    }

    public int getSmsTextLength() {
        return mSmsTextLength;
    }

    public int getMmsTextLength() {
        return mMmsTextLength;
    }

    /**
     * enableLength is what the whole message may still take; this slide's text may grow by that
     * much from its present length. A negative value allows no growth.
     */
    public void setInputEnableLength(int enableLength) {
        // Example: MMS length 30 and enableLength 50 give a limit of 80 bytes; enableLength -5
        // gives 30, so the text cannot grow past its present byte length.
        mTextLimit = mMmsTextLength + Math.max(0, enableLength);
    }

    private final InputFilter mInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            // An empty source is a deletion and always passes; a limit below 0 means
            // setInputEnableLength has not run yet, so nothing is limited.
            if (TextUtils.isEmpty(source) || mTextLimit < 0) {
                return null;
            }
            // By the InputFilter contract, null accepts the source as is, and any other result
            // replaces it; so a non-null result is treated as input reaching the limit.
            String fitted = StringUtils.getInpuFilterStringByte(source, start, end, dest, dstart, dend,
                    mTextLimit, MmsConfig.isXEditTextMmsLimitKSC5601());
            if (fitted != null && mListener != null) {
                mListener.onTextInputMaxText();
            }
            return fitted;
        }
    };

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            // Which SMS count is used depends on MmsConfig flags; the MMS count below uses the
            // same KSC5601 flag as the input filter.
            if (MmsConfig.isXEditTextSmsLimitKSC5601()) {
                mSmsTextLength = StringUtils.getByteLength(text, true);
            } else {
                mSmsTextLength = StringUtils.getSmsByteLength(text, MmsConfig.isXEditTextSmsGsm7Limit140());
            }
            mMmsTextLength = StringUtils.getByteLength(text, MmsConfig.isXEditTextMmsLimitKSC5601());

            if (mListener != null) {
                // Only the SMS byte length is reported; the MMS length is kept for
                // getMmsTextLength and the limit.
                mListener.onTextLenChanged(mSmsTextLength);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * A slide is MMS once it holds any media, or text that an SMS cannot carry.
     */
    public boolean isMms() {
        // Any media makes the slide MMS whatever its text.
        if (mContainer.hasContents() || !mVCardMedias.isEmpty() || !mVCalendarMedias.isEmpty()) {
            return true;
        }
        // Text-only slides turn MMS when their SMS byte length exceeds the SMS maximum, or when
        // StringUtils.suportEuckrInLGU rejects the text.
        return mSmsTextLength > MmsConfig.getMaxSmsByte()
                || !StringUtils.suportEuckrInLGU(getText().toString());
    }

    /*---------------------------------------------------------------------------------------*
     * Media
     *---------------------------------------------------------------------------------------*/
    /**
     * Type codes 2 image, 3 video and 4 audio follow the slide's combination rules; vCards (5)
     * and vCalendars (7) always fit.
     */
    public boolean enableContentsAppend(int type) {
        // Any other code, SLIDE_CONTENT_NONE among them, gives false.
        switch (type) {
            case MmsEdit.SLIDE_CONTENT_IMAGE:
            case MmsEdit.SLIDE_CONTENT_VIDEO:
            case MmsEdit.SLIDE_CONTENT_AUDIO:
                return mContainer.enableContentsAppend(type);
            case MmsEdit.SLIDE_CONTENT_VCARD:
            case MmsEdit.SLIDE_CONTENT_VCALENDAR:
                return true;
            default:
                return false;
        }
    }

    public boolean checkHasContents(int type) {
        return mContainer.checkHasContents(type);
    }

    public MediaModel getMediaModel(int type) {
        return mContainer.getMediaModel(type);
    }

    public ArrayList<MediaModel> getVCardMedias() {
        return mVCardMedias;
    }

    public ArrayList<MediaModel> getVCalendarMedias() {
        return mVCalendarMedias;
    }

    /**
     * Text goes into the text field; vCards and vCalendars into the attachment list; image,
     * video and audio into the container, which keeps one of each kind.
     */
    public void addMedia(MediaModel model) {
        if (model == null) {
            return;
        }
        if (model instanceof TextModel) {
            // Text is not kept as a media entry here; it goes through insertText, so the cursor
            // position and the byte filter apply.
            insertText(((TextModel) model).getText());
        } else if (model instanceof VCardModel) {
            addAttachMedia(model, mVCardMedias);
        } else if (model instanceof VCalendarModel) {
            addAttachMedia(model, mVCalendarMedias);
        } else {
            // Any other kind goes to the container; when it is added, the container listener binds
            // the tap listeners and tells mListener.
            mContainer.addMedia(model);
        }
    }

    private void addAttachMedia(final MediaModel model, ArrayList<MediaModel> list) {
        // The list entry is added before the row, so list order matches row order.
        list.add(model);

        AttachModelView contentView = new AttachModelView(mContext);
        contentView.setModel(model);
        NameViewLayout nameLayout = new NameViewLayout(mContext);
        nameLayout.setModelView(contentView);
        // The row's remove button reaches removeMedia(Uri), which finds the row again by the
        // model's URI.
        nameLayout.setViewLayoutInterface(new ViewLayoutInterface() {
            @Override
            public void removeMediaView(Uri uri) {
                removeMedia(uri);
            }
        });
        // Only the icon view gets the tap and long-press listeners, not the whole row.
        setMediaListeners(contentView, model);
        mAttachLayout.addView(nameLayout);

        if (mListener != null) {
            // Reported only after the row is in the layout.
            mListener.onAddedMediaModel(model);
        }
    }

    /**
     * src names the item to replace; the container is searched first, then the attachment rows,
     * and false means neither holds it.
     */
    public boolean changeMedia(MediaModel model, String src) {
        if (TextUtils.isEmpty(src)) {
            return false;
        }
        if (mContainer.searchMediaModel(src) != null) {
            boolean changed = mContainer.changeMedia(model, src);
            if (changed) {
                // The listeners capture the model they were made for, so they are set again for
                // the new model.
                View view = findContainerView(model);
                if (view != null) {
                    setMediaListeners(view, model);
                }
            }
            return changed;
        }
        int index = findAttachIndex(src);
        if (index >= 0) {
            NameViewLayout layout = (NameViewLayout) mAttachLayout.getChildAt(index);
            MediaModel old = layout.getModel();
            // The list is chosen by where the old model sits; the new model takes its place, so
            // list order and row order stay the same.
            ArrayList<MediaModel> list = mVCardMedias.contains(old) ? mVCardMedias : mVCalendarMedias;
            list.set(list.indexOf(old), model);
            // setModel forwards to the wrapped view and refreshes the shown name.
            layout.setModel(model);
            setMediaListeners(layout.getModelView(), model);
            return true;
        }
        return false;
    }

    /**
     * True when a media item with this URI was found on this slide and removed.
     */
    public boolean removeMedia(Uri uri) {
        // A null or empty URI matches nothing.
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return false;
        }
        // The container is checked first, so when it holds the URI the attachment rows are not
        // touched.
        if (mContainer.searchMediaModel(uri) != null) {
            mContainer.removeMedia(uri);
            return true;
        }
        // Only the first row with this URI is removed.
        for (int i = 0; i < mAttachLayout.getChildCount(); i++) {
            MediaModel model = ((NameViewLayout) mAttachLayout.getChildAt(i)).getModel();
            if (model != null && uri.equals(model.getUri())) {
                removeAttachAt(i);
                return true;
            }
        }
        return false;
    }

    public boolean removeMedia(String src) {
        if (TextUtils.isEmpty(src)) {
            return false;
        }
        if (mContainer.searchMediaModel(src) != null) {
            mContainer.removeMedia(src);
            return true;
        }
        int index = findAttachIndex(src);
        if (index >= 0) {
            removeAttachAt(index);
            return true;
        }
        return false;
    }

    /**
     * Same search order as removeMedia: the container, then the attachment rows by source; null
     * when neither holds src.
     */
    public MediaModel searchMediaModel(String src) {
        MediaModel model = mContainer.searchMediaModel(src);
        if (model == null) {
            int index = findAttachIndex(src);
            if (index >= 0) {
                model = ((NameViewLayout) mAttachLayout.getChildAt(index)).getModel();
            }
        }
        return model;
    }

    /**
     * Empties the slide: its image, video and audio, its vCards and vCalendars, and its text.
     */
    public void removeAllMedia() {
        mContainer.removeMedia(MmsEdit.SLIDE_CONTENT_IMAGE);
        mContainer.removeMedia(MmsEdit.SLIDE_CONTENT_VIDEO);
        mContainer.removeMedia(MmsEdit.SLIDE_CONTENT_AUDIO);
        // Going backwards keeps removeViewAt from shifting rows not yet visited.
        for (int i = mAttachLayout.getChildCount() - 1; i >= 0; i--) {
            removeAttachAt(i);
        }
        // Clearing the text fires the watcher, which recounts both lengths and reports them.
        mTextView.setText("");
    }

    /**
     * Used for every vCard or vCalendar removal, so rows, lists and the listener report stay in
     * step.
     */
    private void removeAttachAt(int index) {
        NameViewLayout layout = (NameViewLayout) mAttachLayout.getChildAt(index);
        MediaModel model = layout.getModel();
        // clear drops the wrapped view and the remove callback before the row leaves the layout,
        // so a late tap on its remove button reports nothing.
        layout.clear();
        mAttachLayout.removeViewAt(index);
        // The model is removed from both lists since the row does not say which holds it; remove
        // on a list without it changes nothing.
        mVCardMedias.remove(model);
        mVCalendarMedias.remove(model);
        if (mListener != null) {
            mListener.onDeletedMediaModel(model);
        }
    }

    private int findAttachIndex(String src) {
        if (TextUtils.isEmpty(src)) {
            return -1;
        }
        for (int i = 0; i < mAttachLayout.getChildCount(); i++) {
            MediaModel model = ((NameViewLayout) mAttachLayout.getChildAt(i)).getModel();
            // Matches by source and returns the first such row.
            if (model != null && src.equals(model.getSrc())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The sizes of all media on this slide, text not counted.
     */
    public int getSlideMediaTotalSize() {
        // A sum of int sizes over the container's image, video and audio and both attachment
        // lists.
        int size = 0;
        int[] types = { MmsEdit.SLIDE_CONTENT_IMAGE, MmsEdit.SLIDE_CONTENT_VIDEO, MmsEdit.SLIDE_CONTENT_AUDIO };
        for (int type : types) {
            MediaModel model = mContainer.getMediaModel(type);
            if (model != null) {
                size += model.getMediaSize();
            }
        }
        for (MediaModel model : mVCardMedias) {
            size += model.getMediaSize();
        }
        for (MediaModel model : mVCalendarMedias) {
            size += model.getMediaSize();
        }
        return size;
    }

    /*---------------------------------------------------------------------------------------*
     * Slide model
     *---------------------------------------------------------------------------------------*/
    /**
     * Builds this slide's model anew from what it shows: image, video, audio, the text (when
     * there is any), then vCards and vCalendars, with the slide's duration.
     */
    public void makeSlideMode() {
        // The duration is read at build time, so a later setDuration needs another makeSlideMode
        // call.
        SlideModel slide = new SlideModel(getDuration(), mSlideshowModel);

        int[] types = { MmsEdit.SLIDE_CONTENT_IMAGE, MmsEdit.SLIDE_CONTENT_VIDEO, MmsEdit.SLIDE_CONTENT_AUDIO };
        for (int type : types) {
            MediaModel model = mContainer.getMediaModel(type);
            if (model != null) {
                slide.add(model);
            }
        }

        String text = getText().toString();
        if (!TextUtils.isEmpty(text)) {
            // Example: slide 0 gets the part name "text_0.txt"; the bytes are UTF-8 to match
            // CHARSET_UTF8, and the region comes from the shared slideshow layout.
            TextModel textModel = new TextModel(mContext, "text/plain", "text_" + mSlideIndex + ".txt",
                    CHARSET_UTF8, text.getBytes(StandardCharsets.UTF_8),
                    mSlideshowModel.getLayout().getTextRegion());
            slide.add(textModel);
        }

        for (MediaModel model : mVCardMedias) {
            slide.add(model);
        }
        for (MediaModel model : mVCalendarMedias) {
            slide.add(model);
        }

        // The old model is only replaced, not changed, so callers holding it keep the earlier
        // content.
        mSlideModel = slide;
        if (DEBUG) Log.d(TAG, "makeSlideMode: slide " + mSlideIndex + " holds " + slide.size());
    }

    /**
     * The model last built by makeSlideMode (empty before the first call).
     */
    public SlideModel getSlideModel() {
        return mSlideModel;
    }

    /*---------------------------------------------------------------------------------------*
     * Media events
     *---------------------------------------------------------------------------------------*/
    private final ContainerModelView.OnContainerListener mContainerListener =
            new ContainerModelView.OnContainerListener() {
        @Override
        public void onAddedMediaModel(MediaModel model) {
            // Tap and long-press listeners are bound to the new item's content view before
            // mListener hears of it.
            View view = findContainerView(model);
            if (view != null) {
                setMediaListeners(view, model);
            }
            if (mListener != null) {
                mListener.onAddedMediaModel(model);
            }
        }

        @Override
        public void onDeletedMediaModel(MediaModel model) {
            if (mListener != null) {
                mListener.onDeletedMediaModel(model);
            }
        }

        @Override
        public void onMediaModelContextMenu(String src, Uri uri, String mimeType) {
            if (mListener != null) {
                mListener.onMediaModelLongClickMenu(src, uri, mimeType);
            }
        }

        @Override
        public void onMediaModelChangeReqest(int type, MediaModel model) {
            if (mListener != null) {
                mListener.onMediaModelClickMenu(type, model);
            }
        }

        @Override
        public void removeMediaFromSlide(Uri uri) {
            // Goes through removeMedia(Uri), which searches the container before the attachment
            // rows.
            removeMedia(uri);
        }
    };

    /**
     * The content view in the container that shows this model.
     */
    private View findContainerView(MediaModel model) {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View child = mContainer.getChildAt(i);
            // Models are matched by identity, not equals, so only the very object added is found.
            if (child instanceof ModelView && ((ModelView) child).getModel() == model) {
                View view = ((ModelView) child).getModelView();
                // A wrapper returns its wrapped content view when it has one; otherwise the child
                // itself gets the listeners.
                return (view != null) ? view : child;
            }
        }
        return null;
    }

    /**
     * A tap on a media item opens the media menu with the item's type code; a long press reports
     * its source, URI and content type.
     */
    private void setMediaListeners(View view, final MediaModel model) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The type code is worked out at tap time from the captured model.
                    mListener.onMediaModelClickMenu(getTypeCode(model), model);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onMediaModelLongClickMenu(model.getSrc(), model.getUri(), model.getContentType());
                    // The long press is consumed only when a listener exists; otherwise false
                    // leaves the view's own handling.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The MmsEdit.SLIDE_CONTENT_* code of a media item's kind; SLIDE_CONTENT_NONE for any other.
     */
    public static int getTypeCode(MediaModel model) {
        // Checked in this order, and a model of none of these kinds gets SLIDE_CONTENT_NONE.
        if (model instanceof ImageModel) {
            return MmsEdit.SLIDE_CONTENT_IMAGE;
        } else if (model instanceof VideoModel) {
            return MmsEdit.SLIDE_CONTENT_VIDEO;
        } else if (model instanceof AudioModel) {
            return MmsEdit.SLIDE_CONTENT_AUDIO;
        } else if (model instanceof VCardModel) {
            return MmsEdit.SLIDE_CONTENT_VCARD;
        } else if (model instanceof VCalendarModel) {
            return MmsEdit.SLIDE_CONTENT_VCALENDAR;
        }
        return MmsEdit.SLIDE_CONTENT_NONE;
    }
}
