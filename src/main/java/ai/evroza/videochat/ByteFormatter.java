/*
 * Turns a byte count into a size string with one decimal place, using powers of 1024; e.g. 1536
 * gives "1.5 KB", 1023 gives "1023B" with no space, and a negative value such as -5 gives "-5B".
 */
package ai.evroza.videochat;

public class ByteFormatter {
    
    /**
     * format byte into unit
     */
    public static String formatSize(long len) {
        if (len < 1024) { // less than 1KB
            return len + "B";

        } else if (len < 1048576) { // less than 1MB
            float kilo = 1024 * 1.0f;
            float size = len / kilo;
            return String.format("%.1f KB", size);

        } else if (len < 1073741824) { // less than 1GB
            float mega = 1048576 * 1.0f;
            float size = len / mega;
            return String.format("%.1f MB", size);

        } else {
            float giga = 1073741824 * 1.0f;
            float size = len / giga;
            return String.format("%.1f GB", size);
        }
    }
}
