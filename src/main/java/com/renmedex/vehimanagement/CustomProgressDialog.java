/*
 * Builds a centered progress dialog from the transparent layout and lets callers swap its message
 * and image. createDialog must be used to build it, since setMessage and setImage look up views
 * that exist only after its setContentView.
 */
package com.renmedex.vehimanagement;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static CustomProgressDialog createDialog(Context context){
        CustomProgressDialog diag=new CustomProgressDialog(context,R.style.Transparent);
        diag.setContentView(R.layout.transparent);
        diag.getWindow().getAttributes().gravity=Gravity.CENTER;

        return diag;
    }

    public void setMessage(String message){
        TextView txt=(TextView)findViewById(R.id.transparent_message);
        txt.setText(message);
    }

    public void setImage(Context context,int drawableID){
        ImageView imageView=(ImageView)findViewById(R.id.transparent_image);
        imageView.setImageResource(drawableID);
        // Only the spinner drawable gets the progressbar animation; any other image stays still.
        if (drawableID==R.drawable.transparent_spinner){
            Animation animation= AnimationUtils.loadAnimation(context,R.anim.progressbar);
            animation.start();
            imageView.startAnimation(animation);
        }
    }
}
