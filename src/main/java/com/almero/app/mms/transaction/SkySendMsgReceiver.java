/*
 * Handles broadcasts that send a message, save a draft, mark messages read, refresh the unread
 * indicator or save an image attachment to external storage. onReceive picks a branch by action.
 * The send, draft, read and save branches each run on a new thread, while the read-changed branch
 * sleeps on the calling thread first. Short plain text becomes an outbox SMS row handed to a
 * sender service; anything else becomes an MMS PDU (SMIL, text and at most three media parts)
 * persisted to the draft box and then sent. mTempMessageId links resized image parts to one
 * message build until removeTempPart clears it, and save results appear as toasts posted through
 * mHandler.
 */
package com.almero.app.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Telephony;
import android.text.TextUtils;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendReq;
import com.almero.app.mms.FileExistException;
import com.almero.app.mms.MemoryException;
import com.almero.app.mms.R;
import com.almero.app.mms.ResolutionException;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.config.SystemHelpers;
import com.almero.app.mms.data.SmsPersister;
import com.almero.app.mms.dom.smil.parser.SmilXmlSerializer;
import com.almero.app.mms.model.ContentRestriction;
import com.almero.app.mms.model.ContentRestrictionFactory;
import com.almero.app.mms.model.ImageModel;
import com.almero.app.mms.model.MediaModel;
import com.almero.app.mms.model.RegionModel;
import com.almero.app.mms.model.SlideModel;
import com.almero.app.mms.model.SlideshowModel;
import com.almero.app.mms.model.SmilHelper;
import com.almero.app.mms.model.TextModel;
import com.almero.app.mms.ui.mmsedit.AttachSupportedContent;
import com.almero.app.mms.util.AddressUtils;
import com.almero.app.mms.util.ContentBoxPersister;
import com.almero.app.mms.util.EditAttachUtil;
import com.almero.app.mms.util.EditUtil;
import com.almero.app.mms.util.EmotionEngine;
import com.almero.app.mms.util.ImageUtil;
import com.almero.app.mms.util.IncomingResponse;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MessageRecycler;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.smil.SMILDocument;

public class SkySendMsgReceiver extends BroadcastReceiver {
	
	private static final String TAG = "SkySendMsgReceiver";

    /**
     * Prefixes matched against a read URI's authority in readMsg to choose the SMS or MMS
     * read-confirm path.
     */
    private final String _STR_MMS = "mms";
    private final String _STR_SMS = "sms";
	
	public static final String SEND_ACTION = "com.almero.app.mms.SEND_MESSAGE_ACTION";
	public static final String DRAFT_ACTION = "com.almero.app.mms.DRAFT_MESSAGE_ACTION";
    public static final String READ_ACTION = "com.almero.app.mms.READ_MESSAGE_ACTION";
    public static final String READ_CHANGED_ACTION = "android.provider.Telephony.Threads.action.READ_CHANGED";
    public static final String SAVE_ATTACH_FILE_ACTION = "com.almero.app.mms.SAVE_ATTACH_FILE_ACTION";

	private long mTempMessageId = 0;
    /**
     * Created when the receiver is constructed, so it is bound to the looper of that thread;
     * doShowResult uses it to get toasts off the worker thread.
     */
    private Handler mHandler = new Handler();

