/*
 * Identifies the device's product family from system properties and offers numeric checks on it. A
 * static table maps upper-case model names to integer codes, where the tens and hundreds digits
 * give the family (e.g. 63x) and the last digit gives the variant. The code is resolved once, when
 * the class loads, through Init, and all the family and ordering checks read that single cached
 * number.
 */
package com.almero.app.mms.config;

import android.os.SystemProperties;
import android.text.TextUtils;

import com.almero.app.mms.util.Log;

import java.util.HashMap;

public class Product {
    private static final String TAG = "FeatureConfig";

    /**
     * Filled by the static block below, which appears before mModelNumber, so the table is
     * complete when Init runs during class loading.
     */
    private static HashMap<String, Integer> mModelMap = new HashMap<String, Integer>();

    public static final int UNKNOWN = -1;
    public static final int EF51Models = 510;
    public static final int EF51S = 511;
    public static final int EF51K = 512;
    public static final int EF51L = 513;
    public static final int EF52Models = 520;
    public static final int EF52S = 521;
    public static final int EF52K = 522;
    public static final int EF52L = 523;
    public static final int EF56Models = 560;
    public static final int EF56S = 561;
    public static final int EF59Models = 590;
    public static final int EF59S = 591;
    public static final int EF59K = 592;
    public static final int EF59L = 593;
    public static final int EF60Models = 600;
    public static final int EF60S = 601;
    public static final int EF61K = 602;
    public static final int EF62L = 603;
    public static final int EF63Models = 630;
    public static final int EF63S = 631;
    public static final int EF63K = 632;
    public static final int EF63L = 633;
    public static final int EF65Models  = 650;
    public static final int EF65S     	= 651;
    public static final int EF78Models	= 780;
    public static final int EF78S     	= 781;
    public static final int EF78K     	= 782;
    public static final int EF78L     	= 783;


    static {
        mModelMap.put("EF51S", EF51S);
        mModelMap.put("EF51K", EF51K);
        mModelMap.put("EF51L", EF51L);
        mModelMap.put("EF52S", EF52S);
        mModelMap.put("EF52K", EF52K);
        mModelMap.put("EF52L", EF52L);
        mModelMap.put("EF56S", EF56S);
        mModelMap.put("EF59S", EF59S);
        mModelMap.put("EF59K", EF59K);
        mModelMap.put("EF59L", EF59L);
        mModelMap.put("EF60S", EF60S);
        mModelMap.put("EF61K", EF61K);
        mModelMap.put("EF62L", EF62L);
        mModelMap.put("EF63S", EF63S);
        mModelMap.put("EF63K", EF63K);
        mModelMap.put("EF63L", EF63L);
        mModelMap.put("EF65S", EF65S);
        mModelMap.put("EF78S", EF78S);
        mModelMap.put("EF78K", EF78K);
        mModelMap.put("EF78L", EF78L);
    }

    private static String mModelName = null;
    /**
     * Runs Init during class loading; Init also assigns this field itself, and the returned value
     * is the same.
     */
    private static int mModelNumber = Init();

    public static int Init() {
        mModelNumber = UNKNOWN;
        // Prefers ro.product.sys_name and falls back to ro.product.device only when the first is
        // empty.
        mModelName = SystemProperties.get("ro.product.sys_name");
        if (TextUtils.isEmpty(mModelName)) {
            mModelName = SystemProperties.get("ro.product.device");
        }

        if (!TextUtils.isEmpty(mModelName)) {
            // Upper-casing lets a value such as "ef63s" match the "EF63S" key; names not in the
            // table leave the number at UNKNOWN.
            mModelName = mModelName.toUpperCase();
            Log.e(TAG, "ro.product.sys_name : " + mModelName);
            if (mModelMap.containsKey(mModelName)) {
                mModelNumber = mModelMap.get(mModelName);
            }
        }
        return mModelNumber;
    }

    public static boolean isEF51Models() {
        // Removing the last digit turns a variant into its family, e.g. EF59K 592 becomes 590. For
        // UNKNOWN, -1 % 10 is -1 in Java, so the result is 0, which matches no family.
        int models = (mModelNumber - (mModelNumber % 10));
        return EF51Models == models;
    }

    public static boolean isEF52Models() {
        int models = (mModelNumber - (mModelNumber % 10));
        return EF52Models == models;
    }

    public static boolean isEF56Models() {
        int models = (mModelNumber - (mModelNumber % 10));
        return EF56Models == models;
    }

    public static boolean isEF60Models() {
        int models = (mModelNumber - (mModelNumber % 10));
        return EF60Models == models;
    }

    public static boolean isEF63Models() {
        int models = (mModelNumber - (mModelNumber % 10));
        return EF63Models == models;
    }

    public static boolean isEF65Models() {
        int models = (mModelNumber - (mModelNumber % 10));
        return EF65Models == models;
    }

    public static boolean isAfterModel(int modelNumber) {
        // Compares raw codes, so families are ordered by their number, e.g. isAfterModel(EF56S) is
        // true for EF60S (601). UNKNOWN (-1) is after no listed model.
        return modelNumber <= mModelNumber;
    }

    public static boolean isBeforeModel(int modelNumber) {
        // Inclusive like isAfterModel, so the current model counts as both before and after
        // itself, and UNKNOWN is before every listed model.
        return modelNumber >= mModelNumber;
    }

}
