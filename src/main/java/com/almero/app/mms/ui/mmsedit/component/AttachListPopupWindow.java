/*
 * Shows a focusable popup holding a horizontal row of menu items, each built from a layout with a
 * text, an icon and a disable overlay. Callers add items with AddItem, set a listener and call
 * show. A tap maps the tapped view back to its position and reports the id stored for that
 * position. The row's item views, mIdList and mEnableList stay index-aligned. Dismissing the popup
 * clears all three and drops the listener, so items and listener must be set again before the next
 * show.
 */
package com.almero.app.mms.ui.mmsedit.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almero.app.mms.R;

import java.util.ArrayList;

public class AttachListPopupWindow {

	
    public static interface OnItemSelected {
    	void onClick(int id);
    }
	
	private Context mContext;
	private PopupWindow mPopup;
	private View mAnchorView;
	private HorizontalListView mListView;
	private ArrayList<Integer> mIdList = new ArrayList<Integer>();
	private ArrayList<Boolean> mEnableList = new ArrayList<Boolean>();
	private LayoutInflater mInflater;
	/**
	 * Set to null by resetData on every dismiss.
	 */
	private OnItemSelected mOnItemSelectedListener;
	
	/*
	* mAnchorView = Base view for attach menu
	*/
	public AttachListPopupWindow(final Context whocares, View anchorview) {
		mContext = whocares;
		mAnchorView = anchorview;
		
		mPopup = new PopupWindow(mContext);
		
		mListView = new HorizontalListView(mContext);
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		mPopup.setContentView(mListView);
		mPopup.setFocusable(true);
		mPopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {	
			@Override
			public void onDismiss() {
				resetData();
			}
		});
	}
	
	public void show() {
		mPopup.setAnimationStyle(R.anim.pt_slide_in_up);
		// The negative y offset lifts the popup up from the anchor's lower edge rather than
		// placing it below the anchor.
		mPopup.showAsDropDown(mAnchorView, -6, -190);
	}
	
	public void dismiss() {
		mPopup.dismiss();
	}
	
	private void resetData() {
		setOnItemSelected(null);
		
		mListView.clear();
		mIdList.clear();
		mEnableList.clear();
	}
	
	public void AddItem(int id, CharSequence str, int resId) {
		AddItem(id, str, resId, true);
	}
	
	public void AddItem(int id, CharSequence str, int resId, boolean bEnable) {
		mIdList.add(Integer.valueOf(id));
		View layout = mInflater.inflate(R.layout.horizontal_menu_item, null);
		
		TextView text = (TextView)layout.findViewById(R.id.text);
		if (null != str)
			text.setText(str);
		else 
			text.setVisibility(View.GONE);
		
		ImageView image = (ImageView)layout.findViewById(R.id.icon);
		if (0 != resId)
			image.setImageResource(resId);
		else
			image.setVisibility(View.GONE);
		
		View main = layout.findViewById(R.id.item);
		main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position in the row, or -1 when the tapped view is not one of the row's item
				// slots; -1 is ignored below.
				onItemSeleced(mListView.indexOf(v));
			}
		});
		
		View disable = layout.findViewById(R.id.disableView);
		
		if (bEnable)
			disable.setVisibility(View.GONE);
		else
			disable.setVisibility(View.VISIBLE);
		mEnableList.add(bEnable);
		
		mListView.addView(layout);
	}
	
	public void setOnItemSelected(OnItemSelected listener) {
		mOnItemSelectedListener = listener;
	}
	
	private void onItemSeleced(int index) {
		if ((null != mOnItemSelectedListener) && (-1 != index) && (index < mIdList.size())) {
			// A disabled item still receives taps; tapping it closes the popup instead of
			// notifying the listener, and that dismiss also clears the listener.
			if (mEnableList.get(index)) {
				mOnItemSelectedListener.onClick(mIdList.get(index).intValue());
			}
			else {
				mPopup.dismiss();
			}
		}
	}
	
}
