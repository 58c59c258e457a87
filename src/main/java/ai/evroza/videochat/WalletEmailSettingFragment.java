/*
 * Shows the wallet's verification email in masked form, with a switch that is on when the verify
 * type is EMAIL. The switch cannot be toggled directly. Tapping the email row opens a password
 * screen, and an OK result flips the switch locally. The email and state load through a task queue
 * that reads the wallet manager in the background and updates the views only while the activity is
 * alive. The queue is cancelled when the view is destroyed, and an action of 1 in the arguments
 * shows a snackbar on creation.
 */
package ai.evroza.videochat;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.entry.YeeWalletAuthEntry;
import com.dalveno.ui.DalvenoContainerActivity;

/**
 *  钱包验证邮箱设置
 */
public class WalletEmailSettingFragment extends BaseContainerFragment implements View.OnClickListener {

    private LinearLayout rootView;
    private TextView emailView;
    private LinearLayout emailContainer;
    private SwitchCompat emailSwitch;

    /**
     * This queue is created in onCreate and runs the background load started in onCreateView.
     */
    private TaskQueue loader;

    private Bundle arguments;

    /**
     * 当前动作
     */
    private int action;

    /**
     * The wallet manager is looked up once and reused on later loads of this fragment.
     */
    private DonateConfig walletManager;

    @Override
    protected void setupTitleBar(DalvenoContainerActivity activity, AppBarLayout appBarLayout, YCTitleBar titleBar) {
        // 返回按钮
        titleBar.setNavigationIcon(R.drawable.ah2);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator s = new StateListAnimator();
            // On API 21 and later, a single animator that holds elevation at 0 removes the app
            // bar's shadow, and older versions skip this.
            s.addState(new int[]{}, ObjectAnimator.ofFloat(appBarLayout, "elevation", 0));
            appBarLayout.setStateListAnimator(s);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitleBarColor(R.color.a3);
        titleBar.setTitleTextColor(getResources().getColor(R.color.a3));
        titleBar.setBackgroundResource(R.color.ep);

        titleBar.setTitle(R.string.aqm);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = new TaskQueue(this);

        arguments = getArguments();
        if (arguments != null) {
            // The action is -1 when the key is missing and 0 when there are no arguments at all,
            // so only an explicit 1 shows the snackbar.
            action = arguments.getInt("extra_action", -1);
        }

        if (action == 1) {
            SnackbarUtils.showSnackbar(activity, R.string.aq3, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fy, container, false);
        emailView = (TextView) rootView.findViewById(R.id.aqg);

        emailContainer = (LinearLayout) rootView.findViewById(R.id.a6n);
        emailContainer.setOnClickListener(this);

        emailSwitch = (SwitchCompat) rootView.findViewById(R.id.akv);
        // The switch does not change on its own; it only flips after the password screen returns
        // OK.
        emailSwitch.setClickable(false);

        loader.execute(new TaskCallback() {
            @Override
            public void doInBackground() {
                if (walletManager == null) {
                    walletManager = UserDataManager.getWalletManager();
                }
                // With no manager or no auth entry, the load stops and the view keeps its layout
                // defaults.
                if (null == walletManager) {
                    return;
                }
                final YeeWalletAuthEntry authEntry = walletManager.getAuthEntry();
                if (null == authEntry) {
                    return;
                }

                loader.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // The view update is skipped if the activity is no longer alive when the
                        // posted runnable runs.
                        if (!isActivityAlive()) {
                            return;
                        }
                        TransactionUiHelper.setMaskedText(emailView, authEntry.email);
                        // The switch is only ever turned on here, so it relies on the layout's
                        // unchecked default for every other verify type.
                        if ("EMAIL".equals(authEntry.verifyType)) {
                            emailSwitch.setChecked(true);
                        }
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }

        if (v == emailContainer || v == emailSwitch) {
            Bundle b = new Bundle();
            b.putString("key.password.mode", "value.type.password.valid.email.switch");
            // The password screen is opened in a mode that confirms the email switch, with request
            // code 100, which onActivityResult matches.
            DalvenoContainerActivity.presentFragmentForResultWithAnim(activity, WalletPasswordFragment.class, b, 100, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The new state is flipped locally rather than read back from the wallet manager.
            emailSwitch.setChecked(!emailSwitch.isChecked());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loader != null) {
            // The loader is cancelled when the view goes away, since its task posts updates to
            // views that belong to this view.
            loader.cancel();
        }
    }

    @Override
    public String getPageName() {
        return "YCWalletEmailSettingFragment";
    }
}
