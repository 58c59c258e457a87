/*
 * Picker row with the same display as the option row. A tap first passes the chosen title to the
 * wallet manager's setOtcCurrency on a worker thread. It then reports the pick to the fragment on
 * the main thread.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CoinSelectHolder extends BaseCoinPickerHolder {
    private final TextView titleView;
    private final ImageView iconView;

    public CoinSelectHolder(Activity activity, WalletSelectCoinFragment listener, CoinPickerAdapter host,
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
        // Only the row whose position equals the fragment's selectedPosition gets the selected
        // drawable.
        this.iconView.setImageResource(position == listener.selectedPosition ? R.drawable.aqa : R.drawable.aqb);
    }

    @Override
    public void onItemClick(View v) {
        final CoinPickerItem clicked = item;
        final int clickedPosition = position;
        if (clicked != null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    // The manager is looked up on the worker thread. When it is null the title is
                    // not saved, but the pick is still reported.
                    DonateConfig manager = UserDataManager.getWalletManager();
                    if (manager != null) {
                        // item and position are captured at click time, so a rebind before the
                        // tasks run does not change what is reported.
                        manager.setOtcCurrency(clicked.title);
                    }
                    // Reporting is posted to the main thread only after setOtcCurrency has
                    // returned. The fragment's callback therefore always runs after the save
                    // attempt.
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCoinPicked(clicked, clickedPosition);
                        }
                    });
                }
            });

        }
    }
}
