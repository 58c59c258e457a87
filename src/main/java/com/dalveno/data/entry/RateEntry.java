package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This stream has no class-name header. It starts directly with format version 1, then the fields
 * in declaration order.
 */
public class RateEntry implements Externalizable {
    public long lastPopupTime = 0L;
    public int popupCount = 0;
    public int useEvbenexCount = 0;
    public boolean isRated = false;
    public long lastShownTime = 0L;
    public int version = 0;
    public int groupVersion = 0;
    public int googleRated = 0;
    public int facebookLiked = 0;
    public int feedbackSent = 0;
    public int totalCallCount = 0;
    public int ratedCallCount = 0;
    public int averageCallRating = 0;
    public int sessionCount = 0;

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        final int version = in.readInt();
        // Only format version 1 is accepted.
        if (version != 1) {
            throw new RuntimeException("bad version code from stream");
        }
        lastPopupTime = in.readLong();
        popupCount = in.readInt();
        useEvbenexCount = in.readInt();
        isRated = in.readBoolean();
        lastShownTime = in.readLong();
        // The field this.version is stored data. The local version above is the stream format
        // version and shadows the field in this method.
        this.version = in.readInt();
        groupVersion = in.readInt();
        googleRated = in.readInt();
        facebookLiked = in.readInt();
        feedbackSent = in.readInt();
        totalCallCount = in.readInt();
        ratedCallCount = in.readInt();
        averageCallRating = in.readInt();
        sessionCount = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // This is the format version, not the version field, which is written further down.
        out.writeInt(1);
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
    }
}
