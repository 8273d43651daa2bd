package com.almero.app.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.ContentRestrictionException;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.dom.smil.parser.SmilXmlSerializer;
import com.almero.app.mms.util.EditAttachUtil;
import com.almero.app.mms.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.smil.SMILDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * An MMS as a slideshow: its slides in order and their layout. Built from a message body (through
 * its SMIL) or a stored message, or empty for composing; turned back into a body with a SMIL part.
 */
public class SlideshowModel extends Model implements Iterable<SlideModel> {
    private static final String TAG = "SlideshowModel";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private final LayoutModel mLayout;
    private final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();

    private SlideshowModel(LayoutModel layout) {
        mLayout = layout;
    }

    /**
     * An empty slideshow with the default layout.
     */
    public static SlideshowModel createNew(Context context) {
        return new SlideshowModel(new LayoutModel());
    }

    /**
     * Loads a stored message (a send request or a retrieved message) and builds its slideshow.
     */
    public static SlideshowModel createFromMessageUri(Context context, Uri uri)
            throws MmsException {
        GenericPdu pdu = PduPersister.getPduPersister(context).load(uri);
        int type = pdu.getMessageType();
        if (type != PduHeaders.MESSAGE_TYPE_SEND_REQ
                && type != PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
            throw new MmsException("Unsupported message type " + type + ": " + uri);
        }
        return createFromPduBody(context, ((MultimediaMessagePdu) pdu).getBody());
    }

    /**
     * Builds the slides from the body's SMIL (or a layout of its parts when it has none): one
     * slide per par, one media per element whose src names a part. A par without dur lasts the
     * default slide time, or its longest media if that is longer. Media that cannot be made are
     * left out; parts that the SMIL does not name go into one more slide at the end.
     */
    public static SlideshowModel createFromPduBody(Context context, PduBody pb)
            throws MmsException {
        if (pb == null) {
            throw new MmsException("No message body");
        }
        SMILDocument document = SmilHelper.getDocument(pb);
        LayoutModel layout = SmilHelper.getLayout(document);
        SlideshowModel slideshow = new SlideshowModel(layout);

        IdentityHashMap<PduPart, Boolean> usedParts = new IdentityHashMap<PduPart, Boolean>();
        for (Element par : SmilHelper.getParElements(document)) {
            int duration = SmilHelper.parseDuration(par.getAttribute("dur"));
            SlideModel slide = new SlideModel(slideshow);
            for (Node child = par.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) child;
                String src = element.getAttribute("src");
                PduPart part = SmilHelper.findPart(pb, src);
                if (part == null) {
                    Log.w(TAG, "createFromPduBody: no part for src " + src);
                    continue;
                }
                usedParts.put(part, Boolean.TRUE);
                MediaModel media = createMediaModel(context, element.getTagName(), src, part,
                        defaultRegion(layout, element.getTagName(), part,
                                findRegion(layout, element.getAttribute("region"))));
                if (media != null) {
                    slide.add(media);
                }
            }
            if (duration < 0) {
                duration = slide.getDuration();
                for (MediaModel media : slide) {
                    duration = Math.max(duration, media.getDuration());
                }
            }
            slide.setDuration(duration);
            slideshow.add(slide);
        }

        SlideModel extraSlide = new SlideModel(slideshow);
        for (int i = 0; i < pb.getPartsNum(); i++) {
            PduPart part = pb.getPart(i);
            String contentType = SmilHelper.getContentType(part);
            if (usedParts.containsKey(part) || SmilHelper.isSmilType(contentType)) {
                continue;
            }
            MediaModel media = createMediaModel(context, null, SmilHelper.getPartSrc(part, i),
                    part, defaultRegion(layout, null, part, null));
            if (media != null) {
                extraSlide.add(media);
            }
        }
        if (extraSlide.size() > 0) {
            slideshow.add(extraSlide);
        }

