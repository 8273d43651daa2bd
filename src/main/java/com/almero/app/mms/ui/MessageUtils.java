/*
 * Static helpers for the messaging UI. They classify slideshows by attachment type, format message
 * time stamps, and turn space-separated recipient ids into semicolon-joined addresses through a
 * process-wide cache. They also launch pickers, cameras, recorders and other external screens for
 * attachments, validate MMS addresses, and show confirmation dialogs. Most launchers follow one
 * flow: checkMediaMounted gates storage-dependent actions, an Intent is built, it is started for a
 * result from the Fragment when one is given or else from the Context, and an
 * ActivityNotFoundException becomes a missing-app toast. Two static fields carry state between
 * calls: sRecipientAddress, filled lazily by getRecipientsByIds and extractIdsToAddresses, and
 * mPlayer, set by the startPlayback overloads and cleared by cleanupPlayer.
 */
package com.almero.app.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.almero.app.mms.MmsApp;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.trans.data.SmsMessageData;
import com.almero.app.mms.trans.lgt.data.SharedMessageData;
import com.almero.app.mms.transaction.MmsMessageSender;
import com.almero.app.mms.transaction.transConfig;
import com.almero.app.mms.ui.contentbox.VoiceRecordContentsActivity;
import com.almero.app.mms.util.AddressUtils;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MmsUtil;
import com.almero.app.mms.util.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only static state and static helpers, so callers use it as MessageUtils.method(...) from
 * any screen of the app.
 */
public class MessageUtils {
    private MessageUtils() {
        // To forbidden instantiate this class.
    }

    /**
     * Log tag for the messages written from this class; log() adds a "[MsgUtils]" prefix on top of
     * it.
     */
    private static final String TAG = "Mms";

    // Tag for indicating the type of attachemnt
    public static final int TEXT            = 0;
    /**
     * IMAGE, VIDEO and AUDIO describe a single-slide message. SLIDESHOW covers more than one
     * slide, or one slide holding both audio and an image. getAttachmentType is the code that
     * picks among these values.
     */
    public static final int IMAGE           = 1;
    public static final int VIDEO           = 2;
    public static final int AUDIO           = 3;
    public static final int SLIDESHOW       = 4;

    // Define the buffer size for receiving the specific message.
    public static final int MESSAGE_OVERHEAD = 5 * 1000;
    
    // Add for max number of vcard attachment
    public static final int VCARD_ATTACHED_COUNT = 100;

    // Cache of both groups of space-separated ids to their full
    // semicolon-separated addresses, as well as individual ids to
    // addresses.
    private static final Map<String, String> sRecipientAddress =
        new ConcurrentHashMap<String, String>(20 /* initial capacity */);

    /**
     * JPEG quality passed to Bitmap.compress by saveBitmapAsPart, on the 0 to 100 scale that
     * method uses.
     */
    public static final int IMAGE_COMPRESSION_QUALITY = 80;
    public static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;

    /**
     * Formatting characters that parsePhoneNumberForMms drops without failing. '*' and '#' are
     * tested before this set, so they are kept. A '+' is kept only as the first output character;
     * any later '+' is found here and dropped.
     */
    private final static char NUMERIC_CHARS_SUGAR[] = {
            '-', '.', ',', '(', ')', ' ', '/', '\\', '*', '#', '+'
        };

    /**
     * Lookup set filled by the static block. Keys and values are the same boxed Character, so only
     * whether get(c) is non-null matters; a char argument autoboxes to a matching key.
     */
    private static HashMap numericSugarMap = new HashMap (NUMERIC_CHARS_SUGAR.length);

    static {
        // Runs once at class load, so the map is complete before any call to
        // parsePhoneNumberForMms can read it.
        for (int i = 0; i < NUMERIC_CHARS_SUGAR.length; i++) {
            numericSugarMap.put(NUMERIC_CHARS_SUGAR[i], NUMERIC_CHARS_SUGAR[i]);
        }
    }

    /**
     * The checks run in a fixed order. More than one slide always gives SLIDESHOW. With one slide,
     * video wins over everything, then audio with an image gives SLIDESHOW, then audio alone,
     * image alone, and text. Example: one slide with audio and an image gives SLIDESHOW, not
     * AUDIO, because that branch is tested first. A null slideshow, zero slides, or one slide with
     * none of these all end as TEXT.
     */
    public static int getAttachmentType(SlideshowModel slideshow) {
    	if (slideshow == null) {
            return TEXT;
        }

        int numberOfSlides = slideshow.size();
        
        if (numberOfSlides > 1) {
            return SLIDESHOW;
        } else if (numberOfSlides == 1) {
            SlideModel slide = slideshow.get(0);
            
            if (slide.hasVideo()) {
                return VIDEO;
            } else if (slide.hasAudio() && slide.hasImage()) {
                // audio with a single image is treated as a slideshow
                return SLIDESHOW;
                
            } else if (slide.hasAudio()) {
                return AUDIO;
            } else if (slide.hasImage()) {
                return IMAGE;
            } else if (slide.hasText()) {
                return TEXT;
            } 
        }

        return TEXT;
    }

    /**
     * Return true if any slide contains audio, image or video.
     */
    public static boolean hasMedia(SlideshowModel slideshow) {
        if (slideshow == null) {
            return false;
        }

        int numberOfSlides = slideshow.size();
        // Stops at the first slide with audio, image or video. Text-only slides, and a slideshow
        // with zero slides, give false.
        for (int i = 0; i < numberOfSlides; i++) {
            SlideModel slide = slideshow.get(i);
            if (slide.hasAudio() || slide.hasImage() || slide.hasVideo()) {
                return true;
            }
        }

        return false;
    }

    public static String formatTimeStampString(Context context, long when) {
        // Short form: the same as passing fullFormat false, so only the parts chosen by the date
        // comparison are shown.
        return formatTimeStampString(context, when, false);
    }

