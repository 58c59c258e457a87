package com.dalveno.cmp;

import ai.evroza.videochat.AttributeResources;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class YCMaxHeightScrollView extends ScrollView {

    /**
     * 0 means unset; readStyleAttributes fills it only while it is 0. With the one-argument
     * constructor it stays 0 until setMaxHeight.
     */
    private int maxHeight = 0;

    public YCMaxHeightScrollView(Context context) {
        super(context);
    }

    public YCMaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context, attrs);
    }

    public YCMaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readStyleAttributes(context, attrs);
    }

    // read attrs
    private void readStyleAttributes(Context context, AttributeSet attrs) {
        // already done
        if(attrs == null || this.maxHeight != 0) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.YCMaxHeightScrollView);
        // read max height
        this.maxHeight = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
        a.recycle();
    }

    // set max height
    public void setMaxHeight(int newMaxHeight) {
        // Takes effect on the next measure pass; no layout is requested here.
        this.maxHeight = newMaxHeight;
    }

    // control scroll content max height
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec becomes AT_MOST the smaller of maxHeight and the parent's limit, even
        // when the parent gave EXACTLY. A maxHeight of 0 measures to zero height.
        int height = this.maxHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }
}
