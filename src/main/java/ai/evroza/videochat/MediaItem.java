/*
 * Serializable description of one media file; equality and hash depend only on path, so list
 * lookups match items by path alone.
 */
package ai.evroza.videochat;

import android.text.TextUtils;

import java.io.Serializable;

public class MediaItem implements Serializable {
    public int id;
    public String path;
    public String displayName;
    public long size;
    public int width;
    public int height;
    public int type;
    public String mimeType;
    public long lastModified;
    public long duration;
    public int folderId;
    public String folderName;
    public int orientation;

    public boolean selected = false;
    /**
     * TextUtils.equals treats two null paths as equal, and hashCode gives 0 for a null path to
     * stay consistent with it.
     */
    @Override
    public boolean equals(Object o) {
        if (null == o || false == o instanceof MediaItem) {
            return false;
        }
        MediaItem item = (MediaItem)o;
        if (null == item) {
            return false;
        }
        return TextUtils.equals(item.path, this.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
