/*
 * Draws a ring whose arc turns progress/max into a sweep angle. It treats the value as a fraction
 * of the view's height and takes an arccosine against the radius. An optional secondary arc, drawn
 * first, covers the complementary part of the circle for its own value. Attributes are read before
 * the paints are built, because each paint copies the color and stroke width only when it is
 * created. After that, setters update the paint and request a redraw. onSizeChanged fits the arc
 * bounds into a square inset by the padding and the stroke width.
 */
package com.dalveno.video.ui.view;

import ai.evroza.videochat.AttributeResources;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class YcCircularProgressBar extends View {

	public  YcCircularProgressBar(Context context) {
		super(context);
		this.initPaints();
	}

	public YcCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.loadAttributes(attrs, 0);
		this.initPaints();
	}

	public YcCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.loadAttributes(attrs, defStyle);
		this.initPaints();
	}

	@TargetApi(21)
	public YcCircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.loadAttributes(attrs, defStyleAttr);
		this.initPaints();
	}

	/**
	 * Reads styleable indices 0 to 6 into the enabled flag, max, progress, progress color,
	 * secondary progress, secondary color and stroke width, in that order. Missing values keep the
	 * field initializers, except that both progress values default to 0 and the stroke width
	 * defaults to 20 px.
	 */
	private void loadAttributes(AttributeSet attrs, int defStyle) {
		// Obtains the styled attributes from the XML file.
		final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AttributeResources.Styleable.YcCircularProgressBar, defStyle, 0);
		try {
			secondaryProgressEnabled = typedArray.getBoolean(0, secondaryProgressEnabled);
			secondaryColor = typedArray.getColor(5, this.secondaryColor);
			secondaryProgress = typedArray.getInt(4, 0);
			progressColor = typedArray.getColor(3, this.progressColor);
			progress = typedArray.getInt(2, 0);
			maxProgress = typedArray.getInt(1, this.maxProgress);
			strokeWidth = typedArray.getDimensionPixelOffset(6, 20);
		} finally {
			// Recycling in finally releases the TypedArray even if a read throws.
			typedArray.recycle();
		}
	}

	private boolean secondaryProgressEnabled = false;
	private int  secondaryProgress;
	private int  secondaryColor      = Color.WHITE;
	/**
	 * Stays null until secondary progress is enabled, which is why applyStrokeWidth and
	 * setSecondaryProgressColor check for null.
	 */
	private Paint secondaryPaint      = null;

	private Paint progressPaint     = null;
	private int   progress;
	private int   progressColor     = Color.BLACK;
	private float strokeWidth       = 20f;
	private RectF arcBounds         = new RectF();

	private int maxProgress = 100;

	private void initPaints() {
		this.initSecondaryPaint();
		this.initProgressPaint();
	}

	/**
	 * Builds the paint once and only while the secondary arc is enabled, copying the color and
	 * stroke width current at that moment.
	 */
	private void initSecondaryPaint() {
		if(this.secondaryProgressEnabled)
		{
			if (this.secondaryPaint==null) {
				this.secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				this.secondaryPaint.setColor(this.secondaryColor);
				this.secondaryPaint.setStyle(Paint.Style.STROKE);
				this.secondaryPaint.setStrokeWidth(this.strokeWidth);
			}
		}

	}

	private void initProgressPaint() {
		if(this.progressPaint==null)
		{
			this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.progressPaint.setColor(this.progressColor);
			this.progressPaint.setStyle(Paint.Style.STROKE);
			this.progressPaint.setStrokeWidth(this.strokeWidth);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius comes from the width alone. When the height equals the width, the acos
		// argument below runs from 1 at zero progress to -1 at max.
		float r = (float)(getWidth())/2 ;
		float s ;
		if(this.secondaryProgressEnabled)
		{
			// For a 200 px square with secondary progress 25 of 100: (100-50)/100=0.5 and acos
			// gives 60 degrees. The arc therefore starts at 30 and sweeps 300 degrees, the part a
			// primary arc at that value would leave out.
			s = (float)(Math.acos((r - (float)this.getSecondaryProgress()/this.getMaxProgress()*this.getHeight())/r)*180/Math.PI);
			canvas.drawArc(this.arcBounds, 2*s-90, 360f-2*s, false, this.secondaryPaint);
		}
		// For a 200 px square, progress 50 of 100 gives (100-100)/100=0, so s=90 and the arc
		// sweeps 180 degrees from the top. Progress 0 gives no arc, and 100 gives a full circle.
		s = (float)(Math.acos((r - (float)this.getProgress()/this.getMaxProgress()*this.getHeight())/r)*180/Math.PI);
		canvas.save();
		canvas.drawArc(this.arcBounds, -90f, 2*s, false, this.progressPaint);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Takes the shorter side so the bounds stay square.
		if (width >= height)
			width=height;
		int paddingLeft = this.getPaddingLeft();
		int paddingTop   = this.getPaddingTop();
		// Both far edges subtract the left and top padding. A 200 px side with no padding and a
		// stroke of 20 gives bounds from 20,20 to 180,180.
		this.arcBounds.set(paddingLeft+strokeWidth,
				paddingTop +strokeWidth,
				width-paddingLeft-strokeWidth,
				width-paddingTop-strokeWidth);

	}

	/**
	 * Disabling only clears the flag, and the secondary arc disappears at the next redraw
	 * triggered elsewhere.
	 */
	public void setSecondaryProgressEnable(boolean enable)
	{
		this.secondaryProgressEnabled = enable;
		if(this.secondaryProgressEnabled)
		{
			this.initSecondaryPaint();
			this.invalidate();
		}

	}

	public int getProgress() {
		return this.progress;
	}

	public int getSecondaryProgress() {
		return this.secondaryProgress;
	}

	/**
	 * Values above max wrap by modulo: with max 100, a value of 250 becomes 50, while exactly 100
	 * stays a full circle.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		if(this.progress>this.getMaxProgress())
			this.progress = this.progress%this.getMaxProgress();
		this.invalidate();
	}

	/**
	 * Stores the value even while disabled, but redraws only when the secondary arc is enabled.
	 */
	public void setSecondaryProgress(int progress) {
		this.secondaryProgress = progress;
		if(this.secondaryProgress>this.getMaxProgress())
			this.secondaryProgress = this.secondaryProgress%this.getMaxProgress();
		if(this.secondaryProgressEnabled)
		{
			this.initSecondaryPaint();
			this.invalidate();
		}
	}


	public int getMaxProgress() {
		return this.maxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		// Zero or a negative value is ignored, so this setter never stores a divisor for onDraw
		// that is not positive.
		if (maxProgress > 0) {
			this.maxProgress = maxProgress;
			this.invalidate();
		}
	}

	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
		// Every constructor creates progressPaint, so this can be called at any time after
		// construction.
		this.progressPaint.setColor(this.progressColor);
		this.invalidate();
	}

	public void setProgressColorResource(int progressColorResource) {
		this.setProgressColor(this.getResources().getColor(progressColorResource));
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		this.applyStrokeWidth();
		this.invalidate();
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
		this.applyStrokeWidth();
		this.invalidate();
	}

	private void applyStrokeWidth() {
		this.progressPaint.setStrokeWidth(this.strokeWidth);
		if (this.secondaryPaint != null)
			this.secondaryPaint.setStrokeWidth(this.strokeWidth);
		// Re-running onSizeChanged with the current size recomputes the bounds inset for the new
		// stroke width.
		this.onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}

	/**
	 * While disabled no redraw happens. An existing paint takes the color at once; a paint created on enabling reads it then.
	 */
	public void setSecondaryProgressColor(int progressColor) {
		this.secondaryColor = progressColor;
		if (this.secondaryPaint != null)
			this.secondaryPaint.setColor(this.secondaryColor);
		if(this.secondaryProgressEnabled)
		{
			this.invalidate();
		}
	}

	public void setSecondaryProgressColorResource(int progressColorResource) {
		this.setSecondaryProgressColor(this.getResources().getColor(progressColorResource));
	}
}
