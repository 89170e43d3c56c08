/*
 * Builds a bottom-anchored, screen-wide input dialog from the dialog_input layout, with a title,
 * an editable content field and cancel and confirm buttons. Each of the four constructors turns
 * string resource ids into text and passes the result to init, so the views exist as soon as the
 * object is built and the accessors work before show. Callers attach click handlers to both
 * buttons, call show, read the typed text with getContent and close the dialog with dismiss.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class InputDialog {

    /**
     * Kept for resource lookups and for the keyboard call in init, which casts it to Activity, so
     * it must be an Activity.
     */
    private Context context;
    private AppCompatTextView cancelTextView;
    private AppCompatTextView confirmTextView;
    private AppCompatTextView titleTextView;
    private AppCompatEditText contentEditText;
    private Dialog dialog;
    public InputDialog(Context context, String title, String content) {
        this.context = context;
        init( title,  content) ;
    }
    public InputDialog(Context context, int titleStrID, String content) {
        this.context = context;
        init( context.getString(titleStrID),  content) ;
    }
    public InputDialog(Context context, String title, int contentStrID) {
        this.context = context;
        init( title,  context.getString(contentStrID)) ;
    }
    public InputDialog(Context context, int titleStrID, int contentStrID) {
        this.context = context;
        init( context.getString(titleStrID),  context.getString(contentStrID)) ;
    }
    /**
     * Replaces any earlier handler; nothing here closes the dialog on click, so the listener must
     * call dismiss itself.
     */
    public void setCancelListerner(View.OnClickListener param) {
        cancelTextView.setOnClickListener(param);
    }
    public void setConfirmListerner(View.OnClickListener param) {
        confirmTextView.setOnClickListener(param);
    }
    public String getTitle(){
        return titleTextView.getText().toString();
    }
    public void setTitle(String param){
        titleTextView.setText(param);
    }

    public String getContent() {
        return contentEditText.getText().toString();
    }
    public void setContent(String param){
        contentEditText.setText(param);
    }
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * The views are looked up only after setContentView, because findViewById on the dialog
     * searches the layout it inflated.
     */
    private void init(String title, String content) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_input);
        // Zero decor padding, together with the full screen width set below, lets the layout reach
        // both screen edges.
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        Window dialogWindow = dialog.getWindow();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialogWindow.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        // The display's full pixel width takes effect only once the attributes are written back
        // with setAttributes.
        lp.width = dm.widthPixels;

        dialogWindow.setAttributes(lp);

        titleTextView = (AppCompatTextView) dialog.findViewById(R.id.titleTextView);
        contentEditText = (AppCompatEditText) dialog.findViewById(R.id.contentEditText);
        cancelTextView = (AppCompatTextView) dialog.findViewById(R.id.cancelTextView);
        confirmTextView = (AppCompatTextView) dialog.findViewById(R.id.confirmTextView);
        confirmTextView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.ripple_bg));
        cancelTextView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.ripple_bg));
        titleTextView.setText(title);
        contentEditText.setText(content);
        // content must not be null; the caret goes after its last character, for example at 5 for
        // "12345".
        contentEditText.setSelection(content.length());
        // The keyboard request is posted to the field so that it runs later on the UI thread, not
        // during construction; toggleSoftInput flips the keyboard state, so it opens the keyboard
        // when it is hidden.
        contentEditText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager)((Activity) context).getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
