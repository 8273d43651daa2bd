/*
 * Tracks how far one message has got in being sent to several recipients (the dongbo names), and
 * whether that send was canceled. Progress is kept as a step count mCurrent out of mTotal. A new
 * controller reads the message's x_send_result field to pick its starting step, unless the static
 * map already holds an entry for the message id, in which case it resumes from that entry.
 * progress and cancel write to the map, and complete, fail and hide remove the entry. getProgress
 * and canCancel derive the shown percentage and whether cancel is allowed from mCurrent and
 * mTotal.
 */
package com.almero.app.mms.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmsDongboController {
  
  private static final boolean DEBUG = FeatureConfig.isLoggable();

  public static final String TAG = "SmsDongbo";

  /**
   * mProgress is the last step stored for a message and mIsCanceled whether cancel was requested
   * for it.
   */
  private static class ControllItem {
    public int mProgress = -1;
    public boolean mIsCanceled = false;
  }
  
  /**
   * Shared by every controller, so an entry outlives the controller that wrote it until it is
   * removed or clearStatus runs.
   */
  private static HashMap<Long, ControllItem> mStatusMap = new HashMap<Long, ControllItem>();
  
  public static void updateStatus(long id, int prog) {
    updateStatus(id, SENDING, prog);
  }
  
  private static void updateStatus(long id, int state, int prog) {
    ControllItem item;
    if(mStatusMap.containsKey(id)){
      item = mStatusMap.get(id);
    } else {
      item = new ControllItem();
    }
    // SENDING clears any earlier cancel flag for the id, while CANCELING keeps the step and sets
    // it. Any other state stores nothing, and a fresh item is put into the map only in these two
    // cases.
    if( state==SENDING) {
      item.mProgress = prog;
      item.mIsCanceled = false;
      mStatusMap.put(id, item);
    } else if(state==CANCELING){
      item.mProgress = prog;
      item.mIsCanceled = true;
      mStatusMap.put(id, item);
    }
  }
  
  private static void removeStatus(long id) {
    if(mStatusMap.containsKey(id)) {
      mStatusMap.remove(id);
    }
  }
  
  private static ControllItem getStatus(long id) {
    return mStatusMap.get(id);
  }
  
  public static void clearStatus() {
    mStatusMap.clear();
  }
  
    /**
     * Callback for a canceled dongbo send.
     */
    public interface OnCancelListener {
        public void onCancel(Uri uri);
    }
    
    private Context mContext;
    private int mTotal;
    private int mSentCount;
    private long mId;
    private Uri mUri;
    
    private String[] mDongboNames;
    
    private int mCurrent;
    
    private boolean mCanceled = false;
    private static final String SENT_MASK = "0";
    private static final String FAIL_MASK = "1";
    private static final int SENDING =0;
    private static final int CANCELING =1;

    /*
     * item : 전송 중인 메세지
     */
    public SmsDongboController(Context context, View v, MessageItem item, OnCancelListener listener){
        mContext = context;
        mUri = item.mMessageUri;
        mId = item.mMsgId;
        mSentCount = 0;
        mDongboNames = item.mDongbo;
        // A stored entry means a send is already under way for this id, so resume the progress
        // from it instead of recounting it from the send result.
        ControllItem initValue = getStatus(mId);
        if(initValue!=null) {
          mCurrent = initValue.mProgress;
          // On this path mSentCount stays 0, but under the vendor check the recipient list is
          // still cut down to the failed ones, so mTotal matches the resumed step.
          if(FeatureConfig.isLGVendor() && getSentCount() > 0) {
            getRetryNumList();
          }
          if (DEBUG) Log.d(TAG, String.format("dongbo initValue != null, mCurrent=%d mTotal=%d", mCurrent, mTotal));
          mCanceled = initValue.mIsCanceled;
        } else {
          mSentCount = getSentCount();
          if(FeatureConfig.isLGVendor() && mSentCount > 0) {
            getRetryNumList();
          }
          // Example: result "0,1,0,1" with names A,B,C,D gives 2 sent; under the vendor check the
          // list becomes B,D with mCurrent 0 and mTotal 2, otherwise mCurrent 2 and mTotal 4.
          if(FeatureConfig.isLGVendor() && mSentCount > 0) {
            mCurrent = 0;
          } else {
            mCurrent = mSentCount;
          }
          if (DEBUG) Log.d(TAG, String.format("dongbo initValue == null, mCurrent=%d mTotal=%d", mCurrent, mTotal));
          mCanceled = false;
        }
        // Taken after any narrowing, so on the retry path mTotal counts only the recipients still
        // to be sent to.
        mTotal = mDongboNames.length;
        setProgress();
    }
    
    private int getSentCount () {
        int cnt = 0;
        String dongboValue = MmsUtil.getMessageField(mContext, mUri, "x_send_result");
        if (dongboValue != null) {
            // Each comma-separated entry is one recipient's result, "0" for sent and "1" for
            // failed; an absent field counts as 0 sent.
            String[] sentInfo = dongboValue.split(",");
            for(String info : sentInfo) {
              if( info.equals(SENT_MASK) ) {
                cnt++; 
              }
            }
        }
        
        return cnt;
    }

    private void getRetryNumList() {
      List<String> mRetryNums = new ArrayList<String>(); 
      String dongboValue = MmsUtil.getMessageField(mContext, mUri, "x_send_result");
      if (dongboValue != null) {
          String[] sentInfo = dongboValue.split(",");
          // Entry i of the result field is matched to mDongboNames[i], so the field must not hold
          // more entries than there are names.
          for(int i = 0; i < sentInfo.length; i++) {
            if(sentInfo[i].equals(FAIL_MASK)) {
              mRetryNums.add(mDongboNames[i]);
            }
          }
      }
      mDongboNames = new String[mRetryNums.size()];
      mRetryNums.toArray(mDongboNames);
    }

    private void setProgress() {
        // A negative step, whether from a restored entry or a negative progress value, removes the
        // map entry through hide.
        if (mCurrent < 0) {
            hide();
        }
    }

    public void progress(int progress){
        if (DEBUG) Log.d(TAG, String.format("dongbo Progess mCurrent=%d prog=%d mTotal=%d", mCurrent, progress, mTotal));
        // Steps at or past mTotal are ignored; the finish comes from complete, which sets mCurrent
        // to mTotal so getProgress returns 100.
        if(progress < mTotal)
        {
            updateStatus(mId, SENDING, progress);
            mCurrent = progress;
            setProgress();
        }
    }

    public void complete() {
        if (DEBUG) Log.d(TAG, "dongbo complete mCurrent : "+ mCurrent + " mTotal:" + mTotal);
        mCurrent = mTotal;
        removeStatus(mId);
    }

    public void fail() {
        mCurrent = -1;
        removeStatus(mId);
    }

    public void hide() {
        mCurrent = -1;
        removeStatus(mId);        
    }

    public void cancel() {
        if (DEBUG) Log.d(TAG, String.format("dongbo cancel mCurrent=%d mTotal=%d", mCurrent, mTotal));
        // Under this vendor check the current recipient counts as done before the cancel is
        // recorded; progress ignores that step if it would reach mTotal.
        if(FeatureConfig.isKTVendor()) {
          progress(mCurrent+1);
        }
        mCanceled = true;
        updateStatus(mId, CANCELING, mCurrent);
    }
    
    public int getProgress(){
        if (DEBUG) Log.d(TAG, String.format("dongbo getProgress mCurrent=%d mTotal=%d", mCurrent, mTotal));
        int result = -1;
        if (mCurrent >= 0) {
            // The percentage is truncated: mCurrent 1 of mTotal 3 gives 33, mCurrent at or above
            // mTotal gives 100, and a negative step from fail or hide keeps -1.
            result = mCurrent < mTotal ? (int)(((float)mCurrent / (float)mTotal) * 100) : mCurrent >= mTotal ? 100 : result;
        }
        return result;
    }
    
    public boolean canCancel() {
        // Cancel is refused once canceled or on the last recipient: with mTotal 3, mCurrent 1
        // allows it (2 < 3) but mCurrent 2 does not.
        return !mCanceled && mCurrent + 1 < mTotal;
    }
}
