package com.almero.app.mms.ui;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Map;

/**
 * Contract a slide view implements so that caption, image, video and audio can each be set, shown
 * or hidden and played separately. isSlideViewMode tells callers which mode the view is in.
 */
public interface SlideViewInterface extends ViewInterface {
    /**
     * Set the caption.
     */
    public void setText(CharSequence text);

    /**
     * Set the caption.
     *
     * @param name file name for the text
     */
    void setText(String name, String text);

    /**
     * Returns whether the slide view mode is on.
     *
     * @return boolean
     */
    public boolean isSlideViewMode();

    /**
     * Set the image to display.
     */
    public void setImage(String src, Bitmap bitmap);

    /**
     * Enable/Disable image regionfit.
     */
    public void setImageRegionFit(String fit);

    /**
     * Show/hide the image.
     */
    public void setImageVisibility(boolean visible, String fit);

    /**
     * Start playing the video.
     */
    public void startVideo();

    /**
     * Stop playing video.
     */
    public void stopVideo();

    /**
     * Seek the video.
     */
    public void seekVideo(int seekTo);

    /**
     * Pause video playback.
     */
    public void pauseVideo();

    /**
     * Set the video to display.
     */
    public void setVideo(String name, Uri video);

    /**
     * Set video thumbnail.
     */
    public void setVideoThumbnail(String name, Bitmap thumb);

    /**
     * Show/hide the video.
     */
    public void setVideoVisibility(boolean visible);

    /**
     * Show/hide the text.
     */
    public void setTextVisibility(boolean visible);

    /**
     * Start playing the audio.
     */
    public void startAudio();

    /**
     * Stop playing the audio.
     */
    public void stopAudio();

    /**
     * Seek on the audio.
     */
    public void seekAudio(int seekTo);

    /**
     * Pause the audio.
     */
    public void pauseAudio();

    /**
     * Set the audio to play.
     */
    public void setAudio(Uri uri, String name, Map<String, ?> extras);

    /**
     * Set gif animate image.
     */
    void setGifAnimateImage(Uri gifImage);
}
