/*
 * Base card model carrying the view type that selects its holder.
 */
package ai.evroza.videochat;

public class CardViewModel {

    public int  viewType;

    public CardViewModel(int typeId) {
        this.viewType = typeId;
    }

}
