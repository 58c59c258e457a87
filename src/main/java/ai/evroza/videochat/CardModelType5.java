package ai.evroza.videochat;

/**
 * View type 5, which CardViewHolder.create turns into an AddFriendsHolder.
 */
public class CardModelType5 extends TypedCardModel {

    public CardModelType5(){
        super(5);
    }
}
