/*
 * Shows the result page after a successful wallet payment, filled from the "pay_amount" and
 * "pay_symbol" page arguments that PaySafeLoader passes. The symbol is set at once. The amount is
 * formatted on a background thread with the coin's precision and then posted to the UI. The button
 * calls presentDefault, and the fragment's TaskRunner is destroyed along with the fragment.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

public class PayResultFragment extends BaseContainerFragment implements View.OnClickListener
{
    private ImageView icon;
    private TextView titleView;
    private TextView amountView;
    private TextView symbolView;
    private TextView payButton;

    private String payAmount;
    private String paySymbol;

    private TaskRunner loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreateView(inflater, container, savedState);
        // The root is null, so the inflated view is not attached and no parent layout params are
        // applied to it.
        View view = inflater.inflate(R.layout.g0, null);

        icon = view.findViewById(R.id.b18);
        titleView = view.findViewById(R.id.b17);
        amountView = view.findViewById(R.id.b19);
        symbolView = view.findViewById(R.id.b1_);
        payButton = view.findViewById(R.id.b13);

        payButton.setOnClickListener(this);

        // Created before loadPayInfo, which runs its background work through it.
        loader = new TaskRunner(this);

        loadPayInfo();

        WalletReporter.reportToChannel("payment_gateway", "pg_payresult_show", "pg_payresult_show");
        return view;
    }

    private void loadPayInfo() {
        Bundle args = getPageArguments();
        if (args != null) {
            // A missing argument defaults to "", which skips the matching view update below.
            // Without any arguments both fields stay null, and both updates are skipped as well.
            payAmount = args.getString("pay_amount", "");
            paySymbol = args.getString("pay_symbol", "");
        }

        if (!TextUtils.isEmpty(payAmount)) {
            loader.runInBackground(new TaskCallback() {
                @Override
                public void doInBackground() {
                    DonateConfig walletManager = UserDataManager.getWalletManager();
                    // Without a wallet manager, the amount view keeps its layout text.
                    if (walletManager == null) {
                        return;
                    }
                    int precision = walletManager.getCoinPrecision(paySymbol);
                    String payAmount2 = DecimalUtils.formatScaledDecimal(payAmount, 2, precision);
                    // Only the setText is posted to the UI thread; the precision lookup and
                    // formatting stay in the background.
                    loader.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            amountView.setText(payAmount2);
                        }
                    });
                }
            });
        }
        if (!TextUtils.isEmpty(paySymbol)){
            symbolView.setText(paySymbol);
        }
    }

    @Override
    public String getPageTag() {
        return "successWalletPay";
    }

    @Override
    public void onClick(View v) {
        if (v == payButton) {
            presentDefault();
        }
    }

    @Override
    protected void onSetupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        super.onSetupTitleBar(activity, appBarLayout, titleBar);

        setTitleBarColor(R.color.ln);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // loader is created only in onCreateView, so it is null if the view was never built.
        if (loader != null) {
            loader.destroy();
        }
    }
}
