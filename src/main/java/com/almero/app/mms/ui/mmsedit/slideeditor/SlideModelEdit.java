/*
 * Provides an MMS composer editor made of a vertical, scrollable stack of SlideEdit views, one per
 * slide, and implements the MmsEdit interface over that stack. Media, text and settings calls are
 * routed to the focused slide, or to every slide in turn, and media spills into a new slide at the
 * end when the focused slide cannot take it. The child views of the root layout are the only slide
 * list; mFocusedSlideIndex points into it and is clamped by getFocusedSlideEdit. Each SlideEdit
 * reports edits through mSlideEditListener, which recomputes totals and passes them on to the
 * EditNotifier and the edit action listener. makeSlideShowModel turns the views back into a
 * SlideshowModel.
 */
package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ImageModel;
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
import com.almero.app.mms.util.Log;

import java.util.ArrayList;

public class SlideModelEdit extends LinearLayout implements MmsEdit {
    /**
     * Fallback slide limit, used when MmsConfig reports no positive maximum.
     */
    public static final int SLIDE_MAX_COUNT = 100;
    /**
     * DEBUG is true, so every log call below writes to the debug log.
     */
    private static final boolean DEBUG = true;
    private static final boolean TRACE = false;
    private static final String TAG = "SlideModelEdit";

    private Context mContext = null;
    private SlideshowModel mSlideshowModel = null;
    private LinearLayout mRootLayout = null;
    private ScrollView mInnerScroll = null;
    /**
     * Reused output of makeSlideShowModel; each call clears and refills this same instance.
     */
    private SlideshowModel mMakeSlideshowModel = null;
    private int mEditTextHintId = 0;
    private int mEditMaxHeight = 0;
    /**
     * Index into mRootLayout's children; it can go out of range after removals and is clamped on
     * read by getFocusedSlideEdit.
     */
    private int mFocusedSlideIndex = 0;
    private int mMaxSlideCount = 0;
    private EditNotifier mNotifier = null;
    private int mImeOptions = 0;
    /**
     * Sum of getSmsTextLength over all slides, refreshed by updateTextLengthSize; insertMedia
     * drops text once it reaches mMaxTextLength.
     */
    private int mCurrentTextLength = 0;
    private int mMaxTextLength = 0;

    public SlideModelEdit(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        // Field initializers such as mSlideEditListener have already run at this point, so the
        // first slide created by initLayout gets a non-null listener.
        initialize();
        initLayout();
    }
    
    private void initialize() {
        mSlideshowModel = SlideshowModel.createNew(mContext);
        mMakeSlideshowModel = SlideshowModel.createNew(mContext);
        
        // Each slide's editor shows a Done action and stays inline rather than switching to a
        // fullscreen or extracted input view.
        mImeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        
        
        // For example, a configured maximum of 0 or less gives 100 slides.
        mMaxSlideCount = (MmsConfig.getXMaxSlideNumber() > 0) ? MmsConfig.getXMaxSlideNumber() : SLIDE_MAX_COUNT;
        mMaxTextLength = MmsConfig.getMaxTextLimit();
    }

    private void initLayout() {
        mRootLayout = createRootLayout();
        
        mInnerScroll = createScroll();
        mInnerScroll.addView(mRootLayout);
        addView(mInnerScroll);
        
        initSlideList();
    }
    
    private LinearLayout createRootLayout() {
        LinearLayout rootLayout = new LinearLayout(mContext);
        // Bottom gravity keeps the slides against the bottom edge while they are shorter than the
        // scroll view.
        rootLayout.setGravity(Gravity.BOTTOM);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // Pressed and focused states of child slides show on the container as well.
        rootLayout.setAddStatesFromChildren(true);
        
        return rootLayout;
    }

    private ScrollView createScroll() {
        ScrollView scrollView = new ScrollView(mContext);
        LinearLayout.LayoutParams paramScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT); 
        scrollView.setLayoutParams(paramScroll);
        scrollView.setFadingEdgeLength(0);
        scrollView.setAddStatesFromChildren(true);
        
