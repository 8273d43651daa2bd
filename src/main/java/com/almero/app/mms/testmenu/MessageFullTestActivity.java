package com.almero.app.mms.testmenu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.provider.spam.SpamField;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MsgboxUtil;

import java.util.ArrayList;

public class MessageFullTestActivity extends ListActivity {
    private String TAG = "MessageFullTestActivity";
    private Context context = null;

    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private int threadNum = 0;

    private static final int TOAST_TIME = 1000;

    public static final Uri CONTENT_URI_INBOX = Uri.parse("content://sms/inbox");
    public static final Uri CONTENT_URI_SENTBOX = Uri.parse("content://sms/sent");

    private static final int DIALOG_PROGRESS_BOX_FULL = 1;

    private static final int TEST_VOICEMSG = 1;

    private static final int MENU_CONVERSATION = 0;
    private static final int MENU_PERMBOX = 1;
    private static final int MENU_SPAMBOX = 2;
    private static final int MENU_SPAMNUM = 3;
    private static final int MENU_SPAMSTR = 4;
    private static final int MENU_VOICEMSG = 5;
    private static final int MENU_VIDEOMSG = 6;
    private static final int MENU_URLPUSHMSG = 7;
    private static final int MENU_THREAD = 8;
    private static final int MENU_THREAD_UNREAD = 9;
    private static final int MENU_THREAD_MMS = 10;
    private static final int MENU_THREAD_MMSSMS = 11;
    private static final int MENU_CALL_LOG = 12;

    private ProgressDialog mProgressDialog;
    private static int mVoiceNewCnt = 0, mvideoNewCnt = 0;
    private static int mVoiceTotalCnt = 0, mvideoTotalCnt = 0;
    private int mMode;

    private int mAvailcounts;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        setContentView(R.layout.testmenu_main);
        ArrayList<String> list = new ArrayList<String>();
        list.add("1. Conversation");
        list.add("2. Permbox[max 400]");
        list.add("3. Spambox[max 200]");
        list.add("4. Spam number[max 500]");
        list.add("5. Spam string[max 50]");
        list.add("6. Voice message");
        list.add("7. Video message");
        list.add("8. URL Push message");
        list.add("9. Thread Box");
        list.add("10. Thread Box(UnRead)");
        list.add("11. Thread Box(MMS)");
        list.add("12. Thread Box(MMS+SMS)");
        list.add("13. Call Log");

        ArrayAdapter<String> adt = new ArrayAdapter<String>(this,
        android.R.layout.simple_list_item_1, list);

        setListAdapter(adt);

        threadNum = getIntent().getIntExtra("threadNum", 0);

        Log.e(TAG, "threadNum : " + threadNum);

        if(threadNum != 0) {
            setAvailCounts(threadNum);
            setMode(MENU_THREAD_UNREAD);

            showDialog(DIALOG_PROGRESS_BOX_FULL);
            new MessageFullTestThread(handler, "").start();
        }

