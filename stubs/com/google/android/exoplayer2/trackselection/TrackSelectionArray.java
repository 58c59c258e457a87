// Stand-in for ExoPlayer 2 (not served): TrackSelectionArray: one selection, or null, per renderer.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {

    public static final TrackSelectionArray EMPTY = new TrackSelectionArray();

    public final int length;

    private final TrackSelection[] selections;

    public TrackSelectionArray(TrackSelection... selections) {
        this.selections = selections == null ? new TrackSelection[0] : selections;
        this.length = this.selections.length;
    }

    public TrackSelection get(int index) {
        return selections[index];
    }
}
