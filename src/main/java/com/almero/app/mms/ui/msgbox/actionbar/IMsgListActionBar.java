/*
 * Contract that MsgListActionBarController uses to drive whichever action bar variant is active:
 * setup, titles, entering multi-check mode, the input handler and hiding.
 */
package com.almero.app.mms.ui.msgbox.actionbar;

import android.os.Handler;
import android.view.ActionMode;

public interface IMsgListActionBar {
	void setTitle(String title);
	void setActionbar();
	ActionMode setMultiCheckActionBar(IMsgListActionBar currentActionBar);
	void setMultiCheckTitle();
	Handler getInputMethodHandler();
	void goneActionbar();
}
