/*
 * Card model whose subclasses pass their fixed view type number.
 */
package ai.evroza.videochat;

public class TypedCardModel extends CardViewModel {
    public TypedCardModel(int viewType) {
        super(viewType);
    }
}
