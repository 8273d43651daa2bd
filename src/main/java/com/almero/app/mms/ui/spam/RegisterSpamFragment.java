/*
 * Lists registered spam numbers or spam words on top of MsgboxList, and mSpamType selects which
 * one. Constructors set the type, onSaveInstanceState stores it, and onCreate restores it before
 * the base class runs. onActivityCreated starts the list query on the SpamManagePersister URI for
 * that type. New entries and edits open SpamEditor for a result, and onActivityResult shows a
 * toast when the editor reports that an old entry was deleted. Entries are deleted either from
 * multi-check mode through procDeleteCheckedItem or from the long-press popup through
 * procSpamChildQuickEvent. Both paths report through showDeleteResult.
 */
package com.almero.app.mms.ui.spam;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.data.header.SpamDataHeader;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.ui.msgbox.MsgboxList;
import com.almero.app.mms.ui.msgbox.MsgboxListAdapter;
import com.almero.app.mms.ui.msgbox.actionbar.NomalActionBar;
import com.almero.app.mms.ui.widget.MsgPopupSimpleListAdapter;
import com.almero.app.mms.util.Toast;

import java.util.ArrayList;

public class RegisterSpamFragment extends MsgboxList implements AdapterView.OnItemClickListener{

    /**
     * Either "spamnum" or "spamtext". Every check compares it case-insensitively with "spamnum",
     * so any other value acts as the word list. It must be non-null by onActivityCreated.
     */
    private String mSpamType = null;

	private static final int REQUEST_CODE_SPAM_EDITOR = 13;
    
    /**
     * Leaves mSpamType null. It is filled only by onCreate from saved state, which is the path
     * taken when the framework re-creates the fragment.
     */
    public RegisterSpamFragment() {
    }

    /**
     * LIST_TYPE_SPAMNUMBOX maps to "spamnum" and LIST_TYPE_SPAMWORDBOX to "spamtext". Any other
     * value falls back to "spamnum".
     */
    public RegisterSpamFragment(int type) {
    	switch(type) {
    	case LIST_TYPE_SPAMNUMBOX:
    		mSpamType = "spamnum";
    		break;
    	case LIST_TYPE_SPAMWORDBOX:
    		mSpamType = "spamtext";
    		break;
    	default:
    		mSpamType = "spamnum";
    		break;
    	}
    }
	
	/**
	 * type must be non-null; "SPAMNUM" becomes "spamnum" and every other string becomes
	 * "spamtext".
	 */
	public RegisterSpamFragment(String type) {
		if (type.equalsIgnoreCase("spamnum"))
			mSpamType = "spamnum";
		else
			mSpamType = "spamtext";    		
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so mSpamType is set before the base class's onCreate runs.
		if(savedInstanceState != null)
			mSpamType = savedInstanceState.getString("mSpamType");
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		startAsyncQuery(this.getBaseUri(), this.getProjection(),
                this.getSelection(), this.getSelectionArgs(), getSortOrder());

        setHasOptionsMenu(true);
        
        // The empty text, like the header title and the toasts, differs between the number list
        // and the word list.
        if(mSpamType.equalsIgnoreCase("spamnum"))
        	setEmptyText(getString(R.string.str_no_spamnum));
        else
        	setEmptyText(getString(R.string.str_no_spamtext));
        
        // Cast assumes the base class's action bar wrapper returns a NomalActionBar.
        NomalActionBar actionBar = (NomalActionBar) mActionBar.getActionbar();
        actionBar.setTitleSize(getResources().getDimension(R.dimen.spam_register_header_size));
	}					
	
