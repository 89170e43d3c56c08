/*
 * Shows a confirm dialog with cancel and OK buttons that runs the caller's Runnable on OK. An
 * overload also runs a second Runnable on cancel.
 */
package com.renmedex.vehimanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CommonAlertDlg {
    public static void Popup(Context context, String title, String msg, final Runnable run)
    {
        // Not cancelable, so the back key or an outside tap cannot close it and one of the two
        // buttons must be pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // AlertDialog dismisses itself after a button click, so only the callback needs to
                // run here.
                run.run();
            }
        });
        builder.create().show();
    }

    public static void Popup(Context context, String title, String msg, final  Runnable okrun,final Runnable cancelrun)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Runs after the dialog is cancelled. Neither callback is checked for null, so
                // both must be supplied.
                cancelrun.run();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                okrun.run();
            }
        });
        builder.create().show();
    }

}
