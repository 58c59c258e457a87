/*
 * Vertical alphabet index strip that draws "#" and A to Z in equal-height cells and maps touches
 * to a cell. Each newly touched letter is reported to a listener along with the attached ListView,
 * and a centred popup shows that letter large. Lifting or cancelling the touch clears the
 * highlight, and a main-looper handler dismisses the popup 400 ms later. Colours and text size are
 * read once from styled attributes in the constructors.
 */
package com.dalveno.cmp;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.AttributeResources;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class BladeView extends View {


    public interface OnLetterClickListener {
        void onLetterClick(ListView listView, String letter);
    }

    /**
     * The array order sets both the drawing order from top to bottom and the index a touch maps
     * to.
     */
    private String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnLetterClickListener letterClickListener;
    /**
     * -1 means no letter is highlighted; every touch end resets it to -1.
     */
    int selectedIndex = -1;
    Paint letterPaint = new Paint();
    boolean touching = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private PopupWindow popupWindow;
    private TextView popupText;
    private int normalColor = 0xff000000;
    private int selectedColor = 0xff0000ff;
    private int backgroundColor = 0x00000000;
    /**
     * In pixels, as getDimension returns it; 10 when the attribute is absent.
     */
    private float textSize;

    /**
     * Reads colours and text size from the dalveno styleable: 0 background, 1 normal, 2 selected, 3
     * size.
     */
    public BladeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readAttributes(attrs);
    }

    public BladeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = null;
        try {
            typedArray = this.getContext().obtainStyledAttributes(attrs, AttributeResources.Styleable.dalveno);
            normalColor = typedArray.getColor(1, 0xff000000);
            selectedColor = typedArray.getColor(2, 0xff0000ff);
            backgroundColor = typedArray.getColor(0, 0x00000000);
            textSize = typedArray.getDimension(3, 10);
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    /**
     * Handed back unchanged to the listener; the strip never scrolls it itself.
     */
    private ListView listView;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (touching) {
            // The background colour is painted only while a finger is down; at rest only the
            // letters are drawn.
            canvas.drawColor(backgroundColor);
        }

        if (letters.length == 0) {
            return;
        }

        int h = getHeight();
        int w = getWidth();
        // Integer division drops the remainder: a 550 px strip gives 20 px cells, leaving the last
        // 10 px below "Z" empty.
        int unitHeight = h / letters.length;

        for (int i = 0; i < letters.length; i++) {
            letterPaint.setColor(normalColor);
            letterPaint.setTypeface(Typeface.DEFAULT);
            letterPaint.setTextSize(textSize);
            letterPaint.setFakeBoldText(true);
            letterPaint.setAntiAlias(true);
            if (i == selectedIndex) {
                letterPaint.setColor(selectedColor);
            }
            // Centres each glyph horizontally. yPos is the text baseline at the middle of the
            // cell, so each glyph sits mostly in the upper half of its cell.
            float xPos = w / 2 - letterPaint.measureText(letters[i]) / 2;
            float yPos = unitHeight * i + unitHeight * 0.5f;
            canvas.drawText(letters[i], xPos, yPos, letterPaint);
            // Paint is reset after each letter and fully set up again at the top of the loop, so
            // the selected colour never carries over to the next letter.
            letterPaint.reset();
        }

    }

    /**
     * Any exception from dismiss is swallowed so a late dismissal cannot throw on the main thread.
     */
    Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            if (popupWindow != null) {
                try {
                    popupWindow.dismiss();
                } catch (Exception ignored) {
                }
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // All handling happens here rather than in onTouchEvent, since super.dispatchTouchEvent is
        // not called and returning true consumes every event.
        int action = event.getAction();
        float y = event.getY();
        final int lastIndex = selectedIndex;
        // Maps the touch to a cell by its share of the height: on a 540 px strip, y = 100 gives
        // 100/540*27 = 5, which is "E". Touches below the strip or well above it give an
        // out-of-range index and are ignored below, but a point less than one cell above the top
        // truncates to 0.
        final int index = (int) (y / getHeight() * letters.length);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // The listener fires only when the finger enters a different cell, not on every
                // move inside one.
                if (lastIndex != index && (index >= 0 && index < letters.length)) {
                    onLetterSelected(index);
                    selectedIndex = index;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (lastIndex != index && (index >= 0 && index < letters.length)) {
                    onLetterSelected(index);
                    selectedIndex = index;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ending a touch anywhere clears the highlight; the popup stays until dismissTask
                // runs.
                touching = false;
                selectedIndex = -1;
                scheduleDismiss();
                invalidate();
                break;
            default:
                break;
        }

        return true;
    }

    private void showPopup(String letter) {

        // Cancels any pending dismissal, so a new touch within 400 ms keeps the same popup on
        // screen.
        handler.removeCallbacks(dismissTask);
        // The popup and its TextView are built once, on first use, as a 100 dp square and reused
        // afterwards.
        if (popupWindow == null) {
            popupText = new TextView(getContext());
            popupText.setBackgroundResource(R.drawable.e6);
            popupText.setTextColor(AppContext.getInstance().getResources().getColor(R.color.me));
            popupText.setTextSize(40);
            popupText.setGravity(Gravity.CENTER);

            int wh = ScreenUtils.dpToPx(100);
            popupWindow = new PopupWindow(popupText, wh, wh);
        }

        popupText.setText(letter);
        // A popup that is already showing only needs refreshing for the new letter; otherwise it
        // is shown centred over the window's root view.
        if (popupWindow.isShowing()) {
            popupWindow.update();
        } else {
            popupWindow.showAtLocation(this.getRootView(), Gravity.CENTER, 0, 0);
        }
    }

    private void scheduleDismiss() {
        handler.postDelayed(dismissTask, 400);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setOnItemClickListener(OnLetterClickListener listener) {
        letterClickListener = listener;
    }

    /**
     * Without a listener nothing is reported and no popup appears; blank or whitespace-only
     * entries are skipped as well.
     */
    private void onLetterSelected(int section) {
        if (letterClickListener != null) {

            String letter = letters[section];
            if (TextUtils.isEmpty(letter)) {
                return;
            }

            if (TextUtils.getTrimmedLength(letter) == 0) {
                return;
            }

            letterClickListener.onLetterClick(listView, letter);
            // The listener is called before the popup is shown.
            showPopup(letter);
        }
    }

}
