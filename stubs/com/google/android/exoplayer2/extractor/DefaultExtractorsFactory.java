// Stand-in for ExoPlayer 2 (not served): DefaultExtractorsFactory.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory implements ExtractorsFactory {
}
