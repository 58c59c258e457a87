/*
 * Guides the user through opening the wallet and reports whether it was opened. Tapping the main
 * button shows a loading dialog, arms timeoutTask for 30 seconds and asks TransactionUiHelper to
 * unlock the wallet. A successful result sets walletOpened and runs timeoutTask at once, which
 * dismisses the dialog and closes the guide. If no success arrives in time, the same task shows an
 * error snackbar and leaves the page open. Closing passes walletOpened to the registered result
 * callback, then clears it. The two link views open web pages through UiAction.
 */
package ai.evroza.videochat;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

public class WalletOpenGuideFragment extends BaseContainerFragment implements View.OnClickListener {

    private TaskRunner handler;

    private ImageView closeButton;
    private TextView welcomeLink;
    private TextView accountName;
    private TextView messageView;
    private TextView agreementLink;
    private ViewGroup rootView;
    private Dialog progressDialog;
    /**
     * Set only from the unlock result. Both timeoutTask and closeGuide read it, so closing before
     * a success reports false.
     */
    private boolean walletOpened = false;
    // Dismisses the loading dialog, then closes the guide if the wallet was opened or shows an error
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Skips all work when the activity is gone or finishing, since the task may fire up to
            // 30 seconds after it was posted.
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (walletOpened) {
                    closeGuide();
                } else {
                    SnackbarUtils.showSnackbar(getActivity(), R.string.ft, -1);
                }
            }
        }
    };

    @Override
    protected void attachPage(DalvenoContainerActivity activity, AppBarLayout appBar, YCTitleBar titleBar) {
        super.attachPage(activity, appBar, titleBar);

        setStatusBarColor(getColorValue(R.color.a3));
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
        closeGuide();
    }

    private void closeGuide() {
        // TransactionUiHelper holds the callback statically. Clearing it after the call keeps a
        // second close from reporting again.
        TransactionUiHelper.WalletResultCallback callback = TransactionUiHelper.getResultCallback();
        if (callback != null) {
            callback.onResult(walletOpened);
            TransactionUiHelper.clearResultCallback();
        }

        present(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        handler = new TaskRunner(this);

        rootView = (ViewGroup) inflater.inflate(R.layout.rf, container, false);

        accountName = (TextView) rootView.findViewById(R.id.axx);
        closeButton = (ImageView) rootView.findViewById(R.id.oz);
        agreementLink = (TextView) rootView.findViewById(R.id.b4h);
        welcomeLink = (TextView) rootView.findViewById(R.id.ate);
        messageView = (TextView)rootView.findViewById(R.id.b26);
        // The message is formatted with whatever text the account view holds from the layout at
        // this point.
        messageView.setText(getString(R.string.apm, new Object[]{accountName.getText()}));

        welcomeLink.setOnClickListener(this);
        accountName.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        agreementLink.setOnClickListener(this);

        WalletReporter.reportSimple("WalletGuideShow", "WalletGuideShow");
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        if (view == accountName) {
            WalletReporter.reportSimple("WalletGuideBtnClick", "WalletGuideBtnClick");

            // The dialog is created on the first tap and reused on later taps.
            if (progressDialog == null) {
                progressDialog = TransactionUiHelper.createLoadingDialog(getActivity());
            }

            progressDialog.show();

            // 30 * 1000 = 30000 ms before the timeout path runs if no success comes back.
            handler.postDelayed(timeoutTask, 30 * 1000);

            handler.runTask(new TaskCallback() {
                @Override
                public void execute() {
                    TransactionUiHelper.unlockWallet(new WalletManager.OnResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            // A failed result only records false. Nothing else happens until the
                            // 30-second task fires and shows the error.
                            walletOpened = success;
                            if (success) {
                                // finish right away instead of waiting for the timeout
                                handler.removeCallbacks(timeoutTask);
                                // Dropping the pending timeout and posting the task again makes it
                                // run once, now, instead of a second time at the 30-second mark.
                                handler.post(timeoutTask);
                            }
                        }
                    });
                }
            });
        } else if (view == closeButton) {
            closeGuide();
        } else if (view == welcomeLink) {
            String url = "https://shimo.im/docs/zoYVdGwJ0889W6fe/";

            String lan = LocaleHelper.getSystemLanguage();

            // Chooses the help page by system language. A code starting with "zh" gets one page;
            // otherwise a code containing "ar" gets another; all others keep the default.
            if (lan.toLowerCase().startsWith("zh")) {
                url = "https://shimo.im/docs/Z3tOivPXE2YIiOd4/";
            } else if (lan.toLowerCase().contains("ar")) {
                url = "https://shimo.im/docs/xUdaUrDuOtkYG1S3/";
            }

            // The target page is passed as the url query parameter of an in-app web action. If
            // parsing returns null, the tap does nothing.
            UiAction action = UiAction.parse("evbenex://ui/web".concat("?&url=").concat(url));
            if (action != null) {
                action.dispatch(activity);
            }

            WalletReporter.reportSimple("YeeWalletWelcomeScreenURL", "YeeWalletWelcomeScreenURL");

        } else if (view == agreementLink) {
            UiAction action = UiAction.parse("evbenex://ui/web".concat("?&url=").concat("http://wallet.example/activity/intro/gassinfo/serviceAgreement"));
            if (action != null) {
                action.dispatch(activity);
            }
        }
    }

    @Override
    public String getPageName() {
        return "YCWalletOpenGuideFragment";
    }
}
