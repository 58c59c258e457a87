// Stand-in for ExoPlayer 2 (not served; shrunk name): DefaultLoadControl.
package ai.evroza.videochat;

import com.google.android.exoplayer2.LoadControl;

public class afx implements LoadControl {
}
