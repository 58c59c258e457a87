// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultExtractorsFactory.
package ai.evroza.videochat;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public class ahf implements ExtractorsFactory {
}