	/**
	 * Actions that match none of the constants are ignored. Every branch except
	 * READ_CHANGED_ACTION returns at once and does its work on a thread it starts itself.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		String action = intent.getAction();

		if(action == null || intent == null)
		    return;
		if (action.equals(SEND_ACTION)) {
			sendMsg(context, intent);
        } else if (action.equals(DRAFT_ACTION)) {
            draftMsg(context, intent);
        } else if (action.equals(READ_ACTION)) {
            readMsg(context, intent);
        } else if (action.equals(READ_CHANGED_ACTION)) {
            // wait a moment before updating the new message indicator
            try {
                // The pause blocks the thread that delivered the broadcast for one second before
                // the indicator refresh; an interrupt only logs and then carries on to the
                // refresh.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "Unexpected InterruptedException.", e);
            }
            MessagingNotification.nonBlockingUpdateNewMessageIndicator(context, false, false);
        } else if (action.equals(SAVE_ATTACH_FILE_ACTION)) {
            saveAttachFile(context, intent);
		}
	}
	
	/**
	 * The SMS or MMS choice is made inside the worker thread. A text-only intent that fits the SMS
	 * byte limit goes to sendSMS, and every other intent takes the MMS path.
	 */
	private void sendMsg(final Context context, final Intent intent) {
		Runnable r = new Runnable() {
			
			public void run() {
				if (isSmsText(intent)) {
					Log.e(TAG, "send SMS");
					sendSMS(context, intent);
				} else {
					Log.e(TAG, "send MMS");
					sendMMS(context, intent);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();		
	}
	
    /**
     * Uses the same SMS or MMS test as sendMsg, so a draft is stored in the same box its sent form
     * would use.
     */
    private void draftMsg(final Context context, final Intent intent) {
        Runnable r = new Runnable() {

            public void run() {
                if (isSmsText(intent)) {
                    draftSMS(context, intent);
                } else {
                    draftMMS(context, intent);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Each URI in the "rUris" extra is first marked read and seen. SMS URIs then get a read
     * confirm only on KT vendor builds, while MMS URIs always go through readConfirmMMS. The
     * new-message indicator is refreshed once after the whole list has been processed.
     */
    private void readMsg(final Context context, final Intent intent) {
        Runnable r = new Runnable() {

            public void run() {
                String deCodedData = Uri.decode(intent.getDataString());
                String[] rUris = intent.getStringArrayExtra("rUris");
                
                for (String rUriString : rUris) {
                    Uri rUri = Uri.parse(rUriString);
                    procRead(context, rUri);

                    if (rUri.getAuthority().startsWith(_STR_SMS)) {
                        // for KT Vendor
                        if (FeatureConfig.isKTVendor()) {
                            readConfirmSMS(context, rUri);
                        }
                    } else if (rUri.getAuthority().startsWith(_STR_MMS)) {
                        readConfirmMMS(context, rUri);
                    }
                }
                // update
                MessagingNotification.nonBlockingUpdateNewMessageIndicator(context, false, false);
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Returns true only when there is no subject, no "file" extra, the body's byte count is within
     * MmsConfig.getMaxSmsByte() and StringUtils.suportEuckrInLGU accepts the body. For example, an
     * intent with any subject is always sent as MMS, however short its body is.
     */
    private boolean isSmsText(Intent intent) {
        boolean bIsSmsText = false;
        String pRecName = intent.getStringExtra("subject");

        if (TextUtils.isEmpty(pRecName) && !intent.hasExtra("file")) {
            String msg_body = intent.getStringExtra("msg_body");

            int iMsgByte = 0;
            iMsgByte = calurateSmsLength(msg_body);
            if (iMsgByte <= MmsConfig.getMaxSmsByte()) {
                if (StringUtils.suportEuckrInLGU(msg_body)) {
                    bIsSmsText = true;
                }
            }
        }
        return bIsSmsText;
    }

    /**
     * Empty or null text counts as 0 bytes. Otherwise MmsConfig chooses between the KSC5601 byte
     * count and the SMS byte count, and the latter is given the GSM7-140 flag.
     */
    private int calurateSmsLength (String strMsg) {

        if(TextUtils.isEmpty(strMsg))
            return 0;
        
        int textLength = 0;
        
        if (MmsConfig.isXEditTextSmsLimitKSC5601()) {
            textLength = StringUtils.getByteLength(strMsg, true);
        } else {
            textLength = StringUtils.getSmsByteLength(strMsg, MmsConfig.isXEditTextSmsGsm7Limit140());
        }
        return textLength;
    }
	
	/**
	 * The data string is decoded, and every "msgto:" is removed to leave the ';'-separated
	 * recipients. The message is written to the outbox first, and only when that insert returns a
	 * URI are the recycler and the sender service started. If the insert returns null, nothing is
	 * sent.
	 */
	private void sendSMS(Context context, Intent intent) {
		if(intent != null) {
			String deCodedData = Uri.decode(intent.getDataString());
			
			if(!TextUtils.isEmpty(deCodedData)) {
				String msgto = deCodedData.replace("msgto:", "");
				
			    String[] mDest = getDestMember(msgto);
		        String[] mSendResult = SmsPersister.initSentResult(mDest);
		        
		        String mFrom = SystemHelpers.getPhoneNumber();
		        
		        final Uri mUri = SmsPersister.insert(context, Telephony.Sms.MESSAGE_TYPE_OUTBOX, mFrom, mDest, mSendResult, intent.getStringExtra("msg_body"), 0, 0);
		        if (mUri != null) {
		        	  new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs on its own thread so the recycler does not delay starting the
							// sender service.
							MessageRecycler.startRecycler(context, mUri);
							
						}
					}).start();

                    // Both branches pass the same URI and extras; only the service class differs,
                    // and LG models get SmsSenderServiceforLGT.
                    if (FeatureConfig.isLGModel()) {
                        Intent mSenderServiceIntent = new Intent(context, SmsSenderServiceforLGT.class);
                        mSenderServiceIntent.setData(mUri);

                        mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM, mFrom);
                        mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, mDest);
                        mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_OPTION, 0);
                        mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_SEND_RESULT, mSendResult);

                        context.startService(mSenderServiceIntent);
                    } else {
                        Intent mSenderServiceIntent = new Intent(context, SmsSenderService.class);
                        mSenderServiceIntent.setData(mUri);

                        mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_FROM, mFrom);
                        mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_DESTS, mDest);
                        mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_OPTION, 0);
                        mSenderServiceIntent.putExtra(SmsSendConstants.SMS_SEND_EXTRA_SEND_RESULT, mSendResult);

                        context.startService(mSenderServiceIntent);
                    }
		        }
			}
		}	
	}
	
