// Stand-in for ExoPlayer 2 (not served): TrackSelection under the name the app uses: the formats selected from one track group.
package ai.evroza.videochat;

import com.google.android.exoplayer2.Format;

public interface DataSourceFactory {

    /** The number of selected tracks. */
    int length();

    /** The format of the index-th selected track. */
    Format getFormat(int index);
}
