// Stand-in for ExoPlayer 2 (not served): ExtractorsFactory.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
