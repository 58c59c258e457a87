package ai.evroza.videochat;

import android.view.MotionEvent;

public class MotionUtils {

    public static int getActionMasked(MotionEvent event) {
        return event.getAction() & MotionEvent.ACTION_MASK;
    }

    public static int getActionIndex(MotionEvent event) {
        return (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
