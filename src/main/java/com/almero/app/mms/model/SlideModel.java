package com.almero.app.mms.model;

import com.almero.app.mms.config.MmsConfig;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One slide: its media in the order they were added, and how long the slide is shown.
 */
public class SlideModel extends Model implements Iterable<MediaModel> {
    private final ArrayList<MediaModel> mMedia = new ArrayList<MediaModel>();
    /** Display time in milliseconds. */
    private int mDuration;
    private SlideshowModel mParent;

    /**
     * A new slide lasts the configured minimum slide duration. The parent may be null; adding the
     * slide to a slideshow sets it.
     */
    public SlideModel(SlideshowModel slideshow) {
        this(MmsConfig.getMinimumSlideElementDuration() * 1000, slideshow);
    }

    public SlideModel(int duration, SlideshowModel slideshow) {
        mDuration = duration;
        mParent = slideshow;
    }

    SlideshowModel getParent() {
        return mParent;
    }

    void setParent(SlideshowModel parent) {
        mParent = parent;
    }

    public boolean add(MediaModel media) {
        if (media == null) {
            return false;
        }
        mMedia.add(media);
        notifyModelChanged(true);
        return true;
    }

    public boolean remove(MediaModel media) {
        boolean removed = mMedia.remove(media);
        if (removed) {
            notifyModelChanged(true);
        }
        return removed;
    }

    public MediaModel get(int location) {
        return mMedia.get(location);
    }

    public int size() {
        return mMedia.size();
    }

    @Override
    public Iterator<MediaModel> iterator() {
        return mMedia.iterator();
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
        notifyModelChanged(true);
    }

    /**
     * The sum of the sizes of this slide's media.
     */
    public int getSlideSize() {
        int size = 0;
        for (MediaModel media : mMedia) {
            size += media.getMediaSize();
        }
        return size;
    }

    public boolean hasText() {
        return getText() != null;
    }

    public boolean hasImage() {
        return getImage() != null;
    }

    public boolean hasAudio() {
        return getAudio() != null;
    }

    public boolean hasVideo() {
        return getVideo() != null;
    }

    public boolean hasVcard() {
        return findFirst(VCardModel.class) != null;
    }

    public boolean hasVCalendar() {
        return findFirst(VCalendarModel.class) != null;
    }

    /** The slide's first text, or null. */
    public TextModel getText() {
        return findFirst(TextModel.class);
    }

    /** The slide's first image, or null. */
    public ImageModel getImage() {
        return findFirst(ImageModel.class);
    }

    /** The slide's first sound, or null. */
    public AudioModel getAudio() {
        return findFirst(AudioModel.class);
    }

    /** The slide's first video, or null. */
    public VideoModel getVideo() {
        return findFirst(VideoModel.class);
    }

    private <T extends MediaModel> T findFirst(Class<T> type) {
        for (MediaModel media : mMedia) {
            if (type.isInstance(media)) {
                return type.cast(media);
            }
        }
        return null;
    }

    /**
     * A change of the slide is a change of its slideshow too.
     */
    @Override
    protected void notifyModelChanged(boolean dataChanged) {
        super.notifyModelChanged(dataChanged);
        if (mParent != null) {
            mParent.notifyModelChanged(dataChanged);
        }
    }
}
