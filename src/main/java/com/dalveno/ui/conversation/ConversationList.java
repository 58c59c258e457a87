/*
 * RecyclerView for the conversation that reports its first real layout and watches for taps. The
 * first onSizeChanged with a non-zero width and height calls clearCallListener on the host
 * activity, once. After bindActivity supplies both the activity and the input handler,
 * onTouchEvent tracks each gesture and treats a short, still tap as a trigger for the activity's
 * logout.
 */
package com.dalveno.ui.conversation;

import ai.evroza.videochat.ConversationInputHandler;
import ai.evroza.videochat.DisplayUtils;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ConversationList extends RecyclerView {

    public void bindActivity(ConversationActivity activity, ConversationInputHandler inputBarHost) {
        this.activity = activity;
        this.inputBarHost = inputBarHost;
    }

    public ConversationList(Context context) {
        super(context);
    }

    public ConversationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Makes the first-layout action run only once.
     */
    boolean layoutDone = false;

    ConversationActivity activity = null;
    ConversationInputHandler inputBarHost = null;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!layoutDone) {
            if (w != 0 && h != 0) {
                // Casts the Context rather than using the bound activity, so this works even
                // before bindActivity is called.
                ConversationActivity activity
                        = (ConversationActivity) getContext();
                activity.clearCallListener();
                layoutDone = true;
            }
        }
    }

    /**
     * some detection for touch screen
     * */
    final int touchSlop = DisplayUtils.dpToPx(8);
    long touchDownTime = -1;
    int moveCount = 0;
    float touchDownX = 0;
    float touchDownY = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // RecyclerView handles the event first; the tap detection only observes and never changes
        // the returned value.
        boolean consumed = super.onTouchEvent(event);

        if (inputBarHost == null) return consumed;
        final ConversationActivity activity = this.activity;
        if (activity == null) return consumed;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = SystemClock.elapsedRealtime();
                moveCount = 0;
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveCount++;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap means fewer than 5 move events, under 200 ms since down, and a move of
                // less than touchSlop (8 dp) on each axis. For example, down at (100,100) and up
                // 150 ms later at (104,103) with 2 moves counts as a tap.
                if (moveCount < 5 && (SystemClock.elapsedRealtime() - touchDownTime) < 200) {
                    float diffX = Math.abs(event.getX() - touchDownX);
                    float diffY = Math.abs(event.getY() - touchDownY);
                    if (diffX < touchSlop && diffY < touchSlop) {
                        activity.logout();
                    }
                }

                // reset detection for touch
                touchDownTime = -1;
                moveCount = 0;
                touchDownX = 0;
                touchDownY = 0;
                break;
            default:
                break;
        }

        return consumed;
    }
}
