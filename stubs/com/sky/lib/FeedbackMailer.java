// Stand-in for com.sky.lib.FeedbackMailer, the maker's feedback library (not served): the feedback
// mail intent, and the feedback offer on leaving the app with its "pending" flag.
package com.sky.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class FeedbackMailer {

    private static volatile boolean pending = false;

    /**
     * Opens the mail apps (through a chooser) with the address, subject and text filled in.
     */
    public static void sendMail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Offers to send feedback to address before the activity is left, at most maxShows times (the
     * count is kept per address). Returns false when the offer is used up and nothing is shown.
     * Once the dialog is gone, whichever way, isPending() turns true so the caller can finish.
     */
    public static boolean showFeedbackPrompt(final Activity activity, int maxShows, final String address, final String subject) {
        SharedPreferences prefs = activity.getSharedPreferences("com.sky.lib.FeedbackMailer", Context.MODE_PRIVATE);
        int shown = prefs.getInt(address, 0);
        if (shown >= maxShows) {
            return false;
        }
        prefs.edit().putInt(address, shown + 1).apply();
        new AlertDialog.Builder(activity)
                .setMessage("Tell us what you think of the app, or what we could do better.")
                .setPositiveButton("Send feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendMail(activity, address, subject, "");
                    }
                })
                .setNegativeButton("No, thanks", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setPending(true);
                    }
                })
                .show();
        return true;
    }

    public static boolean isPending() {
        return pending;
    }

    public static void setPending(boolean value) {
        pending = value;
    }
}