	/**
	 * Unlike sendSMS, the message is first persisted as an MMS draft. Sending is attempted only if
	 * that persist returned a URI.
	 */
	private void sendMMS(Context context, Intent intent) {
		if(intent != null) {
			String deCodedData = Uri.decode(intent.getDataString());
			if(!TextUtils.isEmpty(deCodedData)) {
				
				String msgto = deCodedData.replace("msgto:", "");
				String[] dest = getDestMember(msgto);
				
				String body = intent.getStringExtra("msg_body");
				String subject = intent.getStringExtra("subject");
				ArrayList<Uri> medias = intent.getParcelableArrayListExtra("file");
                
			    Uri mmsUri = makeMmsMessage (context, body, dest, subject, medias);
					if(mmsUri != null) {
	                    sendMmsMessageInDB (context, mmsUri, body, dest);
			        }
			}
		}	
	}
    
    /**
     * Splits on ';', drops empty entries and passes each remaining entry through
     * StringUtils.removeDesh. For example, "a;;b;" gives two entries. Returns null when no
     * non-empty entry remains, such as for ";;".
     */
    private String[] getDestMember(String dest) {
        
        String[] destination = null;
        String[] destArray = dest.split(";");
        
        if (destArray == null) 
            return destination;
        
        if(destArray.length != 0) {
          ArrayList<String> destList = new ArrayList<String>();
          for(String msg : destArray) {
              if (!TextUtils.isEmpty(msg))
                  destList.add(StringUtils.removeDesh(msg));
          }
          if(destList.size() != 0)
              destination = destList.toArray(new String[destList.size()]);
        }
        return destination;
    }
	
    /**
     * Builds a SendReq from the recipients, an optional one-line subject and a body made by
     * toPduBody, and persists it under the MMS draft URI. A failed persist is only printed and
     * yields null. removeTempPart runs in both cases, after the persister has copied the temporary
     * parts.
     */
    private Uri makeMmsMessage(Context context, String body, String[] to, String subject, ArrayList<Uri> medias) {
        SendReq req = new SendReq();
        
        if (to != null) {
            EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(to);
            if (encodedNumbers != null) {
                req.setTo(encodedNumbers);
            }   
        }
      
        if (!TextUtils.isEmpty(subject)) {
            // multi-line to 1-line replace.
            subject = subject.replace("\n", " ");
            subject = subject.trim();
            subject = StringUtils.getLimitString(subject, 40, false);
            if(!TextUtils.isEmpty(subject))
                req.setSubject(new EncodedStringValue(subject));
        }
        PduBody pb = toPduBody(context, body, medias);
        req.setBody(pb);
        
        Uri mmsUri = null;
        PduPersister persister = PduPersister.getPduPersister(context.getApplicationContext());
        try {
            
            mmsUri = persister.persist(req, Telephony.Mms.Draft.CONTENT_URI, true, false, null);
        } catch (MmsException e) {
            e.printStackTrace();
        }
        removeTempPart(context);
        
        return mmsUri;
    }
    
