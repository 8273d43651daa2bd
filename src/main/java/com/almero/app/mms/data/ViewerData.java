/*
 * Carries the state one message viewer needs, such as ids, addresses, body, box codes and display
 * modes, and passes it between Android components as a Parcelable. Each field is a boxed type so
 * that null can mean "never set". writeToParcel and CREATOR.createFromParcel must walk the
 * eighteen fields in the same order. On the way out, unset numbers are replaced by defaults, so a
 * copy rebuilt from a parcel holds non-null numbers even where the original held null.
 */
package com.almero.app.mms.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ViewerData implements Parcelable {

	/**
	 * Codes for the viewer type. Nothing here checks them, so setViewerType stores any int,
	 * including values outside 0 to 9.
	 */
	public static final int VIEWER_TYPE_SMS = 0;
	public static final int VIEWER_TYPE_MMS = 1;
	public static final int VIEWER_TYPE_CHATTING = 2;
	public static final int VIEWER_TYPE_PULL = 3;
	public static final int VIEWER_TYPE_USIM = 4;
	public static final int VIEWER_TYPE_SMS_PREVIEW = 5;
	public static final int VIEWER_TYPE_MMS_PREVIEW = 6;
	public static final int VIEWER_TYPE_SPAMREPORT = 7;
	public static final int VIEWER_TYPE_NEW_CALL = 8;
	public static final int VIEWER_TYPE_NEW_VIDEO_CALL = 9;
	
	
	/**
	 * Values for the details-message mode. NORMAL_MSG (1) is what writeToParcel writes when
	 * mDetailsMsgMode is null.
	 */
	public static final int NORMAL_MSG							= 1;
	public static final int HAS_DETAILS_MSG						= 2;

	/**
	 * Values for the view mode. VIEW_MODE_FULL (10002) is what writeToParcel writes when mViewMode
	 * is null.
	 */
	public static final int VIEW_MODE_HALF						= 10001;
	public static final int VIEW_MODE_FULL						= 10002;
	
	
	/**
	 * The Parcelable contract requires this creator. It reads the values back in exactly the order
	 * writeToParcel wrote them. Adding, removing or moving a field on only one side shifts every
	 * later read onto the wrong value.
	 */
	public static final Parcelable.Creator<ViewerData> CREATOR = new Parcelable.Creator<ViewerData>() {
  
		public ViewerData createFromParcel( Parcel source ) {
			ViewerData mViewerData = new ViewerData();
			
      
			// Each numeric field comes back non-null, because writeToParcel already turned null
			// into 0 or a mode default. After a round trip, a consumer cannot tell an unset id
			// from id 0.
			mViewerData.mId				= source.readLong();
			mViewerData.mViewerType 	= source.readInt();
			mViewerData.mLocation		= source.readInt();
			mViewerData.mUsimStatus		= source.readInt();
			mViewerData.mDate 			= source.readLong();
			mViewerData.mAddress		= source.readString();
			mViewerData.mOriginAddress	= source.readString();
			mViewerData.mRecipientIds	= source.readString();
			mViewerData.mBody			= source.readString();
			mViewerData.mMsgType		= source.readString();
			mViewerData.mRowId 			= source.readLong();
			mViewerData.mSearchString 	= source.readString();
			mViewerData.mButtonMode		= source.readInt();
			mViewerData.mBox			= source.readInt();
			mViewerData.mExtBox			= source.readInt();
			mViewerData.mSortOrder		= source.readString();
			mViewerData.mViewMode		= source.readInt();
			mViewerData.mDetailsMsgMode	= source.readInt();
			
			return mViewerData;
		}
		
		public ViewerData[] newArray( int size ) {
			return new ViewerData[size];
		}   
	};
  
	@Override
	public int describeContents(){
		return 0;
	}
  
	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		// Each boxed value is checked for null before it is unboxed, because unboxing null throws
		// NullPointerException. A null Long or Integer is written as 0.
		if(mId != null)
			dest.writeLong(mId);
		else
			dest.writeLong(0);
		
		
		if(mViewerType != null)
			dest.writeInt(mViewerType);
		else
			dest.writeInt(0);
		
		if(mLocation != null)
			dest.writeInt(mLocation);
		else
			dest.writeInt(0);
		
		if(mUsimStatus != null)
			dest.writeInt(mUsimStatus);
		else
			dest.writeInt(0);

		if(mDate != null)
			dest.writeLong(mDate);
		else
			dest.writeLong(0);
	
		// Both branches write the same thing. A null string goes through Parcel.writeString(null),
		// and readString returns it as null again.
		if(mAddress != null)
			dest.writeString(mAddress);
		else 
			dest.writeString(null);
		
		if(mOriginAddress != null)
			dest.writeString(mOriginAddress);
		else
			dest.writeString(null);
		
		if(mRecipientIds != null)
			dest.writeString(mRecipientIds);
		else
			dest.writeString(null);
		
		if(mBody != null)
			dest.writeString(mBody);
		else
			dest.writeString(null);
		
		if(mMsgType != null)
			dest.writeString(mMsgType);
		else
			dest.writeString(null);
		
		if(mRowId != null)
			dest.writeLong(mRowId);
		else
			dest.writeLong(0);
		
		if(mSearchString != null) 
			dest.writeString(mSearchString);
		else
			dest.writeString(null);
		
		if(mButtonMode != null)
			dest.writeInt(mButtonMode);
		else
			dest.writeInt(0);
		
		if(mBox != null)
			dest.writeInt(mBox);
		else
			dest.writeInt(0);
		
		if(mExtBox != null)
			dest.writeInt(mExtBox);
		else
			dest.writeInt(0);
		
		if(mSortOrder != null)
			dest.writeString(mSortOrder);
		else
			dest.writeString(null);
		
		// An unset view mode is written as 10002, so after a round trip getViewMode returns 10002
		// instead of null.
		if(mViewMode != null)
			dest.writeInt(mViewMode);
		else
			dest.writeInt(VIEW_MODE_FULL);
		
		// An unset details mode is written as 1, so the rebuilt object reports NORMAL_MSG.
		if(mDetailsMsgMode != null)
			dest.writeInt(mDetailsMsgMode);
		else
			dest.writeInt(NORMAL_MSG);
	}
  
	/**
	 * Every field starts as null. Getters return null until a setter runs, or until the object is
	 * built by CREATOR.
	 */
	private Long		mId = null;
	private Integer		mViewerType = null;
	private Integer		mLocation = null;
	private Integer 	mUsimStatus = null;
	
	private Long 		mDate = null;
	private String 		mAddress = null;
	private String 		mOriginAddress = null;
	private String		mRecipientIds = null;
	
	private String 		mBody = null;
	private String 		mMsgType = null;
	
	private Long		mRowId = null;
	private String		mSearchString = null;
	
	private Integer		mButtonMode = null;
	
	private Integer		mBox = null;
	private Integer		mExtBox = null;
	
	private String 		mSortOrder = null;	
	private Integer		mViewMode = null;
	
	private Integer		mDetailsMsgMode = null;
	

	public ViewerData(){ }
  
    public Long getId() {
        return mId;
    }
    
    /**
     * Setters that take primitives autobox their argument and cannot clear a field back to null.
     * setMsgBox, setExtMsgBox, setViewMode and setDetailsMsgMode take Integer and do accept null.
     */
    public void setId(long v){
    	mId = v;
    }
    
    public Integer getViewerType(){
    	return mViewerType;
    }
    
    public void setViewerType(int viewerType){
    	mViewerType = viewerType;
    }
	
    public Integer getLocation(){
    	return mLocation;
    }
    
    public void setLocation(int location){
    	mLocation = location;
    }
    
    public Integer getUsimStatus(){
    	return mUsimStatus;
    }
    
    public void setUsimStatus(int status){
    	mUsimStatus = status;
    }
	
    public Long getDate() {
        return mDate;
    }
    
    public void setDate(long v){
    	mDate = v;
    }
    
    public String getAddress() {
        return mAddress;
    }
    
    public void setAddress(String address){
    	mAddress = address;
    }
    
    public String getOriginAddress() {
        return mOriginAddress;
    }
    
    public void setOriginAddress(String originAddress){
    	mOriginAddress = originAddress;
    }
    
    public String getRecipientIds(){
    	return mRecipientIds;
    }
    
    public void setRecipientIds(String recipientIds){
    	mRecipientIds = recipientIds;
    }
    
    public String getBody() {
        return mBody;
    }
    
    public void setBody(String body){
    	mBody = body;
    }
    
    public String getMsgType() {
        return mMsgType;
    }
    
    public void setMsgType(String v){
    	mMsgType = v;
    }
    
    public Long getRowId() {
        return mRowId;
    }
    
    public void setRowId(long v){
    	mRowId = v;
    }
    
    public String getSearchString(){
    	return mSearchString;
    }
    
    public void setSearchString(String searchString){
    	mSearchString = searchString;
    }

    public Integer getButtonMode() {
        return mButtonMode;
    }
    
    public void setButtonMode(int v) {
        mButtonMode = v;
    }
    
    /**
     * mBox is parcelled between the button mode and the extra box, so its place in both parcel
     * methods must stay in step.
     */
    public void setMsgBox(Integer msgBox){
    	mBox = msgBox;
    }
    
    public Integer getMsgBox(){
    	return mBox;
    }
    
    public void setExtMsgBox(Integer extMsgBox){
    	mExtBox = extMsgBox;
    }
    
    public Integer getExtMsgBox(){
    	return mExtBox;
    }
    
    /**
     * Set the Sort Order 
     */
    public void setSortOrder(String sort) {
    	mSortOrder = sort;
    }
    
    /**
     * Get the Sort Order 
     */
    public String getSortOrder() {
        return mSortOrder;
    }
    
    /**
     * Set the View Mode 
     */
    public void setViewMode(Integer viewmode) {
    	mViewMode = viewmode;
    }
    
    /**
     * Get the View Mode 
     */
    public Integer getViewMode() {
        return mViewMode;
    }
    
    
    public void setDetailsMsgMode(Integer detailsMsgMode) {
    	mDetailsMsgMode = detailsMsgMode;
    }
    
    public Integer getDetailsMsgMode() {
        return mDetailsMsgMode;
    }
}
