/*
 * Shows an agreement sentence whose trailing part is a clickable link, plus an agree button.
 * Tapping the link shows a loading dialog, runs a task on taskRunner that asks WalletApi for an
 * agreement URL, and posts a routing step that opens it as an in-app web deep link; the dialog is
 * dismissed in a finally block whatever the outcome. Tapping the button marks the intro as shown
 * on the wallet config, then presents ContractCreateFragment with the peer id from the arguments
 * and finishes this fragment. taskRunner is created in onCreateView and cancelled in onDestroy, so
 * both actions need the view to have been created first.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class ContractFirstIntroFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Stays null until onCreateView, and both openWebAuth and openNextStep dereference it, so
     * neither works before the view is built.
     */
    private TaskQueue taskRunner = null;
    private TextView agreementText;
    private Button agreeButton;

    /**
     * Time in milliseconds of the last accepted link tap; it starts at 0, so the first tap always
     * passes the throttle.
     */
    private long lastClickTime = 0;
    private ProgressDialog2 loadingDialog;

    /**
     * Defaults to an empty string, so when the argument is missing the bundle in openNextStep
     * carries "" for extra.peer.id.
     */
    private String peerId = "";// transfer 的好友

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey("extra.peer.id")) {
            peerId = args.getString("extra.peer.id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.e2, container, false);

        setStatusBarColor(R.color.a3);

        taskRunner = new TaskQueue(this);

        initViews(rootView);

        // Must come after initViews, which is what assigns agreementText and agreeButton; in the
        // other order setupListeners would throw a NullPointerException.
        setupListeners();

        return rootView;
    }

    private void setupListeners() {
        agreementText.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
    }

    private void initViews(View rootView) {
        agreementText = (TextView) rootView.findViewById(R.id.ap1);
        final String pre = getString(R.string.tn);
        final String linkText = getString(R.string.to);

        // The full text is pre followed directly by linkText, and only the linkText part becomes
        // clickable.
        StringBuffer contractText = new StringBuffer();
        contractText.append(pre);
        contractText.append(linkText);

        SpannableString agreementSpan = new SpannableString(contractText.toString());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Drops link taps that come within 500 ms of the last accepted one, so a double
                // tap does not open two loading dialogs or send two requests.
                if (isClickTooFrequent()) {
                    return;
                }

                openWebAuth();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Does not call super, so the default link color and underline are not applied;
                // the link is drawn in a fixed opaque color with no shadow.
                ds.setColor(Color.argb(255, 0, 94, 222));
                ds.clearShadowLayer();
            }
        };

        // The span runs from the end of pre to the end of the text, so it covers exactly linkText:
        // for example, a 9-character pre and a 9-character linkText give the span 9 to 18.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        agreementSpan.setSpan(clickableSpan, pre.length(), contractText.toString().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreementText.setText(agreementSpan);

        // A ClickableSpan only gets touch events when the TextView has LinkMovementMethod; without
        // it the link does nothing.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        agreeButton = (Button) rootView.findViewById(R.id.kx);
    }

    /**
     * Example: a tap at 1000 ms is accepted and recorded, a tap at 1300 ms is rejected (300 < 500)
     * and does not move lastClickTime, and a tap at 1600 ms is accepted again.
     */
    protected boolean isClickTooFrequent() {
        long now = System.currentTimeMillis();
        if (Math.abs(now - lastClickTime) < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // Only the agree button is handled here; taps on agreementText fall to the default case,
        // and its link is served by the span instead.
        switch (viewId) {

            case R.id.kx:
                openNextStep();
                break;

            default:
                break;
        }
    }

    private void openNextStep() {
        taskRunner.execute(new TaskCallback() {
            @Override
            public void runTask() {
                DonateConfig user = ServiceLocator.getWalletManager();
                // With no wallet manager the task ends quietly: the flag is not set, nothing is
                // presented and the fragment stays open.
                if (user == null) {
                    return;
                }

                // The intro is marked as shown before navigating, so the flag is set even if
                // presenting the next screen fails.
                user.setContractIntroShown(true);
                ContractTransferTracker.logEvent("btn_use_click", "btn_use_click");
                Bundle bundle = new Bundle();
                bundle.putInt("present_flags", 34);
                // 传递 peer 参数
                bundle.putString("extra.peer.id", peerId);
                DalvenoContainerActivity.presentFragmentWithAnim(getActivity(), ContractCreateFragment.class, bundle, 2);
                // Finishes this intro only after the creation screen has been presented.
                ContractFirstIntroFragment.this.finish();
            }
        });
    }

    private void showLoadingDialog() {
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                // The dialog work runs on the main thread and is skipped once the fragment is
                // gone.
                if (!ActivityState.isFragmentAlive(ContractFirstIntroFragment.this)) {
                    return;
                }

                // The dialog is created on first use and reused after that; it is shown only if
                // not already showing, so repeated calls never stack dialogs.
                if (null == loadingDialog) {
                    loadingDialog = ProgressDialogs.createProgressDialog(getActivity(), "");
                }

                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });

    }

    /**
     * 打开三方页面
     */
    private void openWebAuth() {
        // 打开 loading dialog
        showLoadingDialog();
        // 请求接口，获取链接
        taskRunner.execute(new SafeTask() {
            @Override
            public void runTask() {
                try {
                    // These early returns leave the task before any request is made; the finally still
                    // dismisses the loading dialog.
                    AccountManager2 session = ServiceLocator.getAccountManager();
                    if (session == null) {
                        return;
                    }

                    LoginEntry le = session.getLoginEntry();

                    if (le == null || !le.isValid()) {
                        Logger.info("le:" + le + " not valid, return");
                        return;
                    }

                    // Can throw ApiException, which the catch below handles; the URL goes into the
                    // deep link unchanged.
                    final String url = WalletApi.requestUserAgreement(le);
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            String buf = "evbenex://ui/web" + "?" + "url" + "=" + url;
                            DeepLinkRouter deepLink = DeepLinkRouter.parse(buf);
                            // If parse returns null nothing opens, but the finally block still
                            // dismisses the dialog.
                            if (null != deepLink) {
                                deepLink.dispatch(activity);
                            }
                        }
                    });
                } catch (ApiException e) {
                    // Only response codes 900 and 901 give feedback: the label parsed from the
                    // detail message is shown as a snackbar over the content view. Other codes, or
                    // an empty label, show nothing.
                    if (e.responseCode == 900 || e.responseCode == 901) {
                        YeeWalletApi.PendingRecord errorInfo = DonateConfig.parseErrorDetail(e.getDetailMessage());
                        final String msg = (errorInfo == null || TextUtils.isEmpty(errorInfo.label)) ? "" : errorInfo.label;
                        Activity activity1 = getActivity();
                        if (null != activity1 && !TextUtils.isEmpty(msg)) {
                            View rootView = activity1.findViewById(android.R.id.content);
                            ToastUtil.showSnackbar(rootView, msg, 0xFFFFFFFF);
                        }
                    }
                } finally {

                    // Runs after the early returns, success and ApiException.
                    taskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.dismissDialog(loadingDialog);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (taskRunner != null) {
            taskRunner.cancelAll();
        }

        // The null check is needed because the dialog is only created after the link has been
        // tapped.
        if (null != loadingDialog) {
            DialogUtil.dismissDialog(loadingDialog);
            loadingDialog = null;
        }
    }

    @Override
    public String getPageName() {
        return "YCContractFirstIntroFragment";
    }
}
