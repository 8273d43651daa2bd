/*
 * Sends the queued read-confirmation responses stored in the incoming-response provider table, one
 * at a time, and retries them on a fixed schedule. onStartCommand checks the table and posts
 * DO_SCHEDULE, DO_RETRY or DO_RESULT to a ServiceHandler on a background HandlerThread, where all
 * database and send work runs. doSchedule marks the oldest row with s_flag 1, raises its retry
 * count and sends it as an SMS. The sent status comes back as ACTION_SEND_RESULT, and doResult
 * either deletes the row or uses checkReschedule and setRetryAlarm to plan another attempt. The
 * s_flag works as a lock: a normal pass stops at a marked row, retry passes ignore it, and boot
 * clears it.
 */
package com.almero.app.mms.transaction;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.SmsManager;

import com.android.internal.telephony.SmsHeaderEx;
import com.almero.app.mms.InvokeClassPreload;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.provider.noti.MmsNotiField;
import com.almero.app.mms.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class IncomingResponseService extends Service {
  private static final String TAG = "IncomingResService";
  private static final boolean DEBUG = FeatureConfig.isLoggable();

  /**
   * Destination address given to the SMS send for every read-confirmation response.
   */
  private static final String TP_DESTINATION_ADDRESS = "#431";
  private static final String TP_LMS_DESTINATION_ADDRESS = "#1321";
  /**
   * Handled in onStartCommand: with no data it starts a normal pass; setRetryAlarm attaches a row
   * URI, which starts a retry pass that ignores s_flag.
   */
  public static final String ACTION_SCHEDULE = "com.almero.mms.intent.action.IRS_SCHEDULE";
  /**
   * Action of the sent-status broadcast built in sendResponse; its data is the row URI, which
   * doResult parses to find the row id.
   */
  public static final String ACTION_SEND_RESULT = "com.almero.mms.intent.action.IRS_SEND_RESULT";

  // incomingRes DB field
  private static final int INDEX_ID = 0;
  private static final int INDEX_MSG_TYPE = 1;
  private static final int INDEX_MSG_URL = 2;
  private static final int INDEX_RES_CODE = 3;
  private static final int INDEX_RETRY_INDEX = 4;
  private static final int INDEX_DATE = 5;
  private static final int INDEX_PROTOCOL_ID = 6;
  private static final int INDEX_READCONFIRM_ID = 7;
  private static final int INDEX_MSG_BODY = 8;	
  private static final int INDEX_SYNC_FLAG = 9;

  /**
   * Column order here must match the INDEX_ constants above, since ResponseInfo and doSchedule
   * read columns by position.
   */
  private static final String[] INCOMING_RES_PROJECTION =
                                  {"_id",
                                   "msg_type",
                                   "msg_url",
                                   "res_code",
                                   "retry_index",
                                   "date",
                                   "pid",
                                   "read_id",
                                   "msg_body",
                                   "s_flag"
                                   };

  private Context mContext;
  private ContentResolver mResolver;

  private static final int DO_SCHEDULE = 1;
  private static final int DO_RESULT = 2;
  private static final int DO_RETRY = 3;
  private static final int DO_QUIT = 4;
  private Looper mServiceLooper;
  /**
   * Every query, send and retry decision runs on this handler's thread, so they are handled one
   * message at a time in arrival order.
   */
  private ServiceHandler mServiceHandler;

  public void onCreate() {
    super.onCreate();
    mContext = this;
    mResolver = getContentResolver();

    // Start up the thread running the service.  Note that we create a
    // separate thread because the service normally runs in the process's
    // main thread, which we don't want to block.
    HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();

    mServiceLooper = thread.getLooper();
    mServiceHandler = new ServiceHandler(mServiceLooper);
	
  }

  public void onDestroy() {
    super.onDestroy();
    // DO_QUIT goes to the end of the queue, so messages already posted are handled before the
    // looper stops.
    mServiceHandler.sendEmptyMessage(DO_QUIT);
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    if(DEBUG) Log.d(TAG, "startId() =" + startId + " " + this);
    dump();

    int result = Service.START_NOT_STICKY;
    Cursor cursor = queryIncomingRes();
    // With an empty table there is nothing to send, so the start is finished and the service asks
    // not to be restarted.
    if (isEmptyCursor(cursor)) {
      closeCursor(cursor);
      stopSelfIfIdle(startId);
      return result;
    }
    closeCursor(cursor);

    // A null intent means the system restarted the service after START_STICKY; a normal pass
    // resumes the pending rows.
    if (intent == null) {
      startReschedule(startId);
      return Service.START_STICKY;
    }

    String action = intent.getAction();

    if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
      if (DEBUG) Log.d(TAG, "ACTION_BOOT_COMPLETED");
      // On boot, rows that used all attempts are removed and every s_flag is cleared; a row still
      // marked from before the restart would otherwise make each normal pass stop without sending.
      deleteRetryLimitIncomingRes();
      resetSyncFlag();
      startReschedule(startId);
    } else if (action.equals(ACTION_SCHEDULE)) {
      if (DEBUG) Log.d(TAG, "ACTION_SCHEDULE");
      // A row URI as data comes only from the retry alarm, so it selects the pass that ignores
      // s_flag.
      if (intent.getData() == null) {
        startReschedule(startId);
      } else {
        startRetry(startId);
      }
    } else if (action.equals(ACTION_SEND_RESULT)) {
      if (DEBUG) Log.d(TAG, "ACTION_RESULT");
      startResult(intent, startId);
    } else {
      // Unknown actions do no work and finish the start.
      stopSelfIfIdle(startId);
      return result;
    }

    return Service.START_STICKY;
  }

  public IBinder onBind(Intent intent) {
    return null;
  }

  private void resetSyncFlag(){
	  final ContentResolver cr = getContentResolver();
	  if(cr != null){
		  ContentValues values = new ContentValues(1);
		  values.put("s_flag", 0);
		  cr.update(MmsNotiField.MmsIncomingRes.CONTENT_URI, values, "( s_flag != 0)", null);
	  }
	  
  }
  
  /**
   * Marks the row as in flight; normal passes stop at it until doResult deletes it or a retry pass
   * resends it.
   */
  private void setSyncFlag(ResponseInfo info){
	  if (DEBUG) Log.d(TAG, "info.mid " + info.mid);

	  ContentValues values = new ContentValues(1);
	  values.put("s_flag", 1);
	  final ContentResolver cr = getContentResolver();
	  cr.update(info.uri, values, null, null);
  }
  
  /**
   * Hands the start id to IncomingResponseReceiver.finishStartingService; each path through
   * onStartCommand and the handler methods ends here or posts a message that does.
   */
  private void stopSelfIfIdle(int startId) {
    IncomingResponseReceiver.finishStartingService(
        IncomingResponseService.this, startId);
  }

  /**
   * Rows come back ordered by _id, so each pass works from the oldest row first.
   */
  private Cursor queryIncomingRes() {
    Uri uri = MmsNotiField.MmsIncomingRes.CONTENT_URI;
    return SqliteWrapper.query(
        mContext, mResolver, uri, INCOMING_RES_PROJECTION,
        null, null, "_id");
  }

  private boolean deleteIncomingRes(int id) {
    if (DEBUG) Log.d(TAG, "deleteIncomingRes id " + id);

    SqliteWrapper.delete(mContext,
                         mResolver,
                         MmsNotiField.MmsIncomingRes.CONTENT_URI,
                         "_id=" + id,
                         null);
    return true;
  }

  /**
   * Writes both count and date: doSchedule stores the send time here, while checkReschedule stores
   * the planned retry time.
   */
  private boolean incrementRetry(int id, int retry, long date) {
    ContentValues values = new ContentValues(2);
    values.put("retry_index", retry);
    values.put("date", date);
    SqliteWrapper.update(mContext, mResolver,
                         MmsNotiField.MmsIncomingRes.CONTENT_URI,
                         values, "_id=" + id,
                         null);
    return true;
  }

  private boolean isEmptyCursor(Cursor cursor) {
    return cursor == null || cursor.getCount() == 0;
  }

  private void closeCursor(Cursor cursor) {
    if (cursor != null) {
      cursor.close();
    }
  }

  /**
   * @return true if sent response, false otherwise.
   */
  private boolean sendResponse(ResponseInfo info) {
    // Only "sms" rows are sent; any other type returns false without sending.
    if (info == null || info.type == null || info.uri == null) {
      return false;
    }

    boolean result = false;
    SmsManager sm = SmsManager.getDefault();
    // Using the row URI as data makes the PendingIntent differ per row even with request code 0,
    // and lets doResult find the row.
    Intent intent = new Intent(ACTION_SEND_RESULT,
                               info.uri,
                               mContext,
                               IncomingResponseReceiver.class);
    PendingIntent sentIntent =
        PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    
    if(info.type.equals("sms")) {
      // The user data header flags the message as a read confirmation and carries its id; body and
      // protocol id come from the row.
      SmsHeaderEx headerInfo = new SmsHeaderEx();
      headerInfo.IsReadConfirmMsg = true;
      headerInfo.readConfirmId = info.readConfirmId;
      byte[] udh = SmsHeaderEx.toByteArray(headerInfo);
      InvokeClassPreload.sendMessageWithUdh(sm, TP_DESTINATION_ADDRESS, null, 
              info.msgBody, sentIntent, null, udh, info.protocolId);
    
      result = true;
    }

    return result;
  }

  /**
   * ignoreSyncFlag is true only for retry passes, which must resend even though the earlier send
   * left the row marked.
   */
  private void doSchedule(int startId,boolean ignoreSyncFlag) {
    Cursor cursor = queryIncomingRes();
	
    if(!isEmptyCursor(cursor) && cursor.moveToFirst()){
      do{
        boolean delete = false;  // whether we should delete res or not
        int mid = cursor.getInt(INDEX_ID);
	  
        // stopService if there is a response running.
        if(!ignoreSyncFlag && cursor.getInt(INDEX_SYNC_FLAG) == 1){
          if (DEBUG) Log.d(TAG, "there is a response running (service stop) " + startId);
          // we got s_flag = 1
          closeCursor(cursor);
          stopSelfIfIdle(startId);
          return;
        }
	  
        ResponseInfo info = new ResponseInfo(cursor);
        // An "sms" row is marked, its count raised by one with the current time, then sent;
        // sendResponse returns true for such a row, so the pass ends and continues only when the
        // send result arrives. Example: a fresh row with retry_index 0 is stored as 1 with date
        // now before the send.
        if(info.type.equals("sms")) {
            setSyncFlag(info);
    	    incrementRetry(mid, 
    	                 info.retryCount + 1,
    	                 System.currentTimeMillis());

            boolean wait = sendResponse(info);
        	if(wait){
		      if (DEBUG) Log.d(TAG, "wating response result (service stop) " + startId);
              // do not run the next schedule loop because we should wait the
              // result of this response
              closeCursor(cursor);
              stopSelfIfIdle(startId);
              return;
            }
        } else {
          	// Rows of any other type cannot be sent and are dropped.
          	delete = true;
        }

        if (delete) {
          deleteIncomingRes(mid);
          // After a delete the cursor is refreshed; if that fails, a fresh pass is posted instead.
          if (!cursor.requery()) {
            closeCursor(cursor);
            startReschedule(startId);
            return;
          }
        } else {
          // check whether we need to retry
          ResponseRetryScheme scheme = checkReschedule(mid);
          if (scheme != null) {
            if (DEBUG) Log.d(TAG, "retry response (service stop) " + startId);
            closeCursor(cursor);
            // we need to retry
            setRetryAlarm(info.uri, scheme.getRetryTime());
            stopSelfIfIdle(startId);
            return;
          } else {
            if (!cursor.requery()) {
              closeCursor(cursor);
              startReschedule(startId);
              return;
            }
          }
        }
      }while(cursor.moveToNext());
    }
  
    if (DEBUG) Log.d(TAG, "doSchedule() LOOP END " + startId);
    closeCursor(cursor);
    stopSelfIfIdle(startId);
  }

  private void doResult(Intent intent, int startId) {
    if (DEBUG) Log.d(TAG, "doResult() " + startId);

    int result = 0;
    if (intent != null) {
      // A missing extra yields 0, which is not Activity.RESULT_OK (-1), so it counts as a failure.
      result = intent.getIntExtra("result", 0);
    }

    Uri uri = intent.getData();
    int msgid = -1;
    // Only URIs of the form mmsnoti/incomingRes/<number> match ID; path segment 1 is that number.
    if (sURIMatcher.match(uri) == ID) {
      msgid = Integer.parseInt(uri.getPathSegments().get(1));
    } else {
      if (DEBUG) Log.d(TAG, " not matched " + uri + " (service stop) ");
      stopSelfIfIdle(startId);
      return;
    }

    switch (result) {
      case Activity.RESULT_OK:
        if (DEBUG) Log.e(TAG, "sent result " + uri + " success");
        deleteIncomingRes(msgid);
        // The sent row is gone, so a normal pass can move on to the next one.
        startReschedule(startId);
        break;
      default:
        if (DEBUG) Log.e(TAG, "sent " + uri + " failed " + result);
        // With attempts left the row stays marked and waits for the alarm; without,
        // checkReschedule has already deleted it and a normal pass continues.
        ResponseRetryScheme rs = checkReschedule(msgid);
        if (rs != null) {
          setRetryAlarm(uri, rs.getRetryTime());
          stopSelfIfIdle(startId);
        } else {
          startReschedule(startId);
        }
        break;
    }
  }

  /**
   * Returns the plan for the next attempt, or null when the row is missing or has used all
   * attempts, in which case the row is deleted.
   */
  private ResponseRetryScheme checkReschedule(int msgid) {
    ResponseRetryScheme result = null;
    Uri uri = Uri.parse(MmsNotiField.MmsIncomingRes.CONTENT_URI + "/" + msgid);
    if (DEBUG) Log.d(TAG, "checkReschedule " + uri);
    Cursor cursor = 
      SqliteWrapper.query(mContext, mResolver, uri, 
          new String[] {"retry_index",
                        "date"},
          null, null, null);
    if (isEmptyCursor(cursor)) {
      closeCursor(cursor);
      return result;
    }

    if (cursor.moveToFirst()) {
      int retry = cursor.getInt(0);
      if (retry >= ResponseRetryScheme.getRetryLimit()) {
        // no more retry
        deleteIncomingRes(msgid);
      } else {
        long dt = cursor.getLong(1);
        // The retry is timed from the stored send time unless that is over 28 s old, then from
        // now. Example: sent at T with retry_index 1, failure reported at T+5 s gives T+30 s;
        // reported at T+40 s gives T+70 s.
        if (System.currentTimeMillis() > (dt + 28000L)) {
          dt = System.currentTimeMillis();
        }
        result = new ResponseRetryScheme(mContext, retry, dt);
        // The count is kept and only the date becomes the planned time; doSchedule raises the
        // count when the retry is actually sent.
        incrementRetry(msgid, retry, result.getRetryTime());
      }
    }

    closeCursor(cursor);
    return result;
  }

  private void setRetryAlarm(Uri uri, long when) {
    // The row URI as data makes onStartCommand choose a retry pass, which sends the lowest-_id row
    // in the table.
    Intent intent = new Intent(ACTION_SCHEDULE, uri,
        mContext, IncomingResponseReceiver.class);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
        0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager  mgr = (AlarmManager)mContext.getSystemService(ALARM_SERVICE);
    // RTC does not wake the device; the alarm is delivered once the device is next awake after
    // that time.
    mgr.set(AlarmManager.RTC, when, pendingIntent);
  }

  /**
   * The start id travels in arg1 so the handler can finish the matching start.
   */
  private void startReschedule(int startId) {
    Message msg = mServiceHandler.obtainMessage(DO_SCHEDULE);
    msg.arg1 = startId;
    mServiceHandler.sendMessage(msg);
  }

  private void startRetry(int startId) {
    Message msg = mServiceHandler.obtainMessage(DO_RETRY);
    msg.arg1 = startId;
    mServiceHandler.sendMessage(msg);
  }

  private void startResult(Intent intent, int startId) {
    Message msg = mServiceHandler.obtainMessage(DO_RESULT);
    msg.arg1 = startId;
    Bundle bundle = new Bundle();
    // The intent travels in the message bundle under "good", which handleMessage reads back.
    bundle.putParcelable("good", intent);
    msg.setData(bundle);
    mServiceHandler.sendMessage(msg);
  }

  /**
   * Snapshot of one row at the cursor's current position; uri is the row's provider URI built from
   * _id.
   */
  private static class ResponseInfo {
    int mid;
    String type;
    String resUrl;
    int resCode;
    int retryCount;
    int protocolId;
    int readConfirmId;
    String msgBody;
    boolean syncFlag;
    Uri uri;

    ResponseInfo(Cursor cursor) {
      mid = cursor.getInt(INDEX_ID);
      type = cursor.getString(INDEX_MSG_TYPE);
      resUrl = cursor.getString(INDEX_MSG_URL);
      resCode = cursor.getInt(INDEX_RES_CODE);
      retryCount = cursor.getInt(INDEX_RETRY_INDEX);
      protocolId = cursor.getInt(INDEX_PROTOCOL_ID);
      readConfirmId = cursor.getInt(INDEX_READCONFIRM_ID);
      msgBody = cursor.getString(INDEX_MSG_BODY);
      uri = ContentUris.withAppendedId(
          MmsNotiField.MmsIncomingRes.CONTENT_URI, mid);
      syncFlag = cursor.getInt(INDEX_SYNC_FLAG)==1;
    }
  }

  private void dump() {
    GregorianCalendar cal = new GregorianCalendar();
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH) + 1;
    int AP = cal.get(Calendar.AM_PM);
    int DAY = cal.get(Calendar.DAY_OF_MONTH);
    int HOUR = cal.get(Calendar.HOUR);
    int MINUTE = cal.get(Calendar.MINUTE);
    int SECOND = cal.get(Calendar.SECOND);

  }

  private static final UriMatcher sURIMatcher = new UriMatcher(-1);
  private static final int ALL = 1;
  private static final int ID = 2;

  static {
    sURIMatcher.addURI("mmsnoti", "incomingRes", ALL);
    sURIMatcher.addURI("mmsnoti", "incomingRes/#", ID);
  }

  /**
   * Delays in ms indexed by retry count; the table's length, 10, is the attempt limit. Example:
   * retry_index 4 waits 180000 ms, three minutes.
   */
  private static final class ResponseRetryScheme {
    private static final String TAG = "ResponseRetryScheme";
    private long mDate;
    private int mRetriedTimes;
    public static final int[] sDefaultRetryScheme = {
      0, 30000,30000,30000, 180000,
      30000,30000, 180000,
      30000, 30000
    };

    public ResponseRetryScheme(Context context, int retriedTimes, long date) {
      if (DEBUG) Log.e(TAG, "retriedTimes " + retriedTimes + " delay " +
          sDefaultRetryScheme[retriedTimes]/1000);
      mRetriedTimes = retriedTimes;
      // The count is clamped to 0..9 so getRetryTime always indexes inside the table.
      mRetriedTimes = (mRetriedTimes < 0) ? 0 : mRetriedTimes;
      mRetriedTimes = (mRetriedTimes >= sDefaultRetryScheme.length) ?
        sDefaultRetryScheme.length - 1 : mRetriedTimes;
      mDate = date;
    }

    public static int getRetryLimit() {
      return sDefaultRetryScheme.length;
    }

    public int getWaitingInterval() {
      return sDefaultRetryScheme[mRetriedTimes];
    }

    public long getRetryTime() {
      return sDefaultRetryScheme[mRetriedTimes] + mDate;
    }
  }

  /**
   * Removes rows whose retry_index reached the limit, that is 10 or more.
   */
  private boolean deleteRetryLimitIncomingRes() {
    int retries = ResponseRetryScheme.getRetryLimit();
    SqliteWrapper.delete(mContext, mResolver,
                         MmsNotiField.MmsIncomingRes.CONTENT_URI,
                         "retry_index>=" + retries,
                         null);

    return true;
  }

  private final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super(looper);
    }

    public void handleMessage(Message msg) {
      switch (msg.what) {
        case DO_QUIT:
          // Stops the background thread; messages queued after DO_QUIT are not handled.
          getLooper().quit();
          break;
        case DO_SCHEDULE:
          doSchedule(msg.arg1,false);
          break;
        case DO_RETRY:
          if (DEBUG) Log.d(TAG, "handleMessage DO_RETRY");
          doSchedule(msg.arg1,true);
          break;
        case DO_RESULT:
          if (DEBUG) Log.d(TAG, "handleMessage DO_RESULT");
          Bundle bundle = msg.getData();
          doResult((Intent)bundle.get("good"), msg.arg1);
          break;
      }
    }
  }
}
