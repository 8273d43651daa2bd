/*
 * Lists messages stored on the SIM card, read from the Icc content URI with no projection,
 * selection or paging, and its query override shows a loading popup first. Changes to that URI
 * re-query the list through SimboxContentObserver. Deleting checked rows maps them to SIM indexes.
 * procDeleteInIcc then shows a popup and unregisters the observer, checks the card and deletes in
 * the background. Afterwards it registers the observer again, ends action mode, reports the result
 * and, on success, recounts and re-queries. Opening a row copies its UsimDataHeader fields into
 * the shared ViewerData, for either a half-screen detail fragment or a full viewer built by
 * MessageList.
 */
package com.almero.app.mms.ui.msgbox;

import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.TelephonyExtend;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;

import com.almero.app.mms.R;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.UsimManager;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.data.header.UsimDataHeader;
import com.almero.app.mms.ui.viewer.DetailedMessageFragment;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.Toast;

import java.util.HashSet;

public class SimboxList extends MsgboxList {
	/**
	 * Deletes a set of SIM indexes off the UI thread; the Boolean result and mStatus together
	 * choose the toast shown in onPostExecute.
	 */
	private class procDeleteInIcc extends AsyncTask<Void, Void, Boolean>{
		
		private Context mContext = null;
		/**
		 * SIM indexes from prepareCheckIdList; when this is null, doInBackground returns false
		 * with mStatus still USIM_OK, so the generic delete failure toast is shown.
		 */
		private HashSet<Long> mList = null;
		/**
		 * mStatus becomes USIM_NOT_READY_STATE only when the card status check fails. onPostExecute
		 * shows the SIM read error for USIM_NOT_READY_STATE and the generic delete failure for
		 * anything else.
		 */
		private int mStatus = UsimManager.USIM_OK;
		
		public procDeleteInIcc(Context context, HashSet<Long> list) {
			mContext = context;
			mList = list;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressPopup(MessageProgressPopup.POPUP_TYPE_SAVING, MessageProgressPopup.SUB_TYPE_DELETE);
			  // While the observer is unregistered, changes to the SIM list do not trigger its
			  // re-query; onPostExecute registers it again and, on success, runs the query itself.
			  getContext().getContentResolver().unregisterContentObserver(getContentObserver());
		}
		
		@Override
		protected Boolean doInBackground(Void... Unused) {
			boolean ret = false;
			
			// The loop body runs once: every path sets ret and breaks out.
			do {
				if(mList == null){
					break;
				}

				// The card must report USIM_OK before any delete is tried.
				if(UsimManager.checkUsimStatus() != UsimManager.USIM_OK){
					ret = false;
					mStatus = UsimManager.USIM_NOT_READY_STATE;
					break;
				}

				// Only a result of DELETE_SUCCESS counts as success.
				if(UsimManager.DeleteInUsim(mContext, mList)==UsimManager.DELETE_SUCCESS){
					ret = true;
					break;
				}else{
					ret = false;
					break;
				}
				
			}while(true);
			
			
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean retValue) {
			  // The observer is registered on getBaseUri() again before the popup closes or any
			  // result is shown.
			  getContext().getContentResolver().registerContentObserver(getBaseUri(), true, getContentObserver());
			  closeProgressPopup();
			  // Action mode ends whether the delete succeeded or failed.
			  ActionMode actionMode = mActionBar.getActionMode();
			  if(actionMode != null)
				   actionMode.finish();
			  if (retValue){
				  Toast.makeText(mContext, R.string.str_msg_del_success, Toast.LENGTH_SHORT)
					.show();
				  asyncCalMessageBoxTotalCount();
	        	    // The re-query is skipped once the fragment is no longer attached to an
	        	    // activity.
	        	    if(getActivity() != null)
	        	    {
	        	        showProgressPopup(MessageProgressPopup.POPUP_TYPE_LOADING, MessageProgressPopup.SUB_TYPE_LOADING_MESSAGE);
	        	        startAsyncQuery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
	        	    }
			  }
			  else{
					switch(mStatus){
					case UsimManager.USIM_NOT_READY_STATE:
						Toast.makeText(mContext, R.string.str_sim_read_error, Toast.LENGTH_SHORT)
								.show();
						break;
					default:
						Toast.makeText(mContext, R.string.str_msg_del_fail, Toast.LENGTH_SHORT)
								.show();
						break;
						
					
					}
				 
			}
		}
		
		

		
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListShownNoAnimation(true);
		
