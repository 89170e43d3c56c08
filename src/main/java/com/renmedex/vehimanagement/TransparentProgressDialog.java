/*
 * Keeps a single dialog in a static field: each show closes the one still showing and opens a new
 * one. A loading message stays until it is replaced or cancelled. The three result methods behave
 * the same, and each closes its dialog 1500 ms later.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A loading message, replaced by the result message, which closes by itself.
 */
class TransparentProgressDialog {
    private static CustomProgressDialog mDialog;

    static void showLoadingMessage(Context context, String msg, boolean cancelable) {
        show(context, msg).setImage(context, R.drawable.transparent_spinner);
        mDialog.setCancelable(cancelable);
    }

    static void showInfoMessage(Context context, String msg) {
        showResult(context, msg);
    }

    static void showSuccessMessage(Context context, String msg) {
        showResult(context, msg);
    }

    static void showErrorMessage(Context context, String msg) {
        showResult(context, msg);
    }

    private static CustomProgressDialog show(Context context, String msg) {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        mDialog = CustomProgressDialog.createDialog(context);
        mDialog.setMessage(msg);
        mDialog.show();
        return mDialog;
    }

    private static void showResult(Context context, String msg) {
        // The timer closes the dialog it was started for, held in a local, so a dialog shown in
        // the meantime stays open.
        final CustomProgressDialog dialog = show(context, msg);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        }, 1500);
    }
}
