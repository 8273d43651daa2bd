/*
 * Runs message searches and shows their results, and also opens a single search hit passed in by
 * intent. handleIntent reads the launching intent: ACTION_SEARCH with a query runs Search,
 * SEARCH_MESSAGE_VIEW parses an XML payload, opens a viewer and finishes the activity, and
 * anything else asks mAsyncTrick to open the soft keyboard. Search records the term and type, then
 * either refreshes contact names through prepareSearch or goes straight to procSearch or
 * procSearchAll, which rebuild mBaseUri with pattern and search_type parameters and start the
 * async query. When SearchListQueryHandler finishes a query it reveals the header, whose title
 * getFormatedHeaderTitle builds from the total count and a shortened search term.
 */
package com.almero.app.mms.ui.msgbox;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.provider.TelephonyExtend;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.almero.app.mms.MmsApp;
import com.almero.app.mms.R;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.RecipientIdCache;
import com.almero.app.mms.data.Viewer;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.provider.searchhistory.SearchSuggestionProvider;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.StringUtils;
import com.almero.app.mms.util.Toast;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchboxList extends MsgboxList implements SearchView.OnQueryTextListener {
	private String TAG = "SearchboxList";
	
	public static final String MESSAGE = "message";
	
	private String mSearchString = null;
	/**
	 * Overwritten from the action bar's current item on each Search. It stays at this value when
	 * the action bar is null.
	 */
	private String mSearchType = "text_and_address";
	
	public static final int CATEGORY_VALUE_SEARCH_TEXT_AND_ADDRESS = 0;
	public static final int CATEGORY_VALUE_SEARCH_TEXT = 1;
	public static final int CATEGORY_VALUE_SEARCH_ADDRESS = 2;
	
	
	private final int EVENT_ASYNC_OPEN_SW_KEYBOARD = 1;
	private final int EVENT_ASYNC_CLOSE_SW_KEYBOARD = 2;
	/**
	 * Taken from the action bar in onActivityCreated. Every keyboard open and close message goes
	 * through it, so it must be set before handleIntent, onPause or Search runs.
	 */
	private Handler mAsyncTrick = null;

	public static final String SEARCH_STRING = "search_string";//column name
	
	public static final String SEARCH_MESSAGE_VIEW = "com.almero.app.mms.SEARCHED_MESSAGE_VIEW";
	public static final String THREAD_ID = "thread_id";
	public static final String MSG_ID = "msg_id";
	public static final String MSG_TYPE = "msg_type";
	public static final String SUB_MSGTYPE = "sub_msgtype";
	public static final String EXTRA_BOXTYPE = "extra_boxtype";

	/**
	 * onDestroyView sets this to null, and getFormatedHeaderTitle then falls back to the plain
	 * title.
	 */
	private Uri mBaseUri = TelephonyExtend.MmsSmsExtend.SEARCHBOX_URI;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListShownNoAnimation(true);
		
		// Must come before handleIntent, which may post keyboard messages through this handler
		// straight away.
		mAsyncTrick = mActionBar.getInputMethodHandler();

		handleIntent(getActivity().getIntent());
		// Clears any long-click listener on the result list, so a long press on a result does
		// nothing.
		getListView().setOnItemLongClickListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// A delay of 0 queues the close request rather than running it inline.
		mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_CLOSE_SW_KEYBOARD, 0L);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mBaseUri = null;
		
		// Drops queued keyboard messages, such as the 500 ms open posted by handleIntent, so they
		// do not fire after the view is gone.
		mAsyncTrick.removeMessages(EVENT_ASYNC_OPEN_SW_KEYBOARD);
		mAsyncTrick.removeMessages(EVENT_ASYNC_CLOSE_SW_KEYBOARD);
		System.gc();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }
	
	@Override
	public Uri getBaseUri() {
		return mBaseUri;
	}
	
	/**
	 * An empty type yields the bare search URI with no pattern. For example, pattern "hi" with
	 * type "text" yields SEARCHBOX_URI with pattern=hi and search_type=text. A secret version
	 * outside secret mode also gets secret_mode=false in either branch.
	 */
	private void setBaseUri(String pattern, String type){//for search url
		
		if(TextUtils.isEmpty(type)){
			mBaseUri = TelephonyExtend.MmsSmsExtend.SEARCHBOX_URI;
			if(SecretManager.isSecretVersion() && !SecretManager.isSecretMode())
				mBaseUri = mBaseUri.buildUpon().appendQueryParameter("secret_mode", "false").build();
		}else{
			Uri.Builder uribuilder = TelephonyExtend.MmsSmsExtend.SEARCHBOX_URI.buildUpon();
			
			uribuilder.appendQueryParameter("pattern", pattern);
			uribuilder.appendQueryParameter("search_type", type);
			if(SecretManager.isSecretVersion() && !SecretManager.isSecretMode())
				uribuilder.appendQueryParameter("secret_mode", "false").build();
			mBaseUri = uribuilder.build();
		}
	}
	
	@Override
	public Uri getUpdateUri() {
		return null;
	}
	
	@Override
	public String[] getProjection() {
		return new String[] {
				"x_msg_type",
				"date",
				"_id",
				"thread_id",
				"recipient_ids",
				"body",
				"read",
				"msg_box",
				"x_sub_msg_type",
				"x_extra_boxtype"
		};
	}

	@Override
	public String getSelection() {// for where
		return null;
	}

	@Override
	public String[] getSelectionArgs() {
		return null;
	}

	@Override
	public int getCursorCountInFirstLoaded() {
		return 500;
	}

	@Override
	public int getMinCursorCount() {
		return 100;
	}

	@Override
	public int getUpdateCursorCountInScroll() {
		return 100;
	}

	@Override
	public MsgboxContentObserver initContentObserver() {
		return new MsgboxContentObserver(new Handler());
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Saves the submitted term to recent search suggestions under the given authority before
		// searching. Returning false leaves the SearchView to do its default handling as well.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(),
	            "com.almero.app.mms.searchviewhistory.SuggestionsProvider", SearchSuggestionProvider.MODE);
		suggestions.saveRecentQuery(query, null);
		
		Search(query);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
	
	@Override
	protected MsgboxListAdapter initAdapter(boolean isAutoQuery) {
		return new SearchboxListAdapter(getActivity(), isAutoQuery);
	}

	@Override
	public boolean getIsAutoQuery() {
		return true;
	}

	@Override
	protected int procCalMessageBoxTotalCount() {
		// Before any term has been searched, the count is 0 and no count query is made.
		return (mSearchString == null) ? 0 : MsgboxUtil.getSearchboxCount(getContext(), mSearchString, mSearchType);
	}

	@Override
	protected int getLocationForViewer() {
		return 7;
	}

	@Override
	public int getMsgBoxListType() {
		return LIST_TYPE_SEARCHBOX;
	}
	
	@Override
	public String initSortOrder() {
		return "read ASC, date DESC";
	}
	

	@Override
	protected String getHeaderTitle() {
		return getContext().getResources().getString(R.string.search);
	}
	
	@Override
	public void onUpdateName() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				asyncCalMessageBoxTotalCount();
				removeFooterView();
				if(getAdapter() != null){
					getAdapter().changeCursor(null);
				}
				procSearch();
				
			}
		});
	}
	@Override
	protected void showNewViewer(int position) {
        // Row 0 of the list is the header view, so list position n maps to cursor row n - 1.
        Cursor cursor = getCursor(position - 1);// skip the header view
        if (cursor != null
        		&& MessageList.prepare(cursor, cursor.getPosition(), getLocationForViewer(), 
        				200, 100)){ 

       
			MmsSmsDataHeader mData = new MmsSmsDataHeader(cursor);
			
			// A missing field in the row cancels the prepared viewer list for this location, and
			// nothing opens.
			if(mData.getExtraBoxType() == null || mData.getThreadId() == null || mData.getMsgType() == null|| mData.getId() == null || mData.getSubMsgType() == null){
				MessageList.remove(getLocationForViewer());
				return;
			}
			MessageList.setSearchString(getLocationForViewer(), mSearchString);
			
			initViewerData();
			
			// Box type 102 opens the single message by its id: SMS uses VIEWER_TYPE_SMS, pull
			// messages VIEWER_TYPE_PULL, and other messages VIEWER_TYPE_MMS. Every other box type
			// opens the whole thread by thread id with VIEWER_TYPE_CHATTING.
			switch(mData.getExtraBoxType()){
				case 102:
					getViewerData().setId(mData.getId());
					if(mData.getMsgType().equalsIgnoreCase("sms")){
						getViewerData().setViewerType(ViewerData.VIEWER_TYPE_SMS);
					}else{
						if(MessageUtils.isPullMessage(mData.getSubMsgType()))
							getViewerData().setViewerType(ViewerData.VIEWER_TYPE_PULL);
						else
							getViewerData().setViewerType(ViewerData.VIEWER_TYPE_MMS);
					}
					break;
				default://get thread uri
					getViewerData().setId(mData.getThreadId());
					getViewerData().setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
					break;
			}
			getViewerData().setLocation(getLocationForViewer());
			getViewerData().setRowId(mData.getId());
			getViewerData().setMsgType(mData.getMsgType());
			getViewerData().setViewMode(ViewerData.VIEW_MODE_FULL);
			// Only text-based search types pass the term on to the viewer. An address-only search
			// passes an empty string.
			if(mSearchType.equalsIgnoreCase("text_and_address")
					|| mSearchType.equalsIgnoreCase("text")
					)
				getViewerData().setSearchString(mSearchString);
			else
				getViewerData().setSearchString("");
			getViewerData().setSortOrder(getSortOrder());
				
			// The listener is registered before make so that it is attached when the build for
			// this location completes.
			MessageList.addCompleteListener(getLocationForViewer(), mCompleteListener);
			
			MessageList.make(getLocationForViewer());
			
        }
		
	}
	
	private void Search(String searchString) {

		// The term is stored before the empty check, so an empty submit still replaces the
		// previous term.
		mSearchString = searchString;
		
		if(mSearchString.length() == 0){
			Toast.makeText(getContext(), R.string.str_input_search_word, Toast.LENGTH_SHORT).show();
			return;
		}
		mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_CLOSE_SW_KEYBOARD, 0L);
		
		if(mActionBar != null){
			// The action bar's current item picks the type; see getSearchType for the mapping.
			mSearchType = getSearchType(mActionBar.getCurrentItem());
		}
		 showProgressPopup(MessageProgressPopup.POPUP_TYPE_LOADING, MessageProgressPopup.SUB_TYPE_SEARCHING);
	      
		 // Types that match on contact names go through prepareSearch, which may refresh cached
		 // names first. The other types search immediately.
		 if(mSearchType.equalsIgnoreCase("text_and_address")
					|| mSearchType.equalsIgnoreCase("address")){
			 prepareSearch();//Search by ContactName
		}else if (mSearchType.equalsIgnoreCase("all_message")){
			
			asyncCalMessageBoxTotalCount();
			removeFooterView();
			procSearchAll();
		}else{
			
			asyncCalMessageBoxTotalCount();
			removeFooterView();
			
			procSearch();//search by mSearchString
		}
	}
	private void procSearchAll() {
		// The total is reset to -1 before the new query, and asyncCalMessageBoxTotalCount computes
		// the real value separately. The adapter gets the term and type before the URI is rebuilt.
		setMessageBoxTotalCount(-1);
		((SearchboxListAdapter)getAdapter()).setSearchString(mSearchString, mSearchType);
		setBaseUri(mSearchString, mSearchType);
		startAsyncQuery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
	}
	private void prepareSearch() {
		// When the contact database needs rereading, this only refreshes names and clears the
		// flag. No search starts here; onUpdateName runs the search in that case.
		if(MmsApp.getNecessityToQueryContactDB()){
			RecipientIdCache.updateName(getContext());
			MmsApp.setNecessityToQueryContactDB(false);
		}else{
			
			asyncCalMessageBoxTotalCount();
			removeFooterView();
			
			procSearch();
		}
	}

	private void procSearch() {
		setMessageBoxTotalCount(-1);
		((SearchboxListAdapter)getAdapter()).setSearchString(mSearchString, mSearchType);
		setBaseUri(mSearchString, mSearchType);
		startAsyncQuery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
	}
	/**
	 * Maps action bar positions 0 to 2 to their search types. Any other value, for example 3,
	 * means "all_message".
	 */
	private String getSearchType(int categoryValue){
		String searchType = null;
		
		
		switch(categoryValue){
			case CATEGORY_VALUE_SEARCH_TEXT_AND_ADDRESS:
				searchType = "text_and_address";
				break;
			case CATEGORY_VALUE_SEARCH_TEXT:
				searchType = "text";
				break;
			case CATEGORY_VALUE_SEARCH_ADDRESS:
				searchType = "address";
				break;
			default:
				searchType = "all_message";
				break;
		}
    	return searchType;
	}

	@Override
	protected boolean hasHeaderView() {
		return true;
	}

	@Override
	protected String getFormatedHeaderTitle() {
		String HeaderTitle = getHeaderTitle();
		int MAX_LANDSCAPE_SEARCH_STRING_LENGTH;
		int MAX_PORTRAIT_SEARCH_STRING_LENGTH;
		
		// The header is formatted only while mBaseUri is set. Otherwise the plain title is
		// returned.
		if(getBaseUri() != null){
			// The Korean locale allows 57 landscape and 27 portrait units of the term, and other
			// locales allow 63 and 33.
			if(getContext().getResources().getConfiguration().locale.getLanguage().equals("ko")){
				MAX_LANDSCAPE_SEARCH_STRING_LENGTH = 57;
				MAX_PORTRAIT_SEARCH_STRING_LENGTH = 27;
			}
			else{
				MAX_LANDSCAPE_SEARCH_STRING_LENGTH = 63;
				MAX_PORTRAIT_SEARCH_STRING_LENGTH = 33;
			}
			String searchString = mSearchString;

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				// The length is measured with getLengthKsc5601, and an over-long term is cut to
				// the limit with "..." appended. For example, a portrait English term measuring 40
				// is cut to 33 and then gets "...".
				if(StringUtils.getLengthKsc5601(searchString) > MAX_LANDSCAPE_SEARCH_STRING_LENGTH)
					searchString = StringUtils.getLimitString(searchString, MAX_LANDSCAPE_SEARCH_STRING_LENGTH, true) + "...";
			}
			else{
				if(StringUtils.getLengthKsc5601(searchString) > MAX_PORTRAIT_SEARCH_STRING_LENGTH)
					searchString = StringUtils.getLimitString(searchString, MAX_PORTRAIT_SEARCH_STRING_LENGTH, true) + "...";
			}
			
			if(getContext().getResources().getConfiguration().locale.getLanguage().equals("ko")){
				// The plural form is chosen by the total count, and the count and the shortened
				// term fill the format arguments.
				HeaderTitle = getContext().getResources().getQuantityString(R.plurals.search_results_title, 
						getMessageBoxTotalCount(), 
						getMessageBoxTotalCount(),
						searchString);
			}
			else{
				HeaderTitle = getContext().getResources().getQuantityString(R.plurals.search_results_title,
						getMessageBoxTotalCount(),
						getMessageBoxTotalCount(),
						searchString);
			}
		}
		return HeaderTitle;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_CLOSE_SW_KEYBOARD, 0L);
		        getActivity().finish();
		        return true;
				
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void handleIntent(Intent intent) {
		// With no intent or action there is nothing to search, so the keyboard opens after 500 ms
		// for typing.
		if(intent == null || intent.getAction() == null){
			mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 500);
			return;
		}

		
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SEARCH)){
			String searchStringParameter = intent.getStringExtra("query");

			// When the "query" extra is missing, the term is read from the extra data key instead.
			if (searchStringParameter == null) { // fall back to the extra data key
				searchStringParameter = intent.getStringExtra("intent_extra_data_key");
			}
			
			if(TextUtils.isEmpty(searchStringParameter)){
				mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 500);
	        }else{
	        	// Surrounding whitespace is trimmed before searching.
	        	Search(searchStringParameter.trim());
			}
			
		}
		else if(intent.getAction().equalsIgnoreCase(SEARCH_MESSAGE_VIEW)){
			
			MessageData mMessageData = parseXmlData(intent.getStringExtra("intent_extra_data_key"));

			// Parse errors give null data, and data without a box type also counts as no message.
			// Both cases show the no-message toast.
			if (mMessageData != null && mMessageData.mExtraBoxType != null) {
				
				ViewerData mViewerData = new ViewerData();
				
				switch (mMessageData.mExtraBoxType) {
				// Box type 102 shows a toast and finishes without opening a viewer.
				case 102:
					Toast.makeText(getActivity().getApplicationContext(),R.string.str_moved_save_box, Toast.LENGTH_SHORT).show();
					getActivity().finish();
					return;
				default:
					mViewerData.setId(mMessageData.mThreadId);
					mViewerData.setViewerType(ViewerData.VIEWER_TYPE_CHATTING);
					mViewerData.setLocation(getLocationForViewer());
					mViewerData.setRowId(mMessageData.mId);
					mViewerData.setMsgType(mMessageData.mMsgType);
					mViewerData.setSearchString(mMessageData.mSearchString);
					mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);
					Viewer.Create(getActivity(), mViewerData);
					
					break;
				}
			}else{
				Toast.makeText(getActivity().getApplicationContext(), R.string.str_no_message, Toast.LENGTH_SHORT).show();
			}
			
			// The activity finishes in every SEARCH_MESSAGE_VIEW case once the viewer is opened or
			// the toast is shown.
			getActivity().finish();
			
		}else{
			
			mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_OPEN_SW_KEYBOARD, 500);
		}
	}
	class MessageData{
		Long mId = null;
		Long mThreadId = null;
		String mMsgType = null;
		Integer mExtraBoxType = null;
		Integer mSubMsgType = null;
		String mSearchString = null;
	}
	
	/**
	 * Remembers the name from each START_TAG, stores the following TEXT in the field whose tag
	 * matches (case ignored), and clears the name at END_TAG so text between elements is skipped.
	 * For example, <thread_id>5</thread_id> sets mThreadId to 5. Any XmlPullParser or IO error
	 * makes the result null.
	 */
	private MessageData parseXmlData(String xmlData)
	{
		MessageData mMessageData = new MessageData();
		XmlPullParser xPullParser = Xml.newPullParser();
		String tag = null;
		
		try {
			
			xPullParser.setInput(new StringReader(xmlData));
			
			int eventType = xPullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
			    case XmlPullParser.START_TAG:
			        
			    	tag = xPullParser.getName();
			    	break;
			        
			    case XmlPullParser.TEXT:			        
			    	if(!TextUtils.isEmpty(tag)){
						if(tag.equalsIgnoreCase(MSG_ID)){
							mMessageData.mId = Long.valueOf(xPullParser.getText());
						}else if(tag.equalsIgnoreCase(THREAD_ID)){
							mMessageData.mThreadId = Long.valueOf(xPullParser.getText());
						}else if(tag.equalsIgnoreCase(MSG_TYPE)){
							mMessageData.mMsgType = xPullParser.getText();
						}else if(tag.equalsIgnoreCase(EXTRA_BOXTYPE)){
							mMessageData.mExtraBoxType = Integer.valueOf(xPullParser.getText());
						}else if(tag.equalsIgnoreCase(SUB_MSGTYPE)){
							mMessageData.mSubMsgType = Integer.valueOf(xPullParser.getText());
						}else if(tag.equalsIgnoreCase(SEARCH_STRING)){
							mMessageData.mSearchString = xPullParser.getText();
						}
			    	}
			        break;
			        
			    case XmlPullParser.END_TAG:
			        
			    	tag = null;
			    	break;
			    }
				
				eventType = xPullParser.next();
			}		
		}
		catch (XmlPullParserException ae1) {
			mMessageData = null;
		}
		catch (IOException e) {
			mMessageData = null;
		}
		return mMessageData;
	}
	
	@Override //for set empty view
	protected void setEmptyTextString() {

			setEmptyTextString(getContext().getString(R.string.str_have_no_search_msg),
							getContext().getResources().getDrawable(R.drawable.ic_no_contents_search));
	}

	@Override
	public MsgboxListQueryHandler initQueryHandler() {
		return new SearchListQueryHandler(getContext().getContentResolver());
	}
	private final class SearchListQueryHandler extends MsgboxListQueryHandler {
		
		public SearchListQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// After the base handling, the header becomes visible and the list becomes focusable
			// again.
			super.onQueryComplete(token, cookie, cursor);
			
			if(hasHeaderView() && getHeaderView() != null){
				getHeaderView().setVisibility(View.VISIBLE);
				getListView().setFocusable(true);
			}
		}
	}
}
