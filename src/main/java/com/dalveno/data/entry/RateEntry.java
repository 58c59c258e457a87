/*
 * Tracks rating-prompt state: popup counts and times, rating and feedback flags, call statistics
 * and, from format version 2, conversation usage and close state. Unlike the other entries it
 * writes no class-name header; the stream starts with the format version. writeExternal always
 * writes version 2 with every field. readExternal accepts versions 1 and 2 and reads the version-2
 * block only when it is present.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RateEntry implements Externalizable {
    public long lastPopupTime = 0L;
    public int popupCount = 0;
    public int useEvbenexCount = 0;
    public boolean isRated = false;
    public long lastShownTime = 0L;
    /**
     * A stored value of its own, separate from the stream format version. readExternal has a local
     * of the same name, hence this.version there.
     */
    public int version = 0;
    public int groupVersion = 0;
    public int googleRated = 0;
    public int facebookLiked = 0;
    public int feedbackSent = 0;
    public int totalCallCount = 0;
    public int ratedCallCount = 0;
    public int averageCallRating = 0;
    public int sessionCount = 0;
    // Usage that decides the store rating prompt in conversations (format version 2).
    public boolean active = false;
    public int rateState = 0;
    public int activateType = 0;
    public long totalCallDuration = 0L;
    public int totalSendMsgCount = 0;
    public int totalReadSubCount = 0;
    public boolean userClosed = false;
    public long lastUserCloseTime = 0L;

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        final int version = in.readInt();
        // Format versions 1 and 2 are accepted; version 2 adds the conversation prompt fields.
        if (version != 1 && version != 2) {
            throw new RuntimeException("bad version code from stream");
        }
        // The shared block must match writeExternal field for field, since the stream carries no
        // names.
        lastPopupTime = in.readLong();
        popupCount = in.readInt();
        useEvbenexCount = in.readInt();
        isRated = in.readBoolean();
        lastShownTime = in.readLong();
        this.version = in.readInt();
        groupVersion = in.readInt();
        googleRated = in.readInt();
        facebookLiked = in.readInt();
        feedbackSent = in.readInt();
        totalCallCount = in.readInt();
        ratedCallCount = in.readInt();
        averageCallRating = in.readInt();
        sessionCount = in.readInt();
        // A version-1 stream ends after sessionCount, so these fields keep their initializer
        // defaults on a new instance, for example active false and lastUserCloseTime 0.
        if (version >= 2) {
            active = in.readBoolean();
            rateState = in.readInt();
            activateType = in.readInt();
            totalCallDuration = in.readLong();
            totalSendMsgCount = in.readInt();
            totalReadSubCount = in.readInt();
            userClosed = in.readBoolean();
            lastUserCloseTime = in.readLong();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Because the writer always emits version 2, a record read from a version-1 stream is
        // rewritten in the newer layout on its next save.
        out.writeInt(2);
        out.writeLong(lastPopupTime);
        out.writeInt(popupCount);
        out.writeInt(useEvbenexCount);
        out.writeBoolean(isRated);
        out.writeLong(lastShownTime);
        out.writeInt(version);
        out.writeInt(groupVersion);
        out.writeInt(googleRated);
        out.writeInt(facebookLiked);
        out.writeInt(feedbackSent);
        out.writeInt(totalCallCount);
        out.writeInt(ratedCallCount);
        out.writeInt(averageCallRating);
        out.writeInt(sessionCount);
        out.writeBoolean(active);
        out.writeInt(rateState);
        out.writeInt(activateType);
        out.writeLong(totalCallDuration);
        out.writeInt(totalSendMsgCount);
        out.writeInt(totalReadSubCount);
        out.writeBoolean(userClosed);
        out.writeLong(lastUserCloseTime);
    }
}
