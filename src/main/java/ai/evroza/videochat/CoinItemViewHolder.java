/*
 * Coin picker row: bind shows the title and a checked or unchecked icon, and a tap reports the
 * bound item and position to the fragment.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CoinItemViewHolder extends BaseCoinPickerHolder {

    private TextView titleView;
    private ImageView iconView;

    public CoinItemViewHolder(Activity activity, WalletSelectCoinFragment listener, CoinPickerAdapter callback,
                              ViewGroup container, int viewType, LayoutInflater inflater, int layoutId) {

        super(activity, listener, callback, container, viewType, inflater, layoutId);
        titleView = (TextView) itemView.findViewById(R.id.p7);
        iconView = (ImageView) itemView.findViewById(R.id.p8);
    }

    @Override
    public void bind(CoinPickerItem item, int pos) {
        // A null item returns before position and item change, so the holder keeps reporting the
        // previously bound values.
        if (item == null) return;
        this.position = pos;
        this.item = item;
        titleView.setText(this.item.title);
        // The icon is picked only during bind, so after selectedPosition changes the rows must be
        // rebound to show it.
        iconView.setImageResource(pos == listener.selectedPosition ? R.drawable.aqa : R.drawable.aqb);
    }

    @Override
    public void onItemClick(View view) {
        if (item != null) {
            listener.onCoinPicked(item, position);
        }
    }
}
