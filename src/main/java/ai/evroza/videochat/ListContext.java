/*
 * Abstract item view base that keeps the activity, host market fragment, wallet config and wallet
 * model for subclasses, and passes parent, layout, inflater and view type on to ItemViewBase.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class ListContext extends ItemViewBase {
    protected final Activity activity;
    protected final BaseOtcMarketFragment host;
    protected DonateConfig walletData;
    protected ContactStore walletModel;

    public ListContext(Activity activity, BaseOtcMarketFragment host, DonateConfig walletData, ContactStore walletModel, ViewGroup parent, int layoutId, LayoutInflater inflater, int viewType) {
        super(parent, layoutId, inflater, viewType);
        this.activity = activity;
        this.host = host;
        this.walletData = walletData;
        this.walletModel = walletModel;
    }
}
