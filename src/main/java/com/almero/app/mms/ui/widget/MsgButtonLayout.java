/*
 * Builds a horizontal row of message buttons in two phases. Each add call inflates a msg_button
 * cell, gives it equal weight and a fixed height, shows its text or image button, and records a
 * MsgButtonItemProc that holds that view. show() then walks the recorded items and applies the
 * background, text or image, enabled state, click handling and focus handling to each. mTxtBtn and
 * mImgBtn are scratch fields reused during show(), so afterwards they point at the last text
 * button and the last image button configured.
 */
package com.almero.app.mms.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.almero.app.mms.R;

import java.util.ArrayList;

public class MsgButtonLayout extends LinearLayout implements MsgButtonInterface {

	private Context mContext;
	/**
	 * Items in the order they were added; the child cells follow the same order because each add
	 * appends both.
	 */
	private ArrayList<MsgButtonItemProc> BtnItemList = new ArrayList<MsgButtonItemProc>();
	
	private Button		mTxtBtn;
	private ImageButton mImgBtn;
	/**
	 * Set by show() to the number of recorded items.
	 */
	private int			mBtnCnt;
	private MsgButtonItem.OnBtnClickListener listener;
	
	public MsgButtonLayout(Context context) {
		this(context, null);
	}

	public MsgButtonLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MsgButtonLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		mContext = context;
		mBtnCnt = 0;
		mTxtBtn = null;
		mImgBtn = null;
    }
	
	/**
	 * Gates every text setter below, so those setters act only on the button mTxtBtn holds at that
	 * moment (the last text button once show() returns) and do nothing when it is null or not
	 * VISIBLE.
	 */
	public boolean IsTxtBtnVisible() {
		if ( mTxtBtn == null || mTxtBtn.getVisibility() != View.VISIBLE )
			return false;
		return true;
	}
	
	/**
	 * Same test for the image button held in mImgBtn, gating the image setters.
	 */
	public boolean IsImgBtnVisible() {
		if ( mImgBtn == null || mImgBtn.getVisibility() != View.VISIBLE )
			return false;
		return true;
	}

	private Drawable getBgImgDrawable() {
		Drawable drawable;
		// Background for the whole row, applied at the start of show().
		drawable = mContext.getResources().getDrawable(R.drawable.btn_default_normal_holo_dark);
		return drawable;
	}
	
	private void setBgImgDrawable(Drawable BgImg) {
		this.setBackgroundDrawable(BgImg);
	}
	
	private Drawable getBtnImgDrawable() {
		Drawable drawable;
		// Selector applied as each button's background in show(); the focus listeners later
		// replace it.
		drawable = mContext.getResources().getDrawable(R.drawable.msg_button_selector);
		return drawable;
	}

	private void setTxtBtnBackgroundDrawbale(Drawable BtnImg) {
		if ( IsTxtBtnVisible() ) 
			mTxtBtn.setBackgroundDrawable(BtnImg);
	}
	
	private void setImgBtnBackgroundDrawbale(Drawable BtnImg) {
		if ( IsImgBtnVisible() ) 
			mImgBtn.setBackgroundDrawable(BtnImg);
	}
	
	private int getTextColor() {
		return mContext.getResources().getColor(R.color.msg_button_focus_text_color);
	}

	public void setTextColor(int color) {
		if ( IsTxtBtnVisible() ) 
			mTxtBtn.setTextColor(color);
	}

	public void setText(String str) {
		if ( IsTxtBtnVisible() ) 
			mTxtBtn.setText(str);
	}

	public void setImage(int resId) {
		if ( IsImgBtnVisible() )
			mImgBtn.setImageDrawable(getResources().getDrawable(resId));
	}

	public void setTxtBtnEnable(boolean Enable) {
		if ( IsTxtBtnVisible() ) 
			mTxtBtn.setEnabled(Enable);
	}

	public void setImgBtnEnable(boolean Enable) {
		if ( IsImgBtnVisible() )
			mImgBtn.setEnabled(Enable);
	}

	public ArrayList<MsgButtonItemProc>  getBtnItemList() {
		return BtnItemList;
	}
	
	/**
	 * Linear search returning the first item whose getMode() equals id, or null when no item
	 * matches or the list is empty.
	 */
	public MsgButtonItem getAddItemIdx(int id) {
		if (getBtnItemList().size() != 0) {
			for (int i = 0; i < getBtnItemList().size(); i++) {
				if (getBtnItemList().get(i).getMode() == id) {
					return getBtnItemList().get(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Inflates one cell with no parent, so its LayoutParams are set by hand: full width with
	 * weight 1 so the cells share the row equally, and a fixed height from a dimension. The cell
	 * is attached and its txt_btn is made VISIBLE here, which is what lets the visibility checks
	 * pass later in show().
	 */
	private MsgButtonItem SetAddedBtnItems(String Text, MsgButtonItem.OnBtnClickListener listener) {
		MsgButtonItemProc item = new MsgButtonItemProc(Text, listener);
		View msgBtnLayout = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.msg_button, null);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.edit_event_custom_action_button_height));
		lp.weight = 1.0f;
		msgBtnLayout.setLayoutParams(lp);
		addView(msgBtnLayout);
		item.setView(msgBtnLayout.findViewById(R.id.txt_btn));
		msgBtnLayout.findViewById(R.id.txt_btn).setVisibility(View.VISIBLE);
		BtnItemList.add(item);
		return item;
    }
	
	/**
	 * Image variant of the method above; it binds and shows the cell's img_btn instead.
	 */
	private MsgButtonItem SetAddedBtnItems(int resId, MsgButtonItem.OnBtnClickListener listener) {
		MsgButtonItemProc item = new MsgButtonItemProc(resId, listener);
		View msgBtnLayout = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.msg_button, null);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.edit_event_custom_action_button_height));
		lp.weight = 1.0f;
		msgBtnLayout.setLayoutParams(lp);
		addView(msgBtnLayout);
		item.setView(msgBtnLayout.findViewById(R.id.img_btn));
		msgBtnLayout.findViewById(R.id.img_btn).setVisibility(View.VISIBLE);
		BtnItemList.add(item);
		return item;
	}

	public MsgButtonItem add(int ResId, MsgButtonItem.OnBtnClickListener listener) {
		return SetAddedBtnItems(ResId, listener);
	}

	public MsgButtonItem add(String Text, MsgButtonItem.OnBtnClickListener listener) {
		return SetAddedBtnItems(Text, listener);
	}
	
	public MsgButtonItem add(final MsgButtonItem.OnBtnClickListener listener) {
		// A bare null resolves to the String overload, since an int cannot take null, so this adds
		// a text cell whose item text is null.
		return SetAddedBtnItems(null, listener);
	}

	/**
	 * Must run after the add calls. Each call reapplies settings to every recorded item, so
	 * calling it again after further adds is how new cells get configured.
	 */
	public void show() {
		ArrayList<MsgButtonItemProc> AddedItemList = getBtnItemList();
		if (AddedItemList != null) {
			setBgImgDrawable(getBgImgDrawable());
			this.setGravity(Gravity.CENTER_VERTICAL);
			for (int i = 0; i < AddedItemList.size(); i++) {
				mBtnCnt = AddedItemList.size();
				final MsgButtonItemProc ItemInfo = AddedItemList.get(i);
				// Items with non-null text are treated as text buttons, and their stored view is
				// cast to Button.
				if (ItemInfo.getText() != null) {
					mTxtBtn = null;
					mTxtBtn = (Button) ItemInfo.getView();
					if (mTxtBtn != null) {
						String str = ItemInfo.getText();
						boolean Enable = ItemInfo.getEnable();
						listener = ItemInfo.getOnClickListener();

						setTxtBtnBackgroundDrawbale(getBtnImgDrawable());
						setTextColor(getTextColor());
						setText(str);
						setTxtBtnEnable(Enable);

						// Forwards a click to the item's own listener, read at click time, and
						// passes the item rather than the view.
						mTxtBtn.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {
								if (ItemInfo.getOnClickListener() != null)
									ItemInfo.getOnClickListener().onClick(ItemInfo);
								}
							});
						// Swaps the background between the focused and normal drawables on each
						// focus change, so after the first change the selector set above is no
						// longer shown.
						mTxtBtn.setOnFocusChangeListener(new OnFocusChangeListener() {
							@SuppressWarnings("deprecation")
							public void onFocusChange(View arg0, boolean hasFocus) {
									Drawable drawable;
									if (hasFocus) {
										drawable = mContext.getResources().getDrawable(R.drawable.btn_default_focused_holo_dark);
									} else{
										drawable = mContext.getResources().getDrawable(R.drawable.btn_default_normal_holo_dark);
									}
									if ( arg0 != null ) {
										arg0.setBackground(drawable);
									}
								};
							});
					}
				}

				// A positive resource id marks an image item; zero or a negative id skips this
				// branch.
				if (ItemInfo.getImage() > 0) {
					mImgBtn = null;
					mImgBtn = (ImageButton) ItemInfo.getView();
					if (mImgBtn != null) {
						int resId = ItemInfo.getImage();
						boolean Enable = ItemInfo.getEnable();
						listener = ItemInfo.getOnClickListener();

						setImgBtnBackgroundDrawbale(getBtnImgDrawable());
						setImage(resId);
						setImgBtnEnable(Enable);

						mImgBtn.setOnClickListener(new ImageButton.OnClickListener() {
							public void onClick(View v) {
								if (ItemInfo.getOnClickListener() != null)
									ItemInfo.getOnClickListener().onClick(ItemInfo);
								}
							});
						mImgBtn.setOnFocusChangeListener(new OnFocusChangeListener() {
							@SuppressWarnings("deprecation")
							public void onFocusChange(View arg0, boolean hasFocus) {
									Drawable drawable;
									if (hasFocus) {
										drawable = mContext.getResources().getDrawable(R.drawable.btn_default_focused_holo_dark);
									} else{
										drawable = mContext.getResources().getDrawable(R.drawable.btn_default_normal_holo_dark);
									}
									if ( arg0 != null ) {
										arg0.setBackground(drawable);
									}
								};
							});
					}
				}
			}
		}
	}

	/**
	 * Empties the item list, drops both button references and removes every child cell, leaving
	 * the row blank for new add calls.
	 */
	public void BtnItemListClear() {
		if (BtnItemList != null || BtnItemList.size() != 0) {
			BtnItemList.clear();
		}
		if (mTxtBtn != null) {
			mTxtBtn = null;
		}
		if (mImgBtn != null) {
			mImgBtn = null;
		}
		removeAllViews();
	}
	 /**
	  * Returns the last image button configured by show(), or null if there is none or after
	  * BtnItemListClear.
	  */
	 public ImageButton getImageButton(){
		 return mImgBtn;
	 }
}
