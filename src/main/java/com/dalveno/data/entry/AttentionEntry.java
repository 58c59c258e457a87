package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Per-session pin, mute and read state, with an optional TimeEntry. Stream: class name, version 1,
 * the fields, then a presence flag and the TimeEntry when set.
 */
public class AttentionEntry implements Externalizable{

    public String sessionKey = null;

    public boolean isTop = false;

    public boolean isMute = false;

    public long lastActiveTime = 0;

    public boolean isRead = false;

    public long updateTime = 0;

    public TimeEntry timeInfo = null;

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        String className = input.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " +getClass().getName()
                    +", got: " + className);
        }

        int v = input.readInt();
        if (v != 1) {
            throw new RuntimeException("bad version code from stream");
        }

        sessionKey = input.readUTF();
        isTop = input.readBoolean();
        isMute = input.readBoolean();
        lastActiveTime = input.readLong();
        isRead = input.readBoolean();
        updateTime = input.readLong();
        // The flag tells the reader whether TimeEntry data follows. Without it, a missing timeInfo
        // could not be told apart from the next bytes.
        boolean hasTime = input.readBoolean();
        if (hasTime) {
            timeInfo = new TimeEntry();
            timeInfo.readExternal(input);
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(getClass().getName());
        output.writeInt(1);

        // sessionKey defaults to null, but writeUTF needs a non-null string, so it must be set
        // before writing.
        output.writeUTF(sessionKey);
        output.writeBoolean(isTop);
        output.writeBoolean(isMute);
        output.writeLong(lastActiveTime);
        output.writeBoolean(isRead);
        output.writeLong(updateTime);
        boolean hasTime = timeInfo != null;
        output.writeBoolean(hasTime);
        if (hasTime) {
            timeInfo.writeExternal(output);
        }
    }

    /**
     * Returns null for null input. The copy gets its own new TimeEntry filled field by field, so
     * it does not share one with the original.
     */
    public static AttentionEntry copy(AttentionEntry oldEntry) {
        if (oldEntry == null) return oldEntry;
        AttentionEntry newEntry = new AttentionEntry();
        newEntry.sessionKey = oldEntry.sessionKey;
        newEntry.isTop = oldEntry.isTop;
        newEntry.isMute = oldEntry.isMute;
        newEntry.lastActiveTime = oldEntry.lastActiveTime;
        newEntry.isRead = oldEntry.isRead;
        newEntry.updateTime = oldEntry.updateTime;
        if (oldEntry.timeInfo != null) {
            newEntry.timeInfo = new TimeEntry();
            newEntry.timeInfo.weekday = oldEntry.timeInfo.weekday;
            newEntry.timeInfo.hour = oldEntry.timeInfo.hour;
            newEntry.timeInfo.minute = oldEntry.timeInfo.minute;
            newEntry.timeInfo.second = oldEntry.timeInfo.second;
            newEntry.timeInfo.day = oldEntry.timeInfo.day;
            newEntry.timeInfo.month = oldEntry.timeInfo.month;
            newEntry.timeInfo.year = oldEntry.timeInfo.year;
        }

        return newEntry;
    }
}
