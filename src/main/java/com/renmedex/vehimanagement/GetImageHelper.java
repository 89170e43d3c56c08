/*
 * Gets an image file from the camera or the gallery and passes it to a callback, optionally cut to
 * a centred square first. popupGetImageDlg checks permissions, remembers the activity and the
 * callback, and starts the chosen activity. The activity's onActivityResult must be forwarded to
 * this helper, which resolves the file and calls back.
 */
package com.renmedex.vehimanagement;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pub.devrel.easypermissions.EasyPermissions;

// Takes a photo with the camera or picks one from the album, and gives the image file to a callback.
// The activity forwards onActivityResult here. squareCrop (the avatar) cuts the image to its centre square.
public class GetImageHelper {
    /**
     * Request codes; onActivityResult ignores any other code, so an activity can forward all its
     * results here.
     */
    private static final int TAKE_PHOTO = 3001;
    private static final int PICK_IMAGE = 3002;
    private static final int PERMISSIONS = 3003;

    public interface onTakeImageResult {
        void getImageResult(File imageFile);
    }

    private boolean mSquareCrop;
    private Activity mActivity;
    private onTakeImageResult mResult;
    private File mPhoto;

    public GetImageHelper(boolean squareCrop) {
        mSquareCrop = squareCrop;
    }

    public void popupGetImageDlg(final Activity activity, onTakeImageResult result) {
        mActivity = activity;
        mResult = result;
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without both permissions, this call only requests them and returns; the choice dialog is
        // not shown on this call.
        if (!EasyPermissions.hasPermissions(activity, perms)) {
            EasyPermissions.requestPermissions(activity, "拍照或选择图片需要相机和存储权限", PERMISSIONS, perms);
            return;
        }
        new AlertDialog.Builder(activity).setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The file is named by the current milliseconds and kept in mPhoto, because
                    // the camera result carries no path for the output.
                    mPhoto = new File(activity.getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The authority has to match a provider declared for the app, and the write
                    // grant lets the camera app write the file.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.renmedex.vehimanagement", mPhoto));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activity.startActivityForResult(intent, TAKE_PHOTO);
                } else {
                    activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
                }
            }
        }).show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are dropped, and so are results that arrive before any popup has set a
        // callback.
        if (resultCode != Activity.RESULT_OK || mResult == null)
            return;
        File file;
        if (requestCode == TAKE_PHOTO) {
            file = mPhoto;
        } else if (requestCode == PICK_IMAGE && data != null) {
            String path = JSonTransmitImage.getPathFromUri(data.getData(), mActivity);
            if (path == null)
                return;
            file = new File(path);
        } else {
            return;
        }
        mResult.getImageResult(mSquareCrop ? cropSquare(file) : file);
    }

    private File cropSquare(File file) {
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bmp == null)
            return file;
        // A 4000x3000 image gives side 3000, cut from x 500, y 0.
        int side = Math.min(bmp.getWidth(), bmp.getHeight());
        Bitmap square = Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2, side, side);
        // Because the name is fixed, each crop overwrites the last one; a decode or write failure
        // returns the original file instead.
        File out = new File(mActivity.getExternalCacheDir(), "square.jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            return file;
        }
        return out;
    }
}
