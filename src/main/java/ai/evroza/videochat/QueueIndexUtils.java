package ai.evroza.videochat;

/**
 * Edits a '|'-separated id list kept in a StringBuilder, e.g. "a|b|c".
 */
public final class QueueIndexUtils {

    private QueueIndexUtils() {
    }

    public static void removeItemFromBuilder(StringBuilder builder, String item) {
        String[] parts = builder.toString().split("\\|");
        builder.setLength(0);
        for (String part : parts) {
            if (part.isEmpty() || part.equals(item)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('|');
            }
            builder.append(part);
        }
    }

    public static void appendUnique(StringBuilder builder, String item) {
        removeItemFromBuilder(builder, item);
        if (builder.length() > 0) {
            builder.append('|');
        }
        builder.append(item);
    }
}
