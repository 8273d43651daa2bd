/*
 * Drives the message list's multi-selection mode. setMultiCheckActionBar starts an ActionMode
 * whose ModeCallback inflates the choice menu, installs a custom header showing the checked count,
 * and wires a confirm button and a close control taken from the list fragment's view. Whenever the
 * mode is invalidated, onPrepareActionMode recounts the list view's checked items, swaps the
 * check-all and release-all entries, and enables or disables the confirm button. The outer object
 * and its callback share the header text views, the current ActionMode and the MsgboxList fragment
 * found at construction. onCreateActionMode must run before setMultiCheckTitle, because it assigns
 * the text views that setMultiCheckTitle writes to.
 */
package com.almero.app.mms.ui.msgbox.actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.ConfirmButtonEF78;
import com.almero.app.mms.ui.msgbox.MsgboxList;
import com.almero.app.mms.ui.msgbox.MsgboxListAdapter;
import com.almero.app.mms.ui.widget.MsgListPopupWindow;
import com.almero.app.mms.util.Log;

public class MultiCheckActionBar implements IMsgListActionBar {
    private final String TAG = "MultiCheckActionBar";
    protected final Context mContext;
    protected final Activity mActivity;
    protected final ActionBar mActionBar;
    protected ModeCallback mModeCallback;
    /**
     * These are static but reloaded from resources by every constructor, so all instances share
     * the strings loaded most recently.
     */
    private static String CHECK_ALL;
    private static String CHECK_RELEASE;

    // multi chioce-mode
    protected ActionMode mActionMode;
    private TextView mSelectTextView;
    private TextView mSelectCountView;
    protected MsgboxList mMsgBoxList;

    public MultiCheckActionBar(Activity activity, ActionBar actionbar) {
        mActivity = activity;
        // Strings and animations are loaded through the application context rather than the
        // activity.
        mContext = activity.getApplicationContext();
        mActionBar = actionbar;
        // findFragmentById returns null when no fragment sits in that container, and the cast
        // throws ClassCastException if a different fragment type is there.
        mMsgBoxList = (MsgboxList)mActivity.getFragmentManager().findFragmentById(R.id.created);
        CHECK_ALL = mContext.getString(R.string.str_check_all);
        CHECK_RELEASE = mContext.getString(R.string.str_check_release);
    }

    @Override
    public void setTitle(String title) {
        // The title argument is ignored, and the header shows the checked count instead.
        setMultiCheckTitle();
    }

    @Override
    public void setActionbar() {
        setMultiCheckActionBar(null);
    }

    @Override
    public Handler getInputMethodHandler() {
        return null;
    }

    @Override
    public ActionMode setMultiCheckActionBar(IMsgListActionBar actionBar) {
        // A new callback is built on every call, so the custom header view is inflated again for
        // each new mode; startActionMode returns null if the activity declines to start one.
        mModeCallback = new ModeCallback();
        mActionMode = mActivity.startActionMode(mModeCallback);
        return mActionMode;
    }

    @Override
    public void setMultiCheckTitle() {
        // For example, with 3 rows checked, the title is formatted with 3, and the delete-menu and
        // confirm-button checks also receive 3.
        int checkedCount = mMsgBoxList.getListView().getCheckedItemCount();
        mSelectTextView.setText(mContext.getString(R.string.str_list_multi_title, checkedCount));
        // The callback exists only after setMultiCheckActionBar, so before that only the title
        // text is updated.
        if (mModeCallback != null) {
            mModeCallback.checkDeleteMenuIcon(checkedCount);
            mModeCallback.checkRemoveButton(checkedCount);
        }
    }

    @Override
    public void goneActionbar() {
    }

    /**
     * onItemCheckedStateChanged is empty, so the count and menu refresh only through
     * setMultiCheckTitle or through invalidate, which leads to onPrepareActionMode.
     */
    protected class ModeCallback implements AbsListView.MultiChoiceModeListener  {
        private View mMultiSelectActionBarView;
        private ConfirmButtonEF78 mConfirmButton;
        private RelativeLayout mBottomTapPanelLayout;

        private MsgListPopupWindow mPopup;
        /**
         * This becomes true in onDestroyActionMode and is stored as the mode's tag there.
         */
        private boolean mIsClose = false;
        private Menu mDeleteMenu;

        private View mAccountSpinner;

