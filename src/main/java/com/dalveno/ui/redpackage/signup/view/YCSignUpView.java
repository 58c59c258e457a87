/*
 * Draws a horizontal progress row of seven markers (six numbered circles and a final image) and
 * reports taps on them. onSizeChanged lays the markers out on a grid derived from the view width
 * and stores a hit-test Region for each marker. onTouchEvent checks a down event against those
 * regions. onDraw repaints from currentStep and endSelected, which setStep changes. Markers below
 * currentStep are drawn as bitmaps and the rest as outlined numbered circles, with a connector
 * line in each gap after the first marker.
 */
package com.dalveno.ui.redpackage.signup.view;

import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.AppContext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class YCSignUpView extends View {
	
	/**
	 * Connector colors for done and pending gaps; loadBitmap sets both, and activeColor, from the
	 * same color resource.
	 */
	private int pendingLineColor;
	private int doneLineColor;
	private int activeColor;
	/**
	 * The last index, stepCount - 1, is the end image; every other index is a circle.
	 */
	private int stepCount = 7;
	/**
	 * Markers with an index below this are drawn as done; the value ranges from 0 to stepCount, so
	 * 7 marks every marker, including the end image, as done.
	 */
	private int currentStep= 0;
	/**
	 * Chooses the selected end image, which can only show once currentStep equals stepCount.
	 */
	private boolean endSelected = false;
	
	private float textBaseline;
	/**
	 * Stays empty until the first layout with a nonzero size; once set, it stops
	 * updateTextBaseline from recomputing.
	 */
	private Rect bounds = new Rect();
	private Paint paint;
	private PaintFlagsDrawFilter drawFilter;
	
	private Bitmap stepBitmap;
	private Bitmap endBitmap;
	private Bitmap endSelectedBitmap;
	
	private Path step0Path;
	private Path step1Path;
	private Path step2Path;
	private Path step3Path;
	private Path step4Path;
	private Path step5Path;
	private Path lastPath;
	
	/**
	 * Hit areas for onTouchEvent; they are empty until onSizeChanged runs, so earlier touches
	 * match nothing.
	 */
	private Region step0Region;
	private Region step1Region;
	private Region step2Region;
	private Region step3Region;
	private Region step4Region;
	private Region step5Region;
	private Region lastIconRegion;
	
	/**
	 * Region.setPath needs a clip; this one spans minus to plus the view size so it covers every
	 * marker.
	 */
	private Region clipRegion;

	private ClickItemListener clickItemListener;
	
	public interface ClickItemListener{
		/**
		 * current is currentStep at tap time; destination is the tapped marker index plus one,
		 * from 1 to 7.
		 */
		void onStepClick(int current,int destination);
	}
	
	public YCSignUpView(Context context) {
		this(context,null);
	}
	
	public YCSignUpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The order matters: the paths and regions must exist before onSizeChanged resets them,
		// and endBitmap must be loaded before onSizeChanged measures the end image.
		this.initPaths();
		this.initPaint();
		this.loadBitmap(context);
	}
	
	public void setClickItemListener(ClickItemListener clickItemListener){
		this.clickItemListener = clickItemListener;
	}
	
	/**
	 * Accepts 0 to stepCount inclusive and silently ignores anything else.
	 */
	public void setStep(int step,boolean selected){
		if (step > stepCount || step<0) {
			return;
		}
		endSelected = selected;
		currentStep = step;
		invalidate();
	}
	
	private void initPaths(){
		step0Path = new Path();
		step1Path = new Path();
		step2Path = new Path();
		step3Path = new Path();
		step4Path = new Path();
		step5Path = new Path();
		lastPath = new Path();
		
		step0Region = new Region();
		step1Region = new Region();
		step2Region = new Region();
		step3Region = new Region();
		step4Region = new Region();
		step5Region = new Region();
		lastIconRegion = new Region();
	}
	
	private void initPaint(){
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(activeColor);
		drawFilter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); 
	}
	
	private void loadBitmap(Context context){
		stepBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.ahi);
		endBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.ahj);
		endSelectedBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.ahk);
		activeColor = AppContext.getInstance().getResources().getColor(R.color.ho);
        pendingLineColor = activeColor;
        doneLineColor = activeColor;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateTextBaseline();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawSteps(canvas);
	}
	
	private void updateTextBaseline(){
		// Runs only while bounds is unset, so the first layout with a nonzero size fixes the
		// baseline and later resizes keep it; it also leaves center alignment and a 16dp text size
		// on the shared paint for drawStepNumber.
		if(bounds.bottom == 0 || bounds.right == 0){
			bounds.set(0, 0, getWidth(), getHeight());
	        paint.setTextAlign(Paint.Align.CENTER);
	        paint.setTextSize(ScreenUtils.dpToPx(16));
	        FontMetricsInt fontMetrics = paint.getFontMetricsInt();
	        // Offset from the vertical center to a baseline that centers the font box; top is
	        // negative, so top -20 and bottom 5 give 25/2 - 5 = 7 in integer math.
	        float baseline = (fontMetrics.bottom - fontMetrics.top)/2 - fontMetrics.bottom;
	        textBaseline = bounds.centerY() + baseline;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clipRegion = new Region(-w, -h, w, h);
		step0Path.reset();
		step1Path.reset();
		step2Path.reset();
		step3Path.reset();
		step4Path.reset();
		step5Path.reset();
		lastPath.reset();
		
		// each step is two units wide, followed by a one-unit gap (none after the last)
		int height = getWidth() / (3 * stepCount - 1);
		for(int i=0;i<stepCount;i++){
			// With unit 20, marker 0 sits at 20, marker 1 at 80, and the end marker (i = 6) at
			// 380, so its circle box ends exactly at the right edge.
			int cX = (3*i + 1) * height;
			int cY = getHeight()/2;
			if(i == stepCount-1){
				// The end rectangle keeps the end bitmap's aspect ratio: it is 2 units tall and
				// reaches bitmap width * unit / bitmap height on each side of cX, in integer math.
				int roundRectW = cX + endBitmap.getWidth() * height / endBitmap.getHeight();
				int roundRectH = cY + height;
				RectF roundRect = new RectF(cX - endBitmap.getWidth() * height / endBitmap.getHeight(), cY - height, roundRectW, roundRectH);
				lastPath.addRect(roundRect, Direction.CW);
				lastIconRegion.setPath(lastPath, clipRegion);
			}else if(i == 0){
				step0Path.addCircle(cX, cY, height, Direction.CW);
				step0Region.setPath(step0Path, clipRegion);
			}else if(i == 1){
				step1Path.addCircle(cX, cY, height, Direction.CW);
				step1Region.setPath(step1Path, clipRegion);
			}else if(i == 2){
				step2Path.addCircle(cX, cY, height, Direction.CW);
				step2Region.setPath(step2Path, clipRegion);
			}else if(i == 3){
				step3Path.addCircle(cX, cY, height, Direction.CW);
				step3Region.setPath(step3Path, clipRegion);
			}else if(i == 4){
				step4Path.addCircle(cX, cY, height, Direction.CW);
				step4Region.setPath(step4Path, clipRegion);
			}else if(i == 5){
				step5Path.addCircle(cX, cY, height, Direction.CW);
				step5Region.setPath(step5Path, clipRegion);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			int x = (int) event.getX();
			int y = (int) event.getY();
			int destination = -1;
			// Tapping circle i reports destination i + 1, and only while currentStep is at most i,
			// so done circles report nothing.
			if(step0Region.contains(x, y)){
				if(currentStep < 1){
					destination = 1;
				}
			}else if(step1Region.contains(x, y)){
				if(currentStep < 2){
					destination = 2;
				}
			}else if(step2Region.contains(x, y)){
				if(currentStep < 3){
					destination = 3;
				}
			}else if(step3Region.contains(x, y)){
				if(currentStep < 4){
					destination = 4;
				}
			}else if(step4Region.contains(x, y)){
				if(currentStep < 5){
					destination = 5;
				}
			}else if(step5Region.contains(x, y)){
				if(currentStep < 6){
					destination = 6;
				}
			}else if(lastIconRegion.contains(x, y)){
				// setStep never lets currentStep exceed stepCount, so a tap on the end image is
				// always reported.
				if(currentStep <= 7){
					destination = 7;
				}
			}
			
			if (destination != -1 && clickItemListener != null) {
				clickItemListener.onStepClick(currentStep,destination);
			}
		}
		
		// Consumes every event, including those outside the markers.
		return true;
	}
	
	private void drawSteps(Canvas canvas){
		// Repeats the onSizeChanged grid math so the drawn markers line up with the hit areas.
		int height = getWidth() / (3 * stepCount - 1);
		for(int i=0;i<stepCount;i++){
			// Reset on each pass because drawConnector recolors the shared paint at the end of the
			// previous iteration.
			paint.setColor(activeColor);
			int cX = (3*i + 1) * height;
			int cY = getHeight()/2;
			if(i < currentStep){
				if(i == stepCount-1){
					// Reached only when currentStep equals stepCount.
					if (endSelected) {
						Rect srcRect = new Rect(0, 0, endSelectedBitmap.getWidth(), endSelectedBitmap.getHeight());
						// The product and division are done in int before widening, so the
						// half-width truncates like the hit rectangle.
						float last = endSelectedBitmap.getWidth() * height / endSelectedBitmap.getHeight();
						RectF dstRect = new RectF(cX - last, cY - height, cX + last, cY + height);
						drawBitmap(canvas, srcRect, dstRect,endSelectedBitmap);
					}else{
						Rect srcRect = new Rect(0, 0, endBitmap.getWidth(), endBitmap.getHeight());
						float last = endBitmap.getWidth() * height / endBitmap.getHeight();
						RectF dstRect = new RectF(cX - last, cY - height, cX + last, cY + height);
						drawBitmap(canvas, srcRect, dstRect,endBitmap);
					}
				}else{
					Rect srcRect = new Rect(0, 0, stepBitmap.getWidth(), stepBitmap.getHeight());
					RectF dstRect = new RectF(cX - height, cY - height, cX + height, cY + height);
					drawBitmap(canvas, srcRect, dstRect,stepBitmap);
				}
			}else{
				if(i == stepCount-1){
					Rect srcRect = new Rect(0, 0, endBitmap.getWidth(), endBitmap.getHeight());
					float last = endBitmap.getWidth() * height / endBitmap.getHeight();
					RectF dstRect = new RectF(cX - last, cY - height, cX + last, cY + height);
					drawBitmap(canvas, srcRect, dstRect,endBitmap);
				}else{
					// The number is drawn with FILL style before drawRingCircle switches the
					// shared paint to STROKE.
					drawStepNumber(canvas, cX, i);
					drawRingCircle(canvas, cX, cY, height);
				}
			}
			// Puts the line in the one-unit gap left of this marker, inset 2dp from each side;
			// with unit 20 at density 1, marker 1 at 80 gives a line from 42 to 58 inside the gap
			// from 40 to 60.
			int intervalEnd = cX - height - ScreenUtils.dpToPx(2);
			drawConnector(canvas,i,intervalEnd - height + ScreenUtils.dpToPx(4),intervalEnd);
		}
	}
	
	private void drawBitmap(Canvas canvas,Rect srcRect,RectF dstRect,Bitmap bitmap){
		canvas.setDrawFilter(drawFilter);
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
	}
	
	private void drawRingCircle(Canvas canvas,float cX,float cY,float radius){
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(ScreenUtils.dpToPx(1));
		canvas.drawCircle(cX, cY, radius, paint);
	}
	
	private void drawStepNumber(Canvas canvas,float cX,int index){
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(ScreenUtils.dpToPx(2));
		canvas.drawText(String.valueOf(index+1), cX, textBaseline, paint);
	}
	
	private void drawConnector(Canvas canvas,int index,int intervalStart,int intervalEnd){
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(ScreenUtils.dpToPx(1));
		// Index 0 has no gap to its left, so no line is drawn there.
		if (index > 0) {
			if(index < currentStep){
				paint.setColor(doneLineColor);
			}else{
				paint.setColor(pendingLineColor);
			}
			canvas.drawLine(intervalStart, getHeight()/2, intervalEnd, getHeight()/2, paint);
		}
	}
	
}
