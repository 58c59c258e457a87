/*
 * Keeps rating-prompt counters and flags: useEvbenexCount, popup count and last popup time,
 * version values, whether Google rating, Facebook like and feedback happened, and call rating
 * statistics with a float average. It is externalized as the class name, version 1 and the eleven
 * fields, and toString gives a one-line dump.
 */
package com.dalveno.data.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RatingEntry implements Externalizable {

    public int useEvbenexCount = 0;
    public int popupCount = 0;
    public long lastPopupTime = 0L;

    public int version = 0;

    public int groupVersion = 0;

    public boolean isGoogleRated = false;
    public boolean isFacebookLiked = false;
    public boolean isFeedbacked = false;

    public int totalCallCount = 0;
    public int ratedCallCount = 0;
    public float averageCallRating = 0.0f;

    @Override
    public String toString() {
        // Labels use m-prefixed names rather than the field names.
        StringBuffer sb = new StringBuffer();
        sb.append("mUseEvbenexCount:").append(useEvbenexCount).append(", ");
        sb.append("mPopupCount:").append(popupCount).append(", ");
        sb.append("mLastPopupTime:").append(lastPopupTime).append(", ");
        sb.append("mVersion:").append(version).append(", ");
        sb.append("mGroupVersion:").append(groupVersion).append(", ");
        sb.append("mIsGoogleRated:").append(isGoogleRated).append(", ");
        sb.append("mIsFaceBookLiked:").append(isFacebookLiked).append(", ");
        sb.append("mIsFeedabck:").append(isFeedbacked).append(", ");
        sb.append("mTotalCallCount:").append(totalCallCount).append(", ");
        sb.append("mAverageCallRating:").append(averageCallRating);

        return sb.toString();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        String expected = this.getClass().getName();
        String got = in.readUTF();
        if (!expected.equals(got)) {
            //class name mismatch, failed to deserialize
            throw new ClassNotFoundException("expect: " + expected + ", got: " + got);
        }

        final int version = in.readInt();
        // Only version 1 passes this check; version 0 and anything above 1 throw.
        if (version <= 0 || version > 1) { //current version is 1
            throw new RuntimeException("bad version code from stream");
        }

        useEvbenexCount = in.readInt();
        popupCount = in.readInt();
        lastPopupTime = in.readLong();
        // The local version read above is the stream format and shadows this field, so the field
        // needs this. here.
        this.version = in.readInt();
        groupVersion = in.readInt();
        isGoogleRated = in.readBoolean();
        isFacebookLiked = in.readBoolean();
        isFeedbacked = in.readBoolean();
        totalCallCount = in.readInt();
        ratedCallCount = in.readInt();
        // The average is stored as a float, so reader and writer must both use the float form for
        // the bytes to keep their meaning.
        averageCallRating = in.readFloat();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The class name goes first so readExternal can reject a stream written by another class
        // with ClassNotFoundException before reading any field.
        out.writeUTF(this.getClass().getName());
        out.writeInt(1); //version

        out.writeInt(useEvbenexCount);
        out.writeInt(popupCount);
        out.writeLong(lastPopupTime);
        out.writeInt(version);
        out.writeInt(groupVersion);
        out.writeBoolean(isGoogleRated);
        out.writeBoolean(isFacebookLiked);
        out.writeBoolean(isFeedbacked);
        out.writeInt(totalCallCount);
        out.writeInt(ratedCallCount);
        out.writeFloat(averageCallRating);
    }
}
