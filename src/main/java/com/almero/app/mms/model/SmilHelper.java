package com.almero.app.mms.model;

import android.text.TextUtils;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.dom.smil.SmilDocumentImpl;
import com.almero.app.mms.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Turns a slideshow into its SMIL document, and a message body back into one: its SMIL part, or,
 * for a body without a usable SMIL part, a SMIL document laid out from the body's parts. Also reads
 * the layout and finds the part a SMIL src names.
 */
public class SmilHelper {
    private static final String TAG = "SmilHelper";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    public static final String ELEMENT_TAG_TEXT = "text";
    public static final String ELEMENT_TAG_IMAGE = "img";
    public static final String ELEMENT_TAG_AUDIO = "audio";
    public static final String ELEMENT_TAG_VIDEO = "video";
    public static final String ELEMENT_TAG_REF = "ref";

    private static final String LAYOUT_TAG = "layout";
    private static final String ROOT_LAYOUT_TAG = "root-layout";
    private static final String REGION_TAG = "region";
    private static final String PAR_TAG = "par";

    private SmilHelper() {
    }

    /**
     * The SMIL document of a slideshow: its layout in the head and one par per slide, lasting the
     * slide's duration, with an element per media that names the media's src and region. Empty
     * texts are left out, as they get no part.
     */
    public static SMILDocument getDocument(SlideshowModel slideshow) {
        SmilDocumentImpl document = SmilDocumentImpl.newDocument();
        writeLayout(document, slideshow.getLayout());

        Element body = document.getBody();
        for (SlideModel slide : slideshow) {
            Element par = document.createElement(PAR_TAG);
            par.setAttribute("dur", slide.getDuration() + "ms");
            for (MediaModel media : slide) {
                if (media instanceof TextModel && TextUtils.isEmpty(((TextModel) media).getText())) {
                    continue;
                }
                String tag = TextUtils.isEmpty(media.getTag()) ? ELEMENT_TAG_REF : media.getTag();
                Element element = document.createElement(tag);
                element.setAttribute("src", media.getSrc());
                if (media instanceof RegionMediaModel) {
                    RegionModel region = ((RegionMediaModel) media).getRegion();
                    if (region != null) {
                        element.setAttribute("region", region.getRegionId());
                    }
                }
                par.appendChild(element);
            }
            body.appendChild(par);
        }
        return document;
    }

    /**
     * The SMIL document of a message body: its application/smil part parsed, or, when the body has
     * none or it cannot be parsed, one laid out from the body's parts (see createSmilDocument).
     */
    public static SMILDocument getDocument(PduBody pb) {
        PduPart smilPart = findSmilPart(pb);
        if (smilPart != null && smilPart.getData() != null) {
            try {
                SmilDocumentImpl document =
                        SmilDocumentImpl.parse(new ByteArrayInputStream(smilPart.getData()));
                Element root = document.getDocumentElement();
                if (root != null && SmilDocumentImpl.SMIL_TAG.equalsIgnoreCase(root.getTagName())) {
                    return document;
                }
                Log.w(TAG, "getDocument: SMIL part has no smil root, laying out the parts");
            } catch (IOException e) {
                Log.e(TAG, "getDocument: bad SMIL part, laying out the parts", e);
            }
        }
        return createSmilDocument(pb);
    }

    /**
     * Lays the parts out in body order with the default layout. A part goes into the current slide
     * unless that slide already holds its kind (a text, an image or video, a sound); then a new
     * slide starts. vCards and vCalendars always join the current slide. Parts of other types are
     * left out.
     */
    private static SMILDocument createSmilDocument(PduBody pb) {
        SmilDocumentImpl document = SmilDocumentImpl.newDocument();
        LayoutModel layout = new LayoutModel();
        writeLayout(document, layout);
        Element body = document.getBody();

        Element par = null;
        boolean hasText = false;
        boolean hasVisual = false;
        boolean hasAudio = false;
        for (int i = 0; i < pb.getPartsNum(); i++) {
            PduPart part = pb.getPart(i);
            String contentType = getContentType(part);
            if (isSmilType(contentType)) {
                continue;
            }
            String tag = getMediaTag(contentType);
            if (tag == null) {
                if (DEBUG) Log.d(TAG, "createSmilDocument: skipping part of type " + contentType);
                continue;
            }
            boolean isText = ELEMENT_TAG_TEXT.equals(tag);
            boolean isVisual = ELEMENT_TAG_IMAGE.equals(tag) || ELEMENT_TAG_VIDEO.equals(tag);
            boolean isAudio = ELEMENT_TAG_AUDIO.equals(tag);
            if (par == null || (isText && hasText) || (isVisual && hasVisual)
                    || (isAudio && hasAudio)) {
                par = document.createElement(PAR_TAG);
                body.appendChild(par);
                hasText = false;
                hasVisual = false;
                hasAudio = false;
            }
            hasText |= isText;
            hasVisual |= isVisual;
            hasAudio |= isAudio;

            Element element = document.createElement(tag);
            element.setAttribute("src", getPartSrc(part, i));
            if (isText) {
                element.setAttribute("region", layout.getTextRegion().getRegionId());
            } else if (isVisual) {
                element.setAttribute("region", layout.getImageRegion().getRegionId());
            }
            par.appendChild(element);
        }
        return document;
    }