        setHeader();
    }

    private void setHeader() {
        NomalActionBar actionBar = new NomalActionBar(this, getActionBar());
        actionBar.setActionbar();
        actionBar.setTitle(getResources().getString(R.string.app_label));
    }

    final Handler handler = new Handler() {
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (position) {
            case MENU_CONVERSATION:
                setMode(MENU_CONVERSATION);
                SaveFullMsgbox();
                break;

            case MENU_PERMBOX:
                setMode(MENU_PERMBOX);
                SaveFullMsgbox();
                break;

            case MENU_SPAMBOX:
                setMode(MENU_SPAMBOX);
                SaveFullMsgbox();
                break;

            case MENU_SPAMNUM:
                setMode(MENU_SPAMNUM);
                SaveFullMsgbox();
                break;

            case MENU_SPAMSTR:
                setMode(MENU_SPAMSTR);
                SaveFullMsgbox();
                break;

            case MENU_VOICEMSG:
                setMode(MENU_VOICEMSG);
                SaveFullMsgbox();
                break;

            case MENU_VIDEOMSG:
                setMode(MENU_VIDEOMSG);
                SaveFullMsgbox();
                break;

            case MENU_URLPUSHMSG:
                setMode(MENU_URLPUSHMSG);
                SaveFullMsgbox();
                break;

            case MENU_THREAD:
                setMode(MENU_THREAD);
                SaveFullMsgbox();
                break;

            case MENU_THREAD_UNREAD:
                setMode(MENU_THREAD_UNREAD);
                SaveFullMsgbox();
                break;

            case MENU_THREAD_MMS:
                Intent intentMMS = new Intent(this, MMSThreadPushTestActivity.class);
                startActivity(intentMMS);
                break;

            case MENU_THREAD_MMSSMS:
                Intent intentMMSSMS = new Intent(this, MmsSMSPushTestActivity.class);
                startActivity(intentMMSSMS);
                break;

            case MENU_CALL_LOG:
                setMode(MENU_CALL_LOG);
                SaveFullMsgbox();
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
        }

        switch (id) {
            case DIALOG_PROGRESS_BOX_FULL:
                mProgressDialog.setMessage("Saving...");
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Toast.makeText(context, R.string.str_popup_msg_saved,
                                TOAST_TIME).show();
                    }
                });
                return mProgressDialog;
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_PROGRESS_BOX_FULL:
                mProgressDialog.setProgress(0);
                mProgressDialog.setMax(getAvailCounts());
                break;

            default:
                if (DEBUG) Log.d(TAG, "onPrepareDialog() : Invalue id");
                break;
        }
    }

    private boolean CheckMessageCountInfo() {
        boolean isCheck = true;
        Cursor c = null;

        switch (getMode()) {
            case MENU_PERMBOX:
                int savedcounts = MsgboxUtil.getMsgPermboxCount(context);
                int boxmax = 400;
                int nwritemsg = boxmax - savedcounts;
                setAvailCounts(nwritemsg);
                if (savedcounts >= boxmax)
                    isCheck = false;
                break;

            case MENU_SPAMBOX:
                savedcounts = MsgboxUtil.getMsgSpamboxCount(context);
                boxmax = 200;
                nwritemsg = boxmax - savedcounts;
                setAvailCounts(nwritemsg);
                if (savedcounts >= boxmax)
                    isCheck = false;
                break;

            case MENU_SPAMNUM:
                c = SpamManagePersister.getSpamAllList(context, "spamnum");
                if (c != null) {
                    savedcounts = c.getCount();
                    c.close();
                    boxmax = 500;
                    nwritemsg = boxmax - savedcounts;
                    setAvailCounts(nwritemsg);
                    if (savedcounts >= boxmax)
                        isCheck = false;
                    break;
                }
                return false;

            case MENU_SPAMSTR:
                c = SpamManagePersister.getSpamAllList(context, "spamtext");
                if (c != null) {
                    savedcounts = c.getCount();
                    c.close();
                    boxmax = 50;
                    nwritemsg = boxmax - savedcounts;
                    setAvailCounts(nwritemsg);
                    if (savedcounts >= boxmax)
                        isCheck = false;
                    break;
                }
                return false;

            case MENU_CONVERSATION:
            case MENU_THREAD:
            case MENU_THREAD_UNREAD:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Iuput Max Count Per Thread");

                LayoutInflater li = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = li.inflate(R.layout.test_thread_full_test_dialog, null);
                layout.setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                final EditText mEditMsgFullCountView = (EditText) layout.findViewById(R.id.edit_msg_full_count);
                final EditText mEditMsgAddress = (EditText) layout.findViewById(R.id.edit_msg_address);

                builder.setView(layout);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String mMsgFullCount = mEditMsgFullCountView.getText().toString();

                        if (!TextUtils.isEmpty(mMsgFullCount)) {
                            try {
                                setAvailCounts(Integer.decode(mMsgFullCount));
                            } catch (NumberFormatException e) {
                                Toast.makeText(context, R.string.str_popup_msg_fail_to_save, TOAST_TIME).show();
                                return;
                            }
                            showDialog(DIALOG_PROGRESS_BOX_FULL);

                            String mAddress = mEditMsgAddress.getText().toString();

                            if (!TextUtils.isEmpty(mAddress))
                                new MessageFullTestThread(handler, mAddress).start();
                            else
                                new MessageFullTestThread(handler).start();
                        }
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MessageFullTestActivity.this.finish();
                    }
                }).show();

                isCheck = false;
                break;

            case MENU_VOICEMSG:
            case MENU_VIDEOMSG:
            case MENU_URLPUSHMSG:
                setAvailCounts(1);
                break;

            case MENU_CALL_LOG:
                setAvailCounts(1);
                break;

            default:
                return false;
        }
        return isCheck;
    }

    private void SaveFullMsgbox() {
        if (!CheckMessageCountInfo()) {
            // the thread modes ask for their count in a dialog instead
            if (getMode() != MENU_CONVERSATION && getMode() != MENU_THREAD && getMode() != MENU_THREAD_UNREAD)
                Toast.makeText(context, R.string.str_popup_msg_fail_to_save, TOAST_TIME).show();
        } else {
            showDialog(DIALOG_PROGRESS_BOX_FULL);
            new MessageFullTestThread(handler, "").start();
        }
    }

    private void setMode(int mode) {
        mMode = mode;
    }

    private int getMode() {
        return mMode;
    }

    private void setAvailCounts(int Counts) {
        mAvailcounts = Counts;
    }

    private int getAvailCounts() {
        return mAvailcounts;
    }

    private class MessageFullTestThread extends Thread {
        Handler mHandler;
        String mThreadAddr;
        int mCount;
        boolean mIsFirst;

        MessageFullTestThread(Handler h) {
            mHandler = h;
            mThreadAddr = null;
        }

        MessageFullTestThread(Handler h, String threadAddr) {
            mHandler = h;
            mThreadAddr = threadAddr;
        }

        public void run() {
            mCount = 0;

            while (mCount < getAvailCounts()) {
                FullMessage(mCount);
                final int progress = mCount;

                mHandler.post(new Runnable() {
                    public void run() {
                        mProgressDialog.setProgress(progress);
                        if (DEBUG) Log.d(TAG, "MessageFullTestThread()--[" + progress + "]-inserted!!");
                    }
                });
                mCount++;
            }

            mHandler.post(new Runnable() {
                public void run() {
                    mProgressDialog.dismiss();

                    if (threadNum != 0) finish();
                }
            });
        }

        private void FullMessage(int count) {
            ContentResolver contentResolver = getContentResolver();
            long addr = 1012340000;
            int RandomAddr = (int) (Math.random() * 10000) + 1;

            if (getMode() == MENU_CONVERSATION) {
                ContentValues values = new ContentValues();
                values.put("read", 0);
                if (!mIsFirst) {
                    if (TextUtils.isEmpty(mThreadAddr))
                        mThreadAddr = "0" + Long.toString(RandomAddr + addr);
                    mIsFirst = true;
                }
                values.put("address", mThreadAddr);

                if (count % 2 == 0) {
                    values.put("body", "In_Test_" + count);
                    values.put("date", Long.valueOf(System.currentTimeMillis()));
                    values.put("x_ori_address", mThreadAddr);
                    values.put("x_extra_boxtype", 1);
                    values.put("x_sub_msg_type", 1);
                    contentResolver.insert(CONTENT_URI_INBOX, values);
                } else {
                    values.put("body", "Sent_Test_" + count);
                    values.put("date", Long.valueOf(System.currentTimeMillis()));
                    values.put("x_extra_boxtype", 2);
                    values.put("x_send_result", 0);
                    values.put("x_sub_msg_type", 0);
                    contentResolver.insert(CONTENT_URI_SENTBOX, values);
                }
            } else if (getMode() == MENU_PERMBOX) {
                ContentValues values = new ContentValues();
                values.put("read", 1);

                if (count % 2 == 0) {
                    values.put("body", "In_Test_" + count);
                    values.put("date", Long.valueOf(System.currentTimeMillis()));
                    RandomAddr = (int) (Math.random() * 10000) + 1;
                    String val = "0" + Long.toString(RandomAddr + addr);
                    values.put("address", val);
                    values.put("x_ori_address", val);
                    values.put("x_extra_boxtype", 102);
                    values.put("x_sub_msg_type", 1);
                    contentResolver.insert(CONTENT_URI_INBOX, values);
                } else {
                    values.put("body", "Sent_Test_" + count);
                    values.put("date", Long.valueOf(System.currentTimeMillis()));
                    RandomAddr = (int) (Math.random() * 10000) + 1;
                    String val = "0" + Long.toString(RandomAddr + addr);
                    values.put("address", val);
                    values.put("x_extra_boxtype", 102);
                    values.put("x_sub_msg_type", 0);
                    contentResolver.insert(CONTENT_URI_SENTBOX, values);
                }
            } else if (getMode() == MENU_SPAMBOX) {
                ContentValues values = new ContentValues();
                values.put("read", 0);
                values.put("body", "In_Test_" + count);
                values.put("date", Long.valueOf(System.currentTimeMillis()));
                RandomAddr = (int) (Math.random() * 10000) + 1;
                String val = "0" + Long.toString(RandomAddr + addr);
                values.put("address", val);
                values.put("x_ori_address", val);
                values.put("x_extra_boxtype", 101);
                values.put("x_sub_msg_type", 1);
                contentResolver.insert(CONTENT_URI_INBOX, values);
            } else if (getMode() == MENU_SPAMNUM) {
                ContentValues v = new ContentValues();
                String phonenumber = "0" + Long.toString(RandomAddr + addr);
                v.put("spam_key", phonenumber);
                contentResolver.insert(SpamField.SpamNumTable.CONTENT_URI, v);
            } else if (getMode() == MENU_SPAMSTR) {
                ContentValues v = new ContentValues();
                String phonenumber = "0" + Long.toString(RandomAddr + addr);
                v.put("spam_key", phonenumber);
                contentResolver.insert(SpamField.SpamTextTable.CONTENT_URI, v);
            } else if (getMode() == MENU_VOICEMSG || getMode() == MENU_VIDEOMSG) {
                ContentValues values = null;
                String vm_noti = null;

                if (getMode() == MENU_VOICEMSG) {
                    mVoiceNewCnt++;
                    mVoiceTotalCnt++;
                    vm_noti = String.format(context.getString(R.string.str_voicemsg_body), mVoiceNewCnt
                            , mVoiceTotalCnt);
                } else {
                    mvideoNewCnt++;
                    mvideoTotalCnt++;
                    vm_noti = String.format(context.getString(R.string.str_videomsg_body), mvideoNewCnt
                            , mvideoTotalCnt);
                }

                values = new ContentValues();
                values.put("read", 0);
                values.put("body", vm_noti);
                values.put("protocol", 72);
                values.put("date", Long.valueOf(System.currentTimeMillis()));
                RandomAddr = (int) (Math.random() * 10000) + 1;
                String val = "0" + Long.toString(RandomAddr + addr);
                values.put("address", val);
                values.put("x_ori_address", val);
                if (getMode() == MENU_VOICEMSG)
                    values.put("x_sub_msg_type", 3);
                else
                    values.put("x_sub_msg_type", 4);
                contentResolver.insert(CONTENT_URI_INBOX, values);
            } else if (getMode() == MENU_URLPUSHMSG) {
                ContentValues values = null;
                String vm_noti = null;

                values = new ContentValues();
                values.put("read", 0);

                if (FeatureConfig.isKTVendor()) {
                    values.put("protocol", 78);
                    vm_noti = "http://www.show.co.kr/ Show site connecting test";
                    values.put("body", vm_noti);
                    values.put("x_sub_msg_type", 5);
                } else {
                    values.put("protocol", 145);
                    vm_noti = "http://tbell.nate.com:9080/s.htm\u000Bk=13703783.SKT>9656";
                    values.put("body", vm_noti);
                    values.put("x_sub_msg_type", 100);
                }

                values.put("date", Long.valueOf(System.currentTimeMillis()));
                RandomAddr = (int) (Math.random() * 10000) + 1;
                String val = "0" + Long.toString(RandomAddr + addr);
                values.put("address", val);
                values.put("x_ori_address", val);
                contentResolver.insert(CONTENT_URI_INBOX, values);
            } else if (getMode() == MENU_THREAD || getMode() == MENU_THREAD_UNREAD) {
                ContentValues values = new ContentValues();

                if (getMode() == MENU_THREAD) {
                    values.put("read", 1);
                } else {
                    values.put("read", 0);
                }

                values.put("address", "0" + Long.toString(RandomAddr + addr));

                values.put("body", "In_Test_" + count);
                values.put("date", Long.valueOf(System.currentTimeMillis()));
                values.put("x_ori_address", mThreadAddr);
                values.put("x_extra_boxtype", 1);
                values.put("x_sub_msg_type", 1);
                contentResolver.insert(CONTENT_URI_INBOX, values);

                values.put("body", "Sent_Test_" + count);
                values.put("date", Long.valueOf(System.currentTimeMillis()));
                values.put("x_extra_boxtype", 2);
                values.put("x_send_result", 0);
                values.put("x_sub_msg_type", 0);
                contentResolver.insert(CONTENT_URI_SENTBOX, values);
            } else if (getMode() == MENU_CALL_LOG) {

                Cursor c = null;
                Uri uriCallLogs = Uri.parse("content://mms/calllog");

                c = contentResolver.query(CallLog.Calls.CONTENT_URI
                        , null, null, null, null);

                try {
                    if (c != null && c.getCount() > 0) {
                        if (c.moveToFirst()) {
                            do {
                                /* check whether item already exists */
                                int id = c.getInt(c.getColumnIndexOrThrow(CallLog.Calls._ID));
                                Uri uriCallLogItem = Uri.parse(String.format("content://mms/calllog/%d", id));

                                Cursor existingItem = getContentResolver().query(
                                        uriCallLogItem,
                                        null /* projection */,
                                        null /* selection */,
                                        null /* selectionArgs */,
                                        null /* sortOrder */);

                                try {
                                    if (existingItem != null && existingItem.getCount() > 0) {
                                        Log.e(TAG, "skip - already exist id=" + id);
                                        continue;
                                    }
                                } finally {
                                    if (existingItem != null) existingItem.close();
                                }

                                int type_ex = c.getInt(c.getColumnIndexOrThrow("type_ex"));

                                if (type_ex == 1 /* message item */) {
                                    Log.e(TAG, "skip - message type log item");
                                    continue;
                                }

                                ContentValues values = new ContentValues();

                                values.put(CallLog.Calls._ID, id);
                                values.put("type_ex", type_ex);
                                values.put(CallLog.Calls.DATE, c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE)));
                                values.put(CallLog.Calls.DURATION, c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.DURATION)));
                                values.put(CallLog.Calls.TYPE, c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
                                values.put(CallLog.Calls.NEW, c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.NEW)));
                                values.put("presentation", c.getInt(c.getColumnIndexOrThrow("presentation")));
                                values.put(CallLog.Calls.NUMBER, c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER)));
                                values.put("cnap", c.getString(c.getColumnIndexOrThrow("cnap")));
                                values.put("feature", c.getInt(c.getColumnIndexOrThrow("feature")));
                                values.put("roaming", c.getInt(c.getColumnIndexOrThrow("roaming")));

                                Uri retUri = getContentResolver().insert(uriCallLogs, values);
                                Log.e(TAG, "retUri=" + retUri);
                            } while (c.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) c.close();
                }
            }
        }
    }
}
