/*
 * Draws a focus marker bitmap at the top-left corner of a rectangle given through setFocus, and
 * draws nothing while the flag is off.
 */
package com.dalveno.camera;

import ai.evroza.videochat.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class FocusRectView extends View {
	/* Focus Rect Displayed */
	private boolean focusVisible = false;
    private Paint focusPaint;
    private Bitmap focusBitmap;
	private Rect focusRect;
	
	public FocusRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		focusPaint = new Paint();
		focusVisible = false;
	}
	
	public void setFocus(boolean state, Rect rect) {
		focusVisible = state;
		focusRect = rect;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (focusVisible) {
			// Decoded on the first visible draw and kept for later draws.
			if (focusBitmap == null) {
				focusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.atk);
			}
			// Only left and top are used; focusRect must be non-null whenever focusVisible is
			// true.
			canvas.drawBitmap(focusBitmap, focusRect.left, focusRect.top, focusPaint);
		}
	}
}
