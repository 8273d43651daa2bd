/*
 * Shows one message box as a ListFragment; the concrete subclass, picked by newInstance from a box
 * type, supplies the adapter, URIs, title, sort order and total count. Rows load through
 * MsgboxListQueryHandler with " limit N" appended to the sort order: a page of
 * mCursorCountInFirstLoaded rows, more when the user flings to the footer or taps it, and on a
 * requery as many rows as are already loaded. The box total is computed on a worker thread and
 * handed to mSetListener on the UI thread, which adds or removes the footer, keeps the checked row
 * and detail pane in step, and refreshes the menu; the content observer and the reload events
 * restart that count. In landscape outside dual-window mode the list uses single choice and shows
 * a DetailedMessageFragment in the right pane; otherwise a tap opens a full viewer once
 * MessageList completes. Multi-check mode builds a SQL selection from the checked rows and deletes
 * asynchronously, in batches of 20 when the box holds more than 1500 messages.
 */
package com.almero.app.mms.ui.msgbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.provider.TelephonyExtend;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.mms.MmsApp;
import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.config.MmsConfig;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.data.MessageList;
import com.almero.app.mms.data.RecipientIdCache;
import com.almero.app.mms.data.SpamManagePersister;
import com.almero.app.mms.data.Viewer;
import com.almero.app.mms.data.ViewerData;
import com.almero.app.mms.data.header.CommonDataHeader;
import com.almero.app.mms.data.header.MmsSmsDataHeader;
import com.almero.app.mms.transaction.MessagingNotification;
import com.almero.app.mms.ui.ComposeMessageActivity;
import com.almero.app.mms.ui.MessageUtils;
import com.almero.app.mms.ui.MmsReportListActivity;
import com.almero.app.mms.ui.RecipientListActivity;
import com.almero.app.mms.ui.msgbox.actionbar.MsgListActionBarController;
import com.almero.app.mms.ui.msgbox.widget.SkyWheelSortingPicker;
import com.almero.app.mms.ui.msgbox.widget.SkyWheelSortingPickerDialog;
import com.almero.app.mms.ui.msgbox.widget.SkyWheelSortingPickerHelper;
import com.almero.app.mms.ui.settings.SettingEnvironment;
import com.almero.app.mms.ui.spam.RegisterSpamFragment;
import com.almero.app.mms.ui.spam.SpamManagement;
import com.almero.app.mms.ui.viewer.DetailedMessageFragment;
import com.almero.app.mms.ui.widget.ListAttachedProgressView;
import com.almero.app.mms.ui.widget.MessageProgressPopup;
import com.almero.app.mms.ui.widget.MsgPopupSimpleListAdapter;
import com.almero.app.mms.util.JoynNotifier;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.MemoryUtil;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.cache.ItemCacheUtils;
import com.almero.app.mms.util.dualwindow.DualWindowDetector;
import com.almero.app.mms.util.dualwindow.DualWindowUtils;
import com.google.android.mms.pdu.PduHeaders;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Subclasses reach their box through getBaseUri, getProjection, getSelection, getSelectionArgs and
 * getUpdateUri, which the queries, observers and deletes here use. The lifecycle order matters:
 * onCreate captures the activity as mContext, onCreateView wraps the list in a layout with a
 * bottom panel, and onActivityCreated finds the pane views, wires the adapter and listeners,
 * restores saved state and registers the VoLTE receiver. onDestroyView undoes these steps.
 */
