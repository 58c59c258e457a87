package ai.evroza.videochat;

import android.app.Activity;

/**
 * What the add-friend cards need from the list that holds them (AddFriendAdapter): the page,
 * its activity, removing a card and handing a card's request to the page.
 */
public interface ChatHost extends HolderData {

    Activity getActivity();

    AddFriendFragment getHost();

    boolean isActivityFinishing();

    void removeItem(TypedCardModel item);

    boolean attachHolder(BaseCardHolder holder, int viewId);

    /**
     * A card's request, by code; the same hand-over as attachHolder.
     */
    default boolean handleRequest(BaseCardHolder holder, int requestCode) {
        return attachHolder(holder, requestCode);
    }
}
