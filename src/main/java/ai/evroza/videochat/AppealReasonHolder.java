package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An appeal reason row of the picker: the reason's text and a selected mark; a tap hands the
 * reason (its code is in item.code) back to the picker.
 */
public class AppealReasonHolder extends BaseCoinPickerHolder {
    private final TextView titleView;
    private final ImageView iconView;

    public AppealReasonHolder(Activity activity, WalletSelectCoinFragment listener, CoinPickerAdapter host,
                              ViewGroup parent, int position, LayoutInflater inflater, int layoutId) {
        super(activity, listener, host, parent, position, inflater, layoutId);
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
        this.iconView.setImageResource(position == listener.selectedPosition ? R.drawable.aqa : R.drawable.aqb);
    }

    @Override
    public void onItemClick(View v) {
        if (item != null) {
            listener.onCoinPicked(item, position);
        }
    }
}
