/*
 * A row with a fixed image: the picture is set once in the constructor and bind does nothing, so
 * every position looks the same whatever item it gets.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PlaceholderHolder extends BaseContactHolder {

    private ImageView placeholderImage;

    public PlaceholderHolder(Activity activity, CallListFragment listFragment, LastSeenFeed lastSeenFeed, ContactManager contactManager, MessageStore messageStore, AppSettings appSettings, ViewGroup parent, int itemType, LayoutInflater inflater, int tabIndex) {
        super(activity, listFragment, lastSeenFeed, contactManager, messageStore, appSettings, parent, itemType, inflater, tabIndex);
        placeholderImage = (ImageView) itemView.findViewById(R.id.ay9);
        placeholderImage.setImageResource(R.drawable.al2);
    }

    /**
     * Nothing here reads the item or the position.
     */
    @Override
    public void bind(RecommendItem item, int position) {

    }
}
