// Stand-in for ExoPlayer 2 (not served; shrunk name): Timeline: the windows a player can play.
package ai.evroza.videochat;

public abstract class agl extends Timeline {

    /** The timeline with no windows. */
    public static final agl EMPTY = new agl() {
        @Override
        public int b() {
            return 0;
        }

        @Override
        public b a(int windowIndex, b window) {
            throw new IndexOutOfBoundsException("empty timeline: " + windowIndex);
        }
    };

    /** getWindowCount. */
    public abstract int b();

    /** getWindow: fills and returns window. */
    public abstract b a(int windowIndex, b window);

    @Override
    public int getWindowCount() {
        return b();
    }

    @Override
    public Period getPeriod(int windowIndex, Period period) {
        b window = a(windowIndex, new b());
        period.isSeekable = window.d;
        period.isDynamic = window.e;
        period.durationUs = window.i;
        return period;
    }

    /** Timeline.Window. */
    public static final class b {
        public Object a;
        public long b;
        public long c;
        /** isSeekable. */
        public boolean d;
        /** isDynamic. */
        public boolean e;
        public int f;
        public int g;
        public long h;
        /** durationUs. */
        public long i;
        public long j;
    }
}
