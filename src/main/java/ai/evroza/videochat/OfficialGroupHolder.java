/*
 * Row holder that remembers the bound coin. On a tap it opens that coin's official group through a
 * parsed UI action, passing the group id and invite URL, then reports the click with the coin id.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class OfficialGroupHolder extends BaseWalletSymbolHolder {
    private CoinItem data2;

    public OfficialGroupHolder(Activity activity, WalletTransactionFragment data, WalletSymbolAdapter listener, ViewGroup parent, int holderType, LayoutInflater inflater, YeeWalletManager imageLoader, int layoutId) {
        super(activity, data, listener, parent, holderType, inflater, imageLoader, layoutId);
    }

    @Override
    public void bind(CoinItem data, int position) {
        if (data == null) {
            return;
        }
        data2 = data;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A tap before any bind does nothing.
        if (data2 == null) {
            return;
        }
        UiAction action = UiAction.parse("evbenex://ui/openGroup");
        // If the action URI does not parse, neither the dispatch nor the report happens.
        if (action != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("groupHid", data2.groupHid);
            params.put("groupInviteUrl", data2.groupInviteUrl);
            action.dispatch(activity, params);
            WalletReporter.reportSimple("OfficialGroupClick", data2.coinId);
        }
    }
}
