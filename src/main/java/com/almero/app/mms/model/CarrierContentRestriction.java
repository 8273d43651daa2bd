/*
 * Validates media about to be added to an MMS message against limits read from MmsConfig and type
 * lists loaded once when the class is initialized. Each check method returns normally when the
 * input passes and otherwise throws a ContentRestrictionException or one of the subclasses it
 * declares, so callers act on the exception rather than on a return value. Size and image
 * resolution checks read their limits from MmsConfig on every call, while content-type and video
 * resolution checks use the static lists, with FeatureConfig vendor flags choosing extra image
 * types and the video resolution rule.
 */
package com.almero.app.mms.model;

import android.content.ContentResolver;

import com.google.android.mms.ContentType;
import com.google.android.mms.ContentTypeEx;
import com.almero.app.mms.AudioPlayTimeException;
import com.almero.app.mms.ContentRestrictionException;
import com.almero.app.mms.ExceedMessageSizeException;
import com.almero.app.mms.ResolutionException;
import com.almero.app.mms.UnsupportContentTypeException;
import com.almero.app.mms.VideoResolutionException;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.pdu.ResolutionType;

import java.util.ArrayList;

/**
 * This class provide interfaces to carriers to define restrictions on different media types, such as
 * images, videos. A carrier can define restrictions to limit sizes of content, such as MMS or a slide, to
 * planned limits or to ensure entire message size allowed by devices over its network.
 *
 */
public class CarrierContentRestriction implements ContentRestriction {
    private static final ArrayList<String> sSupportedVCardTypes = ContentTypeEx.getVCardTypes();
    private static final ArrayList<String> sSupportedImageTypes = ContentType.getImageTypes();
    private static final ArrayList<String> sSupportedAudioTypes = ContentType.getAudioTypes();
    private static final ArrayList<String> sSupportedVideoTypes = ContentType.getVideoTypes();
    private static final ArrayList<ResolutionType.Resolution> sSupportedVideoResolution = ResolutionType.getSupportResolutionType();

    static {
        /* need add bmp type for SKT or LG vendor */
        if (FeatureConfig.isSKTVendor() || FeatureConfig.isLGVendor()) {
        	// Runs once at class load, so the added type is present for every later image check on
        	// these vendors.
        	sSupportedImageTypes.add("image/bmp");
        }
    }

    @Override
    public void checkMessageSize(int currentSize, int increaseSize, ContentResolver cr)
            throws ContentRestrictionException {

        // Negative inputs are rejected before the addition so a negative increase cannot pull the
        // total back under the limit.
        if (currentSize < 0 || increaseSize < 0) {
            throw new ContentRestrictionException("Negative message size or increase size");
        }

        int newSize = currentSize + increaseSize;
        // The newSize < 0 test catches int overflow: a currentSize of Integer.MAX_VALUE plus an
        // increase of 1 wraps to a negative number and is rejected instead of slipping past the
        // upper-bound check. A total exactly equal to the maximum is allowed.
        if ((newSize < 0) || (newSize > MmsConfig.getMaxMessageSize())) {
            throw new ExceedMessageSizeException("ExceedMessageSizeException messageSize :" + currentSize + ", increaseSize :" + increaseSize + ", MmsConfig.getMaxMessageSize():" + MmsConfig.getMaxMessageSize());
        }
    }

    @Override
    public void checkResolution(int width, int height) throws ContentRestrictionException {
        int maxResLong = MmsConfig.getMaxImageWidth();
        int maxResShort = MmsConfig.getMaxImageHeight();
        int tmp;

        // Both the limit and the image are normalized to a long side and a short side, so
        // orientation does not matter: a configured 480 width and 640 height becomes 640 by 480,
        // and a 480 by 640 portrait image also becomes 640 by 480 and passes.
        if (maxResLong < maxResShort) {
            // width must be long side, height must be the short side
            tmp = maxResLong;
            maxResLong  = maxResShort;
            maxResShort = tmp;
        }

        int curResLong = width;
        int curResShort = height;

        if (curResLong < curResShort) {
            tmp = curResLong;
            curResLong = curResShort;
            curResShort = tmp;
        }

        // Either side exceeding its counterpart fails; zero or negative dimensions are not
        // rejected here.
        if (curResLong > maxResLong || curResShort > maxResShort)
            throw new ResolutionException("content resolution exceeds restriction. imageLong : " + curResLong + ", stdLong:"+maxResLong + ", imageShort:" + curResShort + ", stdShort:" + maxResShort);
    }

