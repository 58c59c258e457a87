package ai.evroza.videochat;

/**
 * The range of wheel items that are laid out: first and count; an empty range holds none.
 */
public class WheelItemFilter {

    private final int first;
    private final int count;

    public WheelItemFilter() {
        this(0, 0);
    }

    public WheelItemFilter(int first, int count) {
        this.first = first;
        this.count = count;
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return first + count - 1;
    }

    public int getCount() {
        return count;
    }

    public boolean isValid(int index) {
        return index >= getFirst() && index <= getLast();
    }
}
