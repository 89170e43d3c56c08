/*
 * Moves images to and from the server as Base64 text inside JSON requests sent through ClientNetty
 * on a new thread, and maps content URIs to file paths. An upload decodes the file into a Bitmap,
 * recompresses it as JPEG until it is at most about 500 KB, Base64-encodes it and sends it under
 * "image"; the callback receives the server's stored name. A download sends the stored path,
 * decodes the returned "bitmap" text back into a Bitmap and reports it. Each callback is called
 * with false and null on any failure.
 */
package com.renmedex.vehimanagement;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSonTransmitImage {
    public interface onDownImageResult {
        void downResult(boolean b,Bitmap img);
    }
    public interface onUpdateImageResult {
        void updateResult(boolean b,String uri);
    }
    final public static MyBase64.Encoder encoder = MyBase64.getEncoder();
    final public static MyBase64.Decoder decoder =  MyBase64.getDecoder();
    public static void UpdateImageFileToServer(File f, onUpdateImageResult result) {
        String code = EncodeImageFile(f);
        // An empty code means the file could not be decoded as an image, so the failure is
        // reported without touching the network.
        if(code.isEmpty()) {
            result.updateResult(false,null);
            return ;
        }
        JSONObject jobj=new JSONObject();
            try {
                jobj.put("image",code);
            } catch (
                        JSONException ex) {
            }

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread. The runnable's isOk and obj hold the outcome of the
        // request.
        new Thread(new ClientNetty(jobj, Common.Role.VehicleUpdateImage.ordinal(), new Handler(), new ClientNetty.ResultRunnable() {
                @Override
                public void run() {
                    if( isOk) {
                        try {
                            if(obj.getBoolean("result")) {
                                // Success needs both the transport flag and the server's "result"
                                // flag; the returned "name" is what GetImageFromServer later takes
                                // as its path.
                                result.updateResult(true,obj.getString("name"));
                            }else {
                                result.updateResult(false,null);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            result.updateResult(false,null);
                        }
                    }else{
                        result.updateResult(false,null);
                    }
                }
            })
        ).start();

    }
    public static void GetImageFromServer(String url_path, onDownImageResult result) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("path", url_path);
        } catch (JSONException ex) {
        }

        new Thread(new ClientNetty(jobj, Common.Role.VehicleDownImage.ordinal(), new Handler(), new ClientNetty.ResultRunnable() {
            @Override
            public void run() {
                if (isOk) {
                    try {
                        if (obj.getBoolean("result")) {
                            String image = obj.getString("bitmap");
                            byte[] imageCode=decoder.decode(image);
                            if(imageCode!=null) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(imageCode, 0, imageCode.length);
                                result.downResult(true,bitmap);
                            }else {
                                result.downResult(false,null);
                            }
                        }else {
                            result.downResult(false,null);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        result.downResult(false,null);
                    }
                }else {
                    result.downResult(false,null);
                }
            }
        })).start();
    }
    /**
     * Returns an empty string, never null, when the file is not a decodable image or encoding
     * fails.
     */
    public static String EncodeImageFile(File f){
        String result="";
        Bitmap bitmap= BitmapFactory. decodeFile(f.getAbsolutePath());
        if(bitmap==null) {
            return result;
        }
        byte[] code = compressImage( bitmap);
        if(code.length!=0) {
            try {
                byte[] data = encoder.encode(code );
                // Base64 output is plain ASCII, so reading it as UTF-8 gives the same characters.
                result= new String(data,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    private static byte[] loadImage(File image){
        ByteArrayOutputStream result = null;
        FileInputStream f;
        try {
            f=new FileInputStream(image);
            result =new ByteArrayOutputStream((int) image.length());
            byte[] buffer=new byte[1024];
            int k;
            while((k=f.read(buffer))!=-1)
                result.write(buffer,0,k);
            byte[] buf=result.toByteArray();
            f.close();
            result.close();
            return buf;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * The first pass uses quality 100; while the output is over 500 KB in whole-KB terms (501 KB
     * or more), it is redone at 90, 80 and so on down to 0. For example, 1.2 MB at 100 and 450 KB
     * at 90 stops at 90. After the pass at quality 0 the loop ends whatever the size.
     */
    private static byte[] compressImage( Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 90;
        while (baos.toByteArray().length / 1024 > 500 && options >= 0) { //循环判断如果压缩后图片是否大于500kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;//每次都减少10
        }
        return baos.toByteArray();
    }
    /**
     * A URI with no scheme or a file scheme gives its path directly; a content URI is resolved by
     * reading the DATA column of its first row. Any other scheme, an empty cursor or a missing
     * column gives null.
     */
    private static String getRealFilePath( final Context context, final Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        return data;
    }
    public static String getPathFromUri(Uri uri, Context context) {
        if(uri == null) {
            return null;
        }
        // URIs from the app's own authority are mapped onto external storage with the
        // "/external_path" segment removed, so "/external_path/DCIM/a.jpg" becomes the external
        // storage root followed by "/DCIM/a.jpg".
        if ("com.renmedex.vehimanagement".equalsIgnoreCase(uri.getAuthority())) {

            return Environment.getExternalStorageDirectory() + uri.getPath().replace("/external_path", "");
        }
        return getRealFilePath(context, uri);
    }
}