        if (DEBUG) Log.d(TAG, "createFromPduBody: " + slideshow.size() + " slides, "
                + slideshow.getMediaSize() + " bytes");
        return slideshow;
    }

    private static RegionModel findRegion(LayoutModel layout, String regionId) {
        if (LayoutModel.TEXT_REGION_ID.equalsIgnoreCase(regionId)) {
            return layout.getTextRegion();
        } else if (LayoutModel.IMAGE_REGION_ID.equalsIgnoreCase(regionId)) {
            return layout.getImageRegion();
        }
        return null;
    }

    private static RegionModel defaultRegion(LayoutModel layout, String elementTag, PduPart part,
            RegionModel region) {
        if (region != null) {
            return region;
        }
        String tag = SmilHelper.getMediaTag(SmilHelper.getContentType(part));
        if (tag == null) {
            tag = elementTag;
        }
        if (SmilHelper.ELEMENT_TAG_TEXT.equals(tag)) {
            return layout.getTextRegion();
        } else if (SmilHelper.ELEMENT_TAG_IMAGE.equals(tag)
                || SmilHelper.ELEMENT_TAG_VIDEO.equals(tag)) {
            return layout.getImageRegion();
        }
        return null;
    }

    /**
     * The media for one part. The kind follows the part's content type (the SMIL element only
     * when the type says nothing); text and image/video without a region get the layout's.
     * Returns null, and logs, for a type that makes no media or a part that cannot be read.
     */
    private static MediaModel createMediaModel(Context context, String elementTag, String src,
            PduPart part, RegionModel region) {
        String contentType = SmilHelper.getContentType(part);
        String tag = SmilHelper.getMediaTag(contentType);
        if (tag == null) {
            tag = elementTag;
        }
        if (tag == null) {
            Log.w(TAG, "createMediaModel: unsupported part " + src + " of type " + contentType);
            return null;
        }

        Uri uri = part.getDataUri();
        MediaModel media = null;
        try {
            if (SmilHelper.ELEMENT_TAG_TEXT.equals(tag)) {
                byte[] data = part.getData();
                if (data == null && uri != null) {
                    data = readData(context, uri);
                }
                media = new TextModel(context, contentType, src, part.getCharset(), data,
                        region);
            } else if (uri == null) {
                Log.w(TAG, "createMediaModel: part " + src + " has no data URI");
                return null;
            } else if (SmilHelper.ELEMENT_TAG_IMAGE.equals(tag)) {
                media = new ImageModel(context, contentType, src, uri, region);
            } else if (SmilHelper.ELEMENT_TAG_VIDEO.equals(tag)) {
                media = new VideoModel(context, contentType, src, uri, region);
            } else if (SmilHelper.ELEMENT_TAG_AUDIO.equals(tag)) {
                media = new AudioModel(context, contentType, src, uri);
            } else if (SmilHelper.isVCardType(contentType)) {
                media = new VCardModel(context, contentType, src, null, uri);
            } else if (SmilHelper.isVCalendarType(contentType)) {
                media = new VCalendarModel(context, contentType, src, null, uri);
            } else {
                Log.w(TAG, "createMediaModel: unsupported part " + src + " of type "
                        + contentType);
                return null;
            }
        } catch (MmsException e) {
            Log.e(TAG, "createMediaModel: cannot read part " + src, e);
            return null;
        } catch (ContentRestrictionException e) {
            Log.e(TAG, "createMediaModel: part " + src + " not allowed", e);
            return null;
        }

        byte[] name = (part.getName() != null) ? part.getName() : part.getFilename();
        if (name != null) {
            media.setName(new String(name));
        }
        return media;
    }

    private static byte[] readData(Context context, Uri uri) throws MmsException {
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new MmsException("Cannot open " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new MmsException("Cannot read " + uri, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "readData: close failed", e);
                }
            }
        }
    }

    /**
     * The message body of this slideshow, with the SMIL document laid out from it.
     */
    public PduBody toPduBody() {
        return toPduBody(SmilHelper.getDocument(this));
    }

    /**
     * The message body of this slideshow: a part per media (empty texts make none), and the SMIL
     * part of smil, built after the media parts but inserted at index 0, so it is always the first
     * part of the body.
     */
    public PduBody toPduBody(SMILDocument smil) {
        PduBody pb = new PduBody();
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide) {
                PduPart part = EditAttachUtil.makePduPart(media);
                if (part != null) {
                    pb.addPart(part);
                }
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SmilXmlSerializer.serialize(smil, out);
        PduPart smilPart = new PduPart();
        smilPart.setContentId("smil".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setContentType(ContentType.APP_SMIL.getBytes());
        smilPart.setData(out.toByteArray());
        pb.addPart(0, smilPart);
        return pb;
    }

    /**
     * After the body was stored: points each media at its stored part (found by its src), so the
     * model reads the stored copies.
     */
    public void sync(PduBody pb) {
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide) {
                PduPart part = SmilHelper.findPart(pb, media.getSrc());
                if (part != null && part.getDataUri() != null) {
                    media.setUri(part.getDataUri());
                }
            }
        }
    }

    public LayoutModel getLayout() {
        return mLayout;
    }

    public boolean add(SlideModel slide) {
        if (slide == null) {
            return false;
        }
        slide.setParent(this);
        mSlides.add(slide);
        notifyModelChanged(true);
        return true;
    }

    public boolean remove(SlideModel slide) {
        boolean removed = mSlides.remove(slide);
        if (removed) {
            if (slide.getParent() == this) {
                slide.setParent(null);
            }
            notifyModelChanged(true);
        }
        return removed;
    }

    public void clear() {
        if (mSlides.isEmpty()) {
            return;
        }
        for (SlideModel slide : mSlides) {
            if (slide.getParent() == this) {
                slide.setParent(null);
            }
        }
        mSlides.clear();
        notifyModelChanged(true);
    }

    /**
     * The slide at location, or null when there is none (e.g. the first slide of an empty
     * slideshow).
     */
    public SlideModel get(int location) {
        return (location >= 0 && location < mSlides.size()) ? mSlides.get(location) : null;
    }

    public int size() {
        return mSlides.size();
    }

    @Override
    public Iterator<SlideModel> iterator() {
        return mSlides.iterator();
    }

    /**
     * The size in bytes of all media of all slides, text included.
     */
    public int getMediaSize() {
        int size = 0;
        for (SlideModel slide : mSlides) {
            size += slide.getSlideSize();
        }
        return size;
    }

    /**
     * One slide whose picture (an image or a video, not both) can be viewed on its own, without
     * sound to play along.
     */
    public boolean isSimple() {
        if (mSlides.size() != 1) {
            return false;
        }
        SlideModel slide = mSlides.get(0);
        return !slide.hasAudio() && (slide.hasImage() != slide.hasVideo());
    }

    /**
     * Worth playing as a slideshow: more than one slide, or a sound to play along with an image.
     */
    public boolean isSlideShowCase() {
        if (mSlides.size() > 1) {
            return true;
        }
        if (mSlides.size() == 1) {
            SlideModel slide = mSlides.get(0);
            return slide.hasAudio() && slide.hasImage();
        }
        return false;
    }

    /**
     * Playing it makes sound: a slide holds a sound or a video.
     */
    public boolean isSoundUsedCase() {
        for (SlideModel slide : mSlides) {
            if (slide.hasAudio() || slide.hasVideo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds something to save apart from text: an image, sound, video, vCard or vCalendar.
     */
    public boolean isSaveAvailable() {
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide) {
                if (!(media instanceof TextModel)) {
                    return true;
                }
            }
        }
        return false;
    }
}
