/*
 * Custom view that draws a gray vertical line down its center, a filled green circle over it and
 * white text centered in the circle, such as a number set through setText.
 */
package com.renmedex.vehimanagement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class NumLabelView extends View {

    private int mWidth;
    private int mHeight;
    private Paint mPaint=new Paint();
    private String mText="";
    public NumLabelView(Context context) {
        super(context);
    }

    public NumLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The stored size gates drawing; until the first layout both values are 0 and onDraw paints
     * nothing.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth=w;
        mHeight=h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only when the view is wider than the 40 px circle diameter and taller than 20. For
        // a 100x60 view the line runs at x=49, the circle is centered at (50,30) with radius 20,
        // and the text baseline sits at y=45.
        if(mWidth>40&&mHeight>20) {
            // The one Paint is reused, so color and style are set again before each shape.
            mPaint.setColor(Color.rgb(180,180,180));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
            canvas.drawLine(mWidth / 2f -1, 0, mWidth / 2f-1, mHeight, mPaint);

            mPaint.setColor(Color.GREEN);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mWidth / 2f, mHeight/2f, 20, mPaint);

            mPaint.setColor(Color.rgb(255,255,255));
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(40);
            canvas.drawText(mText,mWidth / 2f,mHeight/2f+15,mPaint);
        }
    }

    public String getText() {
        return mText;
    }

    /**
     * invalidate() schedules onDraw so the new text appears.
     */
    public void setText(String text) {
        this.mText = text;
        invalidate();
    }
}
