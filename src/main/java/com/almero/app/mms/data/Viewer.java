/*
 * Opens message viewer screens and steps between messages. nextViewer and prevViewer pick a
 * launcher from the ViewerData's type. Each launcher builds an intent carrying the ViewerData
 * under VIEWER_DATA, starts it, and applies a slide animation when stepping. RequestNextViewer and
 * RequestPrevViewer first move the MessageList position and launch the neighbouring item only for
 * the conversation, search and spam-report locations. Apart from openSlideshowActivity, starting
 * or finishing a screen casts the context to Activity, so callers must pass an Activity. When no
 * activity is found, the error is logged and the launcher returns false.
 */
package com.almero.app.mms.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.TelephonyExtend;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.ChattingList;
import com.almero.app.mms.ui.SlideshowActivity;
import com.almero.app.mms.ui.viewer.DetailedMessageViewer;
import com.almero.app.mms.util.Log;

public class Viewer {
    private final static String TAG = "Viewer";
    
    /**
     * Intent extra key under which the ViewerData travels to the launched viewer; the slideshow
     * launch does not set it.
     */
    public final static String VIEWER_DATA = "viewer_data";
    
    /**
     * Animation direction. NONE skips overridePendingTransition, NEXT uses the push_left
     * animations and PREV uses the push_right ones.
     */
    private final static int VIEW_ANIM_NONE   = 0;
    private final static int VIEW_ANIM_NEXT   = 1;
    private final static int VIEW_ANIM_PREV   = 2;
    
    /**
     * Means a plain startActivity; any other value is passed as the request code to
     * startActivityForResult.
     */
    private final static int NONE_REQUEST = -1;
    
    public Viewer() {}
    
    /**
     * Always returns true, whatever nextViewer reports.
     */
    public static Boolean Create(Context context, ViewerData info) {
        nextViewer(context, info, NONE_REQUEST, VIEW_ANIM_NONE, false);
        return true;
    }

    /**
     * request is passed on as a result request code; slideview matters only for the MMS preview
     * type.
     */
    public static Boolean Create(Context context, ViewerData info, int request, boolean slideview) {
        nextViewer(context, info, request, VIEW_ANIM_NONE, slideview);
        return true;
    }

    /**
     * An unrecognised viewer type matches no case and returns false. For MMS preview with
     * slideview set, the slideshow is opened and true is reported without a check, and request is
     * not used.
     */
    public static Boolean nextViewer(Context context, ViewerData info, int request, int direction, boolean slideview) {
        Boolean result = false;
        
        switch (info.getViewerType()) {
            case ViewerData.VIEWER_TYPE_SMS:
            case ViewerData.VIEWER_TYPE_MMS:
            case ViewerData.VIEWER_TYPE_PULL:
            case ViewerData.VIEWER_TYPE_USIM:
                result = openSingleViewer(context, info, direction, request);
                break;
            case ViewerData.VIEWER_TYPE_CHATTING:
            case ViewerData.VIEWER_TYPE_SPAMREPORT:
                result = openChatViewer(context, info, direction);
                break;
            case ViewerData.VIEWER_TYPE_SMS_PREVIEW:
                result = openPreviewViewer(context, info, direction, request);
                break;
            case ViewerData.VIEWER_TYPE_MMS_PREVIEW:
                if(slideview) {
                    openSlideshowActivity(context, info.getId());
                    result = true;
                } else {
                    result = openPreviewViewer(context, info, direction, request);
                }

                break;
        }
        
        return result;
    }
    
    /**
     * Always animates backwards. Unlike nextViewer, it sends both preview types to the single
     * viewer and never asks for a result.
     */
    public static Boolean prevViewer(Context context, ViewerData info) {
        Boolean result = false;
        
        switch (info.getViewerType()) {
            case ViewerData.VIEWER_TYPE_CHATTING: 
            case ViewerData.VIEWER_TYPE_SPAMREPORT:
                result = openChatViewer(context, info, VIEW_ANIM_PREV);
                break;
            case ViewerData.VIEWER_TYPE_SMS:
            case ViewerData.VIEWER_TYPE_MMS:
            case ViewerData.VIEWER_TYPE_PULL:
            case ViewerData.VIEWER_TYPE_USIM:
            case ViewerData.VIEWER_TYPE_SMS_PREVIEW:
            case ViewerData.VIEWER_TYPE_MMS_PREVIEW:
                result = openSingleViewer(context, info, VIEW_ANIM_PREV, NONE_REQUEST);
                break;
        }
        
        return result;
    }
    
    /**
     * Defaults closeForm to true, so the current screen is finished before the next one opens.
     */
    public static int RequestNextViewer(Context context, MessageList info) {
        return RequestNextViewer(context, info, true);
    }
    
