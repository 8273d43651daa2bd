/*
 * Shows the recipients passed in by the calling screen as a list whose rows can be removed, and
 * returns the edited recipient array to that screen. loadIntent turns the parallel displayNames,
 * contactIds and recipients arrays into display strings. It keeps them in mToStringList and
 * mirrors them in mCopyRecipients, while ListViewAdapter holds its own copy for the ListView.
 * Tapping a row or its delete area calls deleteSelectedItems, which blanks the matching
 * mCopyRecipients entry, shrinks the list and sets mbUpdateData. sendIntent then blanks the
 * matching mRecipients entries and returns them in the launching intent, with a result code chosen
 * by mbUpdateData; cancel and Up finish without setting a result.
 */
package com.almero.app.mms.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.ui.widget.MsgButtonItem;
import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.Toast;

import java.util.ArrayList;
import java.util.List;

public class ComposeRecipientsListActivity extends Activity implements AdapterView.OnItemClickListener{

    private static final String TAG = "ComposeRecipientsListActivity";
    /**
     * DEBUG gates every Log.d call in this class, including those in the adapter.
     */
    private static final boolean DEBUG = FeatureConfig.isLoggable();
    private Context mContext;

    // result intent
    public static final int RESULT_MOVEBACK = 10;
    /**
     * Codes placed in the "result" extra; each DONOTUPDATE code is sent instead of the code one
     * below it when mbUpdateData is still false, meaning no row was deleted.
     */
    public static final int RESULT_MOVEBACK_DONOTUPDATE = 11;
    public static final int RESULT_SENDMESSAGE = 20;
    public static final int RESULT_SENDMESSAGE_DONOTUPDATE = 21;
    public static final int RESULT_RESERVE_MESSAGE = 30;
    public static final int RESULT_RESERVEMESSAGE_DONOTUPDATE = 31;

    // recipients from intent
    private boolean mReserveMode = false;
    /**
     * Set true by the first deletion and never reset; it picks between each pair of result codes.
     */
    boolean mbUpdateData = false;
    /**
     * Parallel arrays read from the intent; entries at the same index describe one recipient.
     */
    String[] mDisplayNames = null;
    String[] mContactIds = null;
    String[] mRecipients = null;
    /**
     * After loadIntent this holds the display strings in list order; a deleted entry becomes "" so
     * sendIntent can blank the recipient at that index.
     */
    String[] mCopyRecipients = null;
    /**
     * Starts as mRecipients.length, then becomes the number of display strings kept, which bounds
     * the loops over mCopyRecipients.
     */
    int mRecipientCnt = 0;
    
    // control all views    
    private ListView m_ListView = null;
    private ListViewAdapter m_ListAdapter = null;
    /**
     * Strings currently shown; it shrinks as rows are removed, and the adapter is refreshed from
     * it after each removal.
     */
    private ArrayList<String> mToStringList = null;

    View doneActionView = null;
    View cancelActionView = null;

    /**
     * Font scale and language captured in onCreate so that onConfigurationChanged can tell whether
     * the text must be redrawn.
     */
    float m_SettingFontScale = 0.0f;
    private String m_SettingLanguageString = null;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContext = this;
        setContentView(R.layout.compose_recipientslist);
        // Order matters: loadIntent must fill mToStringList before setlistitem builds the adapter,
        // and initButton must set the action views before onConfigurationChanged can invalidate
        // them.
        loadIntent(getIntent());
        setlistitem();
        initButton();
        setHeader();
        m_SettingFontScale 		= getResources().getConfiguration().fontScale;
        m_SettingLanguageString	= getResources().getConfiguration().locale.getLanguage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroy list and adapter        
        m_ListAdapter.ClearAll();
        m_ListAdapter = null;        
        m_ListView = null;

