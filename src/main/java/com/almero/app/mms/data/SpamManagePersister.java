/*
 * Manages user-defined spam rules kept in two content-provider tables, one for phone-number keys
 * and one for text keys, and checks incoming messages against them. An add trims the key, rejects
 * empty input, validates length and characters, compares the key with every stored rule for
 * duplicates or overlapping number patterns, enforces the per-table row cap by evicting the lowest
 * _id row, and then inserts; an edit follows the same order without the cap step. Results come
 * back as int codes that getResultStringUsingReturnValue maps to string resources. isSpamMessage
 * reads the number rules first and then the text rules to decide whether a message is spam.
 */
package com.almero.app.mms.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;

import com.almero.app.mms.R;
import com.almero.app.mms.config.FeatureConfig;
import com.almero.app.mms.data.header.DataHeader;
import com.almero.app.mms.data.header.SpamDataHeader;
import com.almero.app.mms.provider.spam.SpamField;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class SpamManagePersister {
    public static final String SPAM_TYPE = "spamtype";
    /**
     * These are table selectors. returnUri and getTotalCnt compare a spamType argument with
     * SPAM_TYPE_NUM ignoring case, and any other value, not only SPAM_TYPE_TEXT, selects the text
     * table and its limits.
     */
    public static final String SPAM_TYPE_NUM = "spamnum";
    public static final String SPAM_TYPE_TEXT = "spamtext";

    /**
     * These marker keys are stored as spam_key rows in the number table instead of real numbers.
     * isSpamMessage treats a NO_CALLBACK_NUM row as matching an empty callback number, and
     * addCallRejectNum inserts CALL_REJECT_NUM without the usual validation.
     */
    public static final String NO_CALLBACK_NUM = "no_callback_number_value";
    public static final String CALL_REJECT_NUM = "call_reject_number";

    /**
     * The descending order lists the highest _id first. The ascending order, with LIMIT 1 appended
     * in isFullCheck, picks the lowest _id row to evict.
     */
    private static final String SORT_OF_ID_DESC = "_id desc";
    private static final String SORT_OF_ID_ASC = "_id asc";
    /**
     * The projection yields a single row whose count column is aliased _count, and isFullCheck
     * reads it back through DataHeader.
     */
    private static final String COUNT_PROJECTION[] = {"count(_id) as _count"};
    
    /**
     * Number key bounds are measured in EUC-KR bytes; the accepted number characters are
     * single-byte, so the bounds equal character counts. A leading '+' raises both the minimum and
     * the maximum by one.
     */
    public static final int SPAM_NUM_MAX_LENGTH = 20;
    public static final int SPAM_NUM_MIN_LENGTH = 4;
    /**
     * SKT builds lower the minimum to 3, and LG builds raise the maximum to
     * LGT_SPAM_NUM_MAX_LENGTH; the two adjustments never apply together.
     */
    public static final int SPAM_NUM_MIN_LENGTH_SKT = 3;
    /**
     * This is the row cap per table. Reaching it makes isFullCheck delete the oldest row instead
     * of refusing the add.
     */
    public static final int SPAM_NUM_TOTAL_CNT = 500;

    public static final int LGT_SPAM_NUM_MAX_LENGTH = 21;
    
    /**
     * Text key bounds are also in EUC-KR bytes, where a Hangul syllable counts as 2. Two syllables
     * therefore meet the 4-byte minimum, and sixteen reach the 32-byte maximum.
     */
    public static final int SPAM_TEXT_MAX_LENGTH = 32;
    public static final int SPAM_TEXT_MIN_LENGTH = 4;
    public static final int SPAM_TEXT_TOTAL_CNT = 50;

    /**
     * This internal pass value means validation succeeded. At 30 it lies outside every public ADD_
     * and EDIT_ code, so it is never confused with a result.
     */
    private static final int IS_VALID_SPAM = 30;
    
    /*
     * Return Value
     */
    public static final int ADD_ALLOW = 0;
    /**
     * addSpam returns this after a successful insert when isFullCheck had to delete the oldest row
     * to stay within the cap.
     */
    public static final int ADD_ALLOW_OLD_SPAM_DELETE = 1;
    public static final int ADD_DENY = 2;
    public static final int ADD_DENY_ALREADY_EXIST = 3;
    public static final int ADD_DENY_TOO_SHORT_SPAM_LENGTH = 4;
    public static final int ADD_DENY_TOO_LONG_SPAM_LENGTH = 5;
    public static final int ADD_DENY_EXIST_CHAR_IN_SPAM_NUM = 6;
    public static final int ADD_DENY_FULL_SPAM_LIST = 7;
    public static final int ADD_DENY_NO_INPUT = 8;
    public static final int ADD_DENY_EXIST_SECRET = 9;
    /**
     * These overlap results for number rules come from comparing the new rule and each stored rule
     * as patterns in isExistSpamKeyForAdd.
     */
    public static final int ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM = 41;
    public static final int ADD_DENY_COVER_EXISTING_SPAM_NUM = 42;

    /**
     * Edit codes occupy 10 to 18, away from the add codes, which lets
     * getResultStringUsingReturnValue handle both kinds in one switch.
     */
    public static final int EDIT_ALLOW = 10;
    public static final int EDIT_DENY = 11;
    public static final int EDIT_DENY_ALREADY_EXIST = 12;
    public static final int EDIT_DENY_TOO_SHORT_SPAM_LENGTH = 13;
    public static final int EDIT_DENY_TOO_LONG_SPAM_LENGTH = 14;
    public static final int EDIT_DENY_EXIST_CHAR_IN_SPAM_NUM = 15;
    public static final int EDIT_DENY_NO_INPUT = 16;
    public static final int EDIT_DENY_INCLUDED_IN_EXISTING_SPAM_NUM = 16;
    public static final int EDIT_DENY_COVER_EXISTING_SPAM_NUM = 17;
    public static final int EDIT_DENY_EXIST_SECRET = 18;

    /**
     * The class holds only static members and is never instantiated.
     */
    private SpamManagePersister() {
        
    }
    
    /*
     * Get All List
     */
    public static Cursor getSpamAllList(Context context,
            String spamType) {
        // Returns every column of every row of the chosen table, ordered by descending _id. The
        // caller owns the cursor and must close it, and the result can be null when the query
        // fails.
        return SqliteWrapper.query(context, context.getContentResolver(), 
                returnUri(spamType), null, null, null, SORT_OF_ID_DESC);
    }
    
    public static Cursor getCountOfSpamList(Context context,
            String spamType) {
        // Runs an aggregate count over the chosen table. The cursor normally has exactly one row,
        // and isFullCheck checks for that.
        return SqliteWrapper.query(context, context.getContentResolver(), 
                returnUri(spamType), COUNT_PROJECTION, null, null, null);
    }
    
    /*
     * Delete
     */
    public static boolean deleteSpam(Context context, 
            String spamType, long id) {
        int retValue = 0;
        // Appending id to the table URI targets a single row, so no selection is needed. The
        // method returns true only if the provider reports at least one deleted row.
        Uri updateUri = ContentUris.withAppendedId(returnUri(spamType), id);
        
        retValue = SqliteWrapper.delete(context, context.getContentResolver(), updateUri, null, null);
        
        if (retValue > 0)
            return true;
        else
            return false;
    }
    
    public static boolean deleteSpamList(Context context, 
            String spamType, String[] value, Boolean isIncludeItem) {
        int retValue = 0;

        // value supplies one _id for each placeholder from makeSelection. With isIncludeItem true
        // the listed rows are deleted, and with false every row except them. For example,
        // {"5","9"} with false gives "_id NOT IN (?,?)" and deletes everything but rows 5 and 9.
        // isIncludeItem must not be null.
        retValue = SqliteWrapper.delete(context, context.getContentResolver(), 
                    returnUri(spamType), makeSelection(value.length, isIncludeItem), value);
        
        if (retValue > 0)
            return true;
        else
            return false;
    }

    public static boolean deleteDuplicatedSpam(Context context,
            String spamType, String spamKey) {
        boolean bReturnValue =  false;
        int retValue = 0;

        // An empty key deletes nothing and returns false without touching the provider. A null key
        // would throw here.
        if(!spamKey.isEmpty()) {
            StringBuffer whereBuf = new StringBuffer();
            whereBuf.append("spam_key");
            // No wildcards are added, so LIKE acts as an equality test, except that SQLite LIKE
            // ignores ASCII case and treats '%' or '_' inside the key as wildcards.
            whereBuf.append(" like ?");

            retValue = SqliteWrapper.delete(context, context.getContentResolver(), 
                                                returnUri(spamType), whereBuf.toString(), new String[]{spamKey});

            if (retValue > 0) {
                bReturnValue = true;
            }
        }

        return bReturnValue;
    }

    /**
     * Unlike the three-argument form, this wraps the key in LIKE wildcards according to the check
     * type, so every row whose key has that shape is deleted. For example, key "070" with the
     * start type binds "070%" and removes "070", "0701234" and similar rows.
     */
    public static boolean deleteDuplicatedSpam(Context context,
                                               String spamType, String spamKey, int iCheckType) {
        boolean bReturnValue =  false;
        int retValue = 0;

        if(!spamKey.isEmpty()) {
            StringBuffer whereBuf = new StringBuffer();
            whereBuf.append("spam_key");
            whereBuf.append(" like ?");

            // LIKE pattern for the check type: 2 starts with, 3 ends with, 4 contains
            String likePattern;
            switch (iCheckType) {
                case SpamField.CHECK_TYPE_START :
                    likePattern = spamKey + "%";
                    break;

                case SpamField.CHECK_TYPE_END :
                    likePattern = "%" + spamKey;
                    break;

                case SpamField.CHECK_TYPE_CONTAIN :
                    likePattern = "%" + spamKey + "%";
                    break;

                // The equal type and any unknown type bind the key unchanged, giving the same
                // matching as the three-argument form.
                case SpamField.CHECK_TYPE_EQUAL :
                default:
                    likePattern = spamKey;
                    break;
            }

            retValue = SqliteWrapper.delete(context, context.getContentResolver(),
                                                returnUri(spamType), whereBuf.toString(), new String[]{likePattern});

            if (retValue > 0) {
                bReturnValue = true;
            }
        }

        return bReturnValue;
    }

    /**
     * Builds an _id membership clause with one '?' per value, separated by commas, with none after
     * the last. For example, length 3 with true gives "_id IN (?,?,?)", and length 0 gives "_id IN
     * ()".
     */
    private static String makeSelection(int length, Boolean isIncludeItem) {
        StringBuffer mStringBuffer = new StringBuffer();
        if (isIncludeItem) {
            mStringBuffer.append("_id");
            mStringBuffer.append(" IN (");
            for (int i = 0; i < length; i++) {
                mStringBuffer.append("?");
                if (i == (length - 1))
                    continue;
                else
                    mStringBuffer.append(",");
            }
            mStringBuffer.append(")");
        } else {
            mStringBuffer.append("_id");
            mStringBuffer.append(" NOT IN (");
            for (int i = 0; i < length; i++) {
                mStringBuffer.append("?");
                if (i == (length - 1))
                    continue;
                else
                    mStringBuffer.append(",");
            }
            mStringBuffer.append(")");
        }
        
        return mStringBuffer.toString();
    }
    
    /**
     * Clears the whole table with a null selection and reports true whatever the provider
     * returned.
     */
    public static boolean deleteAllSpam(Context context, 
            String spamType) {
        SqliteWrapper.delete(context, context.getContentResolver(), 
                returnUri(spamType), null, null);
        return true;
    }

    /*
     * Add
     */
    public static int addSpam(Context context,
            String spamType, String spamKey) {
        // Delegates with check type 1, which is stored only for number keys.
        return addSpam(context, spamType, spamKey, 1);
    }

    /**
     * Steps run in a fixed order, and the code of the first failing step is returned: empty input,
     * then length and characters, then duplicates or overlaps with stored rules, then the row cap.
     * The key is trimmed first, so "   " counts as no input.
     */
    public static int addSpam(Context context,
                              String spamType, String spamKey, int iCheckType) {
        SpamDataHeader mData;
        int ret = IS_VALID_SPAM;

        spamKey = spamKey.trim();
        
        if (spamKey.length() == 0) {
            return ADD_DENY_NO_INPUT;
        } else {
            // IS_VALID_SPAM means the key passed; any other value is an ADD_DENY_ code that is
            // handed back unchanged.
            ret = isValidSpamKeyForAdd(spamType, spamKey);
            
            if (ret != IS_VALID_SPAM) {
                return ret;
            } else {
                ret = isExistSpamKeyForAdd(context, spamType, spamKey, iCheckType);
                
                // Only these three codes stop the add. ADD_DENY from a failed query falls through
                // to the cap check.
                if ( (ret == ADD_DENY_ALREADY_EXIST) || (ret == ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM) || (ret == ADD_DENY_COVER_EXISTING_SPAM_NUM) ) {
                    return  ret;
                } else {
                    // This must run after the duplicate check, because when the table is full it
                    // deletes the oldest row, and a duplicate that is later rejected would
                    // otherwise cost a stored rule. Only ADD_DENY_FULL_SPAM_LIST stops the add
                    // here. The value returned becomes addSpam's result once the insert succeeds.
                    ret = isFullCheck(context, spamType);
                    
                    if (ret == ADD_DENY_FULL_SPAM_LIST)
                        return ret;
                    else {
                        mData = new SpamDataHeader();
                        mData.setSpamKey(spamKey);

                        // The check type is written only for number keys, and only when it is
                        // positive; text rows never carry one.
                        if( (spamType.equalsIgnoreCase(SPAM_TYPE_NUM)) && (iCheckType > 0) ) {
                            mData.setSpamCheckType(iCheckType);
                        }

                        ContentValues values = SpamDataHeader.makeContentValue(mData);

                        Uri insertUri = null;
                        insertUri = SqliteWrapper.insert(context, context.getContentResolver(), 
                                returnUri(spamType), values);

                        // A null URI means the provider did not insert the row.
                        if (insertUri == null) {
                            return ADD_DENY;
                        }

                        // On SKT builds, a successful save also turns on the spam-message block
                        // setting if it is off.
                        if (FeatureConfig.isSKTVendor()) {
                            if (!SettingEnvPersister.getSpamMsgBlock())
                                SettingEnvPersister.setSpamMsgBlock(true);
                        }
                    }
                }
            }
        }

        return ret;
    }
    
    /**
     * Records the no-callback rule as a flag in SettingEnvPersister instead of a table row. A
     * second call returns ADD_DENY_ALREADY_EXIST and changes nothing.
     */
    public static int addNoCallbackNum(Context context) {
        if (SettingEnvPersister.getSpamNoCallbackNumBlock()) {
            return ADD_DENY_ALREADY_EXIST;
        } else {
            SettingEnvPersister.setSpamNoCallbackNumBlock(true);
        }

        return ADD_ALLOW;
    }

    /**
     * Inserts the CALL_REJECT_NUM marker into the number table without addSpam's length and
     * character validation, which the marker's letters would fail.
     */
    public static int addCallRejectNum(Context context) {
        int ret = 0;
        // The duplicate scan uses check type 1. Only an exact duplicate stops the add here;
        // overlap codes fall through to the cap check.
        ret = isExistSpamKeyForAdd(context, SPAM_TYPE_NUM, CALL_REJECT_NUM);
        
        if (ret == ADD_DENY_ALREADY_EXIST) {
            return  ret;
        } else {
            // This may evict the oldest number rule to make room, and its result is returned after
            // a successful insert. No check type is set on the marker row.
            ret = isFullCheck(context, SPAM_TYPE_NUM);
            
            if (ret == ADD_DENY_FULL_SPAM_LIST)
                return ret;
            else {
                SpamDataHeader mData = new SpamDataHeader();
                mData.setSpamKey(CALL_REJECT_NUM);

                ContentValues values = SpamDataHeader.makeContentValue(mData);

                Uri insertUri = null;
                insertUri = SqliteWrapper.insert(context, context.getContentResolver(), 
                        returnUri(SPAM_TYPE_NUM), values);

                if (insertUri == null) {
                    return ADD_DENY;
                }
            }
        }

        return ret;
    }

    /*
     * Update
     */
    public static int updateSpam(Context context,
            String spamType, long id, String spamNewKey) {
        // Delegates with check type 1.
        return updateSpam(context, spamType, id, spamNewKey, 1);
    }

    /**
     * Follows addSpam's order but skips the row-cap step, because an edit rewrites an existing row
     * instead of adding one. After a successful update, the result of the overlap scan is
     * returned.
     */
    public static int updateSpam(Context context,
                                 String spamType, long id, String spamNewKey, int iCheckType) {
        SpamDataHeader mData;
        int ret = IS_VALID_SPAM;

        spamNewKey = spamNewKey.trim();
        if (spamNewKey.length() == 0) {
            return EDIT_DENY_NO_INPUT;
        } else {
            ret = isValidSpamKeyForEdit(spamType, spamNewKey);
            
            if (ret != IS_VALID_SPAM) {
                return ret;
            } else {
                // Passing id keeps the edited row from being compared with itself. Without it,
                // saving an unchanged key would report EDIT_DENY_ALREADY_EXIST.
                ret = isExistSpamKeyForEdit(context, spamType, spamNewKey, id, iCheckType);
                
                if (ret == EDIT_DENY_ALREADY_EXIST || ret == EDIT_DENY_INCLUDED_IN_EXISTING_SPAM_NUM || ret == EDIT_DENY_COVER_EXISTING_SPAM_NUM) {
                    return  ret;
                } else {
                    mData = new SpamDataHeader();
                    mData.setSpamKey(spamNewKey);

                    // Unlike addSpam, a number edit always writes the check type, even when it is
                    // zero or negative.
                    if(spamType.equalsIgnoreCase(SPAM_TYPE_NUM)) {
                        mData.setSpamCheckType(iCheckType);
                    }

                    ContentValues values = SpamDataHeader.makeContentValue(mData);

                    int retValue = 0;

                    Uri updateUri = ContentUris.withAppendedId(returnUri(spamType), id);

                    // Updates the single row addressed by id. Zero affected rows, for example when
                    // the id was already deleted, yields EDIT_DENY.
                    retValue = SqliteWrapper.update(context, context.getContentResolver(), 
                            updateUri, values, null, null);

                    if (retValue <= 0) {
                        return EDIT_DENY;
                    }

                    if (FeatureConfig.isSKTVendor()) {
                        if (!SettingEnvPersister.getSpamMsgBlock())
                            SettingEnvPersister.setSpamMsgBlock(true);
                    }
                }
            }
        }

        return ret;
    }
    
    
    /*
     * Search
     */
    public static boolean isSpamMessage(Context context, 
            String spamDataKey, String cbNumber) {
        // Null inputs are never spam. Otherwise the method returns true at the first match: the
        // no-callback setting with an empty cbNumber, then each number rule against cbNumber, then
        // each text rule as a case-insensitive substring of spamDataKey.
        if (spamDataKey == null || cbNumber == null)
            return false;

        if (SettingEnvPersister.getSpamNoCallbackNumBlock() && (cbNumber.length() == 0)) {
        	return true;
        }

        // Number rules are scanned in provider order. A null cursor returns false before any text
        // rule is consulted.
        Cursor mCursor = SqliteWrapper.query(context, context.getContentResolver(), 
                returnUri(SPAM_TYPE_NUM), 
                new String[]{
                        "spam_key", "spam_check_type"
                }, null, null, null);

        if (mCursor == null) {
            return false;
        } else if (mCursor.getCount() == 0) {

        } else {
            while (mCursor.moveToNext()) {
                SpamDataHeader mData = new SpamDataHeader(mCursor);

                if(mData.getSpamKey() != null) {
                    // The no-callback marker row matches only an empty callback number, the same
                    // condition as the setting checked above.
                    if (mData.getSpamKey().equalsIgnoreCase(SpamManagePersister.NO_CALLBACK_NUM)) {
                        if(cbNumber.length() == 0) {
                            mCursor.close();
                            
                            return true;
                        }
                    } else {
                        boolean bReturnValue =  false;
                        // For example, key "070" with the start type matches "0701234567", and
                        // with the end type it matches "1234070". A row whose check type is none
                        // of these four never matches.
                        switch (mData.getSpamCheckType()) {
                        case SpamField.CHECK_TYPE_START :
                            bReturnValue = cbNumber.startsWith(mData.getSpamKey());
                            break;

                        case SpamField.CHECK_TYPE_END :
                            bReturnValue = cbNumber.endsWith(mData.getSpamKey());
                            break;

                        case SpamField.CHECK_TYPE_CONTAIN :
                            bReturnValue = cbNumber.contains(mData.getSpamKey());
                            break;

                        case SpamField.CHECK_TYPE_EQUAL :
                            bReturnValue = cbNumber.equalsIgnoreCase(mData.getSpamKey());
                            break;
                        }

                        if (bReturnValue) {
                            mCursor.close();

                            return true;
                        }
                    }

                }
            }
        }

        // The number cursor is closed before the text table is queried.
        mCursor.close();

        // then, check for spam text
        mCursor = SqliteWrapper.query(context, context.getContentResolver(), 
                returnUri(SPAM_TYPE_TEXT),
                new String[]{"spam_key"
                },
                null, null, null);

        if (mCursor == null) {
            return false;
        } else if (mCursor.getCount() == 0) {

        } else {
            while (mCursor.moveToNext()) {
                SpamDataHeader mData = new SpamDataHeader(mCursor);

                if (mData.getSpamKey() != null) {
                    // For example, rule "Loan" matches a body containing "cheap LOAN today".
                    if (spamDataKey.toLowerCase().contains(mData.getSpamKey().toLowerCase())) {
                        mCursor.close();

                        return true;
                    }
                }
            }
        }
        
        mCursor.close();
        
        return false;
    }
    
    /**
     * Delegates with check type 1, the value addCallRejectNum relies on.
     */
    public static int isExistSpamKeyForAdd(Context context,
            String spamType, String spamKey) {
        return isExistSpamKeyForAdd(context, spamType, spamKey, 1);
    }
    
    /**
     * Scans every stored rule of the type and returns at the first conflict. A null cursor gives
     * ADD_DENY, and no conflict gives ADD_ALLOW.
     */
    public static int isExistSpamKeyForAdd(Context context,
            String spamType, String spamKey, int iCheckType) {
        Cursor mCursor = SpamManagePersister.getSpamAllList(context, spamType);
        
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                SpamDataHeader mData = new SpamDataHeader(mCursor);
                
                if (mData.getSpamKey() != null) {
                    if (spamType.equalsIgnoreCase(SPAM_TYPE_NUM)) {
                        // The same key with the same check type is an exact duplicate. The same
                        // key with a different type is still tested for overlap below.
                        if (spamKey.equalsIgnoreCase(mData.getSpamKey()) && (iCheckType == mData.getSpamCheckType())) {
                            mCursor.close();

                            return ADD_DENY_ALREADY_EXIST;
                        } else {

                            // The Cmp strings are regexes, while the Rgx strings are only used as
                            // input text, so each test asks whether one rule's written-out shape
                            // fits the other's pattern. For example, new "010" start against
                            // stored "0101" start: "^(010).*" matches the text "0101[0-9*#+]*", so
                            // ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM is returned.
                            String newCmpData =  convertNumIntoRgxCmpStr(spamKey, iCheckType);
                            String oldCmpData =  convertNumIntoRgxCmpStr(mData.getSpamKey(), mData.getSpamCheckType());

                            String newRgxData =  convertNumIntoRegex(spamKey, iCheckType);
                            String oldRgxData =  convertNumIntoRegex(mData.getSpamKey(), mData.getSpamCheckType());

                            if( (Pattern.matches( newCmpData, oldRgxData )) ) {
                                mCursor.close();
                                return ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM;
                            } else if( (Pattern.matches( oldCmpData, newRgxData )) ) {
                                mCursor.close();
                                return ADD_DENY_COVER_EXISTING_SPAM_NUM;
                            }
                        }
                    } else {
                        // Text keys conflict when the new key contains a stored key, ignoring
                        // case. A stored "loan" blocks "cheap loan", while "loa" is accepted next
                        // to a stored "loan".
                        if (spamKey.toLowerCase().contains(mData.getSpamKey().toLowerCase())) {
                            mCursor.close();
                            return ADD_DENY_ALREADY_EXIST;
                        }
                    }
                }
            }
            mCursor.close();
        } else {            
            return ADD_DENY;
        }
        
        return ADD_ALLOW;
    }
    
    /**
     * Delegates with check type 1.
     */
    private static int isExistSpamKeyForEdit(Context context,
                                             String spamType, String spamKey, long id) {
        return isExistSpamKeyForEdit(context, spamType, spamKey, id, 1);
    }

    /**
     * Runs the same scan as isExistSpamKeyForAdd but returns EDIT_ codes. It skips the row whose
     * _id equals id, and also rows that lack an _id or a key.
     */
    private static int isExistSpamKeyForEdit(Context context,
            String spamType, String spamKey, long id, int iCheckType) {
            
        Cursor mCursor = SpamManagePersister.getSpamAllList(context, spamType);
        
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                SpamDataHeader mData = new SpamDataHeader(mCursor);
                
    			if (mData.getId() != null && mData.getSpamKey() != null) {
    				if (id != mData.getId()) {
    					if (spamType.equalsIgnoreCase(SPAM_TYPE_NUM)) {
    						if (spamKey.equalsIgnoreCase(mData.getSpamKey()) && (iCheckType == mData.getSpamCheckType())) {
    							mCursor.close();
    							return EDIT_DENY_ALREADY_EXIST;
    						} else {
    							String newCmpData =  convertNumIntoRgxCmpStr(spamKey, iCheckType);
    							String oldCmpData =  convertNumIntoRgxCmpStr(mData.getSpamKey(), mData.getSpamCheckType());

    							String newRgxData =  convertNumIntoRegex(spamKey, iCheckType);
    							String oldRgxData =  convertNumIntoRegex(mData.getSpamKey(), mData.getSpamCheckType());

    							if( (Pattern.matches( newCmpData, oldRgxData )) ) {
    								mCursor.close();
    								return EDIT_DENY_INCLUDED_IN_EXISTING_SPAM_NUM;
    							} else if( (Pattern.matches( oldCmpData, newRgxData )) ) {
    								mCursor.close();
    								return EDIT_DENY_COVER_EXISTING_SPAM_NUM;
    							}
    						}
    					} else {
    						if (spamKey.toLowerCase().contains(mData.getSpamKey().toLowerCase())) {
    							mCursor.close();
    							return EDIT_DENY_ALREADY_EXIST;
    						}
                  	    }
    				}
    			}
        	}
    	mCursor.close();
    	} else {
    		return EDIT_DENY;
    	}
        
        return EDIT_ALLOW;
    }

    // check type: 2 starts with, 3 ends with, 4 contains
    private static String convertNumIntoRegex (String spamKey, int iCheckType) {
        // Builds the text form of a rule that the other rule's compare pattern is matched against:
        // the key plus [0-9*#+]* on each open side. For example, "010" with the end type gives
        // "[0-9*#+]*010"; the equal type and unknown types leave the key as it is.
        String sReturnValue = spamKey;

        if ( SpamField.CHECK_TYPE_START == iCheckType ) {
            sReturnValue = sReturnValue + "[0-9*#+]*";
        } else if ( SpamField.CHECK_TYPE_END == iCheckType ) {
            sReturnValue = "[0-9*#+]*" + sReturnValue;
        } else if ( SpamField.CHECK_TYPE_CONTAIN == iCheckType ) {
            sReturnValue = "[0-9*#+]*" + sReturnValue + "[0-9*#+]*";
        }

        return sReturnValue;
    }

    /**
     * Builds the regex that is tested against another rule's convertNumIntoRegex text. For
     * example, "+82" with the start type gives "^(\+82).*", and with contain it gives ".*\+82.*".
     * Digits and '#' have no special meaning in a Java regex and stay unescaped.
     */
    private static String convertNumIntoRgxCmpStr (String spamKey, int iCheckType) {
        String sReturnValue = spamKey;

        // to compare '*', '+' as literal string in regex 
        sReturnValue = sReturnValue.replace("*","\\*").replace("+","\\+");

        if ( SpamField.CHECK_TYPE_START == iCheckType ) {
            sReturnValue = "^(" + sReturnValue + ")" + ".*";
        } else if ( SpamField.CHECK_TYPE_END == iCheckType ) {
            sReturnValue = ".*" + "(" + sReturnValue + ")$";
        } else if ( SpamField.CHECK_TYPE_CONTAIN == iCheckType ) {
            sReturnValue = ".*" + sReturnValue + ".*";
        }
        
        return sReturnValue;
    }

    /**
     * Returns ADD_ALLOW while the table holds fewer rows than getTotalCnt. At or above the cap it
     * deletes the row with the lowest _id and returns ADD_ALLOW_OLD_SPAM_DELETE, or
     * ADD_DENY_FULL_SPAM_LIST if that delete fails. For example, the 501st number add finds 500
     * rows, evicts one, and the insert brings the count back to 500. A failed query, a count
     * result without exactly one row, or a null count gives ADD_DENY.
     */
    private static int isFullCheck(Context context, 
            String spamType) {
        Cursor mCursor;
        Cursor sCursor;
        
        sCursor = SpamManagePersister.getCountOfSpamList(context, spamType);
        
        if (sCursor == null) {
            return ADD_DENY;
        } else if (sCursor.getCount() == 1) {
            sCursor.moveToFirst();
            DataHeader pData = new DataHeader(sCursor);
            
            if (pData.getCount() != null) {
                if (pData.getCount() >= SpamManagePersister.getTotalCnt(spamType)) {
                    sCursor.close();
                    // The LIMIT 1 appended to the ascending sort order asks the provider for only
                    // the lowest _id row.
                    mCursor = SqliteWrapper.query(context, context.getContentResolver(), 
                            returnUri(spamType), null, null, null, 
                            SORT_OF_ID_ASC + " LIMIT 1");
                    
                    if (mCursor == null) {
                        return ADD_DENY;
                    } else {
                        mCursor.moveToFirst();
                        
                        long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
                        if (SpamManagePersister.deleteSpam(context, 
                                spamType, id)) {
                            mCursor.close();
                            return ADD_ALLOW_OLD_SPAM_DELETE;
                        } else {
                            mCursor.close();
                            return ADD_DENY_FULL_SPAM_LIST;
                        }
                    }
                } else {
                    sCursor.close();
                    return ADD_ALLOW;
                }
            } else {
                sCursor.close();
                return ADD_DENY;
            }
        } else {
            sCursor.close();
            return ADD_DENY;
        }
    }
    
    /**
     * Looks for an exact NO_CALLBACK_NUM row in the number table. A failed query is reported as
     * true, the same as a found row.
     */
    public static boolean isExistNoCallbeck(Context context) {
        String whereClause = "spam_key = ?";
        String[] whereArgs = new String[]{
                SpamManagePersister.NO_CALLBACK_NUM
        };
        
        Cursor mCursor = SqliteWrapper.query(context, context.getContentResolver(), 
                returnUri(SpamManagePersister.SPAM_TYPE_NUM), 
                new String[]{
                    "spam_key"
                },
                whereClause, whereArgs, null);
        
        if (mCursor == null) {
            return true;
        } else if (mCursor.getCount() == 0){
            mCursor.close();
            return false;
        } else {
            mCursor.close();
            return true;
        }
    }
    
    /**
     * Looks for an exact CALL_REJECT_NUM row in the number table. As in isExistNoCallbeck, a null
     * cursor returns true.
     */
    public static boolean isExistCallRejectNum(Context context) {
        String whereClause = "spam_key = ?";
        String[] whereArgs = new String[]{
                SpamManagePersister.CALL_REJECT_NUM
        };
        
        Cursor mCursor = SqliteWrapper.query(context, context.getContentResolver(), 
                returnUri(SpamManagePersister.SPAM_TYPE_NUM), 
                new String[]{
                    "spam_key"
                },
                whereClause, whereArgs, null);
        
        if (mCursor == null) {
            return true;
        } else if (mCursor.getCount() == 0){
            mCursor.close();
            return false;
        } else {
            mCursor.close();
            return true;
        }
    }
    
    /*
     * Other
     */
    public static boolean isInternationalNumber(String spamKey) {
        // Returns true only for a non-empty key whose first character is '+'; null and empty keys
        // give false.
        if (spamKey == null || spamKey.length() == 0)
            return false;
        
        if (spamKey.charAt(0) == '+')
            return true;
        else
            return false;
    }
    
    
    /**
     * For number types the limit is 20, or 21 when the key starts with '+'; every other type gets
     * the text limit of 32. A number key must be non-empty, because charAt(0) would throw on an
     * empty one.
     */
    public static int returnMaxLengthOfSpamKey(String spamType, String spamKey) {
        if(spamType.equalsIgnoreCase(SPAM_TYPE_NUM)) {
            if (spamKey.charAt(0) == '+')
                return SPAM_NUM_MAX_LENGTH + 1;
            else
                return SPAM_NUM_MAX_LENGTH;
        } else
            return SPAM_TEXT_MAX_LENGTH;
    }

    /**
     * Returns one more than returnMaxLengthOfSpamKey for number keys, matching
     * LGT_SPAM_NUM_MAX_LENGTH: 21 without '+' and 22 with it.
     */
    public static int returnMaxLengthOfSpamKeyforLGU(String spamType, String spamKey) {
        if(spamType.equalsIgnoreCase(SPAM_TYPE_NUM)) {
            if (spamKey.charAt(0) == '+')
                return SPAM_NUM_MAX_LENGTH + 2;
            else
                return SPAM_NUM_MAX_LENGTH + 1;
        } else
            return SPAM_TEXT_MAX_LENGTH;
    }
    
    /**
     * Expects a trimmed, non-empty key, because charAt(0) is read; addSpam guarantees both.
     * Returns IS_VALID_SPAM or the first ADD_DENY_ code that applies.
     */
    private static int isValidSpamKeyForAdd(String spamType, String spamKey) {
        if (spamType.equalsIgnoreCase(SPAM_TYPE_NUM)) {
        	try {
        		int SPAM_NUM_MIN_LENGTH_TEMP = SPAM_NUM_MIN_LENGTH;
        		int SPAM_NUM_MAX_LENGTH_TEMP = SPAM_NUM_MAX_LENGTH;

        		if (FeatureConfig.isSKTVendor()) {
        			SPAM_NUM_MIN_LENGTH_TEMP = SPAM_NUM_MIN_LENGTH_SKT;
        		} else if (FeatureConfig.isLGVendor()) {
        			SPAM_NUM_MAX_LENGTH_TEMP = LGT_SPAM_NUM_MAX_LENGTH;
        		}

				// The '+' prefix does not count toward the bounds. For example, on a default build
				// "+8210" is 5 bytes against 5..21 and passes, while "123" is 3 bytes against
				// 4..20 and is too short.
				if (spamKey.charAt(0) == '+') {
                    if (spamKey.getBytes("euc-kr").length < (SPAM_NUM_MIN_LENGTH_TEMP + 1)) {
                        return ADD_DENY_TOO_SHORT_SPAM_LENGTH;
                    } else if (spamKey.getBytes("euc-kr").length > (SPAM_NUM_MAX_LENGTH_TEMP + 1)) {
                        return ADD_DENY_TOO_LONG_SPAM_LENGTH;
                    }
				} else {
                    if(spamKey.getBytes("euc-kr").length < SPAM_NUM_MIN_LENGTH_TEMP) {
                        return ADD_DENY_TOO_SHORT_SPAM_LENGTH;
                    } else if(spamKey.getBytes("euc-kr").length > SPAM_NUM_MAX_LENGTH_TEMP) {
                        return ADD_DENY_TOO_LONG_SPAM_LENGTH;
					}
				}
			} catch (UnsupportedEncodingException e1) {
				// If EUC-KR is unavailable, the length checks are skipped and validation continues
				// with the character scan.
				e1.printStackTrace();
			}

            // Every character must be a digit, '+', '*' or '#', so a '+' is accepted at any
            // position, not only the first.
            for (int i = 0; i < spamKey.length(); i++) {
                char mChar;
                mChar = spamKey.charAt(i);

                if (!isValidPhoneNumber(mChar))
                      return ADD_DENY_EXIST_CHAR_IN_SPAM_NUM;
            }
        } else {
			try {
            	if(spamKey.getBytes("euc-kr").length < SPAM_TEXT_MIN_LENGTH)
                    return ADD_DENY_TOO_SHORT_SPAM_LENGTH;
                else if(spamKey.getBytes("euc-kr").length > SPAM_TEXT_MAX_LENGTH)
                    return ADD_DENY_TOO_LONG_SPAM_LENGTH;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

            // A newline in a text key is reported with the same code that number keys use for
            // invalid characters.
            if(spamKey.contains("\n")) {
            	return ADD_DENY_EXIST_CHAR_IN_SPAM_NUM;
            }
        }

        return IS_VALID_SPAM;
    }
    
    /**
     * Applies the same rules as isValidSpamKeyForAdd but reports EDIT_ codes.
     */
    private static int isValidSpamKeyForEdit(String spamType, String spamKey) {            
        if (spamType.equalsIgnoreCase(SPAM_TYPE_NUM)) {
			try {
        		int SPAM_NUM_MIN_LENGTH_TEMP = SPAM_NUM_MIN_LENGTH;
        		int SPAM_NUM_MAX_LENGTH_TEMP = SPAM_NUM_MAX_LENGTH;

        		if (FeatureConfig.isSKTVendor()) {
        			SPAM_NUM_MIN_LENGTH_TEMP = SPAM_NUM_MIN_LENGTH_SKT;
        		} else if (FeatureConfig.isLGVendor()) {
        			SPAM_NUM_MAX_LENGTH_TEMP = LGT_SPAM_NUM_MAX_LENGTH;
        		}

				if (spamKey.charAt(0) == '+') {
                    if (spamKey.getBytes("euc-kr").length < (SPAM_NUM_MIN_LENGTH_TEMP + 1)) {
                        return EDIT_DENY_TOO_SHORT_SPAM_LENGTH;
                    } else if (spamKey.getBytes("euc-kr").length > (SPAM_NUM_MAX_LENGTH_TEMP + 1)) {
                        return EDIT_DENY_TOO_LONG_SPAM_LENGTH;
                    }
				} else {
                    if(spamKey.getBytes("euc-kr").length < SPAM_NUM_MIN_LENGTH_TEMP) {
                        return EDIT_DENY_TOO_SHORT_SPAM_LENGTH;
                    } else if(spamKey.getBytes("euc-kr").length > SPAM_NUM_MAX_LENGTH_TEMP) {
                        return EDIT_DENY_TOO_LONG_SPAM_LENGTH;
                    }
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
            
            for (int i = 0; i < spamKey.length(); i++) {
                char mChar;
                mChar = spamKey.charAt(i);

                if (!isValidPhoneNumber (mChar))
                      return EDIT_DENY_EXIST_CHAR_IN_SPAM_NUM;
            }
        } else {
			try {
            	if(spamKey.getBytes("euc-kr").length < SPAM_TEXT_MIN_LENGTH)
                    return EDIT_DENY_TOO_SHORT_SPAM_LENGTH;
                else if(spamKey.getBytes("euc-kr").length > SPAM_TEXT_MAX_LENGTH)
                    return EDIT_DENY_TOO_LONG_SPAM_LENGTH;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

            if(spamKey.contains("\n")) {
            	return EDIT_DENY_EXIST_CHAR_IN_SPAM_NUM;
            }
        }

        return IS_VALID_SPAM;
    }
    
    /**
     * Character.isDigit also accepts non-ASCII Unicode digits, such as full-width ones.
     */
    private static boolean isValidPhoneNumber(char mChar) {
        if (Character.isDigit(mChar) || mChar == '+' || mChar == '*' || mChar == '#')
            return true;
        else
            return false;
    }
 
    /**
     * Any spamType other than SPAM_TYPE_NUM, compared ignoring case, maps to the text table; a
     * null spamType throws.
     */
    public static Uri returnUri(String spamType) {
        if(spamType.equalsIgnoreCase(SPAM_TYPE_NUM)) {
            return SpamField.SpamNumTable.CONTENT_URI;
        } else 
            return SpamField.SpamTextTable.CONTENT_URI;
    }

    /**
     * Gives the row cap used by isFullCheck: 500 for numbers and 50 for any other type.
     */
    private static int getTotalCnt(String spamType) {
        if(spamType.equalsIgnoreCase(SPAM_TYPE_NUM)) {
            return SPAM_NUM_TOTAL_CNT;
        } else
            return SPAM_TEXT_TOTAL_CNT;
    }

    /**
     * Builds an intent with only an action and the message URI under "spam.uri". No component is
     * set, so the intent reaches whatever is registered for that action.
     */
    public static Intent makeSpamReportIntent(Uri uri) {
        Intent spamReportIntent = new Intent();
        spamReportIntent.setAction("public.almero.mms.action.REPORT_SPAM");
        spamReportIntent.putExtra("spam.uri", uri);
        return spamReportIntent;
    }
          
     /**
      * Returns true for exactly the six listed codes, and false for the length, character, input
      * and ADD_DENY codes.
      */
     public static boolean isValidMoveType(int addSpamResult) {
        if ((addSpamResult == ADD_ALLOW) || (addSpamResult == ADD_ALLOW_OLD_SPAM_DELETE)
                || (addSpamResult == ADD_DENY_ALREADY_EXIST) || (addSpamResult == ADD_DENY_FULL_SPAM_LIST)
                || (addSpamResult == ADD_DENY_COVER_EXISTING_SPAM_NUM) || (addSpamResult == ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks a string resource for a result code. Number and text types have separate messages, and
     * some codes depend on the vendor. A code without a case returns 0, so callers must treat 0 as
     * having no message.
     */
    public static int getResultStringUsingReturnValue(String strType, int iReturnValue) {
        int iStringId = 0;

        if( strType.equalsIgnoreCase(SPAM_TYPE_NUM) ) {
            switch(iReturnValue) {
                case SpamManagePersister.ADD_ALLOW:
                case SpamManagePersister.EDIT_ALLOW:
                    iStringId = R.string.str_register_spam_num;
                    break;

                case SpamManagePersister.ADD_DENY:
                    iStringId = R.string.str_fail_register_spam;
                    break;

                case SpamManagePersister.ADD_DENY_ALREADY_EXIST:
                    iStringId = R.string.str_already_exist_spam_num;
                    break;

                case SpamManagePersister.ADD_DENY_EXIST_CHAR_IN_SPAM_NUM:
                    iStringId = R.string.str_no_char_spam_num;
                    break;

                case SpamManagePersister.ADD_DENY_FULL_SPAM_LIST:
                    iStringId = R.string.str_full_spam_num;
                    break;

                case SpamManagePersister.ADD_DENY_NO_INPUT:
                    iStringId = R.string.str_input_spam_num;
                    break;

                case SpamManagePersister.ADD_DENY_TOO_LONG_SPAM_LENGTH:
                    // LG builds allow a longer number, so they get their own too-long message.
                    if(FeatureConfig.isLGVendor()){
                        iStringId = R.string.str_input_less_spam_num_lgu;
                    }else{
                        iStringId = R.string.str_input_less_spam_num;
                    }

                    break;

                case SpamManagePersister.ADD_DENY_TOO_SHORT_SPAM_LENGTH:
                    // SKT builds accept a 3-digit minimum, so they get their own too-short
                    // message.
                    if (FeatureConfig.isSKTVendor()) {
                        iStringId = R.string.str_input_more_spam_num_skt;
                    } else {
                        iStringId = R.string.str_input_more_spam_num;
                    }

                    break;

                case SpamManagePersister.ADD_ALLOW_OLD_SPAM_DELETE:
                    iStringId = R.string.str_exceed_spam_num_delete_old_spam;
                    break;

                case SpamManagePersister.EDIT_DENY_ALREADY_EXIST:
                    iStringId = R.string.str_already_exist_spam_num;
                    break;

                case SpamManagePersister.EDIT_DENY_EXIST_CHAR_IN_SPAM_NUM:
                    iStringId = R.string.str_no_char_spam_num;
                    break;

                case SpamManagePersister.EDIT_DENY_NO_INPUT:
                    iStringId = R.string.str_input_spam_num;
                    break;

                case SpamManagePersister.EDIT_DENY_TOO_LONG_SPAM_LENGTH:
                    if(FeatureConfig.isLGVendor()){
                        iStringId = R.string.str_input_less_spam_num_lgu;
                    }else{
                        iStringId = R.string.str_input_less_spam_num;
                    }
                    break;

                case SpamManagePersister.EDIT_DENY_TOO_SHORT_SPAM_LENGTH:
                    if (FeatureConfig.isSKTVendor()) {
                        iStringId = R.string.str_input_more_spam_num_skt;
                    } else {
                        iStringId = R.string.str_input_more_spam_num;
                    }

                    break;

                case SpamManagePersister.EDIT_DENY_COVER_EXISTING_SPAM_NUM:
                case SpamManagePersister.ADD_DENY_COVER_EXISTING_SPAM_NUM:
                    iStringId = R.string.str_cover_spam_num;
                    break;
            }
        } else {
            // The text branch has no overlap cases, so those codes and ADD_DENY return 0 here.
            switch(iReturnValue) {
                case SpamManagePersister.ADD_ALLOW:
                case SpamManagePersister.EDIT_ALLOW:
                    iStringId = R.string.str_register_spam_text;
                    break;

                case SpamManagePersister.ADD_DENY_ALREADY_EXIST:
                    iStringId = R.string.str_already_exist_spam_text;
                    break;

                case SpamManagePersister.ADD_DENY_EXIST_CHAR_IN_SPAM_NUM:
                    iStringId = R.string.str_no_char_spam_text;
                    break;

                case SpamManagePersister.ADD_DENY_FULL_SPAM_LIST:
                    iStringId = R.string.str_full_spam_text;
                    break;

                case SpamManagePersister.ADD_DENY_NO_INPUT:
                    iStringId = R.string.str_input_spam_text;
                    break;

                case SpamManagePersister.ADD_DENY_TOO_LONG_SPAM_LENGTH:
                    iStringId = R.string.str_input_less_spam_text;
                    break;

                case SpamManagePersister.ADD_DENY_TOO_SHORT_SPAM_LENGTH:
                    if (FeatureConfig.isSKTVendor()) {
                        iStringId = R.string.str_input_more_spam_text_skt;
                    } else {
                        iStringId = R.string.str_input_more_spam_text;
                    }

                    break;

                case SpamManagePersister.EDIT_DENY_ALREADY_EXIST:
                    iStringId = R.string.str_already_exist_spam_text;
                    break;

                case SpamManagePersister.EDIT_DENY_EXIST_CHAR_IN_SPAM_NUM:
                    iStringId = R.string.str_no_char_spam_text;
                    break;

                case SpamManagePersister.EDIT_DENY_NO_INPUT:
                    iStringId = R.string.str_input_spam_text;
                    break;

                case SpamManagePersister.EDIT_DENY_TOO_LONG_SPAM_LENGTH:
                    iStringId = R.string.str_input_less_spam_text;
                    break;

                case SpamManagePersister.EDIT_DENY_TOO_SHORT_SPAM_LENGTH:
                    if (FeatureConfig.isSKTVendor()) {
                        iStringId = R.string.str_input_more_spam_text_skt;
                    } else {
                        iStringId = R.string.str_input_more_spam_text;
                    }

                    break;
            }
        }

        return iStringId;
    }

}
