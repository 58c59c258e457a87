/*
 * Shows a guide that leads the user to set a wallet password, first unlocking the wallet when the
 * "opened_wallet" argument is false. Tapping the title view either goes straight to the
 * verification code screen, or shows a loading dialog and races a background unlock against a
 * 30-second timer. Both outcomes end in timeoutTask, which reads walletOpened to choose between
 * continuing and showing a failure snackbar. Closing the guide, or hideLoading, tells the callback
 * held by TransactionUiHelper that the unlock failed and then presents 1.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

public class WalletPasswordGuideFragment2 extends BaseContainerFragment implements View.OnClickListener  {
    private ViewGroup rootView;
    private TextView titleView;
    private ImageView closeButton;
    private Dialog loadingDialog;
    /**
     * Starts from the "opened_wallet" argument; the unlock result listener writes it and
     * timeoutTask reads it.
     */
    private boolean walletOpened = false;
    private View hintContainer;
    private TextView agreementLink;
    private String guideType = "type_user_wallet";
    private TextView setPasswordButton;
    private TextView helpLink;
    private TextView descriptionView;
    private TaskRunner taskScheduler;

    @Override
    protected void onInitTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        super.onInitTitleBar(activity, appBarLayout, titleBar);
        setStatusBarColor(getColorValue(R.color.a3));
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        exitGuide();
    }

    private void exitGuide() {
        TransactionUiHelper.WalletUnlockCallback callback = TransactionUiHelper.getWalletCallback();
        if (callback != null) {
            callback.onUnlocked(false);
            TransactionUiHelper.clearWalletCallback();
        }
        present(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        taskScheduler = new TaskRunner(this);

        Bundle bundle = getArguments();
        // Arguments must be supplied; missing keys fall back to false and "type_user_wallet".
        walletOpened = bundle.getBoolean("opened_wallet", false);
        guideType = bundle.getString("password_guide_type",
                "type_user_wallet");

        rootView = (ViewGroup) inflater
                .inflate(R.layout.rh, container, false);
        titleView = rootView.findViewById(R.id.axx);
        closeButton = rootView.findViewById(R.id.oz);
        hintContainer = rootView.findViewById(R.id.afn);
        agreementLink = rootView.findViewById(R.id.b4h);
        helpLink = rootView.findViewById(R.id.b4q);
        setPasswordButton = rootView.findViewById(R.id.b4p);
        descriptionView = rootView.findViewById(R.id.b26);

        // The set-password type shows the plain label, and every other type puts a second string
        // in front of it.
        if ("type_set_password".equals(guideType)) {
            setPasswordButton.setText(R.string.arq);
        } else {
            String hint = getResString(R.string.arr);
            setPasswordButton.setText(hint + getResString(R.string.arq));
        }

        // The description embeds the title view's current text.
        descriptionView.setText(formatResString(R.string.apm, new Object[]{titleView.getText()}));

        titleView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        agreementLink.setOnClickListener(this);

        // The hint is hidden once the wallet is already open.
        hintContainer.setVisibility(walletOpened ? View.GONE : View.VISIBLE);
        WalletReporter.reportSimple("SetPasswordGuideShow", "SetPasswordGuideShow");

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == titleView) {
            WalletReporter.reportSimple("SetPasswordGuideBtnClick", "SetPasswordGuideBtnClick");
            if (walletOpened) {
                openPasswordSetting();
            } else {
                if (loadingDialog == null) {
                    loadingDialog = TransactionUiHelper.createLoadingDialog(getActivity());
                }
                loadingDialog.show();
                // 超时30秒自动回调
                taskScheduler.runOnUiDelayed(timeoutTask, 30 * 1000L);

                // If the result arrives first, the listener removes the pending timer and posts
                // timeoutTask right away. If the 30 s pass first, timeoutTask runs with
                // walletOpened still false and shows the failure snackbar.
                taskScheduler.runInBackground(new TaskCallback() {
                    @Override
                    public void doInBackground() {
                        TransactionUiHelper.unlockWallet(new DonateConfig.OnResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                walletOpened = result;
                                taskScheduler.removeUiCallback(timeoutTask);
                                taskScheduler.runOnUi(timeoutTask);
                            }
                        });
                    }
                });
            }
        } else if (v == closeButton) {
            exitGuide();
        } else if (v == agreementLink) {
            // Opens the service agreement through the app's web deep link route; if the link
            // cannot be parsed, nothing happens.
            String url = "http://service.example/activity/intro/gassinfo" +
                    "/serviceAgreement";
            DeepLinkRouter deepLinkRouter = DeepLinkRouter.parse(
                    "evbenex://ui/web".concat("?&url=").concat(url));
            if(deepLinkRouter != null) {
                deepLinkRouter.dispatch(hostActivity);
            }
        }
    }

    /**
     * Starts the verification code screen in mode 0, then closes the guide with presentDefault.
     */
    private void openPasswordSetting() {
        // 钱包密码设置
        Bundle bundle = new Bundle();
        bundle.putInt("key.request.verify.code.mode", 0);
        DalvenoContainerActivity.presentFragmentWithAnim(hostActivity,
                PasswordVerifyCodeFragment.class, bundle, 1);
        presentDefault();
    }

    /**
     * This is the end point for both outcomes. It dismisses the loading dialog if it is showing,
     * then opens password setting or shows a failure snackbar depending on walletOpened.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if (walletOpened) {
                openPasswordSetting();
            } else {
                SnackbarUtils.showSnackbar(getActivity(),
                        R.string.ft, Snackbar.LENGTH_SHORT);
            }
        }
    };

    @Override
    public String getFragmentName() {
        return "YCWalletPasswordGuideFragment";
    }
}