public abstract class MsgboxList extends ListFragment implements IMsgBoxQuery, RecipientIdCache.UpdateListener, Contact.InvalidCacheListener, DualWindowDetector.Callback
	, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, OnCheckedChangeListener, SkyWheelSortingPickerDialog.OnSortSetListener {

	private static final String TAG = "MsgboxList";
	
	/**
	 * Broadcast whose HDVoice and VoLTEPreferred extras set mIsVoLTE through mVoLTEReceiver, which
	 * is registered in onActivityCreated and unregistered in onDestroyView.
	 */
	private static final String ACTION_VOLTE = "com.almero.action.VoLTE_INDICATOR_VISIBLE";

    /**
     * Item ids for the long-press popup built by getContextMenuList. Rows are added conditionally,
     * so their indexes shift; procChildQuickEvent maps a clicked popup row back to one of these
     * ids.
     */
    protected static final int QUICK_EVENT_DELETE_MODE				= 0;
    protected static final int QUICK_EVENT_CALL_MODE				= 1;
    protected static final int QUICK_EVENT_CONTACT_SAVE_MODE		= 2;
    protected static final int QUICK_EVENT_CONTACT_VIEW_MODE		= 3;
    protected static final int QUICK_EVENT_SPAM_MODE				= 4;
	
    /**
     * Bundle keys written by onSaveInstanceState and read back in onActivityCreated.
     * LIST_LIMIT_COUNT is only written when more rows than one page were loaded.
     */
    private static final String LIST_CHECKED_POSITION 					= "checked_position";
    private static final String LIST_CHECKED_POSITION_ID 				= "checked_position_ID";
    private static final String LIST_SELECTED_POSITION 				= "selected_position";
    private static final String LIST_CHOICE_MODE 						= "choice_mode";
    private static final String LIST_MULTI_CHECKED_POSITION 			= "multi_choice_position";
    private static final String LIST_CHOICE_MODE_MULITI_CHECK_MENU 	= "multi_choice_mode_menu";
    private static final String LIST_LIMIT_COUNT 						= "limit_count";

    /**
     * Called only from mVoLTEReceiver; dialRecipient reads the flag.
     */
    private void setVoLTE(boolean enable, String optMobileNetWorkOperator) {
    	mIsVoLTE = enable;
    }
    
	/**
	 * ORDER BY clauses handed to the provider as the query sort order; the query helpers append "
	 * limit N" after them. getMainSortingValue and getSubSortingValue recognise a sort only when
	 * its text equals one of these strings, ignoring case.
	 */
	protected static final String SORT_ORDER_BY_DATE_TOG = "read ASC, date ASC";
	protected static final String SORT_ORDER_BY_DATE = "read ASC, date DESC";
	protected static final String SORT_ORDER_BY_NAME_TOG = "read ASC, x_tag DESC, x_name DESC, date DESC";
	protected static final String SORT_ORDER_BY_NAME = "read ASC, x_tag ASC, x_name ASC, date DESC";
	/**
	 * The type sorts put x_msg_type first; onSortSet maps sub option 1 to SORT_ORDER_BY_MMSTYPE
	 * and option 0 to SORT_ORDER_BY_SMSTYPE.
	 */
	protected static final String SORT_ORDER_BY_SMSTYPE = "x_msg_type DESC, read ASC, date DESC";
	protected static final String SORT_ORDER_BY_MMSTYPE = "x_msg_type ASC, read ASC, date DESC";
	protected static final String SORT_ORDER_BY_MTTYPE = "msg_box ASC, read ASC, date DESC";
	protected static final String SORT_ORDER_BY_MOTYPE = "msg_box DESC, read ASC, date DESC";
	
	protected static final String SORT_ORDER_BY_EXTRA_BOXTYPE = "x_extra_boxtype DESC,date DESC";

	protected static final int MENU_COMPOSE 		= R.id.menu_compose;
	protected static final int MENU_HOME 			= android.R.id.home;
    protected static final int MENU_SORT 			= R.id.menu_sort;
    protected static final int MENU_TCLOUD 			= R.id.menu_tcloud;
    protected static final int MENU_DELETE 			= R.id.menu_delete;
    protected static final int MENU_SPAM 			= R.id.menu_spam;
    protected static final int MENU_REPORT 			= R.id.menu_report;
    protected static final int MENU_SEARCH 			= R.id.menu_search;
    protected static final int MENU_SETTING 		= R.id.menu_setting;
    protected static final int MENU_SECRET 			= R.id.menu_secret_msg;
    protected static final int MENU_All_READ 		= R.id.menu_all_read;

	/**
	 * Box types understood by newInstance. Their numeric order is used: only types below
	 * LIST_TYPE_SEARCHBOX register for secret-mode updates in onCreateView.
	 */
	public static final int LIST_TYPE_THREADBOX	= 0;
	public static final int LIST_TYPE_INBOX		= 1;
	public static final int LIST_TYPE_OUTBOX		= 2;
	public static final int LIST_TYPE_PERMBOX	= 3;
	public static final int LIST_TYPE_USIMBOX	= 4;
	public static final int LIST_TYPE_SPAMBOX	= 5;
	public static final int LIST_TYPE_SEARCHBOX	= 6;
	public static final int LIST_TYPE_SPAMNUMBOX	= 7;
	public static final int LIST_TYPE_SPAMWORDBOX= 8;
	
	private static final String SORT_ORDER_KEY		= "sort_order";
	
	protected static final String ORDER_UP_STRING = "(\u25b2)";
	protected static final String ORDER_DOWN_STRING = "(\u25bc)";
	
	protected static final int QUICK_EVENT_SORT_BY_TIME		= 0;
	protected static final int QUICK_EVENT_SORT_BY_NAME		= 1;
	protected static final int QUICK_EVENT_SORT_BY_TYPE		= 2;

    /**
     * Item ids in the dual-pane delete popup from getDeleteMenuList: multi-check delete in the
     * list, or deletion of the message shown in the detail pane.
     */
    protected static final int DELETE_CHOICE_THREAD_PANE	= 0;
    protected static final int DELETE_CHOICE_MESSAGE_PANE	= 1;
    
	/**
	 * What code the adapter posts to mContactBadge_Handler; the message's obj is the recipient
	 * number list.
	 */
	protected static final int EVENT_UPDATE_CONTACTBADGE		= 1;
	
	/**
	 * What codes for mAsyncTrick: load more rows, recount and requery, or recount and requery
	 * after a secret-mode change. EVENT_ASYNC_CURSOR_UPDATE shares the value 1 with
	 * EVENT_UPDATE_CONTACTBADGE, but each is sent to its own handler.
	 */
	protected final int EVENT_ASYNC_CURSOR_UPDATE							=	1;
	protected final int EVENT_ASYNC_CURSOR_RELOAD							=	2;
	protected final int EVENT_ASYNC_CURSOR_RELOAD_FOR_SECRET_MODE_CHANGE	=	3;
	
	/**
	 * procDeleteCheckedItem switches to procPartialMultiDelete when the box total exceeds 1500,
	 * and that method sends at most 20 row terms per delete call. Example: with 1501 messages and
	 * 30 checked rows, one delete carries 20 terms and a final one carries 10.
	 */
	final int PARTIAL_DELETE_TOTAL_MESSAGE_COUNT = 1500;
	final int PARTIAL_DELETE_MAX_MESSAGE_COUNT = 20;
	
    /**
     * Recreated each time a delete selection is built. It collects the type and id of each deleted
     * row and reports them when the final delete token completes.
     */
    protected JoynNotifier		mJoynNotifier;
    
    /**
     * True when the last VoLTE broadcast reported calls over VoLTE; starts false.
     */
    private boolean mIsVoLTE = false;
    
    // main view
	private MsgboxListAdapter		mAdapter	= null;
	/**
	 * Holds at most one progress dialog: showProgressPopup dismisses any previous one first, and
	 * list-query or delete completion closes it.
	 */
	public ProgressDialog mProgressPopup;
	private MsgboxListQueryHandler	mQueryHandler	= null;
	private MsgboxDataSetObserver	mDataSetObserver	= null;
	private MsgboxContentObserver	mContentObserver	= null;

	//additional
    private boolean mIsDateFofmateChanged;
	/**
	 * Footer text remembered so that mSetListener can add the footer again with the same title
	 * after removeFooterView.
	 */
	private String mFooterViewTitle		= null;
	/**
	 * Set when contact data or the 24-hour setting changed; mInvalidateHandler redraws the rows
	 * and clears it.
	 */
	private boolean mIsInvalidate		= false;
	/**
	 * Page size: the limit of the first query and the minimum limit of a requery. A value of 0 or
	 * less means initListAdapter adds no footer, and -1 makes mSetListener leave the footer alone.
	 * onActivityCreated raises it to the saved row count after recreation, for example from 100 to
	 * 250 when 250 rows had been loaded.
	 */
	private int mCursorCountInFirstLoaded	= getCursorCountInFirstLoaded();
	
	/**
	 * Load-more footer. It stays GONE until a fling finds more rows in the box, and the reference
	 * is set to null whenever the footer is removed.
	 */
	private ListAttachedProgressView mMsgboxFooterView		=	null;
	/**
	 * Optional header, added only when hasHeaderView is true; mSetListener fills it with
	 * getFormatedHeaderTitle.
	 */
	private TextView	mMsgboxHeaderView	=	null;
	
    //right pane
    protected View mLeftPane;
	/**
	 * These views belong to the activity layout, so they are found in onActivityCreated and
	 * cleared in onDestroyView. When mRightPane is missing, isDualPane is false and
	 * setRightPaneView does nothing.
	 */
	private View mLeftSortBG;
    private View mRightPane;
    private View mDetails;
    private View mRightPaneSelector;
    
    /**
     * Created in onActivityCreated. The multi-check methods and the delete completions use it to
     * set titles and end the action mode.
     */
    public MsgListActionBarController mActionBar;
    
    /**
     * When true, the next setPosition after a list load checks row 0, scrolls to the top and
     * clears the flag. It is set on a fresh start, on a sort change and on a contact name update.
     */
    private boolean mIsMoveFirstPosition;
    /**
     * Last total reported through mSetListener; it stays 0 until the first count arrives. It
     * drives footer removal, menu visibility, the delete strategy and the load-more limit.
     */
    private int mMessageBoxTotalCount;

	/**
	 * Current ORDER BY text, saved across recreation under SORT_ORDER_KEY; changing it does not
	 * start a requery.
	 */
	private String mSortOrder;

    /**
     * Lets the low-memory toast show at most once between onCreate and the first list query that
     * returns a cursor.
     */
    private boolean mShowMemToast;
    
    // multi choice, delete chat, save contats, contact view, call contacts, add spam
    private int mCheckedPosition	=	0;
    /**
     * Row id of mCheckedPosition. Positions move when rows are added or removed, so
     * setValidCheckedPosition, setPosition and mSetListener use this id to find the checked row
     * again.
     */
    private long mCheckedPositionId	=	0;
    /**
     * First visible position read from the saved state; in single-pane mode setPosition scrolls
     * back to it.
     */
    private int mSelectedPosition	=	0;
    /**
     * Choice mode read from the saved state, not the live ListView mode. When it is
     * CHOICE_MODE_MULTIPLE, setPosition restores multi-check after the first load, and
     * showDetailViewer() shows nothing until startNomalMode resets it in dual-pane mode.
     */
    private int mChoiceMode	=	ListView.CHOICE_MODE_NONE;
    /**
     * Checked positions restored from the saved state; setPosition re-checks those still in range
     * and then clears the list.
     */
    private ArrayList<Integer> mCheckedListPositions = null;
    /**
     * Saved multi-check action bar type; setPosition uses it once and then resets it to 0.
     */
    private int mMultiCheckMenuType = 0;
    
    /**
     * One dialog slot shared by the sort picker, the long-press menu, the delete choice and the
     * spam duplicate prompt. While one of them is showing, a new one is refused; onStop and any
     * content change dismiss it.
     */
    private AlertDialog	mPopupList	=	null;
	/**
	 * The host activity, captured in onCreate. getContext returns it, and several calls cast it to
	 * Activity.
	 */
	private Context mContext;

    // setup list view
	private ListView mListView		= null;
	/**
	 * Drag-to-check handler, created the first time multi-check starts and dropped in
	 * startNomalMode.
	 */
	private DragMultiCheckListener mMultiCheckListener;
	/**
	 * Divider saved in initListAdapter so that startNomalMode can put it back after multi-check.
	 */
	private Drawable	mListDividerDrawable;
	private int	mListDividerHeight;
	
	// setup details view
	private boolean isShowDetailView = false;
	/**
	 * Last detail fragment placed in the right pane; deleteMessage asks it to delete the message
	 * it shows.
	 */
	protected DetailedMessageFragment mDetailsView;
	/**
	 * Message item cache helper, created on the first delete when the PDU load manager is enabled;
	 * mDataSetChangedListener clears the cache afterwards.
	 */
	protected ItemCacheUtils mItemCacheUtils	= null;
	
	//set for all read progress
	private boolean isAllReadProgress = false;

	/**
	 * Input for the full-screen viewer, kept until MessageList reports completion and
	 * mCompleteListener creates the viewer.
	 */
	private ViewerData mViewerData = null;

	/**
	 * Registered in onCreateView and unregistered in onDestroyView under the same condition, so
	 * each registration is matched by one unregistration.
	 */
	private final BroadcastReceiver mSecretReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A secret-mode change reloads with token LIST_QUERY_TOKEN_FOR_SECRET_MODE_CHANGE, which also leaves multi-check.
			if(action.equals("com.almero.action.SECRET_UPDATE"))
			{
				mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_CURSOR_RELOAD_FOR_SECRET_MODE_CHANGE);
			}
		}
	};
     
    /**
     * Passed to initAdapter the first time getAdapter runs; later values do not affect the adapter
     * already created.
     */
    public abstract boolean getIsAutoQuery();
	protected abstract MsgboxListAdapter initAdapter(boolean isAutoQuery);
	protected abstract String getHeaderTitle();
	/**
	 * Runs on a worker thread started by asyncCalMessageBoxTotalCount, so it must not touch views.
	 */
	protected abstract int procCalMessageBoxTotalCount();
	/**
	 * Sort order used on a fresh start and when the saved state has no SORT_ORDER_KEY.
	 */
	public abstract String initSortOrder();
	public abstract int getMsgBoxListType();
	/**
	 * Key that identifies this list to MessageList and the viewer. onPrepareOptionsMenu treats 0,
	 * 2 and 6 differently, and deleteMessage passes true to Delete for 6.
	 */
	protected abstract int getLocationForViewer();
	
    public static MsgboxList newInstance()
	{
    	return newInstance(LIST_TYPE_THREADBOX);
	}
    
	/**
	 * Unknown types fall back to a thread list. Both spam registration types get
	 * RegisterSpamFragment, with the type passed on.
	 */
	public static MsgboxList newInstance(int type)
	{
	  MsgboxList list = null;
	  switch(type) {
	    case LIST_TYPE_INBOX:
	      list = new InboxList();
	      break;
	    case LIST_TYPE_THREADBOX:
	      list = new ThreadboxList();
	      break;
	    case LIST_TYPE_OUTBOX:
	      list = new SentboxList();
	      break;
	  case LIST_TYPE_PERMBOX:
	      list = new PermboxList();
	      break;
	  case LIST_TYPE_USIMBOX:
		  list = new SimboxList();
		  break;
	  case LIST_TYPE_SPAMBOX:
	      list = new SpamboxList();
	      break;
      case LIST_TYPE_SEARCHBOX:
    	  list = new SearchboxList();
    	  break;
      case LIST_TYPE_SPAMNUMBOX:
      case LIST_TYPE_SPAMWORDBOX:
    	  list = new RegisterSpamFragment(type);
    	  break;
	    default:
	    	list = new ThreadboxList();
	      break;
	  }
	  return list;
	}
	
	/**
	 * The invalid-cache listener added here is removed in onDestroyView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Contact.addInvalidCacheListener(this);
  	  	// getContext returns this field, so calls made through getContext before this point would
  	  	// see null.
  	  	mContext = getActivity();
  	  	mIsInvalidate = false;
  	  	
  	  	mShowMemToast = true;
  	  	isShowDetailView = false;
	}

	/**
	 * Box types below LIST_TYPE_SEARCHBOX follow secret-mode changes. The search box and the spam
	 * registration boxes do not.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(SecretManager.isSecretVersion() && getMsgBoxListType() < LIST_TYPE_SEARCHBOX)
		{
			IntentFilter filter = new IntentFilter("com.almero.action.SECRET_UPDATE");
			// Registered as not exported, so other apps cannot deliver this broadcast.
			getActivity().registerReceiver(mSecretReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		// The ListFragment's own view is placed inside main_layout of a wrapper layout, so the
		// bottom tab panel can sit alongside the list.
		View fragementView = inflater.inflate(R.layout.msgbox_list_dummy_layout, container, false);
		
		LinearLayout dummyLayout = (LinearLayout)fragementView.findViewById(R.id.main_layout);
		
		View containLayout = super.onCreateView(inflater, dummyLayout, savedInstanceState);
		dummyLayout.addView(containLayout);
				
		mBottomTabPanelLayout = (RelativeLayout)fragementView.findViewById(R.id.bottom_tap_panel_layout);
		mBottomTabPanelInnerLayout = (RelativeLayout)fragementView.findViewById(R.id.bottom_tap_panel_inner_buttonlayout);
		
		bottomGoneAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.pt_slide_out_down);	
		bottomVisibleAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.pt_slide_in_down);	
		
		// Only the thread list shows the bottom panel, sliding it in. startMultiCheckMode hides it
		// and startNomalMode shows it again for this type.
		if (getMsgBoxListType() == LIST_TYPE_THREADBOX) {
			mBottomTabPanelInnerLayout.startAnimation(bottomVisibleAnimation);
			mBottomTabPanelLayout.setVisibility(View.VISIBLE);
		}
		else {
			mBottomTabPanelLayout.setVisibility(View.GONE);
		}
		
		mBottomTabPanelComposeButton = (Button)fragementView.findViewById(R.id.bottom_tap_panel_new_message);
		mBottomTabPanelComposeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startCompopseMessage();
			}
		});
		
		mBottomTabPanelPhoneBookButton = (Button)fragementView.findViewById(R.id.bottom_tap_panel_phone_book);
		mBottomTabPanelPhoneBookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			     // Opens the default contacts list through an implicit intent.
			     Intent contactIntent = new Intent("com.android.contacts.action.LIST_DEFAULT");

			     startActivity(contactIntent);
			
			}
		});
		
		return fragementView;
	}

	// bottom tab panel layout.
	private RelativeLayout mBottomTabPanelLayout;
	private RelativeLayout mBottomTabPanelInnerLayout;
	private Button mBottomTabPanelComposeButton;
	private Button mBottomTabPanelPhoneBookButton;
	private Animation bottomGoneAnimation;
	private Animation bottomVisibleAnimation;
	
	@Override
	public void onDestroyView() {
		// Uses the same condition as the registration in onCreateView; unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		if(SecretManager.isSecretVersion() && getMsgBoxListType() < LIST_TYPE_SEARCHBOX)
		getActivity().unregisterReceiver(mSecretReceiver); 
		super.onDestroyView();
		closeProgressPopup();
		
		// Changes only the visibility of the pane views; no fragment transaction runs here.
		setRightPaneView(RIGHT_PANE_REMOVE);
		
		if(mLeftPane != null)
			((FrameLayout)mLeftPane).removeAllViews();
		
		// Stops pending count results and queued messages from reaching views that are being
		// destroyed.
		removeSetListener(mSetListener);
		Contact.removeInvalidCacheListener(this);
		mAsyncTrick.removeMessages(EVENT_ASYNC_CURSOR_UPDATE);
		mContactBadge_Handler.removeMessages(EVENT_UPDATE_CONTACTBADGE);
		
		mIsInvalidate = false;
		mScrollListener = null;
		
		// Pairs with the registration in onActivityCreated.
		getActivity().unregisterReceiver(mVoLTEReceiver);
		getContext().getContentResolver().unregisterContentObserver(getContentObserver());
		// The cursor is closed and the adapter cleared here, so no cursor outlives the view.
		if (getAdapter() != null) {
			getAdapter().unregisterDataSetObserver(getDataSetObserver());
			Cursor cursor = getAdapter().getCursor();
			if (cursor != null) cursor.close();
			getAdapter().clearAll();
		}
		
		mInvalidateHandler.removeMessages(0);
		isShowDetailView = false;
		
		mChoiceMode = ListView.CHOICE_MODE_NONE;
		
        // The pane views are looked up again in onActivityCreated when a new view is created.
        mLeftPane			= null;
		mLeftSortBG			= null;
	    mRightPane			= null;
        mDetails			= null;
        mRightPaneSelector	= null;
        mListDividerDrawable = null;

	}
	/**
	 * The name update listener is attached only while resumed; onResume adds it back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		RecipientIdCache.removeListener(this);
		setLeftPaneViewEF78(false);
	}
	
	/**
	 * Any popup is dismissed when the fragment stops, so it does not outlive the visible screen.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(mPopupList != null && mPopupList.isShowing())
		{
			mPopupList.dismiss();
			mPopupList = null;
		}
	}
    
	/**
	 * Returns the activity captured in onCreate instead of the Fragment's host context.
	 */
	@Override
	public Context getContext()
	{
		return mContext;
	}

	/**
	 * Replays a right-pane change that was deferred through isShowDetailView while the fragment
	 * was paused or hidden, and picks the result for the current pane layout.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!isHidden()) {
			RecipientIdCache.addListener(this);
			// Rechecks the 24-hour setting and any pending invalidation half a second after
			// resuming.
			mInvalidateHandler.sendEmptyMessageDelayed(0, 500);
			
			if(isShowDetailView)
			{
				isShowDetailView = false;
				if(isDualPane())
				{
					if(getMessageBoxTotalCount() == 0)
					{
						removeRightPane();
					}
					else {
						if (getListView().getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
									setRightPaneView(RIGHT_PANE_SHOW);
									setRightPaneSelector(RIGHT_PANE_SHOW);
									showDetailViewer();
						}
					}
				}
				else
				{
					if(getListView().getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE)
						getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
					getAdapter().setCheckedId(0);
					removeRightPane();
				}
			}
			getActivity().invalidateOptionsMenu();
		}
		setLeftPaneViewEF78(true);
	}
	
	/**
	 * Redraws the rows when something set mIsInvalidate or the 24-hour clock setting changed.
	 * Example: mIsDateFofmateChanged is false, the user switches to 24-hour time and returns; the
	 * check reads true, the rows are redrawn once and true is stored.
	 */
	Handler mInvalidateHandler = new Handler()
	{
		@Override public void handleMessage(Message msg) {
			// The 24-hour comparison is made only in single-pane mode.
			if(!isDualPane())
			{
		         boolean isDateFomatted = DateFormat.is24HourFormat(mContext);
		         if(mIsDateFofmateChanged != isDateFomatted)
		         {
		        	mIsInvalidate = true;
		        	mIsDateFofmateChanged = isDateFomatted;
		         } 
			}
			
	         if(mIsInvalidate)
	         {
				 mListView.invalidateViews();
				 mIsInvalidate = false;
	         }
		}
	};

	/**
	 * The steps run in a fixed order. The list view must exist before initListAdapter adds the
	 * footer and header and sets the adapter, and setHeader sets a title only once mActionBar
	 * exists.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		setListShownNoAnimation(true);
		mListView = getListView();
		
    	initListViewLayout();
    	initListAdapter();

    	mActionBar = new MsgListActionBarController(getActivity(), getActivity().getActionBar(), getMsgBoxListType());
    	
		// Pane views are looked up on the activity; they are null in layouts that lack them.
		mDetails = ((Activity)mContext).findViewById(R.id.details);
		mLeftPane = ((Activity)mContext).findViewById(R.id.created);
		mLeftSortBG = ((Activity)mContext).findViewById(R.id.sort_bg_layout);
		mRightPane = ((Activity)mContext).findViewById(R.id.right_pane);

		mRightPaneSelector = ((Activity)mContext).findViewById(R.id.right_pane_selector);
		
		if (mRightPaneSelector != null) {
			mRightPaneSelector.setOnClickListener(mRightPaneListener);
		}
		
    	// put default check and selection, when orientation changed from landscape to portrait
    	if (isDualPane()) {
    		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	}
    	
		setHeader();
    	
		// The result arrives later through mSetListener on the UI thread.
		asyncCalMessageBoxTotalCount();
		
		// After recreation this restores the saved sort, checked row, first visible row and choice
		// mode; setPosition applies them when the first list load completes.
		if(savedInstanceState != null)
		{
			setSortOrder(savedInstanceState.getString(SORT_ORDER_KEY, initSortOrder()));
			mCheckedPosition = savedInstanceState.getInt(LIST_CHECKED_POSITION, 0);
			mCheckedPositionId = savedInstanceState.getLong(LIST_CHECKED_POSITION_ID, 0);
			mSelectedPosition = savedInstanceState.getInt(LIST_SELECTED_POSITION, 0);
			
			mChoiceMode = savedInstanceState.getInt(LIST_CHOICE_MODE, 0);
			if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
				mCheckedListPositions = savedInstanceState.getIntegerArrayList(LIST_MULTI_CHECKED_POSITION);
				mMultiCheckMenuType = savedInstanceState.getInt(LIST_CHOICE_MODE_MULITI_CHECK_MENU, 0);
			}
			
			// Restores the grown page size so the next load fetches every row shown before.
			// Example: a page size of 100 with 250 rows loaded saves 250, and this raises
			// mCursorCountInFirstLoaded to 250.
			int limitCount = savedInstanceState.getInt(LIST_LIMIT_COUNT, mCursorCountInFirstLoaded);
			if(limitCount != mCursorCountInFirstLoaded)
				mCursorCountInFirstLoaded = limitCount;
		}
		else				
		{
			// A fresh start scrolls to the top and uses the subclass's initial sort.
			setMoveFirstPosition(true);
			setSortOrder(initSortOrder());
		}
       // Baseline for the 24-hour check in mInvalidateHandler.
       mIsDateFofmateChanged = DateFormat.is24HourFormat(mContext);
       
       // Registered as exported, so other apps can deliver the VoLTE indicator broadcast.
       IntentFilter filter = new IntentFilter(ACTION_VOLTE);
       getActivity().registerReceiver(mVoLTEReceiver, filter, Context.RECEIVER_EXPORTED);
	}
	
	/**
	 * Acts only on request code 0 with result code 31: it leaves secret mode and runs a load-more
	 * style update query.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
				switch (resultCode) {
					case 31:
					{
						SecretManager.setSecretMode( false );
						mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_CURSOR_UPDATE);
						break;
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(outState != null)
		{
			outState.putInt(LIST_CHECKED_POSITION, mCheckedPosition);
			outState.putLong(LIST_CHECKED_POSITION_ID, mCheckedPositionId);
			// Stores the first visible row; in single-pane mode setPosition scrolls back to it.
			outState.putInt(LIST_SELECTED_POSITION, mListView.getFirstVisiblePosition());
			outState.putString(SORT_ORDER_KEY, getSortOrder());
			
			//used for change choice mode(single to multiple)
			outState.putInt(LIST_CHOICE_MODE, mListView.getChoiceMode());
			// In multi-check only positions whose value is true are saved, because unchecked rows
			// stay in the array with the value false. The action bar type is saved so the same
			// menu returns.
			if (mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				SparseBooleanArray checkArray = getListView().getCheckedItemPositions();
				int count = checkArray.size();
				ArrayList<Integer> checked = new ArrayList<Integer>();
				for (int index = 0; index < count; index++) {
					if(checkArray.valueAt(index)) {
						int key = checkArray.keyAt(index);
						checked.add(key);
					}
				}
				
				if (checked.size() > 0) {
					outState.putIntegerArrayList(LIST_MULTI_CHECKED_POSITION, checked);
				}
				
				if (mActionBar != null) {
					outState.putInt(LIST_CHOICE_MODE_MULITI_CHECK_MENU, mActionBar.getMultiCheckActionBarType());
				}
			}
			else {
				// Outside multi-check any restored positions are dropped.
				mCheckedListPositions = null;
			}
			
			// The loaded row count is saved only when it exceeds the page size; otherwise
			// onActivityCreated keeps the default.
			int limitCount = getCursorCountInFirstLoaded();
			if (limitCount > 0 && getAdapter() != null) {
				if (getAdapter().getCursor() != null && getAdapter().getCursor().getCount() > limitCount) {
					limitCount = getAdapter().getCursor().getCount();
					outState.putInt(LIST_LIMIT_COUNT, limitCount);
				}
			}
		}
	}

	/**
	 * Handles entering or leaving dual-window mode in landscape. Portrait needs nothing here
	 * because isDualPane is false there.
	 */
	@Override
    public void onDualWindowStateChanged(boolean inDualWindowMode) {
		
		// During a configuration change onConfigurationChanged does this work instead.
		if(getActivity().isChangingConfigurations()) {
			return;
		}
				
		Configuration config = mContext.getResources().getConfiguration();
		
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		 	
			// Entering dual-window mode while the pane is showing collapses the screen to a single
			// list with no checked row.
			if(inDualWindowMode && isDualPaneVisible())
			{
				if(getListView().getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE)
					getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
				getAdapter().setCheckedId(0);
				
				removeRightPane();
				setHeader();
				
			}
			else if(!inDualWindowMode && !isDualPaneVisible()) {
				
				// Leaving dual-window mode while the pane is hidden restores single choice, the
				// checked row and its detail, unless multi-check is active or the box is empty.
				if(getMessageBoxTotalCount() == 0)
				{
					removeRightPane();
				}
				else {
					if (getListView().getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
						// setChoiceMode should be set again
						getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						setCheckedPosition(mCheckedPosition);
						showRightPane();
						showDetailViewer();
						
						// After 500 ms the list scrolls so the row before the checked one is at
						// the top, which leaves the checked row second.
						new Handler() {
							@Override
							public void handleMessage(Message msg) {
								mListView.setSelection(mCheckedPosition-1);
							}
						}.sendEmptyMessageDelayed(0, 500);
					}
				}
							
				setHeader();
			}
		}
    }
	
	/**
	 * Landscape outside dual-window mode gets two panes with single choice and a detail view.
	 * Portrait or dual-window mode gets a single list with no checked row.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    boolean inDualWindowMode = DualWindowUtils.isDualWindow(getActivity());
	    
	    if(!inDualWindowMode && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {	 
			
			if(getMessageBoxTotalCount() == 0)
			{
				removeRightPane();
			}
			else {
				if(getListView().getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
					// setChoiceMode should be set again
					getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					setCheckedPosition(mCheckedPosition);
					showRightPane();
					showDetailViewer();
					
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							mListView.setSelection(mCheckedPosition-1);
						}
					}.sendEmptyMessageDelayed(0, 500);
				}
			}
		}
		else {
			// Multi-check keeps its choice mode; only single choice is turned off.
			if(getListView().getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE)
				getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
			getAdapter().setCheckedId(0);
			removeRightPane();
		}
	    
	    setHeader();

	}
	
	/**
	 * True only when the right pane view exists, the orientation is not portrait and the window is
	 * not in dual-window mode. It tells whether two panes may be used, not whether the pane is
	 * showing.
	 */
	protected boolean isDualPane() {
		boolean bret = false;
		
		if (mRightPane != null) {
			
			Configuration config = mContext.getResources().getConfiguration();
			
			if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
				bret = !DualWindowUtils.isDualWindow(getActivity().getWindow().getAttributes());
			}
		}
		
		return bret;
	}
	
	/**
	 * Unlike isDualPane, this reports whether the right pane is actually VISIBLE, and still only
	 * outside portrait.
	 */
	protected boolean isDualPaneVisible() {
		boolean bret = false;
		
		if (mRightPane != null) {
			
			Configuration config = mContext.getResources().getConfiguration();
			
			if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
				bret = mRightPane.getVisibility() == View.VISIBLE;
			}
		}
		
		return bret;
	}
	
	/**
	 * Stores the position, clamps it, records its row id and applies the check only under
	 * dual-pane single choice. In single-pane mode it switches the list to CHOICE_MODE_NONE and
	 * clears the adapter's checked id.
	 */
	protected void setCheckedPosition(int position) {
		mCheckedPosition = position;
		ListView lv = getListView();
		MsgboxListAdapter adapter = getAdapter();
		
		//숨겨진 통신사 메시지가 포함된 상태에서 새로운 PDU 수신시 Position 데이터 값이 뷰 데이터 기준값보다 클경우 예외처리.
		int count = lv.getCount();
		// The ListView count includes header and footer rows. Example: position 7 with a count of
		// 5 becomes 0.
		if(count <= mCheckedPosition)
			mCheckedPosition = 0;
		
		// The id is read after clamping, so it belongs to the row that is actually checked.
		mCheckedPositionId = adapter.getItemId(mCheckedPosition);
		
		// In dual-pane multi-check the adapter's checked id is cleared, so no row is marked as the
		// open message.
		if (isDualPane()) {
			if (lv.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
				adapter.setCheckedId(adapter.getItemId(mCheckedPosition));
				lv.setItemChecked(mCheckedPosition, true);
			}
			else if (lv.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
				adapter.setCheckedId(0);
			}
		}
		else {
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
			adapter.setCheckedId(0);
		}
	}
	
	protected int getChekedPosition() {
		return mCheckedPosition;
	}
	
	protected void initListViewLayout() {
        int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26.f, getResources().getDisplayMetrics());
        int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26.f, getResources().getDisplayMetrics());
        getActivity().getActionBar().getHeight();
        
        // Lets rows scroll into the list padding instead of being clipped at its edge.
        mListView.setClipToPadding(false);
	}
	
	/**
	 * Runs once from onActivityCreated. The footer and header are added before setAdapter, and the
	 * divider is saved before multi-check changes it.
	 */
	protected void initListAdapter() {
		
		// With a page size of 0 or less there is no load-more footer.
		if(mCursorCountInFirstLoaded > 0)
			addFooterView(getContext().getResources().getString(R.string.str_view_more_msg));

		if (hasHeaderView())
			addHeaderView();
		
		ListView lv = getListView();
		
		if (lv != null) {
			lv.setHeaderDividersEnabled(false);
			lv.setFooterDividersEnabled(false);
			
			lv.setAdapter(getAdapter());
			getAdapter().setCheckedChangeListener(this);
			
			// The data set listener is set only when the PDU load manager is enabled, matching the
			// cache handling in procActionCheckItem.
			if (MmsConfig.isXEnablePduLoadManager()) {
				getAdapter().setOnDataSetChangedListener(mDataSetChangedListener);
			}
			
			// mScrollListener drives load-more. startMultiCheckMode replaces it with the drag
			// listener, which forwards scroll events to it.
			lv.setOnScrollListener(mScrollListener);
			
			lv.setOnItemClickListener(MsgboxList.this);
			lv.setOnItemLongClickListener(MsgboxList.this);

			mListDividerDrawable = getListView().getDivider();
			mListDividerHeight = getListView().getDividerHeight();
			
			getAdapter().registerDataSetObserver(getDataSetObserver());
			// Watches the base URI and all its descendant URIs; onDestroyView unregisters the
			// observer.
			if (this.getBaseUri() != null && getContentObserver() != null)
				getContext().getContentResolver().registerContentObserver(this.getBaseUri(), true, getContentObserver());
			
			// The adapter can post EVENT_UPDATE_CONTACTBADGE with a recipient list to this
			// handler.
			getAdapter().setHandler(mContactBadge_Handler);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (menu != null) {
			inflater.inflate(R.menu.list_normal_menu, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}
	
	/**
	 * Compose is always hidden here. Delete and sort show only when the last count was above 0,
	 * and delete is pinned to the action bar in landscape outside dual-window mode.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		if (menu != null) {
			setMenuVisible(menu, MENU_COMPOSE, false);
			
			Configuration config = mContext.getResources().getConfiguration();
			if (config.orientation != Configuration.ORIENTATION_PORTRAIT && !DualWindowUtils.isDualWindow(getActivity())) {
				setMenuShowAsActionFlags(menu, MENU_DELETE, MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			else {
				setMenuShowAsActionFlags(menu, MENU_DELETE, MenuItem.SHOW_AS_ACTION_NEVER);
			}
			
			if (mMessageBoxTotalCount <= 0) {
				setMenuVisible(menu, MENU_DELETE, false);
    			setMenuVisible(menu, MENU_SORT, false);
    		}
    		else {
				setMenuVisible(menu, MENU_SORT, true);
    			setMenuVisible(menu, MENU_DELETE, true);
    		}
			
			setMenuVisible(menu, MENU_All_READ, false);
			
			// Location 0 adds all-read, MENU_TCLOUD by config and the secret menu, and location 2
			// keeps the defaults. Any other location hides report and MENU_TCLOUD and returns
			// before the report check below.
			switch(getLocationForViewer()) {
				case 0:
					setMenuVisible(menu, MENU_All_READ, true);
					setMenuEnable(menu, MENU_All_READ, true);
					if(MmsConfig.isXEnableTCloud()){
						setMenuVisible(menu, MENU_TCLOUD, true);
					}else{
						setMenuVisible(menu, MENU_TCLOUD, false);
					}
					
					if(SecretManager.isSecretVersion() && SecretManager.isSecretMenuAccessible(mContext))
					{
						// The secret menu shows only in secret mode and when at least one secret
						// message exists.
						if(SecretManager.isSecretMode() && SecretManager.isSecretMessageExist(mContext))
							setMenuVisible(menu, MENU_SECRET, true);
					}
					break;
				case 2:
					break;
				// Location 6 also hides sort and then falls through to the default branch.
				case 6:
					setMenuVisible(menu, MENU_SORT, false);
				default:
					setMenuVisible(menu, MENU_REPORT, false);
	    			setMenuVisible(menu, MENU_TCLOUD, false);
					super.onPrepareOptionsMenu(menu);
					return;
			}

			// Report is hidden when neither delivery reports nor read reports are enabled.
			if(!MmsConfig.isXEnableDeliveryReport() && !MmsConfig.isXEnableReadReport()) {
				setMenuVisible(menu, MENU_REPORT, false);
			}
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * Returns false for MENU_TCLOUD and for unknown ids, so the menu system keeps looking for
     * another handler.
     */
    @Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
    	boolean bret = true;
    	
    	switch(item.getItemId())
    	{
    		case MENU_HOME:
    			getActivity().finish();
    			break;
    		case MENU_SORT:
    			showSortingMenu();
    			break;
    		case MENU_COMPOSE:
    			startCompopseMessage();
    			break;
    		case MENU_DELETE:
    			// In single-pane mode delete goes straight to multi-check. In dual-pane mode a
    			// popup offers a choice between list multi-check and deleting the message shown.
    			if (!isDualPane()) {
					getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					getListView().clearChoices();
					startMultiCheckMode();
					getAdapter().notifyDataSetChanged();
				}
    			else {
    				showChoiceDeletePane();
    			}
    			break;
    		case MENU_SEARCH:
    			startSearch();
    			break;
    	    case MENU_SPAM:
    	    	startSpamManagement();
    	    	break;
    		case MENU_REPORT:
    			startReportList();
    	        break;
    	    case MENU_SETTING:
    	    	startSettingEnv();
    	    	break;
    	    case MENU_TCLOUD: 
    	    	bret = false;
    	    	break;
    	    case MENU_SECRET:
				// Leaves secret mode, then recounts the box and requeries the list.
				SecretManager.setSecretMode( false );
    	    	mAsyncTrick.sendEmptyMessage(EVENT_ASYNC_CURSOR_RELOAD);
    	    	break;
		case MENU_All_READ:
			startAllRead();
			break;
    		default:
    			bret = false;
    			break;
    	}
    	
    	return bret;
	}
    
    /**
     * One toast is reused for the start and end messages; the worker's result replaces its text.
     */
    private Toast allReadNotiToast;
    /**
     * Marks unread inbox SMS and MMS rows as read on a worker thread. SMS rows whose
     * x_send_read_confirm is 1 stay unread, as do MMS rows whose read_report is VALUE_YES. The
     * final message compares the rows updated with the unread count taken at the start: with 10
     * unread, 7 SMS and 2 MMS updated give 9, so the read-report message shows instead of the end
     * message.
     */
    private void startAllRead() {
    	int unreadMessageCount = MsgboxUtil.getUnreadMessageCount(mContext);
    	// With nothing unread, only the stop message shows and no update runs.
    	if (unreadMessageCount == 0) {
    		allReadNotiToast = com.almero.app.mms.util.Toast.makeText(mContext, R.string.str_all_read_stop, Toast.LENGTH_LONG);
    		allReadNotiToast.show();
    	} else {
    		allReadNotiToast = com.almero.app.mms.util.Toast.makeText(mContext, R.string.str_all_read_start, Toast.LENGTH_LONG);
    		allReadNotiToast.show();
    		Log.d(TAG, "isAllReadProgress : " + isAllReadProgress);
    		// A second tap while an update runs shows the start toast but starts no new worker;
    		// the flag is cleared on the UI thread when the results are posted.
    		if(!isAllReadProgress) {
				isAllReadProgress = true;

    			// Created on the calling UI thread, so the posted result runs there.
    			final Handler mHandler = new Handler();
				new Thread(new Runnable() {
					public void run() {
						// Counted again inside the worker, so the comparison below uses the count
						// taken just before the updates.
						final int mUnreadMessageCount = MsgboxUtil.getUnreadMessageCount(mContext);
						ContentValues mContentValues = new ContentValues();
						mContentValues.put(Telephony.Sms.READ, 1);//boolean
						StringBuffer sb = new StringBuffer();	
						sb.append(Telephony.Sms.READ).append(" = ").append(0);//boolean
						sb.append(" AND ");
						// Builds the clause read = 0 AND x_send_read_confirm IS NOT 1.
						sb.append("x_send_read_confirm").append(" IS NOT ").append(1);
						Log.d(TAG, "SMS ALL READ START");
						final int smsCount = mContext.getContentResolver().update(Telephony.Sms.Inbox.CONTENT_URI, mContentValues, sb.toString(), null);
						Log.d(TAG, "sms Where : " + sb.toString());

						// The buffer is reused for the MMS clause, and the same ContentValues sets
						// read to 1 in both tables.
						sb.setLength(0);
						sb.append(Telephony.BaseMmsColumns.READ).append(" = ").append(0);//boolean
						sb.append(" AND ");
						// MMS rows whose read_report equals PduHeaders.VALUE_YES are left unread.
						sb.append(Telephony.BaseMmsColumns.READ_REPORT).append(" IS NOT ").append(PduHeaders.VALUE_YES);
						Log.d(TAG, "MMS ALL READ START");
						final int mmsCount = mContext.getContentResolver().update(Telephony.Mms.Inbox.CONTENT_URI, mContentValues, sb.toString(), null);
						Log.d(TAG, "mms Where : " + sb.toString());
						
						mHandler.post(new Runnable() {
							public void run() {
	    						isAllReadProgress = false;
	    						Log.d(TAG, "mUnreadMessageCount : " + mUnreadMessageCount);
	    						Log.d(TAG, "sms : " + smsCount);
	    						Log.d(TAG, "mms : " + mmsCount);
	    						
	    						int totalCount = smsCount + mmsCount;
	    						// A difference, such as rows left unread by the read-report
	    						// clauses, shows the read-report message.
	    						if(totalCount != mUnreadMessageCount) {
	    							allReadNotiToast.setText(R.string.str_all_read_read_report);
	    							allReadNotiToast.show();
	    						} else {
	    							allReadNotiToast.setText(R.string.str_all_read_end);
	    							allReadNotiToast.show();
	    						}
	    					}
						});
					}
				}).start();
			}
    	}
    }
    
    /**
     * Dual-pane delete choice. If a popup is already showing, initPopupList keeps it, so the title
     * and show calls below act on that dialog.
     */
    private void showChoiceDeletePane() {

        final MsgPopupSimpleListAdapter adapter = getDeleteMenuList();
        
    	initPopupList(adapter, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int position)
            {
            	switch(adapter.getListItemId(position)) {
            		case DELETE_CHOICE_THREAD_PANE:
            			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                		mListView.clearChoices();
                		startMultiCheckMode();
                		break;
                	case DELETE_CHOICE_MESSAGE_PANE:
                		deleteMessage();
                		break;
                	default:
                		break;
            	}
            }
         });
         getPopupList().setTitle(getString(R.string.str_delete));
         getPopupList().show();
         getPopupList().setOnDismissListener(new DialogInterface.OnDismissListener() {
 			@Override
 			public void onDismiss(DialogInterface dialog) {
 			}
     	});
    }        
    
    /**
     * Asks the detail fragment to delete the message it shows; nothing happens when no detail
     * fragment exists.
     */
    protected void deleteMessage() {
    	if (mDetailsView != null) {
	    	boolean isUsim = false;
	    	if(getLocationForViewer() == 6)
	    	{
	    		isUsim = true;
	    	}
	    	mDetailsView.Delete(isUsim);
    	}
	}

	private void startCompopseMessage() {
     Intent intent = new Intent(mContext, ComposeMessageActivity.class);
     startActivity(intent);
  }

	private void startReportList() {
    Intent intent = new Intent(mContext, MmsReportListActivity.class);
    startActivity(intent);
  }
	private void startSpamManagement() {
    Intent intent = new Intent(mContext, SpamManagement.class);
    startActivity(intent);
  }
	private void startSettingEnv() {
    Intent intent = new Intent( mContext, SettingEnvironment.class);
    startActivity(intent);
  }

	private void startSearch() {
		Intent i = new Intent(getActivity(), SearchboxListContainer.class);
		getActivity().startActivity(i);
	}

	/**
	 * In dual-pane single choice a tap updates the detail pane, in multi-check it toggles the row,
	 * and otherwise it opens the full viewer.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	if (isDualPane() && getListView().getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
    		
    		// Tapping the row already shown, compared by row id, does nothing.
    		if (mCheckedPositionId != getAdapter().getItemId(position)) {
	    		setCheckedPosition(position);		
        		showDetailViewer(position);
    		}
    	} else {
    		// In multi-check the ListView has already flipped the row before this callback; the
    		// title is refreshed and the state the ListView holds is applied again.
    		if(getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
			{
        		mActionBar.setMultiCheckTitle();
				getListView().setItemChecked(position, isCheckedPosition(position));
			}
			else
			{
				// Taps in single-pane mode leave no checked row before the full viewer opens.
				if(getListView().getChoiceMode() != ListView.CHOICE_MODE_NONE)
					getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
				
				setCheckedPosition(position);
				showNewViewer(position);
			}
    		
    	}
    	
    }

	/**
	 * Operations for setRightPane, setRightPaneView and setRightPaneSelector. Hide and remove look
	 * the same on the views and differ only in the fragment transaction.
	 */
	private static final int RIGHT_PANE_SHOW = 0;
	private static final int RIGHT_PANE_HIDE = 1;
	private static final int RIGHT_PANE_REMOVE = 2;

	/**
	 * Shows the checked row in the right pane. While paused or hidden it only sets
	 * isShowDetailView, which onResume replays; while the restored mode is multi-check it does
	 * nothing.
	 */
	protected void showDetailViewer() {
		if(mChoiceMode != ListView.CHOICE_MODE_MULTIPLE) {
			if(isResumed() && !isHidden()) {
				if (getListView().getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
					setRightPaneView(RIGHT_PANE_SHOW);
					setRightPaneSelector(RIGHT_PANE_SHOW);
					showDetailViewer(mCheckedPosition);
				}
			}
			else {
				isShowDetailView = true;
			}
		}
	}
	/**
	 * Builds half-screen viewer data from the row and replaces the details container with a new
	 * DetailedMessageFragment. A missing row shows nothing; a row with a null id, type or sub type
	 * still gets a fragment, with empty viewer data.
	 */
	protected void showDetailViewer(int position) {
		
		Cursor cursor = getCursor(position);
		if (cursor != null) {
			CommonDataHeader mData = new CommonDataHeader(cursor);
			ViewerData viewerData = new ViewerData();
			
			// sms maps to VIEWER_TYPE_SMS, a pull sub type to VIEWER_TYPE_PULL, and any other type
			// to VIEWER_TYPE_MMS.
			if (mData.getId() != null && mData.getMsgType() != null && mData.getSubMsgType() != null) {
				viewerData.setId(mData.getId());
				viewerData.setMsgBox(mData.getBoxType());
				viewerData.setExtMsgBox(mData.getExtraBoxType());
		        if(mData.getMsgType().equalsIgnoreCase("sms")) {
					viewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
				} else {
					if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
						viewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
					} else {
						viewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
					}
				}
				viewerData.setLocation(getLocationForViewer());
				viewerData.setMsgType(mData.getMsgType());
				viewerData.setSortOrder(getSortOrder());
				viewerData.setViewMode(ViewerData.VIEW_MODE_HALF);
			}
			
			// Only a layout with a right pane can host the detail fragment.
			if (mRightPane != null) {
				mDetailsView = DetailedMessageFragment.newInstance(viewerData);
				// The cursor is still on this row, because getCursor moved it there.
				mDetailsView.getViewerData(mContext, cursor, position, viewerData);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, mDetailsView);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			} 
			
		}
	}

	/**
	 * Time of the last accepted click, used by isClickedButton.
	 */
	private long mClickEventTime = 0;
	/**
	 * Returns true for a click less than one second after the last accepted one; only accepted
	 * clicks move the timestamp. Example: after a click accepted at 0 ms, a click at 400 ms
	 * returns true, and one at 1200 ms returns false and becomes the new base. A difference of 0
	 * or less counts as accepted.
	 */
	public boolean isClickedButton() {
		long currentTime = System.currentTimeMillis();
		long diffTime = (currentTime - mClickEventTime);
		boolean bret = false;
		if(0 < diffTime && diffTime < 1000) {
			bret = true;
		}
		else {
			mClickEventTime = currentTime;
		}
		return bret;
	}
	
	/**
	 * Opens the full viewer in two steps: MessageList is prepared for this row, then, once
	 * MessageList.make completes, mCompleteListener creates the viewer from mViewerData.
	 */
	protected void showNewViewer(int position) {
		
		// ignore repeated clicks within a second
		if (!isClickedButton()) {
			Cursor cursor = getCursor(position);
			// getCursor has already moved the cursor to position, so getPosition passes the same
			// row.
			if(cursor != null && MessageList.prepare(cursor, cursor.getPosition(), getLocationForViewer())) {
				
				CommonDataHeader mData = new CommonDataHeader(cursor);
		
				// A row lacking an id, type or sub type cancels the list prepared for this
				// location.
				if (mData.getId() == null || mData.getMsgType() == null || mData.getSubMsgType() == null) {
					MessageList.remove(getLocationForViewer());
				}
				else {
					mViewerData = new ViewerData();
					
					mViewerData.setId(mData.getId());
					mViewerData.setMsgBox(mData.getBoxType());
					mViewerData.setExtMsgBox(mData.getExtraBoxType());
			        // VIEWER_TYPE_SMS is for SMS, VIEWER_TYPE_PULL for pull messages and
			        // VIEWER_TYPE_MMS for other MMS. The same mapping is used in showDetailViewer.
			        if(mData.getMsgType().equalsIgnoreCase("sms")) {
						mViewerData.setViewerType(ViewerData.VIEWER_TYPE_SMS);
					} else {
						if (MessageUtils.isPullMessage(mData.getSubMsgType())) {
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_PULL);
						} else {
							mViewerData.setViewerType(ViewerData.VIEWER_TYPE_MMS);
						}
					}
					
					mViewerData.setLocation(getLocationForViewer());
					mViewerData.setMsgType(mData.getMsgType());
					mViewerData.setSortOrder(getSortOrder());
					mViewerData.setViewMode(ViewerData.VIEW_MODE_FULL);
					
					// The listener is registered before make so that the completion reaches it.
					MessageList.addCompleteListener(getLocationForViewer(), mCompleteListener);
					MessageList.make(getLocationForViewer());
				}
			}
		}
	}
	
	/**
	 * Reads the ListView's check state for a position; a position that was never checked returns
	 * false.
	 */
	@Override
    public boolean isCheckedPosition(int position)
    {
    	ListView lv = getListView();
    	SparseBooleanArray checkArray = lv.getCheckedItemPositions();
    	
    	boolean isCheckedPosition = false;
    	
    	if(checkArray != null) {
    		if(checkArray.indexOfKey(position) >= 0)
   		    	isCheckedPosition = checkArray.valueAt(checkArray.indexOfKey(position));
    	}
    	
   	return isCheckedPosition;
    }

	/**
	 * Called by the adapter when a row's check control changes; the ListView state and the action
	 * bar title follow it.
	 */
	@Override
	public void onCheckedChanged(int position, boolean isChecked) {
		getListView().setItemChecked(position, isChecked);
		mActionBar.setMultiCheckTitle();
	}
    
	/**
	 * Opens a per-row popup titled with the row's contact name. Returning true consumes the long
	 * press, so no item click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		
		final ContactList contactList = getAdapter().getContactList(position);
		
		MsgPopupSimpleListAdapter adapter = getContextMenuList(contactList);
		
		initPopupList(adapter, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
            	procChildQuickEvent(which, position, contactList);
            }
         });
		getPopupList().setTitle(getAdapter().getDisplayContactName(contactList));
        getPopupList().show();
        
		return true;
	}
        
	/**
	 * A single contact is used only when the row has exactly one recipient with a number and
	 * containsKPASAddress is false. Delete is always offered; call needs a non-email contact, and
	 * save or view depends on whether the contact exists in the database. Example: a group of
	 * three recipients gets only Delete.
	 */
	protected MsgPopupSimpleListAdapter getContextMenuList(ContactList contactList) {
		Contact contact = null;
		
		if(contactList != null && contactList.size() == 1) {
			contact = contactList.get(0);
		}

		if(contactList != null && TextUtils.isEmpty(contactList.get(0).getNumber())){
			contact = null;
		}
		if(contactList != null && contactList.containsKPASAddress()){
			contact = null;
		}
		
		MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter(getContext());
		
		adapter.addItem(QUICK_EVENT_DELETE_MODE, getString(R.string.str_delete));
		if (contact != null && !contact.isEmail()) {
			adapter.addItem(QUICK_EVENT_CALL_MODE, getString(R.string.str_voicecall));
		}
		if(contact != null) {
	        if(!contact.existsInDatabase()) {
	        	adapter.addItem(QUICK_EVENT_CONTACT_SAVE_MODE, getString(R.string.chat_menu_add_contact));
	        } else {
	        	adapter.addItem(QUICK_EVENT_CONTACT_VIEW_MODE, getString(R.string.menu_view_contact));
	        }
		}
        
		return adapter;
	}

	/**
	 * quickMode is a popup row index. Rows vary, so it is mapped through the popup adapter to an
	 * item id. Example: an email contact not in the database has the rows Delete and Save, so
	 * index 1 maps to QUICK_EVENT_CONTACT_SAVE_MODE.
	 */
	protected void procChildQuickEvent(int quickMode, int position, ContactList contactList) {
		
		Cursor cursor = getCursor(position);
		
		if (cursor != null && cursor.getCount() != 0) {
			MsgPopupSimpleListAdapter adapter = (MsgPopupSimpleListAdapter)getPopupList().getListView().getAdapter();
			
			int id = adapter.getListItemId(quickMode);
			
			switch (id) {
			case QUICK_EVENT_DELETE_MODE:
				{
					// Delete reuses the multi-check path with a one-entry check array for this
					// position.
					SparseBooleanArray checkStates = new SparseBooleanArray();
					checkStates.put(position, true);
					procActionCheckItem(cursor, checkStates);
				}		
				break;
			case QUICK_EVENT_CALL_MODE:
				dialRecipient(contactList);
				break;
			case QUICK_EVENT_CONTACT_SAVE_MODE:
				addToContacts(contactList);
				break;
			case QUICK_EVENT_CONTACT_VIEW_MODE:
				viewToContacts(contactList);
				break;
			// The getContextMenuList in this class never adds this item.
			case QUICK_EVENT_SPAM_MODE:
				procRegisterSpamNum(cursor);
				break;
		    default :
		        break;
			}
		}
	}
	
	/**
	 * Opens the contact by its person id; the SecretContacts extra carries the contact's secret
	 * flag.
	 */
	private void viewToContacts(ContactList contactList) {

		
		if(contactList != null) {
			Contact contact = contactList.get(0);
			
			if (contact != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri ui = ContactsContract.Contacts.CONTENT_URI;
				intent.putExtra("SecretContacts", contact.isSecret());		
				intent.setData(Uri.parse(ui + "/" + contact.getPersonId()));
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				getActivity().startActivity(intent);
			}
		}
	}

	/**
	 * Opens the contacts editor prefilled with the number, as an email when it has the form of an
	 * email address and as a phone number otherwise; an empty number opens nothing.
	 */
	private void addToContacts(ContactList contactList) {

		if(contactList != null) {
			Contact contact = contactList.get(0);
			
			if (contact != null) {
				String data = contact.getNumber();
				
				if (!TextUtils.isEmpty(data)) {
					Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

					if (Telephony.Mms.isEmailAddress(data)) {
						intent.putExtra(ContactsContract.Intents.Insert.EMAIL, data);
					} else {
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, data);
					}
					
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * VoLTE call 인 경우 체크하기 위해 사용하는 broadcastReceiver
	 */
	private final BroadcastReceiver mVoLTEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(ACTION_VOLTE)) {
				// The first branch uses the HDVoice extra alone; the other also needs
				// VoLTEPreferred, which counts as true when absent. HDVoice defaults to false.
				if(FeatureConfig.isKTModel()) {
					setVoLTE(intent.getBooleanExtra("HDVoice", false), intent.getStringExtra("MobileCarrier"));
				}
				else {
					setVoLTE(intent.getBooleanExtra("HDVoice", false) && intent.getBooleanExtra("VoLTEPreferred", true), intent.getStringExtra("MobileCarrier"));
				}
			}
		}
	};
	
	 /**
	  * Several recipients open the recipient list to choose from; one callable recipient is dialed
	  * directly with CALL_PRIVILEGED.
	  */
	 private void dialRecipient(ContactList contactList) {
		 
		if (isRecipientCallable(contactList)) {
			
			ContactList recipients = contactList;
			if (recipients.size() > 1) {
				startRecipientListActivity(contactList);
			}
			else if (recipients.size() == 1) {
				String number = contactList.get(0).getNumber();
				
				Intent intent;
				
				if (mIsVoLTE) {
                intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", number, null));
					} else {
					intent = new Intent("android.intent.action.CALL_PRIVILEGED", Uri.fromParts("tel", number, null));
				}
				
				startActivity(intent);
			}
		}
    }

	/**
	 * More than one recipient is always callable. A single one needs a non-empty number and must
	 * not be a KPAS address or an email.
	 */
	private boolean isRecipientCallable(ContactList contactList) {
		ContactList recipients = contactList;
    	return (
    			(recipients.size() > 1) ||
    			(recipients.size() == 1 &&
    					!TextUtils.isEmpty(recipients.get(0).getNumber()) &&
    					!recipients.containsKPASAddress() &&
    					!recipients.containsEmail()));
	}
	
	/**
	 * Passes the recipient numbers in the recipientList extra.
	 */
	private void startRecipientListActivity(ContactList contactList) {
		
		ArrayList<String> mList = contactList.getNumberList();

		final Intent intent = new Intent(getContext(), RecipientListActivity.class);
		intent.putExtra("recipientList", mList);
		this.getActivity().startActivity(intent);
	}
	
    /**
     * Returns the adapter's own cursor moved to position, or null when there is no cursor, it is
     * closed or the position is out of range. Callers share that cursor, so its position changes
     * with any later move.
     */
    public Cursor getCursor(int position)
    {
        Cursor cursor = getAdapter().getCursor();
    		if( cursor == null)
    			cursor = null;
    		else if (!cursor.isClosed()) {
    			if (!cursor.moveToPosition(position)) {
    				cursor = null;
    			}
    		}
    		else 
    			cursor = null;
	    		
    	return cursor;
    } 
    
	/**
	 * Only flags the list; the redraw happens in mInvalidateHandler, which runs after the next
	 * onResume.
	 */
	@Override
	public void onInvalidCache() {
		mIsInvalidate = true;
	}
    
    //감지된 Contacts DB변경시 시점 처리
	@Override
	public void onUpdateName() {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            public void run() {
            	// Contact names may reorder the list, so it requeries from the top with
            	// LIST_QUERY_TOKEN. That token's completion also closes a progress popup, such as
            	// the one procSort shows.
            	setMoveFirstPosition(true);
            	startAsyncRequery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
            }
		});
	}
      
    /**
     * Sets the action bar title from the subclass; nothing happens before mActionBar exists.
     */
    protected void setHeader() {
    	if (mActionBar != null)
			mActionBar.setTitle(getHeaderTitle());
	}
    
    /**
     * Enters multi-check. The normal action bar is hidden, the adapter switches to mode 2, the
     * multi-check bar of the given type shows, no row stays checked for the detail pane, and the
     * right pane is hidden.
     */
    public void startMultiCheckMode(int actionBarType) {
    	mActionBar.getActionbar().goneActionbar();
    	getAdapter().setActionMode(2);
    	mActionBar.setMultiCheckActionBar(actionBarType);
    	mActionBar.setMultiCheckTitle();
    	getAdapter().setCheckedId(0);
    	hideRightPane();
    	
    	// The drag listener is created once and replaces the list's touch and scroll listeners. It
    	// forwards scroll events to mScrollListener, so load-more keeps working.
    	if(mMultiCheckListener == null)
    		mMultiCheckListener = new DragMultiCheckListener(mContext, getListView(), this);
    	
    	mListView.setItemsCanFocus(true);
    	mMultiCheckListener.setOnScrollListener(mScrollListener);
    	mListView.setOnTouchListener(mMultiCheckListener);
    	mListView.setOnScrollListener(mMultiCheckListener);
    	
    	mListView.setDividerHeight(mListDividerHeight);
    	
    	// The thread list hides its bottom panel during multi-check.
    	if (getMsgBoxListType() == LIST_TYPE_THREADBOX) mBottomTabPanelLayout.setVisibility(View.GONE);
    }

    /**
     * Default entry point, with the normal multi-check menu.
     */
    protected void startMultiCheckMode() {
    	startMultiCheckMode(MsgListActionBarController.LIST_CHOICE_MODE_MULITI_CHECK_MENU_NOMAL);
    }
    
    /**
     * Returns the normal type here; setPosition passes it when it restores a saved spam menu type.
     */
    protected int getMultiActionBarType() {
    	return MsgListActionBarController.LIST_CHOICE_MODE_MULITI_CHECK_MENU_NOMAL;
    }

    /**
     * Leaves multi-check. The adapter goes to mode 1 and all checks are cleared; the pane layout
     * is rebuilt for the current mode, and then the normal listeners and divider return.
     */
    public void startNomalMode() {
    	getAdapter().setActionMode(1);
    	allItemRelease();
    	// In dual-pane mode single choice returns. An empty list removes the pane; otherwise the
    	// checked row is applied again and its detail shown.
    	if(isDualPane()) {
    		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        	
    		
    		if(getAdapter().getCount() == 0) {
    			
    			removeRightPane();
    		}
    		else {
    			showRightPane();

                setCheckedPosition(mCheckedPosition);
	  	        mListView.setSelection(mCheckedPosition);

        	    // A multi-check mode restored from saved state is used up here, and the detail
        	    // view it held back is shown.
        	    if(mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
	  	        	mChoiceMode = ListView.CHOICE_MODE_NONE;
	  	        	showDetailViewer();
	  	        }
        	    
        	    // A missing detail fragment is created again.
        	    Fragment right = getFragmentManager().findFragmentById(R.id.details);
        	    
        	    if (right == null) {
        	    	showDetailViewer();
        	    }
    		}
    	}
    	else {
    		// Single-pane mode removes the pane and shows the thread list's bottom panel again.
    		removeRightPane();
    		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    		getAdapter().notifyDataSetChanged();
    		
    		if(getMsgBoxListType() == LIST_TYPE_THREADBOX) mBottomTabPanelLayout.setVisibility(View.VISIBLE);
    	}
    	
    	// Drops the drag listener and restores the normal scroll listener and the divider saved in
    	// initListAdapter.
    	mListView.setOnTouchListener(null);
    	mListView.setOnScrollListener(mScrollListener);
    	mMultiCheckListener = null;
    	
    	mListView.setDivider(mListDividerDrawable);
		mListView.setDividerHeight(mListDividerHeight);
    }
    
	/**
	 * Checks positions 0 through the cursor count minus one; always returns true.
	 */
	public boolean allItemCheck() {
		int count = getAdapter().getCursor().getCount();
		
		for (int i = 0; i < count; i++) {
			mListView.setItemChecked(i, true);
		}
		
		return true;
	}

	/**
	 * Clears every check and redraws the rows; always returns true.
	 */
	public boolean allItemRelease() {
		mListView.clearChoices();
        getAdapter().notifyDataSetChanged();
		
		return true;
	}
	
	protected void setMoveFirstPosition(boolean value) {
		mIsMoveFirstPosition = value;
	}
	
	protected boolean getMoveFirstPosition() {
		return this.mIsMoveFirstPosition;
	}
	
	@Override
	public String getSortOrder() {
		return this.mSortOrder;
	}
    
	/**
	 * Only stores the order; callers start the requery.
	 */
	protected void setSortOrder(String sortOrder) {
		this.mSortOrder = sortOrder;
	}
	
	/**
	 * Same as startAsyncRequery, but it uses token LIST_QUERY_TOKEN_FOR_SECRET_MODE_CHANGE so the completion also leaves multi-check
	 * mode.
	 */
	protected boolean startAsyncRequeryForSecretModeChange(Uri uri, String[] projection,
	        String selection, String[] selectionArgs, String orderBy) {
			        	
		
		// Loads at least as many rows as the cursor holds now, so the reload does not shrink the
		// list. Example: a page size of 50 with 120 rows loaded gives limit 120.
		int limitCount = mCursorCountInFirstLoaded;
				
		if (limitCount > 0) {
			if (getAdapter() != null) {
				if (getAdapter().getCursor() != null && getAdapter().getCursor().getCount() > limitCount) {
					limitCount = getAdapter().getCursor().getCount();
				}
			}
		}
		
		if (TextUtils.isEmpty(orderBy)) {
			orderBy = "";
		}

		StringBuffer mBuffer = null;
		mBuffer = new StringBuffer(orderBy);
		mBuffer.append(" limit ");
		mBuffer.append(limitCount);
		orderBy = mBuffer.toString();
		
		return startAsyncQuery(LIST_QUERY_TOKEN_FOR_SECRET_MODE_CHANGE, uri, projection, selection, selectionArgs, orderBy);

	}

	/**
	 * Requery that keeps the loaded row count. The limit is the page size, raised to the current
	 * cursor count when that is larger and the page size is above 0. Example: page size 100 with
	 * 40 rows loaded gives " limit 100"; with 260 rows it gives " limit 260". An empty sort order
	 * leaves just " limit N".
	 */
	protected boolean startAsyncRequery(Uri uri, String[] projection,
	        String selection, String[] selectionArgs, String orderBy) {
		
		int limitCount = mCursorCountInFirstLoaded;
				
		if (limitCount > 0) {
			if (getAdapter() != null) {
				if (getAdapter().getCursor() != null && getAdapter().getCursor().getCount() > limitCount) {
					limitCount = getAdapter().getCursor().getCount();
				}
			}
		}
		
		if (TextUtils.isEmpty(orderBy)) {
			orderBy = "";
		}

		StringBuffer mBuffer = null;
		mBuffer = new StringBuffer(orderBy);
		mBuffer.append(" limit ");
		mBuffer.append(limitCount);
		orderBy = mBuffer.toString();
		
		return startAsyncQuery(LIST_QUERY_TOKEN, uri, projection, selection, selectionArgs, orderBy);

	}
	
	/**
	 * Cancels a pending operation with the same token before starting, so an older query of the
	 * same kind that has not started yet is dropped. Returns false only when starting throws
	 * SQLiteException.
	 */
	protected boolean startAsyncQuery(int token, Uri uri, String[] projection,
	        String selection, String[] selectionArgs, String orderBy) {
		
		boolean result = true;
		
		try {
			getQueryHandler().cancelOperation(token);		
			getQueryHandler().startQuery(token, null, uri, projection, selection, null, orderBy);
		}
		catch( SQLiteException e ) {
			result = false;
			Log.e(TAG, "SQLiteException : " + e.toString() );
		}
		
		return result;
	}

	/**
	 * Load-more query. The limit is the current row count plus the scroll increment, and it is
	 * appended only while the box total exceeds that sum. Example: 100 rows, an increment of 50
	 * and a total of 400 give " limit 150"; with a total of 120 no limit is added and all rows
	 * load.
	 */
	protected boolean startAsyncUpdateQuery(Uri uri, String[] projection,
	        String selection, String[] selectionArgs, String orderBy) {
		
		if (getAdapter() != null && getAdapter().getCursor() != null){
			int mUpdateCount = getAdapter().getCursor().getCount();
			if (getUpdateCursorCountInScroll() > 0) {
				mUpdateCount += getUpdateCursorCountInScroll(); 
			}
			
			if (this.getMessageBoxTotalCount() > mUpdateCount) {
				if (TextUtils.isEmpty(orderBy)) {
					orderBy = "";
				}
				StringBuffer mBuffer = null;
				mBuffer = new StringBuffer(orderBy);
				mBuffer.append(" limit ");
				mBuffer.append(mUpdateCount);
				orderBy = mBuffer.toString();
			}
		}
		
		return startAsyncQuery(UPDATE_LIST_QUERY_TOKEN, uri, projection, selection, selectionArgs, orderBy);
	}
   

	/**
	 * First-page query with the page size as limit; MsgboxDataSetObserver uses it when the cursor
	 * has shrunk.
	 */
	protected boolean startAsyncQuery(Uri uri, String[] projection,
	        String selection, String[] selectionArgs, String orderBy) {
		
		if (TextUtils.isEmpty(orderBy)) {
			orderBy = "";
		}
		StringBuffer mBuffer = null;
		mBuffer = new StringBuffer(orderBy);
		mBuffer.append(" limit ");
		mBuffer.append(mCursorCountInFirstLoaded);
		orderBy = mBuffer.toString();
		
		return startAsyncQuery(LIST_QUERY_TOKEN, uri, projection, selection, selectionArgs, orderBy);
	}
	
    /**
     * Content updates complete in onUpdateComplete, where UPDATE_QUERY_TOKEN closes the progress
     * popup.
     */
    protected void startAsyncUpdateQuery(int token, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
    	getQueryHandler().startUpdate(token, null, uri, values, selection, selectionArgs);
    }

    protected void startAsyncUpdateQuery(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
    	
    	startAsyncUpdateQuery(UPDATE_QUERY_TOKEN, uri,
    			values, selection, selectionArgs);
    }

	/**
	 * Entry point for deleting checked rows, also used for a single long-press delete. Returns
	 * false when no delete could be started.
	 */
	public boolean procActionCheckItem(Cursor cursor, SparseBooleanArray chkedlist) {
		
		// With the PDU load manager enabled, the item cache is marked for clearing, so
		// mDataSetChangedListener drops it when the list changes after the delete.
		if (MmsConfig.isXEnablePduLoadManager()) {
			if (mItemCacheUtils == null) {
				mItemCacheUtils = new ItemCacheUtils();
				mItemCacheUtils.setMessageItemCacheAll();
			}
			else {
				mItemCacheUtils.setMessageItemCacheAll();
			}
		}

		// A row checked and then unchecked stays in the array with the value false.
		SparseBooleanArray checked = new SparseBooleanArray();
		for (int i = 0; i < chkedlist.size(); i++) {
			if (chkedlist.valueAt(i)) {
				checked.put(chkedlist.keyAt(i), true);
			}
		}
		if (!procDeleteCheckedItem(cursor, checked)) {
			return false;
		}

		return true;
	}

	/**
	 * Boxes above PARTIAL_DELETE_TOTAL_MESSAGE_COUNT (1500) messages use batched deletes. Smaller
	 * boxes use one delete with token DELETE_QUERY_TOKEN. It returns false when no selection could be built, and
	 * no progress popup is shown in that case.
	 */
	protected boolean procDeleteCheckedItem(Cursor cursor, SparseBooleanArray chkedlist) {
        
		boolean result = false;
		
    	if(getMessageBoxTotalCount() > PARTIAL_DELETE_TOTAL_MESSAGE_COUNT) {
    		result = procPartialMultiDelete(cursor, chkedlist);
    	}
    	else {
    	
	    	// The box's base selection from MsgboxUtil is used when whole-box or keep-unchecked
	    	// clauses are built.
	    	String szSelection = makeSelectionFromCheckedItem(cursor, chkedlist, MsgboxUtil.returnMsgboxSelection(getBaseUri()));
	    	
	    	// An empty selection means nothing was checked, a row could not be read or a needed
	    	// base selection was missing, so nothing is deleted.
	    	if (TextUtils.isEmpty(szSelection)) {
	    		result = false;
	    	}
	    	else {
	    		// onDeleteComplete closes this popup for DELETE_QUERY_TOKEN.
	    		showProgressPopup(MessageProgressPopup.POPUP_TYPE_SAVING, MessageProgressPopup.SUB_TYPE_DELETE);
	    		startAsyncDeleteQuery(getUpdateUri(), szSelection, null);
	    		result = true;
	    	}
    	}
    	
    	return result;
	}
	
	protected void startAsyncDeleteQuery(int token, Uri uri, String selection, String[] selectionArgs) {
		getQueryHandler().startDelete(token, null, uri, selection, selectionArgs);
	}

	protected void startAsyncDeleteQuery(Uri uri, String selection, String[] selectionArgs) {
		startAsyncDeleteQuery(DELETE_QUERY_TOKEN, uri, selection, selectionArgs);
	}
	
	/**
	 * Builds the WHERE clause that deletes the checked rows, matching each row by the pair _id and
	 * x_msg_type, and records the rows in mJoynNotifier. Returns null for a null cursor, no
	 * checks, a row without id or type, or a missing base selection where one is needed. Moving
	 * the cursor here also moves the adapter's cursor.
	 */
	private String makeSelectionFromCheckedItem(Cursor cursor, SparseBooleanArray chkedlist, String selection) {
		if (cursor == null) {
			return null;
		}
		
		int chkedTotalcnt = chkedlist.size();
		
		// Shows a hint toast when nothing is checked.
		if(chkedTotalcnt == 0) {
			showToastMsg(R.string.str_please_check_item);
			return null;
		}
		
		boolean first = true;
		String res = null;
        int nCheckedLoop = 0;
		int cmpCheckedCount = 0;
        
		CommonDataHeader mData;
		StringBuffer mBuffer = new StringBuffer();
		
		mJoynNotifier = new JoynNotifier(getContext(),
				"android.intent.message.action.CONTENT_DELETED");
		
		// When the cursor does not hold the whole box, for example after a partial load, only the
		// checked rows can be named, so the clause is an OR of pairs.
		if(getMessageBoxTotalCount() != cursor.getCount()){ //search delete
			for (nCheckedLoop = 0; nCheckedLoop < chkedTotalcnt; nCheckedLoop++) {
				if (!first) {
					mBuffer.append(" OR ");
				}

				first = false;
				cursor.moveToPosition(chkedlist.keyAt(nCheckedLoop));
				mData = new CommonDataHeader(cursor);
				if (mData.getId() == null || mData.getMsgType() == null) {
					return null;
				}
				// Example term: ((_id = 12) AND (x_msg_type = 'sms')).
				mBuffer.append("((").append("_id").append(" = ")
						.append(mData.getId())
						.append(") AND (").append("x_msg_type").append(" = ")
						.append("'").append(mData.getMsgType()).append("'))");
				mJoynNotifier.add(mData.getMsgType(), mData.getId());
			}
			res = mBuffer.toString();
		}else {
			// With the whole box loaded and some rows unchecked, the shorter list is used.
			// Example: with 10 rows, 7 checked is more than 5, so the clause keeps the 3 unchecked
			// rows; with 3 checked, the 3 checked rows are joined with OR.
			if (chkedTotalcnt < cursor.getCount()) {
				cmpCheckedCount = cursor.getCount() / 2;
				if (chkedTotalcnt > cmpCheckedCount) {
					// more than half checked: keep the unchecked ones instead
					cursor.moveToFirst();
					CommonDataHeader mData1;
					StringBuffer mBuffer1 = new StringBuffer();
					while (!cursor.isAfterLast()) {
						// The array holds only true values, so a missing key means unchecked. Each
						// unchecked row adds a keep term, while checked rows go to the notifier.
						if(chkedlist.get(cursor.getPosition()) == false) {
							if(!first) {
								mBuffer1.append(" AND ");
							}
							else {
								// The base selection is required here; the keep terms alone would
								// also match rows outside the box.
								if (TextUtils.isEmpty(selection)) {
									return null;
								}
								mBuffer1.append(selection); 
								mBuffer1.append(" AND ");
							}
							
							first = false;
							mData1 = new CommonDataHeader(cursor);
							if(mData1.getId() == null || mData1.getMsgType() == null)
							{
								return null;
							}
							
							// Example: selection AND ((_id != 3) OR (x_msg_type != 'mms')) AND ...
							// for each unchecked row.
							mBuffer1.append("((").append("_id").append(" != ")
								.append(mData1.getId())
								.append(") OR (").append("x_msg_type").append(" != ")
								.append("'").append(mData1.getMsgType()).append("'))");
						}
						else {
							mData1 = new CommonDataHeader(cursor);
							mJoynNotifier.add(mData1.getMsgType(), mData1.getId());
						}
						cursor.moveToNext();
					}

					res = mBuffer1.toString();
				}
				else {
					for (nCheckedLoop = 0; nCheckedLoop < chkedTotalcnt; nCheckedLoop++) {
						if (!first) {
							mBuffer.append(" OR ");
						}
		
						first = false;
						cursor.moveToPosition(chkedlist.keyAt(nCheckedLoop));
						mData = new CommonDataHeader(cursor);
						if (mData.getId() == null || mData.getMsgType() == null) {
							return null;
						}
						mBuffer.append("((").append("_id").append(" = ")
								.append(mData.getId())
								.append(") AND (").append("x_msg_type").append(" = ")
								.append("'").append(mData.getMsgType()).append("'))");
						mJoynNotifier.add(mData.getMsgType(), mData.getId());
					}
					res = mBuffer.toString();
				}
			}
			else {
				// All rows checked: every row goes to the notifier, and the base selection alone
				// deletes the whole box; without a base selection the result stays null.
				nCheckedLoop = 0;
				while( nCheckedLoop < chkedTotalcnt ) {
					cursor.moveToPosition(chkedlist.keyAt(nCheckedLoop));
					mData = new CommonDataHeader(cursor);
					mJoynNotifier.add(mData.getMsgType(), mData.getId());
					++nCheckedLoop;
				}
				if (!TextUtils.isEmpty(selection)) {
					mBuffer.append(selection);
					res = mBuffer.toString();
				}
			}
		}		
		return res;
	}
	
	/**
	 * Batched delete for large boxes. The progress popup is shown before the clauses are built and
	 * closed when DELETE_PARTIAL_QUERY_END_TOKEN completes. Returns false only for a null cursor
	 * or when nothing is checked.
	 */
	public boolean procPartialMultiDelete(Cursor cursor, SparseBooleanArray checkedlist) {
        
		boolean result = false;
		
		if (cursor == null) {
			return result;
		}
		
		int chkedTotalcnt = checkedlist.size();
		
		if(chkedTotalcnt == 0) {
			showToastMsg(R.string.str_please_check_item);
			return result;
		}
		showProgressPopup(MessageProgressPopup.POPUP_TYPE_SAVING, MessageProgressPopup.SUB_TYPE_DELETE);
		
		boolean first = true;
		String res = new String();
        
		CommonDataHeader mData;
		StringBuffer mBuffer = new StringBuffer();
		
		mJoynNotifier = new JoynNotifier(getContext(), "android.intent.message.action.CONTENT_DELETED");
		int count = 0;
		for (int index = 0; index < chkedTotalcnt; index++) {
			if (!first) {
				mBuffer.append(" OR ");
			}

			first = false;
			cursor.moveToPosition(checkedlist.keyAt(index));
			mData = new CommonDataHeader(cursor);

			mBuffer.append("((").append("_id").append(" = ")
					.append(mData.getId())
					.append(") AND (").append("x_msg_type").append(" = ")
					.append("'").append(mData.getMsgType()).append("'))");
			mJoynNotifier.add(mData.getMsgType(), mData.getId());
			
			count++;			
			// Example: with 45 checked rows it sends 20 (DELETE_PARTIAL_QUERY_TOKEN), 20
			// (DELETE_PARTIAL_QUERY_TOKEN), then the final 5 (DELETE_PARTIAL_QUERY_END_TOKEN). With 40
			// checked rows the second full batch already ends at the last index, so it goes out as
			// DELETE_PARTIAL_QUERY_END_TOKEN and no remainder is sent. Each call therefore queues
			// exactly one DELETE_PARTIAL_QUERY_END_TOKEN.
			if (count >= PARTIAL_DELETE_MAX_MESSAGE_COUNT) {
				res = mBuffer.toString();
				if (index == chkedTotalcnt - 1) {
					startAsyncDeleteQuery(DELETE_PARTIAL_QUERY_END_TOKEN, getUpdateUri(), res, null);
				}
				else {
					startAsyncDeleteQuery(DELETE_PARTIAL_QUERY_TOKEN, getUpdateUri(), res, null);
				}
				count=0;
				mBuffer = new StringBuffer();
				first = true;
			}
		}
		
		// These are the leftover terms after the last full batch. Token DELETE_PARTIAL_QUERY_END_TOKEN is what ends the
		// progress popup and reports the deletion in onDeleteComplete.
		if(mBuffer.length() > 0) {
			res = mBuffer.toString();
			startAsyncDeleteQuery(DELETE_PARTIAL_QUERY_END_TOKEN, getUpdateUri(), res, null);
		}
		
		return true;
	}
	
	/**
	 * Created on first use from initAdapter, so every caller shares one adapter for the fragment's
	 * lifetime.
	 */
	public MsgboxListAdapter getAdapter() {
		
		if (mAdapter == null) {
			mAdapter = initAdapter(getIsAutoQuery());
		}
		
		return mAdapter;
	}
	
	/**
	 * Created on first use, like the query handler and data set observer below, so each exists
	 * once per fragment.
	 */
	protected MsgboxContentObserver getContentObserver() {
		
		if (mContentObserver == null) {
			mContentObserver = initContentObserver();
		}
		
		return mContentObserver;
	}
		
	protected MsgboxListQueryHandler getQueryHandler() {
		
		if (mQueryHandler == null) {
			mQueryHandler = initQueryHandler();
		}
		
		return mQueryHandler;
	}
	
	protected MsgboxDataSetObserver getDataSetObserver() {
			
		if (mDataSetObserver == null) {
			mDataSetObserver = initDataSetObserver();
		}
		
		return mDataSetObserver;
}
	@Override
	public MsgboxDataSetObserver initDataSetObserver() {
		return new MsgboxDataSetObserver();
	}

	/**
	 * Runs on every adapter change. It refreshes the menu, requeries the first page when a box
	 * larger than one page is down to fewer rows than getMinCursorCount, and updates the
	 * new-message indicator unless the pref_ota_status preference is true.
	 */
	protected class MsgboxDataSetObserver extends DataSetObserver{
		@Override
		public void onChanged(){
			
			((Activity)mContext).invalidateOptionsMenu();
			boolean isRequestQuery = false;
			
			if (getAdapter() != null && getAdapter().getCursor() != null) {
				if (getMessageBoxTotalCount() > mCursorCountInFirstLoaded) {
					if (getAdapter().getCursor().getCount() < getMinCursorCount()) {
						isRequestQuery = true;
						startAsyncQuery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
					}
				}
				
                if (!mContext.getSharedPreferences("pref_ota_status", Context.MODE_PRIVATE).getBoolean("pref_ota_status", false)) {
					MessagingNotification.setCheckNotification();
					MessagingNotification.nonBlockingUpdateNewMessageIndicator(getActivity(), false, false);	
				}
			}		
			 
			// Tells MessageList whether a requery is on its way.
			MessageList.DataSetChanged(getLocationForViewer(), isRequestQuery);
		}

		@Override
		public void onInvalidated() {

		}
	}

	/**
	 * Acts only when a footer is attached; the reference is cleared so that addFooterView makes a
	 * new view.
	 */
	protected void removeFooterView() {
		
		if (mListView != null && mListView.getFooterViewsCount() > 0) {
			
			if (mMsgboxFooterView == null) {
				mMsgboxFooterView = new ListAttachedProgressView(getContext());
			}
			
			mMsgboxFooterView.setOnClickListener(null);
			mListView.removeFooterView(mMsgboxFooterView);
			mMsgboxFooterView = null;
		}
	}
	
	/**
	 * Adds the load-more footer once. The view starts GONE and the scroll listener shows it on a
	 * fling when more rows exist; a tap shows its progress and asks for more rows after 500 ms.
	 */
	protected void addFooterView(String title) {
		
		if (mListView != null && mListView.getFooterViewsCount() == 0) {
			
			if (mMsgboxFooterView == null) {
				mMsgboxFooterView = new ListAttachedProgressView(getContext());
				mMsgboxFooterView.setVisibility(View.GONE);
			}
			
			mFooterViewTitle = title;
			
			mMsgboxFooterView.setText(mFooterViewTitle);
			mMsgboxFooterView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (mMsgboxFooterView != null) {
						mMsgboxFooterView.setVisibleOfProgress(true);
					}
					mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_CURSOR_UPDATE, 500);
				}
			});
			
			// Added as not selectable, so taps reach the click listener above instead of
			// onItemClick.
			mListView.addFooterView(mMsgboxFooterView, null, false);
		}
	}


	/**
	 * Adds the search header once, hidden, and keeps focus off both the header and the list.
	 */
	protected void addHeaderView() {
		ListView lv = getListView();
		if (lv != null && lv.getHeaderViewsCount() == 0) {
			if (mMsgboxHeaderView == null) {
				mMsgboxHeaderView = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.list_search_header_view, mListView, false);
			}
			
			mMsgboxHeaderView.setVisibility(View.GONE);
			lv.addHeaderView(mMsgboxHeaderView);
			mMsgboxHeaderView.setFocusable(false);
			mListView.setFocusable(false);
		}
	}

	/**
	 * Subclasses override this to get the header view.
	 */
	protected boolean hasHeaderView() {
		return false;
	}

	public TextView getHeaderView() {
		return this.mMsgboxHeaderView;
	}

	protected AlertDialog getPopupList() {
		return mPopupList;
	}
	
	
	

	/**********************************************************************************
	 * Sort 관련부문
	 **********************************************************************************/
	protected void showSortingMenu() {
		// A popup that is showing blocks the picker; a dismissed one is forgotten.
		if(mPopupList != null) {
			if (mPopupList.isShowing())
				return;
			else
				mPopupList = null;
		}
		
		SkyWheelSortingPickerDialog diaglog = new SkyWheelSortingPickerDialog(getContext(), MsgboxList.this);
		
		// The main picker offers time, name or type and is preset from the current sort. The sub
		// picker shows the two directions for that main choice and is relabelled when the main
		// choice changes. The result arrives in onSortSet.
		String[] mainString = getMainPickerDisplayedValues();
		int mainValue = getMainSortingValue();
		diaglog.setMainPicker(mainValue, mainString);
		
		String[] subString = getSubPickerDisplayedValues(mainValue);
		int subValue = getSubSortingValue(mainValue);
		diaglog.setSubPicker(subValue, subString);
		
		diaglog.setOnMainChangedListener(new SkyWheelSortingPickerHelper.OnMainChangedListener() {
            public String[] updateCurrentSubType(int CurrentMainType) {
            	return getSubPickerDisplayedValues(CurrentMainType);
            }
        });
		
		mPopupList = diaglog;
		mPopupList.show();
	}
	
	
    /**
     * Name sort needs current contact names. When MmsApp says the contact database must be
     * queried, a loading popup shows, RecipientIdCache.updateName runs and the flag is cleared;
     * otherwise the list requeries from the top.
     */
    protected void procSort() {
    	if(MmsApp.getNecessityToQueryContactDB()) {
			showProgressPopup(MessageProgressPopup.POPUP_TYPE_LOADING, MessageProgressPopup.SUB_TYPE_SORTING);
    		RecipientIdCache.updateName(mContext);
    		MmsApp.setNecessityToQueryContactDB(false);
    	}else{
    		setMoveFirstPosition(true);
    		startAsyncRequery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
    	}
    }
		
	
	/**
	 * Maps the current sort text to the main picker index: date sorts give 0, name sorts 1, SMS
	 * and MMS type sorts 2. Any other text, such as the message box sorts, gives 0.
	 */
	protected int getMainSortingValue() {
		int sortValue = 0;
		
		if (getSortOrder().equalsIgnoreCase(SORT_ORDER_BY_DATE) || getSortOrder().equalsIgnoreCase(SORT_ORDER_BY_DATE_TOG)) {
			sortValue = 0;
		}
		else if (getSortOrder().equalsIgnoreCase(SORT_ORDER_BY_NAME) || getSortOrder().equalsIgnoreCase(SORT_ORDER_BY_NAME_TOG)) {
			sortValue = 1;
		}
		else if (getSortOrder().equalsIgnoreCase(SORT_ORDER_BY_MMSTYPE) || getSortOrder().equalsIgnoreCase(SORT_ORDER_BY_SMSTYPE)) {
			sortValue = 2;
		}
		
		return sortValue;
	}

	/**
	 * Sub picker index matching onSortSet: 1 for oldest-first date, descending name and MMS-first
	 * type, otherwise 0. Example: SORT_ORDER_BY_NAME_TOG gives main index 1 and sub index 1.
	 */
	protected int getSubSortingValue(int value) {
		int position = 0;
		
		switch(value) {
			case 0:
				if (getSortOrder().equalsIgnoreCase(SORT_ORDER_BY_DATE_TOG)) {
					position = 1;
				}
				else {
					position = 0;
				}
				break;
			case 1:
				if (getSortOrder().equalsIgnoreCase(SORT_ORDER_BY_NAME_TOG)) {
					position = 1;
				}
				else {
					position = 0;
				}
				break;
			case 2:
				if (getSortOrder().equalsIgnoreCase(SORT_ORDER_BY_MMSTYPE)) {
					position = 1;
				}
				else {
					position = 0;
				}
				break;
			default:
				break;
		}
		
		return position;
	}
	
	/**
	 * Indexes 0 to 2 are the main types that onSortSet and getMainSortingValue use.
	 */
	protected String[] getMainPickerDisplayedValues() {
		String[] preMenu = {
				getString(R.string.str_menu_sortby_time),
				getString(R.string.str_menu_sortby_name),
				getString(R.string.str_sort_mms)};
		

		return preMenu;
	}
	

	/**
	 * Two labels per main type, in the option order onSortSet expects; unknown values get the time
	 * labels.
	 */
	protected String[] getSubPickerDisplayedValues(int value) {
		
		String[] postMenu = new String[2];
        
        switch(value) {
        case 1:
        	postMenu[0] = getString(R.string.str_sort_name_asc);
        	postMenu[1] = getString(R.string.str_sort_name_desc);
        	break;
        case 2:
        	postMenu[0] = getString(R.string.str_menu_sortby_sms);
        	postMenu[1] = getString(R.string.str_menu_sortby_mms);
        	break;
        default:
        	postMenu[0] = getString(R.string.str_sort_recent);
        	postMenu[1] = getString(R.string.str_sort_old);
        	break;
        }
        
		return postMenu;
	}
	
	/**
	 * type is the main index and option the sub index. Date and type sorts requery from the top at
	 * once; name sort goes through procSort.
	 */
	@Override
	public void onSortSet(SkyWheelSortingPicker view, int type, int option) {
		switch(type) {
		case 0:
			if (option == 1) {
				setSortOrder(MsgboxList.SORT_ORDER_BY_DATE_TOG);
			}
			else {
				setSortOrder(MsgboxList.SORT_ORDER_BY_DATE);
			}
			setMoveFirstPosition(true);
			startAsyncRequery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
			break;
		case 1:
			if (option == 1) {
				setSortOrder(MsgboxList.SORT_ORDER_BY_NAME_TOG);
			}
			else {
				setSortOrder(MsgboxList.SORT_ORDER_BY_NAME);
			}
			procSort();
			break;
		case 2:
			if (option == 1) {
				setSortOrder(MsgboxList.SORT_ORDER_BY_MMSTYPE);
			}
			else {
				setSortOrder(MsgboxList.SORT_ORDER_BY_SMSTYPE);
			}
			setMoveFirstPosition(true);
			startAsyncRequery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
			break;
		default:
			break;
		}
	}
	
	/**********************************************************************************
	 * UI 부문
	 **********************************************************************************/
	protected void initPopupList(ListAdapter adapter, DialogInterface.OnClickListener listener) {
			// A popup that is showing is kept and the new one is not built; callers still use
			// getPopupList afterwards. The dialog is created here but not shown.
			if(mPopupList != null) {
				if (mPopupList.isShowing())
					return;
				else
					mPopupList = null;
			}
			
	        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());	        
	        if (adapter != null)
	        	builder.setAdapter(adapter, listener);
	        
	        mPopupList = builder.create();
	}
	
	protected MsgPopupSimpleListAdapter getDeleteMenuList() {
		MsgPopupSimpleListAdapter adapter = new MsgPopupSimpleListAdapter(getContext());
		adapter.addItem(DELETE_CHOICE_THREAD_PANE, getString(R.string.str_thread_message_delete));
		adapter.addItem(DELETE_CHOICE_MESSAGE_PANE, getString(R.string.str_message_delete));
		
		return adapter;
	}

	
	/**
	 * Tapping the right pane selector opens the full viewer for the checked row.
	 */
	private View.OnClickListener mRightPaneListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			showNewViewer(mCheckedPosition);
		}
	};
	
	/**
	 * The menu helpers below ignore ids that the inflated menu does not contain.
	 */
	private void setMenuVisible(Menu menu, int id, boolean visible) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(visible);
		}
		
	}

	private void setMenuIcon(Menu menu, int id, int icon) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setIcon(icon);
		}
	}

	private void setMenuShowAsActionFlags(Menu menu, int id, int actionEnum) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setShowAsActionFlags(actionEnum);
		}
	}
	
	private void setMenuEnable(Menu menu, int id, boolean enable) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setEnabled(enable);
		}
		
	}
	
	/**
	 * Tells whether the remembered checked id is still in the adapter, using a linear scan.
	 */
	private boolean isValidCheckedItem() {
		return isValidCheckedItem(mCheckedPositionId);
	}
	
	private boolean isValidCheckedItem(long positionId) {
		boolean isValid = false;
		MsgboxListAdapter adapter = getAdapter();
		int position = 0;
		int count = adapter.getCount();

		for (position = 0; position < count; position++) {
			long itemId = adapter.getItemId(position);
			if(itemId == positionId) {
				isValid = true;
				break;
			}
		}
		
		return isValid;
	}
	
	/**
	 * Position of the row with this id, or 0 when no row has it.
	 */
	private int getCheckedPosition(long positionId) {
				
		int checkedPosition = 0;
		MsgboxListAdapter adapter = getAdapter();
		int position = 0;
		int count = adapter.getCount();

		for (position = 0; position < count; position++) {
			long itemId = adapter.getItemId(position);
			if(itemId == positionId) {
				checkedPosition = position; 
				break;
			}
		}
		
		return checkedPosition;
	}
	
	/**
	 * Moves the check to the row that now has mCheckedPositionId. Example: id 42 was at position 3
	 * and a new row arrived at the top; position 3 no longer has 42, the id is found at 4, checked
	 * there, and scrolled to when setSelection is true.
	 */
	private void setValidCheckedPosition(boolean setSelection) {
		
		MsgboxListAdapter adapter = getAdapter();
		long checkedId = mCheckedPositionId;
		
		if(adapter.getItemId(mCheckedPosition) != checkedId) {
						
			int position = getCheckedPosition(checkedId);
			
			if (position != mCheckedPosition) {
			
				setCheckedPosition(position);
				
				if(setSelection)
					getListView().setSelection(position);
			}
		}
	}
	
	private void showRightPane() {
		setRightPane(RIGHT_PANE_SHOW);
	}
	
	private void hideRightPane() {
		setRightPane(RIGHT_PANE_HIDE);
	}
	
	private void removeRightPane() {
		setRightPane(RIGHT_PANE_REMOVE);
	}
	
	/**
	 * Runs the fragment show, hide or remove only while resumed and not hidden; otherwise it sets
	 * isShowDetailView for onResume. The pane views, selector and empty view are updated in both
	 * cases.
	 */
	private void setRightPane(int opt) {
		
		if (isResumed() && !isHidden()) {

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment right = getFragmentManager().findFragmentById(R.id.details);
			
			if (right != null) {
				switch(opt) {
					case RIGHT_PANE_SHOW:
						ft.show(right);
						ft.commit();
						break;
					case RIGHT_PANE_HIDE:
						ft.hide(right);
						ft.commit();
						break;
					case RIGHT_PANE_REMOVE:
						ft.remove(right);
						ft.commit();
						break;
				}
			}
		}
		else {
			isShowDetailView = true;
		}
		
		setRightPaneView(opt);
		setRightPaneSelector(opt);
		setEmptyTextString();
	}
	
	/**
	 * Shows or hides the sort background, details container and right pane together and sets the
	 * left pane color; it needs both mRightPane and mDetails.
	 */
	private void setRightPaneView(int opt) {
		if (mRightPane != null && mDetails != null) {
			switch(opt) {
				case RIGHT_PANE_SHOW:
					mLeftSortBG.setVisibility(View.VISIBLE);
					mDetails.setVisibility(View.VISIBLE);
					mRightPane.setVisibility(View.VISIBLE);
					setLeftPaneViewColor(View.VISIBLE);
					break;
				case RIGHT_PANE_REMOVE:
				case RIGHT_PANE_HIDE:
					mLeftSortBG.setVisibility(View.GONE);
					mDetails.setVisibility(View.GONE);
					mRightPane.setVisibility(View.GONE);
					setLeftPaneViewColor(View.GONE);
					break;
			}
		}
	}
	
	/**
	 * GONE sets the left pane to plain rgb(250, 250, 250); VISIBLE uses the column color resource
	 * and makes the list transparent so that color shows through.
	 */
	protected void setLeftPaneViewColor(int rVisible) {
		if (mLeftPane != null) {
			if (  rVisible == View.GONE ) {
				mLeftPane.setBackgroundColor(Color.rgb(250, 250, 250));
				mLeftPane.setBackgroundColor(Color.rgb(250, 250, 250));
			}
			else {
				mLeftPane.setBackgroundResource(R.color.msg_box_list_nomal_colomn);
				getListView().setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	/**
	 * Called with true from onResume and false from onPause; both set the left pane to rgb(250,
	 * 250, 250).
	 */
	protected void setLeftPaneViewEF78(boolean resume) {
		if (resume) {
			mLeftPane.setBackgroundColor(Color.rgb(250, 250, 250));
			mLeftPane.setBackgroundColor(Color.rgb(250, 250, 250));
		}
		else {
			mLeftPane.setBackgroundColor(Color.rgb(250, 250, 250));
			mLeftPane.setBackgroundColor(Color.rgb(250, 250, 250));
		}
	}
	
	/**
	 * The thread list never shows the selector; other lists show it together with the pane.
	 */
	private void setRightPaneSelector(int opt) {
		if (mRightPaneSelector != null) {
			if (getMsgBoxListType() == LIST_TYPE_THREADBOX) {
				mRightPaneSelector.setVisibility(View.GONE);
			}
			else {
				
				switch(opt) {
					case RIGHT_PANE_SHOW:
						mRightPaneSelector.setVisibility(View.VISIBLE);
						break;
					case RIGHT_PANE_REMOVE:
					case RIGHT_PANE_HIDE:
						mRightPaneSelector.setVisibility(View.GONE);
						break;
				}
			}
		}

	}
	
	/**
	 * Default empty state: the no-message text and image.
	 */
	protected void setEmptyTextString() {
		setEmptyTextString(getContext().getString(R.string.str_have_no_msg2), getContext().getResources().getDrawable(R.drawable.no_message));
	}
	
	/**
	 * The empty view is built once, because a list that already has one is left alone. With an
	 * image, the view is inflated, added to fill the left pane and set as the list's empty view;
	 * without one, plain empty text is used.
	 */
	protected void setEmptyTextString(String emptyString, Drawable emptyImage) {
		if (mListView != null && mListView.getEmptyView() == null && mLeftPane != null) {
			if (emptyImage == null) {
				setEmptyText(emptyString);
			}
			else {
				LinearLayout emptyView = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.msgbox_list_empty, null);
				if (emptyView != null) {
					TextView emptyText = (TextView)emptyView.findViewById(R.id.empty_text);
					if (emptyText != null) {
						emptyText.setText(emptyString);
					}
					
					ImageView emptyImageView = (ImageView)emptyView.findViewById(R.id.empty_image);
					if (emptyImage != null) {
						emptyImageView.setImageDrawable(emptyImage);
					}
					
					((FrameLayout)mLeftPane).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					mListView.setEmptyView(emptyView);
				}
				else {
					setEmptyText(emptyString);
				}
			}
		}
	}
	
	/**
	 * Header text for subclasses that have a header; none here.
	 */
	protected String getFormatedHeaderTitle() {
		return null;
	}
	protected int getMessageBoxTotalCount() {
		return mMessageBoxTotalCount;
	}
	
	protected void setMessageBoxTotalCount(int value) {
		this.mMessageBoxTotalCount = value;
	}
	
	/**
	 * Any earlier progress dialog is dismissed first, whatever its type, and a new one is shown
	 * only while the fragment is attached to an activity.
	 */
	protected void showProgressPopup(int popup_type, int sub_type){
		closeProgressPopup(popup_type);	
		if ( isAdded() == true && getActivity() != null ) {
			mProgressPopup = MessageProgressPopup.showProgressPopup(getActivity(), sub_type);
		}
	}
	protected void closeProgressPopup(int popup_type){
		if(mProgressPopup != null) mProgressPopup.dismiss();
		mProgressPopup = null;
	}
	/**
	 * Dismisses only while attached; the reference is cleared either way.
	 */
	protected void closeProgressPopup() {
		if(isAdded() == true && mProgressPopup != null) mProgressPopup.dismiss();
		mProgressPopup = null;		
	}
	
	/**
	 * result is the deleted row count from onDeleteComplete; for a batched delete only the last
	 * batch's count arrives here.
	 */
	protected void showDeleteDoneMsg(int result) {
		
		showActionDoneMsg(result, R.string.str_msg_del_success, R.string.str_msg_del_fail);
	}
	
	/**
	 * -1 for both values means no toast after an update.
	 */
	protected void showUpdateDoneMsg(int result) {
		
		int sucResId = -1;
		int failResId = -1;
		
		showActionDoneMsg(result, sucResId, failResId);
	}
	
	/**
	 * A result above 0 picks the success text, otherwise the failure text; -1 shows nothing.
	 */
	protected void showActionDoneMsg(int result, int sucRes, int failRes) {
		int resId;
		
		if(result > 0) {
			resId = sucRes; 
		}
		else {
			resId = failRes; 
		}
		
		if (resId != -1) {
			showToastMsg(resId);
		}
	}

	protected void showToastMsg(int resId) {
		com.almero.app.mms.util.Toast.makeText( mContext, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Registers the row's sender as spam. The address comes from the row, or from its first
	 * recipient when the row has only recipient ids. If an existing spam entry already covers it,
	 * a dialog offers to delete the duplicates and then register; the method returns true for that
	 * dialog and false if another popup is showing.
	 */
	public boolean procRegisterSpamNum( Cursor cursor ) {

		MmsSmsDataHeader data = new MmsSmsDataHeader( cursor );
		String address = null;
		if( data.getAddress() != null ) {
			address = data.getAddress();
		}    	
		else if( data.getRecipientIds() != null ) {
			ContactList mRecipients = ContactList.getByIds(data.getRecipientIds(), false);
			address = mRecipients.get(0).getNumber();
		}
					
		if( SpamManagePersister.isExistSpamKeyForAdd( mContext, "spamnum", address) == SpamManagePersister.ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM ) {
            if(mPopupList != null) {
                if (mPopupList.isShowing())
                    return false;
                else
                    mPopupList = null;
            }
            
	        final String spamAddress = address;

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.delete);
			builder.setMessage(R.string.str_spam_del_duplicated_items);
			DialogInterface.OnClickListener listener  = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	SpamManagePersister.deleteDuplicatedSpam( mContext, "spamnum", spamAddress );
						procRegisterSpamNum( spamAddress );
			            break;
			        case DialogInterface.BUTTON_NEGATIVE:
			            dialog.cancel();
			            break;
			        default:
			            break;
			        }
			    }
			};

			builder.setNegativeButton(R.string.no, listener).setPositiveButton(R.string.yes, listener);
			mPopupList = builder.show();
			
			return true;
		} else {
			return procRegisterSpamNum(address);
		}
	}
	
	/**
	 * An empty address registers the no-callback entry instead. The toast text comes from the
	 * result code, and the return value tells whether the result is a valid move type.
	 */
	public boolean procRegisterSpamNum( String address ) {
		
		int retValue = -1;
		
		if(TextUtils.isEmpty(address)) {
			retValue = SpamManagePersister.addNoCallbackNum(mContext);
		}
		else {
			retValue = SpamManagePersister.addSpam(mContext, "spamnum", address );
		}
		
		showToastMsg(SpamManagePersister.getResultStringUsingReturnValue("spamnum", retValue));
		
		return SpamManagePersister.isValidMoveType(retValue);
	}

	protected ViewerData getViewerData() {
		return mViewerData;
	}

	protected void initViewerData() {
		mViewerData = new ViewerData();
	}

	protected void setViewerData(ViewerData viewerData) {
		mViewerData = viewerData;
	}
	
	/**********************************************************************************
	 * Message List Listener
	 **********************************************************************************/
	protected MessageList.CompleteListener mCompleteListener = new MessageList.CompleteListener() {
		@Override
		public void onMessageListComplete() {
			// Creates the viewer once from the prepared data and clears it, so a later completion
			// shows nothing.
			if(mViewerData != null) {
				Viewer.Create(getContext(), mViewerData);
				mViewerData = null;
			}
			
			// The listener is removed after each completion; showNewViewer adds it again for the
			// next open.
			MessageList.removeCompleteListener(getLocationForViewer());
		}
	};

	/**
	 * Clears the message item cache on the first adapter change after a delete marked it.
	 */
	private MsgboxListAdapter.OnDataSetChangedListener mDataSetChangedListener = new MsgboxListAdapter.OnDataSetChangedListener() {
		@Override
		public void onDataSetChanged(MsgboxListAdapter adapter) {
			if (MmsConfig.isXEnablePduLoadManager() && mItemCacheUtils != null
					&& mItemCacheUtils.isToDeleteMessageItemCacheAll()) {
				mItemCacheUtils.removeAllFromCache();
				mItemCacheUtils.clearMessageItemCache();
			}
		}
	};

	/**
	 * Opens the recipient list for a posted, non-empty number list; other what codes are ignored.
	 */
	protected final Handler mContactBadge_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case EVENT_UPDATE_CONTACTBADGE:
				{
					ArrayList<String> mList = (ArrayList<String>) msg.obj;
					if (mList != null && mList.size() > 0) {
						Intent intent = new Intent(mContext, RecipientListActivity.class);
						intent.putExtra("recipientList", mList);
						startActivity(intent);
					}
					break;
				}
				default:
					break;
			}
		}
	};

	protected interface SetListener {
		public void onSetComplete(int messageTotalCount);
	};
	
	/**
	 * Each call starts a new thread that computes the total and hands it to mSetListener. The
	 * listener is read once into a local, so a concurrent removeSetListener cannot set it to null
	 * between the check and the call.
	 */
	protected void asyncCalMessageBoxTotalCount() {
		new Thread(new Runnable() {
			public void run() {
				SetListener listener = mSetListener;
				if (listener != null) 
				listener.onSetComplete(procCalMessageBoxTotalCount());
			}
		}).start();
		
	}
	
	protected void addSetListener(SetListener l) {
		mSetListener = l;
	}
	
	/**
	 * Clears mSetListener whatever is passed; onDestroyView calls it so later counts are dropped.
	 */
	protected void removeSetListener(SetListener l) {
		mSetListener = null;
	}
	
	/**
	 * Receives each new total on a worker thread and applies it on the UI thread: footer,
	 * dual-pane checked row and detail, stored total, menu and header. An unchanged total only
	 * finds the checked row again in dual-pane mode.
	 */
	protected SetListener  mSetListener = new SetListener() {
		public void onSetComplete(final int messageTotalCount){
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 
					if (messageTotalCount != getMessageBoxTotalCount()) {
						
						// With a page size of -1 the footer is left alone. Example: a page size of
						// 100 and a total of 150 keep or add the footer with its progress hidden;
						// a total of 80 removes it.
						if (mCursorCountInFirstLoaded != -1) {
							if (messageTotalCount > mCursorCountInFirstLoaded) {
								if (getListView().getFooterViewsCount() > 0) {
									if (mMsgboxFooterView != null) {
										mMsgboxFooterView.setVisibleOfProgress(false);
									}
								}
								else {
											addFooterView(mFooterViewTitle);
								}
							}
							else {
								removeFooterView();
							}
						}
						
						if (isDualPane()) {
							if (messageTotalCount != getMessageBoxTotalCount()) {
								// The box became empty: the pane is removed, or the removal
								// deferred while paused or hidden, and multi-check ends.
								if(messageTotalCount == 0) {
									if (isResumed() && !isHidden()) {
										removeRightPane();
									}
									else {
										isShowDetailView = true;
									}
									
									if(getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
										ActionMode actionMode = mActionBar.getActionMode();
										if (actionMode != null) {
											actionMode.finish();
										}
									}
								}
								else {
									// A total of 1, or a smaller total than before, checks a row
									// again: the remembered one if it still exists, else row 0,
									// and shows its detail. Example: going from 10 to 9 with the
									// remembered id gone from the adapter checks row 0. Going from
									// 0 to 1 also restores single choice.
									if(messageTotalCount == 1 || messageTotalCount < getMessageBoxTotalCount()) {
										if(getMessageBoxTotalCount() == 0) {
											getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
										}
										
										if (!isValidCheckedItem())
											setCheckedPosition(0);
										else
											setValidCheckedPosition(false);
										
										showDetailViewer();
									}
									else if(messageTotalCount > getMessageBoxTotalCount()) {
										//아이템이 추가된경우 현재 보여지는 디테일 뷰가 유효한 아이템이면 그 아이템의 포지션이 변경되었을 수 있으므로 다시 체크 포지션을 셋팅하고
										//아니면 현재 포지션을 셋팅한다.
										long checkedId = mCheckedPositionId; 
										// Example: the shown message with id 42 was at position 3
										// and two rows arrived above it; position 3 no longer has
										// 42, so the id is found at 5 and its detail reloaded.
										if (getAdapter().getItemId(mCheckedPosition) != checkedId) {
											int position = getCheckedPosition(checkedId);
											setCheckedPosition(position);
											showDetailViewer();
										}
										else {
											setCheckedPosition(mCheckedPosition);
										}
									}
									
									if(getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
										mActionBar.setMultiCheckTitle();
									}
								}
							}
						}
						
						// The total is stored only after the comparisons above, which read the old
						// value.
						setMessageBoxTotalCount(messageTotalCount);
						if (getActivity() != null) {
							getActivity().invalidateOptionsMenu();
						}
						
						// Header text is set only for lists that have a header and a non-empty
						// box.
						if (hasHeaderView() && messageTotalCount > 0) {
							getHeaderView().setText(getFormatedHeaderTitle());
							getListView().requestFocus();
						}
					}

					else if (isDualPane()) {
						// The total is unchanged, but rows may have moved, so the checked row is
						// found again and scrolled to.
						setValidCheckedPosition(true);
					}
				}
			});
		}
	};
	 
	
	/**********************************************************************************
	 * ListView Scroll 부문
	 **********************************************************************************/
	protected AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		
		private int mLastFirstVisibleItem;
	
		// Load-more on fling: while the box has more rows than the cursor, the footer is made
		// visible, and when the footer is the last visible item its progress shows and
		// EVENT_ASYNC_CURSOR_UPDATE is posted after 500 ms. A fully loaded box loses its footer.
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		        	if(getAdapter() != null && getAdapter().getCursor() != null) {
						if(mListView != null) {
							int mCount = getAdapter().getCursor().getCount();
							if(getMessageBoxTotalCount() > mCount) {
								if (mMsgboxFooterView != null) {
									if (mMsgboxFooterView.getVisibility() != View.VISIBLE) {
										mMsgboxFooterView.setVisibility(View.VISIBLE);
									}
									// Example: with 100 cursor rows and one footer, the footer
									// sits at position 100.
									if(view.getLastVisiblePosition() == (mCount + getListView().getFooterViewsCount() - 1)) {
										if (getListView().getFooterViewsCount() > 0) {
											if (mMsgboxFooterView != null) {
												mMsgboxFooterView.setVisibleOfProgress(true);
											}
										}
										mAsyncTrick.sendEmptyMessageDelayed(EVENT_ASYNC_CURSOR_UPDATE, 500);
									}
								}
							}
							else {
								removeFooterView();
							}
						}
		        	}
					break;
				default:
					break;
			}
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
		        int visibleItemCount, int totalItemCount) {
		}
	};
	/**********************************************************************************
	 * ListView Scroll 부문(END)
	 **********************************************************************************/
	
	
	/**********************************************************************************
	 * Async Query for List desplay(update, reload, delete querys)
	 **********************************************************************************/
	protected final Handler mAsyncTrick = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case EVENT_ASYNC_CURSOR_UPDATE:
				{
					// When the query cannot start, the footer is removed so it stops offering more
					// rows.
					if(!startAsyncUpdateQuery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder())) {
						removeFooterView();
					}
					break;
				}
				case EVENT_ASYNC_CURSOR_RELOAD:
				{
					// A reload recounts the box in parallel with the requery.
					asyncCalMessageBoxTotalCount();
	
					startAsyncRequery(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
					break;
				}
				case EVENT_ASYNC_CURSOR_RELOAD_FOR_SECRET_MODE_CHANGE:
				{
					asyncCalMessageBoxTotalCount();
	
					startAsyncRequeryForSecretModeChange(getBaseUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
					break;
				}
			}
		}
	};
	
	/**
	 * Runs the list queries, deletes and updates off the UI thread and delivers their results on
	 * the thread that created the handler. Tokens tell apart a first load or requery, a load-more,
	 * a secret-mode requery and the kinds of delete.
	 */
	protected class MsgboxListQueryHandler extends AsyncQueryHandler {

		public MsgboxListQueryHandler(ContentResolver contentResolver) {
		  super(contentResolver);
		}
		
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				setPosition();
			}
		}; 
		
		/**
		 * Restores list state after a load. A saved multi-check mode is rebuilt with its checks
		 * and menu type. Otherwise the checked row is moved to the top, moved to the remembered id
		 * in dual-pane mode, or kept; the list is scrolled, and the right pane is shown, deferred
		 * or removed.
		 */
		private void setPosition() {
			Log.d(TAG, "MsgboxListQueryHandler setPosition");
			Log.d(TAG, "mChoiceMode : " + mChoiceMode);
			
			if(mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
				Log.d(TAG, "mChoiceMode == ListView.CHOICE_MODE_MULTIPLE");
				getListView().setChoiceMode(mChoiceMode);
				getListView().clearChoices();
				if(mCheckedListPositions != null && mCheckedListPositions.size() != 0){
					
					Iterator<Integer> iterator = mCheckedListPositions.iterator();
					int totalCount = getAdapter().getCount();
					while(iterator.hasNext()) {
						int position = iterator.next();
						// Saved positions past the new row count are skipped. Example: saved
						// positions 2, 5 and 9 with 7 rows check only 2 and 5.
						if(position < totalCount)
							getListView().setItemChecked(position, true);
					}
				}
				
				// Menu type LIST_CHOICE_MODE_MULITI_CHECK_MENU_SPAM is the value that
				// onSaveInstanceState read from getMultiCheckActionBarType(). It restores the
				// subclass action bar type instead of the default type
				// LIST_CHOICE_MODE_MULITI_CHECK_MENU_NOMAL.
				if (mMultiCheckMenuType == MsgListActionBarController.LIST_CHOICE_MODE_MULITI_CHECK_MENU_SPAM)
					startMultiCheckMode(getMultiActionBarType());
				else
					startMultiCheckMode();
				
				// The saved checks and menu type are used only once.
				mMultiCheckMenuType = 0;
				mCheckedListPositions = null;
			}
			else {
				if (getMoveFirstPosition()) {
					setMoveFirstPosition(false);
					
					if(getListView() != null) {
						setCheckedPosition(0);
						
						getListView().setSelection(0);
					}
				}
				else {
					// In dual-pane mode the checked position follows the remembered id, or goes to
					// 0 when the id is gone.
					if(isDualPane() && getAdapter().getItemId(mCheckedPosition) != mCheckedPositionId)
					{
						setCheckedPosition(getCheckedPosition(mCheckedPositionId));
					}
					else
					{
						setCheckedPosition(mCheckedPosition);
					}

					// Single-pane mode scrolls to the saved first visible row; dual-pane mode
					// leaves the checked row second from the top.
					if(!isDualPane())
						getListView().setSelection(mSelectedPosition);
					else
						getListView().setSelection(mCheckedPosition - 1);
				}

				if (isDualPane()) {
					if(isResumed() && !isHidden()) {
						showRightPane();
						showDetailViewer();
					}
					else {
						isShowDetailView = true;
					}
				}
				else {
					removeRightPane();
				}
			}
			
		}

		/**
		 * LIST_QUERY_TOKEN is a first load or requery, UPDATE_LIST_QUERY_TOKEN is a load-more and
		 * LIST_QUERY_TOKEN_FOR_SECRET_MODE_CHANGE is a requery after a secret-mode change.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// The list is shown whenever the fragment is visible, before the token is handled.
			if (isResumed() || !isHidden() ) {
				if(isVisible())
				setListShown(true);
				
			}
			
			switch (token) {
				case LIST_QUERY_TOKEN:
				{
					// When the activity is going away, the new cursor is closed because no adapter
					// takes it.
					if (getActivity() == null || getActivity().isFinishing()) {
						if (cursor != null) cursor.close();
						return;
					}
					
					// Ends any loading or sorting popup.
					closeProgressPopup();
					
					if (cursor != null) {
					
						if(getAdapter() != null)
							getAdapter().changeCursor(cursor);
						
						// The low-memory check is made once per fragment creation.
						if(mShowMemToast) {
							
							if(MemoryUtil.isLowMemory()) {
								showToastMsg(R.string.str_memory_full_5);
							}
					
							mShowMemToast = false;
						
						}
					
						// An empty result removes the pane, so no stale detail remains.
						if (cursor.getCount() > 0)
							setPosition();
						//when no message, RightPane was still opend & the bottom color was changed.
						else {
							removeRightPane();
						}
						
					} 
					else {
						// A null cursor finishes the host activity.
						getActivity().finish();
					}
					break;
				}
				
				case UPDATE_LIST_QUERY_TOKEN:
				{
					
					if (cursor != null) {
						
						if(getAdapter() != null)
							getAdapter().changeCursor(cursor);
						
						// Example: a total of 230 with 230 rows ends load-more and removes the
						// footer; 150 rows only hide the footer's progress so it can be tapped
						// again.
						if (cursor.getCount() >= getMessageBoxTotalCount()) { //FULL QUERY~~
							removeFooterView();
						}
						else {
							if (getListView().getFooterViewsCount() > 0) {
								if (mMsgboxFooterView != null) {
									mMsgboxFooterView.setVisibleOfProgress(false);
								}
							}
						}	
		        	}
					else {
						getActivity().finish();
					}
					break;
				}
				
				case LIST_QUERY_TOKEN_FOR_SECRET_MODE_CHANGE:
				{

					Log.d(TAG, "LIST_QUERY_TOKEN_FOR_SECRET_MODE_CHANGE");
					
					// Handled like LIST_QUERY_TOKEN, after which multi-check is left and any
					// action mode is finished.
					if (getActivity() == null || getActivity().isFinishing()) {
						if (cursor != null) cursor.close();
						return;
					}
					
					closeProgressPopup();
					
					if (cursor != null) {
					
						if(getAdapter() != null)
							getAdapter().changeCursor(cursor);
						
						if(mShowMemToast) {
							
							if(MemoryUtil.isLowMemory()) {
								showToastMsg(R.string.str_memory_full_5);
							}
					
							mShowMemToast = false;
						
						}
					
						if (cursor.getCount() > 0)
							setPosition();
						//when no message, RightPane was still opend & the bottom color was changed.
						else {
							removeRightPane();
						}
						
						//set to normal mode from multicheck mode, because of operation end asynchronously
						startNomalMode();
									
						ActionMode actionMode = mActionBar.getActionMode();
						if (actionMode != null) {
							actionMode.finish();
						}
					   
						
					} 
					else {
						getActivity().finish();
					}
					
					
					break;
				}

				// Other tokens go to the base class.
				default:
					super.onQueryComplete(token, cookie, cursor);
		      }
		}
		
		/**
		 * Batches only refresh the progress text. The end token and a single delete finish the
		 * action mode, close the progress popup, show the result toast and report the deletions
		 * collected in mJoynNotifier.
		 */
		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			Log.d(TAG, "MsgboxList onDeleteComplete");
			switch(token) {
				case DELETE_PARTIAL_QUERY_TOKEN:
					Log.d(TAG, "MsgboxList onDeleteComplete DELETE_PARTIAL_QUERY_TOKEN");
					if (mProgressPopup != null && mProgressPopup.isShowing()) {
						mProgressPopup.setMessage(getContext().getString(R.string.str_deleting_message));
					}
					break;
				// The last batch of a partial delete. AsyncQueryHandler runs its operations one at
				// a time on a worker thread in the order they were queued, so this batch completes
				// after the DELETE_PARTIAL_QUERY_TOKEN batches.
				case DELETE_PARTIAL_QUERY_END_TOKEN:
					Log.d(TAG, "MsgboxList onDeleteComplete DELETE_PARTIAL_QUERY_END_TOKEN");
					ActionMode actionMode = mActionBar.getActionMode();
					if (actionMode != null) {
						actionMode.finish();
					}
					
					closeProgressPopup();
					showDeleteDoneMsg(result);
					
					if (mJoynNotifier != null) {
						mJoynNotifier.report();
					}
					break;
				case DELETE_QUERY_TOKEN:
					Log.d(TAG, "MsgboxList onDeleteComplete DELETE_QUERY_TOKEN");
					
					actionMode = mActionBar.getActionMode();
					if (actionMode != null) {
						actionMode.finish();
					}
					
					closeProgressPopup();
					showDeleteDoneMsg(result);
					
					if (mJoynNotifier != null) {
						mJoynNotifier.report();
					}
					break;
				default:
					super.onDeleteComplete(token, cookie, result);
					break;
			}
		}

	    /**
	     * Only UPDATE_QUERY_TOKEN completions close the progress popup; showUpdateDoneMsg shows no
	     * toast.
	     */
	    @Override
	    protected void onUpdateComplete(int token, Object cookie, int result) {
	    	switch (token) {
	    	case UPDATE_QUERY_TOKEN:
		        
	    		closeProgressPopup();
	        	showUpdateDoneMsg(result);
		        
		         break;
		        
		     default:
		        break;
	     	}
		}
	}
	
    /**
     * Fires for any change under the base URI. An open popup, whose actions use row positions, is
     * dismissed with a toast, and the total is recounted so mSetListener can react.
     */
    protected class MsgboxContentObserver extends ContentObserver {
    	
        public MsgboxContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {	         
	         if(mPopupList != null && mPopupList.isShowing())
	         {
	        	 mPopupList.dismiss();
	        	 showToastMsg(R.string.str_close_popup_to_update);
	         }
	         asyncCalMessageBoxTotalCount();
        }
        
    }
	
	/**
	 * Only logs the new hidden state.
	 */
	@Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	Log.e(TAG, "Hidden : " + hidden);
    }

	/**
	 * Thread update URI with NOTIFY_CHANGE set to false in its query string.
	 */
	@Override
	public Uri getUpdateUriNotifyNone() {
		Uri uri = TelephonyExtend.MmsSmsExtend.THREAD_UPDATE_URI;
		return uri.buildUpon().appendQueryParameter("NOTIFY_CHANGE", "false").build();
	}
}
