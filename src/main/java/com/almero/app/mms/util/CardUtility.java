/*
 * Collects a contact's fields into per-kind lists and flattens them into display strings, and
 * separately writes and reads back vCard 2.1 text describing a place. Callers fill the lists
 * through the append methods, then call generate, which turns every non-empty entry into an
 * IconListItem in a fixed kind order. getItem reads those items by index, so it returns only empty
 * strings before generate has run. The static methods build a location card from a Place, save it
 * to an app-private file, and parse such a file back, keeping the last GEO value in a static field
 * that the no-argument getVcardLocation returns.
 */
package com.almero.app.mms.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.almero.app.mms.location.Place;
import com.almero.app.mms.location.PlaceInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class CardUtility 
{
	private Context mContext;
	/**
	 * Kind codes stored in each IconListItem; getItem uses ICON_MOBILE, ICON_WORK, ICON_HOME and
	 * ICON_CUSTOM to choose a prefix, and the values do not follow declaration order (ICON_WORK is
	 * 4, ICON_MOBILE is 6).
	 */
	public final static int ICON_NAME = 0;
	public final static int ICON_COMPANY = 1;
	public final static int ICON_DEPARTMENT = 2;
	public final static int ICON_JOB_TITLE = 3;
	public final static int ICON_MOBILE = 6;
	public final static int ICON_WORK = 4;
	public final static int ICON_HOME = 5;
	public final static int ICON_CUSTOM = 7;
	public final static int ICON_EMAIL = 8;
	public final static int ICON_IM = 9;
	public final static int ICON_WEB = 10;
	public final static int ICON_BIRTH = 11;
	public final static int ICON_ADDR = 12;
	public final static int ICON_NOTE = 13;
	
	/**
	 * One list per kind; entries keep the order they were appended and may include null or empty
	 * values, which build drops.
	 */
	private List<String> mDisplayName;
	private List<String> mCompany, mDepartment, mJobTitle;
	private List<String> mTel_work, mTel_home, mTel_custom, mTel_hp;
	private List<String> mWebAddress;
	private List<String> mEmail, mIm;
	private List<String> mAddress;
	private List<String> mBirthday;
	private List<String> mNote;
	private Resources mResource;
	
	/**
	 * The context must be non-null, since its resources are read at once; every list starts empty,
	 * including mItems.
	 */
	public CardUtility(Context content)
	{
		mContext = content;
		mDisplayName = new ArrayList<String>();
		mCompany = new ArrayList<String>();
		mDepartment = new ArrayList<String>();
		mJobTitle  = new ArrayList<String>();
		mTel_work = new ArrayList<String>();
		mTel_home = new ArrayList<String>();
		mTel_custom = new ArrayList<String>();
		mTel_hp = new ArrayList<String>();		
		mWebAddress = new ArrayList<String>();
		mEmail = new ArrayList<String>();
		mIm = new ArrayList<String>();
		mAddress = new ArrayList<String>();
		mBirthday = new ArrayList<String>();
		mNote = new ArrayList<String>();
		mItems = new ArrayList<IconListItem>();
		
		mResource = mContext.getResources();
	}
	
	/**
	 * Pairs a display string with one of the ICON_ kind codes; the field mResource holds that
	 * code, not a resource id.
	 */
	public static class IconListItem{
        private final int mResource;
        private final String mTitle;

        public IconListItem(String title, int resource) {
            mResource = resource;
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getResource() {
            return mResource;
        }         
    };
	
    /**
     * Filled only by build, in the order generate calls it; nothing in this class clears it.
     */
    List<IconListItem> mItems;
	    
	public void appendNickNames(String displayName)
	{
		mDisplayName.add(displayName);
	}
	
	public void appendJobTitle(String title)
	{
		mJobTitle.add(title);
	}
	
	public void appendCompany(String companyName)
	{
		mCompany.add(companyName);
	}
	
	public void appendDepartment(String departmentStr)
	{
		mDepartment.add(departmentStr);
	}
	
	/**
	 * The type decides both the prefix getItem adds and where the number lands in generate's
	 * output: home and 19 go to the home list, mobile and 17 to the mobile list, work, 18 and 20
	 * to the work list, and every other type to the custom list.
	 */
	public void appendPhones(int nType, String phoneNumber)		
	{	
		switch(nType)
		{
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
		case 19:
			mTel_home.add(phoneNumber);
			break;
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
		case 17:
			mTel_hp.add(phoneNumber);
			break;
		case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
		case 18:
		case 20:
			mTel_work.add(phoneNumber);
			break;
		default:
			mTel_custom.add(phoneNumber);
		}
	}
	
	public void appendEmails(String emailAddr)	
	{
		mEmail.add(emailAddr);
	}
	
	/**
	 * Shares mAddress with appendPostals, so office strings and postal parts come out together
	 * under ICON_ADDR.
	 */
	public void appendOffice(String company)	
	{
		mAddress.add(company);
	}
	
	/**
	 * Adds each present postal column as its own address entry, in the order data7, data10, data9,
	 * data8, data4; absent keys are skipped, and a key holding null adds null, which build later
	 * drops.
	 */
	public void appendPostals(ContentValues values)	
	{
		if(values.containsKey("data7"))
			mAddress.add(values.getAsString("data7"));
		if(values.containsKey("data10"))
			mAddress.add(values.getAsString("data10"));
		if(values.containsKey("data9"))
			mAddress.add(values.getAsString("data9"));
		if(values.containsKey("data8"))
			mAddress.add(values.getAsString("data8"));
		if(values.containsKey("data4"))
			mAddress.add(values.getAsString("data4"));
	}
	
	public void appendIms(String data)
	{	
		mIm.add(data);
	}
	
	public void appendWebsites(String website)	
	{
		mWebAddress.add(website);
	}
	
	public void appendBirthday(String birthday)	
	{  		
		mBirthday.add(birthday);
	}
	
	public void appendNotes(String note)	
	{
		mNote.add(note);
	}
	
	/**
	 * Appends one IconListItem per non-empty string, tagged with nType; the title argument is only
	 * used for the console trace.
	 */
	private void build(int nType, String title, List<String> szTitle){	  		
		for(String str : szTitle)
		{
			if( !TextUtils.isEmpty(str) )
			{
				System.out.println(title+": " + str);
				mItems.add(new IconListItem(str, nType));
			}
		}
	}
	
	/**
	 * Returns "" when index is at or past the end, or before generate has run; a negative index
	 * still reaches mItems.get and throws. Mobile items get the prefix "m ", work, home and custom
	 * phones get "t ", and others get none, so a mobile item "5551234" yields "m 5551234".
	 */
	public String getItem(int index){
		StringBuilder szLine = new StringBuilder();
		if( mItems.size() > index){
			IconListItem iLine = mItems.get(index);
    		switch(iLine.getResource())
			{
				case ICON_MOBILE:
					szLine.append("m ");
					break;
				case ICON_WORK:
				case ICON_HOME:
				case ICON_CUSTOM:
					szLine.append("t ");
					break;
				default:
    		}	
			szLine.append(iLine.mTitle);
		}
		return szLine.toString();
	}
	
	/**
	 * The build order fixes the output order: names, company, department, job title, mobile, work
	 * phones, addresses, home, custom, email, IM, web, birthday, note. The result holds titles
	 * only, without getItem's prefixes. Because mItems is never reset, a second call appends the
	 * same entries again and returns each of them twice.
	 */
	public List<String> generate()
    {
    	build(ICON_NAME,     "name",      mDisplayName);
    	build(ICON_COMPANY,  "company",    mCompany   );
    	build(ICON_DEPARTMENT,  "depart",    mDepartment   );
    	build(ICON_JOB_TITLE,   "job title", mJobTitle	);
    	build(ICON_MOBILE,   "mobile",  mTel_hp		 );
    	build(ICON_WORK,     "work",     mTel_work     );
    	build(ICON_ADDR,     "addr",     mAddress 	 );
    	build(ICON_HOME,     "home",     mTel_home     );
    	build(ICON_CUSTOM,   "cust",     mTel_custom   );
    	build(ICON_EMAIL,    "email",    mEmail		 );
    	build(ICON_IM,       "im",       mIm			 );
    	build(ICON_WEB,      "web",      mWebAddress   );
    	build(ICON_BIRTH,    "birth",    mBirthday     );
    	build(ICON_NOTE,    "note",    mNote     );
    	
    	List<String> szInputString = new ArrayList<String>();
    	
    	for(int i=0; i<mItems.size(); i++)
    	{
    		IconListItem iLine = mItems.get(i);
        	String szTitle = iLine.getTitle();
        	szInputString.add(szTitle);
    	}
    	return szInputString;
    }
	
	// insert the address information
    public static void LocationVCardInsertAddress(Place place, StringBuilder strBuilder) {    	
        // Collects exactly five parts in the order address, city, state, postal code, country; a
        // null or empty part becomes "" so the ADR field positions stay fixed.
        String strLine, strEOF;
        ArrayList<String> strList = new ArrayList<String>();
        
        strEOF = "\r\n";
        
        strLine = place.getAddress();
        if (strLine != null && strLine.length() > 0)
        	strList.add(strLine.trim());
        else 
        	strList.add("");
        
        strLine = place.getCity();
        if (strLine != null && strLine.length() > 0)
        	strList.add(strLine.trim());
        else 
        	strList.add("");
        
        strLine = place.getState();
        if (strLine != null && strLine.length() > 0)
        	strList.add(strLine.trim());
        else 
        	strList.add("");
        
        strLine = place.getPostalCode();
        if (strLine != null && strLine.length() > 0)
        	strList.add(strLine.trim());
        else 
        	strList.add("");
              
        strLine = place.getCountry();
        if (strLine != null && strLine.length() > 0)
        	strList.add(strLine.trim());
        else 
        	strList.add("");
        
        // Always true, since five parts are added above.
        if (strList.size() > 0) {
	     	StringBuilder strBuilderLabel = new StringBuilder();
	     	
	     	// make the ADR as follows:
	     	// ADR;WORK:;;addr;city;state;zipcode;country
	     	// make the LABEL as follows:
	     	// LABEL;WORK:addr, city, state, zipcode, country (", " only before non-empty parts)
	     	strBuilder.append("ADR;WORK:;;");
	     	
	     	for (int i = 0; i < strList.size(); i++) {
            	if (i > 0)
        	     	strBuilder.append(';');
            	
            	// For parts "1 Main St", "", "CA", "", "US" this gives ADR;WORK:;;1 Main
            	// St;;CA;;US and LABEL;WORK:1 Main St, CA, US; if the address part is empty and
            	// the city is not, the label starts with ", ".
            	if (i > 0 && strList.get(i).length() > 0) {
            		strBuilderLabel.append(", ");
            	}
            	
     	     	strBuilder.append(strList.get(i));
     	     	strBuilderLabel.append(strList.get(i));
            }
     	    
     	    strBuilder.append(strEOF);
            strBuilder.append("LABEL;WORK:" + strBuilderLabel.toString() + strEOF);
        }        
    }
    
    /**
     * Returns null when place is null or has a null or empty name; otherwise the trimmed name
     * fills both the second N field and FN, and GEO is latitude then longitude joined by a comma.
     */
    public static String LocationVCardMakeFill(Place place, String strMapUrl, String uriMapImage) {
        String strEOF;
        StringBuilder strBuilder;
        
        if (place == null || place.getName() == null || place.getName().length() == 0)
        	return null;
        
        strBuilder = new StringBuilder();
        strEOF = "\r\n";
        
        strBuilder.append("BEGIN:VCARD" + strEOF + "VERSION:2.1" + strEOF);
        strBuilder.append("N:;" + place.getName().trim() + ";;;" + strEOF);
        strBuilder.append("FN:" + place.getName().trim() + strEOF);
        strBuilder.append("GEO:" + place.getLatitude() + "," + place.getLongitude() + strEOF);
        
        // The map URL is trimmed and URL-decoded before writing, so %20 or + becomes a space.
        if (strMapUrl != null && strMapUrl.length() > 0)
        	strBuilder.append("URL:" + URLDecoder.decode(strMapUrl.trim()) + strEOF);
                
	    // insert the phone numbers
     	for (String strNumbers : place.getPhoneNumbers().keySet()) {
     		String strPrefSymbol = "";
     		// Only the first TEL line gets ;PREF, because afterwards the builder already contains
     		// that text; numbers come from the map's keys, in the map's iteration order.
     		if (strBuilder.indexOf(";PREF") < 0)
     			strPrefSymbol = ";PREF";
            strBuilder.append("TEL;WORK" + strPrefSymbol + ":" + strNumbers + strEOF);
     	}
     	
     	// insert the address information
        LocationVCardInsertAddress(place, strBuilder);
        
        if (!TextUtils.isEmpty(uriMapImage)) {
        	// insert the map image name: up to 8 letters or digits of the place name, else the last segment of the image uri
        	String[] names = new PlaceInfo(place).getFullAddressWithName(true);
        	String shortName = "";
        	// Example: a first name of "Joe's Cafe #1" gives shortName "JoesCafe", since only
        	// letters and digits are kept and copying stops at eight characters.
        	if (names.length != 0 && !TextUtils.isEmpty(names[0])) {
        		for (int i = 0; i < names[0].length() && shortName.length() < 8; i++) {
	                char c = names[0].charAt(i);
	                if (Character.isLetterOrDigit(c)) {
	                	shortName += c;
	                }
	            }
        	}
        	
        	String mapImageName = "mapImage";
        	if (!TextUtils.isEmpty(shortName))
        		strBuilder.append("X-VZW-NGM-LOC:" + shortName + ".jpg" + strEOF);
        	else{
        		String uriImage = uriMapImage.trim();
        		mapImageName = uriImage;
        		int lastSegmentIndex = uriImage.lastIndexOf('/');
        		if(lastSegmentIndex != -1 && lastSegmentIndex + 1 < uriImage.length()) mapImageName = uriImage.substring(lastSegmentIndex+1);
	        	mapImageName += strEOF; 
	        	strBuilder.append("X-VZW-NGM-LOC:" + mapImageName);
        	}
        }
        
        strBuilder.append("END:VCARD" + strEOF);
        
        return strBuilder.toString();
    }
   
    /**
     * Writes the card to the app-private file vcard.vcf, replacing any earlier content, and
     * returns a file: Uri to it; any exception is logged and yields null. The text is encoded with
     * the platform default charset.
     */
    public static Uri makeLocationVCard(Context context, Place place, String url, Uri uriMapImage) {
    	String fileName = "vcard.vcf";
    	Uri vCardUri = null;
    	try {
    		FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
    		try {
    		
    		// When the card is null the file is left empty, but its URI is still returned. A null
    		// uriMapImage gives a card without a map image.
    		String vCard = LocationVCardMakeFill(place, url, uriMapImage != null ? uriMapImage.toString() : null);
    		if (vCard != null)
    			fos.write(vCard.getBytes());    		
    		} finally {
    			// Closing in finally releases the stream even when building or writing the card
    			// throws.
    			fos.close();
    		}
    		
    		vCardUri = Uri.parse("file:" + 
    		context.getFileStreamPath(fileName).getAbsolutePath());   		

    	} catch (Exception e) {
    		Log.e("LocationUtils", "createVCardUri() - error writing out the vcardfile. Details: " + e.getLocalizedMessage());
    		e.printStackTrace();
    	}
    	
    	return vCardUri;
    }
    
    /**
     * Last GEO value read by getVcardLocation(String); shared by every caller and kept across
     * calls, so a later file without a GEO line leaves the old value in place.
     */
    private static String mGeoTagInfo = null;
    
    /**
     * Returns the text after LABEL;WORK: only when some line contains X-VZW-NGM-LOC:, and null
     * otherwise, including for a null or empty name or an unreadable file; a location card with no
     * LABEL line gives "", and when several LABEL lines exist the last one wins.
     */
    public static String getVcardLocation(String strFileName) {
        String strEOF, strBuff;
        StringBuilder strBuilder;
        String strLoc = null;
        String strGeo = "";
        
        if (strFileName != null && !TextUtils.isEmpty(strFileName)) {
        	strBuff = "";
        	strBuilder = new StringBuilder();
	        
        	// A read error is ignored; whatever lines were read before it are still parsed below.
        	try {
	        	BufferedReader in = new BufferedReader(new InputStreamReader(
	        								new FileInputStream(strFileName), "UTF-8"));
	        	String str = "";

	        	while ((str = in.readLine()) != null) {
	        		strBuilder.append(str + "\n");
	        	}
	        	
	        	in.close();
        	} catch (Exception e) {
        		
        	}
	        
	        strEOF = "\r\n";
	        strBuff = strBuilder.toString();
	        
	        if (!TextUtils.isEmpty(strBuff)) {
	        	strBuff.replace(strEOF, "\n");
	        	
	        	String strTemp[] = strBuff.split("\n");
	        	strLoc = "";
	        	int strRowIndex = 0;
	        	boolean bIsLocationVCard = false;
	        	// Each line is tested in turn, and the else-if order means a line containing
	        	// LABEL;WORK: is never also checked for GEO or the location tag.
	        	while (strTemp != null && strTemp.length >= 1 && strRowIndex < strTemp.length) {
	        		if (strTemp[strRowIndex].indexOf("LABEL;WORK:") >= 0) {
	        			strLoc = strTemp[strRowIndex].substring(strTemp[strRowIndex].indexOf("LABEL;WORK:") + "LABEL;WORK:".length());
	        		} else if(strTemp[strRowIndex].indexOf("GEO:") >= 0){
	        			// For GEO:37.5,127.0 this stores "37.5,127.0", even if the file later
	        			// proves not to be a location card.
	        			strGeo = strTemp[strRowIndex].substring(strTemp[strRowIndex].indexOf("GEO:") + "GEO:".length());
	        			mGeoTagInfo = strGeo;
	        		} else if (strTemp[strRowIndex].indexOf("X-VZW-NGM-LOC:") >= 0) {
	        			bIsLocationVCard = true;
	        		}
	        		strRowIndex++;
	        	}
	        	
	        	if (bIsLocationVCard == false) {
	        		strLoc = null;
	        	}
	        }
        }
        
        return strLoc;
    }
	
    /**
     * Returns the GEO value from the most recent read that found one, or null if none has yet.
     */
    public static String getVcardLocation() {
        return mGeoTagInfo;
    }
}