    /**
     * Both times are read in the default time zone through Time. Flags are then chosen: a
     * different year shows date and year, another day of this year shows the date only, and today
     * shows the time only. The yearDay test is reached only when the years match, so equal day
     * numbers in different years never count as today. Example: a message from earlier today gives
     * only the time; with fullFormat it gives date and time, still without the year.
     */
    public static String formatTimeStampString(Context context, long when,
            boolean fullFormat) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM
                | DateUtils.FORMAT_ABBREV_ALL;

        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show only the date.
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            // Otherwise, if the message is from today, show the time.
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }

        // If the caller has asked for full details, make sure to show the date
        // and time no matter what we've determined above (but still make showing
        // the year only happen if it is a different year from today).
        if (fullFormat) {
            // Adds both date and time but leaves the year flag untouched, so the year still
            // appears only for another year.
            formatFlags |= (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }

        // FORMAT_ABBREV_ALL asks DateUtils for abbreviated month and weekday names in every case.
        return DateUtils.formatDateTime(context, when, formatFlags);
    }

    /**
     * Formats the time stamp with the given extra DateUtils flags;
     * a time stamp of 0 gives the "no date" string.
     * @param context
     * @param when
     * @param ext_format
     * @return
     */
    public static String formatTimeStampString(Context context, long when,
            int ext_format) {
        
        // A zero time stamp gives the no-date string only when a context is present; with a null
        // context it falls through to normal formatting.
        if (when == 0 && context != null) {
            return context.getString(R.string.str_no_date);
        }
        
        Time then = new Time();
        then.set(when);
        int formatFlags = 0;
        // Only the noon/midnight and AM/PM casing flags are fixed here. Which of date, time, year
        // or weekday appear depends entirely on ext_format, unlike the other two overloads, which
        // choose for themselves.
        formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM;

        formatFlags |= ext_format;

        return DateUtils.formatDateTime(context, when, formatFlags);
    }

    /**
     * Resolves a space-separated list of canonical address ids to a semicolon-separated address
     * string. Both the whole list and each single id are memoised in sRecipientAddress. Example:
     * "3 7", with id 3 giving "a" and id 7 giving "b", yields "a;b" and caches the keys "3 7", "3"
     * and "7". A later call with "3 7" then returns straight from the map.
     */
    public static String getRecipientsByIds(Context context,
            String recipientIds, boolean allowQuery) {
        String value = sRecipientAddress.get(recipientIds);
        if (value == null) {
            if (!TextUtils.isEmpty(recipientIds)) {
                StringBuilder addressBuf = extractIdsToAddresses(context,
                        recipientIds, allowQuery);
                // A null result is returned as "" without caching, so a later call, for example
                // one with allowQuery true, can try again.
                if (addressBuf == null) {
                    // temporarily unavailable
                    return "";
                }
                value = addressBuf.toString();
            } else {
                value = "";
            }
            // Stored even when value is "", so an empty id list is answered from the cache next
            // time.
            sRecipientAddress.put(recipientIds, value);
        }

        return value;
    }

    /**
     * Each id is looked up first in the cache and then, if allowQuery is true, in the mms-sms
     * canonical-address provider. The addresses found are joined with ';'. Returns null when
     * nothing resolved at all, so callers can tell "nothing known yet" from a real address list.
     */
    private static StringBuilder extractIdsToAddresses(Context context,
            String recipients, boolean allowQuery) {
        StringBuilder addressBuf = new StringBuilder();
        String[] recipientIds = recipients.split(" ");
        boolean firstItem = true;
        for (String recipientId : recipientIds) {
            String value = sRecipientAddress.get(recipientId);
            if (value == null) {
                if (!allowQuery) {
                    // An uncached id with querying disallowed aborts the whole list, even if
                    // earlier ids resolved. This keeps getRecipientsByIds from caching a partial
                    // string under the full key.
                    return null;
                }
                Uri uri = Uri.parse("content://mms-sms/canonical-address/"
                        + recipientId);
                Cursor c = SqliteWrapper.query(context, context
                        .getContentResolver(), uri, null, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            // The first column of the first row is taken as the address, and the
                            // single id is cached for later lists that contain it.
                            value = c.getString(0);
                            sRecipientAddress.put(recipientId, value);
                        }
                    } finally {
                        c.close();
                    }
                }
            }
            // An id the provider has no row for is skipped without adding a separator. So "3 9",
            // with only 3 known, gives "a" rather than "a;".
            if (value == null) {
                continue;
            }
            if (firstItem) {
                firstItem = false;
            } else {
                addressBuf.append(";");
            }
            addressBuf.append(value);
        }
        return (addressBuf.length() == 0) ? null : addressBuf;
    }

    /**
     * Thin wrappers that pass a MIME wildcard to selectMediaByType. The overloads without a
     * Fragment start the picker from the Context, which must then be an Activity for anything to
     * open.
     */
    public static void selectVideo(Context context, int requestCode) {
        selectMediaByType(context, null, requestCode, "video/*");
    }

    public static void selectVideo(Context context,Fragment fragment, int requestCode) {
        selectMediaByType(context, fragment, requestCode, "video/*");
    }

    public static void selectImage(Context context, int requestCode) {
        selectMediaByType(context, null, requestCode, "image/*");
    }

    public static void selectImage(Context context,Fragment fragment,  int requestCode) {
        selectMediaByType(context, fragment, requestCode, "image/*");
    }

    /**
     * Opens a single-item ACTION_PICK for the given MIME type, limited to local content. The
     * result arrives in the caller's onActivityResult under requestCode. If storage is not
     * mounted, nothing is launched, and checkMediaMounted has already shown a toast. Nothing is
     * launched either when there is no Fragment and the Context is not an Activity.
     */
    private static void selectMediaByType(Context context, Fragment fragment, int requestCode, String contentType) {

        if(checkMediaMounted(context) ) {
            Intent innerIntent = new Intent(Intent.ACTION_PICK);

            innerIntent.setType(contentType);
            innerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            try{
                // A Fragment takes precedence so the result is delivered to that Fragment rather
                // than to its host Activity.
                if(fragment != null)
                	fragment.startActivityForResult(innerIntent, requestCode);
                else if( context instanceof Activity )
                	((Activity)context).startActivityForResult(innerIntent, requestCode);

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Multi-select wrappers; the count argument becomes the picker's extra_max_count limit.
     */
    public static void selectMultiVideo(Context context, int requestCode, int max_video_cnt) {
        selectMultiMediaByType(context, null, requestCode, "video/*", max_video_cnt);
    }

    public static void selectMultiVideo(Context context,Fragment fragment, int requestCode, int max_video_cnt) {
        selectMultiMediaByType(context, fragment, requestCode, "video/*", max_video_cnt);
    }

    public static void selectMultiImage(Context context, int requestCode, int max_image_cnt) {
        selectMultiMediaByType(context, null, requestCode, "image/*", max_image_cnt);
    }

    public static void selectMultiImage(Context context,Fragment fragment, int requestCode, int max_image_cnt) {
        selectMultiMediaByType(context, fragment, requestCode, "image/*", max_image_cnt);
    }

    /**
     * Same flow as selectMediaByType, but it asks for multiple selection through
     * EXTRA_ALLOW_MULTIPLE and passes max_cnt under the custom extra_max_count key.
     */
    private static void selectMultiMediaByType(Context context, Fragment fragment, int requestCode, String contentType, int max_cnt) {

        if( checkMediaMounted(context) ) {
            Intent intent = new Intent(Intent.ACTION_PICK);

            intent.setType(contentType);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.putExtra("extra_max_count", max_cnt);

            try{
                if( fragment != null )
                	fragment.startActivityForResult(intent, requestCode);
                else if( context instanceof Activity )
                    ((Activity)context).startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fragment-less form of gallery_attach; the result goes to the Activity under
     * MSG_ATTACH_GALLERY.
     */
    public static void gallery_attach(Context context, int MSG_ATTACH_GALLERY, 
            int max_image_cnt, int max_video_cnt, int max_cnt) {
    	gallery_attach(context, null, MSG_ATTACH_GALLERY, max_image_cnt, max_video_cnt, max_cnt);
    }

    public static void gallery_attach(Context context,Fragment fragment, int MSG_ATTACH_GALLERY, 
            int max_image_cnt, int max_video_cnt, int max_cnt) {

        if(checkMediaMounted(context) ) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setClassName("com.android.gallery3d", "com.android.gallery3d.app.Gallery");
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.putExtra("extra_max_image_count", max_image_cnt);
            intent.putExtra("extra_max_video_count", max_video_cnt);
            intent.putExtra("extra_max_count", max_cnt);

            try{
                if( fragment != null )
                	fragment.startActivityForResult(intent, MSG_ATTACH_GALLERY);
                else if( context instanceof Activity )
                    ((Activity)context).startActivityForResult(intent, MSG_ATTACH_GALLERY);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fragment-less form; the result goes to the Activity under selectClipboardId.
     */
    public static void selectClipboard(Context context, int selectClipboardId, int maxCount) {
    	selectClipboard(context, null, selectClipboardId, maxCount);
    }
    
    /**
     * Starts a custom clipboard-attachment action with a maximum item count. Unlike the media
     * pickers, it does not check external storage first.
     */
    public static void selectClipboard(Context context,Fragment fragment, int selectClipboardId, int maxCount) {
        Intent intent = new Intent("com.almero.clipboardhub.ClipboardAttachment");
        intent.putExtra("extra_max_count", maxCount);

        try {
            if( fragment != null )
            	fragment.startActivityForResult(intent, selectClipboardId);
            else if( context instanceof Activity )
                ((Activity)context).startActivityForResult(intent, selectClipboardId);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Opens the first slide's image, or its video when there is no image, in whatever viewer
     * handles its content type. Read permission on the part URI is granted so an app outside this
     * process can open it. The caller must pass a slideshow whose isSimple() is true; otherwise
     * IllegalArgumentException is thrown before anything is launched.
     */
    public static void viewSimpleSlideshow(Context context, SlideshowModel slideshow) {
        if (!slideshow.isSimple()) {
            throw new IllegalArgumentException(
                    "viewSimpleSlideshow() called on a non-simple slideshow");
        }
        SlideModel slide = slideshow.get(0);
        MediaModel mm = null;
        if (slide.hasImage()) {
            mm = slide.getImage();
        } else if (slide.hasVideo()) {
            mm = slide.getVideo();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String contentType = mm.getContentType();

        intent.setDataAndType(mm.getUri(), contentType);
        context.startActivity(intent);
    }

    /**
     * Plain title-and-message dialog whose OK button only dismisses it; no callback reaches the
     * caller.
     */
    public static void showErrorDialog(Context context,
            String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Yes opens the system's manage-package-storage screen and No just closes the dialog. Title
     * and message are string resource ids.
     */
    public static void showManageMemoryDialog(final Context context, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setMessage(message)
        .setCancelable(true)
        .setTitle(title)
        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_MANAGE_PACKAGE_STORAGE);
                context.startActivity(intent); 
            }
        })
        .setNegativeButton(R.string.str_no, null);
        AlertDialog dlg = builder.create();
        
        // Touches outside the dialog are ignored, while the back key still cancels it because of
        // setCancelable(true) above.
        dlg.setCanceledOnTouchOutside(false); 
        dlg.show();       
    }

    /**
     * Compresses the bitmap to JPEG at IMAGE_COMPRESSION_QUALITY and stores it as a new part of
     * the message. The owning message row id is parsed from the last segment of messageUri, and
     * the new part's URI is returned. The content id is "Image" plus the current milliseconds, and
     * the content location appends ".jpg"; at millis 123 they would be "Image123" and
     * "Image123.jpg".
     */
    public static Uri saveBitmapAsPart(Context context, Uri messageUri,
            Bitmap bitmap) throws MmsException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESSION_QUALITY, os);
        PduPart part = new PduPart();
        part.setContentType("image/jpeg".getBytes());
        String contentId = "Image" + System.currentTimeMillis();
        part.setContentLocation((contentId + ".jpg").getBytes());
        part.setContentId(contentId.getBytes());
        part.setData(os.toByteArray());
        Uri retVal = PduPersister.getPduPersister(context).persistPart(part, ContentUris.parseId(messageUri), null);
        if (Log.isLoggable("Mms:app", Log.VERBOSE)) {
            log("saveBitmapAsPart: persisted part with uri=" + retVal);
        }
        return retVal;
    }

    /**
     * Resizes an image on a new background thread and hands the resulting part to cb on the
     * handler's thread. The size target is MmsConfig's maximum width and height, with a byte
     * budget of the maximum message size minus MESSAGE_OVERHEAD. Example: a 300000-byte message
     * limit leaves 295000 bytes for the image. The append flag is not used here and is only passed
     * back to the callback.
     */
    public static void resizeImageAsync(final Context context,
            final Uri imageUri, final Handler handler,
            final ResizeImageResultCallback cb, final boolean append) {
        // Show a progress toast if the resize hasn't finished
        // within one second.
        // Stash the runnable for showing it away so we can cancel
        // it later if the resize completes ahead of the deadline.
        final Runnable showProgress = new Runnable() {
            public void run() {
                Toast.makeText(context, R.string.compressing, Toast.LENGTH_SHORT).show();
            }
        };
        // Schedule it for one second from now.
        handler.postDelayed(showProgress, 1000);

        new Thread(new Runnable() {
            public void run() {
                final PduPart part;
                try {
                    UriImage image  = new UriImage(context, imageUri);
                    part = image.getResizedImageAsPart(
                        MmsConfig.getMaxImageWidth(),
                        MmsConfig.getMaxImageHeight(),
                        MmsConfig.getMaxMessageSize() - MESSAGE_OVERHEAD);
                } finally {
                    // Removal sits in finally so the pending toast is cancelled even if resizing
                    // throws.
                    handler.removeCallbacks(showProgress);
                }
                // Posting back makes onResizeResult run on the thread that owns handler, not on
                // the worker thread. This step is reached only when resizing returned normally.
                handler.post(new Runnable() {
                    public void run() {
                        cb.onResizeResult(part, append);
                    }
                });
            }
        }).start();
    }

    /**
     * Only Yes runs the caller's listener; No and cancelling close the dialog without telling the
     * caller.
     */
    public static void showDiscardDraftConfirmDialog(Context context,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.discard_message)
                .setMessage(R.string.discard_message_reason)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null)
                .show();
    }
    
    /**
     * Line-1 number cached by getLocalNumber. While the device reports no number, it stays null
     * and is queried again on every call.
     */
    private static String sLocalNumber;

    public static String getLocalNumber() {
        if (null == sLocalNumber) {
            sLocalNumber =
                MmsApp.getApplication().getTelephonyManager().getLine1Number();
        }
        return sLocalNumber;
    }
    
    /* Get From Number */
    public static String getFromNumber() {
        // Returns the local number, rewritten when SystemHelpers.isCurrentInbound() is true. Every
        // "+82" is replaced with "0", which for a number starting with it turns "+8210..." into
        // "010...". A null local number is returned as null.
        String strNum = getLocalNumber();
        if(null != strNum) {
            if (SystemHelpers.isCurrentInbound() && strNum.startsWith("+82")) {
                strNum = strNum.replace("+82", "0");
            }
        }
        return strNum;
    }
    
    /**
     * Compare a phone number object with a string.
     */
    public static boolean isLocalNumber(String number) {
        // Addresses containing '@' are treated as e-mail and never match. Others are compared with
        // PhoneNumberUtils.compare against the cached local number, so formatting differences
        // between the two strings do not prevent a match.
        if ((number != null) && (number.indexOf('@') < 0)) {
            return PhoneNumberUtils.compare(number, MessageUtils.getLocalNumber());
        } else {
            return false;
        }
    }

    /**
     * Looks up unread inbox messages that request a read report and, if any,
     * asks the user whether to send the read reports.
     */
    public static void handleReadReport(final Context context, long threadId,
            final int status, final Runnable callback) {
        String selection = "m_type = 132 AND read = 0 AND rr = 128";
        if (threadId != -1) {
            selection = selection + " AND thread_id = " + threadId;
        }

        Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                Telephony.Mms.Inbox.CONTENT_URI, new String[] { "_id", "m_id" },
                selection, null, null);
        if (c == null) {
            return;
        }

        // message id -> sender address
        final Map<String, String> map = new HashMap<String, String>();
        try {
            if (c.getCount() == 0) {
                if (callback != null) {
                    callback.run();
                }
                return;
            }

            // Each row's _id builds the message URI used to find its sender, and its m_id becomes
            // the map key. Rows that share an m_id keep only the last sender read.
            while (c.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, c.getLong(0));
                map.put(c.getString(1), AddressUtils.getFrom(context, uri));
            }
        } finally {
            c.close();
        }

        // Sends one read report per collected message with the caller's status, then runs callback
        // and closes the dialog.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    MmsMessageSender.sendReadRec(context, entry.getValue(), entry.getKey(), status);
                }
                if (callback != null) {
                    callback.run();
                }
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.run();
                }
                dialog.dismiss();
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.run();
                }
                dialog.dismiss();
            }
        };

        // The map is captured by the listeners, so the senders are read from the provider now,
        // before the user answers, not when Yes is pressed.
        confirmReadReportDialog(context, positiveListener, negativeListener, cancelListener);
    }

    private static void confirmReadReportDialog(Context context,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Wires the three listeners into a cancellable Yes/No dialog. Back or another cancel goes
        // to cancelListener, not negativeListener, which is why handleReadReport supplies both.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.message_send_read_report);
        builder.setPositiveButton(R.string.yes, positiveListener);
        builder.setNegativeButton(R.string.no, negativeListener);
        builder.setOnCancelListener(cancelListener);
        builder.show();
    }

    /**
     * Copies each span's URL in array order; an empty array gives an empty list.
     */
    public static ArrayList<String> extractUris(URLSpan[] spans) {
        int size = spans.length;
        ArrayList<String> accumulator = new ArrayList<String>();

        for (int i = 0; i < size; i++) {
            accumulator.add(spans[i].getURL());
        }
        return accumulator;
    }

    /**
     * Play/view the message attachments. A simple slideshow is viewed directly;
     * otherwise the slideshow is saved and opened in SlideshowActivity.
     * @param context
     * @param msgUri the MMS message URI in database
     * @param slideshow the slideshow to save
     */
    public static void viewMmsMessageAttachment(Context context, Uri msgUri, SlideshowModel slideshow) {                       
        // The intent is built up front but used only on the non-simple path; the simple path
        // returns through viewSimpleSlideshow.
        Intent intent = new Intent(context, SlideshowActivity.class);

        boolean isSimple = (slideshow == null) ? false: slideshow.isSimple();
        if (isSimple) {
            viewSimpleSlideshow(context, slideshow);
            return;
        } else {
            // Before SlideshowActivity opens, the in-memory slideshow is written over the
            // message's stored parts, and sync(pb) updates the model from the persisted body. A
            // failed save is logged and nothing is opened. A null slideshow skips saving, and the
            // activity opens on msgUri alone.
            if (slideshow != null) {
                PduPersister persister = PduPersister.getPduPersister(context);
                try {
                    PduBody pb = slideshow.toPduBody();
                    persister.updateParts(msgUri, pb, null);
                    slideshow.sync(pb);
                } catch (MmsException e) {
                    Log.e(TAG, "Unable to save message for preview");
                    return;
                }
            }
            intent.putExtra("slideshow_type", "slideshow");            
        }
        intent.setData(msgUri);  
        context.startActivity(intent);
    }
    
    public static void writeHprofDataToFile() {
        // The file sits at the root of external storage under a fixed name; a failure to write it
        // is only logged.
        String filename = Environment.getExternalStorageDirectory() + "/mms_oom_hprof_data";
        try {
            Debug.dumpHprofData(filename);
            Log.i(TAG, "##### written hprof data to " + filename);
        } catch (IOException ex) {
            Log.e(TAG, "writeHprofDataToFile: caught " + ex);
        }
    }

    /**
     * Receives the result of resizeImageAsync on the handler's thread. append is the value the
     * caller passed to the request, returned unchanged.
     */
    interface ResizeImageResultCallback {
        void onResizeResult(PduPart part, boolean append);
    }

    /**
     * An address counts as an alias only when all of these hold: aliases are enabled in MmsConfig,
     * the string is non-empty, it is not a phone number, it is made of ASCII letters and digits,
     * and its length lies within MmsConfig's minimum and maximum inclusive. Example: with a
     * minimum of 3, "ab" fails on length, and "ab-c" fails the alphanumeric check whatever the
     * bounds.
     */
    public static boolean isAlias(String string) {
        if (!MmsConfig.isAliasEnabled() || TextUtils.isEmpty(string) ||
                Telephony.Mms.isPhoneNumber(string) || !isAlphaNumeric(string)) {
            return false;
        }

        int len = string.length();

        return len >= MmsConfig.getAliasMinChars() && len <= MmsConfig.getAliasMaxChars();
    }

    /**
     * Accepts only ASCII a-z, A-Z and 0-9. Any other character, including accented letters, spaces
     * or non-ASCII digits, returns false. An empty string returns true because the loop never
     * runs.
     */
    public static boolean isAlphaNumeric(String s) {
        char[] chars = s.toCharArray();
        for (int x = 0; x < chars.length; x++) {
            char c = chars[x];
            if ((c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z') || (c >= '0') && (c <= '9')) {
                continue;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Normalises a phone number. It keeps digits, '*', '#' and a '+' only as the first kept
     * character, drops separators from NUMERIC_CHARS_SUGAR, and returns null at the first other
     * character. Examples: "+1 (555) 010-9999" gives "+15550109999"; "555abc" gives null because
     * 'a' is neither kept nor a separator. A leading separator does not block the '+', since only
     * the built result's length is tested.
     */
    private static String parsePhoneNumberForMms(String address) {
        StringBuilder builder = new StringBuilder();
        int len = address.length();

        for (int i = 0; i < len; i++) {
            char c = address.charAt(i);
            // Character.isDigit() supports ASCII and Unicode digits (fullwidth, Arabic-Indic, etc.)
            if ((c == '+') && (builder.length() == 0)) {
                builder.append(c);
            } else if (Character.isDigit(c)) {
                builder.append(c);
            } else if ((c == '#') || (c == '*')) {
                builder.append(c);
            } else if (numericSugarMap.get(c) == null) {
                return null;
            }
        }

        // An input made only of separators, such as "--", yields an empty string, not null.
        return builder.toString();
    }

    public static boolean isValidMmsAddress(String address) {
        // True when parseMmsAddress accepts the address as an e-mail address, a phone number or an
        // alias.
        String retVal = parseMmsAddress(address);
        return (retVal != null);
    }
    
    /**
     * E-mail addresses come back unchanged. Otherwise the result is the normalised number from
     * parsePhoneNumberForMms, or the input itself when isAlias accepts it, or null. Example:
     * "010-1234" gives "0101234", while "user1" stays "user1" only if isAlias accepts it.
     */
    public static String parseMmsAddress(String address) {
        // If it is an email address, leave it as is.
        if (!Telephony.Mms.isEmailAddress(address)) {
            // Parse the address as a phone number
            String retVal = parsePhoneNumberForMms(address);
            if (retVal != null) {
                address = retVal;
            } else if (!isAlias(address)) {
                address = null;
            }
        }
        return address;
    }
    
    private static void log(String msg) {
        Log.d(TAG, "[MsgUtils] " + msg);
    }
    
    /**
     * Formats a message date with pattern strings read from resources. A zero date gives the
     * no-date string, and isFullFormat uses the full date-and-time pattern. Otherwise the label is
     * relative to today: time only for today, a yesterday or tomorrow word plus the time, a
     * weekday name plus the time within six days either way, and the short date beyond that.
     */
    public static String getFormatedMessageDate(Context context, long date, boolean isFullFormat, boolean isUsing24Hour){
    	
        SimpleDateFormat dateFormat_1;
        SimpleDateFormat fullDateFormat;
        SimpleDateFormat dateFormat_2;
        
        // Both conditions must hold. Passing isUsing24Hour false always picks the 12-hour
        // patterns, whatever the device setting; only the time and full patterns differ, and the
        // short date pattern is the same in both branches.
        if(isUsing24Hour && DateFormat.is24HourFormat(context)){
        	dateFormat_1 = new SimpleDateFormat(context.getResources().getString(R.string.time_format24));
        	fullDateFormat = new SimpleDateFormat(context.getResources().getString(R.string.fulltime_date_format24));
        	dateFormat_2 = new SimpleDateFormat (context.getResources().getString(R.string.date_format_short_ef78));
        }else{
        	dateFormat_1 = new SimpleDateFormat(context.getResources().getString(R.string.time_format));
        	dateFormat_2 = new SimpleDateFormat (context.getResources().getString(R.string.date_format_short_ef78));
        	fullDateFormat = new SimpleDateFormat(context.getResources().getString(R.string.fulltime_date_format));
        }
        
        String TimeText = "";

        // A zero timestamp is treated as missing rather than formatted as the epoch.
        if (date == 0 && context != null) {
            return context.getResources().getString(R.string.str_no_date);
        }
        if (isFullFormat) {    // fulltime
        	TimeText = fullDateFormat.format(date);
        } else {
            // Week is indexed by DAY_OF_WEEK minus 1, so the resource array must start with Sunday
            // at index 0 and hold seven entries.
            String[] Week = context.getResources().getStringArray(R.array.array_week);
            Calendar c = Calendar.getInstance();
            Date currentDate = new Date(System.currentTimeMillis());
            c.setTime(currentDate);
            int CurrentYear = c.get(Calendar.YEAR);
            int CurrentDay = c.get(Calendar.DAY_OF_YEAR);
                    
            Date MsgDate = new Date(date);
            c.setTime(MsgDate);
            int MsgYear = c.get(Calendar.YEAR);
            int MsgDay = c.get(Calendar.DAY_OF_YEAR);
            int MsgWeek = c.get(Calendar.DAY_OF_WEEK)-1;
            // timeFormat starts with a space so it can be appended directly after a day label; for
            // today it is returned with that leading space.
            String timeFormat = " " + dateFormat_1.format(MsgDate);
                  
            // Same year: compare DAY_OF_YEAR. Example: today is day 100. A message on day 99 gives
            // yesterday and day 101 gives tomorrow. Day 95 gives its weekday name because 100 is
            // at most 95 + 6, and day 93 gives the short date.
            if (CurrentYear == MsgYear) {
                if (CurrentDay == MsgDay) {
                    TimeText = timeFormat;
                } else if (CurrentDay == MsgDay + 1) {
                    TimeText = context.getResources().getString(R.string.str_yesterday) + timeFormat;
                } else if (CurrentDay == MsgDay - 1) {
                    TimeText = context.getResources().getString(R.string.str_tomorrow) + timeFormat;
                } else if (CurrentDay > MsgDay && CurrentDay <= MsgDay + 6) {
                    TimeText = Week[MsgWeek] + timeFormat;
                } else if (CurrentDay < MsgDay && CurrentDay >= MsgDay - 6) {
                    TimeText = Week[MsgWeek] + timeFormat;
                } else {
                    TimeText = dateFormat_2.format(MsgDate);
                }
            } else if (CurrentYear == MsgYear + 1) {
                int MaxYear = 365;
                // Leap-year rule: divisible by 4 and not by 100, or divisible by 400. A year
                // divisible by 100 but not by 400 therefore stays at 365 days.
                if ((MsgYear % 4 == 0) && (MsgYear % 100) != 0 || (MsgYear % 400) == 0) {
                    MaxYear = 366;
                }

                // Checked first, so the last day of last year seen on the first day of this year
                // reads as yesterday, not as a weekday.
                if (CurrentDay == 1 && MsgDay == MaxYear) {
                    TimeText = context.getResources().getString(R.string.str_yesterday) + timeFormat;
                } else if (CurrentDay + MaxYear > MsgDay && CurrentDay + MaxYear <= MsgDay + 6) {
                    TimeText = Week[MsgWeek] + timeFormat;
                } else {
                    TimeText = dateFormat_2.format(MsgDate);
                }
            } else if (CurrentYear == MsgYear - 1) {
                int MaxYear = 365;
                if ((CurrentYear % 4 == 0) && (CurrentYear % 100) != 0 || (CurrentYear % 400) == 0) {
                    MaxYear = 366;
                }
            
                if (CurrentDay == MaxYear && MsgDay == 1) {
                    TimeText = context.getResources().getString(R.string.str_tomorrow) + timeFormat;
                } else if ((CurrentDay < MsgDay + MaxYear) && (CurrentDay >= MsgDay + MaxYear - 6)) {
                    TimeText = Week[MsgWeek] + timeFormat;
                } else {
                    TimeText = dateFormat_2.format(MsgDate);
                }
            } else {
            	TimeText = dateFormat_2.format(MsgDate);
            }
        
            // Falls back to the short date if a branch produced an empty label.
            if(TimeText.length() == 0) {
            	TimeText = dateFormat_2.format(MsgDate);
            }

        }
    
        return TimeText;
    }
    
    /**
     * Default overload that never uses the 24-hour patterns.
     */
    public static String getFormatedMessageDate(Context context, long date, boolean isFullFormat){
    	return getFormatedMessageDate(context, date, isFullFormat, false);
    }


    /**
     * Returns true only when external storage is in MEDIA_MOUNTED state, so a read-only mount also
     * fails. When it returns false, the insert-card toast has already been shown, and callers
     * simply do nothing.
     */
    private static boolean checkMediaMounted(Context context) {
    	boolean ret = false;
        if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
            Toast.makeText(context,  context.getString(R.string.insert_sd_card), Toast.LENGTH_SHORT).show();
        } else {
        	ret = true;
        }
        return ret;
    }

    /**
     * Hides the keyboard for the Activity's window before a camera or recorder screen opens. The
     * Context must be an Activity because of the cast to reach its window.
     */
    private static void hideSoftInput(Context context) {
        InputMethodManager inputMethodManager = 
        		(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if ( inputMethodManager != null ) {
	        inputMethodManager.hideSoftInputFromWindow( 
	                ((Activity)context).getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Fragment-less form; the photo result goes to the Activity under requestCode.
     */
    public static void takePicture(Context context, int requestCode) {
    	takePicture(context, null, requestCode);
    }
    
    /**
     * Requests a photo through a custom camera action with return-data set, hiding the keyboard
     * first. Unlike recordVideo and take_camera, it passes no size limit.
     */
    public static void takePicture(Context context,Fragment fragment, int requestCode) {
        
        if( checkMediaMounted(context) ) {
        	Intent intent = new Intent("almero.SKYCamera.action.ATTACH_CONTENTS_CAMERA");
        	intent.putExtra("return-data", true);
        	
            hideSoftInput(context);
            
                try{
                    if( fragment != null )	
                    	fragment.startActivityForResult(intent, requestCode);
                    else if( context instanceof Activity )
                    	((Activity)context).startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
                }
            
        }
    }

    /**
     * Fragment-less form; reSize is the number of bytes the message already uses.
     */
    public static void recordVideo(Context context, int requestCode, int reSize) {
    	recordVideo(context, null, requestCode, reSize);
    }
    
    /**
     * The size budget is the maximum media size minus reSize. The camcorder is launched only when
     * the budget exceeds 51200 bytes, and on the two vendor configurations checked here it is
     * capped at 972800. Example: a maximum of 1200000 with reSize 100000 gives 1100000, which
     * those builds cap to 972800. A budget of 51200 or less shows the too-big toast instead.
     */
    public static void recordVideo(Context context, Fragment fragment, int requestCode, int reSize) {
        
        if( checkMediaMounted(context) ) {
            long sizelimit = (long) (MmsConfig.getMaxMediaSize() - reSize);
            if( sizelimit > 51200 ) {
            	if ((FeatureConfig.isLGVendor() || FeatureConfig.isSKTVendor()) && sizelimit > 972800 ) {
            		sizelimit = 972800;
            	}
                Intent intent = new Intent("almero.SKYCamera.action.ATTACH_CONTENTS_CAMCORDER");
                intent.putExtra("size_from_composer", sizelimit);
                intent.putExtra("return-data", true);
                hideSoftInput(context);
                
                    try{
                        if( fragment != null )
                        	fragment.startActivityForResult(intent, requestCode);
                        else
                            ((Activity) context).startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
                    }
                
            } else {
                Toast.makeText(context, context.getString(R.string.message_too_big_for_video), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fragment-less form with the same reSize meaning as recordVideo.
     */
    public static void take_camera(Context context, int requestCode, int reSize) {
    	take_camera(context, null, requestCode, reSize);
    }

    /**
     * Same budget rules as recordVideo, including the cap and the too-big toast text, but launches
     * a different custom camera action with the budget under size_from_composer.
     */
    public static void take_camera(Context context,Fragment fragment, int requestCode, int reSize) {
        
        if( checkMediaMounted(context) ) {
            long sizelimit = (long) (MmsConfig.getMaxMediaSize() - reSize);
            if( sizelimit > 51200 ) {
            	if ((FeatureConfig.isLGVendor() || FeatureConfig.isSKTVendor()) && sizelimit > 972800 ) {
            		sizelimit = 972800;
            	}
                 Intent intent = new Intent("almero.SKYCamera.action.INTENT_ATTACH_CONTENTS_CAMERA");
                intent.putExtra("size_from_composer", sizelimit);
                intent.putExtra("return-data", true);
                hideSoftInput(context);
                
                    try{
                        if( fragment != null )
                            fragment.startActivityForResult(intent, requestCode);
                        else
                        	((Activity) context).startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
                    }
                
            } else {
                Toast.makeText(context, context.getString(R.string.message_too_big_for_video), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fragment-less form; the Context must be an Activity for the screen to open.
     */
    public static void selectAudio(Context context, int requestCode) {
    	selectAudio(context, null, requestCode);
    }
    
    /**
     * Opens this app's own voice-record screen for a result, after the storage check. Unlike the
     * other launchers, there is no ActivityNotFoundException handling here.
     */
    public static void selectAudio(Context context,Fragment fragment, int requestCode) {
        
        if( checkMediaMounted(context) ) {
            Intent intent = new Intent(context, VoiceRecordContentsActivity.class);
            if( fragment != null )
            	fragment.startActivityForResult(intent, requestCode);
            else if( context instanceof Activity )
                ((Activity)context).startActivityForResult(intent, requestCode);
        }
    }
    
    /**
     * Fragment-less form; reSize is subtracted from the maximum media size.
     */
    public static void recordSound(Context context, int requestCode, int reSize) {
    	recordSound(context, null, requestCode, reSize);
    }
    
    /**
     * Launches the memo app's recorder by class name. The byte cap, maximum media size minus
     * reSize, is passed under the MediaStore MAX_BYTES extra key. Storage is checked before size.
     * Example: a limit of 307200 with reSize 300000 leaves 7200, enough to launch; reSize 305000
     * leaves 2200, below 4096, and shows the size-limit toast.
     */
    public static void recordSound(Context context,Fragment fragment, int requestCode, int reSize) {
        
        if( checkMediaMounted(context) ) {
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.setClassName("com.almero.app.memo", "com.almero.app.memo.recorder.RecorderView");
            
            int sizeLimit = MmsConfig.getMaxMediaSize() - reSize;
            if( sizeLimit < 4096 ) {
                Toast.makeText(context, context.getString(R.string.exceed_message_size_limitation), Toast.LENGTH_SHORT).show();
            } else {
                intent.putExtra("android.provider.MediaStore.extra.MAX_BYTES", sizeLimit);
                
                try{
                    if( fragment != null )
                    	fragment.startActivityForResult(intent, requestCode);
                    else if( context instanceof Activity )
                        ((Activity)context).startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public static boolean selectVCard(Context context, int requestCode) {
        return selectVCard(context, null, requestCode);
    }

    /**
     * Opens a contacts picker in multi-select mode limited to VCARD_ATTACHED_COUNT entries.
     * Returns true whether or not a picker was found; a missing picker only shows a toast.
     */
    public static boolean selectVCard(Context context,Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        
        intent.addCategory("almero.intent.category.CONTACTS");

        intent.setType("vnd.android.cursor.dir/contact");

        intent.putExtra("multicheck", true);
        intent.putExtra("maxCount", VCARD_ATTACHED_COUNT);

        try {
            if( fragment != null )
            	fragment.startActivityForResult(intent, requestCode);
            else
                ((Activity)context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        }
        
        return true;
    }

    public static boolean selectVCalendar(Context context, int requestCode) {
    	return selectVCalendar(context, null,  requestCode);
    }
    
    /**
     * Asks a calendar picker for up to 10 events returned as bytes. The return value is always
     * true, so callers cannot tell from it whether a picker opened.
     */
    public static boolean selectVCalendar(Context context,Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        
        intent.putExtra( "MAXCOUNT", 10 );
        intent.putExtra( "RESULT_TYPE", "byte" );

        intent.setType("com.android.calendar.vcalendar/VcalPicker");

        try {
            if( fragment != null )
            	fragment.startActivityForResult(intent, requestCode);
            else
            	((Activity)context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        }
        
        return true;
    }
    
    public static boolean drawing(Context context, int requestCode) {
        return drawing(context, null, requestCode);
    }

    /**
     * Starts a custom note-editing action that returns an image; like the other boolean launchers,
     * it always returns true.
     */
    public static boolean drawing(Context context,Fragment fragment,  int requestCode) {
        Intent intent = new Intent();
        intent.setAction("com.almero.app.skyquicknote.action.EDIT_MESSAGE");
        intent.setType("image/*");

        try {
            if( fragment != null )
            	fragment.startActivityForResult(intent, requestCode);
            else
            	((Activity)context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        }
        
        return true;
    }

    public static boolean selectPhoneNum(Context context, int requestCode) {
        return selectPhoneNum(context, null, requestCode);
        
    }

    /**
     * Multi-select recipient picker over phone entries, capped at VCARD_ATTACHED_COUNT, with
     * viewSecretContacts set. The Context must be an Activity when no Fragment is given.
     */
    public static boolean selectPhoneNum(Context context,Fragment fragment, int requestCode) {
        Intent intent = new Intent("com.almero.app.contacts.action.SELECT_RECIPIENT");
        intent.setType("vnd.android.cursor.dir/phone_v2");
        intent.putExtra("multicheck", true);
        intent.putExtra("maxCount", VCARD_ATTACHED_COUNT);
        intent.putExtra("viewSecretContacts", true);
        try {
            if(fragment != null)
            	fragment.startActivityForResult(intent, requestCode);
            else
            	((Activity) context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        }
        
        return true;
    }

    public static boolean selectPhoneEmail(Context context, int requestCode) {
        return selectPhoneEmail(context, null, requestCode);
    }
    
    /**
     * Same picker and limits as selectPhoneNum, but over e-mail entries.
     */
    public static boolean selectPhoneEmail(Context context,Fragment fragment, int requestCode) {
        Intent intent = new Intent("com.almero.app.contacts.action.SELECT_RECIPIENT");
        intent.setType("vnd.android.cursor.dir/email_v2");
        intent.putExtra("multicheck", true);
        intent.putExtra("maxCount", VCARD_ATTACHED_COUNT);
        intent.putExtra("viewSecretContacts", true);
        try {
            if(fragment != null)
            	fragment.startActivityForResult(intent, requestCode);
            else
            	((Activity) context).startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        }
        
        return true;
    }
    
    /**
     * Opens url in a browsable activity without normalising it, so connectUrlCallback passes it
     * through attachPrefixToWebUrl first. A missing handler shows the missing-app toast.
     */
    public static void actionBrowserView(Context context, String url) {
    	try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            context.startActivity(intent);
            
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Strips everything except digits, '#', '*', '+', ',' and ';' from both numbers, then compares
     * them exactly. Example: "010-1234-5678" and "(010) 12345678" both become "01012345678" and
     * match. Unlike isLocalNumber, no country-prefix equivalence is applied, so "+8210..." and
     * "010..." differ.
     */
    public static Boolean comparePhoneNumber(String a, String b) {
        if(!TextUtils.isEmpty(a)) a = a.replaceAll("[^0-9#*+,;]", "");
        if(!TextUtils.isEmpty(b)) b = b.replaceAll("[^0-9#*+,;]", "");

        if (a.compareTo(b) == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Only event code 6 counts as a pull; every other value returns false.
     */
    public static boolean isPullMessage(int event) {
        boolean pushMsg = false;
        switch (event) {
        case 6:
        	pushMsg = true;
        	break;
        default:
        	break;
        }
    	return pushMsg;
    }

    /**
     * Event 6 counts as a pull outright. Event 7 counts only when the PDU stored at data loads
     * with type MESSAGE_TYPE_NOTIFICATION_IND. A load failure is printed and treated as not a
     * pull.
     */
    public static boolean isPullMessage(int event, Context context, Uri data) {
        boolean pushMsg = false;
        switch (event) {
        case 6:
        	pushMsg = true;
        	break;
        case 7:
            // pull only if the stored PDU is still a notification
            PduPersister pduPersister = PduPersister.getPduPersister(context);
            GenericPdu pdu = null;
            try {
                pdu = pduPersister.load(data);
            } catch (MmsException e) {
                e.printStackTrace();
                break;
            }
            if ((pdu != null)
                    && (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)) {
            	pushMsg = true;
            }
            break;
        default:
        	break;
        }
    	return pushMsg;
    }

    /**
     * Starts free-form speech recognition for a result with a fixed prompt string; the Context
     * must be an Activity.
     */
    public static void startVoiceRecognitionActivity(Context context, int requestCode) {
        
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
    
    /**
     * Images open in this app's content viewer, with the part's row id, the last URI segment
     * parsed as a number, as content_id. Anything else goes to ACTION_VIEW with the part's name
     * field as a title extra. A missing handler shows the missing-app toast.
     */
    public static void viewPart(Context context, Uri partUri, String contentType) {
        
        Intent intent = new Intent();
        
        if(contentType.startsWith("image/")){
        	intent.setClassName(context, "com.almero.app.mms.ui.contentbox.CameraContentsViewActivity");
        	intent.setData(partUri);
        	intent.putExtra("content_id", ContentUris.parseId(partUri));
        } else {
        	intent.setAction(Intent.ACTION_VIEW);
        	intent.setData(partUri);
        	intent.putExtra("com.almero.app.video.content_title",
        			MmsUtil.getMessageField(context, partUri, "name"));
        }
        
        try { 
			context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes a tapped link. Network URLs go to the browser. cid: links are resolved to a part of
     * message id and opened by that part's content type. tel: links open the dialer with the
     * number filled in rather than calling. Any other scheme, and a null url, do nothing.
     */
    public static void doAnchor(Context context, String url, long id){
        if (url != null) {
        	if (URLUtil.isNetworkUrl(url)) {
        		actionBrowserView(context, url);
        	}else if (url.startsWith("cid:")){
        		
	            PduPart part = MmsUtil.getPart(context, id, url);
	        	Uri partUri = part.getDataUri();
	        	
	            viewPart(context, partUri, new String(part.getContentType()));	        	
        	} else if (url.startsWith("tel:")) {
                Intent CallIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                CallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try{
                    context.startActivity(CallIntent);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
                }
        	}        	
        }
    }
    
    /**
     * Shared player for feedback sounds. Each startPlayback call that plays stores a new player
     * here, and cleanupPlayer clears it when playback ends or fails.
     */
    private static MediaPlayer mPlayer;
    
    /**
     * Plays a raw resource on the notification stream. In any ringer mode other than normal,
     * isSilentMode has already vibrated and nothing plays. During a call the phone vibrates for
     * 200 ms instead.
     */
    public static void startPlayback(Context context, int id) {

        TelephonyManager telemgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if ( isSilentMode(context) ) {
            return;
        }
        if ( telemgr.getCallState() == TelephonyManager.CALL_STATE_IDLE ) {
            mPlayer = new MediaPlayer();

            AssetFileDescriptor afd = context.getResources().openRawResourceFd(id);
            try {
                mPlayer.reset();
                mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed right after setDataSource has taken the file region, before prepare.
                afd.close();
                mPlayer.prepare();
                // Completion and error both stop and release the player and clear mPlayer.
                // Returning true from onError marks the error as handled, so the completion
                // listener is not also called.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaplayer) {
                        cleanupPlayer(mediaplayer);
                    }
                });
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mediaplayer, int i, int j) {
                        cleanupPlayer(mediaplayer);
                        return true;
                    }
                });
                mPlayer.start();
            } catch (Exception ex) {
                Log.e(TAG, "startPlayback: " + ex);
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }
            }
            
        } else {
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }
    
    /**
     * Stops and releases the given player, then clears mPlayer even if the given player is not the
     * one currently stored. IllegalStateException from a player in the wrong state is swallowed.
     */
    private static void cleanupPlayer(MediaPlayer mediaplayer) {
        if (mediaplayer != null) {
            try {
                mediaplayer.stop();
                mediaplayer.release();
            } catch (IllegalStateException e) {
           
            }
        }
        mPlayer = null;
    }
    
    /**
     * Bounds of the feedback volume used by startPlayback(Context, String), scaled linearly by the
     * system stream's current volume.
     */
    static final float MAX_FEEDBACK_VOLUME = 0.4F;
    static final float MIN_FEEDBACK_VOLUME = 0.0F;

    /**
     * Plays a sound file from a path on the system stream, only in normal ringer mode and when no
     * call is active. In the other cases it returns without sound or vibration, unlike the
     * resource overload.
     */
    public static void startPlayback(Context context, String syspath) {           
        AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int mode = mAudioManager.getRingerMode();
        if ( AudioManager.RINGER_MODE_NORMAL == mode ) {
            TelephonyManager telemgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if ( telemgr.getCallState() == TelephonyManager.CALL_STATE_IDLE ) {
                mPlayer = new MediaPlayer();
                
                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                int masterStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                int masterMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                // Volume is MIN + (MAX - MIN) * current/max of the system stream. Example: system
                // volume 5 of 7 gives 0.4 * 5/7, about 0.286, for both channels, and volume 0
                // gives silence. The float cast keeps 5/7 from truncating to 0.
                float feedbackVolume = MIN_FEEDBACK_VOLUME + ((MAX_FEEDBACK_VOLUME - MIN_FEEDBACK_VOLUME) * ((float) masterStreamVolume / masterMaxVolume));   
                
                try {
                    mPlayer.reset();
                    mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    mPlayer.setDataSource(syspath);
                    mPlayer.prepare();
                    mPlayer.setVolume(feedbackVolume, feedbackVolume);
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mediaplayer) {
                            cleanupPlayer(mediaplayer);
                        }
                    });
                    mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mediaplayer, int i, int j) {
                            cleanupPlayer(mediaplayer);
                            return true;
                        }
                    });
                    mPlayer.start();
                    
                } catch (Exception ex) {
                    Log.e(TAG, "startPlayback: " + ex);
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                    
                }
            }   
        }
    }
    
    /**
     * Any ringer mode other than normal, that is silent or vibrate, counts as silent. On that path
     * it also vibrates for 200 ms before returning true, so calling it is not free of side
     * effects.
     */
    public static boolean isSilentMode(Context context) {
        AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if ( mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL ) {
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Replaces space and each of | > < " ? * : / \ with '_'. Example: "a b:c?.txt" becomes
     * "a_b_c_.txt".
     */
    public static String stringSubstitution(String src) {
        char[] special_char = {
            ' ', '|', '>', '<', '\"', '?', '*', ':', '/','\\'
        };
        for(char ch : special_char) {
            src = src.replace(ch, '_');            
        }        
        return src; 
    }   

    /**
     * Reads a stored string and its charset from the given columns. Empty text gives "", and
     * ANY_CHARSET returns the stored text as is. Any other charset decodes the bytes returned by
     * PduPersister.getBytes through EncodedStringValue with that charset.
     */
    public static String extractEncStrFromCursor(Cursor cursor,
            int columnRawBytes, int columnCharset) {
        String rawBytes = cursor.getString(columnRawBytes);
        int charset = cursor.getInt(columnCharset);

        if (TextUtils.isEmpty(rawBytes)) {
            return "";
        } else if (charset == CharacterSets.ANY_CHARSET) {
            return rawBytes;
        } else {
            return new EncodedStringValue(charset,
                    PduPersister.getBytes(rawBytes)).getString();
        }
    }
    
    /**
     * Same decoding rules as extractEncStrFromCursor, for a string and charset already read.
     */
    public static String extractEncString(String rawBytes,
            int charset) {

        if (TextUtils.isEmpty(rawBytes)) {
            return "";
        } else if (charset == CharacterSets.ANY_CHARSET) {
            return rawBytes;
        } else {
            return new EncodedStringValue(charset,
                    PduPersister.getBytes(rawBytes)).getString();
        }
    }
    
    /* connect to voice box */
    public static void connectVoiceBox(Context context) {
  
        // Picks the short code by vendor configuration: *89, *86, or *88 by default. The call URI
        // is "tel:" plus the code, for example tel:*88, and it is started in a new task with
        // ACTION_CALL_PRIVILEGED.
        String cbnum = null;
 
        if(FeatureConfig.isSKTVendor()) { 
            cbnum = "*89";
        } else if(FeatureConfig.isOutboundVendor()){
            cbnum = "*86";
        } else {
        	cbnum = "*88";
        }
        
        StringBuffer mBuffer = new StringBuffer();
        mBuffer.append("tel:");
        mBuffer.append(cbnum);      
        Uri uri = Uri.parse(mBuffer.toString());
        Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      
        context.startActivity(intent);
    }
    
    /* connect to video box by video call */
    public static void connectVideoBox(Context context) {
        // In GSM roaming, only a not-supported toast is shown. Otherwise the same vendor-selected
        // codes as connectVoiceBox are dialled as a video call: one configuration uses its own
        // VT_CALL action, and the others use ACTION_CALL with "vtcall" as the tel URI's fragment.
        // A missing handler is only logged.
        if(SystemHelpers.isGsmRoamingMode()) {
        	Toast.makeText(context, R.string.lms_common_not_support_in_GSM_area, Toast.LENGTH_SHORT).show();
        }else {
            String cbnum = null;
            Intent intent = null;
            if(FeatureConfig.isSKTVendor()) {
                cbnum = "*89";
                intent = new Intent("com.almero.action.VT_CALL", Uri.fromParts("tel", cbnum, null));
            } else if(FeatureConfig.isOutboundVendor()){
                cbnum = "*86";
                intent = new Intent( Intent.ACTION_CALL, Uri.fromParts( "tel", cbnum, "vtcall") );
            }else{
            	cbnum = "*88";
            	intent = new Intent( Intent.ACTION_CALL, Uri.fromParts( "tel", cbnum, "vtcall") );
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            try {
            	context.startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                Log.e(TAG, "No Activity for : " + intent.getAction(), ex);
            }
        }
    }
    
    /* Forward a received FOTA push to the APK manager */
    public static void connectLGUFOTA(Context context) {
        // Only broadcasts the custom push-received action; no data from the push is attached to
        // it.
        Intent intent = new Intent("com.almero.app.apkmanager.action.SMS_PUSH_RECEIVED");
        context.sendBroadcast(intent);
    }

    //callback_url callback selection by LGU
    public static void connectUrlCallback(Context context, String callbackUri, int subMsgType) {
        // A null or empty callbackUri does nothing. Subtype 100, subtypes 308 to 310 and any
        // unlisted subtype open the URL in a browser after attachPrefixToWebUrl. Subtypes 302 and
        // 305 to 307 hand the raw URL to an external app in NGB mode. Subtypes 303 and 304 go to a
        // service in this package.
        if (!TextUtils.isEmpty(callbackUri)) {

            switch (subMsgType) {
            case 100:
                actionBrowserView(context, attachPrefixToWebUrl(callbackUri));
                break;
            case 302:
            case 305:
            case 306:
            case 307:
                try {
                    Intent i = new Intent("android.intent.action.LGT_OZ_APP");
                    i.putExtra("exec_mode", "NGB");
                    i.putExtra("connect_url", callbackUri);
					context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
                }
                break;
            case 303:
            case 304:
                // Subtypes 303 and 304 parse callbackUri as a shared message and start a service
                // in this package. The tid extra is the shared LMS teleservice for 304 and the shared
                // SMS teleservice for 303.
                SharedMessageData mSharedMessageData = new SharedMessageData(context);
                mSharedMessageData.setBody(callbackUri);
                mSharedMessageData.parse();

                Intent i = new Intent("android.lgt.action.APM_START_APP");
                // setPackage restricts resolution of the custom action to this application's own
                // service.
                i.setPackage(context.getPackageName());

                int mTeleserviceId;
                if (subMsgType == 304) {
                    mTeleserviceId = SmsMessageData.TELESERVICE_LGU_SHARED_LMS;
                } else {
                    mTeleserviceId = SmsMessageData.TELESERVICE_LGU_SHARED_SMS;
                }
                i.putExtra("tid", mTeleserviceId);
                i.putExtra("message", mSharedMessageData.getSharedMessage());
                i.putExtra("cmd", mSharedMessageData.getCmd());
                i.putExtra("appId", mSharedMessageData.getAppId());
                i.putExtra("payload", mSharedMessageData.getPayload());
                context.startService(i);                
                break;
            case 308:
            case 309:
            case 310:
                actionBrowserView(context, attachPrefixToWebUrl(callbackUri));
                break;
            default:
                actionBrowserView(context, attachPrefixToWebUrl(callbackUri));
                break;
            }
        }
    }

    public static String attachPrefixToWebUrl(String webUrl) {
        String[] prefix = {
                "http://", "https://", "rtsp://"
        };

        Boolean hasPrifix = false;
        for (int i = 0; i < prefix.length; i++) {
            // The first regionMatches ignores case. The second, case-sensitive one tells an exact
            // prefix, left untouched, from one that must be rewritten in lowercase. Either way the
            // loop stops at the first scheme found.
            if (webUrl.regionMatches(true, 0, prefix[i], 0, prefix[i].length())) {
                hasPrifix = true;
                
                if (webUrl.regionMatches(false, 0, prefix[i], 0, prefix[i].length())) {
                    break;
                } else {
                    StringBuffer mBuffer = new StringBuffer();
                    mBuffer.append(prefix[i]);
                    mBuffer.append(webUrl.substring(prefix[i].length()));
                    webUrl = mBuffer.toString();
                    break;
                }
            }
        }
        
        if (!hasPrifix) {
            StringBuffer mBuffer = new StringBuffer();
            mBuffer.append(prefix[0]);
            mBuffer.append(webUrl);
            webUrl = mBuffer.toString();
        }

        return webUrl;
    }

    // Opens the calendar event editor with the message as the event title
    public static void save2Calendar(Context context, String message) {
        
        // Opens the calendar's event editor directly by class. It is pre-filled with a one-hour
        // event starting now, with the message as its title.
        Intent calendarIntent = new Intent (Intent.ACTION_EDIT);
        calendarIntent.setClassName("com.android.calendar", "com.android.calendar.EditEventActivity"); 
        long curTime = System.currentTimeMillis();
        calendarIntent.putExtra("beginTime", curTime); 
        calendarIntent.putExtra("endTime", curTime + DateUtils.HOUR_IN_MILLIS); 
        calendarIntent.putExtra("title", message); 
        
        try { 
            context.startActivity(calendarIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        }
        
    }
    
    // Notepad launcher used for the AOT memo
    private static final String NOTEPAD_PACKAGE = "com.almero.app.notepad";
    /**
     * NOTEPAD_PACKAGE is also the package checked by the not-found dialog and the one opened by
     * addLinkAppsPlay's link.
     */
    private static final String NOTEPAD_LAUNCHER_CLASS = "com.almero.app.notepad.NotePadLauncher"; 

    /**
     * Opens the notepad AOT memo with the given message.
     * @param context
     * @param message
     * @return the "package not found" dialog if it was shown, otherwise null
     */	
    public static AlertDialog startMemoAOT(final Context context, String message){
    	AlertDialog ret = null;

    	// A null context or an empty message returns null without launching anything.
    	if(context == null || TextUtils.isEmpty(message))
    		return ret;
    	
        try { 
            Intent intent = new Intent();
            intent.setClassName(NOTEPAD_PACKAGE, NOTEPAD_LAUNCHER_CLASS);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("AOT_MEMO", true);
            intent.putExtra("AOT_MEMO_NEW", message);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
			// When the launcher is missing, a dialog explains whether the memo app is disabled or
			// absent. The toast is only a fallback for when no PackageManager was available to
			// build that dialog.
			ret = showPackageNotFoundDialog(context, NOTEPAD_PACKAGE, context.getString(R.string.str_appname_memo));
        	if (ret == null) {
                Toast.makeText(context.getApplicationContext(), R.string.str_missing_app, Toast.LENGTH_SHORT).show();
        	}
        }
        return ret;
    }
	
	/**
	 * Looks the package up including disabled and uninstalled entries. If it exists but is
	 * disabled, the dialog says so; if it is missing or the lookup failed, the dialog offers a
	 * download link built by addLinkAppsPlay. Returns the dialog already shown, or null only when
	 * getPackageManager() returned null.
	 */
	public static AlertDialog showPackageNotFoundDialog(Context context, String packageName, String appName) {
		
		AlertDialog dlg = null;
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			ApplicationInfo info = null;
			try {
				info = pm.getApplicationInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(appName);
			View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.msg_info_body, null, false);
			TextView message = (TextView) view.findViewById(R.id.info_body);
			if (info != null && info.enabled == false) {
				message.setText(context.getString(R.string.str_package_diabled_popup_message, appName));
			} else {
				// LinkMovementMethod is needed for the URLSpan in the text to react to taps.
				message.setMovementMethod(LinkMovementMethod.getInstance());
				message.setText(addLinkAppsPlay(context.getString(R.string.str_package_deleted_popup_message, appName, appName),
						context.getString(R.string.str_go_to_download)));
			}

			builder.setView(view);
			builder.setPositiveButton(R.string.str_ok, null);
			
			dlg = builder.create();
			dlg.show();
		}	
		
		return dlg;
	}
	
	/**
	 * Appends a blank line and the highlight text, and makes only that appended text clickable.
	 * The click always targets NOTEPAD_PACKAGE in an app-store detail view. It adds
	 * FLAG_ACTIVITY_NEW_TASK because the widget's context is used to start it. The span's empty
	 * URL is never opened because onClick is overridden.
	 */
	private static CharSequence addLinkAppsPlay(String text, String highlight) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		URLSpan span = new URLSpan("") {
			@Override
			public void onClick(View widget) {
				String INTENT_KEY_PACKAGENAME = "PACKAGENAME";
				String packagename = NOTEPAD_PACKAGE;
				
				Intent oIntent = new Intent();
				oIntent.setAction("com.almero.app.appsplay.action.DETAILVIEW");
				oIntent.putExtra(INTENT_KEY_PACKAGENAME, packagename);
				oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				widget.getContext().startActivity(oIntent);
			}
		};

		ssb.append("\n\n");
		// start is taken after the blank line so the span covers exactly the highlight text.
		int start = ssb.length();
		ssb.append(highlight);
		ssb.setSpan(span, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}
	
	// Pull Message download and stop
	public static void downloadPullMessage( final Context context, final Uri uri ){
		// Delegates to transConfig to request retrieval of the pull message at uri.
		transConfig.retrieveRequest(context, uri);
	}
	
	public static void downloadStopPullMessage( final Context context, final Uri uri ){
		// Delegates to transConfig to stop retrieval of the message at uri.
		transConfig.stopRequest(context, uri);
	}
	
	/**
	 * True when PackageManager knows the package under that name; only NameNotFoundException maps
	 * to false.
	 */
	public static boolean existApplication( Context context, String name ){ 
		boolean bRet = true;

        PackageManager packageManager = context.getPackageManager();

        try {
        	packageManager.getApplicationInfo(name, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) { 
        	bRet = false;
        }
        
        return bRet;
	}
	
//For check 119 Application App
	public static boolean isInstallFromGooglePlay( Context context, String name )
	{
	    try 
	    { 
	        // True only when the recorded installer of the package is com.android.vending. Any
	        // exception, such as an unknown package, yields false.
	        String installer = context.getPackageManager().getInstallerPackageName( name ); 
	        if ( "com.android.vending".equals( installer ) ) 
	        	return true;
	    } catch ( Exception e ) {} 
	    return false; 
	}
	
	/**
	 * Reads Customer_Agreement from the first row of an external report provider. Only a stored
	 * value of 1 counts as consent; a null cursor or an empty result leaves the default 0, meaning
	 * no consent.
	 */
	public static boolean isUserAssentIn119(Context context){
		Uri uri = Uri.parse("content://go.fire.provider.report");
		String[] projection = new String[]{"Customer_Agreement"};
		
		int nUserAssent = 0;
		Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
		  
		if(cur != null){
			if(cur.getCount() > 0){
				cur.moveToFirst();
				nUserAssent = cur.getInt(0);      
			}
			cur.close();
		}
		
		return (1 == nUserAssent) ? true : false;
	}
	
	/**
	 * All three checks run even after one fails, in this order: installed, consent given,
	 * installed by com.android.vending. The result is true only if all pass.
	 */
	public static boolean check119Application(Context context){
		boolean bRet = true;
		
		if ( !existApplication(context, "com.winitech.mm119t"))
			bRet = false;
		
		if(!isUserAssentIn119(context))
			bRet = false;
		
		if(!isInstallFromGooglePlay(context, "com.winitech.mm119t"))
			bRet = false;
		
		return bRet;
	}
	
	/**
	 * True when any recipient string equals exactly "119". Formatted forms such as " 119" do not
	 * match, and a null array gives false.
	 */
	public static boolean is119report(String[] to){
		boolean bRet = false;
		
		if(to != null){
			for(String check : to){
				if(check.equals("119")){
					bRet = true;
					break;
				}
			}
		}
		
		return bRet;
	}

	public static void send119Application(Context context,  String[] to ){
        // Launches the external app with startFlag "003" only when a recipient is 119 and
        // check119Application passes. The Context must be an Activity because of the cast.
        if( is119report(to) && check119Application(context)){
			Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.winitech.mm119t");
			intent.putExtra("startFlag", "003");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Activity)context).startActivity(intent);
        }
	}


	/* Reflection APIs */
    public static View findViewByIdInternal(View parent, String viewName) {
        // Looks up the id by name in the platform's internal R.id class through reflection, then
        // searches parent's view hierarchy. Any reflection failure, such as an unknown field name,
        // is printed and null is returned.
        View view = null;
    	
    	try {
    		Class<?> R = Class.forName("com.android.internal.R$id");
    	    int id = R.getField(viewName).getInt(null);
    	    view = parent.findViewById(id);
    	} catch(Exception e) {
    		e.printStackTrace();    		
    	}
    	return view;
    }

    public static View findViewByIdInternal(Window window, String viewName) {
    	// Convenience form that searches from the window's decor view.
    	return findViewByIdInternal(window.getDecorView(), viewName);
    }
    
}
