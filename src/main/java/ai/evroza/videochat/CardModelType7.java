package ai.evroza.videochat;

/**
 * View type 7, which CardViewHolder.create turns into an InviteHeaderHolder.
 */
public class CardModelType7 extends TypedCardModel {
    public CardModelType7() {
        super(7);
    }
}
