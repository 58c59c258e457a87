/*
 * Row model pairing a file package entry with its selection flag and fixed view type.
 */
package ai.evroza.videochat;

import com.dalveno.library.entry.FilePackageEntry;

public class VideoClipItem {
    public FilePackageEntry entry;
    public boolean selected = false;
    public final int mediaType;

    public VideoClipItem(int mediaType) {
        this.mediaType = mediaType;
    }
}
