// Stand-in for ExoPlayer 2 (not served): TrackGroupArray.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    public final int length;

    public TrackGroupArray() {
        this(0);
    }

    public TrackGroupArray(int length) {
        this.length = length;
    }
}
