/*
 * Builds list holders: create maps a view type number, as set by a CardModelType model, to the
 * matching card holder and layout, then wraps it so the RecyclerView can use it.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class CardViewHolder extends CardWrapperHolder {

    public CardViewHolder(BaseCardHolder card) {
        super(card);
    }

    /**
     * parent is only used for the inflation layout params; each card's view is inflated
     * unattached.
     */
    public static CardViewHolder create(Activity activity, ChatHost host, ContactStore contactStore, ViewGroup parent, int viewType, LayoutInflater inflater) {
        switch (viewType) {
            case 1:
                // Types 1 and 3 cast host to AddFriendAdapter, so for them the caller must pass
                // one or a ClassCastException follows.
                SectionTitleHolder groupCardHolder = new SectionTitleHolder(activity, (AddFriendAdapter) host, parent, inflater, R.layout.kv);
                return new CardViewHolder(groupCardHolder);
            case 2:
                ProfileHintHolder headerCardHolder = new ProfileHintHolder(activity, host, parent, inflater, R.layout.o7);
                return new CardViewHolder(headerCardHolder);
            case 7:
                InviteHeaderHolder hotwordsCardHolder = new InviteHeaderHolder(activity, host, parent, inflater, R.layout.p2);
                return new CardViewHolder(hotwordsCardHolder);
            case 5:
                AddFriendsHolder searchCardHolder = new AddFriendsHolder(activity, host, parent, inflater, R.layout.o6);
                return new CardViewHolder(searchCardHolder);
            case 3:
                AddFriendEmptyHolder bannerCardHolder = new AddFriendEmptyHolder(activity, (AddFriendAdapter) host, parent, inflater, R.layout.o5);
                return new CardViewHolder(bannerCardHolder);
            case 4:
                // Type 4 also needs contactStore, cast to ContactManager.
                ContactRequestHolder contactListHolder = new ContactRequestHolder(activity, host, (ContactManager) contactStore, parent, inflater, R.layout.mc);
                return new CardViewHolder(contactListHolder);
            case 6:
                FriendInviteHolder friendInviteHolder = new FriendInviteHolder(activity, host, parent, inflater, R.layout.o8);
                return new CardViewHolder(friendInviteHolder);

        }
        // Any other view type yields null.
        return null;
    }
}
