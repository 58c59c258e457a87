/*
 * Base for asset-list row holders. The constructor inflates the given layout into a detached item
 * view and registers the holder itself as that view's click listener. It keeps the activity,
 * fragment, adapter, inflater and wallet service for subclasses.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractAssetItemHolder implements View.OnClickListener {

    protected CoinListAdapter callback;
    protected final Activity activity;
    protected final YcWalletAssetsFragment listener;
    public ViewGroup container;
    public View itemView;
    protected LayoutInflater inflater;
    protected DonateConfig walletService;

    public AbstractAssetItemHolder(Activity activity, YcWalletAssetsFragment listener, CoinListAdapter callback,
                               ViewGroup container, int viewType, LayoutInflater inflater, DonateConfig walletService, int layoutId) {
        this.activity = activity;
        this.callback = callback;
        this.listener = listener;
        this.inflater = inflater;
        this.walletService = walletService;
        this.container = container;
        this.itemView = this.inflater.inflate(layoutId, container, false);
        this.itemView.setOnClickListener(this);
    }

    /**
     * Receives every tap on itemView and takes no action here; a subclass reacts to taps by
     * overriding it.
     */
    @Override
    public void onClick(View view) {

    }

}
