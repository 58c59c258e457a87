/*
 * Draws a thirds grid: two white 1-pixel lines across and two down, over a view whose size comes
 * only from setWidth and setHeight.
 */
package com.dalveno.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CameraGridView extends View {
	private Paint gridPaint;

	private int gridWidth = -1;
	private int gridHeight = -2;

	
	public CameraGridView(Context context) {
		super(context);
		initPaint();
	}

	public CameraGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public CameraGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	private void initPaint() {
		gridPaint = new Paint();
		gridPaint.setColor(Color.WHITE);
		gridPaint.setStrokeWidth(1);
	}
	
	public void setWidth(int w) {
		gridWidth = w;
	}

	public void setHeight(int h) {
		gridHeight = h;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs from the parent are ignored; the values from setWidth and setHeight, or
		// the initial field values, are reported as they are.
		setMeasuredDimension(gridWidth, gridHeight);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		// Integer division: a height of 1000 puts the lines at 333 and 666, not 667.
		c.drawLine(0, gridHeight/3, gridWidth, gridHeight/3, gridPaint);
		c.drawLine(0, (gridHeight/3)*2, gridWidth, (gridHeight/3)*2, gridPaint);
		c.drawLine(gridWidth/3, 0, gridWidth/3, gridHeight, gridPaint);
		c.drawLine((gridWidth/3)*2, 0, (gridWidth/3)*2, gridHeight, gridPaint);
	}
}
