/*
 * The "me" page fragment: it shows the stored user name and head image and wires menu rows to the
 * profile view, feedback, a system share of a download text, an update check, and logout. The
 * cached head image is shown first, then a fresh image is requested by the stored "head" name; on
 * success it replaces the shown image and overwrites the cache file. Logout clears every "Appinfo"
 * key, which also stops loginFragment's automatic login, then opens LoginActivity and finishes the
 * host activity.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gdut.bsx.share2.Share2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class meinfoFragment extends Fragment {
    private SharedPreferences mSp;
    private ImageView mHeadImage;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.meinfo_page,container,false);

        // This is the same preferences file that loginFragment fills after a successful login.
        mSp=this.getActivity().getSharedPreferences("Appinfo",Context.MODE_PRIVATE);

        mHeadImage=view.findViewById(R.id.meinfo_page_headimage);
        // 显示本页面上的相关信息
        TextView tName=view.findViewById(R.id.meinfor_text_name);
        tName.setText(mSp.getString("name",""));

        // 连接各个按钮的动作
        LinearLayout ll=view.findViewById(R.id.meInfo_item_info);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ShowMeInfoActivity.class);
                meinfoFragment.this.startActivity(intent);
            }
        });

        ll=view.findViewById(R.id.meInfo_item_feedback);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), FeedbackActivity.class);
                meinfoFragment.this.startActivity(intent);
            }
        });

        ll=view.findViewById(R.id.meInfo_item_invitation);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share goes as plain text through the system share chooser.
                Share2.Builder builder = new Share2.Builder(getActivity());
                Share2 share = builder
                        .setContentType("text/plain")
                        .setTextContent("蓝星用车管理系统，下载地址：http://203.0.113.10:992/vehicle.apk")
                        .setTitle("分享给好友")
                        .build();
                share.shareBySystem();
            }
        });

        ll=view.findViewById(R.id.meInfo_item_update);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateApp.checkUpdate(getContext(),true);
            }
        });

        Button btn=view.findViewById(R.id.meinfo_page_BtnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1-清除缓存
                SharedPreferences preferences=getActivity().getSharedPreferences("Appinfo",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=preferences.edit();
                // clear() removes every key, including name and pwd, so the next login screen
                // waits for input instead of logging in by itself.
                editor.clear();
                editor.commit();
                // 2-转向到登录页面
                Intent intent = new Intent();
                intent.setClass(getContext(), LoginActivity.class);
                meinfoFragment.this.startActivity(intent);
                // 3-关闭自身
                getActivity().finish();
            }
        });

        UpdateHeadImage();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void UpdateHeadImage(){
        // 1-先从本地缓存中获取头像
        File file=new File(getContext().getExternalCacheDir(),"/head.jpg");
        if(file.exists()){
            Bitmap face= BitmapFactory.decodeFile(file.getAbsolutePath());
            mHeadImage.setImageBitmap(face);
        }
        // 2-再从服务器获取最新的头像
        String strName=mSp.getString("head","");
        // Without a stored image name, no request is made and the cached image stays (or the
        // layout's default when there is no cache).
        if(strName.isEmpty()){
            return;
        }
        JSonTransmitImage.GetImageFromServer(strName, new JSonTransmitImage.onDownImageResult() {
            @Override
            public void downResult(boolean result, Bitmap bm) {
                // A failed download changes nothing; a success updates the view and rewrites the
                // cache for the next visit.
                if(result==true){
                    mHeadImage.setImageBitmap(bm);
                    saveCacheOfHeadImage(bm);
                }
            }
        });
    }

    // 保存头像到缓存
    private void saveCacheOfHeadImage(Bitmap bitmap){
        File file=new File(getContext().getExternalCacheDir(),"/head.jpg");
        // The old cache file is deleted before the new one is written at full JPEG quality (100).
        if(file.exists()){
            file.delete();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
