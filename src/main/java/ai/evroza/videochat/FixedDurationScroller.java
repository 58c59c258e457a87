/*
 * Scroller whose scrolls all last one configurable duration, 800 ms by default, whatever duration
 * a caller passes to startScroll.
 */
package ai.evroza.videochat;

import android.content.Context;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {

    /**
     * Read at each startScroll call, so setDuration affects only scrolls started after it.
     */
    private int duration = 800;

    public FixedDurationScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    public void setDuration(int duration){
        this.duration = duration;
    }
}
