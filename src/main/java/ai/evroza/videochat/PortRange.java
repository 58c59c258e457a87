package ai.evroza.videochat;

/** checks whether a number lies in the range 20000..29999 */
public final class PortRange {
    /**
     * get the range index of the number specified
     * @param port the number
     * @return the index, which is composed by (port - 20000) / 1000, -1 means out of range
     */
    public static int toRangeIndex(int port) {
        if (!isInRange(port)) {
            return -1;
        } else {
            // Index runs 0 to 9: 20000 gives 0, 25500 gives 5, 29999 gives 9.
            return (port - 20000) / 1000;
        }
    }

    /**
     * test if a number is in the range 20000..29999
     * @param portNumber the number
     * @return true if it is in the range, false otherwise
     */
    public static boolean isInRange(int portNumber) {
        // Both bounds are inclusive.
        return portNumber >= 20000 && portNumber <= 29999;
    }
}
