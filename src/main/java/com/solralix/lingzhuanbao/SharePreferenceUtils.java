/*
 * Wraps several private SharedPreferences files behind static getters and setters for address and
 * order versions, per-package timers and trial times, hidden system values, counters and
 * lucky-money values. Each file is opened in a static field initializer from
 * MoneyTreeApplication.app, so that field must already be set when this class is first touched.
 * Every setter writes through commit(), so the write has finished when the setter returns. Getters
 * fall back to 0 or an empty string when a key is absent, except the two lucky-money dates.
 */
package com.solralix.lingzhuanbao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Collection;
import java.util.HashMap;

public class SharePreferenceUtils {

    public static final String LAST_TIME = "lasttime";
    public static final String ADDRESS_VERSION = "address_version";
    public static final String ADDRESS_VERSION_NAME = "address_version_code";
    public static final String ORDER_MESSAGE = "order_message";
    public static final String ORDER_MESSAGE_KEY = "order_message_status";

    /**
     * The address and order files each hold one int; both getters return 0 until a setter has run.
     */
    public static SharedPreferences mAddressPreferences = MoneyTreeApplication.app
            .getSharedPreferences(ADDRESS_VERSION, Context.MODE_PRIVATE);
    public static SharedPreferences mOderPreferences = MoneyTreeApplication.app
            .getSharedPreferences(ORDER_MESSAGE, Context.MODE_PRIVATE);

    public static int getAddressVersion() {

        return mAddressPreferences.getInt(ADDRESS_VERSION_NAME, 0);
    }

    public static void setAddressVersion(int version) {

        SharedPreferences.Editor e = mAddressPreferences.edit();
        e.putInt(ADDRESS_VERSION_NAME, version);
        e.commit();
    }

    public static int getOrderMsgStatus() {

        return mOderPreferences.getInt(ORDER_MESSAGE_KEY, 0);
    }

    public static void setOrderMsgStatus(int status) {

        SharedPreferences.Editor e = mOderPreferences.edit();
        e.putInt(ORDER_MESSAGE_KEY, status);
        e.commit();
    }

    // //////////////////////////TimerPreferences ///////////////////

    public static final String TIMER_DATA = "timer_data";

    /**
     * Holds one int per package name, plus a long timestamp under LAST_TIME in the same file.
     */
    public final static SharedPreferences mTimerPreferences = MoneyTreeApplication.app
            .getSharedPreferences(TIMER_DATA, Context.MODE_PRIVATE);

    /**
     * Trial times per package live in their own file, which clearSharePreferences also empties.
     */
    public final static SharedPreferences taskTrialTimeSharedPreferences = MoneyTreeApplication.app
            .getSharedPreferences("TRIAL_TIME", Context.MODE_PRIVATE);


    public static void setTimerStatus(String pkgName, int time) {

        SharedPreferences.Editor e = mTimerPreferences.edit();
        e.putInt(pkgName, time);
        e.commit();
    }

    public static int getTimerByPkg(String pkgName) {

        return mTimerPreferences.getInt(pkgName, 0);
    }

    // True when no timer entry holds a value in the running range
    public static boolean isTimerNull() {

        // LAST_TIME is removed before the loop because it is stored as a long; left in, unboxing
        // it as an Integer would throw ClassCastException.
        HashMap<String, Integer> val = (HashMap<String, Integer>) mTimerPreferences
                .getAll();
        val.remove(LAST_TIME);
        Collection<Integer> value = val.values();
        for (int i : value) {
            // Only values from 1 to 999999 count as set. For example {a:0, b:1000000} returns
            // true, {a:5} returns false, and an empty file returns true.
            if (i < 1000000 && i > 0)
                return false;
        }

        return true;
    }

    public static void clearSharePreferences() {
        // LAST_TIME is read before the clear and written back afterwards, so the timestamp
        // survives while every package timer is dropped.
        long time = mTimerPreferences.getLong(LAST_TIME, 0);
        mTimerPreferences.edit().clear().commit();
        mTimerPreferences.edit().putLong(LAST_TIME, time).commit();
        taskTrialTimeSharedPreferences.edit().clear().commit();


    }

    public static void setSunsLastTime(long lasttime) {

        SharedPreferences.Editor e = mTimerPreferences.edit();
        e.putLong(LAST_TIME, lasttime);
        e.commit();

    }

    public static long getSunsLastTime() {

        return mTimerPreferences.getLong(LAST_TIME, 0);

    }

    public static final String SYSTEM_HIDE_DATA = "system_hide_data";

