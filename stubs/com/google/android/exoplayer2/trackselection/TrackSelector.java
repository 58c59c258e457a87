// Stand-in for ExoPlayer 2 (not served): TrackSelector.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
