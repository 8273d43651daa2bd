/*
 * Pages through a window of a MessageList, one page per item, and builds each page on demand in an
 * inner PagerAdapter. Missed-call types become SmartMissedCallView and all other types become
 * SmartMessageView. A pager position plus the list's start gives the list index, and the
 * constructor opens on the list's current position. Live pages are held in mMessageViewMap, keyed
 * by pager position, which the adapter, the scroll listener and clear() all share. A page that
 * becomes current, first when it is instantiated and later when scrolling stops while the window
 * has focus, is reported to the listener and marked read through processRead.
 */
package com.almero.app.mms.smartcover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class SmartMessagePager extends ViewPager {
    private static final String TAG = "SmartMessagePager";
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private MessageList mMessageList = null;
    private SmartCoverViewerData mViewerData = null;
    private SmartView mCurrentPage = null;
    private SmartMessagePagerAdapter mPagerAdapter = null;
    private OnViewChangedListener mViewChangedListener = null;
    private int mPageState = ViewPager.SCROLL_STATE_IDLE;

    public SmartMessagePager(Context context, SmartCoverViewerData smartCoverViewerData,
    		boolean isUseHDIcon, int mVoLTEVendor, boolean mIsVolte) {
        super(context);

        this.mViewerData = smartCoverViewerData;
        // The list is looked up by the viewer data's location, so the pager shows that list rather
        // than a single message.
        this.mMessageList = MessageList.get(this.mViewerData.getLocation());

        // The adapter receives the HD, vendor and VoLTE values directly, because the pager's own
        // fields with those names are assigned only at the end of this constructor.
        this.mPagerAdapter = new SmartMessagePagerAdapter(isUseHDIcon, mVoLTEVendor, mIsVolte);
        setAdapter(this.mPagerAdapter);
        setOnPageChangeListener(new SmartMessagePageChangeListener());

        // Converts the list's absolute position into a page index; with position 12 and start 10
        // the pager opens on page 2.
        int nStartPosition = this.mMessageList.getPosition() - this.mMessageList.getStart();
        setCurrentItem(nStartPosition);
        
        this.mUseHDIcon = isUseHDIcon;
        this.mVoLTEVendor = mVoLTEVendor;
        this.mIsVolte = mIsVolte;
    }

    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, Object> mMessageViewMap = new HashMap<Integer, Object>();
    /**
     * While this is true, instantiateItem builds no page and returns null.
     */
    private boolean mIsUnknownErrorOccured = false;
    private boolean mUseHDIcon = false;
    private boolean mIsVolte = false;
    private int mVoLTEVendor = 9;

    private class SmartMessagePagerAdapter extends PagerAdapter {
        boolean mUseHDIcon = false;
        boolean mIsVolte = false;
        int mVoLTEVendor = 9;
    	
    	public SmartMessagePagerAdapter() {
    	}
    	
    	public SmartMessagePagerAdapter(boolean isUseHDIcon, int mVoLTEVendor, boolean mIsVolte) {
    		this.mUseHDIcon = isUseHDIcon;
    		this.mVoLTEVendor = mVoLTEVendor;
    		this.mIsVolte = mIsVolte;
    	}
        
        @Override
        public int getCount() {
            // Reports one page when there is no list, and otherwise one page per list item.
            return mMessageList == null ? 1 : mMessageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SmartView smartView = null;
            if(mIsUnknownErrorOccured) {
                if(DEBUG) Log.d(TAG, "instantiateItem : Unknown Error Occured");
                return null;
            }

            // Page 0 with a list start of 10 reads list item 10.
            final int correctedPosition = position + mMessageList.getStart();

            if(DEBUG) Log.d(TAG, "correctedPosition : " + correctedPosition);

            SmartCoverViewerData smartCoverViewerData = (SmartCoverViewerData) mMessageList.getViewerData(correctedPosition);
            // viewer types 8 and 9 are missed calls
            if (8 == smartCoverViewerData.getViewerType()
            		|| 9 == smartCoverViewerData.getViewerType()) {
            	smartView = new SmartMissedCallView(mContext, smartCoverViewerData, correctedPosition, mUseHDIcon, mVoLTEVendor, mIsVolte);
            	smartView.setFocusable(false);
            } else {
            	smartView = new SmartMessageView(mContext, smartCoverViewerData, correctedPosition, mUseHDIcon, mVoLTEVendor, mIsVolte);
            	smartView.setFocusable(false);
            }

            // Registered before the current-page check, so the scroll listener can find this page
            // later by its position.
            mMessageViewMap.put(position, smartView);

            // This only chooses the first current page, before any has been set; later changes of
            // page are handled in onPageScrollStateChanged.
            if((mCurrentPage == null) && (getCurrentItem() == position)) {
                mCurrentPage = smartView;

                if(mViewChangedListener != null) {
                    mViewChangedListener.onViewChanged(mCurrentPage);
                }
                mCurrentPage.processRead();
            }

            container.addView(smartView, 0);

            return smartView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(DEBUG) Log.d(TAG, "SmartMessagePagerAdapter.destroyItem()");

            container.removeView((View)object);

            // Found by position rather than by the passed object; it is cleared before it leaves
            // the map, so the map never points at a cleared page.
            SmartView smartView = (SmartView) mMessageViewMap.get(position);
            smartView.clear();

            mMessageViewMap.remove(position);

            if(DEBUG) Log.d(TAG, "mMessageViewMap.size() : " + mMessageViewMap.size());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    public void setOnViewChangedListener(OnViewChangedListener listener) {
        this.mViewChangedListener = listener;
    }

    public interface OnViewChangedListener {
        public void onViewChanged(View view);
    }

    /**
     * Does nothing while no pages exist. Otherwise the listener is dropped first so no further
     * callbacks fire, then every live page is cleared and the map is emptied.
     */
    public void clear() {
        if(mMessageViewMap.size() > 0) {
            Log.d(TAG, "SmartMessagePagerAdapter.clear()");
            Log.d(TAG, "mMessageViewMap.size() : " + mMessageViewMap.size());

            mViewChangedListener = null;

            Set<Integer> keys = mMessageViewMap.keySet();
            Iterator<Integer> iter = keys.iterator();

            while(iter.hasNext()) {
                int key = iter.next().intValue();
                SmartView smartView = (SmartView) mMessageViewMap.get(key);
                smartView.clear();
            }

            mMessageViewMap.clear();
        }
    }

    private class SmartMessagePageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Records every state change; only IDLE triggers any work.
            mPageState = state;

            switch(state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // Without window focus, settling changes neither the current page nor the read
                    // state. With focus, the page is looked up again each time scrolling stops, so
                    // processRead can run repeatedly for the same page.
                    if(hasWindowFocus() == true) {
                        mCurrentPage = (SmartView) mMessageViewMap.get(getCurrentItem());
                        // The lookup gives null when no page exists at the current item, and in
                        // that case nothing is reported.
                        if(mCurrentPage != null) {
                            if(mViewChangedListener != null) {
                                mViewChangedListener.onViewChanged(mCurrentPage);
                            }
                            mCurrentPage.processRead();
                        }
                    }
                    break;

                case ViewPager.SCROLL_STATE_DRAGGING:
                case ViewPager.SCROLL_STATE_SETTLING:                
                default:
                    break;
            }
        }
    }

    public ViewerData getCurrentViewerData() {
        // Returns null until a page has become current.
        return ((mCurrentPage != null) ? (ViewerData) mCurrentPage.getViewerData() : null);
    }

    /**
     * Returns -1 when there is no current page or its viewer type is 8 or 9.
     */
    public long getCurrentThreadId() {
        long threadId = -1;
        if ((mCurrentPage != null) && (8 != ((ViewerData) mCurrentPage.getViewerData()).getViewerType().intValue())
                && (9 != ((ViewerData) mCurrentPage.getViewerData()).getViewerType().intValue())) {
            // The cast holds because instantiateItem builds a SmartMessageView for every viewer
            // type other than 8 and 9.
            threadId = ((SmartMessageView) mCurrentPage).getThreadId().longValue();
        }
        return threadId;
    }

}
