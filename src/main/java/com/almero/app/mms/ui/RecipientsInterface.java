/*
 * Declares the callbacks recipient UI code uses to reach its host: inserting, fetching and
 * removing recipient button views by position, reading the button layout width, showing or hiding
 * the scroll layout and returning its ScrollView, refreshing the recipient counter, moving focus
 * and the soft keyboard, and showing toasts and dialogs from either strings or resource ids.
 */
package com.almero.app.mms.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public interface RecipientsInterface {
	public void addRecipientButton(View v, int position, ViewGroup.LayoutParams lp);
	public void removeRecipientButton(int position);
	public int getButtonLayoutWidth();
	public String getDigitSubstringMax(String digitStr);
	public void updateRecipientCounter();
	public int getScrollLayoutVisibility();
	public void setScrollLayoutVisibility(int visible);
	public boolean checkOptionValue();
	public void setRequestEditUtilFocus();	
	public void viewContact(boolean bOption);
	public boolean isClickedButton();	
	public View getRecipientButton(int position);
	public void startCallLogView();
	public void openSWKeyboard();
	public void popupMaxCntToast();
	public void popupComposeToast(String msg);
	public void popupComposeToast(int id);
	public void composeDispDialog(int title, String message, int type);
	public void composeDispDialog(int title, int message, int type);
	public boolean isSMSOnly();
	public ScrollView getScrollView();
}
