/*
 * Keeps one slide's image, audio and video as child views. addMedia wraps each model's
 * ContentModelView subclass in an ImageViewLayout or NameViewLayout, and every query or removal
 * unwraps children through findModelView and then tests the inner view's class. The kind of media
 * is known only from that view class, and addMedia creates at most one view per kind. Additions
 * and removals are reported to the single OnContainerListener after the child list has changed. A
 * wrapper's remove button is passed on to the listener rather than handled here, and getDuration
 * combines the media length with an override set by setDuration.
 */
package com.almero.app.mms.ui.mmsedit.slideeditor;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.almero.app.mms.R;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.model.VideoModel;
import com.almero.app.mms.ui.mmsedit.MmsEdit;
import com.almero.app.mms.util.Log;

public class ContainerModelView extends LinearLayout {
    private static final String TAG = "SlideModelEdit";
    private static final boolean DEBUG = true;
    private static final boolean TRACE = false;

    /**
     * Slide duration set through setDuration; a value above 0 overrides what getDuration would
     * take from the media, and 0 means no override.
     */
    private int mDuration = 0;

    /**
     * Callbacks to the slide's owner. onAddedMediaModel and onDeletedMediaModel fire after the
     * child list has changed. removeMediaFromSlide carries the Uri from a wrapper's remove button,
     * which may be null when the wrapper reaches no model.
     */
    public interface OnContainerListener {
        void onAddedMediaModel(MediaModel mode);
        void onDeletedMediaModel(MediaModel mode);
        void onMediaModelContextMenu(String src, Uri uri, String mimeType);
        void onMediaModelChangeReqest(int type, MediaModel mode);
        void removeMediaFromSlide(Uri uri);
    }

    /**
     * Only one listener is held; setting a new one replaces the old, and null silences every
     * callback because each notify path checks it.
     */
    private OnContainerListener mContainerListener = null;

    public void setContainerListener(OnContainerListener containerListener) {
        this.mContainerListener = containerListener;
    }

    /**
     * Bottom padding given to each media wrapper created in addMedia; the field is final, so every
     * constructor reads it from the dimension resource.
     */
    private final int ANOTHER_MEDIA_PADDING;

