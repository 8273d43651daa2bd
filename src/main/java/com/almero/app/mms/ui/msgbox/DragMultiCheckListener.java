/*
 * Lets the user check or uncheck a run of ListView rows by dragging along the right-hand checkbox
 * strip. A down in the strip records the start row, its vertical bounds and a target state
 * opposite to that row's current state. Each move that leaves the bounds applies the state to the
 * row being left and to any rows skipped, then tracks the new row; up applies it to the last row.
 * Touches outside the strip end or cancel the drag and go to the list, and onScrollStateChanged
 * blocks new drags during a fling.
 */
package com.almero.app.mms.ui.msgbox;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.almero.app.mms.R;

public class DragMultiCheckListener implements View.OnTouchListener, AbsListView.OnScrollListener {

	private static enum OUT_OF_BORDER_DIRECTION {
		UP, DOWN
	}

	private Context mContext;
	private ListView mListView;
	private Resources mResources;

	private OUT_OF_BORDER_DIRECTION mDirection;

	private int mLayoutDividerSize;

	/**
	 * X coordinate beyond which a touch counts as the checkbox strip. For example, width 720,
	 * checkbox 60 and padding 20 give 640.
	 */
	private int mListViewScrollRange;

	/**
	 * -1 means no drag row; set by a down in the strip and cleared by a down outside it.
	 */
	private int mStartItemPosition = -1;
	/**
	 * Row most recently reached; it receives mCheckState when the finger leaves it.
	 */
	private int mItemPositionToCheck;
	private int mFirstVisiblePosition;

	private boolean mCheckState;

	/**
	 * Bounds of the tracked row, widened by the divider size so small moves over a divider do not
	 * count as leaving it.
	 */
	private int mBorderTop;
	private int mBorderBottom;

	private boolean mDragable;


	private boolean mIsScrolling;
	/**
	 * Turned false for a gesture in the strip, so a later move outside the strip is rewritten as a
	 * cancel.
	 */
	private boolean mScrollable;
	
	private OnCheckedChangeListener mCheckBoxListener;
	private AbsListView.OnScrollListener mOnScrollListener;

