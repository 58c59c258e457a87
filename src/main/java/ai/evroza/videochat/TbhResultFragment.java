/*
 * Shows one of two result screens, chosen by the integer "tbh.result.status" in the arguments:
 * STATUS_WAITING (0) or STATUS_END (1, also the default). The status picks the title-bar colour,
 * the icon, the texts and which buttons apply, and opening the page also turns the TbhManager off
 * in the background. The continue button fetches topics and routes to TbhAnswerFragment with the
 * returned index, or to a new end-state result page when there are none. The action button opens a
 * share dialog in the waiting state, or a text input in the end state whose text is submitted as a
 * poll. The TbhManager is looked up lazily on worker threads and cached in one shared field, and
 * every dialog is kept in a field and dismissed in onDestroy.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.LoginEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.util.HashMap;

public class TbhResultFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The two accepted values of "tbh.result.status". Any other value makes both onActivityCreated
     * and updateViews call presentDefault.
     */
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_END = 1;

    private LinearLayout rootView;
    private ImageView iconView;
    private TextView titleView;
    private TextView continueButton;
    private TextView actionButton;
    private TextView descriptionView;
    private TbhManager tbhManager;
    /**
     * STATUS_END is both the field default and the getInt fallback. So missing arguments, or a
     * missing key, give the end screen.
     */
    private int resultStatus = 1;
    private AppDialog inputDialog;
    private AppDialog successDialog;
    private Dialog shareDialog;
    private ProgressDialog2 loadingDialog;
    private LinearLayout contentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArgs();
        if (args != null) {
            resultStatus = args.getInt("tbh.result.status", STATUS_END);
            if (DebugFlags.debugEnabled) {
                Logger.info("[TBH_J]mCurrentResultStatus:" + resultStatus);
            }
        }
        loadEvaluator();
        // One page-view event is logged per creation, keyed by the status.
        if (resultStatus == STATUS_WAITING) {
            Analytics.logNetworkEventWithParam("tbh", "finish_enter_middle_view", "1");
        } else {
            Analytics.logNetworkEventWithParam("tbh", "wait_new_evaluate_view", "1");
        }
    }

    /**
     * Caches the TbhManager on a worker thread. The other paths still check for null because this
     * lookup may not have finished when they run.
     */
    private void loadEvaluator() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                tbhManager = ServiceLocator.getTbhManager();
            }
        });
    }

    @Override
    protected void setupTitleBar(final DalvenoContainerActivity activity, AppBarLayout layout, YCTitleBar titleBar) {
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator sla = new StateListAnimator();
            sla.addState(new int[]{}, ObjectAnimator.ofFloat(layout, "elevation", 0));
            layout.setStateListAnimator(sla);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These colours match the root backgrounds set in updateViews: l8 for waiting and l7 for
        // end.
        if (resultStatus == STATUS_WAITING) {
            applyBackground(R.color.l8);
        } else if (resultStatus == STATUS_END) {
            applyBackground(R.color.l7);
        } else {
            presentDefault();
        }
    }

    private void applyBackground(int colorResId) {
        setTitleBarColor(colorResId);
        titleBar.setBackgroundColor(getColorValue(colorResId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.f8, container, false);
        iconView = (ImageView) rootView.findViewById(R.id.a3t);
        titleView = (TextView) rootView.findViewById(R.id.at0);
        continueButton = (TextView) rootView.findViewById(R.id.lf);
        continueButton.setOnClickListener(this);
        actionButton = (TextView) rootView.findViewById(R.id.l5);
        actionButton.setOnClickListener(this);
        descriptionView = (TextView) rootView.findViewById(R.id.aqe);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.a6f);
        // updateViews writes into every view found above, so it must run after they are bound.
        updateViews();
        return rootView;
    }

    /**
     * Only the end state hides continueButton and recolours the content area and description. The
     * waiting state keeps both buttons.
     */
    private void updateViews() {
        if (resultStatus == STATUS_WAITING) {
            rootView.setBackgroundColor(getColorValue(R.color.l8));
            iconView.setImageResource(R.drawable.apg);
            titleView.setText(R.string.ao5);
            descriptionView.setText(R.string.ao3);
            actionButton.setText(R.string.ao8);
        } else if(resultStatus == STATUS_END) {
            rootView.setBackgroundColor(getColorValue(R.color.l7));
            iconView.setImageResource(R.drawable.apd);
            titleView.setText(R.string.ao6);
            descriptionView.setText(R.string.ao4);
            continueButton.setVisibility(View.GONE);
            actionButton.setText(R.string.ao2);
            contentLayout.setBackgroundColor(getResources().getColor(R.color.l7));
            descriptionView.setTextColor(getResources().getColor(R.color.hs));
        } else {
            presentDefault();
        }
        // Runs for every status, including the unknown-status branch, so opening this page always
        // calls setEnabled(false) on the TbhManager when one is available.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (tbhManager == null) {
                    tbhManager = ServiceLocator.getTbhManager();
                }
                if (tbhManager != null) {
                    tbhManager.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // The loading dialog is shown before the fetch starts. The fetch's onDone callback is what
        // dismisses it.
        if (v == continueButton) {
            showLoading();
            submitEvaluation();
            Analytics.logNetworkEventWithParam("tbh", "continue_evaluate_click", "1");
        } else if (v == actionButton) {
            // actionButton changes meaning with the status: invite/share while waiting, contribute
            // text at the end. Only the end-state tap logs the contribute event here.
            if (resultStatus == STATUS_WAITING) {
                showInviteDialog();
            } else if (resultStatus == STATUS_END) {
                showContributeDialog();
                HashMap<String, String> map = new HashMap<>();
                map.put("contribute_evalute_click", "1");
                map.put("pos", "middle");
                Analytics.logNetworkEvent("tbh", map);
            }
        }
    }

    /**
     * Reuses one dialog instance and only calls show when it is not already showing, so repeated
     * taps do not stack dialogs. It does nothing while the activity is missing or finishing.
     */
    public void showLoading() {
        final Activity activity = this.activity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogs.createProgressDialog(activity, getString(R.string.b6q));
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * The fetch result picks the next page. onTopicIndex opens TbhAnswerFragment at that index,
     * onEmpty opens an end-state TbhResultFragment, and onDone closes the loading dialog. With no
     * TbhManager the dialog is left as it is.
     */
    private void submitEvaluation() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (tbhManager == null) {
                    tbhManager = ServiceLocator.getTbhManager();
                }
                if (tbhManager == null) {
                    return;
                }
                tbhManager.fetchTopics(new TbhManager.TopicFetchCallback() {
                    @Override
                    public void onTopicIndex(int examinationIndex) {
                        openTopicPage(examinationIndex);
                    }

                    @Override
                    public void onEmpty() {
                        openResultPage();
                    }

                    @Override
                    public void onDone() {
                        DialogUtil.dismissDialog(loadingDialog);
                    }
                }, rootView);
            }
        });
    }

    /**
     * Any success dialog and any earlier input dialog are dismissed first, so at most one input
     * dialog is open.
     */
    private void showContributeDialog() {
        final Activity activity = this.activity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        DialogUtil.dismissDialog(successDialog);
        DialogUtil.dismissDialog(inputDialog);
        inputDialog = ProgressDialogs.showInputDialog(activity, new ProgressDialogs.InputCallback() {
            @Override
            public void onResult(String result) {
                if (!isActivityAlive()) {
                    return;
                }
                // Null or empty text is ignored and the input dialog stays open. Non-empty text is
                // submitted, the input closes, and the loading dialog covers the wait for
                // submitPoll.
                if (!TextUtils.isEmpty(result)) {
                    commitEvaluation(result);
                    DialogUtil.dismissDialog(inputDialog);
                    showLoading();
                }
            }
        });
        inputDialog.show();
    }

    private void openResultPage() {
        // Liveness is checked before posting and again inside the posted task, because the host
        // can go away in between.
        if (!isActivityAlive()) {
            return;
        }
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                // The new page starts in the end state, so a finished evaluation lands on the same
                // result screen with the continue button hidden.
                Bundle args = new Bundle();
                args.putInt("tbh.result.status", TbhResultFragment.STATUS_END);
                args.putInt("present_flags_input_mode", 2);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, TbhResultFragment.class,
                        args, 1);
                present(5);
            }
        });
    }

    private void openTopicPage(final int topicIndex) {
        if (!isActivityAlive()) {
            return;
        }
        ThreadHelper.postToMain(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                // The topic index returned by fetchTopics is handed to TbhAnswerFragment under
                // "key.current.topic_index".
                Bundle args = new Bundle();
                args.putInt("key.current.topic_index", topicIndex);
                args.putInt("present_flags_input_mode", 2);
                DalvenoContainerActivity.presentFragmentWithAnim(activity, TbhAnswerFragment.class,
                        args, 1);
                present(5);
            }
        });
    }

    private void commitEvaluation(final String result) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (tbhManager == null) {
                    tbhManager = ServiceLocator.getTbhManager();
                }
                if (tbhManager == null) {
                    return;
                }
                tbhManager.submitPoll(new TbhManager.BooleanCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (!isActivityAlive()) {
                            return;
                        }
                        // The loading dialog from the contribute tap is closed for both outcomes.
                        // A failure only shows a snackbar.
                        DialogUtil.dismissDialog(loadingDialog);
                        if (success) {
                            // The success dialog is built once and reused on later successes. Its
                            // callback only dismisses it, checking the activity captured when it
                            // was built.
                            if (successDialog == null) {
                                final Activity activity = TbhResultFragment.this.activity;
                                if (activity == null || activity.isFinishing()) {
                                    return;
                                }
                                successDialog = ProgressDialogs.showStatusDialog(activity, false, new ProgressDialogs.InputCallback() {
                                    @Override
                                    public void onResult(String str) {
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        DialogUtil.dismissDialog(successDialog);
                                    }
                                });
                            }
                            successDialog.show();
                            HashMap<String, String> m = new HashMap<>();
                            m.put("commit_evalute_success", "1");
                            m.put("pos", "middle");
                            Analytics.logNetworkEvent("tbh", m);
                        } else {
                            ToastUtil.showSnackbar(rootView, R.string.aof, -1);
                        }
                    }
                }, result, rootView);
            }
        });
    }

    /**
     * Dismisses and clears all four tracked dialogs, so none outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogUtil.dismissDialog(inputDialog);
        inputDialog = null;
        DialogUtil.dismissDialog(successDialog);
        successDialog = null;
        DialogUtil.dismissDialog(shareDialog);
        shareDialog = null;
        DialogUtil.dismissDialog(loadingDialog);
        loadingDialog = null;
    }

    /**
     * Builds the share data on a worker thread because it needs the account's login entry. With no
     * account manager or no login entry, the tap does nothing.
     */
    private void showInviteDialog() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                AccountManager2 accountManager = ServiceLocator.getAccountManager();
                if (accountManager == null) {
                    return;
                }
                final LoginEntry loginEntry = accountManager.getLoginEntry();
                if (loginEntry == null) {
                    return;
                }
                final ShareCallback shareInfo = new ShareCallback();
                // These are the fields TbhShareHelper.shareResult reads: HOME_TYPE selects the URL
                // built from userId and the language, and INVITE_BUTTON_MIDDLE maps to the
                // analytics position "middle".
                shareInfo.shareType = TbhShareHelper.HOME_TYPE;
                shareInfo.title = getString(R.string.aoi);
                shareInfo.message = getString(R.string.aob);
                shareInfo.userId = loginEntry.hid;
                shareInfo.invitePosition = TbhShareHelper.INVITE_BUTTON_MIDDLE;
                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = TbhResultFragment.this.activity;
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // The share dialog is built once, with the first ShareCallback, and only
                        // shown again when it is not already showing.
                        if (shareDialog == null) {
                            shareDialog = ProgressDialogs.buildShareDialog(activity, rootView, shareInfo);
                        }
                        if (!shareDialog.isShowing()) {
                            shareDialog.show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public String getPageName() {
        return "yc_tbh_result_pager";
    }
}
