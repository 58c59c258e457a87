/*
 * Base class for rows in the wallet symbol list. The constructor inflates the row layout and
 * registers the holder as the row's click listener. Subclasses fill the row in bind and extend
 * onClick after calling this version.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseWalletSymbolHolder implements View.OnClickListener {
    public View itemView;
    protected final Activity activity;
    protected final WalletTransactionFragment data;
    protected LayoutInflater inflater;
    public ViewGroup parent;
    protected WalletSymbolAdapter listener;
    protected YeeWalletManager imageLoader;

    public BaseWalletSymbolHolder(Activity activity, WalletTransactionFragment data, WalletSymbolAdapter listener, ViewGroup parent, int holderType, LayoutInflater inflater, YeeWalletManager imageLoader, int layoutId) {
        this.activity = activity;
        this.listener = listener;
        this.data = data;
        this.inflater = inflater;
        this.imageLoader = imageLoader;
        this.parent = parent;
        // The layout is inflated against parent for its layout parameters but not attached, so
        // whoever owns the holder adds itemView to the list.
        this.itemView = this.inflater.inflate(layoutId, this.parent, false);
        itemView.setOnClickListener(this);
    }

    public abstract void bind(CoinItem coinItem, int position);

    @Override
    public void onClick(View v) {
        // A null view is ignored. Otherwise the view is briefly disabled, so a quick repeat tap
        // does not run the subclass action twice.
        if (v == null) {
            return;
        }
        ViewUtils.disableClickTemporarily(v);
    }
}
