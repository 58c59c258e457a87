/*
 * Treats a nullable Integer as a bit set: null counts as empty when adding or testing, and stays
 * null on removal.
 */
package ai.evroza.videochat;

public class IntFlags {

    public static Integer addFlag(Integer value, int flag) {
        return value != null ? value | flag : flag;
    }

    public static Integer removeFlag(Integer value, int flag) {
        if (value == null) {
            return null;
        }
        return value & ~flag;
    }

    public static boolean hasFlag(Integer value, int flag) {
        return (value != null) && ((value & flag) == flag);
    }


}
