/*
 * Item decoration that frames each cell of a RecyclerView grid with the theme's list divider,
 * reserving room for the divider and painting it into that room.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider on the right and at the bottom of every item, so that grid cells are framed.
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public DividerGridItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null)
            return;
        // At least one pixel, for drawables that report no size of their own. With size 2, a cell
        // whose right is 100 and bottom is 50 gets a strip at 50-52 below it, running to 102 to
        // fill the corner, and a strip at 100-102 on its right.
        int size = Math.max(mDivider.getIntrinsicHeight(), 1);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            mDivider.setBounds(child.getLeft(), child.getBottom(), child.getRight() + size, child.getBottom() + size);
            mDivider.draw(c);
            mDivider.setBounds(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom());
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int size = mDivider == null ? 0 : Math.max(mDivider.getIntrinsicHeight(), 1);
        outRect.set(0, 0, size, size);
    }
}