        /**
         * The confirm button uses the same call as the delete menu item: it passes the adapter's
         * cursor and the list view's checked positions to procActionCheckItem.
         */
        private final View.OnClickListener doneListener =
                new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mMsgBoxList.procActionCheckItem(mMsgBoxList.getAdapter().getCursor(), mMsgBoxList.getListView().getCheckedItemPositions());
            }
        };

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            mActivity.getMenuInflater().inflate(R.menu.choice_mode_menu, menu);

            // The header view is cached on this callback instance, so it is reused if the mode is
            // created again with the same callback.
            if (mMultiSelectActionBarView == null) {
                // The decor view is passed only for layout parameters; with attachToRoot false,
                // the action mode, not the window, owns the view.
                mMultiSelectActionBarView = (ViewGroup) LayoutInflater.from(mActivity).inflate(
                        R.layout.action_bar_custom_view, (ViewGroup) mActivity.getWindow().getDecorView(), false);
            }

            mode.setCustomView(mMultiSelectActionBarView);
            // These assign outer-class fields, which setMultiCheckTitle and checkDeleteMenuIcon
            // then write to.
            mSelectTextView = (TextView)mMultiSelectActionBarView.findViewById(R.id.spinner_title);
            mSelectCountView = (TextView)mMultiSelectActionBarView.findViewById(R.id.spinner_count);
            // A single animation instance drives both text views, so they slide in together.
            Animation actionbarVisibleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.pt_slide_in_up);
            mSelectTextView.startAnimation(actionbarVisibleAnimation);
            mSelectCountView.startAnimation(actionbarVisibleAnimation);
            mSelectCountView.setVisibility(View.VISIBLE);

            // Both helpers search the fragment's own view, so the fragment must have created its
            // view before the mode starts.
            setConfirmButton(mMsgBoxList.getView());
            setBottomTapPanel(mMsgBoxList.getView());

            // click Listener Binding
            View spin_close = mMultiSelectActionBarView.findViewById(R.id.spinner_close);
            // Marks the close view with a true tag, keyed by its own id.
            spin_close.setTag(R.id.spinner_close, Boolean.valueOf(true));

            // The close control works in two steps. With 3 rows checked, the first tap calls
            // allItemRelease and invalidates, and the mode stays open. A second tap, now with 0
            // checked, finishes the mode.
            spin_close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int checkedCount = mMsgBoxList.getListView().getCheckedItemCount();
                    if (checkedCount == 0) {
                        mode.finish();
                    } else {
                        mMsgBoxList.allItemRelease();
                        mode.invalidate();
                    }
                }
            });
            return true;
        }

        private void setConfirmButton(View fragementView){
            mConfirmButton = new ConfirmButtonEF78(
                    fragementView.findViewById(R.id.confirm_button_layout));

            // The confirm button shares doneListener with the delete path.
            mConfirmButton.setConfirmClickListener(doneListener);
            // Animation
            Animation mConfirmButtonVisibleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.pt_slide_in_down);
            // The button slides down into view each time the mode is created.
            mConfirmButton.startAnimation(mConfirmButtonVisibleAnimation);
        }

        private void setBottomTapPanel(View fragementView){
            // The panel is only cached here; its visibility is set in onDestroyActionMode.
            mBottomTapPanelLayout = (RelativeLayout)fragementView.findViewById(R.id.bottom_tap_panel_layout);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // This is a fallback for a missing header; the view it inflates is set on the mode but
            // not stored in the field.
            if (mMultiSelectActionBarView == null) {
                ViewGroup v = (ViewGroup) LayoutInflater.from(mActivity).inflate(
                        R.layout.action_bar_custom_view, (ViewGroup) mActivity.getWindow().getDecorView(), false);
                mode.setCustomView(v);
            }
            // The menu is kept so that later calls from setMultiCheckTitle can toggle entries
            // outside a prepare pass.
            mDeleteMenu = menu;
            int checkedCount = mMsgBoxList.getListView().getCheckedItemCount();
            checkDeleteMenuIcon(checkedCount);
            checkRemoveButton(checkedCount);
            return true;
        }

        /**
         * For example, with an adapter of 5 rows, 5 checked shows release_all and hides check_all,
         * while 4 checked does the opposite; a null adapter always shows check_all.
         */
        protected void checkDeleteMenuIcon(int checkedCount) {
            mSelectCountView.setText(String.valueOf(checkedCount));
            MsgboxListAdapter adapter = mMsgBoxList.getAdapter(); 
            if (adapter != null && adapter.getCount() == checkedCount) {
                setMenuVisible(mDeleteMenu, R.id.check_all, false);
                setMenuVisible(mDeleteMenu, R.id.release_all, true);
            } else {
                setMenuVisible(mDeleteMenu, R.id.check_all, true);
                setMenuVisible(mDeleteMenu, R.id.release_all, false);
            }
        }

        protected void checkRemoveButton(int checkedCount){
            // Zero checked disables the confirm button, and any positive count enables it; the
            // button is made visible in both cases.
            boolean menuVisible = (checkedCount == 0)? false : true;
            mConfirmButton.setVisibility(View.VISIBLE);
            Log.e(TAG, "setConfirmEnabled(menuVisible) : " + menuVisible);
            mConfirmButton.setConfirmEnabled(menuVisible);
        }

        public ConfirmButtonEF78 getConfirmButton(){
            return mConfirmButton;
        }

        public Menu getMenu() {
            return mDeleteMenu;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The check-all and release-all entries invalidate the mode so that
            // onPrepareActionMode recomputes the menu and button. Unknown ids fall through, and
            // true is still returned.
            switch (item.getItemId()) {
                case R.id.delete:
                    mMsgBoxList.procActionCheckItem(mMsgBoxList.getAdapter().getCursor(), mMsgBoxList.getListView().getCheckedItemPositions());
                    break;
                case R.id.check_all:
                    mMsgBoxList.allItemCheck();
                    mode.invalidate();
                    break;
                case R.id.release_all:
                    mMsgBoxList.allItemRelease();
                    mode.invalidate();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mIsClose = true;
            if (mPopup != null) {
                mPopup.dismiss();
            }
            // The close flag becomes the mode's tag only when the outer field holds a started
            // mode.
            if (mActionMode != null) {
                mActionMode.setTag(mIsClose);
            }
            // The list returns to normal mode before the confirm button is hidden and the bottom
            // panel is restored or kept hidden.
            mMsgBoxList.startNomalMode();
            mConfirmButton.setVisibility(View.GONE);
            // The bottom tab panel comes back only for the thread box list and stays hidden for
            // every other type.
            if (mMsgBoxList.getMsgBoxListType() == MsgboxList.LIST_TYPE_THREADBOX) {
                mBottomTapPanelLayout.setVisibility(View.VISIBLE);
            } else {
                mBottomTapPanelLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
        }

        /**
         * Ids missing from the menu are skipped, so a menu without check_all or release_all does
         * not throw.
         */
        private void setMenuVisible(Menu menu, int id, boolean visible) {
            MenuItem mi = menu.findItem(id);
            if (mi != null) {
                mi.setVisible(visible);
            }
        }
    };

}
