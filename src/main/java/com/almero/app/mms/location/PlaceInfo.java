package com.almero.app.mms.location;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Map;

/**
 * 
 * PlaceInfo extracts user's location information from Place and 
 * processes relevant operations to provide user's location to sender.
 *
 */
public class PlaceInfo {

    private Place mPlace;

    /**
     * Handles user's location information including address, name, city, etc.
     * @param place  location information including name, city, etc. May be null.
     */ 
    public PlaceInfo(Place place) {
        mPlace = place;
    }
    /**
     * To get the name of the place.
     * @return  the trimmed place name, or empty for placeholder names.
     */ 
    public String getName() {
    	String strName;
    	
        if (mPlace == null) {
            strName = "";
        } else {
        	strName = mPlace.getName();
        	strName = strName.trim();
        	
        	if (strName.equalsIgnoreCase("Location Address")) {
        		strName = "";
        	} else if (strName.equalsIgnoreCase("Drag to move pin")) {
        		strName = "";
        	}
        }
        return strName;
    }
    /**
     * To get user's place address.
     * @return  the string of the user's place address stored in Address.
     */    
    public String getAddress() {
    	String strAddress;
    	
        if (mPlace == null) {
        	strAddress = "";
        } else {        	
        	strAddress = mPlace.getAddress();
        	strAddress = strAddress.trim();
        }
        return strAddress;
    }
    /**
     * To get user's place address2.
     * @return  the string of the user's place address(city, postal code).
     */        
    public String getAddress2() {
    	String strAddress2;
    	
        if (mPlace == null) {
        	strAddress2 = "";
        } else {
        	boolean bPostalHere = !TextUtils.isEmpty(mPlace.getPostalCode());
        	boolean bCityHere = !TextUtils.isEmpty(mPlace.getCity());
        	strAddress2 = mPlace.getCity() + ((bCityHere && bPostalHere) ? ", " : "") + mPlace.getPostalCode();
        	strAddress2 = strAddress2.trim();
        }
        return strAddress2;
    }
    /**
     * To get the phone number of the place.
     * @return  the first phone number of the place as format string.
     */       
    public String getPhoneNumber() {
    	String strPhoneNumber;
    	
        if (mPlace == null || mPlace.getPhoneNumbers().size() <= 0) {
        	strPhoneNumber = "";
        } else {
            Map.Entry<String, Integer> entry = mPlace.getPhoneNumbers().entrySet().iterator().next();
            strPhoneNumber = entry.getKey();
            strPhoneNumber = PhoneNumberUtils.formatNumber(strPhoneNumber);
        }
        return strPhoneNumber;
    }
    /**
     * To get user's full address.
     * @return  the string of the user's place information(address, address2, etc).
     */       
    public String getFullAddress(boolean bCoordinate) {
    	String[] strAddress = getAddressInfo(bCoordinate);
    	
    	String strFullAddress = strAddress[0];
    	if (strFullAddress.length() > 0)
    		strFullAddress += "\n";
    	strFullAddress += strAddress[1];
    	
    	return strFullAddress;
    }
    
    /**
     * To get user's address information at String array.
     * Falls back to coordinates when requested and no address is available.
     * @return  the string array of the user's place information(address, address2, etc).
     */      
    public String[] getAddressInfo(boolean bCoordinate) {
    	String[] strAddressInfo = {"", ""};
    	
    	strAddressInfo[0] = getAddress();    	
    	
        if (!TextUtils.isEmpty(strAddressInfo[0])) {
        	strAddressInfo[1] = getAddress2();
        } else {
        	strAddressInfo[0] = getAddress2();
        	if(bCoordinate && TextUtils.isEmpty(strAddressInfo[0]) && mPlace != null)
        	{
        		DecimalFormat decimalFormat = new DecimalFormat("#####.##");
        		
        		strAddressInfo[0] = "Latitude: " + decimalFormat.format(mPlace.getLatitude());
        		strAddressInfo[1] = "Longitud: " + decimalFormat.format(mPlace.getLongitude());
        	}
        }
    	return strAddressInfo;
    }
  /**
    * To get user's address information with the place name at String array.
    * @return  the string array of the user's full address(Name, Address, Address2).
    */ 
    public String[] getFullAddressWithName(boolean bCoordinate) {
    	String[] strAddressFull = new String[3];
    	String[] strAddress = getAddressInfo(bCoordinate);
    	String strName = getName();
    	if (!TextUtils.isEmpty(strName)) {
    		strAddressFull[0] = strName;
    		strAddressFull[1] = strAddress[0];
    		strAddressFull[2] = strAddress[1];
    	} else {
    		strAddressFull[0] = strAddress[0];
    		strAddressFull[1] = strAddress[1];
    	}
    	return strAddressFull;
    }

    /**
    * To update location information to a TextView.
    * @return  true if the TextView was not null and has been updated.
    */ 
    public static boolean update(TextView textView, String text, boolean bVisibility) {
    	boolean bSetVisible = false;
    	
        if (null != textView) {
            if (!TextUtils.isEmpty(text)) {
            	textView.setText(text);
            	textView.setVisibility(View.VISIBLE);
            } else {
            	if (bVisibility)
            		textView.setVisibility(View.GONE);
            	
            	textView.setText("");
            }
            bSetVisible = true;
        }
        return bSetVisible;
    }
}
