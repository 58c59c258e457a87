/*
 * A custom View that draws a round hold-to-record voice button and turns touches into record,
 * cancel, lock, send and delete actions, reported through its Listener. Touch handling moves the
 * State field between NORMAL, HOLD, CANCEL, LOCK, LOCKED and UNLOCK, and onDraw paints a different
 * layout for each state. The callers drive the rest: onPress asks them to start, they call
 * beginRecording to enter HOLD and start the timer, then setTimerText, showUnlocked or reset as
 * recording goes on. Value animators change the pressProgress and lockProgress fields and redraw,
 * so ring sizes follow them. onMeasure must run before any draw or touch, because it sets center
 * and maxRadius.
 */
package com.dalveno.ui.conversation.panels;

import ai.evroza.videochat.FileFormatter;
import ai.evroza.videochat.DisplayUtils;
import ai.evroza.videochat.Logger;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ThreadHelper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class VoiceInputPanelUI extends View {
    Context context;

    int normalColor;
    int holdColor;
    int lockedColor;
    int lockedAccentColor;
    int holdRingColor;
    int accentColor;
    int warningColor;
    int textColor;
    int timerColor;

    int circleColor;
    int viewWidth;
    int viewHeight;
    /**
     * Set in onMeasure to the horizontal middle, one tenth of the height below the vertical
     * middle; it stays null until the first measure pass.
     */
    Point center;
    int buttonRadius;
    int holdRadius;
    /**
     * The distance from center to a top corner, the farthest corner because center sits below the
     * middle, so a ring of this radius covers the whole view.
     */
    int maxRadius;
    int textSize;
    int textOffsetY;
    int holdTextOffsetY;
    int timerTextSize;
    int lockedTimerOffsetY;
    int holdTimerOffsetY;
    int iconPadding;

    Paint circlePaint = new Paint();
    Paint bitmapPaint = new Paint();
    Paint textPaint = new Paint();
    Paint timerPaint = new Paint();
    Paint ringPaint = new Paint();
    Paint ring2Paint = new Paint();
    Paint linePaint = new Paint();
    TextPaint layoutPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    Bitmap micBitmap;
    Bitmap leftIconBitmap;
    Bitmap rightIconBitmap;
    Bitmap idleIconBitmap;
    Bitmap cancelIconBitmap;
    Bitmap lockIconBitmap;
    Bitmap lockedIconBitmap;
    Bitmap unlockIconBitmap;
    Bitmap lockArrowBitmap;

    /**
     * Points at deleteBitmap or deletePressedBitmap; touch handling swaps it to show press
     * feedback in UNLOCK.
     */
    Bitmap currentDeleteBitmap;
    Bitmap deleteBitmap;
    Bitmap deletePressedBitmap;

    String normalText;
    String holdText;
    String cancelText;
    String lockText;
    String unlockHintText;
    String lockedText;
    String unlockText;

    // State enum
    public enum State {
        NORMAL,      // 普通状态
        HOLD,        // 按住录音
        CANCEL,      // 滑向左侧，松开取消
        LOCK,        // 滑向右侧，松开锁定
        LOCKED,      // 已锁定录音
        UNLOCK       // 录音结束，可发送或删除
    }

    /**
     * Picks the branch in onDraw and in onTouchEvent; only code on the UI thread changes it.
     */
    State status = State.NORMAL;
    /**
     * Filled by onDraw only while in UNLOCK, so a delete hit test uses the bounds from the last
     * draw; before that draw the rect is empty and nothing hits it.
     */
    RectF deleteBounds;

    /**
     * Each detector gets the DOWN and the UP of one tap so that its onSingleTapUp fires; an
     * ACTION_CANCEL fed in between drops that tap.
     */
    private GestureDetector sendGestureDetector;
    private GestureDetector lockedGestureDetector;
    private GestureDetector deleteGestureDetector;

    // 动画相关
    ValueAnimator pressAnimator;    // 圆扩展动画
    ValueAnimator releaseAnimator; // 圆收缩动画
    ValueAnimator lockAnimator;     // 内环动画
    ValueAnimator timerAnimator;
    /**
     * Scales the outer ring from holdRadius (0) to maxRadius (1); pressAnimator and
     * releaseAnimator both write it.
     */
    float pressProgress = 0f;   // 按压进度 0-1
    float lockProgress = 0f;        // 内环动画进度

    // 时间相关
    long recordStartTime = 0;
    /**
     * Replaced with FileFormatter.formatCallDuration output by reset, startHold, showUnlocked and
     * setTimerText.
     */
    String timerText = "0:0";

    /**
     * Every callback runs on the UI thread from touch handling or gesture detectors in this view.
     */
    public interface Listener {
        void onPress();

        // 停止录音
        void onRecordStop(boolean isTapped);

        // 取消录音
        void onCancel();

        // 点击发送录音
        void onSend();
    }

    Listener listener = null;

    /**
     * Many touch paths do nothing, or skip their state change, while no listener is set.
     */
    public void setVoiceInputListener(Listener listener) {
        this.listener = listener;
    }

    public VoiceInputPanelUI(Context context) {
        super(context);
        init(context);
    }

    public VoiceInputPanelUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoiceInputPanelUI(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Loads colours, sizes, bitmaps and strings once, sets up the paints and builds the three tap
     * detectors, then the animators; the animators must exist before any touch or beginRecording
     * call.
     */
    void init(Context context) {
        this.context = context;

        // 初始化颜色
        normalColor = context.getResources().getColor(R.color.jc);
        holdColor = context.getResources().getColor(R.color.jc);
        lockedColor = context.getResources().getColor(R.color.hs);
        holdRingColor = context.getResources().getColor(R.color.fb);
        accentColor = context.getResources().getColor(R.color.gh);
        warningColor = context.getResources().getColor(R.color.ew);
        lockedAccentColor = context.getResources().getColor(R.color.hs);
        textColor = context.getResources().getColor(R.color.fy);
        timerColor = context.getResources().getColor(R.color.eu);

        circleColor = normalColor;

        // 初始化尺寸
        buttonRadius = context.getResources().getDimensionPixelSize(R.dimen.hu);
        holdRadius = context.getResources().getDimensionPixelSize(R.dimen.hv);
        textSize = context.getResources().getDimensionPixelSize(R.dimen.l5);
        textOffsetY = context.getResources().getDimensionPixelSize(R.dimen.hx);
        holdTextOffsetY = context.getResources().getDimensionPixelSize(R.dimen.ht);
        timerTextSize = context.getResources().getDimensionPixelSize(R.dimen.l7);
        lockedTimerOffsetY = context.getResources().getDimensionPixelSize(R.dimen.hw);
        holdTimerOffsetY = context.getResources().getDimensionPixelSize(R.dimen.hs);
        iconPadding = context.getResources().getDimensionPixelSize(R.dimen.hr);

        // 初始化资源
        micBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.aen);
        leftIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.aef);
        rightIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.aeg);
        idleIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ae_);
        cancelIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ae_);
        lockIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.aea);
        unlockIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.aeb);
        lockedIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.aec);
        lockArrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.aeh);
        deleteBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.aed);
        deletePressedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.aee);
        currentDeleteBitmap = deleteBitmap;

        // 初始化文字
        normalText = context.getResources().getString(R.string.h8);
        holdText = context.getResources().getString(R.string.h9);
        cancelText=context.getResources().getString(R.string.h1);
        lockText=context.getResources().getString(R.string.h_);
        unlockHintText=context.getResources().getString(R.string.ha);
        lockedText=context.getResources().getString(R.string.hc);
        unlockText=context.getResources().getString(R.string.hb);

        // 初始化画笔
        circlePaint.setColor(normalColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        timerPaint.setColor(timerColor);
        timerPaint.setAntiAlias(true);
        timerPaint.setStyle(Paint.Style.FILL);
        timerPaint.setTextSize(timerTextSize);
        timerPaint.setTextAlign(Paint.Align.CENTER);

        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        ringPaint.setColor(accentColor);

        ring2Paint.setAntiAlias(true);
        ring2Paint.setStyle(Paint.Style.FILL_AND_STROKE);
        ring2Paint.setColor(holdRingColor);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setColor(accentColor);
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(3));

        layoutPaint.setColor(textColor);
        layoutPaint.setTextSize(textSize);
        layoutPaint.setStyle(Paint.Style.FILL);
        layoutPaint.setTextAlign(Paint.Align.CENTER);

        // 初始化手势检测器
        lockedGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Logger.info("onSingleTapUp: mLockedClickListener");
                // A tap on the locked button ends recording but keeps the result, moving to UNLOCK
                // where it can be sent or deleted.
                if (listener != null) {
                    status = State.UNLOCK;
                    shrinkCircle();
                    listener.onRecordStop(false);
                }
                return super.onSingleTapUp(e);
            }
        });
        // A tap on the button in UNLOCK sends the recording and returns to NORMAL.
        sendGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Logger.info("onSingleTapUp: mSendClickListener");
                if (listener != null) {
                    status = State.NORMAL;
                    invalidate();
                    listener.onSend();
                }
                return super.onSingleTapUp(e);
            }
        });
        // A tap on the delete icon in UNLOCK throws the recording away through onCancel and
        // returns to NORMAL.
        deleteGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Logger.info("onSingleTapUp: mDeleteClickListener");
                if (listener != null) {
                    status = State.NORMAL;
                    invalidate();
                    listener.onCancel();
                }
                return super.onSingleTapUp(e);
            }
        });
        deleteBounds = new RectF();

        initAnimators();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the spec sizes as given, whatever the spec mode, so the drawing fills the size the
        // parent offers.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // For a 1080 by 600 view, center is (540, 300 + 60) = (540, 360).
        center = new Point(viewWidth / 2, viewHeight / 2 + viewHeight / 10);
        // With center (540, 360), sqrt(540² + 360²) = sqrt(421200) ≈ 648.99, cast down to 648.
        maxRadius = (int) Math.sqrt(Math.pow(center.x, 2) + Math.pow(center.y, 2));
    }

    /**
     * Centres the bitmap on center; integer division may shift it by half a pixel.
     */
    void drawIcon(Canvas canvas, Bitmap bitmap) {
        canvas.drawBitmap(
                bitmap,
                center.x - bitmap.getWidth() / 2,
                center.y - bitmap.getHeight() / 2,
                bitmapPaint
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 状态一：NORMAL - 普通状态
        if (status == State.NORMAL) {
            // 绘制外环（动画时）
            float ringRadius = holdRadius + (maxRadius - holdRadius) * pressProgress;
            // At pressProgress 0.5 with holdRadius 100 and maxRadius 648, the ring radius is 100 +
            // 548 × 0.5 = 374.
            canvas.drawCircle(center.x, center.y, ringRadius, ringPaint);

            // 绘制主圆
            circlePaint.setColor(normalColor);
            canvas.drawCircle(center.x, center.y, buttonRadius, circlePaint);

            // 绘制麦克风图标
            drawIcon(canvas, micBitmap);

            // 绘制提示文字
            textPaint.setColor(textColor);
            canvas.drawText(normalText, center.x, center.y - textOffsetY, textPaint);
        }

        //状态二：HOLD - 按住状态
        else if (status == State.HOLD) {
            // 绘制外环
            float ringRadius = holdRadius + (maxRadius - holdRadius) * pressProgress;
            canvas.drawCircle(center.x, center.y, ringRadius, ringPaint);

            // 绘制内环
            float ring2Radius = holdRadius + (maxRadius - holdRadius) * lockProgress;
            // The inner ring grows from holdRadius in HOLD, while the slide and locked states grow
            // it from buttonRadius.
            canvas.drawCircle(center.x, center.y, ring2Radius, ring2Paint);

            // 绘制中心圆
            circlePaint.setColor(holdColor);
            canvas.drawCircle(center.x, center.y, holdRadius, circlePaint);

            // 绘制麦克风图标
            drawIcon(canvas, micBitmap);

            // 绘制左侧图标
            int leftX = (center.x - holdRadius) / 2 - leftIconBitmap.getWidth() / 2;
            // The x is the midpoint of the strip left of the circle: with center.x 540 and
            // holdRadius 100, the strip is 0 to 440, so the icon centres at 220.
            canvas.drawBitmap(
                    leftIconBitmap,
                    leftX,
                    center.y - leftIconBitmap.getHeight() / 2,
                    bitmapPaint
            );

            // 绘制右侧图标
            int rightX = center.x + (center.x + holdRadius) / 2 - rightIconBitmap.getWidth() / 2;
            // Mirrors the left icon: the strip right of the circle runs from 640 to 1080, so the
            // icon centres at 540 + 640 / 2 = 860.
            canvas.drawBitmap(
                    rightIconBitmap,
                    rightX,
                    center.y - rightIconBitmap.getHeight() / 2,
                    bitmapPaint
            );

            // 绘制提示文字
            textPaint.setColor(textColor);
            timerPaint.setColor(timerColor);
            // The save and restore pair undoes the translate so that later drawing keeps the
            // view's own coordinates.
            canvas.save();
            // Wraps holdText to three quarters of the canvas width; the translate then puts the
            // layout origin above center by holdTextOffsetY.
            StaticLayout staticLayout = new StaticLayout(holdText, layoutPaint, canvas.getWidth() * 3 / 4, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0F, false);
            canvas.translate(center.x, center.y - holdTextOffsetY);
            staticLayout.draw(canvas);
            canvas.restore();

            // 绘制计时器
            canvas.drawText(timerText, center.x, center.y - holdTimerOffsetY, timerPaint);
            // The fraction of 30 seconds since recordStartTime: 15 s gives 0.5, so the line below
            // spans half the view width.
            float progress = (System.currentTimeMillis() - recordStartTime) / 30000.0F;
            // 0.833 of 30 s is about 25 s; before that the line uses warningColor and from then on
            // accentColor.
            if (progress < 0.833) {
                linePaint.setColor(warningColor);
            } else {
                linePaint.setColor(accentColor);
            }
            canvas.drawLine(0, DisplayUtils.dpToPx(1), progress * viewWidth, DisplayUtils.dpToPx(1), linePaint);
        }

        // 状态三：CANCEL / LOCK - 滑动中
        else if (status == State.CANCEL || status == State.LOCK) {
            // 绘制外环（保持）
            float ringRadius = holdRadius + (maxRadius - holdRadius) * pressProgress;
            canvas.drawCircle(center.x, center.y, ringRadius, ringPaint);

            // 绘制内环（保持）
            float ring2Radius = buttonRadius + (maxRadius - buttonRadius) * lockProgress;
            // The inner ring keeps whatever lockProgress it has; only animateLockTo changes it.
            canvas.drawCircle(center.x, center.y, ring2Radius, ring2Paint);

            // 绘制主圆
            circlePaint.setColor(lockedColor);
            canvas.drawCircle(center.x, center.y, buttonRadius, circlePaint);

            // 绘制计时器
            timerPaint.setColor(lockedColor);
            canvas.drawText(timerText, center.x, center.y - lockedTimerOffsetY, timerPaint);

            // 绘制提示文字
            textPaint.setColor(lockedColor);
            // CANCEL and LOCK share the rings, button and timer and differ only in icon and hint
            // text.
            if (status == State.CANCEL) {
                drawIcon(canvas, cancelIconBitmap);
                canvas.drawText(cancelText, center.x, center.y - textOffsetY, textPaint);
            } else if (status == State.LOCK) {
                drawIcon(canvas, lockIconBitmap);
                canvas.drawText(lockText, center.x, center.y - textOffsetY, textPaint);
            }
            linePaint.setColor(lockedColor);
            float progress = (System.currentTimeMillis() - recordStartTime) / 30000.0F;
            canvas.drawLine(0, DisplayUtils.dpToPx(1), progress * viewWidth, DisplayUtils.dpToPx(1), linePaint);
        }

        // 状态四：LOCKED - 已锁定状态
        else if (status == State.LOCKED) {
            // 绘制外环
            float ringRadius = holdRadius + (maxRadius - holdRadius) * pressProgress;
            canvas.drawCircle(center.x, center.y, ringRadius, ringPaint);

            // 绘制内环
            float ring2Radius = buttonRadius + (maxRadius - buttonRadius) * lockProgress;
            canvas.drawCircle(center.x, center.y, ring2Radius, ring2Paint);

            // 绘制主圆
            circlePaint.setColor(lockedColor);
            canvas.drawCircle(center.x, center.y, buttonRadius, circlePaint);

            // 绘制锁图标
            drawIcon(canvas, lockedIconBitmap);

            // 绘制提示文字
            textPaint.setColor(lockedColor);
            canvas.drawText(lockedText, center.x, center.y - textOffsetY, textPaint);

            // 绘制计时器
            timerPaint.setColor(lockedColor);
            // The timer is shifted 14dp right so that the lock arrow fits to its left and the two
            // stay centred as a pair.
            canvas.drawText(timerText, center.x + DisplayUtils.dpToPx(14), center.y - lockedTimerOffsetY, timerPaint);
            // The arrow's left edge is center.x minus half of (text width + 28dp), which is 28dp
            // left of the text: with 40dp of text, the text spans −6dp to +34dp and the arrow
            // starts at −34dp.
            canvas.drawBitmap(lockArrowBitmap, center.x - (timerPaint.measureText(timerText) + DisplayUtils.dpToPx(28)) / 2f, center.y - lockArrowBitmap.getHeight() / 2 - lockedTimerOffsetY - DisplayUtils.dpToPx(8), bitmapPaint);

            linePaint.setColor(lockedColor);
            float progress = (System.currentTimeMillis() - recordStartTime) / 30000.0F;
            canvas.drawLine(0, DisplayUtils.dpToPx(1), progress * viewWidth, DisplayUtils.dpToPx(1), linePaint);
        }

        // 状态五：UNLOCK - 解锁状态
        else if (status == State.UNLOCK) {
            // 绘制外环
            float ringRadius = holdRadius + (maxRadius - holdRadius) * pressProgress;
            canvas.drawCircle(center.x, center.y, ringRadius, ringPaint);

            // 绘制主圆
            circlePaint.setColor(circleColor);
            canvas.drawCircle(center.x, center.y, buttonRadius, circlePaint);

            // 绘制解锁图标
            drawIcon(canvas, unlockIconBitmap);

            // Sits at the same left-strip midpoint as the HOLD left icon, (center.x − holdRadius)
            // / 2.
            int deleteX = (center.x - holdRadius) / 2 - currentDeleteBitmap.getWidth() / 2;
            // Stored, not just drawn, because isInsideDelete reads these bounds on the next touch.
            deleteBounds.set(deleteX, center.y - currentDeleteBitmap.getHeight() / 2, deleteX + currentDeleteBitmap.getWidth(), center.y + currentDeleteBitmap.getHeight() / 2);
            canvas.drawBitmap(
                    currentDeleteBitmap,
                    null,
                    deleteBounds,
                    bitmapPaint
            );

            textPaint.setColor(textColor);
            timerPaint.setColor(timerColor);
            canvas.drawText(unlockText, center.x, center.y - textOffsetY, textPaint);
            canvas.drawText(timerText, center.x, center.y - lockedTimerOffsetY, timerPaint);
        }
    }

    /**
     * Returns to the idle look at once with no animation; the timer animator is left as it is.
     */
    public void reset() {
        status = State.NORMAL;
        pressProgress = 0f;
        lockProgress = 0f;
        timerText = FileFormatter.formatCallDuration(0);
        invalidate();
    }

    /**
     * Set when a finger lifts in NORMAL, before beginRecording has moved the view to HOLD; DOWN on
     * the button clears it.
     */
    boolean released = false;

    /**
     * Normally called through beginRecording once recording has started.
     */
    public void startHold() {
        // If the finger already lifted before recording began, the recording is cancelled instead
        // of shown; without a listener the flag is just cleared and HOLD goes on.
        if (released) {
            released = false;
            if (listener != null) {
                listener.onCancel();
                return;
            }
        }
        status = State.HOLD;
        pressProgress = 0f;
        lockProgress = 0f;
        timerText = FileFormatter.formatCallDuration(0);
        invalidate();
    }

    /**
     * Posts to the main thread, so it may be called from any thread; the animator and the view
     * state are touched only there.
     */
    public void beginRecording() {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                // Enters HOLD only from NORMAL, so a second call while recording does not reset
                // the rings.
                if (status == State.NORMAL) {
                    startHold();
                }
                // Cancelling first lets a repeat call restart the 300 s redraw loop from a fresh
                // start time.
                timerAnimator.cancel();
                recordStartTime = System.currentTimeMillis();
                timerAnimator.start();
            }
        });
    }

    /**
     * Shows a finished recording of the given length, for example after a recording stops on its
     * own.
     */
    public void showUnlocked(long duration) {
        status = State.UNLOCK;
        pressProgress = 0f;
        lockProgress = 0f;
        timerText = FileFormatter.formatCallDuration(duration);
        invalidate();
    }

    /**
     * Handles one gesture at a time by state: DOWN picks the target, MOVE tracks slides or drops
     * pending taps, UP commits the action, and CANCEL or OUTSIDE cancels and resets.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (status == State.NORMAL) {
                    // 检测是否按下圆
                    if (isInsideCircle(x, y, buttonRadius)) {
                        // onPress only asks the listener to start; the view stays in NORMAL until
                        // beginRecording runs startHold.
                        if (listener != null) {
                            listener.onPress();
                        }
                        // Clearing the flag here means only a lift in this gesture can turn the
                        // coming startHold into a cancel.
                        released = false;
                        return true;
                    }
                } else if (status == State.LOCKED) {
                    if (isInsideCircle(x, y, buttonRadius)) {
                        // The detector sees the DOWN now and the UP in ACTION_UP, and fires
                        // onSingleTapUp if the two make a tap.
                        lockedGestureDetector.onTouchEvent(event);
                        return true;
                    }
                } else if (status == State.UNLOCK) {
                    if (isInsideCircle(x, y, buttonRadius)) {
                        // Paints the button in holdColor as press feedback; ACTION_UP sets it back
                        // to normalColor.
                        circleColor = holdColor;
                        invalidate();
                        sendGestureDetector.onTouchEvent(event);
                        return true;
                    } else if (isInsideDelete(x, y)) {
                        // Swaps in the pressed delete bitmap; ACTION_UP restores the normal one.
                        currentDeleteBitmap = deletePressedBitmap;
                        invalidate();
                        deleteGestureDetector.onTouchEvent(event);
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // While holding, leaving the button picks an action by side, and coming back
                // inside returns to HOLD.
                if (status == State.HOLD || status == State.CANCEL || status == State.LOCK) {
                    // 检测滑动方向
                    if (!isInsideCircle(x, y, buttonRadius)) {
                        // Right of center means lock and left means cancel; a point just above the
                        // button counts by its x alone.
                        if (x > center.x) {
                            // Once in LOCK or CANCEL the state cannot flip straight to the other
                            // side; the finger must first come back inside the button, through
                            // HOLD.
                            if (status != State.LOCK && status != State.CANCEL) {
                                status = State.LOCK;
                                ringPaint.setColor(warningColor);
                                expandCircle();
                            }
                        } else {
                            if (status != State.CANCEL && status != State.LOCK) {
                                status = State.CANCEL;
                                ringPaint.setColor(accentColor);
                                expandCircle();
                            }
                        }
                    } else {
                        // Back inside the button, the outer ring shrinks to show that releasing
                        // now stops recording.
                        if (status != State.HOLD) {
                            status = State.HOLD;
                            shrinkCircle();
                        }
                    }
                } else if (status == State.LOCKED || status == State.UNLOCK) {
                    // The event is rewritten as ACTION_CANCEL and fed to the detectors whose
                    // target the finger is no longer on, so their pending tap is dropped, while
                    // the detector under the finger still gets its UP.
                    if (isInsideCircle(x, y, buttonRadius)) {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        deleteGestureDetector.onTouchEvent(event);
                    } else if (isInsideDelete(x, y)) {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        lockedGestureDetector.onTouchEvent(event);
                        sendGestureDetector.onTouchEvent(event);
                    } else {
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        deleteGestureDetector.onTouchEvent(event);
                        lockedGestureDetector.onTouchEvent(event);
                        sendGestureDetector.onTouchEvent(event);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (status == State.NORMAL) {
                    // Marks a lift that came before startHold ran; startHold then cancels instead
                    // of entering HOLD.
                    released = true;
                }
                if (status == State.HOLD || status == State.CANCEL || status == State.LOCK || status == State.LOCKED || status == State.UNLOCK) {
                    if (listener != null) {
                        // If the view is hidden, the lift cancels the recording, whatever the
                        // state, and the state is left unchanged.
                        if (isShown()) {
                            switch (status) {
                                // Releasing inside the button ends the recording with isTapped
                                // true and stops the timer redraws.
                                case HOLD:
                                    status = State.NORMAL;
                                    shrinkCircle();
                                    listener.onRecordStop(true);
                                    timerAnimator.cancel();
                                    break;
                                case CANCEL:
                                    listener.onCancel();
                                    timerAnimator.cancel();
                                    status = State.NORMAL;
                                    shrinkCircle();
                                    break;
                                // Releasing on the lock side keeps recording hands-free; the rings
                                // stay as they are and the timer keeps running.
                                case LOCK:
                                    status = State.LOCKED;
                                    break;
                                case LOCKED:
                                    if (isInsideCircle(x, y, buttonRadius)) {
                                        lockedGestureDetector.onTouchEvent(event);
                                    }
                                    break;
                                case UNLOCK:
                                    if (isInsideCircle(x, y, buttonRadius)) {
                                        sendGestureDetector.onTouchEvent(event);
                                    } else if (isInsideDelete(x, y)) {
                                        deleteGestureDetector.onTouchEvent(event);
                                    }
                                    // Press feedback is cleared on every lift in UNLOCK, whether
                                    // or not a tap fired.
                                    currentDeleteBitmap = deleteBitmap;
                                    circleColor = normalColor;
                                    invalidate();
                                    break;
                            }
                        } else {
                            // The break here leaves only the inner switch statement, not the outer
                            // one.
                            listener.onCancel();
                            timerAnimator.cancel();
                            break;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Cancel and outside events always end the gesture: the listener gets onCancel and
                // the view returns to idle.
                if (listener != null) {
                    listener.onCancel();
                }
                status = State.NORMAL;
                reset();
                break;
        }

        // Cases that did not return true fall through to the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * Uses squared distances, so no square root is needed; a point exactly on the edge counts as
     * outside.
     */
    private boolean isInsideCircle(float x, float y, int radius) {
        return Math.pow(x - center.x, 2) + Math.pow(y - center.y, 2) < Math.pow(radius, 2);
    }

    private boolean isInsideDelete(float x, float y) {
        return deleteBounds.contains(x, y);
    }

    /**
     * Called by the owner with the elapsed time, which appears in HOLD, slide, LOCKED and UNLOCK.
     */
    public void setTimerText(long durationMillis) {
        this.timerText = FileFormatter.formatCallDuration(durationMillis);
        invalidate();
    }

    /**
     * Lets the caller set the inner ring size, for example from 0 to 0.5 over 200 ms.
     */
    public void animateLockTo(float targetLockProgress) {
        startLockAnimation(targetLockProgress);
    }

    /**
     * pressAnimator and releaseAnimator both write pressProgress, so the running one must stop
     * before the other starts or the two would fight each frame.
     */
    private void cancelAnimations() {
        if (releaseAnimator.isRunning()) {
            releaseAnimator.cancel();
        }
        if (pressAnimator.isRunning()) {
            pressAnimator.cancel();
        }
    }

    private void expandCircle() {
        cancelAnimations();
        // Starting from the current pressProgress lets a reversal mid-shrink grow from the present
        // size without a jump; the duration stays 300 ms however short the distance.
        pressAnimator.setFloatValues(pressProgress, 1f);
        pressAnimator.start();
    }

    private void shrinkCircle() {
        cancelAnimations();
        // Shrinks from the current size to 0 over 200 ms, even if the expand had not finished.
        releaseAnimator.setFloatValues(pressProgress, 0f);
        releaseAnimator.start();
    }

    private void startLockAnimation(float targetLockProgress) {
        // Restarting from the current lockProgress keeps the inner ring continuous when targets
        // change quickly.
        if (lockAnimator.isRunning()) {
            lockAnimator.cancel();
        }
        lockAnimator.setFloatValues(lockProgress, targetLockProgress);
        lockAnimator.start();
    }

    /**
     * The initial ofFloat ranges are replaced by setFloatValues before each start, except for
     * timerAnimator.
     */
    void initAnimators() {
        // 圆扩展动画
        pressAnimator = ValueAnimator.ofFloat(0f, 1f);
        pressAnimator.setDuration(300);
        pressAnimator.setInterpolator(new LinearInterpolator());
        pressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pressProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        // 圆收缩动画
        releaseAnimator = ValueAnimator.ofFloat(1f, 0f);
        releaseAnimator.setDuration(200);
        releaseAnimator.setInterpolator(new LinearInterpolator());
        releaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pressProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        // 内环动画
        lockAnimator = ValueAnimator.ofFloat(0f, 1f);
        lockAnimator.setDuration(200);
        lockAnimator.setInterpolator(new LinearInterpolator());
        lockAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lockProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        // 计时器动画（录音期间持续重绘进度条）
        timerAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Its value is unused; over 300 s it only forces a redraw each frame, so the progress
        // line, based on System.currentTimeMillis, keeps moving.
        timerAnimator.setDuration(300000L);
        timerAnimator.setInterpolator(new LinearInterpolator());
        timerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
    }

    /**
     * Lets the owner read the current interaction state, for example to tell whether a recording
     * is locked or waiting to be sent.
     */
    public State getStatus(){
        return status;
    }
}
