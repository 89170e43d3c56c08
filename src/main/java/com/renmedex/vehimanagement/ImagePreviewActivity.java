/*
 * Shows one bitmap in a PhotoView, taken from the static field set through setBitmap rather than
 * from the Intent.
 */
package com.renmedex.vehimanagement;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bm.library.PhotoView;

public class ImagePreviewActivity extends AppCompatActivity {
    private PhotoView mPreView;
    private Activity mContext;
    /**
     * Static, so all instances share it and it stays referenced after the activity closes until it
     * is replaced.
     */
    private static Bitmap mBitmap;
    public static void setBitmap(Bitmap bitmap){
        mBitmap = bitmap;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        mContext = this;
        mPreView = findViewById(R.id.preview_image);
        mPreView.enable();
        // With no bitmap set, the view stays empty.
        if(mBitmap!=null){
            mPreView.setImageBitmap(mBitmap);
        }
    }
}
