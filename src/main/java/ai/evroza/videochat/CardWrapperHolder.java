/*
 * RecyclerView holder around a card holder, reusing the card's inflated itemView.
 */
package ai.evroza.videochat;

import android.support.v7.widget.RecyclerView;

public class CardWrapperHolder extends RecyclerView.ViewHolder {

    public BaseCardHolder   card;

    public CardWrapperHolder(BaseCardHolder card) {
        super(card.itemView);
        this.card = card;
    }
}
