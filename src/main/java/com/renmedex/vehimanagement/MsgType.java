/*
 * Represents one chat message as SEND or RECEIVE, which the adapter uses to choose its layout, and
 * loads the sender's head image into a view. fillImageView first looks for a local file path
 * cached under the image name in the "AppImages" preferences. Failing that, it downloads the
 * image, saves it as a JPEG in the external cache and records the path.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 消息类型，区分我发送的和我接收的消息
 */
class MsgType implements MultiItemEntity {
    public String msg;
    /**
     * Stays -1 unless set through the constructor.
     */
    private int mType=-1;
    public static final int SEND=1; //我发送的IM消息类型
    public static final int RECEIVE=2;  //我接收的IM消息
    public String name;
    /**
     * Shared by all instances and created lazily from the first context passed to fillImageView.
     */
    private static SharedPreferences mSp;
    private static SharedPreferences.Editor mEditor;
    public String time;
    public String image;
    public String receiver; //对方的名字

    MsgType(int type) {
        mType=type;
    }


    public void fillImageView(final ImageView imageView,final Context context) {

        // Tags the view with the image name so that a late download only draws into a view whose
        // tag still matches, which matters once the view has been reused for another message.
        imageView.setTag(image);
        // An empty image name means there is no picture, so the default head is shown.
        if (image.isEmpty()) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.head));
            return;
        }
        if (mSp==null)
            mSp =context.getSharedPreferences("AppImages", Context.MODE_PRIVATE);
        if (mEditor==null)
            mEditor=context.getSharedPreferences("AppImages", Context.MODE_PRIVATE).edit();
        String lastImage=mSp.getString(image,"");
        // The cached path is used only if its file still exists; otherwise the image is downloaded
        // again.
        if (!lastImage.isEmpty() && new File(lastImage).exists()) {         //获得本地图片地址
            imageView.setImageBitmap(BitmapFactory.decodeFile(mSp.getString(image,"")));
        }else {
            JSonTransmitImage.onDownImageResult onDownImageResult=new JSonTransmitImage.onDownImageResult() {

                @Override
                public void downResult(boolean rsp, Bitmap bmp) {
                    if (rsp) {
                        if (image.equals(imageView.getTag())) imageView.setImageBitmap(bmp);
                        // The path is the cache directory followed by the image name as is, so the
                        // name acts as the file's relative path.
                        String strPath=context.getExternalCacheDir().getAbsolutePath()+image;
                        try {
                            File file=new File(strPath);
                            FileOutputStream out = new FileOutputStream(file);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                            // commit writes synchronously, so the next call for the same name
                            // finds the local file.
                            mEditor.putString(image,strPath);
                            mEditor.commit();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }else if (image.equals(imageView.getTag())){
                        imageView.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.head));
                    }
                }
            };
            JSonTransmitImage.GetImageFromServer(image, onDownImageResult);
        }
    }

    @Override
    public int getItemType() {
        return mType;
    }
}
