/*
 * Base class for rows in the coin picker. The constructor inflates the row layout and registers
 * the holder as the row's own click listener. onClick passes on only clicks on that row view, to
 * onItemClick. Subclasses override bind and onItemClick, and their bind methods set position and
 * item.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseCoinPickerHolder implements View.OnClickListener{

    public View itemView;
    public ViewGroup parent;
    protected LayoutInflater inflater;
    protected final Activity activity;

    protected int position;
    protected CoinPickerItem item;
    protected CoinPickerAdapter host;
    protected final WalletSelectCoinFragment listener;

    public BaseCoinPickerHolder(Activity activity, WalletSelectCoinFragment listener, CoinPickerAdapter adapter, ViewGroup parent, int index, LayoutInflater inflater, int resId) {
        this.activity = activity;
        this.host = adapter;
        this.listener = listener;
        this.inflater = inflater;
        this.parent = parent;

        // The layout is inflated against parent so it gets layout params, but with attachToRoot
        // false, so the view is not added to parent here.
        itemView = this.inflater.inflate(resId, parent, false);
        itemView.setOnClickListener(this);
    }

    public void bind(CoinPickerItem item, int index) {
    }

    public void onItemClick(View itemView) {
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view this holder listens to are dropped, so subclasses with extra
        // click targets must handle them in their own onClick.
        if (view == null || view != itemView) {
            return;
        }
        onItemClick(view);
    }
}
