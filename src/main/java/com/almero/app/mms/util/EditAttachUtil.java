/*
 * Prepares MMS media attachments: it normalizes each model's source file name, builds PDU parts
 * from models, and shrinks images before saving them as parts. modifyFileName runs the name steps
 * in a fixed order: add an extension that matches the MIME type, trim names over 70 bytes, turn
 * path and wildcard characters into underscores, then add a numeric suffix until no other model in
 * the list has the same name, ignoring case. processHangulName first swaps names that need
 * encoding for a timestamped FILE_ name and keeps the original as the model's display name. Parts
 * are saved through PduPersister, and the saved part's data URI is used to build a new typed media
 * model.
 */
package com.almero.app.mms.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.model.AudioModel;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.RegionModel;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.model.VCalendarModel;
import com.almero.app.mms.model.VCardModel;
import com.almero.app.mms.model.VideoModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EditAttachUtil
{
    /**
     * Upper bound for the currentLength argument of hasToBeEncoded.
     */
    private final static int MAX_USED_CHARACTERS = 50;
    /**
     * Measured in bytes of the platform default charset (UTF-8 on Android), so each Hangul
     * syllable counts as three bytes.
     */
    private final static int MAX_SIZE_FILE_NAME = 70;

    /**
     * The steps must run in this order. The extension is added first so the trimming keeps it, and
     * uniqueness is checked last so it compares final names.
     */
    public static void modifyFileName(int opType, MediaModel model, ArrayList<MediaModel> attachedMediaList )
    {
        //-- attach extension to file
        attachExtension(model);

        //-- remove long name
        removeLongName(model);

        //-- remove special char(ex: / * ? ..)
        removeSpecialChar(model);

        //-- replace unique name
        replaceUniqueFileName(model, attachedMediaList);
    }

// 파일명을 70바이트 이내 제약에 맞도록 만들어준다.
    private static String makeFileNameInLimitSize(String name)
    {
        // Runs only when the name is over 70 bytes. If the extension alone is over 70 bytes, the
        // whole name is cut to 70. Otherwise the whole name is cut to 70 − 1 − the extension's
        // character count, and the dot and extension are appended again. A name with no dot keeps
        // its first 70 characters.
        String nextName = name;
        if(name.getBytes().length > MAX_SIZE_FILE_NAME)
        {
            int extensionPos;
            StringBuffer nextFileName = new StringBuffer();
            extensionPos = name.lastIndexOf(".");

            if(extensionPos > -1)
            {
                String ext = name.substring(extensionPos + 1, name.length());
                //-- if extension over 70 byte, cut the whole name
                if(!TextUtils.isEmpty(ext) && ext.getBytes().length > MAX_SIZE_FILE_NAME)
                {
                    nextFileName.append(StringUtils.getLimitString(name, MAX_SIZE_FILE_NAME, false));
                }
                else
                {
                    nextFileName.append(StringUtils.getLimitString(name, MAX_SIZE_FILE_NAME - 1 - ext.length(), false));
                    nextFileName.append(".");
                    nextFileName.append(ext);
                }
            }
            else
            {
                nextFileName.append(name.substring(0, MAX_SIZE_FILE_NAME));
            }

            nextName = nextFileName.toString();
        }

        return nextName;
    }

    /**
     * Splits at the last dot, keeping the dot with the extension, and puts "_num" before it, so
     * "photo.jpg" with 2 gives "photo_2.jpg". When the result would pass 70 bytes, only the stem
     * is shortened, to 70 minus the bytes of the suffix and the extension.
     */
    private static String makeNextNumFileName(String name, int num)
    {
        int extensionPos;
        extensionPos = name.lastIndexOf(".");

        String index = "_" + num;
        String ext = "";
        String fileName = name;

        if(extensionPos > -1)
        {
            ext = name.substring(extensionPos, name.length());
            fileName = name.substring(0, extensionPos);

        }

        int indexLength = index.getBytes().length;
        int nameLength = fileName.getBytes().length;
        int extLength = ext.getBytes().length;

        if(!TextUtils.isEmpty(fileName))
            nameLength = fileName.getBytes().length;

        if(!TextUtils.isEmpty(ext))
            extLength = ext.getBytes().length;

        String nextName;
        if(nameLength + indexLength + extLength <= MAX_SIZE_FILE_NAME)
        {
            nextName = fileName + index + ext;
        }
        else
        {
            // If the suffix and extension alone pass the limit, the name drops as many trailing
            // characters as the suffix has and the suffix takes their place, so the extension is
            // overwritten.
            if(indexLength + extLength > MAX_SIZE_FILE_NAME)
            {
                nextName = name.substring(0, name.length() - index.length()) + index;
            }
            else
            {
                int enableSize = MAX_SIZE_FILE_NAME - (indexLength + extLength);
                nextName = StringUtils.getLimitString(fileName, enableSize, false) + index + ext;
            }
        }

        return nextName;
    }


    /**
     * Models are compared by equals, so the model being renamed is skipped. A null name or a null
     * list counts as unique, which is how callers that pass no list skip the check.
     */
    private static boolean isUniqueName(String fileName, MediaModel modelA, ArrayList<MediaModel> attachedMediaList)
    {
        boolean isUnique = true;
        if(fileName != null && attachedMediaList != null)
        {
            for (MediaModel modelB : attachedMediaList)
            {
                if(!modelA.equals(modelB))
                {
                    //-- exist same name
                    if( fileName.equalsIgnoreCase(modelB.getSrc()) )
                    {
                        isUnique = false;
                        break;
                    }
                }
            }
        }

        return isUnique;
    }

    // 같은이름이 없는 안겹치는 이름으로 교체.
    private static void replaceUniqueFileName(MediaModel model, ArrayList<MediaModel> attachedMediaList)
    {
        // Every candidate is built from the trimmed base and not from the last candidate. A clash
        // on "a.jpg" therefore tries "a_0.jpg", then "a_1.jpg", and so on until one is free. The
        // model's own source is set only after the loop ends.
        String modifiedName = model.getSrc();
        modifiedName = makeFileNameInLimitSize(modifiedName);

        int index = 0;
        String nextName = modifiedName;
        while(!isUniqueName(nextName, model, attachedMediaList))
        {
            nextName = makeNextNumFileName(modifiedName, index);
            index ++;
        }

        model.setSrc(nextName);
    }


    // checks for control or non-ASCII characters, or a run of more than 77 non-whitespace characters
    public static boolean hasToBeEncoded(String value, int currentLength) {
        if (value == null) {
            throw new IllegalArgumentException();
        }

        // currentLength is the count of characters already used before value. It must be from 0 to
        // 50, and a null value also throws.
        if (currentLength < 0 || currentLength > MAX_USED_CHARACTERS) {
            throw new IllegalArgumentException();
        }

        // The run counter starts from currentLength and resets only on a space or tab. So "사진.jpg"
        // returns true at its first character, while plain ASCII with spaces at least every 77
        // characters returns false.
        int nonWhiteSpaceCount = currentLength;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\t' || c == ' ') {
                nonWhiteSpaceCount = 0;
            } else {
                nonWhiteSpaceCount++;
                if (nonWhiteSpaceCount > 77 || (c < 0x20) || (c >= 0x7F)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds "FILE_", then a 17-digit timestamp down to milliseconds in the default zone, then the
     * optional index, then "." and the extension when one is given. Two calls in the same
     * millisecond with no index give the same name. The list index from processHangulName keeps
     * such names apart.
     */
    private static String getNewName(String extend, String appendIndex)
    {
        StringBuilder transformer = new StringBuilder();

        //파일명을 새롭게 만든다.
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date selectedDate = new Date( System.currentTimeMillis() );
        transformer.append("FILE_");
        transformer.append(sdfNow.format(selectedDate));
        if(!TextUtils.isEmpty(appendIndex))
            transformer.append(appendIndex);

        if(!TextUtils.isEmpty(extend))
        {
            transformer.append(".");
            transformer.append(extend);
        }
        return transformer.toString();
    }

    /**
     * oldFileName must not be null. The text after the last dot is used as the extension, so a
     * name ending in a dot gives an empty extension and no dot is added. Only when there is no dot
     * at all does the MIME type supply the extension.
     */
    public static String changeNewName(String oldFileName, String mimeType, String appendIndex)
    {
        String fileExtensionString;
        int extensionPos;


        extensionPos = oldFileName.lastIndexOf(".");
        if(extensionPos > -1)
        {
            fileExtensionString = oldFileName.substring(extensionPos + 1, oldFileName.length());
        }
        else
        {
            fileExtensionString = getExtensionFromMimeType(mimeType);
        }

        return getNewName(fileExtensionString, appendIndex);
    }

    private static void remove2byteName(MediaModel model)
    {
        String fileName = model.getSrc();
        if(fileName != null && hasToBeEncoded(fileName, 0))
        {
            fileName = changeNewName(fileName, model.getContentType(), null);
            model.setSrc(fileName);
        }
    }

    //파일명이 길어서 바꾸어야할때
    private static void removeLongName(MediaModel model)
    {
        // Unlike makeFileNameInLimitSize, this falls back to the MIME extension when the name has
        // no dot. For example, an 80-byte name ending in ".jpg" is cut to 70 − 3 − 1 = 66, then
        // ".jpg" is added to make 70. If the extension leaves no room, the whole name is cut to
        // 70.
        String fileName = model.getSrc();
        if(!TextUtils.isEmpty(fileName))
        {
            int fileNameLen = fileName.getBytes().length;
            if(fileNameLen > MAX_SIZE_FILE_NAME)
            {
                String extensionString;
                int extensionPos;
                extensionPos = fileName.lastIndexOf(".");
                if(extensionPos > -1)
                {
                    extensionString = fileName.substring(extensionPos + 1, fileName.length());
                }
                else
                {
                    extensionString = getExtensionFromMimeType(model.getContentType());
                }

                if(TextUtils.isEmpty(extensionString))
                    fileName = StringUtils.getLimitString(fileName, MAX_SIZE_FILE_NAME, false);
                else
                {
                    int enableMaxName = MAX_SIZE_FILE_NAME - extensionString.length() - 1;
                    if( enableMaxName > 0 )
                    {
                        fileName = StringUtils.getLimitString(fileName, enableMaxName, false) + "." + extensionString;
                    }
                    else
                    {
                        fileName = StringUtils.getLimitString(fileName, MAX_SIZE_FILE_NAME, false);
                    }
                }

                model.setSrc(fileName);
            }
        }
    }

    //특수문자를 변경
    private static void removeSpecialChar(MediaModel model)
    {
        // The model's source must not be null here. Space, backslash, slash, colon, asterisk,
        // question mark, double quote, angle brackets, pipe and tab each become an underscore.
        String src = model.getSrc();

        src = src.replace(" ","_");
        src = src.replace("\\","_");
        src = src.replace("/","_");
        src = src.replace(":","_");
        src = src.replace("*","_");
        src = src.replace("?","_");
        src = src.replace("\"","_");
        src = src.replace("<","_");
        src = src.replace(">","_");
        src = src.replace("|","_");
        src = src.replace("\t", "_");
        model.setSrc(src);
    }

    /**
     * mimeType must not be null. An unknown type gives "". "jpeg" becomes "jpg" and "3gpp" becomes
     * "3gp", so attachExtension and the later steps compare against these short forms.
     */
    public static String getExtensionFromMimeType(String mimeType)
    {
        MimeTypeMap type = MimeTypeMap.getSingleton();
        String result = type.getExtensionFromMimeType(mimeType.toLowerCase());

        if(TextUtils.isEmpty(result))
        {
            result = "";
        }
        else
        {
            result = result.toLowerCase();
            if(result.equals("jpeg"))
                result = "jpg";
            else if("3gpp".equals(result))
                result = "3gp";
        }
        return result;
    }

    //확장자명이 다를경우에 맞춰주기
    private static void attachExtension(MediaModel model)
    {
        // Keeps the name as it is when it has a dot but no extension is known for the MIME type,
        // or when its extension already matches (ignoring case, and with "jpeg" accepted for
        // "jpg"). A different extension gets the right one added after it: "clip.mp4" with
        // image/jpeg gives "clip.mp4.jpg". A trailing dot gets just the extension ("name." gives
        // "name.jpg"), and a name with no dot gets "." plus the extension when one is known.
        String fileName = model.getSrc();

        if(fileName == null)
            return;

        int extensionPos;
        extensionPos = fileName.lastIndexOf(".");

        String extensionName = getExtensionFromMimeType(model.getContentType());

        if(extensionPos > -1)
        {
            if(TextUtils.isEmpty(extensionName))
                return;

            String extensionString = fileName.substring(extensionPos + 1, fileName.length());
            if(!TextUtils.isEmpty(extensionString))
            {
                extensionString = extensionString.toLowerCase();
                if(extensionString.equals(extensionName))
                    return;
                else if(extensionName.equals("jpg") && extensionString.equals("jpeg"))
                    return;

                fileName += "." + extensionName;
            }
            else
            {
                fileName = fileName + extensionName;
            }
        }
        else
        {
            if(!TextUtils.isEmpty(extensionName))
                fileName += "." + extensionName;
        }

        model.setSrc(fileName);
    }


    //목록에 한글명이 있는 파일이 있을시 변경
    public static void processHangulName(ArrayList<MediaModel> modelList)
    {
        // The original name is saved with setName before it is replaced, and makePduPart later
        // uses it as the part name. The list position i is added to the timestamp, so names made
        // in the same millisecond still differ, such as "FILE_<ts>0.jpg" and "FILE_<ts>1.jpg".
        if(modelList != null)
        {
            for (int i = 0; i < modelList.size(); i++ )
            {
                MediaModel model = modelList.get(i);
                String fileName = model.getSrc();
                if( fileName != null && hasToBeEncoded(fileName, 0) )
                {
                    model.setName(fileName);
                    fileName = changeNewName(fileName, model.getContentType(), Integer.toString(i));
                    model.setSrc(fileName);
                    modifyFileName(0, model, modelList);
                }
            }
        }
    }

    //한글명 체크 (변환된 명이 같은 것이 있는지 체크를 위해 list가 필요)
    public static void processHangulName(MediaModel model, ArrayList<MediaModel> modelList)
    {
        // No index is added here. A clash with the list is settled by the numeric suffix from
        // replaceUniqueFileName inside modifyFileName.
        String fileName = model.getSrc();
        if(fileName != null && hasToBeEncoded(fileName, 0))
        {
            model.setName(fileName);

            fileName = changeNewName(fileName, model.getContentType(), null);
            model.setSrc(fileName);

            modifyFileName(0, model, modelList);
        }
    }

    public static PduPart makePduPart(MediaModel model)
    {
        // A text model with empty text gives null and no part, so callers must handle a null
        // return.
        PduPart part = new PduPart();
        if(model.isText())
        {
            String text = ((TextModel)model).getText();
            if(TextUtils.isEmpty(text))
                return null;
            else
            	part.setCharset(((TextModel)model).getCharset());
        }

        part.setContentType(model.getContentType().getBytes());
        String modelSrc = model.getSrc();
        boolean isContentId = false;
        int index;

        // For a "cid:" source, both the location and the content ID are the source without that
        // prefix. For any other source, the content ID is the source up to its last dot, so
        // "photo.jpg" gives location "photo.jpg" and ID "photo".
        boolean startWith = modelSrc.startsWith("cid:");
        if(startWith)
        {
            isContentId = true;
            modelSrc = modelSrc.substring("cid:".length());
        }
        part.setContentLocation(modelSrc.getBytes());

        if(isContentId)
            part.setContentId(modelSrc.getBytes());
        else
        {
            index = modelSrc.lastIndexOf(".");
            part.setContentId((index == -1 ? modelSrc : modelSrc.substring(0, index)).getBytes());
        }

        if(!TextUtils.isEmpty(model.getName()))
            part.setName(model.getName().getBytes());

        // Text is stored inline as bytes in the model's charset. Image, video, audio and attachment parts
        // reference their URI. Any other kind gets no data.
        if(model.isText())
            part.setData(getTextBytes((TextModel)model));
        else if(model.isImage() || model.isVideo() || model.isAudio() || model.isAttachment())
            part.setDataUri(model.getUri());

        return part;
    }

    private static byte[] getTextBytes(TextModel model)
    {
        String text = model.getText();
        try
        {
            // Encodes with the MIME name of the model's charset code. If that name can't be found
            // or used, either caught exception falls back to the platform default encoding.
            return text.getBytes(CharacterSets.getMimeName(model.getCharset()));
        }
        catch (UnsupportedEncodingException e)
        {
            return text.getBytes();
        }
        catch (IllegalArgumentException e)
        {
            return text.getBytes();
        }
    }

    public static Uri getResizedUri(
            Context context, Uri uri, ImageModel model, long messageID)
    {
        // Gives null when resizing produces no bytes. On success the model is marked as JPEG and
        // renamed, with a null list so no uniqueness suffix is added. The bytes are then saved as
        // a part under messageID. It returns the part's data URI, read after saving, or null when
        // saving failed.
        int width = model.getWidth();
        int height = model.getHeight();

        byte[] resizedData = resizeImageData(context, uri, width, height);

        if (resizedData == null)
        {
            return null;
        }
        else
        {
            updateModelToJpeg(model);
            modifyFileName(1, model, null);
            PduPart resizedPart = createTempPart(model, resizedData);

            Uri mediaUri = saveTempPart(context, resizedPart, messageID);

            if(mediaUri != null)
            {
                mediaUri = resizedPart.getDataUri();
            }

            return mediaUri;
        }
    }

    //사진 리사이즈
    private static int getResizeResolution(int maxSized, int originSize, int originRes)
    {
        // Scales originRes by maxSized / originSize, multiplying first so integer division loses
        // less. For example, max 640 with width 1280 and height 960 gives 640 × 960 / 1280 = 480.
        // A result of 0 is raised to 1.
        int result = maxSized * originRes / originSize;
        if(result == 0)
            result = 1;
        return result;
    }

    private static byte[] getResizedData(Context ctx, Uri uri, int width, int height)
    {
        byte[] result = null;

        ImageUtil img = new ImageUtil(ctx);
        Bitmap resize_img = null;
        try {
            // An IOException leaves the bitmap null, so the method returns null and getResizedUri
            // gives up.
            resize_img = img.resizeImageInside(uri, width, height);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (resize_img != null) {

            String filepath = findFilePath(ctx, uri);
            // The EXIF orientation is read from the file path found for the URI. A nonzero value
            // rotates the bitmap before it is compressed to JPEG at quality 80.
            int exifOrientation = ImageUtil.GetExifOrientation(filepath);

            if(exifOrientation != 0) {
                resize_img = ImageUtil.GetRotatedBitmap(resize_img, exifOrientation);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            resize_img.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            if(bos != null) {
                result = bos.toByteArray();
            }
        }

        return result;
    }

    private static byte[] resizeImageData(Context ctx, Uri uri, int width, int height)
    {
        int maxWidth = MmsConfig.getMaxImageWidth();
        int maxHeight = MmsConfig.getMaxImageHeight();
        int tempMax;
        int targetWidth = width;
        int targetHeight = height;
        byte[] result = null;

        // For portrait images the two limits swap, so the longer side is checked against the
        // larger limit. With limits 640 × 480, a 1200 × 1600 image gets a width cap of 480: its
        // height becomes 480 × 1600 / 1200 = 640 and its width 480, which passes the 640 height
        // cap unchanged.
        if (height > width)
        {
            tempMax = maxWidth;
            maxWidth = maxHeight;
            maxHeight = tempMax;
        }

        if(width > maxWidth)
        {
            targetHeight = getResizeResolution(maxWidth, width, targetHeight);
            targetWidth = maxWidth;
        }

        // This second pass catches a height still over its cap after the width pass, or an image
        // that was only too tall.
        if(targetHeight > maxHeight)
        {
            targetWidth = getResizeResolution(maxHeight, targetHeight, targetWidth);
            targetHeight = maxHeight;
        }

        if(targetWidth == 0) targetWidth = 1;
        if(targetHeight == 0) targetHeight = 1;

        // Runs even when no scaling was needed, so every image passed in is re-encoded as JPEG.
        result = getResizedData(ctx, uri, targetWidth, targetHeight);

        return result;
    }

    private static void updateModelToJpeg(MediaModel model)
    {
        // Any extension other than ".jpg", ignoring case, becomes ".jpg", so "a.png" gives
        // "a.jpg". A name with no dot is left alone here, and attachExtension in modifyFileName
        // adds ".jpg" to it later.
        model.SetContentType(ContentType.IMAGE_JPEG);

        String fileName = model.getSrc();

        //filename 정보 갱신
        if(!TextUtils.isEmpty(fileName))
        {
            int extensionPos;
            extensionPos = fileName.lastIndexOf(".");

            if(extensionPos > -1)
            {
                String ext = fileName.substring(extensionPos, fileName.length());
                if(!TextUtils.isEmpty(ext) && !ext.equalsIgnoreCase(".jpg"))
                {
                    ext = ".jpg";
                    fileName = fileName.substring(0, extensionPos) + ext;
                    model.setSrc(fileName);
                }
            }
        }
    }

    private static PduPart createTempPart(MediaModel model, byte[] resizedData)
    {
        // This overload carries the resized bytes inline, while the overload below points to the
        // model's URI.
        PduPart part = createTempPartForOnlyInfo(model);
        part.setData(resizedData);

        return part;
    }

    private static PduPart createTempPart(MediaModel model)
    {
        PduPart part = createTempPartForOnlyInfo(model);
        part.setDataUri(model.getUri());

        return part;
    }

    private static PduPart createTempPartForOnlyInfo(MediaModel model)
    {
        // Uses the same content type, location, ID and name rules as makePduPart, but sets no
        // charset and no data. The model's source must not be null.
        PduPart part = new PduPart();
        part.setContentType(model.getContentType().getBytes());
        String modelSrc = model.getSrc();
        boolean isContentId = false;
        int index;

        boolean startWith = modelSrc.startsWith("cid:");
        if(startWith)
        {
            isContentId = true;
            modelSrc = modelSrc.substring("cid:".length());
        }
        part.setContentLocation(modelSrc.getBytes());

        if(isContentId)
            part.setContentId(modelSrc.getBytes());
        else
        {
            index = modelSrc.lastIndexOf(".");
            part.setContentId((index == -1 ? modelSrc : modelSrc.substring(0, index)).getBytes());
        }

        if(!TextUtils.isEmpty(model.getName()))
            part.setName(model.getName().getBytes());

        return part;
    }

    public static Uri saveTempPart(Context ctx, PduPart part, long messageId)
    {
        PduPersister persister = PduPersister.getPduPersister(ctx);
        Uri mediaUri = null;

        try
        {
            // A failed save is printed and turned into a null return, so callers read null as
            // failure.
            mediaUri = persister.persistPart(part, messageId, null);
        }
        catch (MmsException e)
        {
            e.printStackTrace();
        }

        return mediaUri;
    }


    public static MediaModel changeToPduPart(Context ctx, MediaModel model, int type, RegionModel region, long messageID) throws MmsException
    {
        // Both failures throw MmsException. An unknown type gives null even though the part has
        // already been saved. Image and video models also get the region, while the other kinds
        // don't take one.
        PduPart part = createTempPart(model);
        MediaModel mediaModel;

        //insert temp part
        Uri partUri = saveTempPart(ctx, part, messageID);
        if(partUri == null)
            throw new MmsException("fail to save part db");

        Uri mediaUri = null;
        mediaUri = part.getDataUri();

        if(mediaUri == null)
            throw new MmsException("fail to save part db");

        switch (type)
        {
            case EditUtil.MEDIA_IMAGE:
                mediaModel = new ImageModel(ctx, mediaUri, region);
                break;

            case EditUtil.MEDIA_VIDEO:
                mediaModel = new VideoModel(ctx, mediaUri, region);
                break;

            case EditUtil.MEDIA_SOUND:
                mediaModel = new AudioModel(ctx, mediaUri);
                break;

            case EditUtil.MEDIA_VCARD:
                mediaModel = new VCardModel(ctx, mediaUri);
                break;

            case EditUtil.MEDIA_VCALENDAR:
                mediaModel = new VCalendarModel(ctx, mediaUri);
                break;

            default:
                mediaModel = null;
                break;
        }

        return mediaModel;
    }

    public static String findFilePath(Context ctx, Uri uri)
    {
        String result = null;
        String filepath = null;

        // A null URI, or a scheme other than content or file, gives null.
        if(uri != null)
        {
            if(uri.getScheme().equals("content"))
            {
                Cursor c = SqliteWrapper.query(ctx, ctx.getContentResolver(), uri, null, null, null, null);

                if(c == null)
                    return result;

                try
                {
                    // Reads a path only when the query returns exactly one row and the cursor can
                    // move to it. MMS part URIs try the "fn" column first and then _data. A
                    // missing column or a cursor error returns null, and the finally block closes
                    // the cursor on every path.
                    if (!(c.getCount() != 1 || !c.moveToFirst()))
                    {
                        if(MediaModel.isMmsUri(uri))
                        {
                            filepath = c.getString(c.getColumnIndexOrThrow("fn"));
                            if(TextUtils.isEmpty(filepath))
                                filepath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        }
                        else
                        {
                            filepath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                        }
                    }
                }
                catch (IllegalArgumentException e)
                {
                    return result;
                }
                catch (IllegalStateException ex)
                {
                    return result;
                }
                finally
                {
                    c.close();
                }
            }
            else if(uri.getScheme().equals("file"))
            {
                filepath = uri.getPath();
            }

            result = filepath;
        }


        return result;
    }

    public static boolean isResizeJPEG(ImageModel model)
    {
        // Any JPEG, including the nonstandard "image/jpg" type, counts as needing a resize
        // whatever its size. A PNG counts only when it is larger than the configured maximum media
        // size.
        return (ContentType.IMAGE_JPEG.equals(model.getContentType()) || "image/jpg".equals(model.getContentType())) ? true : false;
    }

    public static boolean isResizePNG(ImageModel model)
    {
        if(ContentType.IMAGE_PNG.equals(model.getContentType()) && model.getMediaSize() > MmsConfig.getMaxMediaSize())
            return true;
        else
            return false;
    }
}