    private static void writeLayout(SmilDocumentImpl document, LayoutModel layout) {
        Element head = document.getHead();
        Element layoutElement = document.createElement(LAYOUT_TAG);
        head.appendChild(layoutElement);

        Element rootLayout = document.createElement(ROOT_LAYOUT_TAG);
        rootLayout.setAttribute("width", String.valueOf(layout.getLayoutWidth()));
        rootLayout.setAttribute("height", String.valueOf(layout.getLayoutHeight()));
        layoutElement.appendChild(rootLayout);

        layoutElement.appendChild(createRegionElement(document, layout.getImageRegion()));
        layoutElement.appendChild(createRegionElement(document, layout.getTextRegion()));
    }

    private static Element createRegionElement(SmilDocumentImpl document, RegionModel region) {
        Element element = document.createElement(REGION_TAG);
        element.setAttribute("id", region.getRegionId());
        element.setAttribute("left", String.valueOf(region.getLeft()));
        element.setAttribute("top", String.valueOf(region.getTop()));
        element.setAttribute("width", String.valueOf(region.getWidth()));
        element.setAttribute("height", String.valueOf(region.getHeight()));
        if (!TextUtils.isEmpty(region.getFit())) {
            element.setAttribute("fit", region.getFit());
        }
        return element;
    }

