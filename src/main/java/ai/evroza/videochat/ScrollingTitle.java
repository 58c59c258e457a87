/*
 * Scrolls one title line sideways in a TextView when the measured text is wider than the view.
 * setup must run first, since it stores the view, texts and title bar the other methods use, then
 * calls scheduleScroll. startScroll drives a lazily created Scroller whose computeScrollOffset
 * override, polled by the TextView while drawing, notices when a pass ends. canScroll is the
 * shared gate: cleared while a pass runs and set again by enableScroll or a repeat.
 */
package ai.evroza.videochat;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;

public class ScrollingTitle {
    private Scroller scroller;

    private String title;
    private String subtitle;
    private YCTitleBar titleBar;


    private int scrollDuration = 2000;
    private int scrollOffset = 0;

    private boolean canScroll = true;
    private boolean fromStart = true;
    /**
     * In mode 101 a finished pass only re-enables scrolling after 200 ms; any other value restarts
     * at once from the right edge.
     */
    private int repeatMode = 101;
    private int startDelay = 1000;

    private TextView textView;

    public void setup(TextView textView, String title, String subtitle, final YCTitleBar titleBar){
        this.textView = textView;
        this.title = title;
        this.subtitle = subtitle;
        this.titleBar = titleBar;

        // Removing ellipsizing makes the full text drawn so it can be scrolled into view.
        this.textView.setEllipsize(null);
        this.scheduleScroll();
    }

    public  void scheduleScroll() {
        titleBar.setSubtitle(title);
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int len = getTitleWidth();
                int width = textView.getWidth();
                if (DebugFlags.DEBUG) {
                    Logger.info("startScroll -- len="+ len + " " + width);
                }
                // After one second, a pass from offset 0 starts only when the text is wider than
                // the view; otherwise no Scroller is created.
                if (width < len) {
                    scrollOffset = 0;
                    canScroll = true;
                    fromStart = true;
                    startScroll();
                }
            }
        }, startDelay);

    }


    public void  startScroll() {
        if (!canScroll) {
            return;
        }
        textView.setHorizontallyScrolling(true);
        if (scroller == null) {
            scroller = new Scroller(textView.getContext(), new LinearInterpolator()) {
                @Override
                public boolean computeScrollOffset() {
                    boolean result = super.computeScrollOffset();
                    if (isFinished() && !canScroll) {

                        if (repeatMode == 101) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    enableScroll();
                                }

                            }, 200);
                        } else {
                            canScroll = true;
                            // An offset of minus one view width puts the text just past the right
                            // edge, so the next pass slides it in over the longer distance.
                            scrollOffset = -1 * textView.getWidth();
                            fromStart = false;
                            ScrollingTitle.this.startScroll();
                        }
                    }
                    return result;
                }
            };
            textView.setScroller(scroller);
        }

        // Distance is the title width minus the view width. Duration scales with the part left
        // to travel. For example, len 400 and offset -200 give delta 600 and 3000 ms.
        int len = getTitleWidth() - textView.getWidth();

        int delta = len - scrollOffset;

        int duration = Double.valueOf(scrollDuration * delta * 1.00 / len).intValue();
        scroller.startScroll(scrollOffset, 0, delta, 0, duration);
        textView.invalidate();
        // Marks a pass in progress so further calls are ignored and the override above can detect
        // its end.
        canScroll = false;
    }


    /**
     * Width in pixels of the text bounds measured with the view's current paint.
     */
    private int getTitleWidth() {

        TextPaint paint = textView.getPaint();

        Rect bounds = new Rect();
        paint.getTextBounds(title, 0, title.length(), bounds);

        int length = bounds.width();

        return length;
    }

    private int getSubtitleWidth() {

        TextPaint paint = textView.getPaint();

        Rect bounds = new Rect();
        paint.getTextBounds(subtitle, 0, subtitle.length(), bounds);

        int length = bounds.width();

        return length;
    }

    /**
     * Only reopens the gate; a later startScroll call does the scrolling. Before the first pass
     * creates the Scroller it does nothing.
     */
    public void enableScroll() {
        if (scroller == null) {
            return;
        }
        canScroll = true;
    }
}
