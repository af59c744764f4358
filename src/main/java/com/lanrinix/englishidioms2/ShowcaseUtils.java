/*
 * Shows a tip dialog once per id, keeping one boolean per id in a tips preferences file that is
 * separate from learner progress.
 */
package com.lanrinix.englishidioms2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/**
 * First-run tips: each tip id is shown once, as a dialog, and remembered in SharedPreferences.
 */
public class ShowcaseUtils {

    /**
     * The dialog needs no layout of target, so the screens may call this while they build their
     * views.
     */
    public static void show(Activity activity, View target, String title, String text, String id) {
        // The seen flag is written before the dialog appears, so a tip counts as shown even if the
        // screen closes before OK is tapped.
        SharedPreferences preferences = activity.getSharedPreferences("tips", Context.MODE_PRIVATE);
        if (preferences.getBoolean(id, false)) {
            return;
        }
        preferences.edit().putBoolean(id, true).apply();
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
