package ai.evroza.videochat;

import com.dalveno.library.entry.MessageEntry;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders message entries by ascending timestamp; equal timestamps compare as 0.
 */
public class MessageEntryComparator implements Serializable, Comparator {
    public static final long serialVersionUID = -6392388944943829378L;

    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: arguments that are not MessageEntry throw ClassCastException.
        return compareEntries((MessageEntry) o1, (MessageEntry) o2);
    }

    public int compareEntries(MessageEntry e1, MessageEntry e2) {
        if (e1.timestamp > e2.timestamp) {
            return 1;
        } else if (e1.timestamp == e2.timestamp) {
            return 0;
        } else {
            return -1;
        }
    }
}
