/*
 * A RecyclerView that caps its own height. The cap comes from the maxHeight attribute, or else
 * falls back to the screen height minus 400 pixels, and onMeasure turns it into an AT_MOST limit.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class MyRecyclerView extends RecyclerView {
    //最大高度
    private int mMaxHeight;
    /**
     * Built without attributes, the cap stays 0 and onMeasure passes the height spec through
     * unchanged.
     */
    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs){
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // The current value of 0 is the default when the attribute is missing, so the fallback
        // below then applies.
        mMaxHeight = arr.getLayoutDimension(R.styleable.MaxHeightRecyclerView_maxHeight, mMaxHeight);

        //如果设置的最大高度小于等于0，设置默认的最大高度为手机高度-400
        if(mMaxHeight<=0){
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            // For example, a display 1920 pixels high gives a cap of 1520 pixels.
            mMaxHeight = outMetrics.heightPixels-400;
        }
        arr.recycle();
    }

    /**
     * 重新测量RecyclerView高度使之不超过最大高度
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // AT_MOST lets the list stay shorter than the cap when it has few items.
        int maxHeightSpec = heightSpec;
        if(mMaxHeight > 0)
            maxHeightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, maxHeightSpec);
    }
}
