package com.almero.app.mms.ui.msgbox;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.almero.app.mms.R;
import com.almero.app.mms.data.Contact;
import com.almero.app.mms.data.ContactList;
import com.almero.app.mms.ui.widget.MmsQuickContactBadge;
import com.almero.app.mms.ui.widget.MsgboxCursorAdapter;
import com.almero.app.mms.util.MsgboxUtil;
import com.almero.app.mms.util.RecycleUtils;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.SmileyParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base adapter for message box lists. Each instance registers itself as a Contact update listener
 * in init and unregisters in clearAll, so clearAll must be called to end those callbacks.
 */
public abstract class MsgboxListAdapter extends MsgboxCursorAdapter implements Contact.UpdateListener {
    private static final String TAG = MsgboxListAdapter.class.getSimpleName();

    //----------------------------------------------------------------------------------------------	
    /** 액션 모드가 아닐 때 */
    private static final int			ACTION_MODE_NONE	= 0;
    /** 여러개 지울 수 있는 액션 모드 */
    private static final int			ACTION_MODE_MULTI	= 2;
    //----------------------------------------------------------------------------------------------	
    /** 현재 선택된 아이템의 id */
    private long mCheckedId = 0;
    /**
     * Maps each bound contact to the views showing it, so a group avatar can find its recipient
     * list. It is set to null by clearAll, and onUpdate checks for that.
     */
    protected HashMap<Contact, ContactData> mContactMap;
    //----------------------------------------------------------------------------------------------	
    /** 액션바 모드 */
    private int mCheckActionMode;
    //----------------------------------------------------------------------------------------------	
    /** contact image default */
    protected Drawable		sDefaultContactImage;
    /** group contact image default */
    protected Drawable		sMultiContactImage;
    //----------------------------------------------------------------------------------------------	
    private Handler			mHandler = new Handler();
    /**
     * Receives a message with what = MsgboxList.EVENT_UPDATE_CONTACTBADGE and the recipients' number list when a group avatar is
     * clicked. It must be set through setHandler before such a click.
     */
    protected Handler mContactBadge_Handler = null;
    //----------------------------------------------------------------------------------------------	
    /** 리스너 */
    protected OnCheckedChangeListener	mCheckBoxListener;
    /** DataSetChanged 리스너 */
    protected OnDataSetChangedListener mOnDataSetChangedListener;
    /** Delete 진행 유무 */
    private boolean isDeleteProgress = false;
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public MsgboxListAdapter(Context context) {
        super(context);
        init(context);
    }