    /**
     * EditUtil.getThreadId returns 0 when no thread is found, and in that case the draft is left
     * unsent. The size passed to MmsMessageSender counts only the body's bytes in the platform
     * default charset; attachments are not counted.
     */
    private void sendMmsMessageInDB(Context context, Uri mmsUri, String body, String[] to) {
        long threadId = EditUtil.getThreadId(context, to);
        if (0 != threadId) {
            long messageSize = body == null ? 0 : body.getBytes().length;
            
            MessageSender sender = new MmsMessageSender(context, mmsUri, messageSize);
            try {
                sender.sendMessage(threadId);
            } catch (MmsException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Lays out slides and then the PDU parts. The text, if any, shares the first slide with the
     * first media item, and each further media item gets a slide of its own. For example, a body
     * with three images gives slide 1 = text + image 0, slide 2 = image 1 and slide 3 = image 2.
     * With no body and no media, a single empty slide is still added.
     */
    private PduBody toPduBody(Context context, String body, ArrayList<Uri> medias) {
        SlideshowModel slideShow = SlideshowModel.createNew(context);
        
        ArrayList<MediaModel> mediaList = makeMediaModel(context, medias, slideShow.getLayout().getTextRegion());
        TextModel textModel = null;
        
        SlideModel slide = new SlideModel (null);
        if (!TextUtils.isEmpty(body)) {
            textModel = new TextModel(context, "text/plain", "text_0.txt", CharacterSets.UTF_8, body.getBytes(), slideShow.getLayout().getTextRegion());
            
            slide.add(textModel);
        }
            
            if (mediaList != null) {
             
                for (int i = 0; i < mediaList.size(); i++ ) {
                    MediaModel mediaModel = mediaList.get(i);
                    
                    if (i > 0) {
                        // The slide being filled is added before a new one is started, so the last
                        // slide is added only after the loop.
                        slideShow.add(slide);
                        
                        slide = new SlideModel (null);
                    }
                    slide.add(mediaModel);
                }
            }
            slideShow.add(slide);
        
        // The SMIL is generated from the slides before the parts are created, so it refers to the
        // text as "text_0.txt" and to each media item by its model source.
        SMILDocument smil = SmilHelper.getDocument(slideShow);
        
        PduBody pb = new PduBody();
        
        if (textModel != null) {
            PduPart textPdu = new PduPart();
            textPdu.setCharset(textModel.getCharset());
            textPdu.setContentType(textModel.getContentType().getBytes());
            textPdu.setContentLocation(textModel.getSrc().getBytes());
            textPdu.setData(textModel.getText().getBytes());
            pb.addPart(textPdu);
        }
        
        if (mediaList != null) {
            
            for (int i = 0; i < mediaList.size(); i++) {
                PduPart mediaPdu = EditAttachUtil.makePduPart(mediaList.get(i));
                pb.addPart(mediaPdu);
            }
        }
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        SmilXmlSerializer.serialize(smil, out);
        
        PduPart smilPdu = new PduPart();
        smilPdu.setContentId("smil".getBytes());
        smilPdu.setContentLocation("smil.xml".getBytes());
        smilPdu.setContentType("application/smil".getBytes());
        smilPdu.setData(out.toByteArray());
        // Inserted at index 0 so the SMIL part comes before the text and media parts, which were
        // added earlier.
        pb.addPart(0, smilPdu);

        if (mediaList != null) {
            mediaList.clear();
        }
        return pb;
    }
    
    /**
     * Returns null for a null or empty list. Any exception while building one attachment skips
     * only that URI. The loop stops after three accepted items, or as soon as the running size
     * exceeds MmsConfig.getMaxMediaSize(), and the item that crossed the limit is not kept. For
     * example, with a limit of 300000 bytes and items of 200000 and 150000 bytes, only the first
     * is kept.
     */
    private ArrayList<MediaModel> makeMediaModel(Context context, ArrayList<Uri> medias, RegionModel regionModel) {

        if (medias == null || medias.size() == 0) {
            return null;
        }
        ArrayList<MediaModel> mediaList = new ArrayList<MediaModel>();
        
        int totalMediaSize = 0;
            for (Uri uri : medias) {
                MediaModel mediaModel = null;

                try {
                    mediaModel = getImageModelByResolution(context, uri, regionModel);
                    AttachSupportedContent.checkSupportedMedia(context, mediaModel);
                    EditAttachUtil.modifyFileName(1, mediaModel, mediaList);
                    // Every attachment is converted as EditUtil.MEDIA_IMAGE, and the shared
                    // temporary id ties the new part to this build.
                    mediaModel = EditAttachUtil.changeToPduPart(context, mediaModel, EditUtil.MEDIA_IMAGE, regionModel, getTempMessageId());
                } catch (Exception e) {
                    continue;
                }
                if (mediaModel != null) {
                    totalMediaSize += mediaModel.getMediaSize();
                    if (totalMediaSize > MmsConfig.getMaxMediaSize())
                        break;
                    mediaList.add(mediaModel);
                }
                if(mediaList.size() >= 3)
                    break;
            }
        
        EditAttachUtil.processHangulName(mediaList);

        return mediaList;
      
    }
    
    /**
     * Loads the URI as an ImageModel so that the resize rules below can be applied to it.
     */
    private ImageModel getImageModelByResolution(Context context, Uri uri, RegionModel regionModel) throws MmsException {
        ImageModel imageModel = new ImageModel(context, uri, regionModel);
        
        return getImageModelByResolution(context, imageModel, regionModel);
    }
    
    /**
     * Throws when the image has no positive size, which makes makeMediaModel skip that URI. A JPEG
     * that passes EditAttachUtil.isResizeJPEG is resized when it is over the media size limit or
     * has a nonzero EXIF orientation. It is also resized once if ContentRestriction rejects its
     * resolution. The resolution check uses the width and height read before any resize. A PNG
     * that passes EditAttachUtil.isResizePNG is always resized, and any other image is returned
     * unchanged.
     */
    private ImageModel getImageModelByResolution(Context context, ImageModel imageModel, RegionModel regionModel) throws MmsException {
        int width = imageModel.getWidth();
        int height = imageModel.getHeight();

        if (width <= 0 || height <= 0) {
            throw new MmsException("fail to decode image");
        }
        if (EditAttachUtil.isResizeJPEG(imageModel)) {
            boolean doneResize = false;
            int type = ImageUtil.GetExifOrientation(EditAttachUtil.findFilePath(context, imageModel.getUri()));
            
            if (imageModel.getMediaSize() > MmsConfig.getMaxMediaSize() || type != 0) {
                imageModel = getResizedModel(context, imageModel, regionModel);
                doneResize = true;
            }
            try {
                ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
                cr.checkResolution(width, height);
            } catch (ResolutionException e) {
                // Stops a second resize when the size or orientation step has already produced a
                // resized model.
                if (!doneResize) {
                    imageModel = getResizedModel(context, imageModel, regionModel);
                }
            }
        } else if(EditAttachUtil.isResizePNG(imageModel)) {
            imageModel = getResizedModel(context, imageModel, regionModel);
        }
        return imageModel;
    }
    
    /**
     * The resized copy is stored under the current temporary message id. A null URI becomes an
     * MmsException, so the caller skips that attachment.
     */
    private ImageModel getResizedModel(Context context, ImageModel imageModel, RegionModel regionModel) throws MmsException {
        Uri resizedUri = EditAttachUtil.getResizedUri(context, imageModel.getUri(), imageModel, getTempMessageId());
        if (resizedUri == null)
            throw new MmsException("resize fail");
        ImageModel resizedImage = new ImageModel(context, resizedUri, regionModel);
        
        return resizedImage;
    }

    /**
     * The first call of a build fixes the id, and later calls return that same value until
     * removeTempPart resets it to 0.
     */
    private long getTempMessageId() {
        if (0 == mTempMessageId)
            mTempMessageId = System.currentTimeMillis();
        
        return mTempMessageId;
    }
    
    private void removeTempPart(Context context) {
        if (mTempMessageId != 0) {
            Uri partUri = Uri.parse("content://mms/" + mTempMessageId + "/part");
            if (SqliteWrapper.delete(context, context.getContentResolver(), partUri, null, null) > 0) {
            }
            mTempMessageId = 0;
        }
    }
    
    /**
     * Stores the draft as one SMS row whose address is the whole recipient string after "msgto:"
     * is removed, without splitting on ';'. The emotion value is 0 unless EmotionEngine parses the
     * body and reports one.
     */
    private void draftSMS(Context context, Intent intent) {
        if(intent != null) {
            String deCodedData = Uri.decode(intent.getDataString());
            if(!TextUtils.isEmpty(deCodedData)) {
                String msgto = deCodedData.replace("msgto:", "");
                String body = intent.getStringExtra("msg_body");

                ContentValues values = new ContentValues();
                values.put("body", body);
                values.put("type", 2);
                values.put("read", false);
                values.put("date", System.currentTimeMillis());
                values.put("x_extra_boxtype", 110);
                values.put("address", msgto);
                
                int emotion = 0;

                if (!TextUtils.isEmpty(body)) {
                    EmotionEngine ee = new EmotionEngine(body);
                    if (ee.parse()) {
                        emotion = ee.getEmotion();
                    }
                }
                values.put("x_emotion", emotion);

                SqliteWrapper.insert(
                    context, 
                    context.getContentResolver(), 
                    Telephony.Sms.CONTENT_URI, 
                    values);                          
            }
        }   
    }
    
    /**
     * Recipients come from a plain ';' split, so empty entries are kept. makeMmsMessage persists
     * to the draft box, and the returned URI is not used further.
     */
    private void draftMMS(Context context, Intent intent) {
        if(intent != null) {
            String deCodedData = Uri.decode(intent.getDataString());
            if(!TextUtils.isEmpty(deCodedData)) {
                
                String msgto = deCodedData.replace("msgto:", "");

                String[] dest = msgto.split(";");
                String body = intent.getStringExtra("msg_body");
                String subject = intent.getStringExtra("subject");
                ArrayList<Uri> medias = intent.getParcelableArrayListExtra("file");

                makeMmsMessage (context, body, dest, subject, medias);
            }
        }
    }

    /**
     * Sets both read and seen to 1 on the row at the given URI. Failures are printed and do not
     * stop the confirm steps that follow in readMsg.
     */
    private void procRead(Context context, Uri rUri) {
        ContentValues readContentValues = new ContentValues(2);
        readContentValues.put("read", 1);
        readContentValues.put("seen", 1);

        String selection = null;
        String[] selectionArgs = null;

        try {
            SqliteWrapper.update(context, context.getContentResolver(), rUri, readContentValues, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the first row has x_send_read_confirm = 1. It formats the body with
     * MsgboxUtil, queues it as a response keyed by protocol and x_tid, and clears the flag to 0
     * only when the queue accepts it, so a failed attempt can be retried on a later read. Any
     * exception is logged, and the cursor is closed in every case.
     */
    private void readConfirmSMS(Context context, Uri rUri) {
        Cursor smsCursor = null;
        final String PROJECTION_SMS[] = { "x_send_read_confirm", "body", "x_sub_msg_type",
                "protocol", "x_tid" };

        // Sends the read-confirm result to the IncomingResponse manager.
        smsCursor = SqliteWrapper.query(
                context, 
                context.getContentResolver(),
                rUri,
                PROJECTION_SMS,
                null, 
                null, 
                null);
        try {
            if (smsCursor != null && smsCursor.getCount() > 0) {
                smsCursor.moveToNext();
                int mSendReadConfirm = smsCursor.getInt(smsCursor
                        .getColumnIndex("x_send_read_confirm"));
                if (mSendReadConfirm == 1) {
                    String mBody = smsCursor.getString(smsCursor
                            .getColumnIndex("body"));

                    int mSubMsgType = smsCursor.getInt(smsCursor
                            .getColumnIndex("x_sub_msg_type"));
                    int mProtocol = smsCursor.getInt(smsCursor
                            .getColumnIndexOrThrow("protocol"));
                    int mReadConfirmId = smsCursor.getInt(smsCursor
                            .getColumnIndexOrThrow("x_tid"));

                    String mFormatedBody = null;
                    mFormatedBody = MsgboxUtil.getFormatedMessage(
                            context, rUri, mBody, mSubMsgType);
                    boolean result = IncomingResponse.getManager(context).addResponse(
                            mProtocol, mReadConfirmId, mFormatedBody);
                    // if sent succeed, delete info about sending read confirm
                    if (result) {
                        ContentValues values = new ContentValues();
                        values.put("x_send_read_confirm", 0);

                        SqliteWrapper.update(
                                context, 
                                context.getContentResolver(), 
                                rUri, 
                                values,
                                null, 
                                null);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (smsCursor != null)
                smsCursor.close();
        }
    }
    
    /**
     * A read report is sent only when the sender requested one (rr is VALUE_YES) and read_status
     * is not already READ. Storing READ afterwards ensures a second read of the same message sends
     * nothing. An empty cursor returns without sending, and the cursor is closed in every case.
     */
    private void readConfirmMMS(Context context, Uri rUri) {
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                                  rUri, new String[] {
                                    "m_id",
                                    "rr",
                                    "read_status" },
                                  null, null, null);
        if (c != null) {
            try {
                if ((c.getCount() == 0)) {
                    return;
                }

                c.moveToNext();
                String messageId = c.getString(0);
                int rr = c.getInt(1);
                int readStatus = c.getInt(2);

                if (rr != PduHeaders.VALUE_YES || readStatus == PduHeaders.READ_STATUS_READ) {
                    return;
                }

                String from = AddressUtils.getFrom(context, rUri);
                MmsMessageSender.sendReadRec(context, from, messageId,
                                PduHeaders.READ_STATUS_READ);

                // Update the db with report sent status
                ContentValues values = new ContentValues(1);
                values.put("read_status", PduHeaders.READ_STATUS_READ);
                SqliteWrapper.update(context, context.getContentResolver(), rUri,
                                values, null, null);
            } finally {
                c.close();
            }
        }
    }
    
    /**
     * An empty "file_uri" extra ends the thread with no toast. A part that is missing or not an
     * image shows the failure toast (-1). Otherwise the code returned by saveMedia is shown.
     */
    private void saveAttachFile(final Context context, final Intent intent) {
        Thread saveFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String attachUri = intent.getStringExtra("file_uri");
                if (!TextUtils.isEmpty(attachUri)) {
                    Uri partUri = Uri.parse(attachUri);
                    if (!existAttachedFile(context, partUri)) {
                        doShowResult(context, -1);
                    } else {
                        int ret = saveMedia(context, partUri);
                        doShowResult(context, ret);
                    }
                }
            }});
        saveFileThread.start();
    }
    
    /**
     * True only when the query returns a row whose "ct" starts with "image/", ignoring case. A
     * missing column, an empty type or a non-image type gives false.
     */
    private boolean existAttachedFile(final Context context, final Uri uri) {
        boolean result = false;

        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                uri, new String[] {"ct"}, null, null, null);
        if (cursor != null) {
            if ((cursor.getCount() == 0)) {
                cursor.close();
                return result;
            }
            cursor.moveToNext();
            result = true;
            try {
                if (cursor.moveToFirst()) {
                    String contentType = cursor.getString(
                            cursor.getColumnIndexOrThrow("ct"));
                    
                    if (TextUtils.isEmpty(contentType) || !contentType.toLowerCase().startsWith("image/")) {
                        result = false;
                    }
                }
            } catch (IllegalArgumentException e) {
                result = false;
            } finally {
                cursor.close();
            }
        }

        return result;
    }
    
    /**
     * Maps each outcome to a code for showResult: 4 when external storage is not mounted, 1 on
     * success, -1 when the persister returns false or throws IOException, 3 on MemoryException and
     * 5 on FileExistException.
     */
    private int saveMedia(final Context context, final Uri uri) {
        int ret = -1;

        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            ret = 4;
        } else {
            try {
                boolean result = ContentBoxPersister.getContentsBoxPersister(context).insertContentsToSdcard(uri);
                ret = result == true ? 1 : -1;
                
            } catch (MemoryException e) {
                ret = 3;
            } catch (FileExistException e) {
                ret = 5;
            } catch (IOException e) {
            }
        }

        return ret;
    }
    
    /**
     * Turns each result code into its toast; any code without a case shows nothing.
     */
    private void showResult(final Context context, final int ret) {
        switch(ret) {
        case 1:
            Toast.makeText(context, R.string.str_popup_msg_saved, Toast.LENGTH_SHORT).show();
            break;
        case -1:
            Toast.makeText(context, R.string.str_popup_msg_fail_to_save, Toast.LENGTH_SHORT).show();
            break;
        case 3:
            Toast.makeText(context, R.string.str_memory_full_indicator, Toast.LENGTH_SHORT).show();
            break;
        case 4:
            Toast.makeText(context, R.string.insert_sd_card, Toast.LENGTH_SHORT).show();
            break;
        case 5:
            Toast.makeText(context, R.string.str_popup_msg_fail_to_already_saved, Toast.LENGTH_SHORT).show();
            break;
        case 6:
            Toast.makeText(context, R.string.str_not_selected_file, Toast.LENGTH_SHORT).show();
            break;
        default: break;
        }
    }

    /**
     * Posts to mHandler because the caller is a worker thread, so the toast is shown on the
     * handler's looper thread instead.
     */
    private void doShowResult(final Context context, final int ret) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showResult(context, ret);
            }});
    }
}
