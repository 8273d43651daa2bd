/*
 * Multi-selection for the spam list. It starts the action mode with SpamModeCallback, which shows
 * a spam menu item only when exactly one row is checked and that row's thread has one recipient.
 * Choosing spam resolves an address from the checked row, checks it against stored spam numbers
 * through SpamManagePersister, and either registers it directly or first asks whether to delete
 * the duplicated entries. Every other menu id goes to the base callback.
 */
package com.almero.app.mms.ui.msgbox.actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.MenuItem;

import com.almero.app.mms.R;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.data.header.ThreadDataHeader;

public class SpamMultiCheckActionBar extends MultiCheckActionBar {

    public SpamMultiCheckActionBar(Activity activity, ActionBar actionbar) {
        super(activity, actionbar);
    }

    @Override
    public ActionMode setMultiCheckActionBar(IMsgListActionBar actionBar) {
        // This matches the base method but installs the spam-aware callback.
        mModeCallback = new SpamModeCallback();
        mActionMode = mActivity.startActionMode(mModeCallback);
        return mActionMode;
    }

    private class SpamModeCallback extends ModeCallback {

        @Override
        public void checkDeleteMenuIcon(int checkedCount) {
            // The base update runs first (count text, check-all and release-all), then the spam
            // item is decided.
            super.checkDeleteMenuIcon(checkedCount);

            boolean menuVisible = false;

            // For example, 2 checked hides spam, 1 checked whose thread has 3 recipients hides it,
            // and 1 checked with a single recipient shows it.
            if (checkedCount == 1) {
                SparseBooleanArray checkedArray = mMsgBoxList.getListView().getCheckedItemPositions();
                if (checkedArray != null) {
                    // The checked-positions array can also hold false entries for unchecked rows,
                    // so the first true value is searched for instead of taking index 0.
                    int index = checkedArray.indexOfValue(true);
                    int position = checkedArray.keyAt(index);
                    Cursor cursor = mMsgBoxList.getCursor(position);

                    ThreadDataHeader mData = new ThreadDataHeader(cursor);
                    ContactList mRecipients = ContactList.getByIds(mData.getRecipientIds(), false);
                    if (mRecipients != null && mRecipients.size() == 1) {
                        menuVisible = true;
                    } else {
                        menuVisible = false;
                    }
                }
            } else {
                menuVisible = false;
            }


            // The menu is null until onPrepareActionMode has stored it, so earlier calls skip the
            // spam item.
            if (getMenu() != null) {
                getMenu().findItem(R.id.spam).setVisible(menuVisible);
            }
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.spam:
                    // This path runs only while the spam item is visible, which the visibility
                    // rule limits to exactly one checked row.
                    SparseBooleanArray checkedArray = mMsgBoxList.getListView().getCheckedItemPositions();
                    int index = checkedArray.indexOfValue(true);
                    int position = checkedArray.keyAt(index);
                    Cursor cursor = mMsgBoxList.getCursor(position);
                    MmsSmsDataHeader data = new MmsSmsDataHeader(cursor);
                    String address;

                    // The address comes from the row's own address, then from the first
                    // recipient's number, and is null when neither exists.
                    if (data.getAddress() != null) {
                        address = data.getAddress();
                    } else if (data.getRecipientIds() != null){
                        ContactList mRecipients = ContactList.getByIds(data.getRecipientIds(), false);
                        address = mRecipients.get(0).getNumber();
                    } else {
                        address = null;
                    }

                    // 디비에서 이미 등록되어 있는 스팸번호 체크
                    if (SpamManagePersister.isExistSpamKeyForAdd(mContext, "spamnum", address) == SpamManagePersister.ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(R.string.delete);
                        builder.setMessage(R.string.str_spam_del_duplicated_items);
    
                        // The address is copied into a final local so the dialog listener can use
                        // it.
                        final String s = address;
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Yes deletes the duplicate entries, registers the number and
                                    // ends the mode; no cancels the dialog and ends the mode
                                    // without registering.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        SpamManagePersister.deleteDuplicatedSpam(mContext, "spamnum", s);
                                        mMsgBoxList.procRegisterSpamNum(s);
                                        mode.finish();
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.cancel();
                                        mode.finish();
                                    break;
                                }
                            }
                        };
    
                        builder.setNegativeButton(R.string.no, listener).setPositiveButton(R.string.yes, listener);
                        builder.show();
                    } else {
                        mMsgBoxList.procRegisterSpamNum(address);
                        mode.finish();
                    }
                    break;
    
                default:
                    // The base callback handles delete, check-all and release-all; its return
                    // value is dropped, and true is returned.
                    super.onActionItemClicked(mode, item);
                    break;
            }

            return true;
        }

    }

}
