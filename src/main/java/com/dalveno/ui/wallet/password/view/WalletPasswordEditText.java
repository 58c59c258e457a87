/*
 * Hand-drawn password field: one underline per cell and one black dot per entered character, with
 * the cursor hidden. Sizes and colours come from the WalletPasswordEditText styleable, with dp
 * defaults. onLayout sets the cellWidth that drawDots relies on. onTextChanged passes the full
 * text to the PasswordListener once the length reaches maxLength.
 */
package com.dalveno.ui.wallet.password.view;

import ai.evroza.videochat.AppContextHolder;
import ai.evroza.videochat.R;
import ai.evroza.videochat.DisplayUtils;
import ai.evroza.videochat.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;

public class WalletPasswordEditText extends AppCompatEditText {
    private Paint paint;
    private int maxLength = 6;//密码长度
    /**
     * Read through the app-wide context when the field is initialised, before the constructor
     * reads attributes.
     */
    private int normalColor = AppContextHolder.getContext().getResources().getColor(R.color.hd);//默认颜色
    private int bottomLineColor = normalColor;//默认颜色
    private int cellWidth;
    /**
     * These defaults are in dp; readAttributes converts them to pixels as fallbacks.
     */
    private int cellGap = 1;//格子间隔
    private int dotRadius = 2;//圆点大小
    private int startOffset = 1;//第一个格子距离左边距离
    private int focusLineColor = bottomLineColor;//获取焦点时颜色

    private int strokeWidth = 0;//边框宽度

    private PasswordListener listener;
    private boolean complete = false;//密码是否已经输入完成

    public WalletPasswordEditText(Context context) {
        this(context, null);
    }

    public WalletPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        readAttributes(context, attrs);
        setInputType(InputType.TYPE_NULL);
        setCursorVisible(false);
    }

    /**
     * 读取属性
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // The numeric indices are positions in the styleable array. The fallbacks are the current
        // defaults converted from dp, except strokeWidth, which falls back to 0.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WalletPasswordEditText);
        //格子间隙
        cellGap = (int) ta.getDimension(4, dpToPx(cellGap));

        //圆点半径
        dotRadius = (int) ta.getDimension(7, dpToPx(dotRadius));

        //第一个格子离左边距离
        startOffset = (int) ta.getDimension(2, dpToPx(startOffset));

        //边框宽度
        strokeWidth = (int) ta.getDimension(1, 0);

        //边框颜色
        normalColor = ta.getColor(0, normalColor);

        //底线颜色
        bottomLineColor = ta.getColor(3, bottomLineColor);

        //获取焦点后格子边框颜色
        focusLineColor = ta.getColor(5, bottomLineColor);

        ta.recycle();
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * 计算格子宽度
     */

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: width 330, gap 6, six cells gives (330 - 5*6) / 6 = 50.
        cellWidth = (getWidth() - (maxLength - 1) * cellGap) / maxLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBottomLines(canvas);//画底线
        drawDots(canvas);//画点
    }

    /**
     * 设置底线颜色,必须是资源id setBottomLineColor(R.color.red)
     */
    public void setBottomLineColor(int res) {
        // Takes a colour resource id, not a colour value.
        this.bottomLineColor = AppContextHolder.getContext().getResources().getColor(res);
        invalidate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The listener fires on every text change while the length is at least maxLength, so
        // adding a seventh character reports again.
        complete = text.length() >= maxLength;
        if (complete) {
            if (listener != null) {
                listener.onPasswordComplete(text.toString());
            }
        }
    }

    /**
     * 画点
     */
    private void drawDots(Canvas canvas) {
        //密码的长度
        int passwordLength = getText().length();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < passwordLength; i++) {
            //x=格子宽度*位置+格子间隙*位置+格子宽度的一半+左边距 y=控件宽度/(密码长度*2)
            //初始时X为第一个格子离左边距离startOffset+格子宽度的一半
            int cx = startOffset + i * cellWidth + i * cellGap + cellWidth / 2;
            // The vertical position comes from the width: 330 / (6*2) = 27.
            int cy = getWidth() / (maxLength * 2);
            int radius = dotRadius;
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    /**
     * 画底线
     */
    private void drawBottomLines(Canvas canvas) {
        paint.setColor(bottomLineColor);
        paint.setStyle(Paint.Style.STROKE);
        // The lines use a fixed 8dp spacing and the view padding, not the cellGap and startOffset
        // used for the dots.
        paint.setStrokeWidth(DisplayUtils.dpToPx(2));
        int leftMargin = DisplayUtils.dpToPx(8);
        int count = maxLength;
        //计算直线宽度
        int lineWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * leftMargin) / (count);
        int startX = 0;
        int stopX = 0;
        for (int i = 0; i < count; i++) {
            //计算直线的起点
            if (stopX == 0) {
                startX = getPaddingLeft();
            } else {
                startX = stopX + leftMargin;
            }
            //线的结束位置
            stopX = startX + lineWidth;
            // Drawn at y = getHeight, the bottom edge of the view.
            canvas.drawLine(startX, getHeight(), stopX, getHeight(), paint);
        }
    }

    public void setPasswordListener(PasswordListener listener) {
        this.listener = listener;
    }

    /**
     * Reflects the most recent text change.
     */
    public boolean isComplete() {
        return complete;
    }

    public interface PasswordListener {
        void onPasswordComplete(String password);
    }

}
