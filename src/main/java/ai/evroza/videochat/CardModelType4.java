package ai.evroza.videochat;

/**
 * View type 4, for ContactRequestHolder; label and count travel with it.
 */
public class CardModelType4 extends TypedCardModel {

    public String   label;
    public int      count;

    public CardModelType4() {
        super(4);
    }
}