    @Override
    public void checkVCardContentType(String contentType) throws ContentRestrictionException {
        if (contentType == null) {
            throw new ContentRestrictionException("Null content type to be check");
        }
        // Only the vCard check lowercases the type before lookup; the image, audio and video
        // checks below compare the string exactly as given.
        if (!sSupportedVCardTypes.contains(contentType.toLowerCase())) {
            throw new UnsupportContentTypeException("Unsupported VCard content type : " + contentType);
        }
    }

    @Override
    public void checkImageContentType(String contentType) throws ContentRestrictionException {
        if (contentType == null) {
            throw new ContentRestrictionException("Null content type to be check");
        }
        if (!sSupportedImageTypes.contains(contentType)) {
            throw new UnsupportContentTypeException("Unsupported image content type : " + contentType);
        }
    }

    @Override
    public void checkAudioContentType(String contentType) throws ContentRestrictionException {
        if (contentType == null) {
            throw new ContentRestrictionException("Null content type to be check");
        }
        if (!sSupportedAudioTypes.contains(contentType)) {
            throw new UnsupportContentTypeException("Unsupported audio content type : " + contentType);
        }
    }

    @Override    
    public void checkVideoContentType(String contentType) throws ContentRestrictionException {
        if (contentType == null) {
            throw new ContentRestrictionException("Null content type to be check");
        }
        if (!sSupportedVideoTypes.contains(contentType)) {
            throw new UnsupportContentTypeException("Unsupported video content type : " + contentType);
        }        
    }

    @Override    
    public void checkVideoResolution(int width, int height)throws VideoResolutionException {
        boolean status = true;
        // A null or empty resolution list, or a vendor other than LG or KT, leaves status true so
        // any size passes.
        if (sSupportedVideoResolution != null && sSupportedVideoResolution.size()!=0) {
            if(FeatureConfig.isLGVendor() == true) {
                // only exact supported resolutions (in either orientation) are allowed
                status = false;
                for(ResolutionType.Resolution resolution : sSupportedVideoResolution) {
                    // Accepts a listed size in either orientation: with 320 by 240 listed, both
                    // 320x240 and 240x320 pass, but 300x200 fails because it matches no entry.
                    if((height == resolution.getHeigt() && width == resolution.getWidth()) || (width ==resolution.getHeigt() && height == resolution.getWidth()) ) {
                        status = true;
                        break;
                    }
                }
            } else if(FeatureConfig.isKTVendor() == true) {
                // both sides must fit within the largest supported dimension
                int max_Resoltuion = 0;
                // The limit is the largest single side across all entries, not a per-entry box:
                // with 176x144 and 320x240 listed the limit is 320, so 300x300 passes while
                // 400x100 fails.
                for(ResolutionType.Resolution resolution : sSupportedVideoResolution) {
                    if(max_Resoltuion <= resolution.getHeigt())
                        max_Resoltuion = resolution.getHeigt();
                    if(max_Resoltuion <= resolution.getWidth())
                        max_Resoltuion = resolution.getWidth();
                }
                if(height > max_Resoltuion || width > max_Resoltuion) {
                    status = false;
                }
            }
        }
        if(!status) {
            throw new VideoResolutionException("Unsupproted video resolution width : " + width + ", height : " + height);
        }
    }

    @Override    
    public void checkAudioPlaytime(int milliseconds) throws AudioPlayTimeException {
        boolean status = true;
        // -1 means no play time limit
        if(-1 != MmsConfig.getXAudioMaxPlayTime()) {
            // The configured limit is in seconds and the argument in milliseconds: a limit of 60
            // allows up to 60000 ms, and 60001 throws.
            if(milliseconds > (MmsConfig.getXAudioMaxPlayTime() * 1000)) {
                status = false;
            }
            if(!status) {
                throw new AudioPlayTimeException();
            }
        }
    }
}
