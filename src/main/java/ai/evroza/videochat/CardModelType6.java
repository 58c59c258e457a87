/*
 * View type 6, which CardViewHolder.create turns into a FriendInviteHolder.
 */
package ai.evroza.videochat;

public class CardModelType6 extends TypedCardModel {
    public CardModelType6() {
        super(6);
    }
}
