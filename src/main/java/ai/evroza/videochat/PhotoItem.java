/*
 * A list entry of type 2 that wraps one UserPhotoEntry to display.
 */
package ai.evroza.videochat;

import com.dalveno.data.entry.UserPhotoEntry;

public class PhotoItem extends ListItem {
    public UserPhotoEntry photo;

    public PhotoItem(UserPhotoEntry photo) {
        super(2);
        this.photo = photo;
    }
}
