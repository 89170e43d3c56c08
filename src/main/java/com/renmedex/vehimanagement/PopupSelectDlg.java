/*
 * Shows a selection dialog anchored to the bottom of the screen, with its list filled by
 * PopupSelectListAdapter from a query string. Popup builds the dialog and hands the dialog, query,
 * callback and initial selection to the adapter. It caps the list at half the screen height, then
 * styles the window after it is shown.
 */
package com.renmedex.vehimanagement;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PopupSelectDlg  {
    /**
     * Callback the caller subclasses; its fields carry the chosen text, the dialog and an id for
     * the code in run(). id stays at -1 until setId is called.
     */
    public abstract static class OnSelectedRun implements Runnable{

        private String strText;

        private Dialog dlg;

        private int id=-1;

        public String getStrText() {
            return strText;
        }

        public void setStrText(String strText) {
            this.strText = strText;
        }

        public Dialog getDlg() {
            return dlg;
        }

        public void setDlg(Dialog dlg) {
            this.dlg = dlg;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }


    //参数 sql:查询语句
    //onSelected 选中 回调函数
    //szInit     点击时选中的项目
    public static void Popup(final Context contex, String sql , final OnSelectedRun onSelected, String szInit)
    {
        AlertDialog dialog = new AlertDialog.Builder(contex).create();

        PopupSelectListAdapter simpleAdpater = new PopupSelectListAdapter(contex, dialog, sql,onSelected,szInit);

        //创建并设置ListView
        final ListView listView = new ListView(contex);

        //设置适配器
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setAdapter(simpleAdpater);
        // Runs after every layout. On a 1920 px tall screen maxH is 960, so a 1200 px list is
        // reset to 960; on the next pass 960 is not above maxH, so the resize stops there.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int listHeight=listView.getHeight();

                WindowManager wm = (WindowManager) contex.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics outMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(outMetrics);

                int maxH=outMetrics.heightPixels/2;
                if(listHeight>maxH)
                {
                    listView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  maxH));
                }
            }
        });

        dialog.setView(listView);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);

        //设置打开和关闭的动画
        window.setWindowAnimations(R.style.mystyle);

        //允许点击空白处取消对话框
        dialog.setCanceledOnTouchOutside(true);

        // The attributes below are applied after show(), making the window full width, as tall as
        // its content and dimmed behind.
        dialog.show();

        //当NavigationBar显示的时候禁止弹出键盘
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        // Assigning flags replaces whatever flags the window had with dim-behind alone.
        attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        attributes.dimAmount = 0.5f;//设置昏暗度为0.5f

        window.setAttributes(attributes);
        window.setBackgroundDrawableResource(android.R.color.white);
    }

}
