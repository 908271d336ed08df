/*
 * Shows a two-button AlertDialog. Callers on any thread can use it, because showDialog hands the
 * dialog building to UiThreadHelper.runOnUiThread.
 */
package com.cynovio.android.iap.onestore.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cynovio.android.util.UiThreadHelper;

/**
 * Shows a Yes/No dialog on the main thread, from any thread.
 */
public final class DialogUtil {
    private DialogUtil() {
    }

    public static void showDialog(final Activity activity, final String title, final String message,
                                  final String yesText, final DialogInterface.OnClickListener onYes,
                                  final String noText, final DialogInterface.OnClickListener onNo,
                                  final boolean cancelable) {
        // The dialog is built and shown inside the posted runnable, so a call from a worker thread
        // returns before the dialog appears.
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yesText, onYes)
                        .setNegativeButton(noText, onNo)
                        .setCancelable(cancelable)
                        .show();
            }
        });
    }
}
