/*
 * Turns the action bar into a search field. setActionbar swaps in a custom layout with a
 * SearchView, gives it the activity's searchable configuration and the hosting fragment's query
 * listener, and builds a popup of three search scopes whose chosen index getCurrentItem reports.
 * Keyboard show and hide requests go through mAsyncTrick, a Handler, so they run from the message
 * queue after the current call returns; callers reach it through getInputMethodHandler. Closing
 * the search view hides the keyboard and finishes the activity. The multi-check methods do nothing
 * here.
 */
package com.almero.app.mms.ui.msgbox.actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.ui.widget.MsgListPopupWindow;

import java.util.ArrayList;

public class SearchActionBar implements IMsgListActionBar {
    private final Context mContext;
    private final Activity mActivity;
    private final ActionBar mActionBar;
    private ViewGroup mActionBarCustomView;
    private View mAccountSpinner;
    private ViewGroup mAccountSpinnerContainer;
    private SearchView mSearchView;
    private TextView mTitleView;
    /**
     * Holds 0, 1 or 2, matching the popup order of all, body and address.
     */
    private int mSelectedIndex = 0;
    private static final int SEARCH_STRING_MAX = 2048;
    /**
     * These are message codes handled by mAsyncTrick.
     */
    private final int EVENT_ASYNC_OPEN_SW_KEYBOARD = 1;
    private final int EVENT_ASYNC_CLOSE_SW_KEYBOARD = 2;

    public SearchActionBar(Activity activity, ActionBar actionbar) {
        mActivity = activity;
        mContext = activity;
        mActionBar = actionbar;
    }

    @Override
    public void setTitle(String title) {
        // skip to set TitleName on the Actionbar in Search Mode
    }

    @Override
    public void setActionbar() {
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.action_bar_custom_search_view);

        mActionBarCustomView = (ViewGroup) mActionBar.getCustomView();

        mAccountSpinnerContainer = (ViewGroup) mActionBarCustomView.findViewById(R.id.account_spinner_container);
        if (mAccountSpinnerContainer != null) {
            mAccountSpinnerContainer.setFocusableInTouchMode(true);
        }
        mAccountSpinner = mActionBarCustomView.findViewById(R.id.title_layout);
        mTitleView = (TextView) mActionBarCustomView.findViewById(R.id.spinner_title);
        mSearchView = (SearchView) mActionBarCustomView.findViewById(R.id.search_view);
        // Expanding the search view right away shows the text field without a tap on the search
        // icon.
        mSearchView.onActionViewExpanded();
        mSearchView.setFocusable(true);
        mSearchView.setFocusableInTouchMode(true);
        // Both select and click read the row's SUGGEST_COLUMN_TEXT_1 and submit it as the query. A
        // closed cursor or empty text does nothing, yet true is still returned, so the default
        // suggestion handling never runs.
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            public boolean onSuggestionSelect(int position) {
                if (mSearchView != null) {
                    final CursorAdapter suggestionAdapter = mSearchView.getSuggestionsAdapter();
                    if (suggestionAdapter != null) {
                        final Cursor c = (Cursor) suggestionAdapter.getItem(position);
                        if (c != null && !c.isClosed()) {
                            String suggestion = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                            if (!TextUtils.isEmpty(suggestion)) {
                                mSearchView.setQuery(suggestion, true);
                            }
                        }
                    }
                }
                return true;
            }
            public boolean onSuggestionClick(int position) {
                if (mSearchView != null) {
                    final CursorAdapter suggestionAdapter = mSearchView.getSuggestionsAdapter();
                    if (suggestionAdapter != null) {
                        final Cursor c = (Cursor) suggestionAdapter.getItem(position);
                        if (c != null && !c.isClosed()) {
                            String suggestion = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                            if (!TextUtils.isEmpty(suggestion)) {
                                mSearchView.setQuery(suggestion, true);
                            }
                        }
                    }
                }
                return true;
            }
        });
        // The keyboard request is queued rather than made now, so it is handled after this setup
        // finishes.
        mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_OPEN_SW_KEYBOARD);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(mActivity.getComponentName());
            mSearchView.setSearchableInfo(info);
        }

        // set SearchView query listener
        Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.created);
        // Queries reach the fragment only if it implements OnQueryTextListener; otherwise no text
        // listener is set.
        if (fragment instanceof SearchView.OnQueryTextListener) {
            mSearchView.setOnQueryTextListener(((SearchView.OnQueryTextListener)fragment));
        }

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                // The hide request is queued before finish, so it is handled after finish has been
                // called.
                mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_CLOSE_SW_KEYBOARD);
                mActivity.finish();
                return true;
            }
        });

        // The popup is anchored to the title layout, which opens it on click.
        final MsgListPopupWindow popup = new MsgListPopupWindow(mActivity, mAccountSpinner);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                popup.dismiss();
                mTitleView.setText((CharSequence)popup.getAdapter().getItem(arg2));

                // Positions 0 to 2 update the stored index; any other position changes the title
                // but keeps the previous index.
                switch(arg2) {
                case 0:
                    mSelectedIndex = 0;
                    break;
                case 1:
                    mSelectedIndex = 1;
                    break;
                case 2:
                    mSelectedIndex = 2;
                    break;
                }
            }
        });

        // make an adapter for popup
        ArrayList<String> list = new ArrayList<String>();
        // The order of insertion sets the index values used by mSelectedIndex.
        list.add(mContext.getString(R.string.str_search_all));
        list.add(mContext.getString(R.string.str_search_body));
        list.add(mContext.getString(R.string.str_search_address));
        popup.setAdapter(list);
        popup.setWidth(mContext.getResources().getDimensionPixelSize(R.dimen.msg_search_popup_width));

        // The title is taken from the stored index, so calling setActionbar again shows the scope
        // chosen before.
        mTitleView.setText((CharSequence)popup.getAdapter().getItem(mSelectedIndex));
        mAccountSpinner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popup.show();
            }
        });

        // The scope title layout starts hidden while its container is shown.
        mAccountSpinner.setVisibility(View.GONE);
        mAccountSpinnerContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A Handler made with no Looper argument binds to the Looper of the thread that builds this
     * object.
     */
    public final Handler mAsyncTrick = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_ASYNC_OPEN_SW_KEYBOARD: {
                InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearchView, 0);
                break;
            }
            case EVENT_ASYNC_CLOSE_SW_KEYBOARD: {
                InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The window token of the search view identifies which window's keyboard to hide.
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                break;
            }
            }
        }
    };

    @Override
    public Handler getInputMethodHandler() {
        return mAsyncTrick;
    }

    @Override
    public ActionMode setMultiCheckActionBar(IMsgListActionBar actionBar) {
        // skip
        return null;
    }

    @Override
    public void setMultiCheckTitle() {
        // skip
    }

    // For searchMode's popup
    public int getCurrentItem() {
        // The value is one of 0, 1 or 2, as set by the popup listener.
        return mSelectedIndex;
    }

    @Override
    public void goneActionbar() {
    }
}
