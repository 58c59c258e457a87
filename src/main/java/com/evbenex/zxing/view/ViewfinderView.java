/*
 * Draws the scanning overlay over the camera preview on every frame: the darkened area around the
 * framing rectangle, optional texts below it, the flash icon, a laser line moving down 5 px per
 * frame, and candidate result points. addPossibleResultPoint collects points between draws, and
 * each onDraw that finds some hands the list to lastPossibleResultPoints and starts a new one, so
 * a point is drawn large, then small, then dropped. onTouch hit-tests taps against the text box
 * and flash rectangle recorded while drawing and reports them through
 * CaptureActivity.ScanCallback. Nothing is drawn until setCameraManager has been called.
 */
package com.evbenex.zxing.view;

import ai.evroza.videochat.R;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.camera.CameraManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evbenex.zxing.decode.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation and result points.
 *
 */
public final class ViewfinderView extends View implements View.OnTouchListener {

  private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
  
  /**
   * Supplies the framing rectangles for drawing and the torch toggle; onDraw does nothing while it
   * is null.
   */
  private CameraManager cameraManager;
  private CaptureActivity.ScanCallback clickCallback;
  
  private final Paint paint;
  private final int maskColor;
  private final int resultColor;
  private final int laserColor;
  private final int pointColor;
  private int scannerAlpha;
  
  /**
   * Filled by addPossibleResultPoint and swapped out by onDraw; access is synchronized on the list
   * object, which is why onDraw replaces the list instead of clearing it.
   */
  private List<ResultPoint> possibleResultPoints;
  /**
   * Points from the previous draw, drawn smaller and fainter; null when that draw had none.
   */
  private List<ResultPoint> lastPossibleResultPoints;
  
  /**
   * When non-null, the mask is painted with resultColor instead of maskColor.
   */
  private Bitmap resultBitmap;
  private CharSequence rectBottomText;
  private CharSequence qrCodeText;
  /**
   * Text box recorded during onDraw, with qrCodeX its horizontal center; while all four are 0, no
   * tap can match it.
   */
  private int qrCodeX = 0;
  private int qrCodeY = 0;
  private int qrCodeWidth = 0;
  private int qrCodeHeight = 0;
  /**
   * Set on ACTION_DOWN so ACTION_UP acts only if the press also began on the same target.
   */
  private boolean touchedQrText = false;
  private boolean flashVisible;
  private Drawable flashDrawable;
  private boolean flashOn;
  private String flashLabel;
  
  /**
   * -1 means the laser has not started; onDraw then puts it at the top of the band.
   */
  private int laserY = -1;
  private boolean touchedFlash = false;
  /**
   * Recomputed on every onDraw and reused by onTouch for hit-testing.
   */
  private Rect flashRect = new Rect();