		startAsyncQuery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
		
	}
    
    
    @Override
    protected void showDetailViewer(int position) {
        Cursor cursor = getCursor(position);
        if (cursor != null) {
            UsimDataHeader mData = new UsimDataHeader(cursor);
            // All five fields must be non-null for the values to be copied; if any is missing, the
            // detail fragment is still built from getViewerData() as it stands.
            if (mData.getIndexOnIcc() != null && mData.getTransportType() != null && mData.getStatus() != null
                    && mData.getDate() != null && mData.getBody() != null ) {
                
                initViewerData();
                // The SIM index serves as the viewer's id.
                getViewerData().setId(mData.getIndexOnIcc());       // message id
                getViewerData().setViewerType(ViewerData.VIEWER_TYPE_USIM);
                getViewerData().setLocation(getLocationForViewer());
                getViewerData().setUsimStatus(mData.getStatus());
                getViewerData().setDate(mData.getDate());
                getViewerData().setAddress(mData.getAddress());
                getViewerData().setOriginAddress(mData.getOrigAddress());
                getViewerData().setBody(mData.getBody());
				getViewerData().setMsgType(mData.getTransportType());
                getViewerData().setSortOrder(getSortOrder());
                getViewerData().setViewMode(ViewerData.VIEW_MODE_HALF);
            }
            
            mDetailsView = DetailedMessageFragment.newInstance(getViewerData());
            
            mDetailsView.getViewerData(getActivity(), cursor, position, getViewerData());
            
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            
            if(ft != null)
            {
                // Replaces whatever fragment holds R.id.details with a fade, in half view mode,
                // rather than opening the full viewer that showNewViewer uses.
                ft.replace(R.id.details,  mDetailsView);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        }
    }
	
	
	@Override
	protected void showNewViewer(final int position) {
		Cursor cursor = getCursor(position);

		if(cursor != null){
		    UsimDataHeader mData = new UsimDataHeader(cursor);
			// Nothing happens unless MessageList.prepare succeeds for this cursor position and
			// viewer location.
			if(MessageList.prepare(cursor, cursor.getPosition(), getLocationForViewer(), 200, 100)){
				if(mData.getIndexOnIcc() != null && mData.getTransportType() != null && mData.getStatus() != null 
				        && mData.getDate() != null && mData.getBody() != null){

					initViewerData();
					getViewerData().setId(mData.getIndexOnIcc());				// message id
					getViewerData().setViewerType(ViewerData.VIEWER_TYPE_USIM);
					getViewerData().setLocation(getLocationForViewer());
					getViewerData().setUsimStatus(mData.getStatus());
                    getViewerData().setDate(mData.getDate());
                    getViewerData().setAddress(mData.getAddress());
                    getViewerData().setOriginAddress(mData.getOrigAddress());
                    getViewerData().setBody(mData.getBody());
					getViewerData().setMsgType(mData.getTransportType());
                    getViewerData().setSortOrder(getSortOrder());
					getViewerData().setViewMode(ViewerData.VIEW_MODE_FULL);
					
					// mCompleteListener is registered for this location before make is called;
					// when a field is missing, remove drops the list prepared for the location
					// instead.
					MessageList.addCompleteListener(getLocationForViewer(), mCompleteListener);
					MessageList.make(getLocationForViewer());
				} else {
					MessageList.remove(getLocationForViewer());
				}
			}
		}
	}

	@Override
	protected boolean procDeleteCheckedItem(Cursor cursor, SparseBooleanArray chkedlist) {
		boolean isProcessing = false;
    	if(cursor != null){
    	    if(chkedlist.size() == 0){
    	        showToastMsg(R.string.str_please_check_item);
    	    } else {
    	        new procDeleteInIcc(getContext(), prepareCheckIdList(chkedlist)).execute();
    	        isProcessing = true;
    	    }
    	}
    	return isProcessing;
    }
	
	/**
	 * Keys of chkedlist are adapter cursor positions; each one is visited and its SIM index
	 * collected, with duplicates collapsing in the HashSet. A single row without an index discards
	 * the whole set and returns null. The adapter cursor is left at the last checked position.
	 */
	private HashSet<Long> prepareCheckIdList(SparseBooleanArray chkedlist){
		Cursor mCursor = getAdapter().getCursor();
		if(mCursor != null){
			UsimDataHeader mData;
			HashSet<Long> mCheckedItemIdList = new HashSet<Long>();
			
			int chkedTotalcnt = chkedlist.size();
			int cnt = 0;
			for(cnt = 0; cnt < chkedTotalcnt; cnt++){
				mCursor.moveToPosition(chkedlist.keyAt(cnt));
				
				mData = new UsimDataHeader(mCursor);
				if(mData.getIndexOnIcc() != null){
				    mCheckedItemIdList.add(mData.getIndexOnIcc());
				} else {
				    mCheckedItemIdList.clear();
				    return null;
				}
				
			}
			
			return mCheckedItemIdList;
		}
		
		return null;
	}

	@Override
	public Uri getBaseUri() {
		return TelephonyExtend.Icc.CONTENT_URI;
	}
	
	@Override
	public Uri getUpdateUri() {
		return TelephonyExtend.Icc.CONTENT_URI;
	}

	@Override
	public String[] getProjection() {
		// A null projection asks the provider for all columns.
		return null;
	}
	
	@Override
	public String getSelection() {
		return null;
	}
	
	// The SIM list keeps a fixed sort order.
	@Override
	protected void setSortOrder(String sortOrder) {

	}
	

	@Override
	public String[] getSelectionArgs() {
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
	
	@Override
	public MsgboxListQueryHandler initQueryHandler() {
		return new MsgboxListQueryHandler(getContext().getContentResolver());
	}
	
	 @Override
	protected boolean startAsyncQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
		
		showProgressPopup(MessageProgressPopup.POPUP_TYPE_LOADING, MessageProgressPopup.SUB_TYPE_LOADING_MESSAGE);
		 
		// Every query of this list shows the progress popup first, then goes through the overload
		// that takes token LIST_QUERY_TOKEN.
		return startAsyncQuery(LIST_QUERY_TOKEN, uri, projection, selection, selectionArgs, orderBy);
	}
	
		
	/**
	 * On any change to the observed URI, shows the loading popup and re-queries before passing the
	 * change on to the superclass.
	 */
	protected class SimboxContentObserver extends MsgboxContentObserver {
		public SimboxContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
			showProgressPopup(MessageProgressPopup.POPUP_TYPE_LOADING, MessageProgressPopup.SUB_TYPE_LOADING_MESSAGE);
			startAsyncQuery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
            super.onChange(selfChange);
        }
    }
	
