/*
 * Slide-based editor helper: it connects an edit-action listener to the inherited editor, works
 * out how many more images, videos or sounds can be added under configured limits, and checks
 * forwarded slideshows. Each count is the smallest of three budgets: free slots for that media
 * type, free slides (plus one when the focused slide can still take that content), and free slots
 * for all media together.
 */
package com.almero.app.mms.util;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.almero.app.mms.R;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.ui.mmsedit.CheckForwardMessage;
import com.almero.app.mms.ui.mmsedit.MmsEdit;
import com.almero.app.mms.ui.mmsedit.slideeditor.SlideModelEdit;

public class EditUtilSlide extends EditUtil {

    /**
     * Created on first use and then pointed at each new slideshow with setSlideshowModel, so one
     * checker serves every call.
     */
    private CheckForwardMessage mCheckForwardMessage;

    public EditUtilSlide(Context context) {
        super(context);
        // mEditor is inherited and is used right after super returns, so the parent constructor
        // must already have set it.
        this.mEditor.setEditActionListener(mEditActionListener);
    }

    public EditUtilSlide(Fragment fragment) {
        super(fragment);
        this.mEditor.setEditActionListener(mEditActionListener);
    }

    /**
     * For example, with 20 total slots, 3 images, 1 sound and 0 videos, freeContent is 16. An
     * image cap of 10 leaves 7, and 4 free slides bring that down to 4. If the focused slide can
     * still hold an image it becomes 5, and the smaller of 5 and 16 gives 5.
     */
    public int getEnableImageCount() {

        int freeContent = MmsConfig.getXMaxContentNumber()
                - mEditor.getImageCount()
                - mEditor.getAudioCount()
                - mEditor.getVideoCount();

        int freeCount = MmsConfig.getXMaxImageNumber()
                      - mEditor.getImageCount();
        int freeSlide = mEditor.getEnableSlideCount();

        // The extra one is added only when slides are the tighter limit, since the focused slide
        // can take the item without a new slide.
        if(freeCount>freeSlide) {
            freeCount = freeSlide;
            if(mEditor.checkContentsAppendFocusedSlide(MmsEdit.SLIDE_CONTENT_IMAGE) == true) {
                freeCount ++;
            }
        }

        // The total-media budget has the final say even after the extra one is added.
        if(freeCount>freeContent) {
            return freeContent;
        }

        return freeCount;
    }

    public int getEnableVideoCount() {

        int freeContent = MmsConfig.getXMaxContentNumber()
                - mEditor.getImageCount()
                - mEditor.getAudioCount()
                - mEditor.getVideoCount();

        int freeCount = MmsConfig.getXMaxVideoNumber()
                - mEditor.getVideoCount();
        int freeSlide = mEditor.getEnableSlideCount();

        if(freeCount>freeSlide) {
            freeCount = freeSlide;
            if(mEditor.checkContentsAppendFocusedSlide(MmsEdit.SLIDE_CONTENT_VIDEO) == true) {
                freeCount ++;
            }
        }

        if(freeCount>freeContent) {
            return freeContent;
        }

        return freeCount;
    }

    public int getEnableSoundCount() {

        int freeContent = MmsConfig.getXMaxContentNumber()
                - mEditor.getImageCount()
                - mEditor.getAudioCount()
                - mEditor.getVideoCount();

        int freeCount = MmsConfig.getXMaxAudioNumber()
                - mEditor.getAudioCount();
        int freeSlide = mEditor.getEnableSlideCount();

        if(freeCount>freeSlide) {
            freeCount = freeSlide;
            if(mEditor.checkContentsAppendFocusedSlide(MmsEdit.SLIDE_CONTENT_AUDIO) == true) {
                freeCount ++;
            }
        }

        if(freeCount>freeContent) {
            return freeContent;
        }

        return freeCount;

    }

    public View getMmsEditor() {
        return ((SlideModelEdit)mEditor).getEditor();
    }

    @Override
    protected MmsEdit createEditorView() {
        // Inflates the slide editor from its view stub and casts the result to MmsEdit.
        return (MmsEdit)getStubView(R.id.mmseditor_view_slide_editor_stub, R.id.mmseditor_view_slide_editor);
    }

    @Override
    protected boolean checkMessageContents(SlideshowModel slideshow) {
        if(mCheckForwardMessage == null) {
            mCheckForwardMessage = new CheckForwardMessage(slideshow);
        } else {
            mCheckForwardMessage.setSlideshowModel(slideshow);
        }
        return mCheckForwardMessage.checkMessageBySlide();
    }

    @Override
    protected boolean skipTextModel(MediaModel media) {
        // In this slide version, text models are never skipped.
        return false;
    }

}
