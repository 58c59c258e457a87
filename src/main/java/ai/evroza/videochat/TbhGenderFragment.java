/*
 * Lets the user pick one of two gender values, saves it to the account profile, and on success
 * moves to the topic home page. A tap on either option view goes through onClick to selectGender.
 * selectGender checks connectivity, shows a loading dialog, then runs the profile update on a
 * BackgroundTask. A successful upload marks the welcome step as entered in the TbhManager. It then
 * posts to the main thread to dismiss the dialog and present TopicHomeFragment with the launch
 * arguments, or with a new Bundle when there were none.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.ContactEntry;
import com.dalveno.ui.DalvenoContainerActivity;

public class TbhGenderFragment extends BaseFragment implements View.OnClickListener {

    private ViewGroup rootView;
    private LinearLayout firstOption;
    private View secondOption;
    private ProgressDialog2 loadingDialog;
    private TbhManager tbhManager;
    /**
     * Arguments read in onCreate. They are forwarded unchanged to TopicHomeFragment, or replaced
     * by a Bundle holding only present_flags_input_mode=2 when they are null.
     */
    private Bundle args;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArgs();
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

        // StateListAnimator exists only from API 21. The single entry with an empty state set
        // matches every state, so the app bar's elevation is held at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator sla = new StateListAnimator();
            sla.addState(new int[]{}, ObjectAnimator.ofFloat(layout, "elevation", 0));
            layout.setStateListAnimator(sla);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyBackground(R.color.l6);
    }

    /**
     * Applies one colour resource both through the base title-bar colour setter and directly on
     * the titleBar view, so the two match.
     */
    private void applyBackground(int colorResId) {
        setTitleBarColor(colorResId);
        titleBar.setBackgroundColor(getColorValue(colorResId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.f9, container, false);
        firstOption = (LinearLayout) rootView.findViewById(R.id.a6t);
        secondOption = rootView.findViewById(R.id.a6s);
        secondOption.setOnClickListener(this);
        firstOption.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logNetworkEventWithParam("tbh", "gender_show", "1");
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // firstOption maps to gender value 1 and secondOption to 2. Any other view is ignored.
        if (v == firstOption) {
            selectGender(1);
        } else if (v == secondOption) {
            selectGender(2);
        }
    }

    private void selectGender(final int gender) {
        // When offline, the tap only shows a snackbar, and no dialog or background work starts.
        if (!NetworkChecker.isConnected()) {
            ToastUtil.showSnackbar(rootView, R.string.o3, -1);
            return;
        }
        final Activity activity = this.activity;
        // The dialog is only created while the activity is usable. Otherwise loadingDialog keeps
        // its previous value and the upload still runs.
        if (activity != null && !activity.isFinishing()) {
            loadingDialog = ProgressDialogs.createProgressDialog(this.activity, getString(R.string.b6q));
            loadingDialog.show();
        }

        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. With no account manager, the task ends without any
                // further step.
                AccountManager2 accountManager = ServiceLocator.getAccountManager();
                if (accountManager != null) {
                    ContactEntry profile = accountManager.getProfile();
                    profile.gender = gender;
                    accountManager.updateProfile(profile);
                    boolean result = accountManager.uploadProfileChanges();
                    // Only a successful upload moves the flow on. A false result dismisses the
                    // dialog and logs in debug builds.
                    if (result) {
                        // The TbhManager is looked up once and cached in the field for later
                        // calls.
                        if (tbhManager == null) {
                            tbhManager = ServiceLocator.getTbhManager();
                        }
                        if (tbhManager != null) {
                            tbhManager.setHasEnteredWelcome(true);
                        }

                        if (args == null) {
                            args = new Bundle();
                            args.putInt("present_flags_input_mode", 2);
                        }
                        // Dismissal and navigation must run on the main thread. isActivityAlive
                        // stops the page switch when the host has gone away before the post runs.
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtil.dismissDialog(loadingDialog);
                                if (isActivityAlive()) {
                                    DalvenoContainerActivity.presentFragmentWithAnim(TbhGenderFragment.this.activity,
                                            TopicHomeFragment.class, args, 1);
                                    present(5);
                                }
                            }
                        });
                        // Logged from the background thread right after posting, so it can be
                        // recorded before the page switch has run.
                        Analytics.logNetworkEventWithParam("tbh", "select_gender", "1");
                    } else {
                        DialogUtil.dismissDialog(loadingDialog);
                        if (DebugFlags.debugEnabled) {
                            Logger.info("[TBH_J] setting gender failed");
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a dialog still showing when the fragment dies and drops the reference.
        DialogUtil.dismissDialog(loadingDialog);
        loadingDialog = null;
    }

    @Override
    public String getPageName() {
        return "yc_tbh_select_gender_pager";
    }
}
