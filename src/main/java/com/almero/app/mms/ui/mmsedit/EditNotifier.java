package com.almero.app.mms.ui.mmsedit;

/**
 * What a message editor (span editor, slide editor, subject field) tells its owner: the text
 * length and attached media size after each change, that input hit the text limit, and whether
 * the soft keyboard is open.
 */
public interface EditNotifier {
	public void notifyTextLenChanged(int textlen);

	public void notifyMediaSizeChanged(int mediasize);

	public void notifyMaxTextInput();

	public void notifyStatusIME(boolean isActive);
}
