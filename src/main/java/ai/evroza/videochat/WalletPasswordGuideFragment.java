/*
 * Prompts the user to set a wallet password before continuing. Tapping the main button reports the
 * click and opens PasswordVerifyCodeFragment with request mode 0. The close button and hideLoading
 * both report false to the wallet unlock callback held by TransactionUiHelper, clear that callback
 * and close the page. The agreement link opens the service agreement as an in-app web page.
 */
package ai.evroza.videochat;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.ui.DalvenoContainerActivity;

public class WalletPasswordGuideFragment extends BaseContainerFragment implements View.OnClickListener {

    private TaskRunner handler;

    private TextView hintView;
    private TextView accountName;
    private TextView descriptionView;
    private TextView messageView;
    private TextView agreementLink;
    private ViewGroup rootView;
    private String walletType = "type_user_wallet";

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

    private ImageView closeButton;

    private void closeGuide() {
        // Closing from this page always reports the wallet as not unlocked. Clearing the callback
        // right after keeps it from being called twice.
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

        handler = new TaskRunner(this);
        getArguments();

        rootView = (ViewGroup) inflater.inflate(R.layout.rh, container, false);

        accountName = (TextView) rootView.findViewById(R.id.axx);
        closeButton = (ImageView) rootView.findViewById(R.id.oz);
        agreementLink = (TextView) rootView.findViewById(R.id.b4h);
        descriptionView = (TextView) rootView.findViewById(R.id.b4q);
        hintView = (TextView) rootView.findViewById(R.id.b4p);
        // Replaces the hint text from the layout with this page's own string.
        hintView.setText(R.string.arq);
        messageView = (TextView) rootView.findViewById(R.id.b26);
        // Formatted from the account view's layout text, the same way the open-wallet guide does
        // it.
        messageView.setText(getString(R.string.apm, new Object[]{accountName.getText()}));

        accountName.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        agreementLink.setOnClickListener(this);

        WalletReporter.reportSimple("SetPasswordGuideShow", "SetPasswordGuideShow");
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        if (view == accountName) {
            WalletReporter.reportSimple("SetPasswordGuideBtnClick", "SetPasswordGuideBtnClick");

            openSetPassword();
        } else if (view == closeButton) {
            closeGuide();
        } else if (view == agreementLink) {
            // If the action string does not parse, the tap does nothing.
            UiAction action = UiAction.parse("evbenex://ui/web".concat("?&url=").concat("http://wallet.example/activity/intro/gassinfo/serviceAgreement"));
            if (action != null) {
                action.dispatch(activity);
            }
        }

    }

    private void openSetPassword() {
        Bundle args = new Bundle();
        // The verification page receives only this mode value; unlike the bind-email flow, no
        // password or email is passed.
        args.putInt("key.request.verify.code.mode", 0);

        DalvenoContainerActivity.presentFragmentWithAnim(activity, PasswordVerifyCodeFragment.class, args, 1);
        // The verification page is presented first, then this page runs its default transition.
        presentDefault();

    }

    @Override
    public String getPageName() {
        return "YCWalletPasswordGuideFragment";
    }
}
