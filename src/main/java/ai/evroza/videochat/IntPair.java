/*
 * Immutable holder for two ints; only code in this package can construct one.
 */
package ai.evroza.videochat;

public class IntPair {

    public final int first;
    public final int second;

    IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