    public MsgboxListAdapter(Context context, boolean autoRequery) {
        super(context,autoRequery);
        init(context);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private List<WeakReference<View>> mRecycleList;
    //////////////////////////////////////////////////////////////////////////////////////////////////
    /** 데이터 초기화 */
    private void init(Context context) {
        // Runs from both constructors, after the superclass has set up mContext.
        mContactMap = new HashMap<Contact, ContactData>();
        mCheckActionMode = ACTION_MODE_NONE;
        // Default images are loaded only when not already set. clearAll sets them back to null.
        if( sDefaultContactImage == null ){
            sDefaultContactImage = mContext.getResources().getDrawable(R.drawable.thumbnail_contact_list_default_01);
        }
        if( sMultiContactImage == null ){
            sMultiContactImage = mContext.getResources().getDrawable(R.drawable.thumbnail_contact_list_default_group);
        }
        // This registration is paired with Contact.removeListener in clearAll.
        Contact.addListener(this);
        mRecycleList = new ArrayList<WeakReference<View>>();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    /** 액션 모드를 설정 */
    public void setActionMode(int mode){
        // Any int is stored. Only ACTION_MODE_MULTI changes checkbox and background behaviour;
        // every other value is treated as no action mode.
        mCheckActionMode = mode;
    }
    /** 액션 모드를 얻어옴 */
    public int getActionMode(){
        return mCheckActionMode;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //============================================================================================
    /** 현재 선택되어 있는 CheckedId를 설정 */
    public void setCheckedId(long id) { mCheckedId = id; }
    /** 현재 선택되어 있는 CheckedId를 얻어옴 */
    public long getCheckedId() { return mCheckedId; }

    protected Context getContext(){
        return mContext;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void finalize(){
        try {			
            super.finalize();
        } catch (Throwable e) {			
            e.printStackTrace();
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    /** 해당 데이터를 초기화 한다 */
    @Override
    public void clearAll(){
        // After this the adapter is not meant to bind rows again: the contact map and default
        // images are gone and contact updates stop arriving.
        super.clearAll();
        if( mContactMap != null ){
            mContactMap.clear();
            mContactMap = null;
        }
        Contact.removeListener(this);
        sDefaultContactImage = null;
        sMultiContactImage = null;
        mCheckBoxListener = null;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //============================================================================================	
    protected class ContactData{
        /**
         * Holds the views and recipient info bound for one contact. Only the recipient list is
         * read back, by updateAvatarView for group rows.
         */
        private TextView                            mAddressView = null;
        private MmsQuickContactBadge               mAvatarView = null;
        private int                                     mAddressSize = 0;
        private ContactList                mRecipients = null;
        private View                               mSecretView = null;

        //-----------------------------------------------------------------------
        public ContactData(){
        }
        //-----------------------------------------------------------------------
        public View getSecretView() { return mSecretView; }
        public void setSecretView(View view) { mSecretView = view; }
        //-----------------------------------------------------------------------
        public TextView getAddressView() { return mAddressView; }
        public void setAddressView(TextView view) { mAddressView = view; }
        //-----------------------------------------------------------------------
        public MmsQuickContactBadge getAvatarView() { return mAvatarView; }
        public void setAvatarView(MmsQuickContactBadge view) { mAvatarView = view; }
        //-----------------------------------------------------------------------
        public int getAddressSize() { return mAddressSize; }
        public void setAddressSize(int value) { mAddressSize = value; }
        //-----------------------------------------------------------------------	
        public ContactList getRecipients(){ return mRecipients; }
        public void setRecipients( ContactList Recipients ){ mRecipients = Recipients; }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void setHandler( Handler mHandler ){
        mContactBadge_Handler = mHandler;
    }

    //-----------------------------------------------------------------------	
    protected boolean setContactData(TextView addressView, MmsQuickContactBadge avartarView, ContactList recipients, View secretView)
    {
        // Returns true only when there is exactly one recipient and that contact is secret. Null
        // or empty recipients fall through to the no-reply text.
        String address = null;

        if( recipients != null && recipients.size() > 0 ){			
            address = MsgboxUtil.getAddress(mContext, recipients.get(0).getNumber());
        }else{
            address = mContext.getString(R.string.str_list_no_reply_num);
        }

        boolean isOneSecret = false;

        if( !address.equalsIgnoreCase(getContext().getString(R.string.str_list_no_reply_num)) &&
        	    !address.equalsIgnoreCase(getContext().getString(R.string.str_kpas_title_name)) ){

            // This branch is reached only with a non-empty list, because null or empty recipients
            // give the no-reply text. The map key here is the first Contact itself, not a lookup
            // by address.
            Contact contact = recipients.get(0);

            ContactData mContactData = new ContactData();
            mContactData.setAddressView(addressView);
            mContactData.setAvatarView(avartarView);
            mContactData.setAddressSize(recipients.size());
            mContactData.setRecipients(recipients);
            mContactData.setSecretView(secretView);

            // The entry must be stored before updateAvatarView runs, because for several
            // recipients it reads the recipient list back from this map.
            mContactMap.put( contact, mContactData );
            
            updateAddressView(addressView, recipients.size(), contact);
            updateAvatarView(avartarView, recipients.size(), contact);

            isOneSecret = ( recipients.size() > 1 ) ? false : contact.isSecret();

        }else{
            // No-reply and disaster-alert rows get plain text, no contact link, and a fixed image.
            // The avatar still handles its own clicks.
            if( addressView != null ) addressView.setText(address);
            if( avartarView != null ){
                avartarView.assignContactUri( null );
                avartarView.setOnClickListener( avartarView );
                
                if (address.equalsIgnoreCase(getContext().getString(R.string.str_kpas_title_name)))
                {
                    avartarView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_list_disaster_default));
                }
                else
                {
                    avartarView.setImageDrawable(sDefaultContactImage);
                }
                avartarView.setVisibility(View.VISIBLE);
            }
        }
        return isOneSecret;
    }

    //-----------------------------------------------------------------------	
    protected void setContactData(TextView addressView, MmsQuickContactBadge avartarView, String address, int addressSize)
    {
        if( !address.equalsIgnoreCase(getContext().getString(R.string.str_list_no_reply_num)) &&
        	    !address.equalsIgnoreCase(getContext().getString(R.string.str_kpas_title_name)) ){

            // Keyed by the displayed address, so rows showing the same address share one map
            // entry; the last bind wins.
            Contact contact = Contact.get(address, false);

            ContactData mContactData = new ContactData();
            mContactData.setAddressView(addressView);
            mContactData.setAvatarView(avartarView);
            mContactData.setAddressSize(addressSize);

            mContactMap.put( contact, mContactData );

            updateAddressView(addressView, addressSize, contact);
            updateAvatarView(avartarView, addressSize, contact);
        }else{
            if( addressView != null ) addressView.setText(address);
            if( avartarView != null ){
                avartarView.assignContactUri( null );
                avartarView.setOnClickListener( avartarView );
                if (address.equalsIgnoreCase(getContext().getString(R.string.str_kpas_title_name)))
                {
                    avartarView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_list_disaster_default));
                }
                else
                {
                    avartarView.setImageDrawable(sDefaultContactImage);
                }
                avartarView.setVisibility(View.VISIBLE);
            }
        }
    }	

    //------------------------------------------------------------------------
    protected boolean setContactData(TextView addressView, ContactList recipients, View secretView)
    {
        // Address-only variant. Null or empty recipients leave the view untouched and return
        // false.
        String address = null;

        if( recipients != null && recipients.size() > 0 ){
            address = MsgboxUtil.getAddress(mContext, recipients.get(0).getNumber());
        }else{
            address = mContext.getString(R.string.str_list_no_reply_num);
        }

        boolean isOneSecret = false;

        if( recipients != null && recipients.size() > 0 ){

            if( !address.equalsIgnoreCase(getContext().getString(R.string.str_list_no_reply_num)) &&
                !address.equalsIgnoreCase(getContext().getString(R.string.str_kpas_title_name)) ){

                // Looks the contact up by the displayed address rather than using the list entry.
                // It is mapped without an avatar view.
                Contact contact = Contact.get(address, false);

                ContactData mContactData = new ContactData();
                mContactData.setAddressView(addressView);
                mContactData.setAddressSize(recipients.size());
                mContactData.setRecipients(recipients);
                mContactData.setSecretView(secretView);

                mContactMap.put( contact, mContactData );

                updateAddressView(addressView, recipients.size(), contact);

                isOneSecret = ( recipients.size() > 1 ) ? false : contact.isSecret();

            }else{
                addressView.setText(address);
            }
        }
        return isOneSecret;
    }
    //------------------------------------------------------------------------
    protected void setContactData(TextView addressView, ContactList recipients)
    {
        // Same as the overload above but without a secret view or return value. Null or empty
        // recipients leave the view untouched.
        String address = null;

        if( recipients != null && recipients.size() > 0 ){
            address = MsgboxUtil.getAddress(mContext, recipients.get(0).getNumber());
        }else{
            address = mContext.getString(R.string.str_list_no_reply_num);
        }

        if( recipients != null && recipients.size() > 0 ){		 

            if( !address.equalsIgnoreCase(getContext().getString(R.string.str_list_no_reply_num)) &&
                !address.equalsIgnoreCase(getContext().getString(R.string.str_kpas_title_name)) ){		 

                Contact contact = Contact.get(address, false);

                ContactData mContactData = new ContactData();
                mContactData.setAddressView(addressView);
                mContactData.setAddressSize(recipients.size());
                mContactData.setRecipients(recipients);

                mContactMap.put( contact, mContactData );

                updateAddressView(addressView, recipients.size(), contact);
            }else{
                addressView.setText(address);
            }		 
        }
    }

    //------------------------------------------------------------------------
    protected void setContactData( MmsQuickContactBadge avartarView, ContactList recipients )
    {
        // Avatar-only variant. Null or empty recipients leave the badge untouched.
        String address = null;

        if( recipients != null && recipients.size() > 0 ){
            address = MsgboxUtil.getAddress(mContext, recipients.get(0).getNumber());
        }else{
            address = mContext.getString(R.string.str_list_no_reply_num);
        }

        if( recipients != null && recipients.size() > 0 ){		 

            if( !address.equalsIgnoreCase(getContext().getString(R.string.str_list_no_reply_num)) &&
                !address.equalsIgnoreCase(getContext().getString(R.string.str_kpas_title_name)) ){

                Contact contact = Contact.get(address, false);

                ContactData mContactData = new ContactData();
                mContactData.setAvatarView(avartarView);
                mContactData.setAddressSize(recipients.size());
                mContactData.setRecipients(recipients);

                mContactMap.put( contact, mContactData );

                updateAvatarView(avartarView, recipients.size(), contact);
            }else{
                if( avartarView != null ){
                    avartarView.assignContactUri( null );
                    avartarView.setOnClickListener( avartarView );
                    
                    if (address.equalsIgnoreCase( getContext().getString(R.string.str_kpas_title_name)) )
                    {
                        avartarView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.message_list_disaster_default));
                    }
                    else
                    {
                        avartarView.setImageDrawable(sDefaultContactImage);
                    }
                    avartarView.setVisibility(View.VISIBLE);
                }
            }		 
        }
    }

    //-----------------------------------------------------------------------
    protected void updateAvatarView(MmsQuickContactBadge mAvatar, int size, Contact contact)
    {
        // Nothing happens for a null badge or a count of zero or less.
        if( mAvatar == null || size <= 0  ) return;

        Drawable avatarDrawable;

        if (size == 1) {
            // The rank image is the fallback passed to getAvatar for a single contact.
            Drawable mDrawable = mContext.getResources().getDrawable(
                    MsgboxUtil.getRankImage( contact ));
            avatarDrawable = contact.getAvatar(mContext, mDrawable);

            // Saved contacts link by URI. Unsaved numbers are looked up by phone number instead.
            if (contact.existsInDatabase()) {
                mAvatar.assignContactUri(contact.getUri());
            } else {
                mAvatar.assignContactFromPhone(contact.getNumber(), true);
            }
            mAvatar.setOnClickListener(mAvatar);
        } else {
            avatarDrawable = sMultiContactImage;

            // Group rows depend on the map entry stored before this call. Clicks are passed to
            // mContactBadge_Handler instead of opening one contact.
            final ContactData data = mContactMap.get(contact);

            final ArrayList<String> list = data.getRecipients().getNumberList();

            if (list != null && list.size() > 0) {
                mAvatar.assignContactFromPhone("", true);
                mAvatar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // what = EVENT_UPDATE_CONTACTBADGE, obj = the recipients' number list.
                        Message msg = mContactBadge_Handler.obtainMessage(MsgboxList.EVENT_UPDATE_CONTACTBADGE, list);
                        mContactBadge_Handler.sendMessage(msg); 
                    }
                });
            }
        }
        mAvatar.setImageDrawable(avatarDrawable);   	
        mAvatar.setVisibility(View.VISIBLE);
    }

    //-----------------------------------------------------------------------
    protected void updateAddressView(TextView addressView, int size, Contact contact) {
        // Nothing happens for a null view or a count of zero or less.
        if( addressView  == null || size <= 0 ) return;

        if( size == 1 ){
            addressView.setText( contact.getName() );
        }else{
            // The name shown is the first recipient's, plus a count of the others: with 3
            // recipients the first name is shown and 2 is passed as the count.
            String strAddress = mContext.getString(R.string.str_recipients, contact.getName(), size - 1);
            addressView.setText(strAddress);
        }				
    }

    //-----------------------------------------------------------------------
    protected void setColorListItem( Context context, int read, View group, TextView snippet, TextView address, TextView date ){

        // Only the address view is changed. Unread rows (read == 0) get fake bold; read rows have
        // it cleared, and other paint flags are kept.
        int flags = 0;
        if( address != null ){
            flags = address.getPaintFlags();
            if( read == 0 ) flags |= Paint.FAKE_BOLD_TEXT_FLAG;
            else flags &= ~(Paint.FAKE_BOLD_TEXT_FLAG);

            address.setPaintFlags(flags);
        }
    }

    //-----------------------------------------------------------------------
    @Override
    public void onUpdate(final Contact updated) {

        // Posted to the handler made with the adapter, so the refresh runs on the thread that
        // created it. The null check ignores updates that arrive after clearAll.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if( mContactMap != null && mContactMap.size() > 0 ){
                    notifyDataSetChanged();
                    // The entry is dropped so that the next bind stores it again with the current
                    // views.
                    mContactMap.remove(updated);
                }
            }
        });
    }
    //============================================================================================
    /** 스팸 번호 등록 가능 여부 리턴 (T:가능 F:불가능) */
    protected boolean canRegisterSpamNumber(ContactList contactList){
        // The base class never allows registering a spam number.
        return false;
    }
    //============================================================================================
    /**
     * 커서의 position번쨰의 값을 리턴한다 (RecipientIds)<br>
     * @param position 커서의 position<br>
     * @return contactlist를 리턴한다<br>
     * */
    protected ContactList getContactList(int position){
        return getContactList(position, "recipient_ids");
    }

    //============================================================================================
    /**
     * 커서의 position번쨰의 값을 리턴한다
     * @param position 커서의 position
     * @param column DB키 이름 (RECIPIENT_IDS)
     * @return contactlist를 리턴한다
     * */
    protected ContactList getContactList(int position, String column){
        // Returns null when there is no cursor, the cursor is closed, the position is out of
        // range, or the column is missing or null. This moves the shared cursor to the given
        // position.
        Cursor cursor = getCursor();
        ContactList contactList = null;

        if( cursor == null ) return contactList;
        else if( cursor.isClosed() ) return contactList;
        else if( !cursor.moveToPosition(position) ) return contactList;

        RecipientData data = new RecipientData(cursor, column);
        
        if( data != null ) contactList = data.getContactList(); 

        return contactList;
    }
    //============================================================================================
    /**
     * 커서의 position번쨰의 값을 리턴한다
     * @param position 커서의 position
     * @return contactlistname를 리턴한다
     * */
    protected String getDisplayContactName(int position){
        return getDisplayContactName(position, "recipient_ids");
    }	
    //============================================================================================
    /**
     * 커서의 position번째의 값을 리턴한다
     * @param position 커서의 position
     * @param column DB키 이름
     * @return contactlistname를 리턴한다
     * */
    protected String getDisplayContactName(int position, String column){
        final ContactList contactList = getContactList(position, column);
        return getDisplayContactName(contactList);
    }

    //============================================================================================
    /**
     * contactList의 표시 이름을 리턴한다
     * @param contactList 대상 contactList
     * @return contactlistname를 리턴한다
     * */
    protected String getDisplayContactName(ContactList contactList){
        // Null list gives null; empty list gives the no-reply text. One recipient shows its name;
        // several show the first name plus the count of the others.
        String strAddress = null;
        if( contactList == null ) return strAddress;
        else if( contactList != null && contactList.size() > 0 ){			
            strAddress = MsgboxUtil.getAddress(mContext, contactList.get(0).getNumber());
        }else{
            strAddress = mContext.getString(R.string.str_list_no_reply_num);
        }

        if( !strAddress.equalsIgnoreCase(getContext().getString(R.string.str_list_no_reply_num)) &&
            !strAddress.equalsIgnoreCase(getContext().getString(R.string.str_kpas_title_name))) {
            final int size = contactList.size();
            if (size > 0) {
                if (size == 1)
                strAddress = contactList.get(0).getName();
                else
                strAddress = mContext.getString(R.string.str_recipients,contactList.get(0).getName(), size - 1);
            } else
                return null; 
        }   
        return strAddress;
    }
    //============================================================================================
    public class RecipientData{
        /**
         * Set only when built from a cursor. Ids take precedence over mContactList.
         */
        private String			mRecipientIds;
        private ContactList		mContactList;

        private RecipientData(){}
        public RecipientData(Cursor cursor, String column){
            init(cursor, column);
        }	
        public RecipientData(ContactList contactList){
            init(contactList);
        }	
        //============================================================================================
        private void init()
        {
            mRecipientIds = null;
            mContactList = null;
        }
        //============================================================================================
        private void init(ContactList contactList)
        {
            mContactList = contactList;
        }

        //============================================================================================
        private void init(Cursor cursor, String column)
        {
            if( cursor == null )
            {
                init();
                return;
            }

            // A missing column leaves the ids null, so getContactList then returns null.
            int mColumnIndex = cursor.getColumnIndex(column);
            if( mColumnIndex < 0 ) mRecipientIds = null;
            else mRecipientIds = cursor.getString(mColumnIndex);
        }

        //============================================================================================	
        public ContactList getContactList(){
            // Resolves the ids again on every call. An instance built from a ContactList returns
            // null here.
            if( mRecipientIds != null )
            {
                return ContactList.getByIds(mRecipientIds, false);
            }
            else return null;
        }
        //============================================================================================	
        public boolean canRegisterSpamNumber(){
            // Resolved ids are cached into mContactList before checking.
            if( mRecipientIds != null ){
                mContactList = ContactList.getByIds(mRecipientIds, false);
                return canRegisterSpamNumber(mContactList);
            } else if( mContactList != null )
                return canRegisterSpamNumber(mContactList);
            else
                return false;
        }
        //============================================================================================	
        public boolean canRegisterSpamNumber(ContactList contactList){
            // Only a single recipient that is not secret, not an email address, has a number and
            // is not a disaster-alert address can be registered.
            if( contactList == null ) return false;
            else if( contactList.size() != 1 ) return false;

            Contact contact = contactList.get(0);
            if( !contact.isSecret() && !contact.isEmail() && !TextUtils.isEmpty(contact.getNumber())
                    && !contactList.containsKPASAddress()){
                return true;
            }else {
                return false;
            }
        }
        //============================================================================================	
        public String getRecipientIds(){
            return mRecipientIds;
        }
    }
    //============================================================================================
    protected void setSecretIcon(boolean isSecret, View secretIcon) {
        // Visibility is set only on secret builds outside secret mode; otherwise the icon's state
        // is left as it is.
        if( SecretManager.isSecretVersion() && !SecretManager.isSecretMode() )
        {
            if(isSecret){
                secretIcon.setVisibility(View.VISIBLE);				
            }else{
                secretIcon.setVisibility(View.GONE);				
            }
        }
    } 

    //============================================================================================
    protected CharSequence formatMessage(String str)
    {
        // Never returns null. A null or empty input gives an empty builder.
        SpannableStringBuilder buf = new SpannableStringBuilder();

        if (!TextUtils.isEmpty(str)) {
            SmileyParser parser = SmileyParser.getInstance();
            buf.append(parser.addSmileySpans(str));
        }

        return buf;
    }

    //============================================================================================
    @SuppressWarnings("deprecation")
    public void recycle( ) {
        // Call once. The list is dropped afterwards, so addRecycleList must not be used after
        // this.
        for( WeakReference<View> ref : mRecycleList ){
            RecycleUtils.recursiveRecycle(ref.get() );
        }
        mRecycleList  = null;

    }
    /** 리스트 아이템에 있는 이미지를 recycle 하기위해 선언한다<br> */
    public void addRecycleList(View view) {
        // Weak references let list rows be collected without waiting for recycle.
        mRecycleList.add(new WeakReference<View>(view));	
    }	

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //============================================================================================
    /** 리스너를 선언한다<br> */
    public void setCheckedChangeListener(OnCheckedChangeListener l) {
        mCheckBoxListener = l;
    }
    
    public OnCheckedChangeListener getCheckedChangeListener() {
        return mCheckBoxListener;
    }
    /**
     * checkbox item 가 선택되었을 때 checkbox 세팅을 해주기 위해 선언한다 <br>
     * 이 메소드는 check box 에 대해서만 ui 세팅을 진행합니다  position 및 checked 업데이트는 안합니다<br> 
     * @param checkBox : settting 값을 적용할 checkbox
     * @param position : checkbox가 order을 뜻함 
     */
    public void setCheckBox(CheckBox checkBox, final int position) {
        setCheckBox(null, checkBox, position);
    }

    /**
     * checkbox item 가 선택되었을 때 checkbox 세팅을 해주기 위해 선언한다 <br>
     * 이 메소드는 check box 에 대해서만 ui 세팅을 진행합니다  position 및 checked 업데이트는 안합니다<br> 
     * @param checkBoxParent : checkbox + item 를 포함한 view
     * @param checkBox : settting 값을 적용할 checkbox
     * @param position : checkbox가 order을 뜻함 
     */
    public void setCheckBox(View checkBoxParent, final CheckBox checkBox, final int position) {
        // The checkbox only changes UI state here; checked state stays with mCheckBoxListener.
        if(checkBox == null ) return;

        //////////////////////////////////////////////////////
        if( getActionMode() == ACTION_MODE_MULTI ){

            // In multi mode without a listener the checkbox is left as it was.
            if( mCheckBoxListener != null ){
                if( checkBoxParent != null ) checkBoxParent.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.VISIBLE);
                // The tag carries the current position so the key handler, which outlives row
                // reuse, reads the right row.
                checkBox.setTag(Integer.valueOf(position));
                checkBox.setChecked(mCheckBoxListener.isCheckedPosition(position));
                checkBox.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        switch (keyCode) { 
                        // Enter toggles on key up, shows pressed on key down, and consumes the
                        // key.
                        case KeyEvent.KEYCODE_ENTER:
                            if( event.getAction() == KeyEvent.ACTION_UP ){
                                if( mCheckBoxListener != null ){
                                    final int focusPos = (Integer)checkBox.getTag();	
                                    mCheckBoxListener.onCheckedChanged(focusPos, !mCheckBoxListener.isCheckedPosition(focusPos));
                                }
                            }else if( event.getAction() == KeyEvent.ACTION_DOWN ){
                                v.setPressed(true);
                            }
                            break;
                        // Dpad center toggles on key up without consuming the key.
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            if( event.getAction() == KeyEvent.ACTION_UP ){
                                final int focusPos = (Integer)checkBox.getTag();	
                                mCheckBoxListener.onCheckedChanged(focusPos, !mCheckBoxListener.isCheckedPosition(focusPos));
                            }
                            // the key event is not consumed here
                            return false;
                            default:
                              return false;
                        }
                        return true;
                    }
                    
                });
            }
        }
        else
        {
            // The checked-change listener is cleared so the reset to unchecked fires no callback.
            checkBox.setChecked(false);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setVisibility(View.GONE);
            if( checkBoxParent != null ) checkBoxParent.setVisibility(View.GONE);
        }    
    }  

    protected void setBackground( long id, final View view ){
        // Any touch listener left from an earlier use of this view is removed.
        view.setOnTouchListener(null);  
        // An id of 0 is never highlighted, since 0 means nothing is selected.
        if(id != 0 && id == getCheckedId()) {
            view.setBackgroundResource(R.drawable.fragment_list_selected_selection);
        }else{
            if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
                // Conv. List의 orientation이 portrait인 경우는 전혀 배경색이 없어야 함.
                view.setBackground(null);
            }  else {               
                // ACTION_MODE_MULTI 인 경 Back selector를 설정하지 않도록함
                if( getActionMode() == ACTION_MODE_MULTI) {
                    view.setBackground(null);
                } else {
                    view.setBackgroundResource(R.drawable.fragment_list_nomal_selection);
                }
            }
        }
    }

    //============================================================================================
    /** DataSetChagned 리스너 선언 */
    protected static interface OnDataSetChangedListener {
        public void onDataSetChanged(MsgboxListAdapter adapter);
    }
    //============================================================================================    
    /** DataSetChanged 리스너 선언*/
    public void setOnDataSetChangedListener( OnDataSetChangedListener l ) {         
        mOnDataSetChangedListener = l;
    }
    //============================================================================================    
    /** Cursor 의 여부가 바뀌었을 때 notifyDataSetChanged 함수를 오버라이딩*/
    @Override
    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
        // Called after the superclass refresh on every change, including refreshes triggered by
        // contact updates.
        if( mOnDataSetChangedListener != null ) mOnDataSetChangedListener.onDataSetChanged(this);        
    }
    //============================================================================================
    public void setIsDeleteProgress( boolean isDeleteProgress ) {
        // Only stored; nothing in this class reads it.
        this.isDeleteProgress = isDeleteProgress;
    }

    public boolean getIsDeleteProgress(){
        return isDeleteProgress;
    }
}