        // Touches on the scroll view itself are checked here before it scrolls.
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent me) {
                // touches below the slides are forwarded to the last slide
                if (view.getHeight() > mRootLayout.getHeight()) {
                    int index = mRootLayout.getChildCount() - 1;
                    SlideEdit slideEdit = null;
                    // With no slides the index would be -1; it is clamped to 0, getChildAt then
                    // returns null, and nothing is forwarded.
                    if (index < 0) {
                        index = 0;
                    }
                    slideEdit = (SlideEdit)mRootLayout.getChildAt(index);
                    if (slideEdit != null) {
                        slideEdit.onTextModelViewTouch(me);
                    }
                }
                // Returning false lets the ScrollView still handle the touch itself.
                return false;
            }
        });
        
        return scrollView;
    }
    
    /**
     * Leaves the editor with exactly one empty slide: clearSlide strips it down, and a slide is
     * appended only if none remain.
     */
    private void initSlideList() {
        clearSlide();
        if (mRootLayout.getChildCount() == 0) {
            appendSlide(false);
        }
    }
    
    private void clearSlide() {
        // The count is read once, so the loop runs count minus one times, each time removing the
        // current second child, until only the first slide is left.
        int slideCount = mRootLayout.getChildCount();
        for (int i = 1; i < slideCount; i++) {
            removeSlide(1);
        }

        // The return value is ignored; this call clamps mFocusedSlideIndex back into range now
        // that the later slides are gone.
        getFocusedSlideEdit();
        SlideEdit slideEdit = (SlideEdit)(mRootLayout.getChildAt(0));
        if (slideEdit != null) {
            slideEdit.removeAllMedia();
        }
        
        // Renumbers the remaining slide and sends the new text and media totals to the notifier.
        updateSlideEditList();
    }

    public void refreshLayout() {
    }

    /*--------------------------------------------------------------------------------------------------------------------------------*
     * Slide Items method.
     *--------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void setDuration(int slideIndex, int duration) {
        SlideEdit slideEdit = (SlideEdit)(mRootLayout.getChildAt(slideIndex));
        slideEdit.setDuration(duration);
    }
    
    @Override
    public int getDuration(int slideIndex) {
        // An index with no slide gives 0 rather than failing.
        SlideEdit slideEdit = (SlideEdit)(mRootLayout.getChildAt(slideIndex));
        return (slideEdit == null) ? 0 : slideEdit.getDuration();
    }
    
    @Override
    public boolean removeSlide(int slideIndex) {
        // Indices at or past the end are rejected with false and change nothing.
        if (slideIndex >= mRootLayout.getChildCount()) {
            return false;
        }
        
        boolean hasFocus = false;
        // Focus is read before removal, so it can be moved to a surviving slide afterwards.
        SlideEdit slideEdit = getFocusedSlideEdit();
        if (slideEdit != null) {
            hasFocus = slideEdit.hasFocus();
        }
        
        SlideEdit removedSlide = (SlideEdit)(mRootLayout.getChildAt(slideIndex));
        // Media is released before the view leaves the layout.
        removedSlide.removeAllMedia();
        
        mRootLayout.removeViewAt(slideIndex);

        // Removing at or before the focused slide moves focus to the last slide. For example, with
        // 4 slides and focus on 2, removing 1 leaves 3 slides and focus on 2; removing 3 while
        // focus is on 1 leaves focus unchanged.
        if (slideIndex <= mFocusedSlideIndex) {
            mFocusedSlideIndex = mRootLayout.getChildCount() -1;
        }

        // Focus is given back only if the slide that had it before the removal was focused.
        if (hasFocus) {
            setSlideEditFocus(mFocusedSlideIndex);
        }

        // Indices after the removed slide shift down by one, so every slide is renumbered.
        updateSlideEditList();
        return true;
    }

    @Override
    public boolean appendSlide(boolean setFocus) {
        // Appending means inserting at the current child count, which is the end of the list.
        SlideEdit slideEdit = insertSlide(mRootLayout.getChildCount(), setFocus);
        if (slideEdit == null) {
            return false;
        }
        return true;
    }

    private SlideEdit insertSlide(int index, boolean setFocus) {
        // Each new slide shares mSlideshowModel and takes the current IME options and hint id, so
        // slides added later match earlier setImeOptions and setHint calls.
        SlideEdit slideEdit = new SlideEdit(mContext, mSlideshowModel);
        slideEdit.setAddStatesFromChildren(true);
        slideEdit.setSlideEditListener(mSlideEditListener);
        slideEdit.setImeOptions(mImeOptions);
        slideEdit.setEditTextHintId(mEditTextHintId);
        
        // The view is added before updateSlideEditList so the new slide is numbered with the
        // others; focus is set only after that.
        mRootLayout.addView(slideEdit, index);
        updateSlideEditList();
        slideEdit.setFocus(setFocus);

        return slideEdit;
    }
    
    /**
     * Every slide is told its own index and the total count, then the text length, media size and
     * per-slide text budget are recomputed, because all of these depend on the current slide set.
     */
    private void updateSlideEditList() {
        int length = mRootLayout.getChildCount();
        for (int i =0; i < length; i++) {
            SlideEdit slideEdit = (SlideEdit)(mRootLayout.getChildAt(i));
            slideEdit.setSlideIndex(i, length);
        }
        
        updateTextLengthSize();
        updateMediaTotalSize();
        updateTextMaxLengthLimit();
    }

    private boolean setSlideEditFocus(int index) {
        ((SlideEdit)(mRootLayout.getChildAt(index))).setFocus(true);
        return true;
    }

    /*
     * Slide Item method
     */
    public EditText getEditor() {
        // Returns the text view of the focused slide, after the clamping done by
        // getFocusedSlideEdit.
        return (EditText)(getFocusedSlideEdit().getTextView());
    }
    
    @Override
    public IBinder getWindowToken() {
        return getEditor().getWindowToken();
    }

    private SlideEdit getFocusedSlideEdit() {
        log("mRootLayout.getChildCount() : " + mRootLayout.getChildCount());
        log("mFocusedSlideIndex : " + mFocusedSlideIndex);
        // An index past the end is set to the child count, for which getChildAt returns null, so
        // the check below falls back to slide 0. For example, with 3 slides and index 5, the index
        // becomes 3 and then 0.
        if (mRootLayout.getChildCount() < mFocusedSlideIndex+1) {
            mFocusedSlideIndex = mRootLayout.getChildCount();
        }
        SlideEdit slideEdit = (SlideEdit)(mRootLayout.getChildAt(mFocusedSlideIndex));
        // Also covers an index that was already in range but no longer has a child; the result is
        // null only when there are no slides at all.
        if (slideEdit == null) {
            mFocusedSlideIndex = 0;
            slideEdit = (SlideEdit)(mRootLayout.getChildAt(mFocusedSlideIndex));
        }
        return slideEdit;
    }

    @Override
    public boolean checkContentsAppendFocusedSlide(int type) {
        boolean result = true;
        SlideEdit slideEdit = getFocusedSlideEdit();
        // vCard and vCalendar content is always allowed, and unknown types also return true; only
        // image, video and audio ask the focused slide.
        switch (type) {
        case MmsEdit.SLIDE_CONTENT_IMAGE:
            result = slideEdit.enableContentsAppend(MmsEdit.SLIDE_CONTENT_IMAGE);
            break;
        case MmsEdit.SLIDE_CONTENT_VIDEO:
            result = slideEdit.enableContentsAppend(MmsEdit.SLIDE_CONTENT_VIDEO);
            break;
        case MmsEdit.SLIDE_CONTENT_AUDIO:
            result = slideEdit.enableContentsAppend(MmsEdit.SLIDE_CONTENT_AUDIO);
            break;
        case MmsEdit.SLIDE_CONTENT_VCARD:
            result = true;
            break;
        case MmsEdit.SLIDE_CONTENT_VCALENDAR:
            result = true;
            break;
        default:
            break;
        }
        
        return result;
    }

    @Override
    public int getEnableSlideCount() {
        // Remaining capacity; for example, a maximum of 20 with 3 slides gives 17.
        return mMaxSlideCount - mRootLayout.getChildCount();
    }
    
    @Override
    public int getTotalSlideCount() {
        return mRootLayout.getChildCount();
    }
    
    @Override
    public int getFocusedSlideIndex() {
        return mFocusedSlideIndex;
    }
    
    public boolean checkSlideAppendEnable() {
        boolean result = true;
        // For example, with a maximum of 20 and 20 slides, 21 exceeds the limit and no slide may
        // be added.
        if (mRootLayout.getChildCount()+1 > mMaxSlideCount) {
            result = false;
        }
        return result;
    }

    
    /**
     * Media goes to the focused slide when it can take it; otherwise it goes into a new slide at
     * the end, if the slide limit allows one.
     */
    @Override
    public void insertMedia(MediaModel object) {
        boolean result = true;
        SlideEdit slideEdit = getFocusedSlideEdit();
        if (object instanceof TextModel) {
            // Text is dropped once the running total reaches or passes the limit.
            if (mCurrentTextLength >= mMaxTextLength) {
                return;
            }
        } else if (object instanceof ImageModel) {
            result = slideEdit.enableContentsAppend(MmsEdit.SLIDE_CONTENT_IMAGE);
        } else if (object instanceof AudioModel) {
            result = slideEdit.enableContentsAppend(MmsEdit.SLIDE_CONTENT_AUDIO);
        } else if (object instanceof VideoModel) {
            result = slideEdit.enableContentsAppend(MmsEdit.SLIDE_CONTENT_VIDEO);
        }
        
        if (result) {
            slideEdit.addMedia(object);
        } else {
            //check new slide is possible
            if (checkSlideAppendEnable()) {
                SlideEdit newSlideEdit = insertSlide(mRootLayout.getChildCount(), true);
                newSlideEdit.addMedia(object);
            }
        }
    }
    
    @Override
    public void changeMedia(MediaModel model, String src) {
        boolean result = true;
        // Slides are tried in order, and the search stops at the first slide that reports a
        // successful change.
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            result = slide.changeMedia(model, src);
            if (result) {
                break;
            }
        }
    }

    @Override
    public void removeMedia(Uri uri) {
        boolean result = false;
        // Only the first slide that reports a removal is affected; later slides are not searched.
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            result = slide.removeMedia(uri);
            if (result) {
                break;
            }
        }
    }
    
    @Override
    public boolean removeMedia(String src) {
        boolean result = false;
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            result = slide.removeMedia(src);
            if (result) {
                break;
            }
        }
        return result;
    }

    @Override
    public MediaModel getMediaModel(String src) {
        MediaModel model = null;
        // Returns the first match in slide order, or null if no slide holds media with this src.
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit) (mRootLayout.getChildAt(i));
            model = slide.searchMediaModel(src);
            if (model != null) {
                return model;
            }
        }

        return (MediaModel) null;
    }

    /**
     * Rebuilds slides from a model: the first slide that has media fills the current focused
     * slide, and each later slide that has media opens a new slide at the end. Always returns
     * true.
     */
    @Override
    public boolean loadSlideshowModel(SlideshowModel model, int messageType) {
        boolean result = true;

        boolean isAppendedSlide = false;
        int slideCount = model.size();

        logSlideshowModel(model);
        boolean isFirstSlide = true;
        for (int i = 0; i < slideCount; i++) {
            SlideModel slide = model.get(i);

            // While no media has been loaded yet, each slide's duration is copied to slide 0, so
            // leading empty slides also set it and the last of them wins before any media arrives.
            if (isFirstSlide) {
                setDuration(0, slide.getDuration());
            }

            // Resetting per slide makes the first media of each later slide create a new
            // SlideEdit.
            if (!isFirstSlide) {
                isAppendedSlide = false;
            }
            
            for (MediaModel media : slide) {
                // open a new slide for the first media of every following slide
                if (!isFirstSlide && !isAppendedSlide) {
                    SlideEdit slideEdit = insertSlide(mRootLayout.getChildCount(), true);
                    slideEdit.setDuration(slide.getDuration());
                }

                // insertMedia targets whatever getFocusedSlideEdit returns, and it may open a
                // further slide itself if that slide refuses the media.
                insertMedia(media);
                isAppendedSlide = true;
            }
            
            // isFirstSlide is cleared only after a slide that actually had media.
            if (isAppendedSlide) {
                isFirstSlide = false;
            }
        }

        return result;
    }
    
    /**
     * For each media in the editor, the part whose content location equals the media src supplies
     * a data Uri; media with no matching part keep their current Uri.
     */
    @Override
    public void updateMediaModel(PduBody pb) {
        ArrayList<MediaModel> modelList = getMedias();

        if (modelList != null) {
            for (MediaModel media : modelList) {
                PduPart part = pb.getPartByContentLocation(media.getSrc());
                if (part != null) {
                    media.setUri(part.getDataUri());
                }
            }
        }
    }

    
    private void notifyTextChanged(int textlen) {
        if(mNotifier != null) {
            mNotifier.notifyTextLenChanged(textlen);
        }
    }

    private void notifyMediaChanged(int mediasize) {
        if(mNotifier != null) {
            mNotifier.notifyMediaSizeChanged(mediasize);
        }
    }
    
    private void notifyMaxText() {
        if(mNotifier != null) {
            // Max-text events are passed on at most once per two-second window; see
            // isFisrtMaxTextEvent.
            if (isFisrtMaxTextEvent()) {
                mNotifier.notifyMaxTextInput();
            }
        }
    }

    private void notifyStatusIME(boolean visible) {
        if(mNotifier != null) {
            mNotifier.notifyStatusIME(visible);
        }
    }


    @Override
    public void setNotifier(EditNotifier notifier) {
        mNotifier = notifier;
    }
    
    /*--------------------------------------------------------------------------------------------------------------------------------*
     * Slide Item event
     *--------------------------------------------------------------------------------------------------------------------------------*/
    SlideEdit.OnSlideEditListener mSlideEditListener = new SlideEdit.OnSlideEditListener() {

        @Override
        public void onDeletedMediaModel(MediaModel model) {
            updateMediaTotalSize();
        }

        @Override
        public void onAddedMediaModel(MediaModel model) {
            updateMediaTotalSize();
        }

        @Override
        public void onTextLenChanged(int textlen) {
            updateTextLengthSize();
        }

        @Override
        public void onTextInputMaxText() {
            notifyMaxText();
        }

        @Override
        public void onTextViewFocusChanged(int slideIndex, boolean hasFocus) {
            // The hasFocus flag is not checked, so losing focus also records that slide's index.
            mFocusedSlideIndex = slideIndex;
            // The per-slide text budget is recomputed whenever focus moves.
            updateTextMaxLengthLimit();
            log("mFocusedSlideIndex : " + mFocusedSlideIndex);
            
        }

        @Override
        public void onSlideContextMenu(int slideIndex) {
            if (mEditActionListener != null) {
                mEditActionListener.onSlideContextMenu(slideIndex);
            }
        }

        @Override
        public void onMediaModelLongClickMenu(String src, Uri uri, String ctype) {
            if (mEditActionListener != null) {
                mEditActionListener.onMediaModelLongClickEvent(src, uri, ctype);
            }
        }

        @Override
        public void onMediaModelClickMenu(int from, MediaModel model) {
            if (mEditActionListener != null) {
                mEditActionListener.onMediaModelClickEvent(from, model);
            }
        }

        @Override
        public void onShowIME(boolean visible) {
            notifyStatusIME(visible);
        }
    };

    /*-------------------------------------------------------------------------------------------------------------------------------*
     * MMS Edit properties, Utils 
     *-------------------------------------------------------------------------------------------------------------------------------*/
    private long mMaxTextEventTime;
    
    private boolean isFisrtMaxTextEvent() {
        boolean result = false;
        
        long time = System.currentTimeMillis();
        // Events within 2000 ms of the last accepted one are suppressed and do not move the
        // window. For example, events at 0, 1500 and 2500 ms give true, false, true, because 2500
        // is measured from 0 and not from 1500.
        if (time - mMaxTextEventTime < 2000L) {
            result = false;
        } else {
            mMaxTextEventTime = time;
            result = true;
        }
        
        return result;
    }
    
    
    /*--------------------------------------------------------------------------------------------------------------------------------*
     * EditableTextView funtion
     *--------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void insertText(CharSequence text) {
        // Uses the stored index directly and falls back to slide 0 when no child exists at that
        // index.
        SlideEdit slideEdit = (SlideEdit)(mRootLayout.getChildAt(mFocusedSlideIndex));
        if (slideEdit == null) {
            mFocusedSlideIndex = 0;
            slideEdit = (SlideEdit)(mRootLayout.getChildAt(mFocusedSlideIndex));
        }
        slideEdit.insertText(text);
    }

    @Override
    public boolean isMms() {
        boolean result = true;
        // No slides gives false, exactly one defers to that slide's own check, and two or more
        // slides always count as MMS.
        if (mRootLayout.getChildCount() == 0) {
            result = false;
        } else if (1 == mRootLayout.getChildCount()) {
            SlideEdit slideEdit = (SlideEdit)(mRootLayout.getChildAt(0));
            result = slideEdit.isMms();
        }
        
        return result;
    }

    @Override
    public void cleanAllThumbnail() {
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            slide.removeAllMedia();
        }
    }

    @Override
    public void destroy() {
        // The notifier is detached first, so any size updates raised while media is removed reach
        // no notifier.
        setNotifier(null);
        cleanAllThumbnail();
    }


    @Override
    public String getOnlyText() {
        StringBuilder buffer = new StringBuilder();
        // Slide texts are joined with no separator.
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            buffer.append(slide.getText().toString());
        }
        return buffer.toString();
    }

    @Override
    public int getMediaSize() {
        int mediaTotalSize = 0;

        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            mediaTotalSize += slide.getSlideMediaTotalSize();
        }

        return mediaTotalSize;
    }
    
    @Override
    public int getMediaCount() {
        // Counts at most one image, one audio and one video per slide, because each is a yes-or-no
        // check; vCards and vCalendars are not counted.
        int mediaCount = 0;
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            if (slide.checkHasContents(MmsEdit.SLIDE_CONTENT_IMAGE)) {
                mediaCount++;
            }
            if (slide.checkHasContents(MmsEdit.SLIDE_CONTENT_AUDIO)) {
                mediaCount++;
            }
            if (slide.checkHasContents(MmsEdit.SLIDE_CONTENT_VIDEO)) {
                mediaCount++;
            }
        }
        
        return mediaCount;
    }

    @Override
    public ArrayList<MediaModel> getMedias() {
        // Per slide, the order is image, audio, video, then all vCards and all vCalendars. The
        // list is never null and is empty when there are no slides.
        ArrayList<MediaModel> modelList = new ArrayList<MediaModel>();
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            if (slide.checkHasContents(MmsEdit.SLIDE_CONTENT_IMAGE)) {
                modelList.add(slide.getMediaModel(MmsEdit.SLIDE_CONTENT_IMAGE));
            }
            if (slide.checkHasContents(MmsEdit.SLIDE_CONTENT_AUDIO)) {
                modelList.add(slide.getMediaModel(MmsEdit.SLIDE_CONTENT_AUDIO));
            }
            if (slide.checkHasContents(MmsEdit.SLIDE_CONTENT_VIDEO)) {
                modelList.add(slide.getMediaModel(MmsEdit.SLIDE_CONTENT_VIDEO));
            }
            modelList.addAll(slide.getVCardMedias());
            modelList.addAll(slide.getVCalendarMedias());
        }
        return modelList;
    }

    @Override
    public void initThumbnailSize(boolean isMms) {
    }

    @Override
    public void setThumbnailSize(int w, int h) {
    }

    @Override
    public void setFocus() {
        // Focuses the slide at the stored index without clamping it first.
        setSlideEditFocus(mFocusedSlideIndex);
    }

    @Override
    public void empty() {
        initSlideList();
    }

    @Override
    public void changeText(CharSequence text) {
        // set single current slide
        getFocusedSlideEdit().setText(text);
    }
    
    @Override
    public void setImeOptions(int imeOption) {
        // Stored so that slides created later get the same options in insertSlide.
        mImeOptions = imeOption;
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            slide.setImeOptions(mImeOptions);
        }        
    }

    @Override
    public void setMinLines(int minline) {
    }
    
    @Override
    public void setMaxHeight(int maxHeight) {
        // Stored only; no code here reads mEditMaxHeight.
        mEditMaxHeight = maxHeight;
    }
    
    @Override
    public void setMinHeight(int minHeight) {
        setMinimumHeight(minHeight);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Applies to the focused slide's editor only.
        getEditor().setTextSize(unit, size);
    }

    @Override
    public void setHint(int resid) {
        // Kept for future slides and pushed to every existing one.
        mEditTextHintId = resid;

        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            slide.setEditTextHintId(mEditTextHintId);
        }
    }

    /*-------------------------------------------------------------------------------------------------------------------------------*
     * Contents model information
     *-------------------------------------------------------------------------------------------------------------------------------*/
    @Override
    public int getImageCount() {
        int imageCount = 0;
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            if (slide.checkHasContents(MmsEdit.SLIDE_CONTENT_IMAGE)) {
                imageCount++;
            }
        }
        return imageCount;
    }

    @Override
    public int getVideoCount() {
        int videoCount = 0;
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            if (slide.checkHasContents(MmsEdit.SLIDE_CONTENT_VIDEO)) {
                videoCount++;
            }
        }
        return videoCount;
    }

    @Override
    public int getAudioCount() {
        int audioCount = 0;
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            if (slide.checkHasContents(MmsEdit.SLIDE_CONTENT_AUDIO)) {
                audioCount++;
            }
        }
        return audioCount;
    }

    @Override
    public int getVCardCount() {
        int vCardCount = 0;
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            // Unlike the image, audio and video counts, this adds every vCard in each slide, not
            // one per slide.
            vCardCount += slide.getVCardMedias().size();
        }
        return vCardCount;
    }

    @Override
    public int getVCalendarCount() {
        int vCalendarCount = 0;
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            vCalendarCount += slide.getVCalendarMedias().size();
        }
        return vCalendarCount;
    }

    @Override
    public RegionModel getSlideshowRegion() {
        // The region comes from the shared slideshow model's layout, not from any single slide.
        return mSlideshowModel.getLayout().getImageRegion();
    }
    
    @Override
    public SlideshowModel makeSlideShowModel(boolean isMms) {

        mMakeSlideshowModel.clear();
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            // Each slide first writes its views into its SlideModel; slides that stay empty are
            // left out, so the result can have fewer slides than the editor.
            slide.makeSlideMode();
            SlideModel slideModel = slide.getSlideModel();
            if (slideModel.size() != 0) {
                mMakeSlideshowModel.add(slideModel);
            }
        }
        logSlideshowModel(mMakeSlideshowModel);
        // The same instance is returned on every call and is cleared by the next call.
        return mMakeSlideshowModel;
    }
    

    /*--------------------------------------------------------------------------------------------------------------------------------*
     * Length value util  
     *--------------------------------------------------------------------------------------------------------------------------------*/
    private void updateMediaTotalSize() {
        int mediaTotalSize = 0;

        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            mediaTotalSize += slide.getSlideMediaTotalSize();
        }
        
        notifyMediaChanged(mediaTotalSize);
    }

    /**
     * Recomputes the running SMS text length that insertMedia checks, then reports it.
     */
    private void updateTextLengthSize() {
        mCurrentTextLength = 0;

        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            mCurrentTextLength += slide.getSmsTextLength();
        }
        
        notifyTextChanged(mCurrentTextLength);
    }
    
    /**
     * Gives every slide the same remaining budget: the limit minus the MMS text length of all
     * slides together. For example, a limit of 1000 with slides holding 300 and 200 gives each
     * slide 500.
     */
    private void updateTextMaxLengthLimit() {
        
        int mmsLength = 0;
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            mmsLength += slide.getMmsTextLength();
        }

        

        // This can go below zero if setMaxLength lowers the limit below the current total.
        int enableLength = mMaxTextLength - mmsLength;
        for (int i = 0; i < mRootLayout.getChildCount(); i++) {
            SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
            slide.setInputEnableLength(enableLength);
        }
    }
    
    
    /*--------------------------------------------------------------------------------------------------------------------------------*
     * Edit events - OnEditActionListener
     *--------------------------------------------------------------------------------------------------------------------------------*/
    MmsEdit.OnEditActionListener mEditActionListener = null;
    
    @Override
    public void setEditActionListener(OnEditActionListener listener) {
        mEditActionListener = listener;
    }

    @Override
    public void setMaxLength(int maxLength) {
        // Changing the limit does not push a new budget to the slides here; that happens on the
        // next updateTextMaxLengthLimit, for example after a focus change or a slide insert or
        // removal.
        mMaxTextLength = maxLength;
        // Under the vendor feature check, the focused slide gets a private IME option string when
        // the limit equals the configured maximum SMS byte count, and the option is cleared
        // otherwise.
        if(FeatureConfig.isLGVendor()) {
        	if(mMaxTextLength==MmsConfig.getMaxSmsByte()){
        		getFocusedSlideEdit().setPrivateImeOptions("com.almero.skyime.noEmoji");
        	}
        	else {
        		getFocusedSlideEdit().setPrivateImeOptions(null);
        	}
        }
    }
    
    @Override
    public void clearComposingText() {
        SlideEdit slideEdit = getFocusedSlideEdit();
        if (slideEdit != null) {
            slideEdit.clearComposingText();
        }
    }
    
    @Override
    public boolean enablePreviewSlideshow() {
        // A preview is offered when the slides hold more than one image, audio or video in total,
        // or when more than one slide has media or non-empty text.
        int countMediaForPreview = this.getImageCount() + this.getAudioCount() + this.getVideoCount();
        
        if(countMediaForPreview > 1) {
          return true;
        } else {
            int countValidSlide = 0;
            for (int i = 0; i < mRootLayout.getChildCount(); i++) {
                SlideEdit slide = (SlideEdit)(mRootLayout.getChildAt(i));
                
                // For example, one slide with an image and one with text only gives a media count
                // of 1 but two valid slides, so the result is true.
                if(slide.getSlideMediaTotalSize() > 0) {
                    countValidSlide ++;
                } else {
                    String text = slide.getText().toString();
                    if(!TextUtils.isEmpty(text)) {
                        countValidSlide ++;
                    }
                }
            }
            
            if(countValidSlide > 1) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public void updateThumbnail(int imageViewWidth) {
    }

    @Override
    public void pasteText(CharSequence text) {
        // Same fallback as insertText: an index with no child resets focus to slide 0.
        SlideEdit slideEdit = (SlideEdit)(mRootLayout.getChildAt(mFocusedSlideIndex));
        if (slideEdit == null) {
            mFocusedSlideIndex = 0;
            slideEdit = (SlideEdit)(mRootLayout.getChildAt(mFocusedSlideIndex));
        }
        slideEdit.pasteText(text);        
    }
    
    /*========================================================================================*
     * debug
     *========================================================================================*/
    private static void log(String logMsg) {
        if (TRACE || DEBUG) {
            Thread current = Thread.currentThread();
            long tid = current.getId();

            StackTraceElement[] stack = current.getStackTrace();
            // The caller's method name is read from stack frame 3, which depends on how many
            // frames the runtime places above the caller.
            String methodName = stack[3].getMethodName();
            
            String logbuffer = String.format("[%d] [%s] %s", tid, methodName, logMsg);

            if (DEBUG) {
                Log.d(TAG, logbuffer);
            }
        }
    }
    /**
     * Logs every media of every slide; types not listed below get a warning, and their common
     * fields are skipped.
     */
    private void logSlideshowModel(SlideshowModel slideshow) {
        for (int i = 0; i < slideshow.size(); i++) {
            SlideModel slide = slideshow.get(i);
            log("### SlideModel:" + i);
            for (MediaModel media : slide) {
                if (media instanceof TextModel) {
                    TextModel text = (TextModel)media; 
                    log("# TextModel");
                    log("text.getTag() : " + text.getTag());
                    log("text.getText() : " + text.getText());
                } else if (media instanceof ImageModel) {
                    log("# ImageModel");
                } else if (media instanceof VideoModel) {
                    log("# VideoModel");
                } else if (media instanceof AudioModel) {
                    log("# AudioModel");
                } else if (media instanceof VCardModel) {
                    log("# VCardModel");
                } else if (media instanceof VCalendarModel) {
                    log("# VCalendarModel");
                } else {
                    Log.w(TAG, "Unsupport media: " + media);
                    continue;
                }
                log("media.getSrc() : " + media.getSrc());
                log("media.getContentType() : " + media.getContentType());
                log("media.getUri() : " + media.getUri());
                log("media.getDuration() : " + media.getDuration());
                log("media.getFilename() : " + media.getName());
            }
        }
    }
}
