package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CoinSelectHolder extends BaseItemHolder3 {
    private final TextView titleView;
    private final ImageView iconView;

    public CoinSelectHolder(Activity activity, WalletSelectCoinFragment listener, CoinListAdapter2 host,
                            ViewGroup parent, int position, LayoutInflater inflater, int layoutId) {
        super(activity, listener, host, parent, position, inflater, layoutId);
        this.titleView = (TextView) itemView.findViewById(R.id.p7);
        this.iconView = (ImageView) itemView.findViewById(R.id.p8);
    }

    @Override
    public void bind(CoinItem2 data, int position) {
        if (data == null) {
            return;
        }
        this.position = position;
        this.item = data;
        this.titleView.setText(item.title);
        this.iconView.setImageResource(position == listener.selectedPosition ? R.drawable.aqa : R.drawable.aqb);
    }

    /**
     * Saves the currency off the main thread, then notifies the listener on the main thread. The
     * listener is notified even when no manager exists.
     */
    @Override
    public void onItemClick(View v) {
        if (item != null) {
            ThreadDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    DonateConfig manager = UserDataManager.getWalletManager();
                    if (manager != null) {
                        // item and position are read when the tasks run, so a rebind before then
                        // reports the newly bound item.
                        manager.setOtcCurrency(item.title);
                    }
                    ThreadDispatcher.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCoinPicked(item, position);
                        }
                    });
                }
            });

        }
    }
}
