/*
 * Row holder that shows the bound item's count as formatted text when it is positive and hides the
 * text otherwise. A tap asks the transaction fragment to open the coin info page.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CoinCountHolder extends BaseWalletSymbolHolder {
    private TextView countView;

    public CoinCountHolder(Activity activity, WalletTransactionFragment data, WalletSymbolAdapter listener,
                        ViewGroup parent, int holderType, LayoutInflater inflater, YeeWalletManager imageLoader, int layoutId) {
        super(activity, data, listener, parent, holderType, inflater, imageLoader, layoutId);
        countView = (TextView) itemView.findViewById(R.id.are);
    }

    @Override
    public void bind(CoinItem bannerData, int position) {
        if (bannerData == null) {
            return;
        }
        int count = bannerData.count;
        // A count of 0 or below hides the text. A positive count, such as 3, is formatted into the
        // R.string.aqc resource and shown.
        if (count > 0) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(activity.getResources().getString(R.string.aqc, count));
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The base click handling runs first, so the row is briefly disabled before the page
        // opens.
        super.onClick(v);
        if (data != null) {
            data.openCoinInfo();
        }
    }
}
