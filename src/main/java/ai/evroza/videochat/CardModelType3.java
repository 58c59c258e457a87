package ai.evroza.videochat;

/**
 * View type 3, which CardViewHolder.create turns into an AddFriendEmptyHolder.
 */
public class CardModelType3 extends TypedCardModel {

    public CardModelType3() {
        super(3);
    }
}
