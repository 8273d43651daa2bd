package com.almero.app.mms.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony.Mms;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.almero.app.mms.util.Log;
import com.almero.app.mms.util.SecretManager;
import com.almero.app.mms.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One address (phone number or email) with its name, photo, starred and secret state looked up in
 * the Contacts provider (PhoneLookup for numbers, Email lookup for addresses). Contacts are cached
 * per address: get returns the cached one, loading it on the caller's thread or in the background.
 * A background load that changes a contact tells the UpdateListeners; a change in the Contacts
 * provider marks every contact stale and tells the InvalidCacheListeners. init must run first.
 */
public class Contact {
    private static final String TAG = "Contact";
    private static final boolean DEBUG = false;

    public interface UpdateListener {
        public void onUpdate(Contact updated);
    }

    public interface InvalidCacheListener {
        public void onInvalidCache();
    }

    private static final String[] PHONE_LOOKUP_PROJECTION = new String[] {
        PhoneLookup._ID,
        PhoneLookup.DISPLAY_NAME,
        PhoneLookup.PHOTO_ID,
        PhoneLookup.STARRED,
    };

    private static final String[] EMAIL_LOOKUP_PROJECTION = new String[] {
        Email.CONTACT_ID,
        Contacts.DISPLAY_NAME,
        Contacts.PHOTO_ID,
        Contacts.STARRED,
    };

    // Both projections keep this order
    private static final int CONTACT_ID_COLUMN = 0;
    private static final int DISPLAY_NAME_COLUMN = 1;
    private static final int PHOTO_ID_COLUMN = 2;
    private static final int STARRED_COLUMN = 3;

    private static final HashSet<UpdateListener> mListeners = new HashSet<UpdateListener>();
    private static final HashSet<InvalidCacheListener> mInvalidCacheListeners =
            new HashSet<InvalidCacheListener>();

    /** Contacts by the key of their address (see key()); a list for numbers that share one. */
    private static final HashMap<String, ArrayList<Contact>> sCache =
            new HashMap<String, ArrayList<Contact>>();
    private static final ExecutorService sLoader = Executors.newSingleThreadExecutor();

    private static Context sContext;
    private static ContentObserver sContactsObserver;

    private String mNumber;
    private String mName;
    private long mPersonId;
    private long mPhotoId;
    private byte[] mAvatarData;
    private BitmapDrawable mAvatar;
    private boolean mIsStarred;
    private boolean mIsSecret;
    private boolean mIsStale;
    private boolean mQueryPending;

    private Contact(String number) {
        mNumber = number;
        mName = "";
        mPersonId = 0;
        mIsStale = true;
    }

