/*
 * One call-log row: viewType selects the header or call layout, and for call rows type, duration
 * and time come from the MessageEntry.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.MessageEntry;

public class CallLogItem {
    public static final int TYPE_HEADER_RECENT = 1;
    public static final int TYPE_CALL = 2;
    public static final int TYPE_HEADER_OLD = 3;

    public String hid;
    public long duration;
    public long time;
    public int type;
    public int viewType;
    public MessageEntry message;

    public CallLogItem(final int viewType) {
        this.viewType = viewType;
    }
}