	@Override
    public void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);		
		outState.putString("mSpamType", mSpamType);	
		
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) { 
    	case REQUEST_CODE_SPAM_EDITOR: 
	    	// Only RESULT_OK with non-null data is examined; cancellations and other request codes
	    	// do nothing.
	    	switch(resultCode) {
	    	case Activity.RESULT_OK:
		    	if(data != null) {
		    		boolean isOldSpamDeleted = data.getBooleanExtra("old_spam_deleted", false);
		    		if (isOldSpamDeleted) { 			    		
			    		if(mSpamType.equalsIgnoreCase("spamnum"))		    		
			    			Toast.makeText(getActivity(), R.string.str_exceed_spam_num_delete_old_spam, Toast.LENGTH_SHORT).show();
			    		else 
			    			Toast.makeText(getActivity(), R.string.str_exceed_spam_text_delete_old_spam, Toast.LENGTH_SHORT).show();
		    		}
		    	}
	    		break;
	    	}
	    	break;
		}
	}
	
	@Override
	public Uri getBaseUri() {
		// Query and update use the same URI, chosen per spam type by SpamManagePersister.
		return SpamManagePersister.returnUri(mSpamType);
	}
	
	@Override
	public Uri getUpdateUri(){
		return SpamManagePersister.returnUri(mSpamType);
	}

	@Override
	public String[] getProjection(){
		// Null projection, selection and arguments fetch every column of every row at the URI.
		return null;
	}

	@Override
	public String getSelection(){
		return null;
	}	

	@Override
	public String[] getSelectionArgs(){
		return null;
	}

	@Override
	public int getCursorCountInFirstLoaded() {
		return -1;
	}

	@Override
	public int getMinCursorCount() {
		return -1;
	}

	@Override
	public int getUpdateCursorCountInScroll() {
		return -1;
	}		
	
	/**
	 * Every query from this list goes out with LIST_QUERY_TOKEN.
	 */
	@Override
	protected boolean startAsyncQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {

		return startAsyncQuery(LIST_QUERY_TOKEN, uri, projection, selection, selectionArgs, orderBy);			
	}	
	
	@Override
	public MsgboxListQueryHandler initQueryHandler() {
		// Puts the spam-specific completion handling below into the base class's query path.
		return new SpamboxListQueryHandler(this.getContext().getContentResolver());

	}
	
	@Override
	public MsgboxContentObserver initContentObserver() {
		return new MsgboxContentObserver(new Handler());
	}
	
	private final class SpamboxListQueryHandler extends MsgboxListQueryHandler {
		public SpamboxListQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}
		
		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			switch(token) {
			// UPDATE_QUERY_TOKEN gets the base handling first. A positive result refreshes the new-message
			// indicator, and the menu is re-prepared either way so Delete visibility follows the
			// row count.
			case UPDATE_QUERY_TOKEN:
				super.onUpdateComplete(token, cookie, result);
				
				// result counts updated rows, so at least one change refreshes the indicator.
				if( result >= 1 )
					MessagingNotification.nonBlockingUpdateNewMessageIndicator(RegisterSpamFragment.this.getContext(), false, false);
				
				RegisterSpamFragment.this.getActivity().invalidateOptionsMenu();
				break;
			default:
				super.onUpdateComplete(token, cookie, result);
			}
			
		}
	}	
	
	@Override
	protected MsgboxListAdapter initAdapter(boolean isAutoQuery) {
		// The adapter is built for this fragment's spam type.
		return new SpamListAdapter(this.getActivity(), mSpamType, 0);
	}
	
	@Override
	public boolean getIsAutoQuery() {
		return true;
	}

	@Override
	protected int procCalMessageBoxTotalCount() {
		// Counts rows in the list view's adapter, so it reflects what is currently loaded, not a
		// separate query.
		return getListView().getAdapter().getCount();
	}
	
	@Override
	protected int getLocationForViewer() {
		return 4;
	}

	@Override
	public int getMsgBoxListType() {
		return LIST_TYPE_SPAMBOX;
	}
	
	@Override
	public String initSortOrder() {
		return "_id desc";
	}

	@Override
	protected String getHeaderTitle() {
		return mSpamType.equalsIgnoreCase("spamnum") ? getResources().getString(R.string.str_block_spam_num) : getResources().getString(R.string.str_block_spam_word);
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // The menu is added only when the host activity's layout has an R.id.created view.
	    if( menu != null && getActivity().findViewById(R.id.created) != null ) {
	    	inflater.inflate(R.menu.spam_edit_menu, menu);
	    }
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if( menu != null && getActivity().findViewById(R.id.created) != null ) { 			
			int mCount = procCalMessageBoxTotalCount();
			
			// For example, a count of 0 hides Delete, and 1 or more shows it.
			if ( mCount <= 0 )
				menu.findItem(R.id.menu_delete).setVisible(false);
			else 
				menu.findItem(R.id.menu_delete).setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_compose:
			addSpam();
			
			// Returns false after launching the editor, so the item is not reported as consumed.
			return false;
		}
	
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public boolean procActionCheckItem(Cursor cursor, SparseBooleanArray chkedlist) {
		// After a successful base action with rows still checked, the action mode is closed. The
		// delete toast is shown whether or not it succeeded.
		boolean result = super.procActionCheckItem(cursor, chkedlist);
		if ( result && getListView().getCheckedItemCount() > 0) {
			ActionMode actionMode = mActionBar.getActionMode();
			if(actionMode != null)
				actionMode.finish();	
		}
		
		showDeleteResult(result);
		
		return result;
	}
	
	@Override
	protected boolean procDeleteCheckedItem(Cursor cursor, SparseBooleanArray chkedlist) {
		boolean retValue = false;
		
		// With every row checked, the whole type is cleared. Otherwise the smaller set of ids is
		// sent. With 10 rows and 3 checked, 10/2=5 > 3, so the 3 checked ids go with true. With 7
		// checked, 5 > 7 fails, so the 3 unchecked ids go with false. Integer division decides
		// ties: 9 rows with 4 checked gives 4 > 4 false, so the 5 unchecked ids are sent.
		if ( getListView().getCheckedItemCount() != 0 ) { 
			Cursor mCursor = getAdapter().getCursor();
			
			if ( mCursor == null ) 
				retValue = false;
			else { 
				if ( mCursor.getCount() == getListView().getCheckedItemCount() ) 
					retValue = SpamManagePersister.deleteAllSpam(getActivity(), mSpamType);
				else { 
					ArrayList<String> mItemList = new ArrayList<>();
					
					mCursor.moveToFirst(); 
					if ( mCursor.getCount() / 2 > getListView().getCheckedItemCount() ) {
						do {
							SpamDataHeader mData = new SpamDataHeader(mCursor);
							
							// Rows with a null spam key or a null id are left out of the id list.
							if ( mData.getSpamKey() != null && getListView().getCheckedItemPositions().get(mCursor.getPosition()) ) {
								if (mData.getId() !=null)
									mItemList.add(mData.getId().toString());
							}
						} while(mCursor.moveToNext());
						
						retValue = SpamManagePersister.deleteSpamList(getActivity(), mSpamType, mItemList.toArray(new String[mItemList.size()]), true);
					} else { 
						do {
							SpamDataHeader mData = new SpamDataHeader(mCursor);							
							
							if ( mData.getSpamKey() != null && !getListView().getCheckedItemPositions().get(mCursor.getPosition()) )
								if (mData.getId() !=null)
									mItemList.add(mData.getId().toString());
						} while(mCursor.moveToNext());
						
						retValue = SpamManagePersister.deleteSpamList(getActivity(), mSpamType, mItemList.toArray(new String[mItemList.size()]), false);
					}				
				}		
			}
		} else {
			// Nothing checked: a type-specific toast asks the user to check items, and the method
			// returns false.
			if(mSpamType.equalsIgnoreCase("spamnum"))
				Toast.makeText(getActivity(), R.string.str_check_for_delete_spam_num, Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(getActivity(), R.string.str_check_for_delete_spam_text, Toast.LENGTH_SHORT).show();
		}
		
		return retValue;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor mCursor = getAdapter().getCursor();
		
		if ( mCursor != null && mCursor.moveToPosition(position) ) {
			// In multi-check mode a tap toggles the row's check state instead of opening the
			// editor.
			if ( getListView().getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE ) {
				mActionBar.setMultiCheckTitle();
				
				getListView().setItemChecked(position, isCheckedPosition(position));
			} else {
				SpamDataHeader mData = new SpamDataHeader(mCursor);

				if ( mData.getId() != null && mData.getSpamKey() != null) {
					// In the number list the two reserved keys "no_callback_number_value" and
					// "call_reject_number" cannot be edited and only show a toast.
					if ( mData.getSpamKey().equalsIgnoreCase("no_callback_number_value") && mSpamType.equalsIgnoreCase("spamnum") )
						Toast.makeText(getActivity(), R.string.str_no_edit_nocallbacknum, Toast.LENGTH_SHORT).show();
					else if ( mData.getSpamKey().equalsIgnoreCase("call_reject_number") && mSpamType.equalsIgnoreCase("spamnum") )
						Toast.makeText(getActivity(), R.string.str_no_edit_nocallbacknum, Toast.LENGTH_SHORT).show();
					else 
						editSpam(mData.getId(), mData.getSpamKey(), mData.getSpamCheckType());
				}
			}
		}		
	}
	
	/**
	 * The popup title is the text shown in the row's spam_key_1 view. The chosen entry is handed
	 * on with the same position and id; pPos and pId are copies captured by the listener.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
		String spamKey = ((TextView)view.findViewById(R.id.spam_key_1)).getText().toString();
		int pPos = position;
		long pId = id;
		
		MsgPopupSimpleListAdapter adapter = getSpamContextMenuList();	
		
		initPopupList(adapter, // spamBox Context List 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						procSpamChildQuickEvent(which, pPos, pId);
					}
		});
		
		getPopupList().setTitle(spamKey); 
		getPopupList().show();
		getPopupList().setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		return true;
	}
	
	protected MsgPopupSimpleListAdapter getSpamContextMenuList() {		
		MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter(this.getContext());
		
		// Edit is added before Delete; procSpamChildQuickEvent compares the popup's which value
		// with these two constants.
		adapter.addItem(RegisterSpamFragment.QUICK_EVENT_SPAM_EDIT_MODE, getString(R.string.str_edit));
	   	adapter.addItem(RegisterSpamFragment.QUICK_EVENT_SPAM_DELETE_MODE, getString(R.string.str_delete));
		
	   	return adapter ;
	}
	
	protected static final int QUICK_EVENT_SPAM_EDIT_MODE  = 0;
	protected static final int QUICK_EVENT_SPAM_DELETE_MODE = 1;

	protected void procSpamChildQuickEvent(int quickMode, int position, long id) { 
		// Edit reuses onItemClick with null views, so the reserved-key and multi-check rules still
		// apply. Delete removes only this row's id.
		Cursor cursor = getCursor(position);
		
		if ( cursor != null && cursor.getCount() != 0 ) {
			switch(quickMode){
			case QUICK_EVENT_SPAM_EDIT_MODE:
				onItemClick(null, null, position, id);
				break;
			case QUICK_EVENT_SPAM_DELETE_MODE:
				SpamDataHeader sdh = new SpamDataHeader(cursor);
								
				boolean result = SpamManagePersister.deleteSpam(this.getContext(), mSpamType, sdh.getId());
				
				showDeleteResult(result);
				break;
			}
		}
	}
	
	@Override
	public boolean allItemCheck() {
		// Checks every position from 0 to count-1, shows the type-specific toast and always
		// returns true.
		int count = getAdapter().getCursor().getCount();
		
		for(int i = 0; i < count; i++) { 
			getListView().setItemChecked(i, true);
		}
		
		if(mSpamType.equalsIgnoreCase("spamnum"))
			showToastMsg(R.string.str_delete_checked_spam_num);
		else 
			showToastMsg(R.string.str_delete_checked_spam_text);
		
		return true;
	}	
	
	@Override
	public void startNomalMode() {
		
		super.startNomalMode();
	}
	
	@Override
	public void startMultiCheckMode(int actionBarType) {
		if ( getAdapter().getActionMode() != 2 )
			super.startMultiCheckMode(actionBarType);
	}	
	
	private void addSpam() {		
       	// CLEAR_TOP with SINGLE_TOP brings back an editor already in the task instead of stacking
       	// a second one.
       	Intent i = new Intent(getActivity(), SpamEditor.class);		
       	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);		
		// An empty key with save_mode ADD_MODE adds an entry. editSpam uses EDIT_MODE with the id.
		// Both use REQUEST_CODE_SPAM_EDITOR, so onActivityResult can report old entries that were
		// dropped.
		i.putExtra("spam_key", "");
		i.putExtra("spam_type", mSpamType);
		i.putExtra("save_mode", SpamEditor.ADD_MODE);
		i.putExtra("call_location", SpamEditor.LOC_SPAM_LIST);
		startActivityForResult(i, REQUEST_CODE_SPAM_EDITOR);
	}	
	
	private void editSpam(long id, String spamKey, int spamCheckType) {
       	// Unlike addSpam, edit passes the row id, its current key and its check type with
       	// EDIT_MODE.
       	Intent i = new Intent(getActivity(), SpamEditor.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    i.putExtra("spam_id", id);
		i.putExtra("spam_key", spamKey);
		i.putExtra("spam_type", mSpamType);
		i.putExtra("save_mode", SpamEditor.EDIT_MODE);
		i.putExtra("call_location", SpamEditor.LOC_SPAM_LIST);
		i.putExtra("spam_check_type", spamCheckType);
		startActivityForResult(i, REQUEST_CODE_SPAM_EDITOR);		
	}
	
	/**
	 * Picks one of four toasts from the result and the spam type.
	 */
	private void showDeleteResult(boolean result) {
		if (result) {
			if(mSpamType.equalsIgnoreCase("spamnum"))
				Toast.makeText(this.getContext(), R.string.str_delete_spam_num_success, Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(this.getContext(), R.string.str_delete_spam_text_success, Toast.LENGTH_SHORT).show();			
		} else {
			if(mSpamType.equalsIgnoreCase("spamnum"))
				Toast.makeText(this.getContext(), R.string.str_delete_spam_num_fail, Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(this.getContext(), R.string.str_delete_spam_text_fail, Toast.LENGTH_SHORT).show();	
		}
	}
}
