// Stand-in for ExoPlayer 2 (not served): TrackSelection and its Factory: the formats selected from one track group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public interface TrackSelection {

    /** The number of selected tracks. */
    int length();

    /** The format of the index-th selected track. */
    Format getFormat(int index);

    /** TrackSelection.Factory. */
    interface Factory {
    }
}
