/*
 * Serializable group of media items with an id, a name and a cover item.
 */
package ai.evroza.videochat;

import java.io.Serializable;
import java.util.List;

public class MediaFolder implements Serializable {
    public int id;
    public String name;
    public MediaItem cover;
    public List<MediaItem> items;
}
