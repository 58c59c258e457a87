/*
 * Turns a list row into a photo picker: clicking the row opens a two-entry options menu, and the
 * chosen entry starts either the camera flow or the gallery flow of the shared UserPhotoUploader.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AvatarPhotoViewHolder extends BasePhotoViewHolder {

    ImageView avatarView;

    public AvatarPhotoViewHolder(Activity activity, BaseContainerFragment host, UserPhotoUploader uploader, WorkerPool dataItem, String key, ViewGroup parent, int viewType) {
        super(activity, host, uploader, dataItem, key, parent, R.layout.ny, viewType);

        avatarView = (ImageView)itemView.findViewById(R.id.be);
    }


    @Override
    public void bind(ListItem listItem, final int position){
        // The listener covers the whole row, and bind reads neither listItem nor position, so
        // every row bound here behaves the same way.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] ids = { 
                        R.string.tg,
                        R.string.th
                 };
                showOptionsMenu(itemView, ids, new OptionMenuAdapter.PopupMenuCallback() {
                    @Override
                    public boolean onMenuItemSelected(OptionMenuAdapter menu, MenuItem item) {
                        // Menu item ids are the string resource ids themselves, because
                        // showOptionsMenu uses each id both as the item id and as its title.
                        if (item.getItemId() == R.string.tg) {
                            uploader.takePhoto();
                        } else if (item.getItemId() == R.string.th){
                            uploader.pickPhoto();
                        }
                        return true;
                    }

                    @Override
                    public void onMenuModeChange(OptionMenuAdapter menu) {

                    }
                });
            }
        };
        itemView.setOnClickListener(listener);

    }

    
}
