// Stand-in for ExoPlayer's Timeline: the windows a player can play; agl is its shrunk name.
package ai.evroza.videochat;

public abstract class Timeline {

    public abstract int getWindowCount();

    /** Fills period with the window's state and returns it. */
    public abstract Period getPeriod(int windowIndex, Period period);

    /** Timeline.Window: a window's state. */
    public static class Period {
        public boolean isSeekable;
        /** True while the window may still change (a live or still loading source). */
        public boolean isDynamic;
        public long durationUs;
    }
}
