package com.almero.app.mms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.almero.app.mms.config.FeatureConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The spam rules as the receivers and the spam editor use them, over the app's own spam.db
 * (SpamProvider): number rules by check type, text phrases, the overlap and length checks on
 * adding, the full list dropping its oldest entry, and the no-callback-number block.
 */
@RunWith(RobolectricTestRunner.class)
public class SpamManagePersisterTest {
    private static final String NUM = SpamManagePersister.SPAM_TYPE_NUM;
    private static final String TEXT = SpamManagePersister.SPAM_TYPE_TEXT;
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // SettingEnvPersister keeps its preferences across the tests of one run.
        SettingEnvPersister.setSpamNoCallbackNumBlock(false);
    }

    /** The settings outlive the test (SettingEnvPersister is static): back to their defaults. */
    @After
    public void tearDown() {
        SettingEnvPersister.setSpamMsgBlock(true);
        SettingEnvPersister.setSpamNoCallbackNumBlock(false);
    }

    @Test
    public void numberRulesMatchByCheckType() {
        assertEquals(SpamManagePersister.ADD_ALLOW, add("01011112222", 1));
        assertEquals(SpamManagePersister.ADD_ALLOW, add("0707", 2));
        assertEquals(SpamManagePersister.ADD_ALLOW, add("9999", 3));
        assertEquals(SpamManagePersister.ADD_ALLOW, add("5555", 4));

        assertTrue(isSpam("hello", "01011112222"));
        assertFalse(isSpam("hello", "010111122223"));      // equal: no longer number
        assertTrue(isSpam("hello", "07071234567"));
        assertFalse(isSpam("hello", "02070712345"));       // starts with: not in the middle
        assertTrue(isSpam("hello", "0212349999"));
        assertFalse(isSpam("hello", "0299991234"));        // ends with: not at the front
        assertTrue(isSpam("hello", "0215555123"));
        assertFalse(isSpam("hello", "0215551234"));
    }

    @Test
    public void textRuleMatchesPhraseIgnoringCase() {
        assertEquals(SpamManagePersister.ADD_ALLOW,
                SpamManagePersister.addSpam(mContext, TEXT, "Loan"));
        assertTrue(isSpam("Cheap LOAN today", "0101"));
        assertFalse(isSpam("Lunch at noon?", "0101"));
    }

    @Test
    public void addRefusesCoveredRulesAndOffersToReplaceCoveredOnes() {
        assertEquals(SpamManagePersister.ADD_ALLOW, add("0101", 2));
        assertEquals(SpamManagePersister.ADD_DENY_ALREADY_EXIST, add("0101", 2));
        // "0101234..." is already caught by "0101...".
        assertEquals(SpamManagePersister.ADD_DENY_COVER_EXISTING_SPAM_NUM, add("0101234", 2));
        assertEquals(SpamManagePersister.ADD_ALLOW, add("0212345678", 1));
        // "...5678" would catch the stored 0212345678: the editor asks, deletes it and adds again.
        assertEquals(SpamManagePersister.ADD_DENY_INCLUDED_IN_EXISTING_SPAM_NUM, add("5678", 3));
        assertTrue(SpamManagePersister.deleteDuplicatedSpam(mContext, NUM, "5678", 3));
        assertEquals(SpamManagePersister.ADD_ALLOW, add("5678", 3));
        assertEquals(2, count(NUM));

        assertEquals(SpamManagePersister.ADD_ALLOW,
                SpamManagePersister.addSpam(mContext, TEXT, "gift"));
        assertEquals(SpamManagePersister.ADD_DENY_ALREADY_EXIST,
                SpamManagePersister.addSpam(mContext, TEXT, "free gift"));
    }

    @Test
    public void addChecksNumberLengthAndCharacters() {
        assertEquals(SpamManagePersister.ADD_DENY_NO_INPUT, add("   ", 1));
        assertEquals(SpamManagePersister.ADD_DENY_TOO_SHORT_SPAM_LENGTH, add("123", 1));
        assertEquals(SpamManagePersister.ADD_DENY_TOO_LONG_SPAM_LENGTH,
                add("012345678901234567890", 1));
        // A leading '+' is given one more place.
        assertEquals(SpamManagePersister.ADD_ALLOW, add("+01234567890123456789", 1));
        assertEquals(SpamManagePersister.ADD_DENY_EXIST_CHAR_IN_SPAM_NUM, add("010-1234", 1));
        assertEquals(1, count(NUM));
    }

    @Test
    public void fullListDropsItsOldestEntry() {
        for (int i = 0; i < SpamManagePersister.SPAM_TEXT_TOTAL_CNT; i++) {
            assertEquals(SpamManagePersister.ADD_ALLOW,
                    SpamManagePersister.addSpam(mContext, TEXT, String.format("word%03d", i)));
        }
        assertEquals(SpamManagePersister.ADD_ALLOW_OLD_SPAM_DELETE,
                SpamManagePersister.addSpam(mContext, TEXT, "newest"));
        assertEquals(SpamManagePersister.SPAM_TEXT_TOTAL_CNT, count(TEXT));
        assertFalse(isSpam("word000", "0101"));
        assertTrue(isSpam("word001 newest", "0101"));
    }

    @Test
    public void noCallbackNumberBlockCatchesEmptySender() {
        assertFalse(isSpam("hello", ""));
        assertEquals(SpamManagePersister.ADD_ALLOW, SpamManagePersister.addNoCallbackNum(mContext));
        assertEquals(SpamManagePersister.ADD_DENY_ALREADY_EXIST,
                SpamManagePersister.addNoCallbackNum(mContext));
        assertTrue(isSpam("hello", ""));
        assertFalse(isSpam("hello", "01012345678"));
    }

    @Test
    public void sktAcceptsThreeDigitsAndAddingTurnsSpamBlockOn() {
        assertEquals(SpamManagePersister.ADD_DENY_TOO_SHORT_SPAM_LENGTH, add("114", 1));
        becomeSkt(mContext);
        SettingEnvPersister.setSpamMsgBlock(false);
        assertEquals(SpamManagePersister.ADD_ALLOW, add("114", 1));
        assertTrue(SettingEnvPersister.getSpamMsgBlock());
    }

    /** An SKT model (name ending in S) with its card, read again as the app does at start. */
    static void becomeSkt(Context context) {
        ShadowSystemProperties.override("ro.product.model", "IM-A890S");
        FeatureConfig.init(context);
        assertTrue(FeatureConfig.isSKTVendor());
    }

    private int add(String key, int checkType) {
        return SpamManagePersister.addSpam(mContext, NUM, key, checkType);
    }

    private boolean isSpam(String body, String number) {
        return SpamManagePersister.isSpamMessage(mContext, body, number);
    }

    private int count(String type) {
        Cursor c = SpamManagePersister.getSpamAllList(mContext, type);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
