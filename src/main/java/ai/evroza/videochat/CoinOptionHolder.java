/*
 * Picker row that shows a coin option's title with a selected or unselected icon. A tap reports
 * the bound item and its position to the select-coin fragment.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Represents a selectable {@code CoinPickerItem} option.
 */

public class CoinOptionHolder extends BaseCoinPickerHolder {
    private final TextView titleView;
    private final ImageView iconView;

    public CoinOptionHolder(Activity activity, WalletSelectCoinFragment listener, CoinPickerAdapter host,
                            ViewGroup parent, int holderType, LayoutInflater inflater, int layoutId) {
        super(activity, listener, host, parent, holderType, inflater, layoutId);
        this.titleView = (TextView) itemView.findViewById(R.id.p7);
        this.iconView = (ImageView) itemView.findViewById(R.id.p8);
    }

    @Override
    public void bind(CoinPickerItem data, int position) {
        if (data == null) {
            return;
        }
        this.position = position;
        this.item = data;
        this.titleView.setText(item.title);
        // The row shows the selected drawable only when its position equals the fragment's
        // selectedPosition. Every other row gets the unselected drawable.
        this.iconView.setImageResource(position == listener.selectedPosition ? R.drawable.aqa : R.drawable.aqb);
    }

    @Override
    public void onItemClick(View v) {
        if (item != null) {
            listener.onCoinPicked(item, position);
        }
    }
}
