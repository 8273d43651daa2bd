package com.almero.app.mms.ui.msgbox;

/**
 * Holds checked state by list position; the adapter only queries and reports toggles.
 */
public interface OnCheckedChangeListener {
    
    public void onCheckedChanged(int position, boolean checked);
    public boolean isCheckedPosition(int position);

}
