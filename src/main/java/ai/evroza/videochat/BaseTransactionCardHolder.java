/*
 * Shared base for transaction history rows. It keeps the activity, fragment, adapter and image
 * cache for subclasses, and passes parent, index, inflater and layout id up to ItemViewBase.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class BaseTransactionCardHolder extends ItemViewBase {

    protected final Activity activity;
    protected final TransactionStoreFragment host;
    protected GasHistoryAdapter data;

    protected DonateConfig imageCache;

    public BaseTransactionCardHolder(Activity activity, TransactionStoreFragment host, GasHistoryAdapter data, ViewGroup parent, int index, LayoutInflater inflater, DonateConfig imageCache, int resId) {
        super(parent, index, inflater, resId);

        this.activity = activity;
        this.host = host;
        this.data = data;
        this.imageCache = imageCache;
    }

    /**
     * Does nothing here; subclasses override it to fill the row from the item.
     */
    @Override
    public void bind(PositionHolder item, int index) {
    }
}