    /**
     * Sets up the cache on the application's context and starts the recipient id cache. Called
     * once at start (MmsApp.onCreate).
     */
    public static void init(final Context context) {
        sContext = context.getApplicationContext();
        RecipientIdCache.init(sContext);
        if (sContactsObserver == null) {
            sContactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    invalidateCache();
                }
            };
            sContext.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true,
                    sContactsObserver);
        }
    }

    /**
     * The cached contact of number, made if there is none. A new or stale contact is looked up
     * now when canBlock, else in the background.
     */
    public static Contact get(String number, boolean canBlock) {
        if (number == null) {
            number = "";
        }
        Contact contact = null;
        boolean load;
        synchronized (sCache) {
            String key = key(number);
            ArrayList<Contact> candidates = sCache.get(key);
            if (candidates == null) {
                candidates = new ArrayList<Contact>();
                sCache.put(key, candidates);
            }
            for (Contact c : candidates) {
                if (matches(number, c.getNumber())) {
                    contact = c;
                    break;
                }
            }
            if (contact == null) {
                contact = new Contact(number);
                candidates.add(contact);
            }
            synchronized (contact) {
                load = contact.mIsStale && !contact.mQueryPending;
                if (load) {
                    contact.mQueryPending = true;
                }
            }
        }
        if (load) {
            if (canBlock) {
                contact.load(false);
            } else {
                final Contact c = contact;
                sLoader.execute(new Runnable() {
                    public void run() {
                        c.load(true);
                    }
                });
            }
        }
        return contact;
    }

    /**
     * Forgets every cached contact (e.g. when secret mode hides them again).
     */
    public static void clear() {
        synchronized (sCache) {
            sCache.clear();
        }
    }

    /**
     * Marks every contact stale, so the next get looks it up again, and tells the
     * InvalidCacheListeners.
     */
    private static void invalidateCache() {
        if (DEBUG) Log.d(TAG, "invalidateCache");
        synchronized (sCache) {
            for (ArrayList<Contact> list : sCache.values()) {
                for (Contact c : list) {
                    synchronized (c) {
                        c.mIsStale = true;
                    }
                }
            }
        }
        ArrayList<InvalidCacheListener> listeners;
        synchronized (mInvalidCacheListeners) {
            listeners = new ArrayList<InvalidCacheListener>(mInvalidCacheListeners);
        }
        for (InvalidCacheListener l : listeners) {
            l.onInvalidCache();
        }
    }

    public static void addListener(UpdateListener l) {
        synchronized (mListeners) {
            mListeners.add(l);
        }
    }

    public static void removeListener(UpdateListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    public static void addInvalidCacheListener(InvalidCacheListener l) {
        synchronized (mInvalidCacheListeners) {
            mInvalidCacheListeners.add(l);
        }
    }

    public static void removeInvalidCacheListener(InvalidCacheListener l) {
        synchronized (mInvalidCacheListeners) {
            mInvalidCacheListeners.remove(l);
        }
    }

    /**
     * Emails by their lower case; numbers by their last digits (the caller id match), so
     * "010-1234-5678" and "+821012345678" land in one list and matches tells them apart.
     */
    private static String key(String number) {
        if (Mms.isEmailAddress(number)) {
            return number.toLowerCase();
        }
        String minMatch = PhoneNumberUtils.toCallerIDMinMatch(number);
        return TextUtils.isEmpty(minMatch) ? number : minMatch;
    }

    private static boolean matches(String number, String other) {
        if (Mms.isEmailAddress(number)) {
            return number.equalsIgnoreCase(other);
        }
        if (number.equals(other)) {
            return true;
        }
        return !TextUtils.isEmpty(number) && PhoneNumberUtils.compare(number, other);
    }

    /**
     * Looks this contact up again in the background; the UpdateListeners hear if it changed.
     */
    public void reload() {
        synchronized (this) {
            mIsStale = true;
            if (mQueryPending) {
                return;
            }
            mQueryPending = true;
        }
        sLoader.execute(new Runnable() {
            public void run() {
                load(true);
            }
        });
    }

    /**
     * Fills the contact from the Contacts provider; notify tells the UpdateListeners when a field
     * shown to the user changed.
     */
    private void load(boolean notify) {
        String number;
        synchronized (this) {
            number = mNumber;
        }
        String name = "";
        long personId = 0;
        long photoId = 0;
        boolean starred = false;
        byte[] avatarData = null;
        boolean secret = false;

        if (sContext != null && !TextUtils.isEmpty(number) && !StringUtils.isKPASAddress(number)) {
            Cursor cursor = null;
            try {
                if (Mms.isEmailAddress(number)) {
                    cursor = sContext.getContentResolver().query(
                            Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(number)),
                            EMAIL_LOOKUP_PROJECTION, null, null, null);
                } else {
                    cursor = sContext.getContentResolver().query(
                            Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                            PHONE_LOOKUP_PROJECTION, null, null, null);
                }
                if (cursor != null && cursor.moveToFirst()) {
                    personId = cursor.getLong(CONTACT_ID_COLUMN);
                    name = cursor.getString(DISPLAY_NAME_COLUMN);
                    photoId = cursor.getLong(PHOTO_ID_COLUMN);
                    starred = cursor.getInt(STARRED_COLUMN) != 0;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "contact lookup failed: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (personId > 0 && photoId > 0) {
                avatarData = loadAvatarData(personId);
            }
            if (SecretManager.isSecretVersion()) {
                secret = SecretManager.isSecretNumber(sContext, number);
            }
        }

        boolean changed;
        synchronized (this) {
            changed = mPersonId != personId || !TextUtils.equals(mName, name == null ? "" : name)
                    || mPhotoId != photoId || mIsStarred != starred || mIsSecret != secret;
            mPersonId = personId;
            mName = (name == null) ? "" : name;
            if (mPhotoId != photoId || avatarData == null) {
                mAvatar = null;
            }
            mPhotoId = photoId;
            mAvatarData = avatarData;
            mIsStarred = starred;
            mIsSecret = secret;
            mIsStale = false;
            mQueryPending = false;
        }

        if (notify && changed) {
            ArrayList<UpdateListener> listeners;
            synchronized (mListeners) {
                listeners = new ArrayList<UpdateListener>(mListeners);
            }
            for (UpdateListener l : listeners) {
                l.onUpdate(this);
            }
        }
    }

    private static byte[] loadAvatarData(long personId) {
        InputStream input = null;
        try {
            input = Contacts.openContactPhotoInputStream(sContext.getContentResolver(),
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, personId));
            if (input == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "avatar load failed: " + e.getMessage());
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    public synchronized String getNumber() {
        return mNumber;
    }

    /**
     * Keeps the address as the caller wrote it (e.g. with dashes) for this cached contact.
     */
    public synchronized void setNumber(String number) {
        mNumber = number;
    }

    /**
     * The contact's name, or the address when no contact has it.
     */
    public synchronized String getName() {
        if (TextUtils.isEmpty(mName)) {
            return mNumber;
        }
        return mName;
    }

    /**
     * "Name <number>" for a saved contact, the address alone otherwise.
     */
    public synchronized String getNameAndNumber() {
        if (!TextUtils.isEmpty(mName) && !mName.equals(mNumber)) {
            return mName + " <" + mNumber + ">";
        }
        return mNumber;
    }

    /**
     * The Contacts provider's contact id, 0 when the address is in no contact.
     */
    public synchronized long getPersonId() {
        return mPersonId;
    }

    public synchronized boolean existsInDatabase() {
        return mPersonId > 0;
    }

    /**
     * The contact's uri in the Contacts provider (meaningful when existsInDatabase).
     */
    public synchronized Uri getUri() {
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, mPersonId);
    }

    public synchronized boolean isStarred() {
        return mIsStarred;
    }

    /**
     * The contact belongs to the secret account (secret builds only).
     */
    public synchronized boolean isSecret() {
        return mIsSecret;
    }

    public synchronized boolean isEmail() {
        return Mms.isEmailAddress(mNumber);
    }

    /**
     * The address of the public alert (KPAS cell broadcast) messages.
     */
    public synchronized boolean isKPASAddress() {
        return StringUtils.isKPASAddress(mNumber);
    }

    /**
     * The contact's photo, or defaultValue when it has none.
     */
    public synchronized Drawable getAvatar(Context context, Drawable defaultValue) {
        if (mAvatar == null && mAvatarData != null) {
            Bitmap b = BitmapFactory.decodeByteArray(mAvatarData, 0, mAvatarData.length);
            if (b != null) {
                mAvatar = new BitmapDrawable(context.getResources(), b);
            }
        }
        return mAvatar != null ? mAvatar : defaultValue;
    }

    @Override
    public synchronized String toString() {
        return String.format("{ number=%s, name=%s, person_id=%d }", mNumber, mName, mPersonId);
    }
}