    // Result codes are the ones returned by MessageList position moves
    public static int RequestNextViewer(Context context, MessageList list, boolean closeForm) {
        // Starts as RESULT_MOVE_OK, so a null context or list returns OK without moving anything.
        int result = MessageList.RESULT_MOVE_OK;
    
        if((context == null) || (list == null)) return result;
        
        // A missing or empty list returns RESULT_MOVE_FAIL without touching the position.
        if(list.isExistList()) {
            if(list.size() > 0) {
                // Listed non-OK codes are passed back unchanged; any other code becomes
                // RESULT_MOVE_FAIL.
                result = list.moveNextPosition();
                switch(result) {
                    case MessageList.RESULT_MOVE_OK:  // Next view
                        // The position moves in every location, but a viewer opens only for these
                        // three. closeForm finishes the current Activity first, and the next
                        // viewer is launched with the NEXT animation, no result request and
                        // slideview off.
                        if( (list.getLocation() == MessageList.LOC_CONVERSATION_LIST)
                                || (list.getLocation() == MessageList.LOC_SEARCH_LIST)
                                || (list.getLocation() == MessageList.LOC_SPAMREPORT_LIST)) {
                                if(closeForm) ((Activity)context).finish();
                                Viewer.nextViewer(context, list.getViewerData(), NONE_REQUEST, VIEW_ANIM_NEXT, false);
                        }
                        break;
                    case MessageList.RESULT_MOVE_FAIL:
                    case MessageList.RESULT_UPDATE_LIST:
                    case MessageList.RESULT_FAIL_UPDATE_LIST:
                    case MessageList.RESULT_NO_MESSAGE:
                       break;
                    default:
                       result = MessageList.RESULT_MOVE_FAIL;
                       break;
                }
            } else result = MessageList.RESULT_MOVE_FAIL;
            
        } else result = MessageList.RESULT_MOVE_FAIL;
        
        return result;
    }
    
    public static int RequestPrevViewer(Context context, MessageList info) {
        return RequestPrevViewer(context, info, true);
    }
    
    /**
     * Mirror of RequestNextViewer: it uses movePrevPosition and prevViewer, with the same null,
     * empty-list and result-code handling.
     */
    public static int RequestPrevViewer(Context context, MessageList list, boolean closeForm) {
        int result = MessageList.RESULT_MOVE_OK;
    
        if((context == null) || (list == null)) return result;
        
        if(list.isExistList()) {
            if(list.size() > 0) {
                result = list.movePrevPosition();
                switch(result) {
                    case MessageList.RESULT_MOVE_OK:  // Previous view
                        if( (list.getLocation() == MessageList.LOC_CONVERSATION_LIST)
                                || (list.getLocation() == MessageList.LOC_SEARCH_LIST)
                                || (list.getLocation() == MessageList.LOC_SPAMREPORT_LIST)) {
                                if(closeForm) ((Activity)context).finish();
                                Viewer.prevViewer(context, list.getViewerData());
                        }
                        break;
                    case MessageList.RESULT_MOVE_FAIL:
                    case MessageList.RESULT_UPDATE_LIST:
                    case MessageList.RESULT_FAIL_UPDATE_LIST:
                    case MessageList.RESULT_NO_MESSAGE:
                       break;
                    default:
                       result = MessageList.RESULT_MOVE_FAIL;
                       break;
                }
            } else result = MessageList.RESULT_MOVE_FAIL;
        } else result = MessageList.RESULT_MOVE_FAIL;
        
        return result;
    }
    
    /**
     * A null context returns before either step. Otherwise the screen is finished and then the
     * list state is cleared: a null list destroys all MessageList state, and any other list
     * removes only the entry at that list's location.
     */
    public static void RequestCloseViewer(Context context, MessageList list) {
        if(context == null) {
            return;
        }

        ((Activity)context).finish();
        if(list == null){
            MessageList.destroy();
        } else {
            MessageList.remove(list.getLocation());
        }
    }

    /**
     * Finishes the screen only; MessageList state is left as it is.
     */
    public static void RequestCloseViewer(Context context) {
        if(context == null) return;
        ((Activity)context).finish();
    }
    
    // open slideshow
    public static void openSlideshowActivity(Context context, long msgId) {
        // Addresses the message by id in the temporary MMS table, and marks the launch as a slide
        // preview through the slideshow_type extra.
        Uri msgUri = ContentUris.withAppendedId(TelephonyExtend.MmsExtend.Temp.CONTENT_URI, msgId);
        Intent intent = new Intent (context, SlideshowActivity.class);
        intent.putExtra("slideshow_type", "slide_preview");
        intent.setData(msgUri);
        context.startActivity(intent);
    }
    