    /**
     * The layout in the document's head. Sizes may be pixels ("120", "120px") or percentages of
     * the root layout ("50%"); what is missing takes the default layout's value.
     */
    public static LayoutModel getLayout(SMILDocument document) {
        Element root = document.getDocumentElement();
        Element head = (root == null) ? null : SmilDocumentImpl.findChild(root, "head");
        Element layoutElement = (head == null) ? null : SmilDocumentImpl.findChild(head, LAYOUT_TAG);
        if (layoutElement == null) {
            return new LayoutModel();
        }

        int width = 0;
        int height = 0;
        Element rootLayout = SmilDocumentImpl.findChild(layoutElement, ROOT_LAYOUT_TAG);
        if (rootLayout != null) {
            width = parseLength(rootLayout.getAttribute("width"), 0);
            height = parseLength(rootLayout.getAttribute("height"), 0);
        }
        LayoutModel defaults = new LayoutModel();
        int baseWidth = (width > 0) ? width : defaults.getLayoutWidth();
        int baseHeight = (height > 0) ? height : defaults.getLayoutHeight();

        ArrayList<RegionModel> regions = new ArrayList<RegionModel>();
        for (Node child = layoutElement.getFirstChild(); child != null;
                child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE
                    || !REGION_TAG.equalsIgnoreCase(child.getNodeName())) {
                continue;
            }
            Element region = (Element) child;
            regions.add(new RegionModel(region.getAttribute("id"),
                    region.getAttribute("fit"),
                    parseLength(region.getAttribute("left"), baseWidth),
                    parseLength(region.getAttribute("top"), baseHeight),
                    parseLength(region.getAttribute("width"), baseWidth),
                    parseLength(region.getAttribute("height"), baseHeight)));
        }
        return new LayoutModel(width, height, regions);
    }

    /**
     * "50%" of base, or the pixels of "120"/"120px"; anything else is 0.
     */
    private static int parseLength(String value, int base) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        String v = value.trim();
        try {
            if (v.endsWith("%")) {
                return (int) (base * Float.parseFloat(v.substring(0, v.length() - 1)) / 100);
            }
            if (v.endsWith("px")) {
                v = v.substring(0, v.length() - 2);
            }
            return (int) Float.parseFloat(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The par elements of the body in document order (also those inside a seq). A body with media
     * but no par counts as one par: the body itself.
     */
    public static ArrayList<Element> getParElements(SMILDocument document) {
        ArrayList<Element> pars = new ArrayList<Element>();
        Element root = document.getDocumentElement();
        Element body = (root == null) ? null : SmilDocumentImpl.findChild(root, "body");
        if (body == null) {
            return pars;
        }
        NodeList list = body.getElementsByTagName(PAR_TAG);
        for (int i = 0; i < list.getLength(); i++) {
            pars.add((Element) list.item(i));
        }
        if (pars.isEmpty() && body.hasChildNodes()) {
            pars.add(body);
        }
        return pars;
    }

    /**
     * A SMIL clock value in milliseconds: "5000ms", "5s", "5" (seconds), "00:05" or "0:00:05.5".
     * Returns -1 for a missing or unreadable value.
     */
    public static int parseDuration(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        String v = value.trim();
        try {
            if (v.endsWith("ms")) {
                return (int) Float.parseFloat(v.substring(0, v.length() - 2));
            } else if (v.endsWith("min")) {
                return (int) (Float.parseFloat(v.substring(0, v.length() - 3)) * 60000);
            } else if (v.endsWith("h")) {
                return (int) (Float.parseFloat(v.substring(0, v.length() - 1)) * 3600000);
            } else if (v.endsWith("s")) {
                return (int) (Float.parseFloat(v.substring(0, v.length() - 1)) * 1000);
            } else if (v.indexOf(':') >= 0) {
                String[] fields = v.split(":");
                float seconds = 0;
                for (String field : fields) {
                    seconds = seconds * 60 + Float.parseFloat(field);
                }
                return (int) (seconds * 1000);
            }
            return (int) (Float.parseFloat(v) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The part a SMIL src names: "cid:x" by content id, anything else by content location, then
     * name, file name and content id. Null when no part matches.
     */
    public static PduPart findPart(PduBody pb, String src) {
        if (TextUtils.isEmpty(src)) {
            return null;
        }
        if (src.startsWith("cid:")) {
            String cid = src.substring("cid:".length());
            PduPart part = findPartByContentId(pb, cid);
            return (part != null) ? part : pb.getPartByContentLocation(cid);
        }
        PduPart part = pb.getPartByContentLocation(src);
        if (part == null) {
            part = pb.getPartByName(src);
        }
        if (part == null) {
            part = pb.getPartByFileName(src);
        }
        if (part == null) {
            part = findPartByContentId(pb, src);
        }
        return part;
    }

    private static PduPart findPartByContentId(PduBody pb, String cid) {
        PduPart part = pb.getPartByContentId("<" + cid + ">");
        return (part != null) ? part : pb.getPartByContentId(cid);
    }

    /**
     * The src a part is known by: its content location, name or file name, else "cid:" and its
     * content id, else a name made from its index.
     */
    public static String getPartSrc(PduPart part, int index) {
        byte[] value = part.getContentLocation();
        if (value == null) {
            value = part.getName();
        }
        if (value == null) {
            value = part.getFilename();
        }
        if (value != null) {
            return new String(value);
        }
        byte[] cid = part.getContentId();
        if (cid != null) {
            String id = new String(cid);
            if (id.startsWith("<") && id.endsWith(">") && id.length() > 2) {
                id = id.substring(1, id.length() - 1);
            }
            return "cid:" + id;
        }
        return "part_" + index;
    }

    public static String getContentType(PduPart part) {
        byte[] type = part.getContentType();
        return (type == null) ? null : new String(type);
    }

    /**
     * The SMIL element for a content type: "text", "img", "audio", "video", or "ref" for vCards
     * and vCalendars. Null for types that make no media.
     */
    public static String getMediaTag(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return null;
        }
        String type = contentType.toLowerCase();
        if (isVCardType(type) || isVCalendarType(type)) {
            return ELEMENT_TAG_REF;
        } else if (ContentType.TEXT_PLAIN.equals(type) || ContentType.TEXT_HTML.equals(type)) {
            return ELEMENT_TAG_TEXT;
        } else if (type.startsWith("image/")) {
            return ELEMENT_TAG_IMAGE;
        } else if (type.startsWith("audio/") || "application/ogg".equals(type)) {
            return ELEMENT_TAG_AUDIO;
        } else if (type.startsWith("video/")) {
            return ELEMENT_TAG_VIDEO;
        }
        return null;
    }

    public static boolean isVCardType(String contentType) {
        return contentType != null && (ContentType.TEXT_VCARD.equalsIgnoreCase(contentType)
                || "text/vcard".equalsIgnoreCase(contentType));
    }

    public static boolean isVCalendarType(String contentType) {
        return contentType != null && (ContentType.TEXT_VCALENDAR.equalsIgnoreCase(contentType)
                || "text/calendar".equalsIgnoreCase(contentType));
    }

    public static boolean isSmilType(String contentType) {
        return ContentType.APP_SMIL.equalsIgnoreCase(contentType);
    }

    private static PduPart findSmilPart(PduBody pb) {
        for (int i = 0; i < pb.getPartsNum(); i++) {
            PduPart part = pb.getPart(i);
            if (isSmilType(getContentType(part))) {
                return part;
            }
        }
        return null;
    }
}
