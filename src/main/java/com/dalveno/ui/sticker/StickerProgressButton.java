/*
 * Paints a sticker-package download control on top of the normal Button drawing, in one of three
 * states: initial (a download or pay icon, or a size label), downloading (a clipped horizontal bar
 * or a circular ring, with an optional percentage), and downloaded (a done icon or text).
 * initViews loads the drawables and paints once in the constructor. Callers set the flags
 * showText, needPay, drawCircle and size, then drive the view with setState and setProgress.
 * setState reads drawCircle when it is called to pick the background, so setDrawCircle must come
 * before setState to get the circular backgrounds.
 */
package com.dalveno.ui.sticker;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class StickerProgressButton extends Button {
	private String label;
	private Drawable normalDrawable = null;
	private Drawable doneDrawable = null;
	private Drawable payDrawable = null;
	private Drawable barDrawable = null;
	private int textColor;
	Paint textPaint = null;
	private Paint progressPaint;
	private Paint arcPaint;
	private Paint circlePaint;
	private Paint bgPaint;
	private int arcColor;
	private float arcStrokeWidth;
	private int circleColor;
	private int progressColor;
	private float strokeWidth;
	
	private float textSize = -1.0F;
	private int overlayTextColor;
	
	private int state;
	
	/**
	 * Starts at -1 until setProgress runs; setProgress clamps it into 0 to 100.
	 */
	private int progress = -1;
		
	private boolean showText = false;
	/**
	 * Byte count used by drawContent to build the KB or MB label.
	 */
	private int size = -1;
	private boolean needPay = false;

	private Context context;
	
	private final int defaultSize = -1;
	private final int defaultProgress = 0;

	
	public StickerProgressButton(Context context){
		this(context,null);
	}
	
	public StickerProgressButton(Context context, AttributeSet atts){
		super(context,atts);
		this.context = context;
		initViews();
	}
	
	/**
	 * Selects the ring or the bar in drawProgressBar, and the background set by setState.
	 */
	private boolean drawCircle = false;
	
	private RectF circleBounds = new RectF();
	private RectF arcBounds = new RectF();
	
	private void initViews(){
		strokeWidth = ScreenUtils.dpToPx(5);
		arcStrokeWidth = ScreenUtils.dpToPx(5);
		arcColor = Color.WHITE;
		circleColor = Color.TRANSPARENT;
		
		progressColor = getResources().getColor(R.color.ea);
		textSize = getResources().getDimension(R.dimen.l5);
		normalDrawable = getResources().getDrawable(R.drawable.ahs);
		// Bounds start at the origin; drawIcon and drawDoneIcon translate the canvas to centre the
		// icon.
		normalDrawable.setBounds(0, 0, normalDrawable.getIntrinsicWidth(), normalDrawable.getIntrinsicHeight());
		payDrawable = getResources().getDrawable((R.drawable.ahw));
		payDrawable.setBounds(0, 0, payDrawable.getIntrinsicWidth(), payDrawable.getIntrinsicHeight());
		doneDrawable = getResources().getDrawable(R.drawable.aht);
		doneDrawable.setBounds(0, 0, doneDrawable.getIntrinsicWidth(), doneDrawable.getIntrinsicHeight());
		// No bounds are set here because drawProgressBar stretches the bar to the full view on
		// every draw.
		barDrawable = getResources().getDrawable(R.drawable.ej);
		textColor = getResources().getColor(R.color.mp);
		overlayTextColor = Color.WHITE;
		
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setDither(false);
		
		// drawCircle is still false here, so the bar-style background is applied; a later
		// setDrawCircle(true) takes effect only after another setState call.
		setState(STICK_STATE_INIT);
		
		progressPaint = new Paint();
		progressPaint.setColor(progressColor);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setAntiAlias(true);
		progressPaint.setStrokeWidth(strokeWidth);
		
		arcPaint = new Paint();
		arcPaint.setColor(arcColor);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setAntiAlias(true);
		arcPaint.setStrokeWidth(arcStrokeWidth);
		
		circlePaint = new Paint();
		circlePaint.setColor(circleColor);
		circlePaint.setAntiAlias(true);
		
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);
		// Runs after Button's own drawing, so this content is painted over the background and any
		// button text.
		drawContent(canvas);  
    }
	
	public static final int STICK_STATE_INIT = 1;
	public static final int STICK_STATE_DOWNLOADING = 2;
	public static final int STICK_STATE_DOWNLOADED = 3;
	
	private void drawContent(Canvas canvas) {
		switch (this.state) {
		case STICK_STATE_INIT:
			if(!showText){
				drawIcon(canvas);
			} else {
				String sizeT;
				// Example: 524288 bytes gives "512 KB". Before setSize, -1/1024 truncates to 0,
				// giving "0 KB".
				if(size < 1024*1024){
					sizeT = size/1024 + " KB";
				} else {
					// size in tenths of a megabyte
					int sizeM = (int)(size * 10.0F / (1024*1024));
					sizeT = sizeM / 10 + "." + sizeM % 10 + " MB";
				}
				if(needPay){
					label = getResources().getString(R.string.pi) + "(" + sizeT + ")";
				}else{
					label = AppContext.getInstance().getString(R.string.pu, sizeT);
				}
				// The label text is uppercased before drawing.
				drawText(canvas, label.toUpperCase(), this.overlayTextColor);
			}
			break;
		case STICK_STATE_DOWNLOADING:
			drawProgressBar(canvas);
			if(this.showText){
				drawText(canvas, AppContext.getInstance().getString(R.string.pk, this.progress + "%"), this.overlayTextColor);
			}
			break;
		case STICK_STATE_DOWNLOADED:
			if(!showText){
				drawDoneIcon(canvas);
			} else {
				// Uses textColor, not the overlay colour used in the other two states.
				drawText(canvas, AppContext.getInstance().getString(R.string.pj), this.textColor);
			}
			break;
		default:
			break;
		}	
	}
	
	private void drawText(Canvas canvas, String text, int color){
		Rect bounds = new Rect();
		bounds.set(0, 0, getWidth(), getHeight());
		
		float width = textPaint.measureText(text);
		
		canvas.save();		
		
		textPaint.setColor(Color.TRANSPARENT);
		canvas.drawRect(bounds, textPaint);
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		// Centres the text's top-to-bottom box vertically. Example: height 100, metrics top -30
		// and bottom 8 give (100 - 8 - 30) / 2 + 30 = 61.
		int baseline = (int) (bounds.top + (bounds.bottom - bounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);
		// textPaint is shared between calls, so the colour is set again on every call.
		textPaint.setColor(color);
		canvas.drawText(text, bounds.centerX() - width / 2, baseline, textPaint);
		
		canvas.restore();
	}
	
	private void drawDoneIcon(Canvas canvas){
		int mWidth = getWidth();
		int mHeight = getHeight();
		int iconWidth = doneDrawable.getIntrinsicWidth();
		int iconHeight = doneDrawable.getIntrinsicHeight();
		int left = (mWidth - iconWidth) / 2;
		int top = (mHeight - iconHeight) / 2;
		canvas.save();
		canvas.translate(left, top);
		doneDrawable.draw(canvas);		
		canvas.restore();
	}
	
	public void setDrawCircle(boolean drawCircle){
		this.drawCircle = drawCircle;
	}
	
	private void drawProgressBar(Canvas canvas){
		int mWidth = getWidth();
		int mHeight = getHeight();
		canvas.save();
		
		if(drawCircle){
			// Example: progress 25 gives a 90-degree sweep.
			int sweep = this.progress * 360 / 100;
			
			// Insets the bounds by the wider stroke so neither arc is cut off at the view edges.
			float offset = Math.max(this.strokeWidth, this.arcStrokeWidth);
						
			circleBounds.set(offset, offset, getWidth() - offset, getHeight() - offset);
			arcBounds.set(offset, offset, getWidth() - offset, getHeight() - offset);
			
			float radius = (getWidth() - Math.min(this.strokeWidth, this.arcStrokeWidth) + Math.abs(this.strokeWidth-this.arcStrokeWidth)) / 2;
			canvas.drawCircle(getWidth()/2.0F, getHeight()/2.0F, radius, circlePaint);
			// 90 degrees is the bottom of the circle. The progress arc runs clockwise from there,
			// and the white arc on the next line draws the rest of the ring.
			canvas.drawArc(circleBounds, 90, sweep, false, progressPaint);
			canvas.drawArc(arcBounds, sweep + 90, 360 - sweep, false, arcPaint);
		}else{
			// Example: progress 40 on a 200 px wide view shows the left 80 px of the bar.
			int clipWidth = this.progress * mWidth / 100;
			canvas.clipRect(0, 0, clipWidth, mHeight);
			barDrawable.setBounds(0, 0, mWidth, mHeight);
			barDrawable.draw(canvas);
		}
		
		canvas.restore();
	}
	
	private void drawIcon(Canvas canvas){
		Drawable drawable = normalDrawable;
		if(this.needPay){
			drawable = this.payDrawable;
		}
		int mWidth = getWidth();
		int mHeight = getHeight();
		int iconWidth = drawable.getIntrinsicWidth();
		int iconHeight = drawable.getIntrinsicHeight();		
		int left = (mWidth - iconWidth) / 2;
		int top = (mHeight - iconHeight) / 2;
		canvas.save();
		canvas.translate(left, top);
		drawable.draw(canvas);
		canvas.restore();
	}
	
	/**
	 * Does not invalidate, so the change shows on the next redraw.
	 */
	public void setShowText(boolean showText){
		this.showText = showText;
	}
	
	/**
	 * Also picks the pay icon and the pay label in the initial state; no redraw is requested.
	 */
	public void setNeedPay(boolean needPay){
		this.needPay = needPay;
	}
	
	public void setSize(int size){
		this.size = size;
		invalidate();
	}
	
	/**
	 * For a value outside the three constants the state is stored, but the background is unchanged
	 * and drawContent draws nothing.
	 */
	public void setState(int state){
		this.state = state;
		switch (this.state) {
		case STICK_STATE_INIT:
			if(this.drawCircle){
				setBackgroundResource(R.drawable.ee);
			} else {
				setBackgroundResource(R.drawable.ef);
			}
			invalidate();
			break;
		case STICK_STATE_DOWNLOADING:
			if(this.drawCircle){
				setBackgroundResource(R.color.bv);
			} else {
				setBackgroundResource(R.drawable.eg);
			}
			invalidate();	
			break;
		case STICK_STATE_DOWNLOADED:
			if(this.drawCircle){
				setBackgroundResource(R.color.bv);
			} else {
				setBackgroundResource(R.drawable.eg);
			}
			invalidate();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Logs the raw value, then clamps it: 150 becomes 100 and -5 becomes 0.
	 */
	public void setProgress(int progress){
		FileLogger.info("progress:"+progress);
		this.progress = progress;
		if (this.progress < 0){
			this.progress = 0;
		} else if (this.progress > 100) {
			this.progress = 100;
		}
		invalidate();
	}
}