    /**
     * Launches DetailedMessageViewer. The first animation of each pair is passed as the enter
     * animation. The transition is overridden only after the start call succeeds, because an
     * ActivityNotFoundException jumps past it and returns false.
     */
    private static boolean openViewer(Context context, ViewerData info, int direction, int request) {
        int outAnim = 0, nextAnim = 0;
        if(direction == VIEW_ANIM_NEXT) {
            outAnim = R.anim.push_left_in; 
            nextAnim = R.anim.push_left_out;
        } else if(direction == VIEW_ANIM_PREV) {
            outAnim = R.anim.push_right_in; 
            nextAnim = R.anim.push_right_out;
        }
        
        Intent intent = new Intent(context, DetailedMessageViewer.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(VIEWER_DATA, info);
        try {
            if(request == NONE_REQUEST) ((Activity)context).startActivity(intent);
            else ((Activity)context).startActivityForResult(intent, request);
            
            if(direction != VIEW_ANIM_NONE) 
                ((Activity)context).overridePendingTransition(outAnim, nextAnim);
        } catch(ActivityNotFoundException exception) {
            Log.e(TAG, exception.getMessage());
            return false;
        }
        
        return true;
    }
    
    private static boolean openChatViewer(Context context, ViewerData info, int direction) {
        int outAnim = 0, nextAnim = 0;
        if(direction == VIEW_ANIM_NEXT) {
            outAnim = R.anim.push_left_in; 
            nextAnim = R.anim.push_left_out;
        } else if(direction == VIEW_ANIM_PREV) {
            outAnim = R.anim.push_right_in; 
            nextAnim = R.anim.push_right_out;
        }

        Intent intent = new Intent(context, ChattingList.class);

        // info.getId() is unboxed here, so a ViewerData without an id throws NullPointerException
        // before anything launches.
        intent.setData(Conversation.getUri(info.getId().longValue()));

        intent.putExtra(VIEWER_DATA, info);
        
        // Takes no request code, so this path always uses plain startActivity.
        try {
            ((Activity)context).startActivity(intent);
            if(direction != VIEW_ANIM_NONE)  {
                ((Activity)context).overridePendingTransition(outAnim, nextAnim);
                // Only animated launches, when stepping between items, send this broadcast, and
                // only after the new screen has started; a plain open sends nothing.
                Intent i = new Intent("com.almero.app.mms.FINISH_CHATTING_FRAGMENT_ACTION");
                context.sendBroadcast(i);
            }
            return true;
        } catch(ActivityNotFoundException exception) {
            Log.e(TAG, exception.getMessage());
            return false;
        }
    }
    
    /**
     * Same launch as openSingleViewer except that view_type is preview.
     */
    private static boolean openPreviewViewer(Context context, ViewerData info, int direction, int request) {
        int outAnim = 0, nextAnim = 0;
        if(direction == VIEW_ANIM_NEXT) {
            outAnim = R.anim.push_left_in; 
            nextAnim = R.anim.push_left_out;
        } else if(direction == VIEW_ANIM_PREV) {
            outAnim = R.anim.push_right_in; 
            nextAnim = R.anim.push_right_out;
        }
        
        Intent intent = new Intent(context, ChattingList.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(VIEWER_DATA, info);
        intent.putExtra("view_type", "preview");
        try {
            if(request == NONE_REQUEST) ((Activity)context).startActivity(intent);
            else ((Activity)context).startActivityForResult(intent, request);
            if(direction != VIEW_ANIM_NONE) ((Activity)context).overridePendingTransition(outAnim, nextAnim);
            return true;
        } catch(ActivityNotFoundException exception) {
            Log.e(TAG, exception.getMessage());
            return false;
        }
    }
    
    /**
     * Opens ChattingList with view_type single. It serves the SMS, MMS, pull and USIM types, and
     * every type reached through prevViewer.
     */
    private static boolean openSingleViewer(Context context, ViewerData info, int direction, int request) {
        int outAnim = 0, nextAnim = 0;
        if(direction == VIEW_ANIM_NEXT) {
            outAnim = R.anim.push_left_in; 
            nextAnim = R.anim.push_left_out;
        } else if(direction == VIEW_ANIM_PREV) {
            outAnim = R.anim.push_right_in; 
            nextAnim = R.anim.push_right_out;
        }
        
        Intent intent = new Intent(context, ChattingList.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(VIEWER_DATA, info);
        intent.putExtra("view_type", "single");
        try {
            if(request == NONE_REQUEST) ((Activity)context).startActivity(intent);
            else ((Activity)context).startActivityForResult(intent, request);
            if(direction != VIEW_ANIM_NONE) ((Activity)context).overridePendingTransition(outAnim, nextAnim);
            return true;
        } catch(ActivityNotFoundException exception) {
            Log.e(TAG, exception.getMessage());
            return false;
        }
    }

    /**
     * Public intent extra key and action strings declared by this class.
     */
    public final static String KT_MSG_INTENT_RECEIVE_PULL_URI = "receive_msg_uri";
    public final static String KT_MSG_ACTION_RETURN_FROM_PREVIEW = "kt.almero.message.mms.preview";
    public final static String KT_MSG_ACTION_RECEIVE_PULL = "kt.almero.message.mms.receive.pull";
    public final static String KT_MSG_ACTION_FINISH = "kt.almero.message.mms.finish";
}
