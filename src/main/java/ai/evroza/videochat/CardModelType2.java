package ai.evroza.videochat;

/**
 * View type 2, which CardViewHolder.create turns into a ProfileHintHolder.
 */
public class CardModelType2 extends TypedCardModel {

    public CardModelType2() {
        super(2);
    }
}