	public DragMultiCheckListener(Context context, ListView mListview, OnCheckedChangeListener listener) {
		
		mContext = context;
		mListView = mListview;
		mCheckBoxListener = listener;
		
		mScrollable = true;
		mIsScrolling = false;
		mDragable = false;
		mResources = mContext.getResources();
		mLayoutDividerSize =  (int)mResources.getDimension(R.dimen.listview_divider_size);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int checkBoxWidth = (int) mResources.getDimension(R.dimen.checkbox_width);
		int listview_padding = (int) mResources.getDimension(R.dimen.listview_padding);
		
		int listViewWidth = mListView.getWidth();
		mListViewScrollRange = listViewWidth - (checkBoxWidth + listview_padding);
		if (event.getX() > mListViewScrollRange) {
			mScrollable = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!mIsScrolling) {
					mDragable = true;
					int startYPosition = (int) event.getY();
					// The row is looked up at x equal to the padding, so only the finger's y
					// position matters.
					mStartItemPosition = mListView.pointToPosition(listview_padding, startYPosition);
					if (mStartItemPosition != -1) {
						mFirstVisiblePosition = mListView.getFirstVisiblePosition();
						if (mFirstVisiblePosition != -1) {
							// Child index is the adapter position minus the first visible
							// position.
							View view = mListView.getChildAt(mStartItemPosition - mFirstVisiblePosition);
							if (view != null) {
								setBorder(view);

								view.setPressed(true);
								view.playSoundEffect(SoundEffectConstants.CLICK);
								if (mCheckBoxListener != null) {
									// The drag applies the opposite of the start row's state: a
									// checked start row makes the whole drag uncheck.
									mCheckState = !mCheckBoxListener.isCheckedPosition(mStartItemPosition);
								}
								mItemPositionToCheck = mStartItemPosition;
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mStartItemPosition != -1) {
					if (mCheckBoxListener != null) {
						// Applies the state to the last tracked row; a tap that never leaves the
						// start row toggles just that row here.
						mCheckBoxListener.onCheckedChanged(mItemPositionToCheck, mCheckState); 
					}
					mDragable = false;
					mScrollable = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:

				if (mDragable == false || mStartItemPosition == -1) {
					break;
				}

				int curY = (int) event.getY();
				mFirstVisiblePosition = mListView.getFirstVisiblePosition();
				View view = mListView.getChildAt(mItemPositionToCheck - mFirstVisiblePosition);

				boolean curCheckState = mCheckBoxListener.isCheckedPosition(mItemPositionToCheck);

				// Still inside the current item: show it pressed while its check state differs from the drag target
				if (isInBorder(curY)) {
					if (curCheckState != mCheckState) {
						view.setPressed(true);
					}
					break;
				}

				// The finger has left the bounds: they move to the row now under the finger, and
				// the row being left receives the state.
				changeBorder(listview_padding, curY);
				if (mCheckBoxListener != null) {
					mCheckBoxListener.onCheckedChanged(mItemPositionToCheck, mCheckState); 
				}

				int curItemPosition = mListView.pointToPosition(listview_padding, curY);
				// Over a gap or past the last row, -1 comes back and the tracked row stays the
				// same.
				if (curItemPosition != -1) {

					mDirection = getDirection(curItemPosition);
					if (mCheckBoxListener != null) {
						if (mDirection == OUT_OF_BORDER_DIRECTION.DOWN) {
							
							// Fills rows jumped over by a fast move. Tracked 3, now at 7: rows 4,
							// 5 and 6 are set, and row 7 is set later when left or on up.
							if (mItemPositionToCheck != curItemPosition - 1) {
								for (int i = mItemPositionToCheck + 1; i < curItemPosition; ++i) {
									mCheckBoxListener.onCheckedChanged(i, mCheckState);
								}
							}
						} else {
						
							// Upward mirror: tracked 7, now at 3, sets rows 6, 5 and 4.
							if (mItemPositionToCheck != curItemPosition + 1) {
								for (int i = mItemPositionToCheck - 1; i > curItemPosition; --i) {
									mCheckBoxListener.onCheckedChanged(i, mCheckState);
								}
							}
						}
					}

					mItemPositionToCheck = curItemPosition;
				}
				break;
			}
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// A move outside the strip ends the drag; if the gesture began in the strip, the event
			// becomes a cancel so the list does not react to it, and the tracked row receives the
			// state.
			mDragable = false;
			if (mScrollable == false) {
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
			if (mStartItemPosition != -1 && mCheckBoxListener != null) {
				mCheckBoxListener.onCheckedChanged(mItemPositionToCheck, mCheckState); 
			}
			break;
		case MotionEvent.ACTION_DOWN:
			mStartItemPosition = -1;
			mScrollable = true;
			// A down outside the strip is passed on so the list receives it.
			if (!mIsScrolling) {
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			mDragable = false;
			mScrollable = true;
			break;
		}
		return false;
	}
	/**
	 * Equal positions yield UP.
	 */
	public OUT_OF_BORDER_DIRECTION getDirection(int curItemPosition) {
		return (curItemPosition - mItemPositionToCheck) > 0 ? OUT_OF_BORDER_DIRECTION.DOWN : OUT_OF_BORDER_DIRECTION.UP;
	}

	/**
	 * Delegates to setItemChecked, which does nothing when there is no list view.
	 */
	public void onChangedCheckState(int nPos, boolean bChecked)
	{
		setItemChecked(nPos, bChecked);
	}

	protected void setItemChecked(int position, boolean bChecked)
	{
		if( null != mListView ){
			mListView.setItemChecked(position, bChecked);
		}
	}
	/**
	 * Strict comparisons: a y exactly on an edge counts as outside.
	 */
	public boolean isInBorder(int curY) {
		return mBorderTop < curY && curY < mBorderBottom;
	}

	public void changeBorder(int listview_padding, int y) {
		int itemPosition = mListView.pointToPosition(listview_padding, y);
		// Uses the first visible position saved at the last down or move; with no child view
		// there, the bounds stay as they were.
		View view = mListView.getChildAt(itemPosition - mFirstVisiblePosition);
		if (view != null) {
			setBorder(view);
		}
	}

	public void setBorder(View view) {
		if (view != null) {
			int top = view.getTop();
			int bottom = view.getBottom();
			// For example, top 100, bottom 200 and divider 2 give bounds 98 to 202.
			mBorderTop = top - mLayoutDividerSize;
			mBorderBottom = bottom + mLayoutDividerSize;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a fling, the state that is neither idle nor touch scroll, sets mIsScrolling.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			mIsScrolling = true;
		} else {
			mIsScrolling = false;
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}		
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}
}
