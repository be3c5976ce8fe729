/*
 * Counts app launches in the "apprater" preferences and, once enough launches and enough time have
 * passed, shows a non-cancelable dialog asking the user to rate the app. showRateDialogIfNeeded
 * updates the counters through one SharedPreferences.Editor and hands that editor to
 * showRateDialog, whose buttons later write through it again. "Rate now" sets dontshowagain to
 * stop every future prompt, while "Remind later" zeroes both counters so the wait starts over.
 */
package com.zennerix.musiclight;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class RateDialog {
    public RateDialog()
    {

    }
    public static void showRateDialogIfNeeded(final Context context)
    {
        final int LAUNCHES_UNTIL_PROMPT = 7;
        final long DAYS_UNTIL_PROMPT = 1;

        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        // Once dontshowagain is true, nothing is read or written here, so the counters stay
        // frozen.
        if (!prefs.getBoolean("dontshowagain", false) ) {

            SharedPreferences.Editor editor = prefs.edit();

            // Increment launch counter
            long launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);

            // Get date of first launch
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            // 0 marks a first launch not yet recorded, so this call stores the current time; a
            // reset to 0 by "Remind later" restarts the clock the same way.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // Wait at least n days before opening
            if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                // Both conditions must hold: with at least 7 launches and a first launch at time
                // T, the dialog shows only once the clock reaches T + 86,400,000 ms (1 × 24 × 60 ×
                // 60 × 1000, computed as long). Past both thresholds it shows on every call until
                // a button changes the stored values.
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    showRateDialog(context, editor);
                }
            }

            // show() does not wait for the user, so this apply stores the new count and date
            // before any button is pressed; the button handlers write through the same editor
            // afterwards.
            editor.apply();
        }
    }
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(context)
                .setMessage("If you love Music Player Light, please rate it. Thanks!")
                .setIcon(R.mipmap.ic_launcher1)
                .setTitle("Rate now \uD83C\uDF1F\uD83C\uDF1F\uD83C\uDF1F\uD83C\uDF1F\uD83C\uDF1F")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        // The market URI is tried first, and if no app handles it,
                        // ActivityNotFoundException falls back to the store's web page for the
                        // same package name.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Remind later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (editor != null){
                            editor.putLong("date_firstlaunch", 0);
                            editor.putLong("launch_count", 0);
                            editor.apply();
                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
