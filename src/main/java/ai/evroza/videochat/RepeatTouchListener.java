package ai.evroza.videochat;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks once on press and then, while held, again after initialDelay and every interval ms
 * (the emoji panel's backspace).
 */
public class RepeatTouchListener implements View.OnTouchListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long initialDelay;
    private final long interval;
    private final View.OnClickListener clickListener;
    private View pressedView;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (pressedView == null) {
                return;
            }
            handler.postDelayed(this, interval);
            clickListener.onClick(pressedView);
        }
    };

    public RepeatTouchListener(long initialDelay, long interval, View.OnClickListener clickListener) {
        if (clickListener == null || interval < 0) {
            throw new IllegalArgumentException("invalid repeat listener");
        }
        this.initialDelay = initialDelay;
        this.interval = interval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(repeater);
                pressedView = view;
                view.setPressed(true);
                handler.postDelayed(repeater, initialDelay);
                clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeater);
                if (pressedView != null) {
                    pressedView.setPressed(false);
                }
                pressedView = null;
                return true;
            default:
                return false;
        }
    }
}