    public ContainerModelView(Context context) {
        super(context);
        ANOTHER_MEDIA_PADDING = context.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_another_media_margin);
    }

    public ContainerModelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ANOTHER_MEDIA_PADDING = context.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_another_media_margin);
    }

    public ContainerModelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ANOTHER_MEDIA_PADDING = context.getResources().getDimensionPixelSize(R.dimen.mms_editor_slide_another_media_margin);
    }

    /**
     * Audio duration is read first, and a video duration, if present, replaces it. Then a positive
     * override wins; with no media length and no override, the configured minimum element duration
     * times 1000 is used. Example: audio of 5000 with no override gives 5000; after
     * setDuration(8000) it gives 8000; an empty slide with a minimum of 3 gives 3000.
     */
    public int getDuration() {
        int duration = 0;

        if(checkHasContents(MmsEdit.SLIDE_CONTENT_AUDIO)) {
            MediaModel model = getMediaModel(MmsEdit.SLIDE_CONTENT_AUDIO);
            duration = model.getDuration();
        }
        if(checkHasContents(MmsEdit.SLIDE_CONTENT_VIDEO)) {
            MediaModel model = getMediaModel(MmsEdit.SLIDE_CONTENT_VIDEO);
            duration = model.getDuration();
        }
        if(duration == 0 && mDuration == 0) {
            duration = MmsConfig.getMinimumSlideElementDuration()*1000;
        } else if(mDuration > 0) {
            duration = mDuration;
        }

        return duration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Decides from the current children whether a media kind may be added. An image needs no image
     * or video; a video needs no image, audio or video; an audio needs no audio or video. For a
     * slide holding only an image, audio gives true while image and video give false, and any
     * other type value gives false. addMedia itself rejects only a second view of the same kind.
     */
    public boolean enableContentsAppend(int type) {
        boolean result = false;
        boolean attchedImage = false;
        boolean attchedAudio = false;
        boolean attchedVideo = false;
        
        int index = 0;
        int size = this.getChildCount();
        
        View view = null;
        
        // Each child is unwrapped first, because the direct children are wrapper layouts rather
        // than the content views.
        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));
            
            if(view instanceof ImageModelView) {
                attchedImage = true;
            } else if(view instanceof AudioModelView) {
                attchedAudio = true;
            } else if(view instanceof VideoModelView) {
                attchedVideo = true;
            }
        }
        
        switch(type) {
        case MmsEdit.SLIDE_CONTENT_IMAGE:
            if(attchedVideo == false && attchedImage == false) {
                result = true;
            }
            break;
        case MmsEdit.SLIDE_CONTENT_VIDEO:
            if(attchedVideo == false && attchedImage == false && attchedAudio == false) {
                result = true;
            }
            break;
        case MmsEdit.SLIDE_CONTENT_AUDIO:
            if(attchedAudio == false && attchedVideo == false) {
                result = true;
            }
            break;
        }
        
        return result;
    }

    /**
     * True as soon as any unwrapped child is an image, audio or video view; children of other
     * classes are ignored, and an empty container gives false.
     */
    public boolean hasContents() {
        boolean result = false;

        int index = 0;
        int size = this.getChildCount();

        View view = null;

        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));

            if(view instanceof ImageModelView) {
                result = true;
                break;
            } else if(view instanceof AudioModelView) {
                result = true;
                break;
            } else if(view instanceof VideoModelView) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Tests whether any child of the given kind exists; the loop keeps going after a match but
     * never resets the result, and an unknown type gives false.
     */
    public boolean checkHasContents(int type) {
        boolean result = false;

        int index = 0;
        int size = this.getChildCount();

        View view = null;

        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));

            switch(type) {
            case MmsEdit.SLIDE_CONTENT_IMAGE:
                if(view instanceof ImageModelView) {
                    result = true;
                }
                break;
            case MmsEdit.SLIDE_CONTENT_VIDEO:
                if(view instanceof VideoModelView) {
                    result = true;
                }
                break;
            case MmsEdit.SLIDE_CONTENT_AUDIO:
                if(view instanceof AudioModelView) {
                    result = true;
                }
                break;
            }
        }

        return result;
    }

    /**
     * Creates a content view for an image, audio or video model only if the container has no view
     * of that kind yet, gives it the model so its drawable is built, wraps it and notifies the
     * listener. Returns false for text models, other model types and a second model of a kind
     * already present; for example, adding a second ImageModel leaves the slide unchanged.
     */
    public boolean addMedia(MediaModel object) {
        boolean result = false;
        ContentModelView contentView = null;

        // text models get no content view
        if(!(object instanceof TextModel)) {
            if(object instanceof ImageModel) {
                if(!checkHasContents(MmsEdit.SLIDE_CONTENT_IMAGE)) {
                    contentView = new ImageModelView(mContext);
                }
            } else if(object instanceof AudioModel) {
                if(!checkHasContents(MmsEdit.SLIDE_CONTENT_AUDIO)) {
                    contentView = new AudioModelView(mContext);
                }
            } else if(object instanceof VideoModel) {
                if(!checkHasContents(MmsEdit.SLIDE_CONTENT_VIDEO)) {
                    contentView = new VideoModelView(mContext);
                }
            }
        }

        if(contentView != null) {
            contentView.setModel(object);
            View mediaLayout = null;

            // Audio is shown through a NameViewLayout, image and video through an ImageViewLayout;
            // both get the same bottom padding and pass their remove action to the listener.
            if(contentView instanceof AudioModelView) {
                NameViewLayout nameLayout = new NameViewLayout(mContext);
                nameLayout.setModelView(contentView);
                nameLayout.setPadding(0, 0, 0, ANOTHER_MEDIA_PADDING);
                // The click only reports the Uri; this container removes nothing until one of the
                // removeMedia methods is called.
                nameLayout.setViewLayoutInterface(new ViewLayoutInterface() {
                    @Override
                    public void removeMediaView(Uri uri) {
                        if(mContainerListener != null) {
                            mContainerListener.removeMediaFromSlide(uri);
                        }
                    }
                });
                mediaLayout = nameLayout;
            } else {
                ImageViewLayout imageLayout = new ImageViewLayout(mContext);
                imageLayout.setModelView(contentView);
                imageLayout.setPadding(0, 0, 0, ANOTHER_MEDIA_PADDING);
                imageLayout.setViewLayoutInterface(new ViewLayoutInterface() {
                    @Override
                    public void removeMediaView(Uri uri) {
                        if(mContainerListener != null) {
                            mContainerListener.removeMediaFromSlide(uri);
                        }
                    }
                });
                mediaLayout = imageLayout;
            }

            // audio goes to the end, other media to the front
            if(contentView instanceof AudioModelView) {
                addView(mediaLayout);
            } else {
                addView(mediaLayout, 0);
            }

            // The listener is told only after the view is in the hierarchy, so a callback that
            // queries the container already sees the new media.
            notifyAddedMediaModel(object);
            result = true;
        }

        return result;
    }

    /**
     * Finds the first content view whose current model has the given src and gives it the new
     * model, which replaces its drawable. Returns false for an empty src or no match. Matching is
     * by the old src, so the new model may carry a different src and Uri.
     */
    public boolean changeMedia(MediaModel model, String src) {
        boolean result = false;

        if(TextUtils.isEmpty(src)) {
            return result;
        }

        int index = 0;
        int size = this.getChildCount();

        View view = null;

        String compareSrc = "";
        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));
            // Children that do not unwrap to a ContentModelView are skipped, which also keeps the
            // cast below valid.
            if((view instanceof ContentModelView) == false) {
                continue;
            }

            compareSrc = ((ContentModelView)view).getModel().getSrc();

            if(src.equals(compareSrc)) {
                ((ContentModelView)view).setModel(model);
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Removes the first child whose model Uri equals the given one: the content view's drawable is
     * released, the wrapper child at that index is removed, and the listener gets the removed
     * model. A null Uri, or one whose string form is empty, returns false without scanning.
     */
    public boolean removeMedia(Uri uri) {
        boolean result = false;

        if((uri == null) || TextUtils.isEmpty(uri.toString())) {
            return result;
        }

        int index = 0;
        int size = this.getChildCount();
        int removeIndex = -1;

        View view = null;
        MediaModel removeModel = null;

        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));
            if((view instanceof ContentModelView) == false) {
                continue;
            }

            removeModel = ((ContentModelView)view).getModel();

            // Uri.equals compares string forms, so two Uris written differently for the same file
            // do not match.
            if(uri.equals(removeModel.getUri())) {
                removeIndex = index;
                break;
            }
        }

        // The match is looked up again by index. Clearing recycles the drawable before the wrapper
        // leaves the layout, and removeModel still holds the matched model because the loop broke
        // on it.
        if(-1 != removeIndex) {
            view = findModelView(this.getChildAt(removeIndex));
            if(view instanceof ContentModelView) {
                ((ContentModelView)view).clear();
            }

            removeViewAt(removeIndex);
            notifyDeleteMediaModel(removeModel);
            result = true;
        }

        return result;
    }

    /**
     * Same steps as the Uri variant, but matching on the model's src; an empty src returns false.
     */
    public boolean removeMedia(String src) {
        boolean result = false;

        if(TextUtils.isEmpty(src)) {
            return result;
        }

        int index = 0;
        int size = this.getChildCount();
        int removeIndex = -1;

        View view = null;
        MediaModel removeModel = null;

        String compareSrc = "";
        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));
            if((view instanceof ContentModelView) == false) {
                continue;
            }

            removeModel = ((ContentModelView)view).getModel();

            compareSrc = removeModel.getSrc();
            if(src.equals(compareSrc)) {
                removeIndex = index;
                break;
            }
        }

        if(-1 != removeIndex) {
            view = findModelView(this.getChildAt(removeIndex));
            if(view instanceof ContentModelView) {
                ((ContentModelView)view).clear();
            }

            removeViewAt(removeIndex);
            notifyDeleteMediaModel(removeModel);
            result = true;
        }

        return result;
    }

    /**
     * Removes the first child of the given kind with the same release and notify steps; nothing
     * happens and nothing is reported when no child matches or the type is unknown.
     */
    public void removeMedia(int type) {
        int index = 0;
        int size = this.getChildCount();
        int removeIndex = -1;

        View view = null;
        MediaModel removeModel = null;

        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));
            if((type == MmsEdit.SLIDE_CONTENT_IMAGE && view instanceof ImageModelView) ||
               (type == MmsEdit.SLIDE_CONTENT_AUDIO && view instanceof AudioModelView) ||
               (type == MmsEdit.SLIDE_CONTENT_VIDEO && view instanceof VideoModelView)) {
                // The cast holds because each tested class extends ContentModelView.
                removeModel = ((ContentModelView)view).getModel();
                removeIndex = index;
                break;
            }
        }

        if(-1 != removeIndex) {
            view = findModelView(this.getChildAt(removeIndex));
            if(view instanceof ContentModelView) {
                ((ContentModelView)view).clear();
            }

            removeViewAt(removeIndex);
            notifyDeleteMediaModel(removeModel);
        }
    }

    /**
     * Returns the model of the first child of the given kind, or null when there is none;
     * getDuration calls it only after checkHasContents confirms a view of that kind.
     */
    public MediaModel getMediaModel(int type) {
        MediaModel model = null;

        int index = 0;
        int size = this.getChildCount();

        View view = null;

        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));

            if((type == MmsEdit.SLIDE_CONTENT_IMAGE && view instanceof ImageModelView) ||
               (type == MmsEdit.SLIDE_CONTENT_AUDIO && view instanceof AudioModelView) ||
               (type == MmsEdit.SLIDE_CONTENT_VIDEO && view instanceof VideoModelView)) {

                model = ((ContentModelView)view).getModel();
                break;
            }
        }

        return model;
    }

    /**
     * Looks up the first model whose Uri equals the given one without changing anything; gives
     * null for a null or empty Uri and for no match.
     */
    public MediaModel searchMediaModel(Uri uri) {
        MediaModel model = null;

        if((uri == null) || TextUtils.isEmpty(uri.toString())) {
            return model;
        }

        int index = 0;
        int size = this.getChildCount();

        View view = null;

        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));
            if((view instanceof ContentModelView) == false) {
                continue;
            }

            // model is overwritten on each pass, which is why null is returned explicitly after
            // the loop instead of model.
            model = ((ContentModelView)view).getModel();

            if(uri.equals(model.getUri())) {
                return model;
            }
        }

        return null;
    }

    /**
     * Same lookup keyed by src; an empty src or no match gives null.
     */
    public MediaModel searchMediaModel(String src) {
        MediaModel model = null;

        if(TextUtils.isEmpty(src)) {
            return model;
        }

        int index = 0;
        int size = this.getChildCount();

        View view = null;

        String compareSrc = "";
        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));
            if((view instanceof ContentModelView) == false) {
                continue;
            }

            model = ((ContentModelView)view).getModel();

            compareSrc = model.getSrc();
            if(src.equals(compareSrc)) {
                return model;
            }
        }

        return null;
    }

    private void updateLayoutGrivity() {
        int index = 0;
        int size = this.getChildCount();

        View view = null;

        for(index = 0; index < size; index++) {
            view = findModelView(this.getChildAt(index));
        }
    }

    /**
     * Called by every removeMedia variant after the view is gone; the listener may be unset.
     */
    private void notifyDeleteMediaModel(MediaModel model) {
        this.updateLayoutGrivity();
        if(mContainerListener != null) {
            mContainerListener.onDeletedMediaModel(model);
        }
    }

    private void notifyAddedMediaModel(MediaModel model) {
        this.updateLayoutGrivity();
        if(mContainerListener != null) {
            mContainerListener.onAddedMediaModel(model);
        }
    }

    private void notifyMediaModelContextMenu(String src, Uri uri, String mimeType) {
        if(mContainerListener != null) {
            mContainerListener.onMediaModelContextMenu(src, uri, mimeType);
        }
    }

    private void notifyMediaModelChangeReqest(int type, MediaModel model) {
        if(mContainerListener != null) {
            mContainerListener.onMediaModelChangeReqest(type, model);
        }
    }

    /**
     * Unwraps a child that implements ModelView to the view it reports, such as the content view
     * inside an ImageViewLayout. Any other child comes back unchanged, and a ContentModelView
     * reports itself. A wrapper whose inner view was cleared gives null, which fails every
     * instanceof check in the callers.
     */
    private View findModelView(View view) {
        if(view instanceof ModelView) {
            view = ((ModelView)view).getModelView();
        }

        return view;
    }

    /**
     * Prefixes the message with the thread id and the name of a method taken from a fixed depth of
     * the current stack trace.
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
