// Stand-in for ExoPlayer 2 (not served): Timeline: the windows a player can play.
package com.google.android.exoplayer2;

public abstract class Timeline {

    /** The timeline with no windows. */
    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
            throw new IndexOutOfBoundsException("empty timeline: " + windowIndex);
        }
    };

    public abstract int getWindowCount();

    /** Fills window with the window's state and returns it. */
    public abstract Window getWindow(int windowIndex, Window window);

    /** Timeline.Window: a window's state. */
    public static final class Window {
        public Object id;
        public long presentationStartTimeMs;
        public long windowStartTimeMs;
        public boolean isSeekable;
        /** True while the window may still change (a live or still loading source). */
        public boolean isDynamic;
        public int firstPeriodIndex;
        public int lastPeriodIndex;
        public long defaultPositionUs;
        public long durationUs;
        public long positionInFirstPeriodUs;
    }
}
