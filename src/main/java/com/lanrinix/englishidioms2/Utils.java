/*
 * Static helpers shared by the screens. Level, per-lesson scores, daily counts, coins and the ads
 * flag all live in one private progress preferences file, and each update is a get followed by an
 * apply. Navigation maps a 1-based lesson position to an activity class name from
 * R.array.lesson_activities, and both the launcher and the study tests go through it. The
 * analytics helpers wrap two Firebase standard events.
 */
package com.lanrinix.englishidioms2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Learner progress and coins kept in the app's SharedPreferences, lesson navigation, analytics
 * and small helpers for the study screens.
 */
public class Utils {

    /**
     * Every progress key lives in this one file; the tests read it directly by this name.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("progress", Context.MODE_PRIVATE);
    }

    /**
     * Returns false when there is no active network at all, and also when one exists but is not
     * connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void noInternetToast(Context context) {
        Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ads stay on unless the ads flag has been written as false.
     */
    public static boolean isAdsOn(Context context) {
        return getPreferences(context).getBoolean("ads", true);
    }

    /**
     * The furthest unlocked lesson, 1-based.
     */
    public static int getLevel(Context context) {
        return getPreferences(context).getInt("level", 1);
    }

    /**
     * Adds one to the stored level, starting from 1 when nothing is stored, so the first call
     * stores 2.
     */
    public static void updateLevel(Context context) {
        getPreferences(context).edit().putInt("level", getLevel(context) + 1).apply();
    }

    /**
     * One key per lesson, e.g. score_8 for lesson 8; a later call overwrites the earlier score.
     */
    public static void setScore(Context context, int pos, int score) {
        getPreferences(context).edit().putInt("score_" + pos, score).apply();
    }

    /**
     * Counts one more right answer for today.
     */
    public static void updateTodayProgress(Context context) {
        // The key is progress_ plus today's local date in year-month-day form with US digits, so
        // each new day counts again from 0.
        String key = "progress_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        getPreferences(context).edit().putInt(key, getPreferences(context).getInt(key, 0) + 1).apply();
    }

    /**
     * Coins and skips are the same counter; it is 0 when nothing is stored.
     */
    public static int getSkipsCount(Context context) {
        return getPreferences(context).getInt("skips", 0);
    }

    /**
     * A positive delta adds reward coins and a negative one spends them: from 2, deltas -1 and -1
     * give 1 and then 0.
     */
    public static void updateSkipsCount(Context context, int delta) {
        getPreferences(context).edit().putInt("skips", getSkipsCount(context) + delta).apply();
    }

    /**
     * Any count above zero allows a skip.
     */
    public static boolean isSkipAvailable(Context context) {
        return getSkipsCount(context) > 0;
    }

    public static void logSpend(FirebaseAnalytics analytics, String currency, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, currency);
        // value must parse as a number, e.g. "1" logs 1.0; otherwise parseDouble throws
        // NumberFormatException before any event is logged.
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(value));
        analytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
    }

    public static void logSelect(FirebaseAnalytics analytics, String contentType, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * The study screen of lesson pos, as R.array.lesson_activities names it; the caller adds the
     * "pos" extra. Every caller passes false for the flag, which changes nothing here.
     */
    public static Intent getActivityToStart(Context context, int pos, boolean flag) {
        // pos is 1-based, so pos 1 reads item 0; the item is taken as a class name within this
        // app's package.
        String activity = context.getResources().getStringArray(R.array.lesson_activities)[pos - 1];
        return new Intent().setClassName(context, activity);
    }

    /**
     * The recognizer's text made ready to compare with the right answer.
     */
    public static String getSpeechRecognitionResult(Context context, String text) {
        // Only leading and trailing whitespace is removed, so " A " becomes "A".
        return text.trim();
    }

    /**
     * A copy of array with its items from index from on in random order.
     */
    public static String[] shuffle(String[] array, int from) {
        String[] result = array.clone();
        // subList is a view backed by the clone, so shuffling it reorders result in place. Items
        // before from keep their places and the caller's array is untouched; with from 1, index 0
        // keeps the right answer first.
        Collections.shuffle(Arrays.asList(result).subList(from, result.length));
        return result;
    }
}
