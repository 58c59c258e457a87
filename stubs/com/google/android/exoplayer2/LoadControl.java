// Stand-in for ExoPlayer 2 (not served): LoadControl.
package com.google.android.exoplayer2;

public interface LoadControl {
}