  // This constructor is used when the class is built from an XML resource.
  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Resources resources = getResources();
    maskColor = resources.getColor(R.color.viewfinder_mask);
    resultColor = resources.getColor(R.color.result_view);
    laserColor = resources.getColor(R.color.viewfinder_laser);
    pointColor = resources.getColor(R.color.possible_result_points);
    scannerAlpha = 0;
    // Kept bounded by addPossibleResultPoint, which trims it once it passes 20 entries.
    possibleResultPoints = new ArrayList<ResultPoint>(5);
    lastPossibleResultPoints = null;
    // The flash starts in the off state; setFlashState swaps the drawable and label.
    flashDrawable = context.getResources().getDrawable(R.drawable.yc_flash_close);
    flashLabel = getContext().getString(R.string.flash_off);
  }

  public void setRectBottomText(CharSequence text) {
    rectBottomText = text;
  }

  /**
   * The touch listener is installed only here, so without a qrcode text the flash icon does not
   * react to taps either.
   */
  public void setQrCodeText(CharSequence text) {
    qrCodeText = text;
    setOnTouchListener(this);
  }
  
  public void setCameraManager(CameraManager cameraManager) {
    this.cameraManager = cameraManager;
  }
 
  @SuppressLint("DrawAllocation")
  @Override
  public void onDraw(Canvas canvas) {
    if (cameraManager == null) {
      return; // not ready yet, early draw before done configuring
    }
    Rect frame = cameraManager.getFramingRect();
    Rect previewFrame = cameraManager.getFramingRectInPreview();
    if (frame == null || previewFrame == null) {
      return;
    }
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    // The band is centered vertically using the frame width as its height: a 1920 px canvas with
    // frame left 240 and right 839 gives frameWidth 600, capY 660 and frameBottom 1260.
    int frameWidth = frame.right+1 - frame.left;
    int capY = (height - frameWidth) / 2;
    int frameBottom = height - capY;

    // Draw the exterior (i.e. outside the framing rect) darkened
    paint.setColor(resultBitmap != null ? resultColor : maskColor);
    canvas.drawRect(0, 0, width, capY, paint);
    canvas.drawRect(0, capY, frame.left, frameBottom, paint);
    canvas.drawRect(frame.right+1, capY, width, frameBottom, paint);
    canvas.drawRect(0, frameBottom, width, height, paint);

    // A font scale of 0 or less falls back to 1.
    float fontScale = getFontScale(getContext());
    if(fontScale <= 0) {
      fontScale = 1.0f;
    }

      // Both texts are centered on centerX (Align.CENTER after translating there), the bottom text
      // 25 dp and the qrcode text 101 dp below the band.
      int centerX = width/2;
      int bottomTextHeight = dpToPx(getContext(),25);
      // Draw bottom text if available
      if (!TextUtils.isEmpty(rectBottomText)) {
          canvas.save();
          TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
          textPaint.setColor(0xFFFFFFFF);
          textPaint.setTextSize(dpToPx(getContext(), 14 * fontScale));
          textPaint.setStyle(Paint.Style.FILL);
          textPaint.setTextAlign(Paint.Align.CENTER);
          StaticLayout layout = new StaticLayout(rectBottomText, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
          canvas.translate(centerX, frameBottom + bottomTextHeight);
          layout.draw(canvas);
          canvas.restore();
      }

      int qrTextHeight = dpToPx(getContext(), 101);
      // Draw qrcode text if available
      if (!TextUtils.isEmpty(qrCodeText)) {
          canvas.save();
          TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
          textPaint.setColor(getResources().getColor(R.color.viewfinder_qr_code_button));
          textPaint.setTextSize(dpToPx(getContext(), 14 * fontScale));
          textPaint.setStyle(Paint.Style.FILL);
          textPaint.setTextAlign(Paint.Align.CENTER);
          StaticLayout layout = new StaticLayout(qrCodeText, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
          canvas.translate(centerX, frameBottom + qrTextHeight);
          qrCodeX = centerX;
          // Since the layout is as wide as the canvas, the tap box spans about the full width, and
          // isInsideQrText reaches one layout height above and below this y.
          qrCodeY = frameBottom + qrTextHeight;
          qrCodeWidth = layout.getWidth();
          qrCodeHeight = layout.getHeight();
          layout.draw(canvas);
          canvas.restore();
      }
    //Place flash icon
    flashRect.left = centerX - 40* frameWidth / 400;
    flashRect.top = frameBottom - 100* frameWidth / 400;
    flashRect.right = flashRect.left + frameWidth/5;
    flashRect.bottom = flashRect.top + frameWidth/5;
    // The rectangle is updated even while hidden, but onTouch ignores it unless flashVisible.
    if (flashVisible) {
      // Draw flash icon
      canvas.save();
      flashDrawable.setBounds(flashRect);
      flashDrawable.draw(canvas);
      canvas.restore();
    }

    // Draw the moving "laser scanner" line to show decoding is active
    paint.setColor(laserColor);

    // The line moves 5 px per draw from capY and jumps back on reaching frameBottom; from 660 it
    // takes 120 draws to reach 1260.
    if(laserY == -1) {
      laserY = capY;
    }else {
      laserY = laserY + 5;
      if(laserY >= frameBottom) {
        laserY = capY;
      }
    }

    int middle = laserY;
    // The line is 4 px tall, inset 2 px from the left edge and 1 px from the right.
    canvas.drawRect(frame.left + 2, middle - 2, frame.right - 1, middle + 2, paint);

    // Points come in preview coordinates and are scaled to the framing rect: a frame 600 wide over
    // a preview rect 300 wide gives scaleX 2, so x 50 lands at frame.left + 100.
    float scaleX = frame.width() / (float) previewFrame.width();
    float scaleY = frame.height() / (float) previewFrame.height();

    // Locals keep the current lists so the swap below still lets this frame draw them.
    List<ResultPoint> currentPossible = possibleResultPoints;
    List<ResultPoint> currentLast = lastPossibleResultPoints;
    int frameLeft = frame.left;
    int frameTop = frame.top;
    if (currentPossible.isEmpty()) {
      lastPossibleResultPoints = null;
    } else {
      // New points go to a fresh list, while this frame's points become the faint set for the next
      // draw.
      possibleResultPoints = new ArrayList<ResultPoint>(5);
      lastPossibleResultPoints = currentPossible;
      paint.setAlpha(160);
      paint.setColor(pointColor);
      synchronized (currentPossible) {
        for (ResultPoint point : currentPossible) {
          canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                            frameTop + (int) (point.getY() * scaleY),
                            6.0f, paint);
        }
      }
    }
    if (currentLast != null) {
      paint.setAlpha(80);
      paint.setColor(pointColor);
      synchronized (currentLast) {
        for (ResultPoint point : currentLast) {
          canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                            frameTop + (int) (point.getY() * scaleY),
                            3.0f, paint);
        }
      }
    }

    // Request another update at the animation interval, repainting only the area
    // around the framing rect.
    postInvalidateDelayed(10L,
        frame.left - 6,
        frame.top - 6,
        frame.right + 6,
        frame.bottom + 6);
  }

  /**
   * The field is set to null before recycle so it never points at a recycled bitmap; the redraw
   * restores the normal mask color.
   */
  public void clearResultBitmap() {
    Bitmap temp = resultBitmap;
    resultBitmap = null;
    if (temp != null) {
      temp.recycle();
    }
    invalidate();
  }
  
  /**
   * Adds a possible result point for the viewfinder.
   *
   * @param point point to add for display
   */
  public void addPossibleResultPoint(ResultPoint point) {
    // Past 20 entries the oldest are dropped down to the newest 10: adding the 21st clears the
    // first 11.
    List<ResultPoint> points = possibleResultPoints;
    synchronized (points) {
      points.add(point);
      int size = points.size();
      if (size > 20) {
        // trim it
        points.subList(0, size-10).clear();
      }
    }
  }

  /**
   * Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, plus 0.5 gives 39.
   */
  public static int dpToPx(Context context, float dp) {
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (dp * scale + 0.5f);
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // A press is claimed on ACTION_DOWN only if it lands on the qrcode text or a visible flash
    // icon, which is what lets this listener receive the matching ACTION_UP; lifting outside the
    // same target does nothing. Other actions are not consumed.
    switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchedQrText = isInsideQrText(motionEvent.getX(), motionEvent.getY());
            touchedFlash = flashRect.contains((int)motionEvent.getX(), (int)motionEvent.getY()) && flashVisible;
            return touchedQrText || touchedFlash;
        case MotionEvent.ACTION_UP:
            if (touchedQrText) {
              touchedQrText = isInsideQrText(motionEvent.getX(), motionEvent.getY());  
              if (touchedQrText && clickCallback != null)
                clickCallback.onBackClicked();
              touchedQrText = false;
              return true;
            }
            if (touchedFlash) {
                touchedFlash = flashRect.contains((int)motionEvent.getX(), (int)motionEvent.getY()) && flashVisible;
                if (touchedFlash) {
                  // The new state comes from cameraManager.toggleTorch(); the callback then gets the updated
                  // flashOn.
                  setFlashState(cameraManager.toggleTorch());
                  if (clickCallback != null)
                    clickCallback.onFlashToggled(flashOn);
                }
              }
            break;
    }
    return false;
  }
  
  /**
   * qrCodeY is the top of the drawn text, yet the box reaches a full layout height above and below
   * it.
   */
  private boolean isInsideQrText(float x, float y) {
    return  y < qrCodeY+qrCodeHeight && 
            y > qrCodeY-qrCodeHeight &&
            x < qrCodeX + qrCodeWidth/2 &&
            x > qrCodeX - qrCodeWidth/2;
  }
  
  public void setClickCallback(CaptureActivity.ScanCallback callback) {
    this.clickCallback = callback;
  }
  
  /**
   * A state of 0 is taken as flash on and any other value as off; only the drawable and label
   * change here.
   */
  public void setFlashState(int state) {
    flashOn = (state == 0);
    if (flashOn) {
      flashDrawable = getContext().getResources().getDrawable(R.drawable.yc_flash_open);
      flashLabel = getContext().getString(R.string.flash_on);
    } else {
      flashDrawable = getContext().getResources().getDrawable(R.drawable.yc_flash_close);
      flashLabel = getContext().getString(R.string.flash_off);
    }
  }
  
  public void setFlashVisible(boolean visible) {
    flashVisible = visible;
    requestLayout();
  }

  /**
   * The system font scale, used to enlarge the 14 dp overlay text.
   */
  public static float getFontScale(Context context) {
      return context.getResources().getConfiguration().fontScale;
  }
}
