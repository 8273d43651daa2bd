/*
 * Keeps an in-memory map from canonical-address row ids to address strings, read from the mms-sms
 * canonical-addresses provider, and writes contact names and tags back to those rows. init creates
 * the single instance and fills the map on a background thread. getAddresses turns a
 * space-separated id string into entries, refilling the map when an id is missing. updateName
 * rescans every row on its own thread, writes back names that changed, and then notifies
 * registered listeners. fill, updateName and getAddresses read or change the map under the
 * instance lock, while the listener set has its own lock.
 */
package com.almero.app.mms.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.almero.app.mms.MmsApp;
import com.almero.app.mms.data.header.CanonicalAddressesDataHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecipientIdCache {
    private static RecipientIdCache sInstance;
    private static Uri sAllCanonical = Uri.parse("content://mms-sms/canonical-addresses");
    private static Uri sSingleCanonicalAddressUri
                            = Uri.parse("content://mms-sms/canonical-address");

    /**
     * Returns null until init has run.
     */
    static RecipientIdCache getInstance() {
        return sInstance;
    }

    public static class Entry {
        public Entry(long id, String number) {
            this.id = id;
            this.number = number;
        }

        public long id;
        public String number;
    }
    
    public static interface UpdateListener {
        public void onUpdateName();
    }
    /**
     * A HashSet, so adding the same listener twice keeps one copy.
     */
    private static final HashSet<UpdateListener> mListeners = new HashSet<UpdateListener>();
    
    public static synchronized void addListener(UpdateListener listener) {
        synchronized(mListeners) {
            mListeners.add(listener);
        }
    }
    
    public static synchronized void removeListener(UpdateListener listener) {
        synchronized(mListeners) {
            mListeners.remove(listener);
        }
    }
    
    /**
     * Maps row id to address; fill, updateName and getAddresses read or change it under the
     * instance lock.
     */
    private final Map<Long, String> mCache = new HashMap<Long, String>();
    private final Context mContext;
    
    public static void registerObserver(Context context){
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, sContactsObserver);
    }
    public static void unregisterObserver(Context context){
        context.getContentResolver().unregisterContentObserver(sContactsObserver);
    }
    
    /**
     * new Handler() binds to the looper of the thread that initializes this class. The callback
     * only raises a flag in MmsApp and reloads nothing here.
     */
    private static final ContentObserver sContactsObserver = new ContentObserver(
            new Handler()) {
        public void onChange(boolean selfUpdate) {
            MmsApp.setNecessityToQueryContactDB(true);
        }
    };
    
    static void init(Context context) {
        // The instance is assigned before the thread starts, because fill reads
        // sInstance.mContext.
        sInstance = new RecipientIdCache(context);
        
        new Thread(new Runnable() {
            public void run() {
                RecipientIdCache.fill();
            }
        }).start();
        
    }
    
    static void destroy() {
        // Empties the map but keeps the instance, so later getAddresses calls refill it on a miss.
        sInstance.mCache.clear();
    }
    public static void updateName(Context context) {
        new Thread(new Runnable() {
            public void run() {
                RecipientIdCache.updateName();
            }
        }).start();
    }
    
    RecipientIdCache(Context context) {
        mContext = context;
        
    }
    
    public static void fill() {
        Context context = sInstance.mContext;
        // If the query returns null, the existing map is left as it is.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                sAllCanonical, null, null, null, null);
        
        if (c != null) {
            try {
                // Clearing and refilling under one lock means a locked reader sees either the old
                // map or the complete new one. The lock is reentrant, so getAddresses can call
                // this while already holding it.
                synchronized(sInstance) {
                    sInstance.mCache.clear();
                    while (c.moveToNext()){
                        CanonicalAddressesDataHeader mData = new CanonicalAddressesDataHeader(c);
                        sInstance.mCache.put(mData.getId(), mData.getAddress());
                    }
                }
            }
            finally {
                c.close();
            }
        }
    }
    
    private static void updateName() {
        boolean isCacheUpdate = false;
        CanonicalAddressesDataHeader mData;
        Context context = sInstance.mContext;
        // The delete count decides whether the scan below also rebuilds the map; with zero deleted
        // rows the map is left alone.
        int deleteCount = SqliteWrapper.delete(context, context.getContentResolver(),
                sAllCanonical, null, null);
        
        // Rows were removed, so the cache is rebuilt from the remaining rows below
        if( deleteCount > 0 ) {
            isCacheUpdate = true;
            synchronized(sInstance) {
                sInstance.mCache.clear();
            }    
        }
        
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                sAllCanonical, null, null, null, null);
        
        
        if (c != null) {
            try {
                while (true) {
                    if (c.moveToNext()){
                        mData = new CanonicalAddressesDataHeader(c);
                        if(!TextUtils.isEmpty(mData.getAddress())){
                            Contact contact = Contact.get(mData.getAddress(), true);
                            String contactName = contact.getName();
                            // A row is rewritten only when it already has a stored name that
                            // differs from the contact name ignoring case, so "ann" against "Ann"
                            // is left as is.
                            if(mData.getName() != null && !contactName.equalsIgnoreCase(mData.getName())) {
                                updateCanonicalAddressNameFieldInDb(mData.getId(), contactName);
                            }
                        }
                        if(isCacheUpdate) {
                            synchronized(sInstance) {
                                sInstance.mCache.put(mData.getId(), mData.getAddress());
                            }
                        }
                    }else{
                        // Listeners are copied under the lock and called outside it, so a listener
                        // that adds or removes itself does not disturb the iteration. They run
                        // only once the cursor is exhausted, and not at all if the query returned
                        // null.
                        Iterator<UpdateListener> it;
                        synchronized(mListeners){
                            it = new ArrayList<UpdateListener>(mListeners).iterator();
                        }
                        while (it.hasNext()) {
                            it.next().onUpdateName();
                        }
                        break;
                    }
                }
            }
            finally {
                c.close();
            }
        }
    }

    public static List<Entry> getAddresses(String spaceSepIds) {
        synchronized(sInstance) {
            List<Entry> list = null;
            // Null or empty input returns null rather than an empty list.
            if (!TextUtils.isEmpty(spaceSepIds)) {
                list = new ArrayList<Entry>();
                // Splitting on a single space turns "3  x 7" into the tokens "3", "", "x" and "7";
                // the two non-numbers fail parsing and are skipped, which yields entries for 3 and
                // 7.
                String[] ids = spaceSepIds.split(" ");
                for (String id : ids) {
                    long longId;
                    try {
                        longId= Long.parseLong(id);
                    }
                    catch (NumberFormatException ex) {
                        continue;
                    }
                    String number = sInstance.mCache.get(longId);
                    // A miss triggers a full refill; if the id is still absent, the entry keeps a
                    // null number.
                    if (number == null) {
                        fill();
                        number = sInstance.mCache.get(longId);
                    }
                    list.add(new Entry(longId, number));
                }
            }
            return list;
        }
    }
    private static boolean updateCanonicalAddressNameFieldInDb(long id, String name){
        Context context = sInstance.mContext;
        CanonicalAddressesDataHeader mData = new CanonicalAddressesDataHeader();
        mData.setName(name);
        // The first character picks the tag. The Korean check comes first because
        // Character.isLetter is also true for those characters, so reordering the checks would
        // change the tag they get. A null or empty name gets tag 5.
        if(!TextUtils.isEmpty(name) ){
            Character ch = name.charAt(0); 
            if(isKorean(ch)){
                mData.setTag(1);
            }else if(Character.isLetter(ch)){
                mData.setTag(2);
            }else if(Character.isDigit(ch)){
                mData.setTag(3);
            }else{
                mData.setTag(4);
            }
        }else{
            mData.setTag(5);
        }

        ContentValues values = CanonicalAddressesDataHeader.makeContentValue(mData);
        StringBuilder buf = new StringBuilder("_id");
        buf.append('=').append(id);
        Uri uri = ContentUris.withAppendedId(sSingleCanonicalAddressUri, id);
        // The row is selected both by the id appended to the URI and by the _id selection string.
        int numberChanged = context.getContentResolver().update(uri, values, buf.toString(), null);
        // Returns true when at least one row changed.
        if(numberChanged <= 0){
            return false;
        }else{
            return true;
        }
    }
    private static boolean isKorean(char ch){
        // Both ranges have inclusive bounds; a char one past either upper bound returns false.
        return ((ch >= 0x3131 && ch <= 0x314E) || (ch >= 0xAC00 && ch <= 0xD7A3));
    }
    

}