	@Override
	public MsgboxContentObserver initContentObserver() {
		return new SimboxContentObserver(new Handler());
	}
	
	@Override
	protected MsgboxListAdapter initAdapter(boolean isAutoQuery) {
		return new SimboxListAdapter(getContext(), isAutoQuery);
	}

	@Override
	public boolean getIsAutoQuery() {
		return true;
	}
	
	@Override
    protected int procCalMessageBoxTotalCount() {
		return MsgboxUtil.getMsgUsimboxCount(getContext());
	}
    
    @Override
    protected int getLocationForViewer() {
        return 6;
    }
    
    @Override
	public int getMsgBoxListType() {
		return LIST_TYPE_USIMBOX;
	}

	@Override
	public String initSortOrder() {
		return "x_extra_boxtype DESC,date DESC";
	}
	
	@Override
	protected String getHeaderTitle() {
		return getContext().getResources().getString(R.string.usim_msg);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            
        // Menu items are added only when the activity's layout contains R.id.created.
        if(menu != null && getActivity().findViewById(R.id.created) != null){
            inflater.inflate(R.menu.list_normal_spam_menu, menu);
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(menu != null && getActivity().findViewById(R.id.created) != null){
            // The total is computed again each time the menu is prepared, and delete stays hidden
            // while it is zero or less.
            int mCount = procCalMessageBoxTotalCount();
            if (mCount <= 0)	{
                menu.findItem(R.id.menu_delete).setVisible(false);
                
            }else{
                menu.findItem(R.id.menu_delete).setVisible(true);
            }
        }
    }
}
