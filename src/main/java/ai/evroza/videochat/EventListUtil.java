package ai.evroza.videochat;

/**
 * Edits a '|'-separated id list kept as text, e.g. "a|b|c".
 */
public final class EventListUtil {

    private EventListUtil() {
    }

    public static String appendItem(String list, String item) {
        if (list == null || list.isEmpty()) {
            return item;
        }
        return list + "|" + item;
    }

    /** Puts item just before the first occurrence of before, or at the end when before is absent. */
    public static StringBuilder insertBefore(StringBuilder list, String item, String before) {
        String[] parts = list.toString().split("\\|");
        StringBuilder out = new StringBuilder();
        boolean inserted = false;
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!inserted && part.equals(before)) {
                append(out, item);
                inserted = true;
            }
            append(out, part);
        }
        if (!inserted) {
            append(out, item);
        }
        return out;
    }

    public static String removeItem(String list, String item) {
        if (list == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String part : list.split("\\|")) {
            if (!part.isEmpty() && !part.equals(item)) {
                append(out, part);
            }
        }
        return out.toString();
    }

    private static void append(StringBuilder out, String part) {
        if (out.length() > 0) {
            out.append('|');
        }
        out.append(part);
    }
}
