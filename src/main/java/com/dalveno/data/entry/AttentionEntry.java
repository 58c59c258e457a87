/*
 * Stores per-session state and per-friend reminder state, round-trips it through an object stream,
 * and lets copy produce a detached duplicate. Reading accepts versions 1 and 2, while writing
 * always emits version 2 with every field, so a version 1 record gains the reminder fields on its
 * next save.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Per-session pin, mute and read state, with an optional TimeEntry, and a friend's reminder
 * ("attention") settings: birthday notification, weekly call reminder and when each last fired.
 * Stream: class name, version, the fields, then a presence flag and the TimeEntry when set;
 * version 2 appends the reminder fields.
 */
public class AttentionEntry implements Externalizable{

    public String sessionKey = null;

    public boolean isTop = false;

    public boolean isMute = false;

    public long lastActiveTime = 0;

    public boolean isRead = false;

    public long updateTime = 0;

    public TimeEntry timeInfo = null;

    public String account = "";

    public boolean enabled = false;

    public boolean notify = false;

    public boolean scheduleEnabled = false;

    public TimeEntry time = null;

    public long lastTriggerTime = 0;

    public long lastBirthdayNotifyTime = 0;

    public long lastCallRemindTime = 0;

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        String className = input.readUTF();
        // A mismatched class name stops reading with ClassNotFoundException before the version is
        // checked.
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " +getClass().getName()
                    +", got: " + className);
        }

        int v = input.readInt();
        if (v != 1 && v != 2) {
            throw new RuntimeException("bad version code from stream");
        }

        sessionKey = input.readUTF();
        isTop = input.readBoolean();
        isMute = input.readBoolean();
        lastActiveTime = input.readLong();
        isRead = input.readBoolean();
        updateTime = input.readLong();
        boolean hasTime = input.readBoolean();
        // When the flag is false timeInfo is left as it was, so reading into a fresh object leaves
        // it null.
        if (hasTime) {
            timeInfo = new TimeEntry();
            timeInfo.readExternal(input);
        }
        // Version 1 streams end here, leaving account, the reminder flags, the three trigger times
        // and time at their field defaults.
        if (v >= 2) {
            account = input.readUTF();
            enabled = input.readBoolean();
            notify = input.readBoolean();
            scheduleEnabled = input.readBoolean();
            lastTriggerTime = input.readLong();
            lastBirthdayNotifyTime = input.readLong();
            lastCallRemindTime = input.readLong();
            // Read last, matching writeExternal, which writes the time flag and its TimeEntry
            // after the three timestamps.
            if (input.readBoolean()) {
                time = new TimeEntry();
                time.readExternal(input);
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeUTF(getClass().getName());
        output.writeInt(2);

        // sessionKey goes through writeUTF unchanged, so it must be non-null here, unlike account,
        // which is swapped for "" when null.
        output.writeUTF(sessionKey);
        output.writeBoolean(isTop);
        output.writeBoolean(isMute);
        output.writeLong(lastActiveTime);
        output.writeBoolean(isRead);
        output.writeLong(updateTime);
        // The flag tells readExternal whether the TimeEntry's own writeExternal output follows.
        boolean hasTime = timeInfo != null;
        output.writeBoolean(hasTime);
        if (hasTime) {
            timeInfo.writeExternal(output);
        }
        output.writeUTF(account == null ? "" : account);
        output.writeBoolean(enabled);
        output.writeBoolean(notify);
        output.writeBoolean(scheduleEnabled);
        output.writeLong(lastTriggerTime);
        output.writeLong(lastBirthdayNotifyTime);
        output.writeLong(lastCallRemindTime);
        output.writeBoolean(time != null);
        if (time != null) {
            time.writeExternal(output);
        }
    }

    /**
     * Returns null for null input; otherwise returns a new entry whose two TimeEntry values are
     * fresh objects with the seven time fields copied, so changing the copy's times leaves the
     * original untouched. String fields are shared references.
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
        newEntry.account = oldEntry.account;
        newEntry.enabled = oldEntry.enabled;
        newEntry.notify = oldEntry.notify;
        newEntry.scheduleEnabled = oldEntry.scheduleEnabled;
        newEntry.lastTriggerTime = oldEntry.lastTriggerTime;
        newEntry.lastBirthdayNotifyTime = oldEntry.lastBirthdayNotifyTime;
        newEntry.lastCallRemindTime = oldEntry.lastCallRemindTime;
        newEntry.time = copyTime(oldEntry.time);

        return newEntry;
    }

    /**
     * Copies weekday, hour, minute, second, day, month and year into a new TimeEntry; null stays
     * null.
     */
    private static TimeEntry copyTime(TimeEntry t) {
        if (t == null) return null;
        TimeEntry c = new TimeEntry();
        c.weekday = t.weekday;
        c.hour = t.hour;
        c.minute = t.minute;
        c.second = t.second;
        c.day = t.day;
        c.month = t.month;
        c.year = t.year;
        return c;
    }
}
