/*
 * Row holder for a wallet action entry. It shows a fixed layout and binds no item data. On a tap
 * it asks the owning transaction fragment to open the wallet detail screen.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ActionHolder extends BaseWalletSymbolHolder {

    public ActionHolder(Activity activity, WalletTransactionFragment data,
                        WalletSymbolAdapter listener, ViewGroup parent, int holderType, LayoutInflater inflater,
                        YeeWalletManager imageLoader, int layoutId) {
        super(activity, data, listener, parent, holderType, inflater, imageLoader, layoutId);
    }

    /**
     * The base click handling runs first and briefly disables the view. The wallet detail then
     * opens only when the fragment reference is set.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (data != null) {
            data.openWalletDetail();
        }
    }

    @Override
    public void bind(CoinItem data, int position) {

    }


}
