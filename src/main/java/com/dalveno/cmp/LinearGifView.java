/*
 * Draws two image resources as a looping vertical wipe: the boundary between them climbs from the
 * bottom to the top of the view, and the two images swap places every half cycle. The images are
 * set through XML attributes or setImageResources, which decode the bitmaps and reset the timer.
 * onMeasure derives a scaled size from firstBitmap, onLayout centres it, and onDraw computes the
 * wipe position from elapsed time. onDraw then requests the next frame itself until paused.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.AttributeResources;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class LinearGifView extends View{
	
	/**
	 * Ids of the currently decoded bitmaps, with 0 meaning none; setImageResources compares
	 * against them to skip decoding a resource that is already loaded.
	 */
	int firstResId = 0;
	int secondResId = 0;
	/**
	 * Length of one full wipe cycle in milliseconds; the images swap roles at halfCycleDuration.
	 * Both values are divisors in onDraw, so the cycle must be at least 2.
	 */
	int cycleDuration = 2000;
	int halfCycleDuration = 1000;
	
	/**
	 * Size of firstBitmap after the fit-inside scaling in onMeasure, used for every destination
	 * rectangle.
	 */
	int scaledWidth = 0;
	int scaledHeight = 0;
	
	/**
	 * Top-left corner of the scaled image, computed in onLayout so the image is centred.
	 */
	int offsetX = 0;
	int offsetY = 0;

	Bitmap firstBitmap;
	Bitmap secondBitmap;
	
	Rect topSrcRect = new Rect();
	Rect topDstRect = new Rect();
	Rect bottomSrcRect = new Rect();
	Rect bottomDstRect = new Rect();
	
	Paint paint = new Paint();
	
	boolean paused = false;
	
	long startTime = 0;
	
	/**
	 * Reads the image at attribute index 0, the duration at index 1 and the image at index 2. The
	 * locals shadow the fields, so the fields stay 0 and both images get decoded. The arguments
	 * are passed reversed, and setImageResources reverses them again, so index 0 ends up in
	 * firstBitmap. Nothing is loaded unless both ids are non-zero.
	 */
	private void initAttributes(Context context, AttributeSet attrs,
			int defStyle) {        
        if(attrs == null) return;
        
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeResources.Styleable.LinearGifView);
        int firstResId = a.getResourceId(0, 0);
        int secondResId = a.getResourceId(2, 0);
        cycleDuration = a.getInt(1, 2000);
        halfCycleDuration = cycleDuration/2;
        a.recycle();

        if(firstResId != 0 && secondResId != 0)
        	setImageResources(secondResId, firstResId);
	}
	 
	private void initPaint() {
	    paint.setAntiAlias(true);
	}
	
	public LinearGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
        initPaint();
    }

    public LinearGifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearGifView(Context context) {
        this(context, null, 0);
    }	
	
    /**
     * The parameters cross over: secondResId is decoded into firstBitmap and firstResId into
     * secondBitmap. Each side is decoded only when its id changed, and the replaced bitmap is
     * recycled only after the field points at the new one. Afterwards the timer restarts, and
     * layout is requested because onMeasure sizes the view from firstBitmap.
     */
    public void setImageResources(int firstResId, int secondResId){
		if(this.firstResId != secondResId){
			this.firstResId = secondResId;
			Bitmap old = firstBitmap;
			firstBitmap = BitmapFactory.decodeResource(getResources(), secondResId);	

			if(old != null && !old.isRecycled())
			{
				try{
					old.recycle();
				}catch(Throwable e){
					e.printStackTrace();									
				}
			}			
		}
		if(this.secondResId != firstResId){
			this.secondResId = firstResId;
			Bitmap old = secondBitmap;
			secondBitmap = BitmapFactory.decodeResource(getResources(), firstResId);
			
			if(old != null && !old.isRecycled()){
				try{
					old.recycle();
				}catch(Throwable e){
					e.printStackTrace();									
				}
			}			
		}
		
		restart();
		
		requestLayout();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		
		invalidate();
	}
	
	/**
	 * Unpauses and makes the current time phase zero of the cycle; it always returns false and
	 * does not invalidate.
	 */
	public boolean restart(){
		paused = false;
		
		startTime = SystemClock.elapsedRealtime();
		
		return false;
	}

	/**
	 * Example: a 400x300 image with EXACTLY 200 width and AT_MOST 500 height. The height fits, so
	 * viewHeight becomes 300 with heightScale 1. The width overflows, giving widthScale 2 and s
	 * 0.5, so the scaled size is 200x150 and the measured size is 200x300.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(firstBitmap!=null){
			int imageWidth = firstBitmap.getWidth();
	        int imageHeight = firstBitmap.getHeight();

	        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
	        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

	        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	        final boolean fitVertical = imageHeight > viewHeight;
	        float heightScale = heightMode != MeasureSpec.UNSPECIFIED && fitVertical ? (float) imageHeight / viewHeight : 1f;
	        if (heightMode == MeasureSpec.UNSPECIFIED || (heightMode == MeasureSpec.AT_MOST && !fitVertical))
	            viewHeight = imageHeight;

	        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	        final boolean fitHorizontal = imageWidth > viewWidth;
	        float widthScale = widthMode != MeasureSpec.UNSPECIFIED && fitHorizontal ? (float) imageWidth / viewWidth : 1f;
	        if (widthMode == MeasureSpec.AT_MOST && !fitHorizontal)
	            viewWidth = imageWidth;
	        
	        // Each scale is at least 1, so s never enlarges the image; the larger overflow decides
	        // the shrink.
	        float s = 1.f/Math.max(widthScale, heightScale);
	        scaledWidth = (int)(imageWidth * s);
	        scaledHeight = (int)(imageHeight * s);

	        setMeasuredDimension(viewWidth, viewHeight);
		}
		else
		{
			setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
		}		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

        // In the example above, offsetY = (300 - 150) / 2 = 75.
        offsetX = (getWidth() - scaledWidth)/2;
        offsetY = (getHeight() - scaledHeight)/2;	
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);	
		
		long current = SystemClock.elapsedRealtime();
		// Position within the current cycle, from 0 to cycleDuration - 1.
		int progress = (int) ((current - startTime) % cycleDuration);
		
		// Counts down from halfCycleDuration to 1 across each half cycle, so the boundary moves
		// upward.
		int topProgress = halfCycleDuration - progress%halfCycleDuration;
		int bottomProgress = halfCycleDuration- progress%halfCycleDuration;
		
        // In the second half of the cycle the two bitmaps exchange roles.
        Bitmap top = progress >= halfCycleDuration ? secondBitmap : firstBitmap;
        Bitmap bottom = progress >= halfCycleDuration ? firstBitmap : secondBitmap;
        
       
        if(top == null || bottom == null) return;
        
        // The lower strip of the top bitmap, from the boundary down, fills the lower part of the
        // destination. With half 1000, progress 1250, height 400 and scaledHeight 200, topProgress
        // is 750. The source rows are therefore 300 to 400, drawn from offsetY + 150 down.
        topSrcRect.left = 0;
        topSrcRect.right = top.getWidth();
        topSrcRect.top = top.getHeight()*topProgress/halfCycleDuration;
        topSrcRect.bottom = top.getHeight();
        
        topDstRect.left = offsetX;
        topDstRect.right = offsetX + scaledWidth;
        topDstRect.top = offsetY + scaledHeight*topProgress/halfCycleDuration;
        topDstRect.bottom = offsetY + scaledHeight;
        
        if(topSrcRect.bottom >= top.getHeight())
        	canvas.drawBitmap(top, topSrcRect, topDstRect, paint);
        
        // The upper strip of the bottom bitmap fills the rest above the boundary: rows 0 to 300 in
        // the example, drawn into offsetY to offsetY + 150.
        bottomSrcRect.left = 0;
        bottomSrcRect.right = bottom.getWidth();
        bottomSrcRect.top = 0;
        bottomSrcRect.bottom = bottom.getHeight()*bottomProgress/halfCycleDuration;
      
        bottomDstRect.left = offsetX;
        bottomDstRect.right = offsetX + scaledWidth;
        bottomDstRect.top = offsetY;
        bottomDstRect.bottom = offsetY + scaledHeight*bottomProgress/halfCycleDuration;

        // Integer division can make this strip zero rows high for short bitmaps, and then it is
        // skipped.
        if(bottomSrcRect.bottom > 0)
        	canvas.drawBitmap(bottom, bottomSrcRect, bottomDstRect, paint);
        
        // Requests another frame unless paused, so the wipe keeps running while attached.
        if(!paused)
        	invalidate();
	}

	/**
	 * Clears the ids as well, so the next setImageResources decodes both images again. It does not
	 * invalidate; onDraw simply returns early while either bitmap is null.
	 */
	public void releaseBitmaps() {
        Bitmap old = firstBitmap;
        firstBitmap = null;
        firstResId = 0;
        secondResId = 0;
		if(old != null && !old.isRecycled()){
			try{
				old.recycle();
			}catch(Throwable e){
				e.printStackTrace();
			}
		}      

		old = secondBitmap;
		secondBitmap = null;
		if(old != null && !old.isRecycled()){
			try{
				old.recycle();
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	}		
}