        if(mToStringList != null){
            mToStringList.clear();
        }
        mToStringList = null;
    }

    @Override
    public void onResume() {
        if(DEBUG) Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        if(DEBUG) Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = true;
        // Only Back is handled here: a Back event with repeat count zero just starts tracking, and
        // a Back event with a nonzero repeat count sends the result chosen by mbUpdateData and
        // finishes; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                event.startTracking();
            } else {
                if(mbUpdateData){
                    sendIntent(RESULT_MOVEBACK);           
                }else{
                    sendIntent(RESULT_MOVEBACK_DONOTUPDATE);
                }                
                finish();
            }
        }
        else{
            return super.onKeyDown(keyCode, event);
        }       
        return bReturn;
    }

    public void sendIntent(int result){
        // Reuses the launching intent as the result, so its original extras travel back alongside
        // "result" and "recipients".
        Intent intent = getIntent();
        intent.putExtra("result", result);
        //set new string[]
        for (int idx = 0; idx < mRecipientCnt; idx++) {
            if (mCopyRecipients[idx] == ""){
                mRecipients[idx] = "";
            }
        }
        intent.putExtra("recipients", mRecipients);
        // The activity result is always RESULT_OK; the caller must read the "result" extra to
        // learn which action ended the screen.
        setResult(RESULT_OK, intent);
    }

    // function for header
    private void setHeader() {
        ActionBar actionBar = getActionBar();
        // Replaces the display options with home and title only; setDisplayHomeAsUpEnabled then
        // adds the Up affordance that onOptionsItemSelected handles.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.str_to_num_view);

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // function for initial buttons
    private void initButton(){
        // Both action views share mActionBarListener, which dispatches by view id.
        cancelActionView = findViewById(R.id.action_cancel);
        cancelActionView.setOnClickListener(mActionBarListener);

        doneActionView = findViewById(R.id.action_done);
        doneActionView.setOnClickListener(mActionBarListener);
    }

    private View.OnClickListener mActionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.action_done:
                    onActionBarItemSelected();
                    break;

                case R.id.action_cancel:
                	// Cancel finishes without calling setResult, so the caller gets the default
                	// canceled result and no recipients.
                	finish();
                	break;
            }
        }
    };

    private boolean onActionBarItemSelected(){
        if(mbUpdateData){
            sendIntent(RESULT_MOVEBACK);           
        }else{
            sendIntent(RESULT_MOVEBACK_DONOTUPDATE);
        }
        finish();
        return true;
    }
    

    /**
     * Expects all three arrays in the intent, with displayNames and contactIds at least as long as
     * recipients. With zero recipients it shows a toast and finishes, leaving mToStringList null.
     */
    private void loadIntent(Intent intent) {
        mDisplayNames = intent.getStringArrayExtra("displayNames");
        mContactIds = intent.getStringArrayExtra("contactIds");
        mRecipients = intent.getStringArrayExtra("recipients");
        mReserveMode = intent.getBooleanExtra("reserve", false);
        mRecipientCnt = mRecipients.length;        
        if (mRecipientCnt == 0){
            Toast.makeText(this, R.string.need_to_num, Toast.LENGTH_LONG).show();
            finish();
        }
        else{
            // prepare display strings for this list
            int AddListCnt = 0;                                    
            mToStringList = new ArrayList<String>();
            // Builds one display string per recipient. A contact whose display name equals its
            // number shows only the formatted number. Any other contact shows "Name (number)",
            // with the number formatted unless it contains "@". A recipient with an empty contact
            // id shows its display name alone, or is dropped if that name is empty. Null
            // recipients are dropped. Example: contact id "7", name "Ann", number digits gives
            // "Ann (" plus the formatted number plus ")".
            for (int i = 0; i < mRecipientCnt; i++) {
                if( mRecipients[i] != null  ){
                    if (mContactIds[i].length() > 0){                            
                        if (mDisplayNames[i].equals(mRecipients[i])){
                            mToStringList.add(PhoneNumberUtils.formatNumber(mRecipients[i]));
                            AddListCnt++;
                        } else {
                            if ( !(mRecipients[i].contains("@")) ) {
                                mToStringList.add(mDisplayNames[i] + " (" + PhoneNumberUtils.formatNumber(mRecipients[i]) + ")");
                            } else {
                                mToStringList.add(mDisplayNames[i] + " (" + mRecipients[i] + ")");
                            }
                            AddListCnt++;
                        }
                    } else if (!TextUtils.isEmpty(mDisplayNames[i].toString())) {
                        mToStringList.add(mDisplayNames[i]);
                        AddListCnt++;
                    }
                }
            }
                
            // The count shrinks to the number of strings kept, so mCopyRecipients is exactly as
            // long as the list at this point.
            mRecipientCnt = AddListCnt;
            mCopyRecipients = new String[AddListCnt];
            for (int idx = 0; idx < AddListCnt; idx++) {
                mCopyRecipients[idx] = mToStringList.get(idx);
            }
        }
    }

    private void setlistitem() {
        m_ListView = (ListView)findViewById(R.id.ListItem_ListView);
        // The adapter copies the list, so later edits to mToStringList reach the screen only
        // through ChangeListItem.
        m_ListAdapter = new ListViewAdapter(ComposeRecipientsListActivity.this, mToStringList);
        m_ListView.setAdapter(m_ListAdapter);
        m_ListView.setEnabled(true);
        m_ListView.invalidate();
        // Tapping a row deletes it at once through onItemClick.
        m_ListView.setOnItemClickListener(this);
    }

    
    /**
     * Selectindex is a list position and must lie within mToStringList. Only the first
     * mCopyRecipients entry equal to the removed string is blanked, so with two identical display
     * strings the earliest one is marked removed.
     */
    private boolean deleteSelectedItems(int Selectindex){

        if (mToStringList != null && mToStringList.size() > 0){        
             String mDelStr = mToStringList.get(Selectindex);            
             for (int i = 0; i < mRecipientCnt; i++) {
                 // mCopyRecipients : result 
                 // mToStringList : listItem                 
                 String mTemp = mCopyRecipients[i];
                 if (mTemp.equals(mDelStr)){
                     mCopyRecipients[i] = "";
                     break;
                 }
             }            
             
             // Marks the session as edited, so later results use the updating codes.
             mbUpdateData = true;
             
             mToStringList.remove(Selectindex);
             // The adapter rebuilds its copy from the shortened list, skipping empty strings, and
             // the view is then refreshed.
             m_ListAdapter.ChangeListItem(mToStringList);
             m_ListAdapter.notifyDataSetChanged();            
        }
        
        // Removing the last row returns RESULT_MOVEBACK at once and closes the screen.
        if(mToStringList.size() == 0){
        	sendIntent(RESULT_MOVEBACK);
        	finish();
        }
        
        return true;
    }

    /**
     * Serves a private copy of the display strings; getCount reports 0 while that copy is null or
     * empty.
     */
    public class ListViewAdapter extends BaseAdapter {        

        private List<String> mRecipientList = null;
        private Context mcontext = null;
        /**
         * The inflater comes from the enclosing activity, not from the context passed to the
         * constructor.
         */
        private LayoutInflater mAdapterInflater = (LayoutInflater)ComposeRecipientsListActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        
        public ListViewAdapter(Context context, List<String> listitems) {
            mcontext = context;

            // Null or empty input leaves mRecipientList null rather than empty.
            if(listitems != null && listitems.size() > 0){
                int listsize = listitems.size();
                mRecipientList = new ArrayList<String>(listsize);
                for(int i = 0; i < listsize ; i++){
                    mRecipientList.add(listitems.get(i));
                }
            }
        }
        
        public void ClearAll(){
            if(mRecipientList != null){
                mRecipientList.clear();
            }           
            mRecipientList = null;
        }
        
        public void ChangeListItem(List<String> listitems) {
            if(DEBUG) Log.d(TAG, "changeCursor");
            // Requires mRecipientList to be non-null, meaning the adapter was built from a
            // non-empty list and ClearAll has not run.
            mRecipientList.clear();
            mRecipientList = null;
            
            if(listitems != null && listitems.size() > 0){
                int listsize = listitems.size();
                mRecipientList = new ArrayList<String>(listsize);
                for(int i = 0; i < listsize ; i++){
                    // Empty strings are skipped, so the adapter can hold fewer items than the list
                    // passed in.
                    if(!listitems.get(i).isEmpty()){
                        mRecipientList.add(listitems.get(i));
                    }
                }
            }
        }

        @Override
        public int getCount() {
            if(mRecipientList != null && mRecipientList.size() != 0){
                return mRecipientList.size();    
            }
            else{
                return 0;
            }                 
        }

        @Override
        public Object getItem(int position) {
            if(mRecipientList != null && mRecipientList.size() != 0){
                return mRecipientList.get(position);
            }
            else{
                return null; 
            }                        
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row carries its ViewHolder as its tag, but the child views are still
            // looked up again on every bind.
            View sView = convertView;
            ViewHolder holder = null;
            if (sView == null)
            {
                sView = mAdapterInflater.inflate(R.layout.compose_recipients_sub_list_item, null);
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) sView.getTag();
            }            
            
            holder.mlistItemLayout = ( RelativeLayout ) sView.findViewById(R.id.recipients_sub_list_item);            
            holder.mNameText = (TextView) sView.findViewById(R.id.NameString_textview);
            holder.mDeleteButton = (ImageView) sView.findViewById(R.id.Delete_Button);
            holder.mDelete_Layout = (LinearLayout) sView.findViewById(R.id.Delete_Layout);

            String displayname = mRecipientList.get(position);            
            holder.mNameText.setText(displayname);            

            // -1 makes the marquee repeat indefinitely.
            holder.mNameText.setMarqueeRepeatLimit(-1);

            // A fixed size in dip units, which does not follow the user's font scale.
            holder.mNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0f);

            holder.mNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            holder.mNameText.setGravity(Gravity.CENTER_VERTICAL);

            // A new listener is set on each bind. It asks the list view for the row's current
            // position instead of capturing position, so it stays correct after rows shift.
            // mcontext must be this activity for the cast to hold.
            holder.mDelete_Layout.setOnClickListener( new View.OnClickListener() {            	
                public void onClick(View v) {
                    ComposeRecipientsListActivity List = (ComposeRecipientsListActivity)mcontext;
                    int index = List.GetListPositonForView(v);
                    List.deleteSelectedItems(index);                   
                }
            });      

            sView.setTag(holder);

            return sView;
        }
    }

    /**
     * ListView.getPositionForView returns INVALID_POSITION when the view is not a descendant of a
     * visible row.
     */
    public int GetListPositonForView(View V){
        return m_ListView.getPositionForView(V);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean bReturn = true;
        switch(item.getItemId()){         
            // Up finishes like cancel, without setting a result.
            case android.R.id.home: {
            	finish();
            	break;
            } 
                               
            default:
                bReturn = super.onOptionsItemSelected(item);
                break;
        }
        return bReturn;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        float changeSettingFontScale = newConfig.fontScale;
        String settingLanguageString = newConfig.locale.getLanguage();
        // Redraws the list rows and action buttons when the font scale or language differs from
        // the stored values; only the stored font scale is updated here.
        if( m_SettingFontScale != changeSettingFontScale || !m_SettingLanguageString.equals(settingLanguageString) ){
            m_ListView.invalidateViews();
            doneActionView.invalidate();
            cancelActionView.invalidate();
            m_SettingFontScale = changeSettingFontScale;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
        if( savedInstanceState != null ){
            // This runs after onCreate, so these values replace those computed by loadIntent; the
            // adapter keeps the copy it made in onCreate until the next ChangeListItem.
            mReserveMode = savedInstanceState.getBoolean("reserve_mode");
            mRecipientCnt = savedInstanceState.getInt("cnt");
            mRecipients = savedInstanceState.getStringArray("m_recipients");
            mCopyRecipients = savedInstanceState.getStringArray("m_copy_recipients");
            mToStringList = savedInstanceState.getStringArrayList("m_list");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putBoolean("reserve_mode",mReserveMode);
        outState.putInt("cnt",mRecipientCnt);
        outState.putStringArray("m_recipients",mRecipients);
        outState.putStringArray("m_copy_recipients",mCopyRecipients);
        outState.putStringArrayList("m_list",mToStringList);
    }

    /**
     * Stored as a row's tag so that a recycled row carries references to its child views.
     */
    public class ViewHolder {
        TextView mNameText;
        ImageView mDeleteButton;
        RelativeLayout mlistItemLayout;
        LinearLayout mDelete_Layout;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Any row click that has a view deletes that row.
        if (view != null){
            deleteSelectedItems(position);
        }
    }

    private class ButtonClickListener implements MsgButtonItem.OnBtnClickListener {
        @Override
        public void onClick(MsgButtonItem item) {
            // Mode 4 returns a send code and mode 6 a reserve code, each chosen by mbUpdateData
            // and followed by finish; any other mode is ignored.
            switch (item.getMode()) {
            case 4:
                if (mbUpdateData == true) {
                    sendIntent(RESULT_SENDMESSAGE);
                } else {
                    sendIntent(RESULT_SENDMESSAGE_DONOTUPDATE);
                }
                finish();
                break;
            case 6:
                if (mbUpdateData == true) {
                    sendIntent(RESULT_RESERVE_MESSAGE);
                } else {
                    sendIntent(RESULT_RESERVEMESSAGE_DONOTUPDATE);
                }
                finish();
                break;
            default:
                break;
            }
        }
    }
}
