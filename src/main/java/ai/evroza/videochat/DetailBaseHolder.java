/*
 * Base for recharge history rows. It hands the inflation inputs to ItemViewBase and keeps the
 * activity, store fragment, history adapter and image loader for subclasses. Its own bind leaves
 * the row untouched.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class DetailBaseHolder extends ItemViewBase {
    protected final Activity activity;
    protected YeeWalletManager imageLoader;
    protected RechargeHistoryAdapter callback;
    protected final RechargeStoreFragment store;

    public DetailBaseHolder(Activity activity, RechargeStoreFragment store, RechargeHistoryAdapter callback,
                            ViewGroup parent, int holderType, LayoutInflater inflater, YeeWalletManager imageLoader, int layoutId) {
        super(parent, holderType, inflater, layoutId);
        this.activity = activity;
        this.store = store;
        this.callback = callback;
        this.imageLoader = imageLoader;
    }

    /**
     * Subclasses override this to fill the row from the bound data.
     */
    @Override
    public void bind(PositionHolder data, int position) {
    }
}
