/*
 * Row holder that remembers the bound coin. On a tap it opens the coin's project page in the web
 * view activity, then reports the click with the coin id.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalveno.webview.WebViewActivity;

public class ProjectInfoHolder extends BaseWalletSymbolHolder {
    private CoinItem data3;

    public ProjectInfoHolder(Activity activity, WalletTransactionFragment data, WalletSymbolAdapter listener,
                             ViewGroup parent, int holderType, LayoutInflater inflater, YeeWalletManager imageLoader,
                             int layoutId) {
        super(activity, data, listener, parent, holderType, inflater, imageLoader, layoutId);
    }

    @Override
    public void bind(CoinItem data, int position) {
        if (data == null) {
            return;
        }
        data3 = data;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // With no bound coin or an empty project URL, nothing opens and nothing is reported.
        if (data3 == null || TextUtils.isEmpty(data3.projectUrl)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("web_url", data3.projectUrl);
        // The page opens with its title bar enabled and an empty title argument.
        bundle.putBoolean("web_enable_title", true);
        WebViewActivity.launch(activity, WebViewActivity.class, CommonWebFragment.class, "", bundle);
        WalletReporter.reportSimple("YeeWalletProjectInfoClick", data3.coinId);
    }
}
