/*
 * Shows the items of one message, identified by the intent's data Uri, as swipeable pages, one
 * DetailedContentsFragment per item, and can save the shown item to external storage. onCreate
 * builds ContentsData from the Uri and then sets up the pager; with no Uri the activity finishes
 * instead. The pager adapter records each live fragment in mFragmentMap by position and removes it
 * on destroy, so configuration changes and the end of a swipe can notify the fragments still
 * alive. The Save button posts a message to mHandler, which runs saveMedia and hands its result
 * code to showResult for a toast or a memory-full dialog.
 */
package com.almero.app.mms.ui.contentbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.app.mms.FileExistException;
import com.almero.app.mms.MemoryException;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.util.ContentBoxPersister;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DetailedContentsViewer extends Activity{
    private static final String TAG = "DetailedContentsViewer";

    /**
     * Gates the debug logging in handleIntent and the adapter.
     */
    private static final boolean DEBUG = FeatureConfig.isLoggable();

    private ViewPager mPager;
    
    /**
     * Fragment at the pager's current item: set when that position is first instantiated and
     * re-read each time scrolling goes idle.
     */
    private DetailedContentsFragment mCurrentPage;
    
    /**
     * Last scroll state reported by the pager; touchNext and touchPrev act only while it is idle.
     */
    private int mPageState = ViewPager.SCROLL_STATE_IDLE;
    
    private ContentsData mContentsData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView (R.layout.detailed_contents_viewer);
        
        // handleIntent calls finish when the intent has no data Uri, and the isFinishing check
        // then skips init, which reads mContentsData.
        handleIntent (getIntent());
        if (isFinishing () == false)
            init();
    }
    
    /**
     * Kept so that another save attempt does not open a second memory-full dialog while this one
     * is showing.
     */
    private AlertDialog mMemoryDialog = null;
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forwards the change to every fragment the adapter currently holds; values in the map are
        // cast to DetailedContentsFragment.
        Set<Map.Entry<Integer, Object>> viewerSet = mFragmentMap.entrySet ();
        Iterator<Map.Entry<Integer, Object>> iter = viewerSet.iterator ();
        while (iter.hasNext()) {
            Map.Entry<Integer, Object> entry = iter.next();
            DetailedContentsFragment viewerFragment = (DetailedContentsFragment) entry.getValue ();
            viewerFragment.onConfigurationChanged ();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean v = false;
        switch (item.getItemId()) {
            // The action bar's home button closes the viewer.
            case android.R.id.home:
                finish ();
                v = true;
                break;
                
            default :
                v = super.onOptionsItemSelected (item);
        }
        return v;
    }
    
    private void handleIntent (Intent intent) {
        if (intent == null)
            return;

        Uri msgUri = intent.getData ();
        if (msgUri != null) {
            mContentsData = new ContentsData (this, msgUri);
        } else {
            if (DEBUG) Log.i(TAG, "intent = null");
            finish ();
        }
    }
    
    private void init () {
        /* set Viewer Pager */
        mPager = (ViewPager) findViewById (R.id.pager);
        mPager.setAdapter (new ViewerPagerAdapter(getFragmentManager()));
        mPager.setOnPageChangeListener (new ViewerPageChangeListener());
        // The pager opens on the item ContentsData reports as current, and the header takes that
        // item's title.
        mPager.setCurrentItem(mContentsData.getCurPosition());
        setHeader (mContentsData.getTitle (mContentsData.getCurPosition()));
        getWindow();
    }

    /**
     * A storable item gets Cancel and Save handlers on the custom bar, while any other item hides
     * the bottom button bar and shows a plain action bar with the title. This runs again on every
     * page selection, so the listeners are set again each time.
     */
    private void setHeader (String title) {
        
        if (mContentsData.isStorageAble() == ContentsData.STORAGE_ABLE) {
            View actionCancelView = findViewById (R.id.action_cancel);
            actionCancelView.setOnClickListener(mActionBarListener);
            View actionDoneView = findViewById (R.id.action_done);
            actionDoneView.setOnClickListener (mActionBarListener);
            TextView mButtonText = (TextView) actionDoneView.findViewById (R.id.action_done_text);
            mButtonText.setText (getResources().getString (R.string.save));
        } else {
            findViewById(R.id.detail_bottom_button).setVisibility(View.GONE);
            NomalActionBar actionBar = new NomalActionBar (this, getActionBar());
            actionBar.setActionbar();
            actionBar.setTitle(title);            
        }

    }

    /**
     * Runs on the thread that created the activity; saving is skipped once the activity is
     * finishing.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(!isFinishing()) {
            	showResult (saveMedia ());
            }
        }
    };
    
    private View.OnClickListener mActionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_cancel: {
                    finish ();
                    break;
                }
                case R.id.action_done: {
                	// Save is not done inside the click handler itself; an empty message is queued
                	// and mHandler performs it.
                	Message msg = new Message();
                	mHandler.sendMessage(msg);
                	break;
                }
            }
        }
    };

	// Result codes: 1 saved, 3 memory full, 4 no SD card, 5 already saved, -1 failed.
	private int saveMedia() {
		// Starts at -1, so an IOException or a false return from insertContentsToSdcard both
		// report failure.
		int result = -1;

		int mPosition = mPager.getCurrentItem();
		// When external storage is not mounted, no save is attempted and the result is 4.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			result = 4;
		}  else {
			try {
				// Saves the item at the pager's current position; the two specific exceptions map
				// to 3 (memory full) and 5 (already saved).
				boolean mState = ContentBoxPersister.getContentsBoxPersister(getApplicationContext())
						.insertContentsToSdcard(mContentsData.getContentUri(mPosition));
				if(mState)
					result = 1;
			} catch (MemoryException e) {
				result = 3;
			} catch (FileExistException e) {
				result = 5;
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Codes 1, 4, 5 and -1 show a toast and close the viewer, 3 opens a dialog and leaves the
	 * viewer open, 6 shows a toast without closing, and any other value does nothing.
	 */
	private void showResult(int result) {
		switch(result) {
			case 6: {
				Toast.makeText(this, R.string.str_not_selected_file, Toast.LENGTH_SHORT).show();
				break;
			}
			case 1: {
				Toast.makeText(this, R.string.str_popup_msg_saved, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			case 3:{
				// A dialog that is still showing is left alone; one that was dismissed is dropped
				// and a fresh one is built.
				if(mMemoryDialog != null) {
					if(mMemoryDialog.isShowing())
						break;
					else {
						mMemoryDialog = null;
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.contenxt_box_full)
						.setCancelable(true)
						.setTitle(R.string.lms_rcv_error_memody_title)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											// Yes opens the system storage management screen; No
											// only dismisses the dialog.
											Intent intent = new Intent(Intent.ACTION_MANAGE_PACKAGE_STORAGE);
											startActivity(intent);
											}
							   	})
						.setNegativeButton(R.string.no, null);

				mMemoryDialog = builder.create();

				mMemoryDialog.show();

				break;
			}
			case 4:{
				Toast.makeText(this, R.string.insert_sd_card, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			case 5:{
				Toast.makeText(this, R.string.str_popup_msg_fail_to_already_saved, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			case -1:
				Toast.makeText(this, R.string.str_popup_msg_fail_to_save, Toast.LENGTH_SHORT).show();
				finish();
				break;
		}

	}
    
    private class ViewerPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the header title in step with the selected page.
            DetailedContentsViewer.this.setHeader (mContentsData.getTitle (position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When a swipe settles, the current fragment is re-read and every other live fragment
            // is notified. For example, after swiping from 2 to 3 with fragments 2, 3 and 4 alive,
            // 2 and 4 are notified and 3 is not.
            mPageState = state;
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE :
                    mCurrentPage = (DetailedContentsFragment) mFragmentMap.get (mPager.getCurrentItem ());
                    Set<Map.Entry<Integer, Object>> viewerSet = mFragmentMap.entrySet ();
                    Iterator<Map.Entry<Integer, Object>> iter = viewerSet.iterator ();
                    while (iter.hasNext()) {
                        Map.Entry<Integer, Object> entry = iter.next();
                        DetailedContentsFragment viewerFragment = (DetailedContentsFragment) entry.getValue ();
                        if (mCurrentPage != viewerFragment )
                            viewerFragment.onConfigurationChanged ();
                    }
                    break;
            }
        }

    }
    
    /**
     * Fragments currently instantiated by the pager, keyed by position.
     */
    private final HashMap<Integer, Object> mFragmentMap = new HashMap<Integer, Object>();

    /**
     * FragmentStatePagerAdapter asks getItem for new pages and destroys off-screen ones; the
     * overrides below keep mFragmentMap matched to what is alive.
     */
    private class ViewerPagerAdapter extends FragmentStatePagerAdapter {

        public ViewerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            DetailedContentsFragment f = null;
            // With no ContentsData getCount is 0, so the pager has no position to request here.
            if ( mContentsData != null ) {
                if (DEBUG) {
                    Log.i (TAG, "Part Uri = " + mContentsData.getContentUri (position));
                    Log.i (TAG, "Part Title = " + mContentsData.getTitle (position));
                }
                f = DetailedContentsFragment.newInstance (DetailedContentsViewer.this, mContentsData, position);
            }
            return f;
        }

        @Override
        public int getCount() {
            return mContentsData == null ? 0 : mContentsData.getSize();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (DEBUG) Log.d (TAG, "ViewerPagerAdapter::instantiateItem position : " + position);
            Object fragment = super.instantiateItem(container, position);
            // put replaces any earlier entry for the same position.
            mFragmentMap.put (position, fragment);

            // remember the first fragment created for the shown position as the current page
            if ( mCurrentPage == null &&
                 mPager.getCurrentItem () == position ) {
                mCurrentPage = (DetailedContentsFragment) fragment;
            } 
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The fragment's own cleanup runs before its entry is removed from the map.
            DetailedContentsFragment fragment = ((DetailedContentsFragment)mFragmentMap.get (position));
            if (fragment != null)
                fragment.onDestory();
            mFragmentMap.remove (Integer.valueOf (position));
            if (DEBUG) Log.d (TAG, "ViewerPagerAdapter::destroyItem position : " + position);
        }
    }
    
    /**
     * Moves one page forward only when the pager is idle. For example, with 3 items and current
     * item 2, newPage 3 is not below 3, so only the "last" toast appears.
     */
    private void touchNext() {
        if (mPageState == ViewPager.SCROLL_STATE_IDLE) {
            int newPage = mPager.getCurrentItem() + 1;
            if( mPager.getAdapter().getCount()==1){
                Toast.makeText(this, R.string.str_contents_backtrack_only_one_file, Toast.LENGTH_SHORT).show();
            }else if (newPage < mPager.getAdapter().getCount()) {
                Toast.makeText(this, R.string.str_contents_backtrack_next, Toast.LENGTH_SHORT).show();
                mPager.setCurrentItem(newPage);
            } else {
                Toast.makeText(this, R.string.str_contents_backtrack_last, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void touchPrev() {
        if (mPageState == ViewPager.SCROLL_STATE_IDLE) {
            int newPage = mPager.getCurrentItem() - 1;
            // A single item gets its own message in both directions, before any bounds check.
            if( mPager.getAdapter().getCount()==1){
                Toast.makeText(this, R.string.str_contents_backtrack_only_one_file, Toast.LENGTH_SHORT).show();
            }else if (newPage >= 0) {
                Toast.makeText(this, R.string.str_contents_backtrack_previous, Toast.LENGTH_SHORT).show();
                mPager.setCurrentItem(newPage);
            } else {
                Toast.makeText(this, R.string.str_contents_backtrack_first, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