    public final static SharedPreferences mSystemHideData = MoneyTreeApplication.app
            .getSharedPreferences(SYSTEM_HIDE_DATA, Context.MODE_PRIVATE);

    public static void setSystemHideData(String systemKey, String systemHideData) {

        SharedPreferences.Editor e = mSystemHideData.edit();
        e.putString(systemKey, systemHideData);
        e.commit();
    }

    public static String getSystemHideData(String systemKey) {

        return mSystemHideData.getString(systemKey, "");
    }

    public final static String USER_START_APP_COUNT = "start_count";
    public final static SharedPreferences mStartAppCountPer = MoneyTreeApplication.app
            .getSharedPreferences(USER_START_APP_COUNT, Context.MODE_PRIVATE);

    /**
     * The startKey argument is not used; the count is always stored under USER_START_APP_COUNT,
     * the key the getter reads.
     */
    public static void setStartAppCount(String startKey, int startCount) {

        SharedPreferences.Editor e = mStartAppCountPer.edit();
        e.putInt(USER_START_APP_COUNT, startCount);
        e.commit();
    }

    public static int getStartAppCount() {

        return mStartAppCountPer.getInt(USER_START_APP_COUNT, 0);
    }

    public final static String USER_SKIP_COUNT = "skip_count";
    public final static SharedPreferences mUserSkipCountPer = MoneyTreeApplication.app
            .getSharedPreferences(USER_SKIP_COUNT, Context.MODE_PRIVATE);

    /**
     * The value goes under the caller's key, but getUserSkipCount reads only "skip_count", so the
     * getter sees it only when skipCountKey equals that string.
     */
    public static void setUserSkipCount(String skipCountKey, int skipCount) {

        SharedPreferences.Editor e = mUserSkipCountPer.edit();
        e.putInt(skipCountKey, skipCount);
        e.commit();
    }

    public static int getUserSkipCount() {

        return mUserSkipCountPer.getInt(USER_SKIP_COUNT, 0);
    }

    public final static String USER_IS_PERFERENCE_INFO = "is_perference";
    public final static SharedPreferences mUserIsPerference = MoneyTreeApplication.app
            .getSharedPreferences(USER_IS_PERFERENCE_INFO,
                    Context.MODE_PRIVATE);

    /**
     * As with the skip count, getUserIsPerference reads only "is_perference", so values saved
     * under other keys are visible only through the preferences object itself.
     */
    public static void setUserIsPerferenceInfo(String isPerKey, int isPerValue) {

        SharedPreferences.Editor e = mUserIsPerference.edit();
        e.putInt(isPerKey, isPerValue);
        e.commit();
    }

    public static int getUserIsPerference() {

        return mUserIsPerference.getInt(USER_IS_PERFERENCE_INFO, 0);
    }



    public static void setTaskTrialTime(String packageName, int time) {

        SharedPreferences.Editor e = taskTrialTimeSharedPreferences.edit();
        e.putInt(packageName, time);
        e.commit();
    }

    public static int getTaskTrialTime(String packageName) {

        return taskTrialTimeSharedPreferences.getInt(packageName, 0);
    }


    /**
     * The lucky-money values share the "is_perference" file, each under its own fixed key.
     */
    public static void setLuckMoneyPrice(float price) {

        Editor editor = mUserIsPerference.edit();
        editor.putFloat("luckmoney_price", price);
        editor.commit();
    }

    public static float getLuckMoneyPrice() {

        return mUserIsPerference.getFloat("luckmoney_price", 0);
    }

    public static void setLuckMoneyNextTime(int time) {

        Editor editor = mUserIsPerference.edit();
        editor.putInt("luckmoney_nexttime", time);
        editor.commit();
    }

    public static int getLuckMoneyNextTime() {

        return mUserIsPerference.getInt("luckmoney_nexttime", 0);
    }

    public static void setLuckMoneyNextDate(long time) {

        Editor editor = mUserIsPerference.edit();
        editor.putLong("luckmoney_nextdate", time);
        editor.commit();
    }

    public static long getLuckMoneyNextDate() {

        // With no stored value this returns the current time, so an unset next date reads as
        // "now".
        return mUserIsPerference.getLong("luckmoney_nextdate", System.currentTimeMillis());
    }

    public static void setLuckMoneyLastDate(long time) {

        Editor editor = mUserIsPerference.edit();
        editor.putLong("luckmoney_lastdate", time);
        editor.commit();
    }

    public static long getLuckMoneyLastDate() {

        // An unset last date also reads as the current time instead of 0.
        return mUserIsPerference.getLong("luckmoney_lastdate", System.currentTimeMillis());
    }


}
