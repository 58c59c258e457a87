// Stand-in for ExoPlayer 2 (not served): TrackSelection and its Factory.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    /** TrackSelection.Factory. */
    interface Factory {
    }
}
