package ai.evroza.videochat;

/**
 * View type 1, which CardViewHolder.create turns into a SectionTitleHolder.
 */
public class CardModelType1 extends TypedCardModel {


    public CardModelType1() {
        super(1);
    }
}
