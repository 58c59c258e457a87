/*
 * Text-only coin picker row with a selection mark. A click stores the title as the selected
 * currency in the background and then reports the pick to the fragment on the main thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SimpleItemHolder extends BaseCoinPickerHolder {

    private TextView titleView;
    private ImageView iconView;

    public SimpleItemHolder(Activity activity, WalletSelectCoinFragment listener, CoinPickerAdapter host, ViewGroup parent, int index, LayoutInflater inflater, int resId) {
        super(activity, listener, host, parent, index, inflater, resId);

        titleView = (TextView) itemView.findViewById(R.id.p7);
        iconView = (ImageView) itemView.findViewById(R.id.p8);
    }

    @Override
    public void bind(final CoinPickerItem item, int index) {
        if (item == null) {
            return;
        }
        this.position = index;
        this.item = item;
        titleView.setText(this.item.title);
        iconView.setImageResource( (index == listener.selectedPosition) ? R.drawable.aqa : R.drawable.aqb);
    }

    @Override
    public void onItemClick(View itemView) {
        if (item != null) {
            // Item and position are copied into finals, so the callback reports the row as it was
            // clicked even if bind reassigns the fields before the background task finishes.
            final CoinPickerItem clickedItem = item;
            final int clickedPosition = position;

            // cache the currency selected
            ThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    DonateConfig cache = ServiceLocator.getWalletManager();
                    if (cache != null) {
                        cache.setSelectCurrency(clickedItem.title);
                    }
                    // Posted only after setSelectCurrency returns, so onCoinPicked runs once the
                    // choice has been stored, or once a missing cache has been skipped.
                    ThreadHelper.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCoinPicked(clickedItem, clickedPosition);
                        }
                    });
                }
            });

        }
    }
}
