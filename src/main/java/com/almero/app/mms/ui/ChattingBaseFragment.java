package com.almero.app.mms.ui;

import android.app.Fragment;

/**
 * Base of the message fragments that ChattingList shows in its message pane (R.id.created): the
 * thread's list (ChattingMessageFragment) and the single message viewer (SingleMessageFragment).
 * The screen passes Back and its window focus on to the fragment shown there.
 */
public class ChattingBaseFragment extends Fragment {

    /**
     * Back pressed on the screen. Returns true when the fragment used it (for instance to leave a
     * choice mode), false to let the screen go back.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The screen's window gained or lost focus.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
