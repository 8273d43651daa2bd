/*
 * Declares thirteen operations that a message editor host must provide, covering the recipients
 * editor, focus and keyboard handling, and reserving and sending a message; only
 * getRecipientsEditorText returns a value.
 */
package com.almero.app.mms.util;

public interface IEditUtil {
    public void finishActivity();
    public boolean getRecipientsEditorText();
    public void removeRecipientsEditorText();
    public void updateRecipientsCount();
    public void reserveMessage(boolean backPressed);
    public void viewToNumList();
    public void requestFocusRecipientsEditor();
    public void visibleKeyboardAfterPopup();
    public void nextFocusForSubjectEnterKey();
    public void procOpenSWKeyboard();
    public void goComposerForContact();
    public void sendMessage(boolean bIdentity);
    public void composeSendMessage();
}
