package com.almero.app.mms.location;

import com.almero.app.mms.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Place holds a location and relevant information,
 * and can be converted to and from bytes.
 * 
 */
public class Place implements Serializable {
    private String name;
    private HashMap<String, Integer> mPhoneNumbers;
    private double mLatitude;
    private double mLongitude;
    private String mAddress;
    private String mCity;
    private String mState;
    private String mCountry;
    private String mPostalCode;

    public static final int PHONE_TYPE_MOBILE = 0;
    public static final int PHONE_TYPE_WORK = 1;
    public static final int PHONE_TYPE_HOME = 2;
    public static final int PHONE_TYPE_OTHER = 3;

    Place(String name, HashMap<String, Integer> phoneNumbers, double latitude, double longitude,
            String address, String city, String state, String country, String postalCode) {
        this.name = name == null ? "" : name;
        this.mPhoneNumbers = phoneNumbers == null ? new HashMap<String, Integer>() : phoneNumbers;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mAddress = address == null ? "" : address;
        this.mCity = city == null ? "" : city;
        this.mState = state == null ? "" : state;
        this.mCountry = country == null ? "" : country;
        this.mPostalCode = postalCode == null ? "" : postalCode;
    }

    /**
     * Creates a user's location information as Place instance using data passed.
     * @param contentBytes  data to create Place object.
     * @return  Place object for user's location information, or null if the bytes were invalid.
     */
    public static Place createPlace(byte[] contentBytes) {
        Place place = null;
        try {
            ObjectInputStream iStream = new ObjectInputStream(new ByteArrayInputStream(contentBytes));
            place = (Place) iStream.readObject();
            iStream.close();
        } catch (IOException e) {
            Log.d("Place", "createPlace() - the bytes were invalid: " + e.getLocalizedMessage());
        } catch (ClassNotFoundException e) {
            Log.d("Place", "createPlace() - the bytes were invalid: " + e.getLocalizedMessage());
        }
        return place;
    }

    /**
     * Provides the name of the place.
     * @return  the string of the place name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Provides phone numbers of the place.
     * @return  the HashMap of phone numbers of the place
     */
    public HashMap<String, Integer> getPhoneNumbers() {
        return mPhoneNumbers;
    }
    /**
     * Provides Latitude value of the place.
     * @return  the Latitude value.
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Provides Longitude value of the place.
     * @return  the Longitude value.
     */    
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * To get address of the place.
     * @return  the string of the user's place address.
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * To get city of the place.
     * @return  the string of the user's place city.
     */
    public String getCity() {
        return mCity;
    }

    /**
     * To get state of the place.
     * @return  the string of the user's place state.
     */    
    public String getState() {
        return mState;
    }

    /**
     * To get Country of the place.
     * @return  the string of the user's place country.
     */       
    public String getCountry() {
        return mCountry;
    }
    
    /**
     * To get postal code of the place as String value.
     * @return  the string of the user's place postal code.
     */      
    public String getPostalCode() {
        return mPostalCode;
    }

    /**
     * <code>toByteArray</code> To get user's place information to bytes for saving.
     * @return  the bytes for user's place information, or null on failure.
     */      
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ObjectOutputStream oStream = new ObjectOutputStream(outputStream);
            oStream.writeObject(this);
            oStream.close();
            return outputStream.toByteArray();
        } catch (IOException e) {
            Log.d("Place", "toByteArray() - exception thrown when writing to byte array: "
                            + e.getLocalizedMessage());
        }
        return null;
    }
}
