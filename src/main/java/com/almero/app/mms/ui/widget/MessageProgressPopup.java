/*
 * Static helpers that build and show a modal ProgressDialog and hand it back to the caller, who
 * owns dismissing it. A sub-type code picks a pair of title and message strings. Every overload
 * ends in the five-argument variant, which sets up cancelation and calls show. The private
 * constructor keeps the class from being instantiated.
 */
package com.almero.app.mms.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.almero.app.mms.R;

public class MessageProgressPopup {
    private static String TAG = "MessageProgessPopup";

    public static final int POPUP_TYPE_LOADING = 1;
    public static final int POPUP_TYPE_SAVING = 2;

    /**
     * Codes are grouped as 11-17 and 21-26. Only codes with a case in showProgressPopup(Context,
     * int) get their own title and message.
     */
    public static final int SUB_TYPE_SORTING = 11;
    public static final int SUB_TYPE_SEARCHING = 12;
    public static final int SUB_TYPE_LOADING_MESSAGE = 13;
    public static final int SUB_TYPE_REGISTER_SAPM = 14;
    public static final int SUB_TYPE_SEND = 15;
    public static final int SUB_TYPE_LOCATION = 16;
    public static final int SUB_TYPE_MAKE_MESSAGE_LIST = 17;

    public static final int SUB_TYPE_DELETE = 21;
    public static final int SUB_TYPE_MOVE = 22;
    public static final int SUB_TYPE_COPY = 23;
    public static final int SUB_TYPE_RESTORE = 24;
    public static final int SUB_TYPE_SPAM_ADD = 25;
    public static final int SUB_TYPE_DELETE_FILE = 26;

    private MessageProgressPopup() {

    }

    /**
     * Maps a sub-type to a pair of title and message strings. Codes with no case, such as
     * SUB_TYPE_LOCATION, fall through to default and still produce a dialog, with no title or
     * message.
     */
    public static ProgressDialog showProgressPopup(Context context, int subTye) {
        ProgressDialog returnDialog = null;
        switch (subTye) {
        case SUB_TYPE_SORTING:
            returnDialog = showProgressPopup(context, context.getString(R.string.str_sort), context
                    .getString(R.string.str_sorting_message));
            break;

        case SUB_TYPE_SEARCHING:
            returnDialog = showProgressPopup(context, context.getString(R.string.str_search_msg), context
                    .getString(R.string.str_searching_messages));
            break;

        case SUB_TYPE_REGISTER_SAPM:
            returnDialog = showProgressPopup(context, context.getString(R.string.str_register_spam_msg), context
                    .getString(R.string.str_registering_spam_message));
            break;

        case SUB_TYPE_SEND:
            returnDialog = showProgressPopup(context, context.getString(R.string.str_send), context
                    .getString(R.string.str_sending_message));
            break;

        case SUB_TYPE_MAKE_MESSAGE_LIST:
            returnDialog = showProgressPopup(context, context.getString(R.string.str_make_list), context
                    .getString(R.string.str_making_message_list));
            break;

        case SUB_TYPE_LOADING_MESSAGE:
            returnDialog = showProgressPopup(context, context.getString(R.string.str_open), context
                    .getString(R.string.str_opening));
            break;

        case SUB_TYPE_DELETE:
            returnDialog = showProgressPopup(context, context.getString(R.string.str_delete), context
                    .getString(R.string.str_deleting_message));
            break;
        case SUB_TYPE_MOVE:
            returnDialog = showProgressPopup(context, context.getString(R.string.str_move), context
                    .getString(R.string.str_moving_message));
            break;
        case SUB_TYPE_COPY:
            returnDialog = showProgressPopup(context, context.getString(R.string.str_copy), context
                    .getString(R.string.str_copying_message));
            break;

        case SUB_TYPE_RESTORE:
            returnDialog = showProgressPopup(context, context.getString(R.string.str_restore), context
                    .getString(R.string.str_restoring_message));
            break;
        case SUB_TYPE_SPAM_ADD:
            // Spam-number registration reuses the generic save title.
            returnDialog = showProgressPopup(context, context.getString(R.string.str_save), context
                    .getString(R.string.str_registering_spam_num));
            break;
        case SUB_TYPE_DELETE_FILE:
            // Shares the delete title with SUB_TYPE_DELETE but uses a record-file message.
            returnDialog = showProgressPopup(context, context.getString(R.string.str_delete), context
                    .getString(R.string.str_delete_record_file));
            break;

        default:
            break;

        }

        // returnDialog is null only in the default case, so that case takes the fallback with a
        // null title and message.
        if (returnDialog != null) {
            return returnDialog;
        } else
            return MessageProgressPopup.showProgressPopup(context, null, null);
    }

    /**
     * cancelable controls both the back key and touching outside the dialog. show needs a context
     * that can host a window, such as an Activity.
     */
    public static ProgressDialog showProgressPopup(Context context, String title, String message, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog mPopupLoading = new ProgressDialog(context);
        // An icon id of 0 leaves the dialog with no icon.
        mPopupLoading.setIcon(0);
        mPopupLoading.setTitle(title);
        // The message is set only when it is non-null, while the title is set even when it is
        // null.
        if (message != null) {
            mPopupLoading.setMessage(message);
        }
        mPopupLoading.setCancelable(cancelable);
        mPopupLoading.setCanceledOnTouchOutside(cancelable);
        mPopupLoading.show();
        return mPopupLoading;
    }

    public static ProgressDialog showProgressPopup(Context context, String title, String message) {
        // Convenience form that is not cancelable and has no cancel listener.
        return MessageProgressPopup.showProgressPopup(context, title, message, false, null);
    }

    /**
     * Resolves both string ids at once; the dialog is not cancelable.
     */
    public static ProgressDialog showProgressPopup(Context context, int titleId, int msgId) {
        return showProgressPopup(context, context.getString(titleId), context.getString(msgId), false, null);
    }

}
