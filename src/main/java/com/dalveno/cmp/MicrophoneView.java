/*
 * Shows a recording indicator: a drawable that spins while animating, a microphone icon filled
 * from the bottom with a colour that rises with audio level, and an elapsed-time label.
 * updateLevels feeds sample levels and elapsed time. It converts the levels through setPowerLevel
 * into a fill offset, waveY, which onDraw paints into a private mutable copy of the icon.
 * startAnimating and stopAnimating toggle the per-frame rotation.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ThreadUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MicrophoneView extends View{
    public MicrophoneView(Context context)
    {
        super(context);
        initView();
    }

    public MicrophoneView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public MicrophoneView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
        // The drawable's bounds start at the origin, and it is rotated about the view centre;
        // rotating back lets the icon and text draw unrotated.
        int count = canvas.save();
        canvas.rotate(degree, centerX, centerY);
        micDrawable.draw(canvas);
        canvas.rotate(-degree, centerX, centerY);		
        
        // The wave is painted into micBitmap itself, so it is redrawn only when the offset
        // changed; SRC_ATOP colours only pixels where the icon is already opaque.
        float drawnWaveY = waveY;
        if(drawnWaveY != lastWaveY)
        {
        	if(wavePaint.getXfermode() != waveXfermode)
        		wavePaint.setXfermode(waveXfermode);
        	
        	micCanvas.drawBitmap(waveBitmap, 0, drawnWaveY, wavePaint);
        	lastWaveY = drawnWaveY;        	
        }        	
	        
        canvas.drawBitmap(micBitmap, centerX-micBitmap.getWidth()/2, centerY - micBitmap.getHeight()/2+iconOffsetY, null);
        
        canvas.drawText(timeText, centerX, centerY + micBitmap.getHeight()/2 + textOffsetY, textPaint);
        
        canvas.restoreToCount(count);
        
        // Each frame advances the rotation 3 degrees and schedules another frame, so spinning
        // continues until stopAnimating clears the flag.
        if(animating)
        {
        	degree  = (degree + 3)%360;
			invalidate();
        }        	
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;
		
		centerX = viewWidth/2;
		centerY = viewHeight/2;
	}
   
	int viewWidth;
	int viewHeight;
    
    Drawable micDrawable;
    int degree;
    
	int centerX;
	int centerY;
	
    Bitmap micBitmap;
    
    Canvas micCanvas;
    Bitmap waveBitmap;
    
    final Paint wavePaint = new Paint();
    Xfermode waveXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    
    /**
     * The two start unequal so the first onDraw paints the wave once.
     */
    float waveY = -1;
    float lastWaveY = -2;

    final Paint textPaint = new Paint();
    
    String timeText = null;
    
    int textSize = 0;
    float smoothedPower;
    
    int iconOffsetY = -10;
    int textOffsetY = 15;
    
    /**
     * setLayoutParams supplies the drawable's intrinsic size as default layout params. The icon is
     * copied to a mutable ARGB_8888 bitmap so micCanvas can draw into it. The decoded original is
     * recycled except in the layout editor. Offsets and text size scale with density; at density 2
     * they are -20, 30 and 36 pixels.
     */
    private void initView()
    {
    	micDrawable = getResources().getDrawable(R.drawable.aav);
    	micDrawable.setBounds(0, 0, micDrawable.getIntrinsicWidth(), micDrawable.getIntrinsicHeight());
    	setLayoutParams(new ViewGroup.LayoutParams(micDrawable.getIntrinsicWidth(), micDrawable.getIntrinsicHeight()));
    	
    	Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.aaw);
    	micBitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, true);
    	
    	if(!isInEditMode())originBitmap.recycle();
    	
    	
    	micCanvas = new Canvas(micBitmap);
    	
    	createWaveBitmap(micBitmap.getHeight(), micBitmap.getHeight());
    	
    	textPaint.setTextAlign(Paint.Align.CENTER);
    	textPaint.setColor(0xffffb900);
    	textPaint.setAntiAlias(true);
    	
    	float f = getResources().getDisplayMetrics().density;
    	iconOffsetY = (int) (-10*f);    	
    	
    	textOffsetY = (int) (15*f);
    	
    	textSize = (int) (18*f);
    	
    	textPaint.setTextSize(textSize);
    	
    	setTime(0);
    }

    /**
     * Builds a strip three times the icon height. The top third is white, the middle third is a
     * gradient from white to the fill colour, and the bottom third is solid fill colour. Sliding
     * it up by waveY moves from an all-white icon towards a fully coloured one.
     */
    void createWaveBitmap(int width, int height)
    {
    	int waveHeight = 3*height;
    	
    	waveBitmap = Bitmap.createBitmap(width, waveHeight, Bitmap.Config.ARGB_8888);
    	
    	Canvas canvas = new Canvas(waveBitmap);
    	canvas.drawColor(Color.WHITE);
    	
    	LinearGradient gradient = new LinearGradient(0, height, 0, height * 2, Color.WHITE, 0xffffb900, Shader.TileMode.CLAMP);
    	wavePaint.setShader(gradient);
    	
    	Rect gradientRect = new Rect(0, height, width, height * 2);
    	canvas.drawRect(gradientRect, wavePaint);
    	
    	gradientRect.set(0, height * 2, width, waveHeight);
    	
    	wavePaint.setShader(null);
    	wavePaint.setColor(0xffffb900);
    	canvas.drawRect(gradientRect, wavePaint);
    }
    
    boolean animating = false;
    
    public void startAnimating()
    {
    	animating = true;
    	degree = 0;
    	postInvalidate();
    }
    
    public void stopAnimating()
    {
    	animating = false;
    	setPowerLevel(0);
    }
    
    /**
     * Averages the absolute value of every fourth sample, scaled by 100. For 10 samples, indices
     * 0, 4 and 8 are used. Values 0.2, 0.4 and 0.3 give 90 / 3 = 30.
     */
    public void updateLevels(double[] levels, long timeSpent)
    {
    	if(levels == null || levels.length == 0) return;
    	
    	int interval = 4;
    	double signalSum = 0;
    	int num = 0;
    	
    	for(int i=0;i<levels.length; i+=interval)
    	{
    		signalSum += Math.abs(levels[i]);
    		num++;
    	}
    	
    	signalSum *= 100.0;
    	
    	signalSum /= num;
    	
    	setPowerLevel((int)signalSum);
    	setTime(timeSpent);
    	
        if(ThreadUtils.isUiThread())
            invalidate(); 		
    	else
    		postInvalidate();
    }

	private void setDegree(int degree) {
		this.degree = degree;
	}
	
	/**
	 * @param power 0~100
	 */
	private void setPowerLevel(float power)
	{
		// Clamps to 0 to 100. Values from 3 to 10, exclusive, jump to 30, and 10 to 100 maps
		// linearly onto 60 to 100: 30 becomes 20 * 40 / 90 + 60, about 68.9.
		power = Math.max( Math.min(power, 100), 0 );
		
    	if(power > 3 && power < 10)
    		power = 30;
    	else if(power >= 10)
    	{
    		power = (float) ( ( (power - 10.0)*(100-60)/(100-10)) + 60);
    	}
    	
    	// Weights the new value two thirds against the previous one; from 0, 68.9 gives about
    	// 45.9.
    	smoothedPower = (2*power + smoothedPower)/3.0f;   	
    	
		// At 0 the white third covers the icon, and at 100 the offset is minus two heights,
		// showing the solid third; 45.9 with a 120-pixel icon gives about -110.
		waveY = -2*smoothedPower*micBitmap.getHeight()/100;    	
	}	
	
	/**
	 * Formats milliseconds as seconds with one truncated decimal: 12345 gives 12 and 123 - 120 =
	 * 3, so "12.3 s".
	 */
	private void setTime(long timespent)
	{
		int second = (int) (timespent/1000);
		int dec = (int) (timespent/100 - second*10);
		
		timeText = second+"." + dec+ " s";
	}
}
